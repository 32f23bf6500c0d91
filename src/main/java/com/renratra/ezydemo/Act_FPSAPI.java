/*
 * Runs a fingerprint-scanner demo screen: a four-row list whose taps each start a background task
 * that captures a template, verifies a finger against it, or captures a compressed or uncompressed
 * finger image. Every task goes through one Fps object built in onCreate from the Bluetooth input
 * and output streams. The tasks share the fields iRetVal and fingerTemplate. A capture (or a
 * successful image task) must run before verify has a template to check against. Results reach the
 * user either as new text in the open custom dialog (through handler) or as a separate alert
 * (through alertHandler).
 */
package com.renratra.ezydemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renratra.bluetooth.BluetoothComm;
import com.welvarix.api.Fps;
import com.welvarix.api.FpsImageAPI;
import com.welvarix.api.HexString;
import com.welvarix.api.Setup;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Act_FPSAPI extends Activity{
	/**
	 * Return code set by this class whenever a task catches a NullPointerException; every
	 * onPostExecute tests it before the library codes.
	 */
	public static final int DEVICE_NOTCONNECTED = -100;
	/**
	 * Message code that alertHandler turns into a showAlertDialog call; the image tasks post with
	 * it.
	 */
	private static final int MSG_DIALOG = 420;
	private static final String TAG ="Ezy FPSAPI";

	/**
	 * Parallel to descriptions: index i is both the list row and the case number in onItemClick,
	 * so the two arrays must keep the same length and order.
	 */
	public static final String[] titles = new String[] { "[1]Capture Finger",
			"[2]Verify Finger", "[3]Image Compressed", "[4]Image uncompressed"};

	public static final String[] descriptions = new String[] {
			"To Capture Finger Template",
			"To Verify captured Finger template",
			"To Get Compressed Finger Image template",
			"To Get UnCompressed Finger Image template"};

	Context context = this;
	/**
	 * Written by CaptureFinger, and by either image task on success; read by VerifyTempleAsync.
	 * The latest successful writer wins.
	 */
	private byte[] fingerTemplate = new byte[0];
	byte[] decompressedImage = new byte[0];
	byte[] compressedImage = new byte[0];
	byte[] uncompressedImage = new byte[0];
	byte[] asd = new byte[0];
	byte[] rgb = new byte[0];
	
	Bitmap bmp =null;
	boolean conStatus = false;
	ProgressBar progressBar;
	/**
	 * Starts false, so a verify tapped before any successful capture takes the prompt branch
	 * instead of calling the device.
	 */
	public boolean verifyfinger = false;
	public boolean verifycompressed = false;
	public boolean verifyuncompressed = false;

	int width;
	public Dialog dlgCustomdialog; 
	public static Bitmap bmp10 = null;
	public Dialog d;
	private Button btnOk;
	List<RowItem> rowItems;
	private LinearLayout llprog;
	public ProgressBar pbProgress;
	int iwidth;
	public Boolean bConfirm = false;

	ImageView img;
	/**
	 * Shared result slot: each doInBackground writes it and the matching onPostExecute reads this
	 * field rather than its result argument; both hold the same value because doInBackground
	 * returns it.
	 */
	private int iRetVal;

	byte[] bRespBuff = new byte[600];

	TextView tvPosition, tvQuality;

	Button capturefinger_but,verify_but,imagecompressed_but,ImageUncompressed_but;
	ListView listView;
	static ProgressDialog dialog;
	OutputStream outputStream;
	static ProgressDialog pd;
	/**
	 * Runs on the main thread; only MSG_DIALOG messages do anything, opening a fresh alert dialog
	 * with the message text.
	 */
	Handler alertHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_DIALOG:
				String strMsg = (String) msg.obj;
				showAlertDialog(strMsg);
				break;

			default:
				break;
			}
		}
	};
    Bitmap bitmapimage=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.fps);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		// One RowItem per title, paired by index with its description; the loop reads
		// descriptions[i], so descriptions must be at least as long as titles.
		rowItems = new ArrayList<RowItem>();

		for (int i = 0; i < titles.length; i++) 
		{
			RowItem item = new RowItem(titles[i], descriptions[i]);
			rowItems.add(item);
		}
		Display display = getWindowManager().getDefaultDisplay(); 
		// Screen width in pixels, used later to size alert text to 80% of it.
		iwidth = display.getWidth();
		listView = (ListView) findViewById(R.id.protocol_list);
		Act_GeneralBaseAdapter adapter = new Act_GeneralBaseAdapter(this, rowItems);
		img = (ImageView) findViewById(R.id.captureimge);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row position selects the task; a new AsyncTask instance is needed each time
				// because one can run only once.
				switch (position) {
				case 0:
					CaptureFinger capturefing = new CaptureFinger();
					capturefing.execute(0);
					break;
				case 1:
					VerifyTempleAsync verifytempasync = new VerifyTempleAsync();
					verifytempasync.execute(0);
					break;
				case 2:
					// Hides the previous finger image so it is not shown while a new one is being
					// captured.
					img.setVisibility(View.GONE);
					FpsImagecompressed fpsImagecompressed = new FpsImagecompressed();
					fpsImagecompressed.execute(0);
					break;
				case 3:
					img.setVisibility(View.GONE);
					UncompressedImage uncompressimage = new UncompressedImage();
					uncompressimage.execute(0);
					break;
				}

			}
		});
		// The streams come from static fields of BluetoothComm; if building Fps throws, fps stays
		// null and later task calls end in the NullPointerException branches.
		try {
			outputStream = BluetoothComm.mosOut;
			inputstream = BluetoothComm.misIn;
			fps = new Fps(Act_MainEzyDemoApp.impressSetUp, outputStream, inputstream);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	Fps fps;
	/**
	 * BMP bytes produced in UncompressedImage's background step and decoded into a Bitmap on the
	 * main thread.
	 */
	byte[] uncompressedBmpData;
	@SuppressLint("NewApi")
	private void Horigontalprogress(Context context, String message) {
		pd = new ProgressDialog(context,R.style.MyTheme);
		{
			pd.setMessage(message);
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.setProgressNumberFormat(null);
			pd.setProgressPercentFormat(null);
		}
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		pd.show();
	}

	
	/* To set custom dialog*/
	protected void dlgShowCustom(Context con, String message) {
		// Builds the prompt dialog used by CaptureFinger and VerifyTempleAsync; it cannot be
		// cancelled, so it stays until its OK button is pressed.
		dlgCustomdialog = new Dialog(con);
		dlgCustomdialog.setTitle("Falcon-Ezy Demo ");
		dlgCustomdialog.setCancelable(false);
		// Must precede setContentView, since Android rejects window features requested after
		// content is added.
		dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window background is transparent, so only the layout's own background is drawn.
		dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dlgCustomdialog.setContentView(R.layout.progressdialog);
		TextView tvTitle = (TextView) dlgCustomdialog
				.findViewById(R.id.tvTitle);
		// Fixed title width of 500 pixels, independent of screen size.
		tvTitle.setWidth(500);
		TextView message_tv = (TextView) dlgCustomdialog
				.findViewById(R.id.tvMessage);
		message_tv.setText(message);
		// These views are kept in fields so onPostExecute can hide the progress area and reveal OK
		// once the task finishes.
		llprog = (LinearLayout) dlgCustomdialog.findViewById(R.id.llProg);
		pbProgress = (ProgressBar) dlgCustomdialog.findViewById(R.id.pbDialog);
		btnOk = (Button) dlgCustomdialog.findViewById(R.id.btnOk);
		// OK only dismisses; the dialog object stays in dlgCustomdialog, so later handler messages
		// still target it.
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlgCustomdialog.dismiss();
			}
		});
		dlgCustomdialog.show();

	}
 /* To display Alert dialog*/
	public void showAlertDialog(String txt)
	{
		// Each call creates a new dialog, replacing the reference in d; earlier dialogs stay open
		// until their own button is pressed.
		d = new Dialog(Act_FPSAPI.this);
		
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.custom_dialog);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		d.setCancelable(false);
		TextView tv = (TextView) d.findViewById(R.id.textView1);
		tv.setText(txt);
		// Text width is 80% of the screen width, e.g. 1080 pixels gives 864.
		tv.setWidth((int) (iwidth*0.8F));
		Button thankyou = (Button) d.findViewById(R.id.thankyou);
		thankyou.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();

	}
	

	


    /**
     * Captures an ISO 19794-2 FMR template into fingerTemplate while a prompt dialog is shown.
     */
    public class CaptureFinger extends AsyncTask<Integer, Integer, Integer>{

		@Override
		protected void onPreExecute() {
			dlgShowCustom(context, "Place your finger on FPS ...");
			
			super.onPreExecute();
		}

		/**
		 * Runs off the main thread; the returned array and the return code come from two separate
		 * library calls, the code read after the capture.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				fingerTemplate = new byte[3500];
				
				// The array returned by the library replaces the 3500-byte buffer allocated just
				// before.
				fingerTemplate=fps.bCaptureTemplate(10, false, Fps.Template.ISO_19794_02_FMR);

				Log.e(TAG, "Captured Data : " + HexString.bufferToHex(fingerTemplate));
				iRetVal = fps.iGetReturnCode();//to get return value (success,failure all response value )
				Log.e(TAG, "Captured Retval: " + iRetVal);// Return value

			} 	catch (NullPointerException e) {
				iRetVal = DEVICE_NOTCONNECTED;
				return iRetVal ;
			}
			return iRetVal ;
		}

		/**
		 * Back on the main thread: swaps the progress area for the OK button, then posts a result
		 * text that replaces the dialog's prompt.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			bConfirm=false;
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			System.out.println("CaptureFinger....>"+iRetVal); 
			// Codes matching none of these branches post nothing, so the dialog keeps its "Place
			// your finger" text.
			if (iRetVal == DEVICE_NOTCONNECTED) 
			{

				handler.obtainMessage(1, "Device not connected").sendToTarget();
			}
			else if (iRetVal== Setup.SUCCESS)
			{

				// verifyfinger is set only after a successful capture. VerifyTempleAsync checks it
				// before it uses fingerTemplate.
				verifyfinger=true;
				handler.obtainMessage(1, "Capture finger success").sendToTarget();
			}
			else if(iRetVal == -32)
			{

				handler.obtainMessage(1, "Peripheral is inactive").sendToTarget();
			}

			else if(iRetVal == Fps.FINGER_DETECTION_TIMEOUT)
			{
				
				handler.obtainMessage(1, "Capture finger time out").sendToTarget();
			}
			else if(iRetVal == -4)
			{
				handler.obtainMessage(1, "Illegal library").sendToTarget();
			}
			
			else if(iRetVal==Fps.INCONSISTENT_DATA){
				
				handler.obtainMessage(1, "Inconsistant data received").sendToTarget();
			}
			else if(iRetVal==Fps.FALSE_FINGER_DETECTED)
			{
				handler.obtainMessage(1, "False finger detected").sendToTarget();
				
			}
			
			else if(iRetVal == Setup.FAILURE)
			{
				// Setup.FAILURE is a separate code from the named detection, timeout and data
				// errors tested above.
				handler.obtainMessage(1, "Capture finger failed").sendToTarget();
			}
			else if(iRetVal == Setup.PARAM_ERROR)
			{
				handler.obtainMessage(1, "Parameter error").sendToTarget();
			}
			else if(iRetVal == -33)
			{
				handler.obtainMessage(1, "Library is in demo version").sendToTarget();
			}
			else if(iRetVal == -33)
			{
				handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
			}
			else if(iRetVal == -30)
			{
				handler.obtainMessage(1, "Library not valid").sendToTarget();
			}
			super.onPostExecute(result);
		}
    }

    /**
     * Compares a live finger with fingerTemplate, reporting the outcome in the same prompt dialog
     * that capture uses.
     */
    public class VerifyTempleAsync extends
	AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			dlgShowCustom(context, "Place your finger on FPS ...");
			super.onPreExecute();
		}

		/**
		 * Only the branch with a template calls the device; the other reports through the handler
		 * and returns without touching fps.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			Log.d(TAG, "background");
			// In this branch iRetVal is set to 0, which matches no result text, so onPostExecute
			// leaves the prompt on screen.
			if (verifyfinger == false)
			{	

	            Log.d(TAG, "VERIFY TEMPLATE ASYNC VERIFY FINGER: FALSE");
	            // Posted from the background thread; the handler applies it on the main thread,
	            // replacing the dialog text.
	            handler.obtainMessage(1,"Please capture finger and then verify").sendToTarget();
	            iRetVal = 0;

			}
	        else if (verifyfinger==true)
	        {
	        	
				try {
					Log.d(TAG, "true occuredd");
					Log.d(TAG, "BUFVALUE : " + fingerTemplate);					
					// fingerTemplate holds the template from the latest successful capture. A successful
					// image task also overwrites it with bGetImageTemplate.
					iRetVal=fps.iVerifyTemplate(10, false, Fps.Template.ISO_19794_02_FMR,fingerTemplate);// verify the live finger against the captured template
					Log.d(TAG, "IRETVALUE" + iRetVal);
					}
				catch (NullPointerException e) {
					iRetVal = DEVICE_NOTCONNECTED;
					return iRetVal ;
				}
	        }
			
			return iRetVal;
		}

		/**
		 * Same layout change as capture: progress hidden, OK shown, then the result text replaces
		 * the prompt.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			
			bConfirm=false;
			llprog.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);

			// AUTHENTICATION_FAILED and Setup.FAILURE are distinct codes here, each with its own
			// message.
			if (iRetVal == DEVICE_NOTCONNECTED) {

				handler.obtainMessage(1,
						"Device not connected").sendToTarget();
			}
			else if (iRetVal== Setup.SUCCESS)
			{	
                 
				handler.obtainMessage(1,"Captured template verification is success").sendToTarget();	
               }
			
            else if(iRetVal == -32)
 			{

				handler.obtainMessage(1,"Peripheral is inactive").sendToTarget();
 			}

			
            else if(iRetVal==Fps.AUTHENTICATION_FAILED)
            {
            	handler.obtainMessage(1,"Finger Authentication Failed").sendToTarget();
            }

            else if(iRetVal == Fps.FINGER_DETECTION_TIMEOUT)
 			{
				handler.obtainMessage(1,"Capture finger time out").sendToTarget();
 			}
            else if(iRetVal == Fps.INCONSISTENT_DATA)
 			{
 				handler.obtainMessage(1,"Inconsistant data received").sendToTarget();
 			}
            else if(iRetVal==Fps.FALSE_FINGER_DETECTED)
 			{
            	handler.obtainMessage(1,"False finger detected").sendToTarget();
 			}
            
            else if(iRetVal==-4)
 			{
 				
            handler.obtainMessage(1,"Illegal library").sendToTarget();
 			}

 			else if(iRetVal ==Setup.FAILURE)	
 			{

 				handler.obtainMessage(1,"Captured template verification is failed,\nWrong finger placed").sendToTarget(); 				
 			}
 			
 			else if(iRetVal ==Setup.PARAM_ERROR)
 			{

 				handler.obtainMessage(1,"Parameter error").sendToTarget(); 				
 			}
			else if(iRetVal == -33)
			{
				handler.obtainMessage(1, "Library is in demo version").sendToTarget();
			}
			else if(iRetVal == -33)
			{
				handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
			}
			else if(iRetVal == -30)
			{
				handler.obtainMessage(1, "Library not valid").sendToTarget();
			}
			super.onPostExecute(result);
		}
		
    }
    /**
     * Captures a compressed finger image, decodes it for display and, on success, takes the
     * image's template into fingerTemplate.
     */
    public class FpsImagecompressed extends AsyncTask<Integer, Integer, Integer>{
        /**
         * BMP bytes for this run; each task instance has its own copy.
         */
        byte[] bmpData;
		@Override
		protected void onPreExecute() {
			// Uses the progress dialog, not the custom dialog, so results come back as alerts
			// rather than as text in a prompt.
			Horigontalprogress(context,"Place your finger for capture and please wait for the response...");
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				compressedImage = new byte[3500];
				// Same capture call as the uncompressed task except for the COMPRESSED image-data
				// flag.
				compressedImage = fps.bCaptureImage(10, false, Fps.Template.ISO_19794_02_FMR, Fps.ImageData.COMPRESSED);
				iRetVal = fps.iGetReturnCode();//to get return value (success,failure all response value )
		// The template is fetched only after a successful capture, so a failed image leaves the
		// earlier fingerTemplate in place.
		if (iRetVal==Setup.SUCCESS)
		{
			fingerTemplate=fps.bGetImageTemplate();
			}

			} catch (NullPointerException e) {
				iRetVal = DEVICE_NOTCONNECTED;
				return iRetVal ;
			}
			return iRetVal ;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			pd.setIndeterminate(false);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// pd is static and holds the most recently created progress dialog, the one this
			// task's onPreExecute created.
			pd.dismiss();
			System.out.println("FpsImagecompressed....>"+iRetVal); 
			
			if (iRetVal == DEVICE_NOTCONNECTED) {

				// alertHandler opens a new alert dialog, unlike the text replacement that handler
				// code 1 does.
				alertHandler.obtainMessage(MSG_DIALOG, "Device not connected").sendToTarget();

			} else if (iRetVal == Setup.SUCCESS) {
					// Compressed data takes two steps on the UI thread: decompress to raw, then
					// convert raw to BMP bytes for BitmapFactory. A failed decompression gives null.
					decompressedImage=FpsImageAPI.bGetUncompressedRawData(compressedImage);
					if(decompressedImage != null) {	
					Log.d(TAG, "VALUE DATA"+decompressedImage.toString());
					 bmpData=FpsImageAPI.bConvertRaw2bmp(decompressedImage);
					Log.d(TAG, "value1" +bmpData.toString());					
					Log.e("print value1 data  ", "compress"
								+ HexString.bufferToHex(bmpData));
						
						
					
					// BitmapFactory returns null for bytes it cannot decode, in which case
					// setImageBitmap below clears the view.
					Bitmap fingerBitmap = BitmapFactory.decodeByteArray(
								bmpData, 0, bmpData.length);
					Log.d(TAG, "BMPFINALNEW1"+fingerBitmap);
							img.setVisibility(View.VISIBLE);
							img.setImageBitmap(fingerBitmap);
							Log.d(TAG, "IMAGE IS DISPLAYED");
							alertHandler.obtainMessage(MSG_DIALOG,
									"Get Compressed Image  Success")
									.sendToTarget();

						} else
							alertHandler.obtainMessage(MSG_DIALOG, "Image Conversion failure").sendToTarget();

				} else if (iRetVal == -32) {
					alertHandler.obtainMessage(MSG_DIALOG,
							"Peripheral is inactive").sendToTarget();
				}
				else if (iRetVal== Fps.FINGER_DETECTION_TIMEOUT)
				{
					
						
					alertHandler.obtainMessage(MSG_DIALOG,"Capture finger time out").sendToTarget();
				}
				
				else if(iRetVal == -4)
				{
					alertHandler.obtainMessage(MSG_DIALOG,"Illegal library").sendToTarget();
				}
                else if(iRetVal == Fps.INCONSISTENT_DATA)
				{
					alertHandler.obtainMessage(MSG_DIALOG,"Inconsistant data received").sendToTarget();
				}
				else if(iRetVal == Fps.FALSE_FINGER_DETECTED)
				{
					alertHandler.obtainMessage(MSG_DIALOG,"False finger detected").sendToTarget();
				}
				
				
				else if(iRetVal == Setup.FAILURE)	
				{
					alertHandler.obtainMessage(MSG_DIALOG,"Capturing Finger Data is Failed").sendToTarget();
				}
				else if(iRetVal==Setup.PARAM_ERROR)
				{
					alertHandler.obtainMessage(MSG_DIALOG,"Parameter error").sendToTarget();
				}
				else if(iRetVal == -33)
				{
					alertHandler.obtainMessage(MSG_DIALOG, "Library is in demo version").sendToTarget();
				}
				else if(iRetVal == -33)
				{
					alertHandler.obtainMessage(MSG_DIALOG, "Connected  device is not license authenticated.").sendToTarget();
				}
				else if(iRetVal == -30)
				{
					alertHandler.obtainMessage(MSG_DIALOG, "Library not valid").sendToTarget();
				}
				super.onPostExecute(result);
		}
	}
   
  
   
	InputStream inputstream;

    
    
	/**
	 * Captures an uncompressed finger image, converts it to BMP in the background and shows it on
	 * success, also refreshing fingerTemplate.
	 */
	public class UncompressedImage extends AsyncTask<Integer, Integer, Integer> {
    	
		@Override
		protected void onPreExecute() 
		{
			Horigontalprogress(context,"Place your finger for capture and please wait for the response...");
			super.onPreExecute();
		}
		@SuppressLint("NewApi")
		@Override
		protected Integer doInBackground(Integer... params) {
			
			try {
				uncompressedImage = new byte[3500];
				// Uncompressed data skips the decompression step that the compressed task runs on
				// the main thread.
				uncompressedImage = fps.bCaptureImage(10, false, Fps.Template.ISO_19794_02_FMR, Fps.ImageData.UNCOMPRESSED);

				iRetVal = fps.iGetReturnCode();//to get return value (success,failure all response value )
				
				if (iRetVal==Setup.SUCCESS)
				{
					// The image task replaces the captured template, so a later verify checks
					// against this image's template.
					fingerTemplate=fps.bGetImageTemplate();
					
						// Uncompressed data is already raw, so it goes straight to BMP in the
						// background. uncompressedBmpData is set only on success, and the success branch of
						// onPostExecute is the only place that reads it.
						uncompressedBmpData = FpsImageAPI.bConvertRaw2bmp(uncompressedImage);
					
				}
		              
		
			} catch (NullPointerException e) {

				// Device-not-connected is also reported when the NullPointerException comes from
				// inside the library call, not only when fps is null.
				iRetVal = DEVICE_NOTCONNECTED;
				e.printStackTrace();
				return iRetVal ;
			}
			return iRetVal ;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			pd.setIndeterminate(false);
			super.onProgressUpdate(values);
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Integer result) {
			// Dismissed before any alert is posted, so the alert is not drawn under the progress
			// dialog.
			pd.dismiss();
			
			if (iRetVal == DEVICE_NOTCONNECTED) {

				alertHandler.obtainMessage(MSG_DIALOG, "Device not connected").sendToTarget();

			} else if (iRetVal == Setup.SUCCESS) {
				
				// This branch runs only when iRetVal is -1, which is when doInBackground filled
				// uncompressedBmpData.
				Bitmap fingerBitmap = BitmapFactory.decodeByteArray(
						uncompressedBmpData, 0, uncompressedBmpData.length);
				// The view was hidden when the row was tapped; it becomes visible again only on
				// success.
				img.setVisibility(View.VISIBLE);
				img.setImageBitmap(fingerBitmap);
				alertHandler.obtainMessage(MSG_DIALOG, "Get UnCompressed Image Success").sendToTarget();
            
			} else if (iRetVal == -32) {

				alertHandler.obtainMessage(MSG_DIALOG,"Peripheral is inactive").sendToTarget();
			}
			else if(iRetVal==Fps.FINGER_DETECTION_TIMEOUT)
			{
				
					
				alertHandler.obtainMessage(MSG_DIALOG,"Capture finger time out").sendToTarget();
			}
			else if(iRetVal == Fps.INCONSISTENT_DATA)
			{
				alertHandler.obtainMessage(MSG_DIALOG,"Inconsistant data received").sendToTarget();
			}
			else if(iRetVal==Fps.FALSE_FINGER_DETECTED)
			{
				alertHandler.obtainMessage(MSG_DIALOG,"False finger detected").sendToTarget();
			}
			
			else if(iRetVal == -4)
			{
				alertHandler.obtainMessage(MSG_DIALOG,"Illegal library").sendToTarget();
			}
			
			else if(iRetVal == Setup.FAILURE)	
			{
				alertHandler.obtainMessage(MSG_DIALOG,"Capturing Finger Data Failed").sendToTarget();
			}
			else if(iRetVal == Setup.PARAM_ERROR)
			{
				alertHandler.obtainMessage(MSG_DIALOG,"Parameter error").sendToTarget();
			}
			else if(iRetVal == -33)
			{
				alertHandler.obtainMessage(MSG_DIALOG, "Library is in demo version").sendToTarget();
			}
			else if(iRetVal == -33)
			{
				alertHandler.obtainMessage(MSG_DIALOG, "Connected  device is not license authenticated.").sendToTarget();
			}
			else if(iRetVal == -30)
			{
				alertHandler.obtainMessage(MSG_DIALOG, "Library not valid").sendToTarget();
			}
			super.onPostExecute(result);
		}
    }
	
	 /**
	  * Main-thread receiver for task results: code 1 rewrites the custom dialog's message, 2 opens
	  * an alert and 3 shows a long toast.
	  */
	 Handler handler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {

					case 1:
						// Any exception here, such as a NullPointerException when no custom dialog
						// was ever created, is ignored and the text is dropped.
						try {				
							TextView tvMessage = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
							// Concatenating with an empty string turns a null obj into the text
							// "null" instead of throwing.
							tvMessage.setText(msg.obj + "");
							}catch(Exception e){				
							}
						break;	

					case 2:
						String strMsg = (String) msg.obj;
						showAlertDialog(strMsg);
						break;

				case 3:
					Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
					
				}			
			}
	 };
	/**
	 * Code 1 sets the tvPosition label and code 3 shows a short toast using the application
	 * context; other codes are ignored.
	 */
	private final Handler localHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					tvPosition.setText((String) msg.obj);
					break;  
				case 3:
					Toast.makeText(getApplicationContext(),
							(String) msg.obj, Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}
		};
	
}
