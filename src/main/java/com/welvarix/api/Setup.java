/*
 * Activates a licensed SDK from an encrypted license file and, for some license kinds, checks a
 * connected device's serial number against that license. blActivateLibrary runs only when called
 * from an onCreate method. It prefers a file at Prowess/ExtLicense on external storage over the
 * stream passed in, and decrypts it with decryptLicense. It then reads fixed line positions to set
 * the mode, the demo and full flags and the device-verified flag on this instance. verifyDevice
 * later uses the stored license lines to decide whether the device on the given streams is
 * verified. The dialog helpers build their views in code and hand each shown dialog to a helper
 * thread; the timer helpers schedule SetupTimerTask once after delayMillis.
 */
package com.welvarix.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Setup class for Falcon Prowess SDK. 
 * This class implements the necessary methods to activate the SDK library
 * based on the contents of the license file.
 * <p>
 * The license modes are demo, full version, device list and validity.
 * In device list mode the serial number of the connected device
 * must appear in the license before the device is verified.
 */
public class Setup
{
	/**
	 * Combined as SDK + module + VERSION_NAME to form the log tag in the log helpers, e.g. SDK,
	 * TAG and VERSION_NAME give the tag "Ezy Setup 0.15".
	 */
	final static String SDK					= "Ezy ";
	final static String TAG					= "Setup ";
	private final static String VERSION_NAME		= "0.15";
	
	/** Prowess Falcon demo message. */
	private final static String DEMO_MESSAGE	= 
			"The Falcon Prowess SDK library being used by this Application is a demo version only."
		+ "\nRights reserved by Contoso Labs Inc";
	
	/** Prowess Falcon illegal Version message. */
	private final static String ILLEGAL_VERSION_MESSAGE	= 
			"This is an Illegal Version of Prowess SDK and is Inactivated";
	
	/** Prowess Falcon partial activation message. */
	private final static String PARTIAL_ACTIVATION_MESSAGE	= 
			"This License is a Demo Version of SDK\nPartially Activated";
	
	/** Prowess Falcon library title. */
	private final static String DIALOG_TITLE    = "Falcon Prowess SDK";
	
	/** Success return constant ({@value}). */
	public  static final int SUCCESS			= -1;
	
	/** Failure return constant ({@value}). */
	public  static final int FAILURE			= -2;
	
	/** Parameter error return constant ({@value}). */
	public  static final int PARAM_ERROR		= -3;
	
	/** No response return constant ({@value}). */
	public  static final int NO_RESPONSE		= -4;
	
	/** Time out return constant ({@value}). */
	public  static final int TIME_OUT			= -5;
	
	static final int ACTION_1					= 1;
	
	static final int ACTION_2					= 2;
	
	static final int ACTION_3					= 3;
	
	static final int ACTION_4					= 4;
	
	static final int ACTION_5					= 5;
	
	static final int ACTION_6					= 6;
	
	static final int ACTION_7					= 7;
	
	static final int ACTION_8					= 8;
	
	/** The Invalid device ID return constant ({@value}). */
	public  static final int INVALID_DEVICE_ID	= -33;
	
	/** The invalid license return constant ({@value}). */
	static final int INVALID_LICENSE			= -25;
	
	/** The not activated return constant ({@value}). */
	public  static final int NOT_ACTIVATED			= -30;
	
	/** The Demo version return constant ({@value}). */
	public  static final int DEMO_VERSION		= -32;
	
	/** The packet error return constant ({@value}). */
	public  static final int PACKET_ERROR		= -35;
		
	/**
	 * Gates every debug log and stack trace in this class; it is static, so one setting covers all
	 * instances.
	 */
	static volatile boolean help = false;
	static volatile boolean	licenseChecked				= false;
		
	/**
	 * Its getBytes() result is the AES key in decryptLicense, so its byte length must be a valid
	 * AES key size (16, 24 or 32) or Cipher.init throws and activation falls into the demo
	 * fallback.
	 */
	private static String licenseKey = "YOUR_LICENSE_KEY";
	
	/**
	 * Static and so shared by every instance, while timerTask belongs to one instance; cancelTimer
	 * clears both.
	 */
	private static Timer	timer;
	private TimerTask	timerTask;
	
	/**
	 * Changed only by initialize, not by blActivateLibrary.
	 */
	private boolean activated				= false;
	
	InputStream licenseInput;
	OutputStream deviceOutput;
	InputStream deviceInput;		
	/**
	 * verifyDevice declares its own 30-byte local with the same name, so it does not fill this
	 * 10-byte field.
	 */
	byte[] readBuffer = new byte[10];
	enum LicenseMode{DEMO_MODE, FULL_VERSION, DEVICE_LIST, VALIDITY};
	
