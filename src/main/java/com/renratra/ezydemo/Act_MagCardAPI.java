/*
 * Reads a magnetic card through a Bluetooth-connected reader, using either the reader's default
 * key or a session key the user types and sends first. Each of the two list entries opens a
 * dialog. Its radio buttons set static flags that pick AES or Triple DES, and its buttons start
 * AsyncTasks that call the Magcard object built in onCreate. Every task opens a wait dialog in
 * onPreExecute and stores the library's return code in iRetval in the background. In onPostExecute
 * it hides the progress area, shows OK, and either maps the code to a message or, after a
 * successful read, opens the track dialog. A session-key read is allowed only after a successful
 * send for the same algorithm, and each read clears that permission again.
 */
package com.renratra.ezydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renratra.bluetooth.BluetoothComm;
import com.welvarix.api.HexString;
import com.welvarix.api.Magcard;
import com.welvarix.api.Setup;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Act_MagCardAPI extends Activity 
{	
	private static final String TAG = "MagCardAPI";
    /**
     * The message code that alertHandler matches; messages carrying any other code are ignored
     * there.
     */
    private final static int MSG_DIALOG = 0x1A4; /*DIALOG MESSAGE CONSTANTS*/
    /**
     * Both streams are copied once from BluetoothComm in onCreate and are used only to build mag.
     */
    OutputStream outputStream = null;
	InputStream inputStream = null;
	/**
	 * The activity itself, used as the Context for every dialog and toast it builds.
	 */
	Context context = this;
	/**
	 * bEncKey and bEncTKey hold the session key bytes set by the send tasks and reused by the
	 * matching read tasks. The track arrays keep the last data fetched for display.
	 */
	byte[] bEncKey, bEncTKey, bTrack1Data, bTrack2Data, bTrack3Data;
	/**
	 * Copied from the session key fields when Send is pressed, then read on the background thread
	 * by the send task.
	 */
	private static String sTmpSessionAESKey, sTmpSessionTdesKey; 
	private static boolean bl_TDes_SessionKeySent = false;
	private static boolean bl_AES_SessionKeySent = false;
	static ProgressDialog dialog;
	/**
	 * These flags are static, so they are shared by every instance of the activity; they record
	 * which algorithm the default-key dialog will use.
	 */
	private static boolean modeselectaes = false;
	private static boolean modeselecttdes = false;
	/**
	 * The algorithm chosen in the session-key dialog; it decides which send or read task a button
	 * starts.
	 */
	private static boolean modeselectsessionaes = false;
	private static boolean modeselectsessiontdes = false;
	/**
	 * Set to true only by a successful send for that algorithm, and cleared by a radio click or by
	 * launching a read, so every read needs a fresh send.
	 */
	private static boolean sessionkeyaes = false;
	private static boolean sessionkeytdes = false;
	/**
	 * Static and reassigned each time a selection dialog is built, so they always refer to the
	 * fields of the most recent dialog.
	 */
	static EditText editDefaultKey,editAuthKey,editsessionaes,editsessiontdes;
	Dialog dlgRadioBtn,dlgSessionRadioBtn;
	/**
	 * Local code, not from the library, stored when a background call throws NullPointerException.
	 */
	public static final int DEVICE_NOTCONNECTED = -100;
	/**
	 * Stays null if construction throws in onCreate; onItemClick checks for that before opening a
	 * dialog.
	 */
	Magcard mag;
	/**
	 * iwidth is the display width in pixels, used by showAlertDialog to size its message.
	 */
	int iwidth,width;
	public Dialog d;
	Button readmagcard_but;
	/**
	 * One field shared by all the tasks. doInBackground writes it and onPostExecute branches on
	 * the field rather than on its result argument.
	 */
	int iRetval;
	/**
	 * The wait dialog with its progress area and OK button; dlgShowCustom replaces all three each
	 * time it runs, so onPostExecute acts on the newest dialog.
	 */
	public Dialog dlgCustomdialog;
	private LinearLayout llprog;
    public ProgressBar pbProgress;
    private Button btnOk;
    public Boolean bConfirm = false;
    /*String for Magnetic_Cardlisting*/
	public static final String[] titles = new String[] {
		"[1]Read Default MagneticCard Data",	
		"[2]Read Session MagneticCard Data",
	};
	
	/**
	 * Parallel to titles: onCreate indexes both arrays with the same i, so they must have the same
	 * length.
	 */
	public static final String[] descriptions = new String[] {
		"Read Magnetic Card Data using Default Key",
		"Read Magnetic Card Data using Session Key",
	};
	/**
	 * Built from the two arrays; list position 0 is the default-key entry and 1 is the session-key
	 * entry.
	 */
	List<RowItem> rowItems;
	ListView listView;
	/*End*/

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.magneticcard);
		try
		{
			outputStream = BluetoothComm.mosOut;
			inputStream = BluetoothComm.misIn;
			// Exceptions here are swallowed, so mag can stay null; the list then reports the missing
			// device, and the background tasks turn the resulting NullPointerException into
			// DEVICE_NOTCONNECTED.
			mag = new Magcard(Act_MainEzyDemoApp.impressSetUp,outputStream,inputStream);
		}
		catch(Exception e)
		{
			
		}	
		 		 
		/* For list of Magnetic_Cardlisting*/
		rowItems = new ArrayList<RowItem>();
		// Builds one row per title, each paired with the description at the same index.
		for (int i = 0; i < titles.length; i++) 
		{
			RowItem item = new RowItem(titles[i], descriptions[i]);
			rowItems.add(item);
		}
		/*End*/
		Display display = getWindowManager().getDefaultDisplay(); 
		// Width in pixels; for example 720 gives an alert text width of 576 in showAlertDialog.
		iwidth = display.getWidth();
	   
		listView = (ListView)findViewById(R.id.protocol_list);
		Act_GeneralBaseAdapter adapter = new Act_GeneralBaseAdapter(this, rowItems);
		// Row clicks are handled below, keyed on the list position.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Both dialogs show keys read from mag, so without a reader none is opened.
				if (mag == null)
				{
					showAlertDialog("Device not connected");
					return;
				}
				// Position 0 opens the default-key dialog and position 1 the session-key dialog;
				// any other position does nothing.
				switch (position)
				{
				case 0:
					ReadmagDefaultSelection();
					// ReadmagDefaultSelection clears both mode flags at its end, so these
					// assignments must come after it. They leave AES chosen until a radio button
					// changes it.
					modeselectaes = true;
					modeselecttdes = false;
					// Fetched only to show its hex text; the read task asks mag for the key again.
					byte[] bDefaultKey = mag.bGetbDefaultEncKey(Magcard.Algorithm.AES);
					// editDefaultKey is assigned inside ReadmagDefaultSelection, so the dialog has to be
					// built before this field is used.
					editDefaultKey.setFocusable(true);
			        editDefaultKey.setText(HexString.bufferToHex(bDefaultKey));
					break;
				case 1:
					ReadmagSessionSelection();
					// Same order rule as case 0: the builder clears the session mode flags, and
					// this then preselects AES. The AES key field is shown and the TDES field
					// hidden.
					modeselectsessionaes = true;
					modeselectsessiontdes = false;
					editsessionaes.setText("");
					editsessionaes.setVisibility(View.VISIBLE);
					editsessiontdes.setVisibility(View.GONE);
					// A new dialog starts with no key sent, so Read refuses until Send succeeds.
					sessionkeyaes = false;
					sessionkeytdes = false;
					byte[] bAuthKey = mag.bGetDefaultAuthKey();
					editAuthKey.setFocusable(true);
					editAuthKey.setText(HexString.bufferToHex(bAuthKey));
					break;
				default:
					break;
				}
			}
		});
	}
	

	/*
	 * Handler to display alert messages
	 */
	Handler alertHandler = new Handler(){
		// Created on the main thread along with the activity, so its alerts run there even when
		// posted from elsewhere.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DIALOG:
				String message = (String) msg.obj;
				showAlertDialog(message);
				break;
			}
		}
	};
	
	/*
	 * Handler Messages.
	 */
	Handler handler = new Handler(){
		// Code 1 replaces the text in the current wait dialog, 2 opens an alert, and 3 shows a
		// long toast.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try{
	    		// If no wait dialog exists yet, dlgCustomdialog is null and the exception is
	    		// swallowed, so the text is dropped.
	    		TextView tvMessage = (TextView)dlgCustomdialog.findViewById(R.id.tvMessage);
	    		tvMessage.setText(""+msg.obj);
				}catch(Exception e){}
							
				break;
			
			case 2:
				String str = (String) msg.obj;
				
				showdialog(str);

				break;
			case 3:
			    Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
			}
		}
	};
		
	
	/**
	 * Method to show dialog
	 * @param str
	 */
	public void showdialog(String str) {
		
		// The dialog can't be cancelled by back or an outside touch; only OK closes it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
     
    // set title
    alertDialogBuilder.setTitle("Falcon-EZY Demo Application");
 
    // set dialog message
    alertDialogBuilder
        .setMessage(str)
        .setCancelable(false)
        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,int id) {
            // close the dialog
        	  dialog.dismiss();
          }
        });
 
   
 
        // show alert
        alertDialogBuilder.show();
	}
	/*
	 * Method to show track data
	 */

	public void showTrackData() {
		// Shows three track buttons; each button fetches its track from mag when clicked, not when
		// the dialog opens.
		AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.MyTheme);
		builder.setTitle(Html.fromHtml("<font color='#000000'>Magnetic card reader</font>"));

		// A vertical column holding the three text views above the three buttons.
		LinearLayout llTracks = new LinearLayout(context);
		llTracks.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		llTracks.setOrientation(LinearLayout.VERTICAL);
		// Each track view is 70 by 120 pixels and starts hidden; a button click shows only its own
		// track.
		final TextView tvTrack1 = new TextView(context);
		tvTrack1.setGravity(Gravity.CENTER);
		tvTrack1.setTextColor(Color.BLACK);
		tvTrack1.setWidth(70);
		tvTrack1.setHeight(120);
		llTracks.addView(tvTrack1);
		final TextView tvTrack2 = new TextView(context);
		tvTrack2.setGravity(Gravity.CENTER);
		tvTrack2.setTextColor(Color.BLACK);
		tvTrack2.setWidth(70);
		tvTrack2.setHeight(120);
		tvTrack1.setVisibility(View.GONE);
		tvTrack2.setVisibility(View.GONE);
		llTracks.addView(tvTrack2);

		final TextView tvTrack3 = new TextView(context);
		tvTrack3.setGravity(Gravity.CENTER);
		tvTrack3.setTextColor(Color.BLACK);
		tvTrack3.setWidth(70);
		tvTrack3.setHeight(120);
		tvTrack1.setVisibility(View.GONE);
		tvTrack3.setVisibility(View.GONE);
		llTracks.addView(tvTrack3);

		Button btnTrack1 = new Button(context);
		btnTrack1.setText("Display track1 data");
		btnTrack1.setTextColor(Color.BLACK);
		btnTrack1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				tvTrack1.setVisibility(View.VISIBLE);
				tvTrack2.setVisibility(View.GONE);
				tvTrack3.setVisibility(View.GONE);
				// Fetched again on every click, so the view shows whatever mag holds at that
				// moment.
				bTrack1Data = mag.bGetTrack1Data();

				if (bTrack1Data != null) {
					// Decoded with the platform default charset; a null result shows a fixed text
					// instead.
					String s = new String(bTrack1Data);
					Log.d("read data", "Track1 length " + s.length());
					tvTrack1.setText(s);
				} else {
					tvTrack1.setText("No Data in Track 1");
				}

			}
		});
		llTracks.addView(btnTrack1);

		Button btnTrack2 = new Button(context);
		btnTrack2.setText("Display track2 data");
		btnTrack2.setTextColor(Color.BLACK);
		btnTrack2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				tvTrack2.setVisibility(View.VISIBLE);
				tvTrack1.setVisibility(View.GONE);
				tvTrack3.setVisibility(View.GONE);
				// As with track 1, a null result means no data and shows the fallback text.
				bTrack2Data = mag.bGetTrack2Data();

				if (bTrack2Data != null) {
					String s = new String(bTrack2Data);
					Log.d("read data", "Track2 length " + s.length());
					tvTrack2.setText(s);
				}

				else {
					tvTrack2.setText("No data in Track2");
				}
			}
		});
		llTracks.addView(btnTrack2);
		Button btnTrack3 = new Button(context);
		btnTrack3.setText("Display track3 data");
		btnTrack3.setTextColor(Color.BLACK);
		btnTrack3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvTrack3.setVisibility(View.VISIBLE);
				tvTrack1.setVisibility(View.GONE);
				tvTrack2.setVisibility(View.GONE);

				// Track 3 uses the same fetch-and-fallback steps but logs no length.
				bTrack3Data = mag.bGetTrack3Data();
				if (bTrack3Data != null) {
					String s = new String(bTrack3Data);
					tvTrack3.setText(s);
				} else {
					tvTrack3.setText("No Data in Track 3");
				}

			}
		});
		llTracks.addView(btnTrack3);

		builder.setView(llTracks);
		// Not cancelable is not set, so back or an outside touch closes this dialog.
		builder.show();

	}
	

	/**
	 * Sends the typed AES session key to the reader; on success it enables one AES session read.
	 */
	public class SendsessionkeyAES extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground and creates llprog and btnOk, which
			// onPostExecute needs.
			dlgShowCustom(context,
					"Please wait for response...");
			
			super.onPreExecute();

		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try{
			// The typed text is sent as its characters, not decoded as hex: "00FF" gives 4 bytes,
			// not 2.
			bEncKey = sTmpSessionAESKey.getBytes();
			Log.d("print session key", "length" + bEncKey.length);
			// select AES mode, then send the session key with the default authentication key
			mag.iEncModeSelection(Magcard.Algorithm.AES);											
			// The authentication key comes from mag, not from editAuthKey; the hex text shown there is
			// display only.
			iRetval = mag.iSendSessionEncKey(Magcard.Algorithm.AES, mag.bGetDefaultAuthKey(), bEncKey);
			Log.d(TAG,"<<<<VALUE>>>>"+iRetval);
			}catch (NullPointerException e) {
				// Any NullPointerException here, whether mag is null or the call fails inside the
				// library, is reported as "Device not connected".
				iRetval = DEVICE_NOTCONNECTED;
				return iRetval;
			}
			return iRetval;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread: it hides the spinner and shows OK so the user can close the
			// wait dialog.
			bConfirm = false;
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);

			// The first matching branch wins; a code that matches no branch leaves "Please wait
			// for response..." on screen.
			if(iRetval == DEVICE_NOTCONNECTED){
				handler.obtainMessage(1, "Device not connected").sendToTarget();
			}else
			if (iRetval == Magcard.MAGCARD_TRACK1_FAILED) {
				handler.obtainMessage(1, "Track1 data read failed").sendToTarget();
			} else if (iRetval == -14) {
				handler.obtainMessage(1, "Track2 data read failed").sendToTarget();
			} else if (iRetval == -15) {
				handler.obtainMessage(1, "Track3 data read failed").sendToTarget();
			} else if (iRetval == Magcard.MAGCARD_WRONG_ALGORITHM) {
				handler.obtainMessage(1, "Passed wrong algorithm ").sendToTarget();
			} else if (iRetval == Setup.SUCCESS) {
				// Only this branch enables the AES session read; the TDES permission is cleared so
				// the two can't both be set.
				sessionkeyaes = true;
				sessionkeytdes = false;
				handler.obtainMessage(1, "Sending Session Key Success ").sendToTarget();
			} else if (iRetval == Setup.FAILURE) {
				handler.obtainMessage(1, "MagCard Read Error").sendToTarget();
			} else if (iRetval == Magcard.MAGCARD_READ_ERROR) {
				handler.obtainMessage(1, "MagCard Read Error").sendToTarget();
			} else if (iRetval == -15) {
				handler.obtainMessage(1, "Illegal Library").sendToTarget();
			} else if (iRetval == -32) {
				handler.obtainMessage(1, "Library is in demo version").sendToTarget();
			} else if (iRetval == Setup.TIME_OUT) {
				handler.obtainMessage(1, "Swipe Card TimeOut").sendToTarget();
			} else if (iRetval == Setup.NO_RESPONSE) {
				handler.obtainMessage(1, "No proper response").sendToTarget();
			} else if (iRetval == Setup.PARAM_ERROR) {
				handler.obtainMessage(1, "Passed incorrect parameter").sendToTarget();
			}
			else if (iRetval == -30) 
			{
				handler.obtainMessage(1, "Library is in not Activated").sendToTarget();
			}
			else if (iRetval == -33) 
			{
				handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Triple DES counterpart of SendsessionkeyAES; on success it enables one TDES session read.
	 */
	public class SendsessionkeyTDES extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			dlgShowCustom(context,"Please wait for response...");
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try
			{
			// Same character-to-byte rule as the AES send, with the key typed in the TDES field.
			bEncTKey = sTmpSessionTdesKey.getBytes();
			// select Triple DES mode, then send the session key with the default authentication key
			mag.iEncModeSelection(Magcard.Algorithm.TRIPLE_DES);
			iRetval = mag.iSendSessionEncKey(Magcard.Algorithm.TRIPLE_DES, mag.bGetDefaultAuthKey(), bEncTKey);
			}catch (NullPointerException e) {
				iRetval = DEVICE_NOTCONNECTED;
				return iRetval;
			}
			return iRetval;
		}

		@Override
		protected void onPostExecute(Integer result) {
			bConfirm = false;
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			
			if(iRetval == DEVICE_NOTCONNECTED){
				handler.obtainMessage(1, "Device not connected").sendToTarget();
			}else
			if (iRetval == Magcard.MAGCARD_TRACK1_FAILED) {
				handler.obtainMessage(1, "Track1 data read failed").sendToTarget();
			} else if (iRetval == -14) {
				handler.obtainMessage(1, "Track2 data read failed").sendToTarget();
			} else if (iRetval == -15) {
				handler.obtainMessage(1, "Track3 data read failed").sendToTarget();
			} else if (iRetval == Magcard.MAGCARD_WRONG_ALGORITHM) {
				handler.obtainMessage(1, "Passed wrong algorithm ").sendToTarget();
			} else if (iRetval == Setup.SUCCESS) {
				// Enables one TDES read and clears the AES permission.
				sessionkeytdes = true;
				sessionkeyaes = false;
				handler.obtainMessage(1, "Sending Session Key Success ").sendToTarget();
			} else if (iRetval == Setup.FAILURE) {
				handler.obtainMessage(1, "MagCard Read Error").sendToTarget();
			} else if (iRetval == Magcard.MAGCARD_READ_ERROR) {
				handler.obtainMessage(1, "MagCard Read Error").sendToTarget();
			} else if (iRetval == -15) {
				handler.obtainMessage(1, "Illegal Library").sendToTarget();
			} else if (iRetval == -32) {
				handler.obtainMessage(1, "Library is in demo version").sendToTarget();
			} else if (iRetval == Setup.TIME_OUT) {
				handler.obtainMessage(1, "Swipe Card TimeOut").sendToTarget();
			} else if (iRetval == Setup.NO_RESPONSE) {
				handler.obtainMessage(1, "No proper response").sendToTarget();
			} else if (iRetval == Setup.PARAM_ERROR) {
				handler.obtainMessage(1, "Passed incorrect parameter").sendToTarget();
			}
			else if (iRetval == -30) 
			{
				handler.obtainMessage(1, "Library is in not Activated").sendToTarget();
			}
			else if (iRetval == -33) 
			{
				handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Reads the card with the AES session key; the Read button starts it only after
	 * SendsessionkeyAES has set bEncKey and succeeded.
	 */
	public class ReadMagcardAES extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			dlgShowCustom(context,"Please swipe the card...");

			super.onPreExecute();

		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try
			{
			// Logging the length dereferences bEncKey, so a null key is caught below as "Device
			// not connected".
			Log.d("value of", "bEncKey length "+ bEncKey.length);
			// read the card with a 10 second swipe timeout using the session key
			iRetval = mag.iReadMagcardData(10000L, Magcard.Algorithm.AES, bEncKey);
			}catch (NullPointerException e) {
				iRetval = DEVICE_NOTCONNECTED;
				return iRetval;
			}
			return iRetval;
		}

		@Override
		protected void onPostExecute(Integer result) {
			bConfirm = false;
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			
			if(iRetval == DEVICE_NOTCONNECTED){
				handler.obtainMessage(1, "Device not connected").sendToTarget();
			}else
			if (iRetval == Magcard.MAGCARD_TRACK1_FAILED) {
				handler.obtainMessage(1, "Track1 data read failed").sendToTarget();
			} else if (iRetval == -14) {
				handler.obtainMessage(1, "Track2 data read failed").sendToTarget();
			} else if (iRetval == -15) {
				handler.obtainMessage(1, "Track3 data read failed").sendToTarget();
			} else if (iRetval == Magcard.MAGCARD_WRONG_ALGORITHM) {
				handler.obtainMessage(1, "Passed wrong algorithm ").sendToTarget();
			} else if (iRetval == Setup.SUCCESS) {
				// On success the track data is fetched from mag on demand inside showTrackData.
				showTrackData();
			} else if (iRetval == Setup.FAILURE) {
				handler.obtainMessage(1, "MagCard Read Error").sendToTarget();
			} else if (iRetval == Magcard.MAGCARD_READ_ERROR) {
				handler.obtainMessage(1, "MagCard Read Error").sendToTarget();
			} else if (iRetval == -15) {
				handler.obtainMessage(1, "Illegal Library").sendToTarget();
			} else if (iRetval == -32) {
				handler.obtainMessage(1, "Library is in demo version").sendToTarget();
			} else if (iRetval == Setup.TIME_OUT) {
				handler.obtainMessage(1, "Swipe Card TimeOut").sendToTarget();
			} else if (iRetval == Setup.NO_RESPONSE) {
				handler.obtainMessage(1, "No proper response").sendToTarget();
			} else if (iRetval == Setup.PARAM_ERROR) {
				handler.obtainMessage(1, "Passed incorrect parameter").sendToTarget();
			}
			else if (iRetval == -30) 
			{
				handler.obtainMessage(1, "Library is in not Activated").sendToTarget();
			}
			else if (iRetval == -33) 
			{
				handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
			}

			super.onPostExecute(result);
		}

	}
	
	
	/**
	 * Selects AES, then reads the card with the reader's default AES key.
	 */
	public class ReadMagcardAESDefault extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			dlgShowCustom(context,"Please swipe the card...");
			super.onPreExecute();

		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try
			{
				// -1 means mode selection succeeded
				if(mag.iEncModeSelection(Magcard.Algorithm.AES)==Setup.SUCCESS)
				{
			// The default key comes from mag here too; the hex text in editDefaultKey is display only.
			iRetval =mag.iReadMagcardData(10000L, Magcard.Algorithm.AES,mag.bGetbDefaultEncKey(Magcard.Algorithm.AES));
				}
				else
				{
					// handler belongs to the main thread, so this text update runs there even
					// though it is posted from the background thread. Code 0 matches no result
					// text, so onPostExecute leaves it on screen.
					handler.obtainMessage(1, "Mode selection failed").sendToTarget();
					iRetval = 0;
				}
			}catch (NullPointerException e) {
				iRetval = DEVICE_NOTCONNECTED;
				return iRetval;
			}
			return iRetval;
		}

		@Override
		protected void onPostExecute(Integer result) {
			bConfirm = false;
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			
			if(iRetval == DEVICE_NOTCONNECTED){
				handler.obtainMessage(1, "Device not connected").sendToTarget();
			}else
			if (iRetval == Magcard.MAGCARD_TRACK1_FAILED) {
				handler.obtainMessage(1, "Track1 data read failed").sendToTarget();
			} else if (iRetval == -14) {
				handler.obtainMessage(1, "Track2 data read failed").sendToTarget();
			} else if (iRetval == -15) {
				handler.obtainMessage(1, "Track3 data read failed").sendToTarget();
			} else if (iRetval == Magcard.MAGCARD_WRONG_ALGORITHM) {
				handler.obtainMessage(1, "Passed wrong algorithm ").sendToTarget();
			} else if (iRetval == Setup.SUCCESS) {
				showTrackData();
			} else if (iRetval == Setup.FAILURE) {
				handler.obtainMessage(1, "MagCard Read Error").sendToTarget();
			} else if (iRetval == Magcard.MAGCARD_READ_ERROR) {
				handler.obtainMessage(1, "MagCard Read Error").sendToTarget();
			} else if (iRetval == -15) {
				handler.obtainMessage(1, "Illegal Library").sendToTarget();
			} else if (iRetval == -32) {
				handler.obtainMessage(1, "Library is in demo version").sendToTarget();
			} else if (iRetval == Setup.TIME_OUT) {
				handler.obtainMessage(1, "Swipe Card TimeOut").sendToTarget();
			} else if (iRetval == Setup.NO_RESPONSE) {
				handler.obtainMessage(1, "No proper response").sendToTarget();
			} else if (iRetval == Setup.PARAM_ERROR) {
				handler.obtainMessage(1, "Passed incorrect parameter").sendToTarget();
			}
			else if (iRetval == -30) 
			{
				handler.obtainMessage(1, "Library is in not Activated").sendToTarget();
			}
			else if (iRetval == -33) 
			{
				handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
			}

			super.onPostExecute(result);
		}

	}
	
	
	/**
	 * Triple DES counterpart of ReadMagcardAESDefault: it selects the mode, then reads with the
	 * default TDES key.
	 */
	public class ReadMagcardTDESDefault extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			dlgShowCustom(context,"Please swipe the card...");
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Integer... params) {
			try{
			// -1 means mode selection succeeded
			if(mag.iEncModeSelection(Magcard.Algorithm.TRIPLE_DES)==Setup.SUCCESS)
			{
			// The key comes from mag, so editing editDefaultKey has no effect on the read.
			iRetval =mag.iReadMagcardData(10000L, Magcard.Algorithm.TRIPLE_DES,mag.bGetbDefaultEncKey(Magcard.Algorithm.TRIPLE_DES));
			}
			else
			{
				handler.obtainMessage(1, "Mode Selection Failed").sendToTarget();
				iRetval = 0;
			}
			}catch (NullPointerException e) {
				iRetval = DEVICE_NOTCONNECTED;
				return iRetval;
			}
			return iRetval;
		}
		@Override
		protected void onPostExecute(Integer result) {
			bConfirm = false;
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			
			if(iRetval == DEVICE_NOTCONNECTED){
				handler.obtainMessage(1, "Device not connected").sendToTarget();
			}else
			if (iRetval == Magcard.MAGCARD_TRACK1_FAILED) {
				handler.obtainMessage(1, "Track1 data read failed").sendToTarget();
			} else if (iRetval == -14) {
				handler.obtainMessage(1, "Track2 data read failed").sendToTarget();
			} else if (iRetval == -15) {
				handler.obtainMessage(1, "Track3 data read failed").sendToTarget();
			} else if (iRetval == Magcard.MAGCARD_WRONG_ALGORITHM) {
				handler.obtainMessage(1, "Passed wrong algorithm ").sendToTarget();
			} else if (iRetval == Setup.SUCCESS) {
				showTrackData();
			} else if (iRetval == Setup.FAILURE) {
				handler.obtainMessage(1, "MagCard Read Error").sendToTarget();
			} else if (iRetval == Magcard.MAGCARD_READ_ERROR) {
				handler.obtainMessage(1, "MagCard Read Error").sendToTarget();
			} else if (iRetval == -15) {
				handler.obtainMessage(1, "Illegal Library").sendToTarget();
			} else if (iRetval == -32) {
				handler.obtainMessage(1, "Library is in demo version").sendToTarget();
			} else if (iRetval == Setup.TIME_OUT) {
				handler.obtainMessage(1, "Swipe Card TimeOut").sendToTarget();
			} else if (iRetval == Setup.NO_RESPONSE) {
				handler.obtainMessage(1, "No proper response").sendToTarget();
			} else if (iRetval == Setup.PARAM_ERROR) {
				handler.obtainMessage(1, "Passed incorrect parameter").sendToTarget();
			}
			else if (iRetval == -30) 
			{
				handler.obtainMessage(1, "Library is in not Activated").sendToTarget();
			}
			else if (iRetval == -33) 
			{
				handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
			}

			super.onPostExecute(result);
		}

	}
	

	/**
	 * Reads the card with the TDES session key sent earlier by SendsessionkeyTDES.
	 */
	public class ReadMagcardTDES extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			dlgShowCustom(context,"Please swipe the card...");
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Integer... params) {
			try{
			// As in ReadMagcardAES, a null bEncTKey is caught below and reported as "Device not
			// connected".
			Log.d("value of", "bEncTKey length "+ bEncTKey.length);
			// read the card with a 10 second swipe timeout using the session key
			iRetval =mag.iReadMagcardData(10000L, Magcard.Algorithm.TRIPLE_DES,bEncTKey);
			}catch (NullPointerException e) {
				iRetval = DEVICE_NOTCONNECTED;
				return iRetval;
			}
			return iRetval;
		}
		@Override
		protected void onPostExecute(Integer result) {
			bConfirm = false;
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			
			if(iRetval == DEVICE_NOTCONNECTED){
				handler.obtainMessage(1, "Device not connected").sendToTarget();
			}else
			if (iRetval == Magcard.MAGCARD_TRACK1_FAILED) {
				handler.obtainMessage(1, "Track1 data read failed").sendToTarget();
			} else if (iRetval == -14) {
				handler.obtainMessage(1, "Track2 data read failed").sendToTarget();
			} else if (iRetval == -15) {
				handler.obtainMessage(1, "Track3 data read failed").sendToTarget();
			} else if (iRetval == Magcard.MAGCARD_WRONG_ALGORITHM) {
				handler.obtainMessage(1, "Passed wrong algorithm ").sendToTarget();
			} else if (iRetval == Setup.SUCCESS) {
				showTrackData();
			} else if (iRetval == Setup.FAILURE) {
				handler.obtainMessage(1, "MagCard Read Error").sendToTarget();
			} else if (iRetval == Magcard.MAGCARD_READ_ERROR) {
				handler.obtainMessage(1, "MagCard Read Error").sendToTarget();
			} else if (iRetval == -15) {
				handler.obtainMessage(1, "Illegal Library").sendToTarget();
			} else if (iRetval == -32) {
				handler.obtainMessage(1, "Library is in demo version").sendToTarget();
			} else if (iRetval == Setup.TIME_OUT) {
				handler.obtainMessage(1, "Swipe Card TimeOut").sendToTarget();
			} else if (iRetval == Setup.NO_RESPONSE) {
				handler.obtainMessage(1, "No proper response").sendToTarget();
			} else if (iRetval == Setup.PARAM_ERROR) {
				handler.obtainMessage(1, "Passed incorrect parameter").sendToTarget();
			}
			else if (iRetval == -30) 
			{
				handler.obtainMessage(1, "Library is in not Activated").sendToTarget();
			}
			else if (iRetval == -33) 
			{
				handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Builds and shows the default-key dialog; the radio buttons pick the algorithm and Read
	 * starts the matching task.
	 */
	public void ReadmagDefaultSelection()
	{
		dlgRadioBtn = new Dialog(context);
		dlgRadioBtn.setCancelable(true);
		dlgRadioBtn.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dlgRadioBtn.setContentView(R.layout.radiomagdft);
		// Assigned here, so callers may use editDefaultKey only after this method runs.
		editDefaultKey = (EditText)dlgRadioBtn.findViewById(R.id.defaultkey);
		RadioButton aes = (RadioButton)dlgRadioBtn.findViewById(R.id.fifth_radio);
		// Choosing AES or TDES swaps the displayed default key to that algorithm's key.
		aes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modeselectaes = true;
				modeselecttdes = false;
							byte[] bDefaultKey =mag.bGetbDefaultEncKey(Magcard.Algorithm.AES);
				editDefaultKey.setFocusable(true);
		        editDefaultKey.setText(HexString.bufferToHex(bDefaultKey));
		        
			}
		});
		RadioButton tdes = (RadioButton)dlgRadioBtn.findViewById(R.id.sixth_radio);
		tdes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modeselecttdes = true;
				modeselectaes = false;
			byte[] bDefaultKey =mag.bGetbDefaultEncKey(Magcard.Algorithm.TRIPLE_DES);
			editDefaultKey.setFocusable(true);
            editDefaultKey.setText(HexString.bufferToHex(bDefaultKey));
				
			}
		});
		// Starts the task for the chosen algorithm; with neither flag set it posts an alert
		// instead.
		Button readmagd = (Button)dlgRadioBtn.findViewById(R.id.readmag1);
		readmagd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(modeselectaes
						)
				{
					ReadMagcardAESDefault magcardAESD = new ReadMagcardAESDefault();
					magcardAESD.execute(0);
				}
				else if(modeselecttdes)
				{
					ReadMagcardTDESDefault magcardTDESD = new ReadMagcardTDESDefault();
					magcardTDESD.execute(0);
				}
				else
					alertHandler.obtainMessage(MSG_DIALOG, "Please Select Mode before Reading Card").sendToTarget();
			}
		});
		
		// Dismisses without touching the mode flags; the next dialog resets them.
		Button Cancel = (Button)dlgRadioBtn.findViewById(R.id.cancel1);
		Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgRadioBtn.dismiss();
				
			}
		});
		dlgRadioBtn.show();
		// Cleared after show; onItemClick sets AES again right afterwards.
		modeselectaes = false;
		modeselecttdes = false;
	}

	/**
	 * Builds and shows the session-key dialog: choose an algorithm, type a key, send it, then
	 * read.
	 */
	public void ReadmagSessionSelection()
	{
		
		dlgSessionRadioBtn = new Dialog(context);
		dlgSessionRadioBtn.setCancelable(true);
		dlgSessionRadioBtn.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dlgSessionRadioBtn.setContentView(R.layout.radiomagsesn);
		editAuthKey = (EditText)dlgSessionRadioBtn.findViewById(R.id.Authenticationkey);
		editsessionaes = (EditText)dlgSessionRadioBtn.findViewById(R.id.sessionkeyaes);
		editsessiontdes = (EditText)dlgSessionRadioBtn.findViewById(R.id.sessionkeytdes);				
		// Switching algorithm empties that key field, shows only it, and clears both send
		// permissions, so a key sent for the other algorithm can't be used.
		RadioButton aes = (RadioButton)dlgSessionRadioBtn.findViewById(R.id.seventh_radio);
		aes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
					modeselectsessionaes = true;
					modeselectsessiontdes = false;
					editsessionaes.setText("");
					editsessionaes.setVisibility(View.VISIBLE);
					editsessiontdes.setVisibility(View.GONE);
					sessionkeyaes = false;
					sessionkeytdes = false;
					// Fetched for display only; the send tasks ask mag for the authentication key
					// themselves.
					byte[] bAuthKey = mag.bGetDefaultAuthKey();
					editAuthKey.setFocusable(true);
					editAuthKey.setText(HexString.bufferToHex(bAuthKey));
					
			
			}
		});
		RadioButton tdes = (RadioButton)dlgSessionRadioBtn.findViewById(R.id.eigth_radio);
		tdes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modeselectsessiontdes = true;
				modeselectsessionaes = false;
				editsessiontdes.setText("");
				editsessiontdes.setVisibility(View.VISIBLE);
				editsessionaes.setVisibility(View.GONE);
				sessionkeyaes = false;
				sessionkeytdes = false;
				byte[] bAuthKey = mag.bGetDefaultAuthKey();
				editAuthKey.setFocusable(true);
				editAuthKey.setText(HexString.bufferToHex(bAuthKey));
				
			}
		});
		// The text is copied on the main thread before the task starts, so the background thread
		// never touches the EditText.
		Button sendsess = (Button)dlgSessionRadioBtn.findViewById(R.id.sendkey);
		sendsess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((modeselectsessionaes))
				{
					sTmpSessionAESKey= editsessionaes.getText().toString();
					SendsessionkeyAES sessionAESS = new SendsessionkeyAES();
					sessionAESS.execute(0);
				}
				else if(modeselectsessiontdes)
				{
					sTmpSessionTdesKey= editsessiontdes.getText().toString();
					SendsessionkeyTDES sessionTDESS = new SendsessionkeyTDES();
					sessionTDESS.execute(0);
				}
				else
				{
					alertHandler.obtainMessage(MSG_DIALOG, "Please Select Mode before Sending Session Key").sendToTarget();
				}
				
			}
		});
		// Reads only when the chosen algorithm matches the last successful send.
		Button readmags = (Button)dlgSessionRadioBtn.findViewById(R.id.readmag2);
		readmags.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((modeselectsessionaes)&&(sessionkeyaes
						))
				{
					Log.d("in", "read card");
					ReadMagcardAES magcardAESS = new ReadMagcardAES();
					magcardAESS.execute(0);

					// Cleared right after launch, whatever the outcome, so another read needs a
					// new send.
					sessionkeyaes = false;
				}
				else if(modeselectsessiontdes&&(sessionkeytdes))
				{

					ReadMagcardTDES magcardTDESS = new ReadMagcardTDES();
					magcardTDESS.execute(0);
					
					sessionkeytdes = false;
				}
				else
				{
					alertHandler.obtainMessage(MSG_DIALOG, "Please Select Mode and Send Session key before Reading Card").sendToTarget();
				}
			}
		});
		// Dismisses the dialog; key state left in the static fields is reset when the dialog is
		// built again.
		Button Cancels = (Button)dlgSessionRadioBtn.findViewById(R.id.cancel2);
		Cancels.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgSessionRadioBtn.dismiss();
			}
		});
		dlgSessionRadioBtn.show();
		// Cleared after show; onItemClick then preselects AES.
		modeselectsessionaes = false;
		modeselectsessiontdes = false;
	}
	
	/**
	 * Builds a new wait dialog each call and points dlgCustomdialog, llprog, pbProgress and btnOk
	 * at its views; handler code 1 writes into its tvMessage.
	 */
	protected void dlgShowCustom(Context con, String message) {

		dlgCustomdialog = new Dialog(con);
		dlgCustomdialog.setTitle("Falcon-Ezy Demo ");
		// Back and outside touches don't close it; closing goes through btnOk.
		dlgCustomdialog.setCancelable(false);
		dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Colour 0 is fully transparent, so only the layout's own views are drawn.
		dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dlgCustomdialog.setContentView(R.layout.progressdialog);
		
		TextView txtTitle = (TextView) dlgCustomdialog.findViewById(R.id.tvTitle);
		// Title width is fixed at 500 pixels, whatever the screen size.
		txtTitle.setWidth(500);
		

		TextView message_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
		message_tv.setText(message);
		llprog = (LinearLayout) dlgCustomdialog.findViewById(R.id.llProg);
		pbProgress = (ProgressBar) dlgCustomdialog.findViewById(R.id.pbDialog);
		btnOk = (Button) dlgCustomdialog.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgCustomdialog.dismiss();
				}
		});
		
		dlgCustomdialog.show();		
	}
	
	
	/**
	 * Custom Dialog to Display Success/Error message
	 * 
	 */
	public void showAlertDialog(String str)
	{
	    // Each call builds a new dialog and overwrites d; the OK button dismisses whichever dialog
	    // d holds at click time.
	    d = new Dialog(this);
	    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    d.setContentView(R.layout.custom_dialog);
	    d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	
	    d.setCancelable(false);
	    TextView tv = (TextView) d.findViewById(R.id.textView1);
	    tv.setText(str);
	    // The message takes 80% of the display width: 1080 pixels gives 864.
	    tv.setWidth((int) (iwidth*0.80f));
	    Button thankyou = (Button) d.findViewById(R.id.thankyou);
	    thankyou.setOnClickListener(new View.OnClickListener()
	      {
	    	  public void onClick(View v)
	    	  {
	    		  d.dismiss();
	    	  }
	      });
	    d.show();
	       
	}

}
