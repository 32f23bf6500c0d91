/*
 * Activates the SDK once from the raw licence resource, then lists the rows built from the
 * parallel title and description arrays. Row 0 lists the paired devices and the other rows start
 * the matching activity in screens. Picking a device runs ConnectAsync, which shows a progress
 * dialog, opens the shared BluetoothComm link on a worker thread, and then turns the dialog into a
 * result message with an OK button. The dialog and its progress and OK views live in fields set by
 * dlgShowCustom, so onPostExecute acts on whichever dialog was shown last.
 */
package com.renratra.ezydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renratra.bluetooth.BluetoothComm;
import com.welvarix.api.Setup;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: activates the SDK, connects to a paired terminal and opens each API screen.
 */
public class Act_MainEzyDemoApp extends Activity {

	/** The activated SDK setup that every screen hands to its SDK class. */
	public static Setup impressSetUp;
	/**
	 * Kept so the anonymous listeners and ConnectAsync can reach the activity as a Context.
	 */
	Context context = this;
	List<RowItem> rowItems;
	ListView listView;
	public Dialog dlgCustomdialog;
	private LinearLayout llprog;
	private Button btnOk;
	/**
	 * Parallel to descriptions and screens: row 0 connects, row i opens screens[i].
	 */
	public static final String[] titles = { "[1]Connect Device", "[2]FPS", "[3]Smart Card",
			"[4]SAM", "[5]Serial Port", "[6]Contactless",
			"[7]Magnetic Card" };
	public static final String[] descriptions = { "To connect to a paired terminal",
			"To open the Finger Print Scanner API", "To open the Smart Card API",
			"To open the SAM API", "To open the Serial Port API", "To open the Contactless Card API",
			"To open the Magnetic Card API" };
	/**
	 * Index 0 stays null and is never started, because the click listener sends position 0 to
	 * showPairedDevices.
	 */
	static final Class<?>[] screens = { null, Act_FPSAPI.class, Act_SmartCardAPI.class,
			Act_SamAPI.class, Act_SerialAPI.class, Act_ClscrAPI.class,
			Act_MagCardAPI.class };

	/** Message 1 rewrites the text of the current progress dialog. */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					// If no dialog has been shown yet, dlgCustomdialog is null and the catch drops
					// the message.
					TextView tvMessage = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
					tvMessage.setText("" + msg.obj);
				} catch (Exception e) {
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Without a valid licence the SDK shows its own demo dialog and runs in demo mode.
		impressSetUp = new Setup();
		impressSetUp.blActivateLibrary(this, R.raw.licence);

		rowItems = new ArrayList<RowItem>();
		// Rows are counted by titles, so descriptions needs at least as many entries or this loop
		// throws.
		for (int i = 0; i < titles.length; i++) {
			rowItems.add(new RowItem(titles[i], descriptions[i]));
		}
		listView = (ListView) findViewById(R.id.protocol_list);
		listView.setAdapter(new Act_GeneralBaseAdapter(this, rowItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position matches the array index; tapping "[3]Smart Card" gives position 2 and
				// starts screens[2], Act_SmartCardAPI.
				if (position == 0)
					showPairedDevices();
				else
					startActivity(new Intent(context, screens[position]));
			}
		});
	}

	/** Lists the paired devices by name; picking one connects to it. */
	void showPairedDevices() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter is null on hardware without Bluetooth, and nothing can be offered when no
		// device is paired.
		if (adapter == null || adapter.getBondedDevices().isEmpty()) {
			Toast.makeText(context, "No paired Bluetooth device", Toast.LENGTH_SHORT).show();
			return;
		}
		// Copying the set into a list fixes one order, so the dialog's index which picks the same
		// device whose name is at names[which].
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = devices.get(i).getName();
		}
		new AlertDialog.Builder(context).setTitle("Paired devices")
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The argument 0 is not read by doInBackground.
						new ConnectAsync(devices.get(which)).execute(0);
					}
				}).show();
	}

	protected void dlgShowCustom(Context con, String message) {
		dlgCustomdialog = new Dialog(con);
		// The dialog cannot be cancelled, so it stays open until the OK button that onPostExecute
		// makes visible is pressed.
		dlgCustomdialog.setCancelable(false);
		dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dlgCustomdialog.setContentView(R.layout.progressdialog);
		((TextView) dlgCustomdialog.findViewById(R.id.tvMessage)).setText(message);
		llprog = (LinearLayout) dlgCustomdialog.findViewById(R.id.llProg);
		btnOk = (Button) dlgCustomdialog.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlgCustomdialog.dismiss();
			}
		});
		dlgCustomdialog.show();
	}

	public class ConnectAsync extends AsyncTask<Integer, Integer, Boolean> {
		final BluetoothDevice device;

		ConnectAsync(BluetoothDevice device) {
			this.device = device;
		}

		/**
		 * Runs on the UI thread before the background step, so the dialog and its view fields
		 * exist when onPostExecute runs.
		 */
		protected void onPreExecute() {
			dlgShowCustom(context, "Connecting to " + device.getName() + " ...");
		}

		/**
		 * The connect call blocks, so it runs off the UI thread; it closes any earlier link first
		 * and returns false on an IOException.
		 */
		protected Boolean doInBackground(Integer... params) {
			return BluetoothComm.createConn(device.getAddress());
		}

		protected void onPostExecute(Boolean connected) {
			// Hides the progress area and shows OK, the only way to close the dialog.
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			// The text is set through handler message 1; a failed connect gives "Connection
			// failed".
			handler.obtainMessage(1, connected ? "Connected to " + device.getName()
					: "Connection failed").sendToTarget();
		}
	}
}