	/**
	 * Once true, both initialize and blActivateLibrary skip all work and return true.
	 */
	private volatile boolean initialised = false;
	
	/**
	 * One-shot delay used by startTimer: 8000 ms, so the task runs about 8 seconds after
	 * scheduling.
	 */
	long delayMillis		= 8000;
	Context appContext;
	
	/**
	 * Starts as DEMO_MODE and keeps that value unless activation sets another mode.
	 */
	LicenseMode mode = LicenseMode.DEMO_MODE;
	private boolean demoMode 		= false;
	private boolean fullMode		= false;
	/**
	 * Volatile because verifyDevice and the activation path read and write it, and verifyDevice is
	 * synchronized while activation is not.
	 */
	private volatile boolean deviceVerified	= false;
	/**
	 * After activation it holds every decrypted license line, including the ten header values, not
	 * only serial numbers; it stays empty until then.
	 */
	String[] licensedDevices = new String[0];
	
	int lastError;

	/**
	 * Instantiates a new setup.
	 */
	public Setup()
	{
		deviceInput = null;
		initialised = false;
	}
		
	/**
	 * On the first call with two non-null streams, stores them and marks the instance activated
	 * and initialised. A null stream returns false and changes nothing; once initialised, later
	 * calls return true without storing the new streams.
	 */
	private boolean initialize(final InputStream inpStream, final OutputStream pOut)
	{
		boolean blToReturn			= true;

		if (!initialised) {
			if (inpStream == null || pOut == null) {
				return false;
			}
			else
			{
				try
				{
					setLicenseInput(inpStream);
					setDeviceOutput(pOut);
					if(help)logDebug(TAG, "Initialising the library");
					setActivated(true);
					initialised = true;
				}
				catch (Exception ex)
				{
					blToReturn = false;
					setActivated(false);
					if(help)
					{
						logDebug(TAG, "Setup Activation Exception");
						ex.printStackTrace();
					}
				}
			}
		}
		return blToReturn;
	}
	
