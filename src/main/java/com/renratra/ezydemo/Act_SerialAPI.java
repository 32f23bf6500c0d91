/*
 * Runs a two-item screen that sends typed text to a serial port, or waits for barcode data from
 * it, over the Bluetooth streams. A tapped list row either opens an input dialog or starts a
 * background task. Each task first opens a shared progress dialog, then calls the serial port on a
 * worker thread and stores the library's status in the shared field iRetval. When the task
 * finishes, it maps that status to a message that the handler writes into the dialog. The progress
 * dialog's view fields are overwritten by every dlgShowCustom call, so only the newest dialog gets
 * the result.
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
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renratra.bluetooth.BluetoothComm;
import com.welvarix.api.HexString;
import com.welvarix.api.SerialPort;
import com.welvarix.api.Setup;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Act_SerialAPI extends Activity {
	private static final String TAG = "SerialAPI";
    /**
     * Screen-local negative status codes. They go into iRetval alongside the library's own return
     * codes, and both result chains check them first.
     */
    static final public int DEVICENOTCONNECTED = -100;
    final public static int SP_ENTERSOMEDATA = -101;
	/**
	 * Parallel to descriptions: index i of each array forms row i, and a row's position picks its
	 * action in the click switch.
	 */
	public static final String[] titles = new String[] { "[1]Send Data",
		"[2]Scan Barcode Data" };

    public static final String[] descriptions = new String[] {
        "To Send Data to serial port",
        "To Scan Barcode Data from serial port"};
	ListView listView;
	List<RowItem> rowItems;
	public Dialog dlgCustomdialog;
    public Boolean bConfirm = false;
	OutputStream outputStream;
	InputStream inputStream;
	int iRetval;
    EditText edt_senddata;
    byte[] scanebarcodedata = null;
    Button ScanBarcode_but, senddata_but;
    static ProgressDialog dialog;
    public ProgressBar pbProgress;
    private Button btnOk;
    private LinearLayout llprog;
    String strEnterText = "Please Enter Text";
    Context context = this;
    Dialog senddata;
    byte[] bScanBarcodeData = null;
    int width;
    SerialPort serialport;

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.serialport);
        // Streams come from static fields at creation time. Any exception is swallowed, leaving
        // serialport null, so a later task throws NullPointerException inside its try and reports
        // DEVICENOTCONNECTED.
        try {
            outputStream = BluetoothComm.mosOut;
            inputStream = BluetoothComm.misIn;
            serialport = new SerialPort(Act_MainEzyDemoApp.impressSetUp, outputStream, inputStream);
        }catch (Exception e){}
		rowItems = new ArrayList<RowItem>();
		// The loop is bounded by titles.length, so descriptions must have at least as many
		// entries.
		for (int i = 0; i < titles.length; i++) {
			RowItem item = new RowItem(titles[i],descriptions[i]);
			rowItems.add(item);
		}
		listView = (ListView) findViewById(R.id.protocol_list);
		Act_GeneralBaseAdapter adapter = new Act_GeneralBaseAdapter(this,rowItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 opens the send dialog and position 1 starts a scan at once; any other
				// position does nothing.
				switch (position) {
	            case 0:
                    ShowSendData();
			    	break;
				case 1:
					// A fresh task object is needed per tap because an AsyncTask instance can be
					// executed only once.
					ScanBarcodAsyc scanBarcodAsyc = new ScanBarcodAsyc();
					scanBarcodAsyc.execute(0);
					break;
	            default:
	            	break;
	                }
			}
		});
	}
    /**
     * The EditText is stored in the edt_senddata field because SendDataAsyc reads it in the
     * background and clears it afterwards. The dialog stays open after sending, so several sends
     * can follow one another.
     */
    private void ShowSendData() {
        Dialog senddata = new Dialog(context);
        senddata.requestWindowFeature(Window.FEATURE_NO_TITLE);
        senddata.setContentView(R.layout.serialsend_data);
        edt_senddata = (EditText) senddata.findViewById(R.id.edit_qrcode);
        edt_senddata.setTextColor(Color.parseColor("#FFFFFF"));
        Button but_send = (Button) senddata.findViewById(R.id.btn_qrcodePrn);
        but_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is rejected here on the UI thread with a toast, so no task or
                // progress dialog is started for it.
                if (edt_senddata.length() == 0) {
                    Toast.makeText(Act_SerialAPI.this, "Please Enter String", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    SendDataAsyc senddataAsyc = new SendDataAsyc();
                    senddataAsyc.execute(0);
                }
            }
        });
        senddata.show();
    }
    /**
     * Builds a new non-cancelable dialog on every call and points dlgCustomdialog, llprog,
     * pbProgress and btnOk at its views. The tasks' onPostExecute and handler case 1 depend on
     * these fields, so this must run before them.
     */
    protected void dlgShowCustom(Context con, String message) {
        dlgCustomdialog = new Dialog(con);
        dlgCustomdialog.setTitle("Falcon-Ezy Demo ");
        dlgCustomdialog.setCancelable(false);
        // Window features must be requested before setContentView, which is why this comes first.
        dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

           dlgCustomdialog.setContentView(R.layout.progressdialog);
		   TextView Title_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvTitle);
		   Title_tv.setWidth(500);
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
     * Shows a modal alert that only its OK button closes; handler message 2 routes here.
     */
    public void showdialog(final String message){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Falcon-Ezy Demo Application");
        alertDialogBuilder.setMessage(message).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Created during activity construction on the main thread, so messages run on the UI thread.
     * what 1 replaces the progress dialog text, 2 shows an alert and 3 shows a long toast.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    TextView tvMessage = null;
                    // If no custom dialog has been shown yet, dlgCustomdialog is null; the
                    // exception is swallowed and the text is dropped.
                    try{
                        tvMessage = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
                        tvMessage.setText("" + msg.obj);
                    }catch (Exception e){}
                    break;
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

    public class ScanBarcodAsyc extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            dlgShowCustom(context, "Please Wait...");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                scanebarcodedata = new byte[1000];
                scanebarcodedata = serialport.bReadBinaryData(10000L, 1000);
                // The status goes into the shared iRetval, which onPostExecute reads instead of
                // its result parameter; both hold the same value.
                iRetval = serialport.iGetReturnCode();
            } catch (Exception e) {
                iRetval = DEVICENOTCONNECTED;
                return iRetval;
            }
            return iRetval;
        }
        @Override
        protected void onPostExecute(Integer result) {
            // Switches the dialog from waiting to finished: the progress area is hidden and the OK
            // button shown, since only btnOk can dismiss it.
            bConfirm = false;
            llprog.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            // A status matched by no branch leaves "Please Wait..." as the dialog text, with only
            // the OK button changed.
            if (iRetval == DEVICENOTCONNECTED) {
                handler.obtainMessage(1, "Device Not Connected").sendToTarget();
            } else if (iRetval == Setup.SUCCESS) {
                String strScanData;
                try {
                    // Decodes with the platform default charset, and trim strips leading and
                    // trailing characters up to space. If scanebarcodedata is null, the String
                    // constructor throws and the hex form is tried instead.
                    strScanData = new String(scanebarcodedata).trim();
                } catch (Exception e) {
                    strScanData = HexString.bufferToHex(scanebarcodedata);
                }
                handler.obtainMessage(1, "Data Received:\n" + strScanData).sendToTarget();
            } else if (iRetval == Setup.FAILURE) {
                handler.obtainMessage(1, "Failure").sendToTarget();
            } else if (iRetval == SerialPort.DATA_NOT_PRESENT) {
                handler.obtainMessage(1, "Data Not Present").sendToTarget();
            } else if (iRetval == Setup.TIME_OUT) {
                handler.obtainMessage(1, "Time Out").sendToTarget();
            } else if (iRetval == Setup.PARAM_ERROR) {
                handler.obtainMessage(1, "Parameter error").sendToTarget();
            } else if (iRetval == Setup.NO_RESPONSE) {
                handler.obtainMessage(1, "No Response from Device").sendToTarget();
            } else if (iRetval == -33) {
                handler.obtainMessage(1, "Invalid Device ID").sendToTarget();
            } else if (iRetval == Setup.NO_RESPONSE) {
                handler.obtainMessage(1, "No response from device").sendToTarget();
            } else if (iRetval == -32) {
                handler.obtainMessage(1, "Library is in demo version").sendToTarget();
            } else if (iRetval == -30) {
                handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            }
            super.onPostExecute(result);
        }
    }

    public class SendDataAsyc extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            dlgShowCustom(context, "Please Wait");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                String str = edt_senddata.getText().toString();
                // The click handler already blocks empty text; a single character is sent.
                if (str.length() < 1) {
                    iRetval = SP_ENTERSOMEDATA;
                    return iRetval;
                }
                String senddata = HexString.bufferToHex(str.getBytes());
                // Uses the default charset, so for example "AB" becomes the two bytes 0x41 0x42.
                byte[] bSendData = str.getBytes();
                iRetval = serialport.iSendData(bSendData);
            } catch (Exception e) {
                iRetval = DEVICENOTCONNECTED;
                return iRetval;
            }
            return iRetval;
        }

        @Override
        protected void onPostExecute(Integer result) {
            bConfirm = false;
            llprog.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            // Clears the input after every attempt, whatever the result, so a repeat send needs
            // the text typed again.
            edt_senddata.setText("");
            // Checked first because this code is local to the screen and cannot clash with a
            // library code.
            if (iRetval == SP_ENTERSOMEDATA) {
                handler.obtainMessage(1, "Please Enter Text").sendToTarget();
            } else if (iRetval == DEVICENOTCONNECTED) {
                handler.obtainMessage(1, "Device not Connected").sendToTarget();
            } else if (iRetval == Setup.SUCCESS) {
                handler.obtainMessage(1, "Successful Operation").sendToTarget();
            } else if (iRetval == Setup.FAILURE) {
                handler.obtainMessage(1, "Failure").sendToTarget();
            } else if (iRetval == SerialPort.DATA_NOT_PRESENT) {
                handler.obtainMessage(1, "Data not present").sendToTarget();
            } else if (iRetval == Setup.TIME_OUT) {
                handler.obtainMessage(1, "Time Out").sendToTarget();
            } else if (iRetval == Setup.PARAM_ERROR) {
                handler.obtainMessage(1, "Parameter Error").sendToTarget();
            } else if (iRetval == Setup.NO_RESPONSE) {
                handler.obtainMessage(1, "No response from Device").sendToTarget();
            } else if (iRetval == -32) {
                handler.obtainMessage(1, "Library Activated in demo version").sendToTarget();
            } else if (iRetval == -33) {
                handler.obtainMessage(1, "Invalid Device is Connected").sendToTarget();
            }else if (iRetval == -32) {
                handler.obtainMessage(1, "Library is in demo version").sendToTarget();
            }else if (iRetval == -30) {
                handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            }
            super.onPostExecute(result);
        }
    }
}
