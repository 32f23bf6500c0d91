/*
 * Shows a list of three SAM card operations (power up, card status, power down) and runs each one
 * on a background AsyncTask against a SAM object built over the Bluetooth streams. Each task opens
 * a custom progress dialog in onPreExecute, stores the library's return code in the shared iRetVal
 * field in doInBackground, then in onPostExecute hides the spinner, shows the OK button and posts
 * a status text to the handler, which writes it into that dialog. A successful power up can open a
 * second dialog whose button sends two fixed select APDUs and prints their hex responses. The
 * tasks rely on dlgShowCustom having filled llprog, btnOk and dlgCustomdialog before their
 * onPostExecute runs.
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
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renratra.bluetooth.BluetoothComm;
import com.welvarix.api.HexString;
import com.welvarix.api.SAM;
import com.welvarix.api.Setup;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Act_SamAPI extends Activity {

	private static final String TAG = "SAM API";
	/**
	 * Not read anywhere in this class; logging calls use TAG unconditionally.
	 */
	private static final boolean D = true;
	/**
	 * Chosen locally to mark a missing connection; each task stores it when the SAM call throws a
	 * NullPointerException, as it does when sam was never built.
	 */
	public static final int DEVICENOTCONNECTED = -100;
	OutputStream outputStream = null;
	InputStream inputStream = null;
	SAM sam;
	int iRetVal;
	Button powerup_but;
	Button cardstatus_but;
	List<RowItem> rowItems;
	ListView listView;
	Dialog dlgRadioBtn;
  	/**
  	 * Replaced on every dlgShowCustom call, so handler message 1 and the tasks always act on the
  	 * most recently opened progress dialog.
  	 */
  	public Dialog dlgCustomdialog;
	Context context = this;
	/**
	 * Parallel to descriptions and indexed by list position; the item click switch assumes index
	 * 0, 1 and 2 keep this order.
	 */
	public static final String[] titles = { "[1]Power Up", "[2]Card Status",
	"[3]Power Down"};
	public static final String[] descriptions = {
		"To Power Up Sam Card", "To Read Sam Card Status",
		"To Power Down Sam Card"};
	private LinearLayout llprog;
	private Button btnOk;
	public Boolean bConfirm = false;
	public ProgressBar pbProgress;
	/**
	 * Not read here; samcardbox declares its own local width, which shadows this field.
	 */
	int width;
	static ProgressDialog dialog;
	/**
	 * Created in a field initializer while the activity is built on the main thread, so messages
	 * posted from anywhere are handled on the UI thread.
	 */
	Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				// Needs a dialog from dlgShowCustom; if none exists yet, findViewById throws and
				// the catch drops the message silently.
				case 1:
					try {
						
						TextView tvMessage = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
						tvMessage.setText("" + msg.obj);
					} catch (Exception e) {
					}
					break;

				// Messages 2 and 3 are not posted by the code in this class; they give a modal
				// alert or a long toast instead.
				case 2:

				String message = (String) msg.obj;
				showdialog(message);
				break;
				
				case 3:

					Toast.makeText(context, (String) msg.obj,Toast.LENGTH_LONG).show();
					break;

				}
			}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sam);

		try
		{
		// The streams come from static fields of BluetoothComm, so they reflect whatever
		// connection exists when this activity is created.
		outputStream = BluetoothComm.mosOut;

		inputStream = BluetoothComm.misIn;

		// Any exception here is swallowed, leaving sam null; later calls then throw
		// NullPointerException, which the tasks turn into DEVICENOTCONNECTED.
		sam = new SAM(Act_MainEzyDemoApp.impressSetUp, outputStream,
					inputStream);
		}
		catch(Exception e){}
		
		rowItems = new ArrayList<RowItem>();
		// Loops over titles.length and indexes descriptions with the same i, so descriptions must
		// be at least as long as titles.
		for (int i = 0; i < titles.length; i++) {
			RowItem item = new RowItem(titles[i], descriptions[i]);
			rowItems.add(item);
		}

		listView = (ListView) findViewById(R.id.protocol_list);
		Act_GeneralBaseAdapter adapter = new Act_GeneralBaseAdapter(Act_SamAPI.this,
				rowItems);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) 
		{
			// Each click builds a new task, because an AsyncTask instance can be executed only
			// once; the argument 0 is not read by any task.
			switch (position) 
			{
			case 0:

			PowerUp powerup = new PowerUp();
			powerup.execute(0);
			
			break;
			case 1:

			CardStatusAsync cardstatus = new CardStatusAsync();
			cardstatus.execute(0);
			
			break;
			case 2:

			PowerDown powerdown = new PowerDown();
			powerdown.execute(0);
			
			break;
			}
		}
		});
	}
	/**
	 * Non-cancelable, so the user must press OK to close it; the OK handler only dismisses.
	 */
	public void showdialog(String str)
	{	
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Falcon-Ezy Demo Application");
		alertDialogBuilder
		.setMessage(str)
		.setCancelable(false)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id) 
					{
					dialog.dismiss();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
	}			
	    
	    /**
	     * Builds a fresh dialog on each call; it is opened from PowerUp when the card reports
	     * SAM_PRESENT.
	     */
	    public void samcardbox() 
		{
			
			final Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			final Dialog samdialog = new Dialog(context);
			samdialog.setContentView(R.layout.customsam);
			samdialog.setTitle("Sam Card");
			samdialog.setCancelable(true);
			
			
			final TextView sendapdu_tv= (TextView) samdialog.findViewById(R.id.sendapdu_tv1);
			final TextView title_tv= (TextView) samdialog.findViewById(R.id.textView18);
			// Stretches the title to the full display width in pixels, taken from the deprecated
			// getWidth call.
			title_tv.setWidth(width);
			final Button sendapdu_but= (Button) samdialog.findViewById(R.id.sendapdu_but1);
			
			sendapdu_but.setOnClickListener(new View.OnClickListener() 
				{
					// Runs on the UI thread, so both APDU exchanges block the interface until the
					// SAM library returns.
					public void onClick(View v) 
					{
						// The button stays disabled for the life of this dialog, so each dialog
						// sends the pair of commands once.
						v.setEnabled(false);
						String secondResponse= "";
						String firstResponse="";
						try 
						{
							// SELECT MF
							String apdu="00A4000400";
							byte[] apdcmd = HexString.hexToBuffer(apdu);
							
							byte[] responsebuf = sam.bSendReceiveApdu(apdcmd);
							int iReturnvalue = sam.iGetReturnCode();
							
							// Only a response is converted, so an error leaves firstResponse empty.
							int len = responsebuf == null ? 0 : responsebuf.length;
							if (len > 0) 
							{			
								firstResponse = HexString.bufferToHex(responsebuf, 0, len);
								Log.d(TAG, "Response  1 Data: " + firstResponse);
							}
							
							// SELECT DF
							apdcmd = HexString.hexToBuffer("00A40004027000");
							responsebuf = sam.bSendReceiveApdu(apdcmd);
							int secondLen = responsebuf == null ? 0 : responsebuf.length;
							Log.d(TAG, "Response 3 Data three" + secondLen + "");
							if (secondLen > 0) 
							{
								secondResponse = HexString.bufferToHex(responsebuf, 0, secondLen);
							}
              Log.d(TAG, "App Select MF :\n" + firstResponse + "\nSelect DF 7000 :\n" + secondResponse + "\n");
							// Both empty means neither select returned bytes, as when each call
							// returned null or an empty array; for example one 2-byte reply for
							// the first select is enough to show the result text instead.
							if(firstResponse.equals("")   & secondResponse.equals("") )
							{
								// Posts to handler message 1, which writes into the progress
								// dialog, not into this SAM dialog.
								handler.obtainMessage(1, "Sam Card is secured.Please Insert another card").sendToTarget();
							}
							else
							{
							sendapdu_tv.setText("Select MF :\n" + firstResponse + "\nSelect DF 7000 :\n" + secondResponse + "\n");
							}
						}
						catch(Exception e){}
					    					
					}
				});				
			samdialog.show();		
		}
		
		
		/**
		 * Stores the new dialog and its views in fields so the running task's onPostExecute can
		 * later hide the spinner row and reveal OK.
		 */
		protected void dlgShowCustom(final Context con, String message) 
		{
			dlgCustomdialog = new Dialog(con);
			dlgCustomdialog.setTitle("Falcon-Ezy Demo ");
			dlgCustomdialog.setCancelable(false);
			// Android requires window features to be requested before content is set, so this must
			// precede setContentView below.
			dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dlgCustomdialog.setContentView(R.layout.progressdialog);
			TextView alerttitle = (TextView) dlgCustomdialog.findViewById(R.id.tvTitle);
			// Fixed at 500 pixels regardless of screen size.
			alerttitle.setWidth(500);
			TextView message_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
			message_tv.setText(message);
			llprog = (LinearLayout) dlgCustomdialog.findViewById(R.id.llProg);
			pbProgress = (ProgressBar) dlgCustomdialog.findViewById(R.id.pbDialog);
			btnOk = (Button) dlgCustomdialog.findViewById(R.id.btnOk);
			btnOk.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					dlgCustomdialog.dismiss();
				}
			});
		dlgCustomdialog.show();
	}
		
	/**
	 * Power up is the only task that inspects the returned buffer as well as the return code.
	 */
	public class PowerUp extends AsyncTask<Integer, Integer, Integer> 
	{
		/**
		 * Starts as a 260-byte buffer and is replaced by whatever bPowerUp returns, which may be
		 * null.
		 */
		byte[] respbuff = new byte[260];
		protected void onPreExecute() 
		{
			dlgShowCustom(context, "Please Wait ...");
			super.onPreExecute();
		}

		protected Integer doInBackground(Integer... params) 
		{
			try 
			{
				// Only a NullPointerException is caught; other runtime exceptions from the library
				// are not handled here.
				respbuff = sam.bPowerUp();
				iRetVal = sam.iGetReturnCode();
			}catch (NullPointerException e) 
			{
				iRetVal = DEVICENOTCONNECTED;
                return iRetVal;
			}
			return iRetVal;
		}

		/**
		 * Reads the shared iRetVal rather than result; doInBackground has set both to the same
		 * value.
		 */
		protected void onPostExecute(Integer result) 
		{	
				    System.out.println("Power up"+iRetVal);
	                bConfirm = false;
					// Hiding the progress row and showing OK lets the user close the
					// non-cancelable dialog.
					llprog.setVisibility(View.GONE);
					btnOk.setVisibility(View.VISIBLE);
					
                    // respbuff keeps its initial buffer when no device is connected
                    if(iRetVal==DEVICENOTCONNECTED)
                        handler.obtainMessage(1, "Device not Connected").sendToTarget();
                    else if(respbuff != null && respbuff.length > 0)
				        handler.obtainMessage(1, "SamCard Powerup Success").sendToTarget();	
                    else
                   if(iRetVal==-32)
        	        	handler.obtainMessage(1, "Library is in demo version").sendToTarget();
        	        else if(iRetVal==-33)
        	        	handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
        	        else if(iRetVal==-30)
        	        	handler.obtainMessage(1, "Library not Activated").sendToTarget();
        	        else if(iRetVal==Setup.FAILURE)
        	        	handler.obtainMessage(1, "Operation failed").sendToTarget();
        	        else if(iRetVal==SAM.SAM_NOT_PRESENT)
        	        	handler.obtainMessage(1, "Sam Card  not Inserted").sendToTarget();
        	        else if(iRetVal==SAM.SAM_PRESENT)
        	        	samcardbox();
	                else if(iRetVal==Setup.TIME_OUT)
        	        	handler.obtainMessage(1, "Upon time out for read expires").sendToTarget();
        	        else if(iRetVal==Setup.PARAM_ERROR) 
        	        	handler.obtainMessage(1, "Upon incorrect number of parameters has been sent").sendToTarget();
        	        else
        	        	handler.obtainMessage(1, "Unsuccessful operation").sendToTarget();
			// A non-empty response is reported as success before any return code is checked; only
			// a null or empty buffer falls through to the code chain, and SAM_PRESENT there opens
			// samcardbox instead of posting text.
			super.onPostExecute(result);

      }
	}
	/**
	 * Reports the code from iGetCardStatus through the same message chain used by PowerDown and
	 * IsendApdu.
	 */
	public class CardStatusAsync extends AsyncTask<Integer, Integer, Integer> 
	{

		protected void onPreExecute() 
		{
			dlgShowCustom(Act_SamAPI.this, "Please Wait ...");
			super.onPreExecute();
		}

		protected Integer doInBackground(Integer... params) 
		{
			try {		
				iRetVal = sam.iGetCardStatus();
			} 
			 catch (NullPointerException e) 
			 {
	                iRetVal = DEVICENOTCONNECTED;
	                return iRetVal;
			}
			return iRetVal;
		}

		protected void onPostExecute(Integer result) 
		{	
			// bConfirm is reset on every completion but is not read in this class.
			bConfirm = false;
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			// Checks run in order and the first match wins; a code that matches none of them posts
			// nothing, leaving "Please Wait ..." in the dialog beside the OK button.
			if (iRetVal == DEVICENOTCONNECTED)
				handler.obtainMessage(1, "Device not Connected").sendToTarget();
    	    else if(iRetVal==Setup.FAILURE)
				handler.obtainMessage(1, "Operation Failed").sendToTarget();
    	    else if(iRetVal==SAM.SAM_PRESENT)
				handler.obtainMessage(1, "Sam Card is present").sendToTarget();
    	    else if(iRetVal==SAM.SAM_READER_ERROR)
				handler.obtainMessage(1, "Sam Card Reader Error").sendToTarget();
    	    else if(iRetVal==Setup.NO_RESPONSE)
    	    	handler.obtainMessage(1, "No Response from the Device").sendToTarget();
    	    else if(iRetVal==Setup.TIME_OUT)
    	    	handler.obtainMessage(1, "Time Out").sendToTarget();
    	    else if(iRetVal==Setup.PARAM_ERROR)
				handler.obtainMessage(1, "Upon incorrect number of parameters has been sent").sendToTarget();
    	    else if(iRetVal==SAM.SAM_NOT_PRESENT)
    	    	handler.obtainMessage(1, "Please insert sam card").sendToTarget();
    	    else if(iRetVal==-32)
    	    	handler.obtainMessage(1, "Library is in demo version").sendToTarget();
    	    else if(iRetVal==-33)
    	    	handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
    	    else if(iRetVal==-30)
    	    	handler.obtainMessage(1, "Library not Activated").sendToTarget();
    	    else if(iRetVal==Setup.SUCCESS)
    	    	handler.obtainMessage(1, "Power down success").sendToTarget();
			super.onPostExecute(result);
		}
     }

	/**
	 * Reports the code from iPowerDown; Setup.SUCCESS maps to the power down success text.
	 */
	public class PowerDown extends AsyncTask<Integer, Integer, Integer> 
	{

		protected void onPreExecute() 
		{
			dlgShowCustom(Act_SamAPI.this, "Please Wait ...");
			super.onPreExecute();
		}

		protected Integer doInBackground(Integer... params) 
		{
			try 
			{		
				// Only a NullPointerException, as from a null sam, becomes DEVICENOTCONNECTED.
				iRetVal = sam.iPowerDown();
			} 
			 catch (NullPointerException e) 
			 {
             iRetVal = DEVICENOTCONNECTED;
            return iRetVal;
			}
			return iRetVal;
		}

		protected void onPostExecute(Integer result) 
		{	
			bConfirm = false;
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			if (iRetVal == DEVICENOTCONNECTED)
				handler.obtainMessage(1, "Device not Connected").sendToTarget();
    	    else if(iRetVal==Setup.FAILURE)
				handler.obtainMessage(1, "Operation Failed").sendToTarget();
    	    else if(iRetVal==SAM.SAM_PRESENT)
				handler.obtainMessage(1, "Sam Card is present").sendToTarget();
    	    else if(iRetVal==SAM.SAM_READER_ERROR)
				handler.obtainMessage(1, "Sam Card Reader Error").sendToTarget();
    	    else if(iRetVal==Setup.NO_RESPONSE)
    	    	handler.obtainMessage(1, "No Response from the Device").sendToTarget();
    	    else if(iRetVal==Setup.TIME_OUT)
    	    	handler.obtainMessage(1, "Time Out").sendToTarget();
    	    else if(iRetVal==Setup.PARAM_ERROR)
				handler.obtainMessage(1, "Upon incorrect number of parameters has been sent").sendToTarget();
    	    else if(iRetVal==SAM.SAM_NOT_PRESENT)
    	    	handler.obtainMessage(1, "Please insert sam card").sendToTarget();
    	    else if(iRetVal==-32)
    	    	handler.obtainMessage(1, "Library is in demo version").sendToTarget();
    	    else if(iRetVal==-33)
    	    	handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
    	    else if(iRetVal==-30)
    	    	handler.obtainMessage(1, "Library not Activated").sendToTarget();
    	    else if(iRetVal==Setup.SUCCESS)
    	    	handler.obtainMessage(1, "Power down success").sendToTarget();
			super.onPostExecute(result);
		}
      }
	
	/**
	 * Sends a zero-length APDU buffer and reports only the library's return code, ignoring any
	 * response bytes.
	 */
	public class IsendApdu extends AsyncTask<Integer, Integer, Integer> 
	{

		protected void onPreExecute() 
		{
			dlgShowCustom(Act_SamAPI.this, "Please Wait ...");
			super.onPreExecute();
		}

		protected Integer doInBackground(Integer... params) 
		{
			try 
			{		
				// The command array is empty, so the result depends entirely on how
				// bSendReceiveApdu treats a zero-length buffer.
				byte[] bApduCommand = new byte[0];
				sam.bSendReceiveApdu(bApduCommand);
				iRetVal = sam.iGetReturnCode();
			} 
			 catch (NullPointerException e) 
			 {
             iRetVal = DEVICENOTCONNECTED;
            return iRetVal;
			}
			return iRetVal;
		}

		protected void onPostExecute(Integer result) 
		{	
			bConfirm = false;
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			// Same ordered chain as the status and power down tasks; for example a NO_RESPONSE
			// code shows "No Response from the Device".
			if (iRetVal == DEVICENOTCONNECTED)
				handler.obtainMessage(1, "Device not Connected").sendToTarget();
    	    else if(iRetVal==Setup.FAILURE)
				handler.obtainMessage(1, "Operation Failed").sendToTarget();
    	    else if(iRetVal==SAM.SAM_PRESENT)
				handler.obtainMessage(1, "Sam Card is present").sendToTarget();
    	    else if(iRetVal==SAM.SAM_READER_ERROR)
				handler.obtainMessage(1, "Sam Card Reader Error").sendToTarget();
    	    else if(iRetVal==Setup.NO_RESPONSE)
    	    	handler.obtainMessage(1, "No Response from the Device").sendToTarget();
    	    else if(iRetVal==Setup.TIME_OUT)
    	    	handler.obtainMessage(1, "Time Out").sendToTarget();
    	    else if(iRetVal==Setup.PARAM_ERROR)
				handler.obtainMessage(1, "Upon incorrect number of parameters has been sent").sendToTarget();
    	    else if(iRetVal==SAM.SAM_NOT_PRESENT)
    	    	handler.obtainMessage(1, "Please insert sam card").sendToTarget();
    	    else if(iRetVal==-32)
    	    	handler.obtainMessage(1, "Library is in demo version").sendToTarget();
    	    else if(iRetVal==-33)
    	    	handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
    	    else if(iRetVal==-30)
    	    	handler.obtainMessage(1, "Library not Activated").sendToTarget();
    	    else if(iRetVal==Setup.SUCCESS)
    	    	handler.obtainMessage(1, "Power down success").sendToTarget();
			super.onPostExecute(result);
		}
      }

}