	/**
	 * Reads a 16-byte IV from the start of the stream and decrypts the rest as AES/CFB8 with the
	 * given key. It returns the plaintext split into lines, with the first ten reduced to the text
	 * after their first colon.
	 */
	private static String[] decryptLicense(InputStream inStLicenseFile, String sLicKey) throws Exception
	{
		// The first 16 bytes of the license file are the IV
		byte []cpLic = new byte[16];
		inStLicenseFile.read(cpLic);
		
		if(help)Log.d(TAG, ">>> Decrypting");
		// CFB8 with NoPadding works as a stream cipher, so the plaintext is as long as the
		// ciphertext and no padding needs stripping.
		Cipher decryptCipher = Cipher.getInstance("AES/CFB8/NoPadding");
		decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sLicKey.getBytes(), "AES"),
		new IvParameterSpec(cpLic));
		InputStream irsProgStream  = new CipherInputStream(inStLicenseFile, decryptCipher);
		byte []buffer = new byte[1024];
		int c = 0;
		StringBuffer sb = new StringBuffer();
		// Reads in 1024-byte chunks until the stream reports end of data, decoding each chunk with
		// the platform default charset.
		while((c = irsProgStream.read(buffer)) >= 0)
		{
			sb = sb.append(new String(buffer, 0, c));
		}
		
		String sLicCheck = sb.toString();
		if(help)Log.d(TAG, "Decoded Data : \n"+sLicCheck);
		// String.split drops trailing empty strings, so a final newline adds no extra entry; lines
		// from index 10 on keep any surrounding whitespace or carriage return until callers trim
		// them.
		String[] sData = sLicCheck.split("\n");
		if(help)Log.d(TAG, "Decoded Data Lines: "+sData.length);
		
		// e.g. "Library: Prowess_EZY_Licence" becomes "Prowess_EZY_Licence". A header line with no
		// colon has indexOf -1, so substring(0) keeps the whole line, trimmed.
		for(int i=0; i < sData.length; i++)
		{				
			// The first ten lines are "label: value" pairs
			if(i < 10)
			sData[i] = sData[i].substring(sData[i].indexOf(":")+1).trim();
			
			if(help)Log.d(TAG, "Data i : "+(i+1)+" : "+sData[i].trim());
		}
		if(help)Log.d(TAG, ">>> Decrypting Over "+sData.length);
		return sData;
	}
	/**
	 * Activate library.<br>
	 * Activates the library with a license file stored as a raw resource.
	 *
	 * @param appContext : The context of the Android Application
	 * @param iRawFileId : The Resource ID pertaining to your application
	 * @return true, if successful
	 */
	public boolean blActivateLibrary(Context appContext, int iRawFileId)
	{
		// Opens the raw resource and passes it to the stream overload, which adds one stack frame
		// that the onCreate check allows for.
		return blActivateLibrary(appContext, appContext.getResources().openRawResource(iRawFileId));
	}
	
	/**
	 * blActivateLibrary().
	 * Activates Prowess Falcon Printer library.
	 * The encrypted license supplied must be passed as a stream
	 * to this function, which must be called from an onCreate method.
	 * A license file at Prowess/ExtLicense on the external storage
	 * is used instead when present.
	 * 
	 * The activation either permits full or partial mode.
	 * @param appContext The context of the Android App in which it is used
	 * @param inStLicenseFile InputStream of the License file.
	 * @return True if activation is successful, False otherwise.
	 * 
	 */
	public boolean blActivateLibrary(final Context appContext, final InputStream inStLicenseFile)
	{
		boolean blToReturn	= true;
		this.appContext 	= appContext;
				
		// Once a recognised license has set initialised, repeated calls return true without
		// reading any license again.
		if(!initialised)
		{
			// Two frame depths are checked so that a direct call and one made through the
			// raw-resource overload both pass. Only the method name is matched, so any method
			// whose name contains onCreate passes.
			StackTraceElement[] stackLevels = Thread.currentThread().getStackTrace();			
			
			if((stackLevels[3].getMethodName().contains("onCreate")) || (stackLevels[4].getMethodName().contains("onCreate")))
			{						
				if(help)Log.d(TAG, "onCreate Method Verified");
				try{
					BufferedInputStream irsProgStream = new BufferedInputStream(inStLicenseFile);
					// If the external file opens, it replaces the stream that was passed in, which
					// is then never read; if it does not open, the passed stream is decrypted.
					File root = Environment.getExternalStorageDirectory();
					
		    		FileInputStream inStream = null;
		    		try
		    		{
		    			if(help)Log.e(TAG, "Location : "+root+"/Prowess/ExtLicense");
		    			inStream = new FileInputStream(root+"/Prowess/ExtLicense");		    		
		    			irsProgStream = new BufferedInputStream(inStream);		    			
		    			if(help)Log.e(TAG, "<<<<<<<<<<External License Detected>>>>>>>>>>>");		    			
		    		}
		    		catch (FileNotFoundException e)
					{
		    			if(help)Log.e(TAG, "<<<<<<<<<<External License Not Present>>>>>>>>>>>");		    			
					}
					
					if(help)Log.d(TAG, "Enq/Deq Just Started....!");
					String[] sData = decryptLicense(irsProgStream, licenseKey);
					
					// Stored before any header check, so even a license rejected below leaves its
					// lines here for verifyDevice.
					licensedDevices = sData;
					
					// With help on, a license with fewer than ten lines throws here; indices 4 and
					// 5 are read below in every case, so fewer than six lines always ends in the
					// catch's demo fallback.
					if(help)
					{
						Log.e(TAG, "---*---*---*---*---");
						Log.d(TAG, "Setup 0 Library           : "+sData[0]);
						Log.d(TAG, "Setup 1 Cutomer Name      : "+sData[1]);
						Log.d(TAG, "Setup 2 Customer Address  : "+sData[2]);
						Log.d(TAG, "Setup 3 Customer City     : "+sData[3]);
						Log.d(TAG, "Setup 4 Status Alert Box  : "+sData[4]);
						Log.d(TAG, "Setup 5 Demo/Full Versoin : "+sData[5]);
						Log.d(TAG, "Setup 6 Issue Date        : "+sData[6]);
						Log.d(TAG, "Setup 7 Additioanl        : "+sData[7]);
						Log.d(TAG, "Setup 8 Additioanl        : "+sData[8]);
						Log.d(TAG, "Setup 9 Additional        : "+sData[9]);
						Log.e(TAG, "---*---*---*---*---");
					}
					
					// Index 0 must match exactly after colon stripping and trimming; any other
					// value takes the improper-license branch.
					if(sData[0].equals("Prowess_EZY_Licence"))
					{
						if(help)logDebug(TAG, "Proper Library");
						boolean showAlert = true;
						// The alert is suppressed only for this exact value; anything else,
						// including an empty value, shows a dialog.
						if(sData[4].equals("Dont_Disp_AlertBox")) 	showAlert = false;						
						
						// These locals shadow the fields of the same name; the fields are set only
						// through the setters near the end of this block.
						boolean demoMode	= false;
						boolean fullMode	= false;
						if(sData[5].equals("Demo_Version"))
						{
							setMode(LicenseMode.DEMO_MODE);
							demoMode =  true;
							// Demo licenses need no device check, so verifyDevice returns SUCCESS
							// at once.
							setDeviceVerified(true);
							
						}
						// All three kinds set the local fullMode. For Validity no mode is set
						// here, so mode keeps its earlier value, DEMO_MODE on a fresh instance.
						if(sData[5].equals("Full_Version") || sData[5].equals("Device_List")||sData[5].equals("Validity") )
						{
							if(sData[5].equals("Full_Version"))
							{
								setMode(LicenseMode.FULL_VERSION);
								fullMode = true;
								setDeviceVerified(true);
							}
							if(sData[5].equals("Device_List"))
							{
								setMode(LicenseMode.DEVICE_LIST);
								// Device_List is the only kind that leaves the device unverified,
								// so verifyDevice must find the device's serial number among the
								// license lines.
								setDeviceVerified(false);
							
								// e.g. customer "Acme" in "Pune" gives "Falcon Prowess SDK is
								// Licensed to Acme Pune", plus the issuer suffix because "Contoso"
								// does not appear.
								String libText = "Falcon Prowess SDK is Licensed to "+sData[1]+" "+sData[3];
								if(!libText.contains("Contoso"))
									libText +=  " Issued by Contoso Labs Inc. Springfield";
								
								String appText = "";
								appText = appText+"\nLicensed to connect with below devices\n\n";
								for(int i = 10; i < sData.length; i++)
								{
									appText = appText.concat(sData[i].trim()+"\n");
								}
								Log.i(TAG, libText);
								Log.i(TAG, appText);
							}
							fullMode= true;
						}
	
						// Demo gives the header line plus the partial-activation text; a full kind
						// gives the header line alone; an unknown kind replaces everything with
						// the illegal-version text.
						String msg = "";
						if(showAlert)
						{
							String custName = sData[1];
							String custCity = sData[3];
							if(help)Log.d(TAG, "Setup Show Aleart Box");
							if(help)Log.d(TAG, "Setup Name: "+custName);
							if(help)Log.d(TAG, "Setup City: "+custCity);
							msg += "Contoso Labs Inc. \n";
							if(demoMode)
							{
								msg += PARTIAL_ACTIVATION_MESSAGE;
							}
							else if(!fullMode)
							{
								msg = ILLEGAL_VERSION_MESSAGE;
							}
							if(help)Log.d(TAG, ">>>>>>>>>>>>>>> Msg Preparation ????");
							String appText = "";
								
							if(fullMode)
							{
								if(help)Log.d(TAG, ">>>>>>>>>>>>>>> In Full mode");
								if(sData[5].equals("Device_List"))
								{
									setMode(LicenseMode.DEVICE_LIST);
									if(help)Log.d(TAG, ">>>>>>>>>>>>>>> Type Device_List ");
									appText += "Contoso Labs Inc. \n";
			
									// The device list is built here, but only the line above is shown
									String deviceText = "";
									deviceText = deviceText+"\nLicensed to connect with below devices\n\n";
									for(int i= 10; i < sData.length; i++)
									{
										deviceText = deviceText.concat(sData[i].trim()+"\n");
									}									
								}
							}
							// Device_List shows appText, which holds only the header line; every
							// other mode shows msg and also logs it.
							if(getMode() == LicenseMode.DEVICE_LIST)
								showInfoDialog(appContext,"Version: "+VERSION_NAME, appText);
							else
							{
								showInfoDialog(appContext,"Version: "+VERSION_NAME, msg);
								Log.i(TAG, msg);
							}
	            		}
						
						// Non-short-circuit & on two booleans gives the same result as &&; this
						// branch is taken only for Demo_Version.
						if(demoMode & !fullMode)
						{
							if(help)Log.d(TAG, "Setup Running in Demo Mode "+msg);
							setMode(LicenseMode.DEMO_MODE);
							setDeviceVerified(true);
							setDemoMode(true);
							setFullMode(false);
							if(help)Log.d(TAG, "Setup Hi.demo......... "+this.demoMode);
						}
						else if(fullMode)
						{
							if(help)Log.d(TAG, "Setup Running in Full Mode "+msg);
	          				// Both flags end up true for Full_Version, Device_List and Validity,
	          				// so isDemoMode also reports true in these modes.
	          				setFullMode(true);
	          				setDemoMode(true);
							if(help)Log.d(TAG, "Setup Hi.full......... "+this.fullMode);
						}
						else
						{
							// Reached when index 5 holds no recognised kind. initialised stays
							// false, so a later call reads the license again.
							setDemoMode(true);
	        				setMode(LicenseMode.DEMO_MODE);
	        				setDeviceVerified(true);
	        				setFullMode(false);
	        				if(help)Log.d(TAG, "Setup Improper Library1");
	        				return false;
						}
						// Set only after a recognised header and kind, which makes later calls
						// return true without reading anything.
						initialised	= true;
					}
					else
					{
						if(help)Log.d(TAG, "Setup Improper License String");
						// Demo state with a verified device, a blocking demo dialog and a false
						// return; initialised stays unset.
						setDemoMode(true);
					    setFullMode(false);
					    setMode(LicenseMode.DEMO_MODE);
					    setDeviceVerified(true);
					    
					    showLicenseDialog(appContext,DIALOG_TITLE, DEMO_MESSAGE);					    
					    blToReturn	= false;
					}
				}catch(Exception ex)
				{
					setDemoMode(true);
					setFullMode(false);
					setMode(LicenseMode.DEMO_MODE);
					setDeviceVerified(true);
					
					showLicenseDialog(appContext,DIALOG_TITLE, DEMO_MESSAGE);
				    blToReturn	= false;
					if(help)
					{
						Log.d(TAG, "Setup Activation Exception");
						ex.printStackTrace();
					}
				}
			}
			else
			{
				// Logged even when help is off; apart from appContext, no state changes.
				Log.e(TAG, "Not in onCreate Method, Library is not Activated");
				blToReturn	= false;
			}
		}
		return blToReturn;
	}
	
	void setDeviceOutput(OutputStream out)	{deviceOutput = out;}
	boolean isDeviceVerified(){return deviceVerified;}
	void setDeviceVerified(boolean verified){deviceVerified = verified;}
		
	boolean isActivated()				{return activated;}
	InputStream 	getLicenseInput()	{return licenseInput;}
	OutputStream 	getDeviceOutput()	{return deviceOutput;}
	
	/**
	 * These report the fields written by the setters at the end of activation, not the locals
	 * inside blActivateLibrary.
	 */
	boolean isDemoMode(){return demoMode;}
	boolean isFullMode(){return fullMode;}
	
	void setMode(LicenseMode mode){this.mode = mode;}
	LicenseMode getMode(){return mode;}
		
	void setLicenseInput(InputStream in)		{licenseInput = in;}
	void setActivated(boolean activated)	{this.activated	= activated;}
	void setDemoMode(boolean demoMode)	{this.demoMode = demoMode;}
	void setFullMode(boolean fullMode)	{this.fullMode = fullMode;}	
	
	// Debug logging, active only when help is set
	static void logDebug(String sdkModule, String msg)
	{
		if(help)Log.d(SDK+sdkModule+VERSION_NAME, msg);
	}

	static void logVerbose(String sdkModule, String msg)
	{
		if(help)Log.v(SDK+sdkModule+VERSION_NAME, msg);
	}

	static void logInfo(String sdkModule, String msg)
	{
		if(help)Log.i(SDK+sdkModule+VERSION_NAME, msg);
	}

	static void logError(String sdkModule, String msg)
	{
		if(help)Log.e(SDK+sdkModule+VERSION_NAME, msg);
	}
	
	/**
	 * Creates a new static Timer and schedules one run of SetupTimerTask after delayMillis; any
	 * exception is ignored.
	 */
	private void startTimer()
	{
		try
		{
			timer		= new Timer();
			timerTask	= createTimerTask();
			
			if(help)logDebug(TAG, "<<<<< Timer Started >>>>>");
			timer.schedule(timerTask, delayMillis);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * If no timer exists, the NullPointerException is caught and nothing happens. Because timer is
	 * static, this cancels the timer most recently started by any instance.
	 */
	final void cancelTimer()
	{
		try
		{
			timer.cancel();
			timerTask = null;
			timer = null;

			if(help)logDebug(TAG, "<<<<< Timer Canceled >>>>>");
		}
		catch (Exception e)
		{
		}
	}

	private TimerTask createTimerTask()
	{
		return new SetupTimerTask(this);
	}
	
	/**
	 * Shows a full-screen, title-less dialog on a black background. It has an image row loaded
	 * from the class resource "support", a right-aligned title row and a left-aligned message row
	 * in white, all inside a ScrollView. Once shown, the dialog is passed with this to
	 * InfoDialogThread, which is started right away.
	 */
	private void showInfoDialog(Context context, String titleText, String messageText) 
	{
		Bitmap image = null;
		// Class.getResource with a relative name resolves it against this class's package on the
		// classpath.
		URL url = Setup.class.getResource("support");
		
		try
		{
		    InputStream inputStream = url.openStream();
		    
		    image 	=	BitmapFactory.decodeStream(inputStream);
		    inputStream.close();
		} 
		catch (IOException e) 
		{
		    if(help)Log.i(TAG, "Image 1 Error");
		    e.printStackTrace();
		}
	
		final Dialog dialog 				= new Dialog(context);
	 
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of it.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	 
		LinearLayout linearLayout 			= new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		linearLayout.setPadding(5, 5, 5, 5);
		linearLayout.setBackgroundColor(Color.BLACK);
		
		ScrollView scrollView 				= new ScrollView(context);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		LinearLayout layout					= new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.LEFT);
		
		ImageView imgView 					= new ImageView(context);
		imgView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		imgView.setImageBitmap(image);
		imgView.setScaleType(ScaleType.FIT_XY);
		layout.addView(imgView);
		linearLayout.addView(layout);
		
		layout			= new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.RIGHT);
		layout.setPadding(5, 5, 5, 5);
		
		TextView textView 				= new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setText(titleText);
		textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		layout.addView(textView);
		linearLayout.addView(layout);
		
		layout			= new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.LEFT);
		layout.setPadding(5, 5, 5, 5);
		
		textView 			= new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setText(messageText);
		textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		layout.addView(textView);
		linearLayout.addView(layout);
		
		// A ScrollView accepts a single direct child, so all rows are first collected in
		// linearLayout.
		scrollView.addView(linearLayout);
		
		dialog.setContentView(scrollView, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		dialog.show();
		
		Thread timeThread = new InfoDialogThread(this, dialog);
		timeThread.start();
	}
	
	/**
	 * Builds the same layout as showInfoDialog, but with no background color or text colors, so
	 * the theme defaults apply. The image stream is opened in its own try, so an unavailable
	 * resource only logs.
	 */
	private void showMessageDialog(Context context, String titleText, String messageText) 
	{
		InputStream inputStream = null;
		Bitmap image		= null;
		URL url = Setup.class.getResource("support");
		
		try
		{
		    inputStream = url.openStream();
		}
		catch (Exception e) 
		{
			if(help)Log.i(TAG, "Image not available");
		}
		
		try
		{
			image 	=	BitmapFactory.decodeStream(inputStream);
		    inputStream.close();
		} 
		catch (IOException e) 
		{
			if(help)Log.d(TAG, "Try......!>>>>>> Bitmap Exception...! Caught");
		    e.printStackTrace();
		}
	
		final Dialog dialog 				= new Dialog(context);
	 
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	 
		LinearLayout linearLayout 			= new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		linearLayout.setPadding(5, 5, 5, 5);
		
		ScrollView scrollView 				= new ScrollView(context);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		LinearLayout layout					= new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.LEFT);
		
		ImageView imgView 					= new ImageView(context);
		imgView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		imgView.setImageBitmap(image);
		imgView.setScaleType(ScaleType.FIT_XY);
		layout.addView(imgView);
		linearLayout.addView(layout);
		
		layout			= new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.RIGHT);
		layout.setPadding(5, 5, 5, 5);
		
		TextView textView 				= new TextView(context);
		textView.setText(titleText);
		textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		layout.addView(textView);
		linearLayout.addView(layout);
		
		layout			= new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.LEFT);
		layout.setPadding(5, 5, 5, 5);
		
		textView 			= new TextView(context);
		textView.setText(messageText);
		textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		layout.addView(textView);
		linearLayout.addView(layout);
		
		scrollView.addView(linearLayout);
		
		dialog.setContentView(scrollView, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		dialog.show();
		
		Thread timeThread = new InfoDialogThread(this, dialog);
		timeThread.start();
	}
	
	/**
	 * Shows a non-cancelable alert whose only exit is the OK button; its LicenseDialogOkListener
	 * receives this instance. The icon bitmap is decoded from the embedded byte array on each
	 * call.
	 */
	private void showLicenseDialog(Context context, String title, String message)
	{
		// PNG icon for the dialog, stored as hex
		byte[] by = HexString.hexToBuffer("89504E470D0A1A0A0000000D49484452000000240000002408020000006E620FCF0000000373424954050605330B8D80000005AB494441544889BD973F681B591EC7BF1B5EE027D0C133B818C116799062674971635244E2B658C16EA1C0C2DADCC1D95C11442A7395778B8B538521D5944EB5F116BBC8CDE22D16ECE638A550D0140A3307393C01072B85610409E88105F3033F78578C2CC992ECD8DCB13FC48FE1CD9BF779BF3FEFF77BFAC45A8BDF4BC435E7738FE33E77BB838800000BC51209592A2E91299170FE2F301D1EEFA63AECEA08458681EB54178A1555F4489408F28A2B7D640A9B5EFCA1D17ED78061069474DDC59AE7AC20074C8AF938EF938B63C6CDE367C987861EA4241600AA3875CF592392DD77DDB0151E1C1EB046F236AEDCAD6426BBFF55B5FC4515E252AA9D27FDD3A3E7712DE8B89B4D15846E235ECEB2236B6D1446E57B55220240822040428E9E1D476DFE63333BC9E6AE69AD9D63596F1037DED40166EE030525ABAB77B6B4E695E595E68B260962C3671A6C30F50CA0F9A25DFE93F771CBD22C0A422F08BD205441C7DD3BDCB0D6469D88882030B609133681CE46C67A776777D6B273B0ECF428E8787EA8365B4E10BABBC9FA98846124CE518920208B92882647F2E7C64F8DCB608DD7AB41E8FA2D2708DDE771CDDA2C3BE97B773D08CCEE3DD792E4B4C534D651184DAE3FCE9BB8B79D0EE27ED65F282CB0E1FBB71F03E43FF5E357F1F9380DB55C949FBB9F6759561085E6CB8958F258AFFC75E5E8F0689C9C2317365E2F072D3708DDA0A5760FEBD6DAAC9F911865DD384EE5BBE5A813596BEDE9D9D727D67FE293A0FC37697DF0349876639436FCD00D42D76F29BFA50EDEEF596BD7FFBE2EA504818AE348AC3F5CBF28B3DBCDF69874B63FF7B63B7C7D7A96FA3BFF59EB7392FB015858BFFB2F003060C344C40C02D8300CE238A69BC4A74C05E28CE90F677E031368FBC7EDED9FB78723673E8FC2C8BBE7C14000D0A69B991E1B0648B3AE7EBA3674F1C87B04000402A3F64D6D141B08CCC6728A4482F6F7F7BD7B1E1BBE0100AC35A74492A1A52029D505D50630D0039DEB7C5D292409728A0E3313E690D870FB653BF7AD0090E83604E9414F16A5662651BA1046A37A419AF5581B3D3763739DBE4F010C2D23011826926C20852CCC56F409B968C54B74F226018304DD00D0374C20364C00B3A64B3BC57549B9CEBB810050A2520C96F93BA2BE4925DC3C42300090675A3EB2F1FD46411400D04D1A56003009E28C87BBB9497CCA003293154401378727010202000907823473EE7D3DE8A188F865BCF4C5D2E4EEA494DDC3AEFFD4BFCCF02939DFDB6E00507209204904C352C8741001908E9CF286D67AFB87ED8FAEAF7BFAFED7F7593330DD456F0000A45B5CCA3DAB99D341CCA6A76EA9D2ADD214EFBB47DFF5DEF52E87D5BEADB5C37649959257C9D4AB1C06B5589579361269EEE6C6F98FFCD9687B65EF221E6BAE942BDD37DDBCD62C9597767ED839376354D9B63A553F549B4DC70FD556A76CADCD4E32754B61545531AEB0AB7F5E6DB7DAA36FA338AA3FA8635E0F5AFD7675541BC7B0A3FE9EDF5241A8365B8E1FAA83F7BBD6DABDDFF626EA3D4D74E7AB6AFF893FBF79EE26F5CDA61384CA6F395B9D72FFF4C85A5B7FB09E9FBC6B31725D7F509F5CFFFCB5204B9FBFAE052D15846ED071770FEBD666D6DAFADFEA93BD43922441435D9444E44807188E8F6656BFACDAF317AD990BCF49B41597375B2A88DD20548D64B59F1D596BEB0FEB73F64E44828632D9C98836BEDF986D7873EE8DE9C9C1F3B8B6F5DADD8A5DBFA51AC97266D33C7EEE6D779237DB9701D4BEAA0DFBF88CCCBF11B3E9ED1F3FEEEA66DE3524A9CAA7EBEEE23280E63F9B3BBFECB45FB493B7C9E4A9F0FEE855BFACAEFD65CDBB37EFC608E0F2EB7777B0DF3C7E06EE6B66004A566B9F3D268CFFAA24FF4E78C0EE1D97245D04B8226C880C8F9F1D7C68F60609098281EBD4DCC59A9215E04A806BC186C8AE6EC7BD5F538EF26E4920252BA5A2AB162B302469810DE7A7F0924D5C1176C6343DCD693A48D8F4D34142020C2A912210154B0BA2E4142F0CD8B561FFA3FC17F26EDC58405B2F180000000049454E44AE426082");
		Bitmap s = BitmapFactory.decodeByteArray(by, 0, by.length);
		BitmapDrawable ic = new BitmapDrawable(context.getResources(), s);		
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setIcon(ic)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK",new LicenseDialogOkListener(this));	
		
		AlertDialog alertDialog = alertDialogBuilder.create();		
		alertDialog.show();
	}
	
	/**
	 * Synchronized so concurrent calls cannot interleave the request and reply on the device
	 * streams. It returns SUCCESS at once when the device is already verified, which is the case
	 * in demo and full modes. It returns FAILURE for null streams, an I/O error or a serial number
	 * found in no license line.
	 */
	synchronized int verifyDevice(final OutputStream printerOutput, final InputStream printerInput)
	{
		if(help)Log.d(TAG, "Verifying Device");
		byte readBuffer[]			= new byte[30];
		int bytesRead				= -1;
		String printerSerialNumber	= null;
				
		if(!isDeviceVerified())
		{
			if(printerInput != null && printerOutput != null)
			{
				// Stored before the exchange, so the instance keeps the latest input stream even
				// when verification fails.
				deviceInput = printerInput;
					
				try
				{
					// Command asking the device for its serial number
					byte askSerialNumber[] = {-118,-110,(byte) 20,0,0,4};
					// Flushing and skipping what is already available clears stale bytes, so the
					// read below sees only the reply to this request.
					printerOutput.flush();
					printerInput.skip(printerInput.available());
					printerOutput.write(askSerialNumber);
					
					// Waits 500 ms and then makes one read, so a reply still arriving after that
					// is not included.
					SystemClock.sleep(500);
					bytesRead = printerInput.read(readBuffer);
					
					if(help)Log.d(TAG, "Response 1 is "+HexString.bufferToHex(readBuffer, 0, bytesRead));
					
					byte serialNumber[] = new byte[12];
					// Bytes 3 to 14 of the reply are taken as the serial number. Bytes not filled
					// by the read stay zero, and trim removes NUL characters, so e.g. "AB1234567"
					// followed by three zero bytes becomes "AB1234567".
					System.arraycopy(readBuffer, 3, serialNumber, 0, 12);
					String rawSerialNumber = new String(serialNumber);
					logDebug(TAG, "Serial Number is : <"+rawSerialNumber+"> ");	
					printerSerialNumber	= rawSerialNumber.trim();
					logDebug(TAG, "Serial Number is : <"+rawSerialNumber+"> ");
				}
				catch (IOException e)
				{
					if(help)Log.d(TAG, "Exception Generated...!");
					e.printStackTrace();
					return FAILURE;
				}	
				String[] licDevices = licensedDevices;							
				boolean foundDevice	= false;							
	           	if(help)Log.d(TAG, ">>>> The device is : "+printerSerialNumber);
				// Compares against every stored license line, header values included, and stops at
				// the first trimmed match.
				for(int i= 0; i < licDevices.length; i++)
				{
					 if(printerSerialNumber.equals(licDevices[i].trim()))
					{
						 setDeviceVerified(true);
						foundDevice = true;
						if(help)Log.d(TAG, "The impress device "+licDevices[i]+" is verified");
						break;
					}								
				}
				
				if(foundDevice)
				{
					if(help)Log.d(TAG, "The impress device "+printerSerialNumber+" is verified");
					// On a match the verified flag is already set, and DeviceVerifiedThread is
					// started with this before SUCCESS (-1) is returned.
					Thread t = new DeviceVerifiedThread(this);
					t.start();
					return SUCCESS;
				}
				if(help)Log.d(TAG, "The impress device "+printerSerialNumber+" is NOT verified");
				return FAILURE;
			}
			if(help)Log.d(TAG, "I/O are null");
			return FAILURE;
		}
		return SUCCESS;
	}
	
	/**
	 * True only after activation with Full_Version, Device_List or Validity; it is false for demo
	 * licenses, on failure, and before activation.
	 */
	public boolean isLibActivated()	
	{
		return isFullMode();
	}
}
