/*
 * Drives a contactless card reader through a six-row menu. Each row starts a background task that
 * calls one method on a shared CLSCR object, which onCreate builds from the Bluetooth streams.
 * Every task follows the same path: onPreExecute opens a fresh progress dialog, doInBackground
 * talks to the reader and stores a code in iRetVal, and onPostExecute hides the spinner, shows the
 * OK button and sends the text for that code through handler, which writes it into the dialog. The
 * static initialize flag gates the later menu steps. Get ATQ must run before Select Card, because
 * select reads the UID bytes that ATQ saved.
 */
package com.renratra.ezydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renratra.bluetooth.BluetoothComm;
import com.welvarix.api.CLSCR;
import com.welvarix.api.HexString;
import com.welvarix.api.Setup;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Act_ClscrAPI extends Activity {

    /**
     * The activity itself, passed to the progress dialogs, alert builders and toasts so they
     * attach to this screen.
     */
    Context context = this;
    private static final String TAG = "CLSCRAPI";
    /**
     * Static, so one reader object is shared by every instance of this activity; onCreate replaces
     * it each time construction succeeds.
     */
    public static CLSCR csr;
    byte[] bSelectUid;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    static ProgressDialog dialog;
    private LinearLayout llprog;
    private Button btnOk;
    public Boolean bConfirm = false;
    EditText editCommand;
    EditText editResponse;
    int width;
    public Dialog dlgCustomdialog;
    /**
     * Reset to false in onCreate and set true only when Initialize Reader returns Setup.SUCCESS.
     * Get ATQ, Select Card, Card Details and Power Down check it in their tasks, and the APDU row
     * checks it before opening its dialog.
     */
    public static boolean initialize = false;
    public Dialog d;
    /**
     * Code local to this class for the case where calling the reader throws NullPointerException,
     * for example when csr was never built; every task maps that exception to this value.
     */
    public static final int DEVICE_NOTCONNECTED = -100;
    private static final String STR_SUCCESS = " success";
    private static String STR_FAILURE = " failed";
    public ProgressBar pbProgress;
    /**
     * Outcome of the most recent task. It is written in doInBackground and read back in
     * onPostExecute instead of the result argument, so all tasks share this one slot.
     */
    private int iRetVal;
    /**
     * Last response array from the reader. Get ATQ, Card Details and Send APDU overwrite it with
     * the array the library returns, so its length need not stay 260.
     */
    byte[] bRespData = new byte[260];
    /**
     * Filled by the Send button just before IsendApdu starts, and read by that task's background
     * call.
     */
    byte[] bApduCommand;
    Dialog dlgRadioBtn;
    ListView listView;
    List<RowItem> rowItems;
    String suid;
    /**
     * Raw Get ATQ response kept for Select Card; a later null response leaves the earlier value in
     * place.
     */
    byte[] UID;
    int iwidth;
    /**
     * Row order matters, since onItemClick dispatches by position. The loop in onCreate indexes
     * descriptions with the titles index, so descriptions needs at least as many entries as
     * titles.
     */
    public static final String[] titles = {"[1]Initialize Reader", "[2]Get ATQ",
            "[3]Select Card", "[4]Get Card details", "[5]Send APDU Command", "[6]Power Down Card"};
    public static final String[] descriptions = {"To Initialize the Card Reader",
            "To Get ATQ of Command", "To select Card",
            "To Get card Details", "To Send APDU Command",
            "To Power Down Clscr Card"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clscr);

        try {
            // Cleared on every creation, so a new screen starts uninitialized even though the flag
            // is static and outlives the instance.
            initialize = false;
            // Both streams come from static fields of the Bluetooth connection. Any exception
            // while building the reader is swallowed here; csr then keeps its old value, which is
            // null if it was never built, and a null csr makes each task report Device not
            // connected.
            outputStream = BluetoothComm.mosOut;
            inputStream = BluetoothComm.misIn;
            csr = new CLSCR(Act_MainEzyDemoApp.impressSetUp, outputStream, inputStream);
        } catch (Exception e) {

        }
        rowItems = new ArrayList<RowItem>();

        // Pairs titles[i] with descriptions[i] into one row each, six rows for the six entries.
        for (int i = 0; i < titles.length; i++) {
            RowItem item = new RowItem(titles[i], descriptions[i]);
            rowItems.add(item);
        }
        Display display;
        display = getWindowManager().getDefaultDisplay();
        // Screen width in pixels, read once here and later used to size the not-initialized alert.
        iwidth = display.getWidth();
        listView = (ListView) findViewById(R.id.protocol_list);
        Act_GeneralBaseAdapter adapter = new Act_GeneralBaseAdapter(this, rowItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions follow titles: 0 initialize, 1 ATQ, 2 select, 3 details, 4 APDU
                // dialog, 5 power down. Each click builds a new task object, since an AsyncTask
                // instance can execute only once.
                switch (position) {
                    case 0:
                        Iinitializereader initializereader = new Iinitializereader();
                        initializereader.execute(0);
                        break;
                    case 1:
                        IGetATQ getatq = new IGetATQ();
                        getatq.execute(0);
                        break;
                    case 2:
                        Iselectcard selectcard = new Iselectcard();
                        selectcard.execute(0);
                        break;
                    case 3:
                        Icarddetail carddetail = new Icarddetail();
                        carddetail.execute(0);
                        break;
                    case 4:
                        // The APDU row checks the flag here rather than in its task, so the dialog
                        // opens only after a successful initialize and the fixed alert is shown
                        // otherwise.
                        if (Act_ClscrAPI.initialize)
                            SendReceiveApdubox();
                        else
                            showAlertDialog();
                        break;
                    case 5:
                        Ipowerdown powerdown = new Ipowerdown();
                        powerdown.execute(0);
                        break;
                    default:
                        break;
                }

            }
        });

    }

    Button initialreader_but;
    Button getatq_but;
    Button selectcard_but;
    Button carddetail_but;
    Button sendrecve_but;
    Button readerpower_but;
    Button readerpowerdown_but;

    /**
     * Created without a Looper while the activity is being constructed, so it binds to the main
     * thread. Messages posted from doInBackground are therefore handled on the UI thread, where
     * views may be touched.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {

                // what 1 replaces the message text of the current progress dialog. Any exception,
                // such as no dialog having been opened yet, is ignored and the text is dropped.
                case 1:
                    try {
                        TextView tvMessage = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
                        tvMessage.setText("" + msg.obj);
                    } catch (Exception e) {

                    }


                    break;
                // what 2 opens a modal alert with the text, and what 3 shows it as a long toast.
                case 2:
                    String message = (String) msg.obj;
                    showdialog(message);

                    break;
                case 3:
                    Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();

                    break;
            }
        }
    };

    // SHOW ALERT DIALOG USING ALERT DIALOG BUILDER

    public void showdialog(String str) {
        // Built non-cancelable, so only the OK button closes it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);

        // set title
        alertDialogBuilder.setTitle("Falcon-EZY Demo Application");

        // set dialog message
        alertDialogBuilder
                .setMessage(str)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();

    }

    // SEND RECEIVE APDU DIALOG

    public void SendReceiveApdubox() {
        // A new dialog is built on every open, and editCommand and editResponse are repointed to
        // it. IsendApdu therefore writes its reply into the newest dialog.
        dlgRadioBtn = new Dialog(context);
        dlgRadioBtn.setCancelable(true);
        dlgRadioBtn.setTitle("Send Receive Apdu");
        dlgRadioBtn.setContentView(R.layout.contactlessdialog);
        editCommand = (EditText) dlgRadioBtn.findViewById(R.id.command);
        editResponse = (EditText) dlgRadioBtn.findViewById(R.id.response);
        Button sendcommand = (Button) dlgRadioBtn.findViewById(R.id.sendcommand);
        sendcommand.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    String str = editCommand.getText().toString();
                    // If the text is not valid hex, the exception is logged and bApduCommand is
                    // cleared, so the task below reports the reader's parameter error.
                    bApduCommand = HexString.hexToBuffer(str);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CLSCR", "Exception");
                    bApduCommand = null;
                }
                // The task starts even after a parse failure. The dialog is not dismissed, so
                // further commands can be sent from it.
                IsendApdu sendapdu = new IsendApdu();
                sendapdu.execute(0);
            }
        });

        Button Cancel = (Button) dlgRadioBtn.findViewById(R.id.cancelbtn);
        Cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlgRadioBtn.dismiss();

            }
        });

        dlgRadioBtn.show();
    }

    // function for custom dialog show.

    protected void dlgShowCustom(Context con, String message) {
        // Each call builds a new dialog and repoints dlgCustomdialog, llprog, pbProgress and
        // btnOk. onPostExecute and handler message 1 thus act only on the most recent dialog.
        dlgCustomdialog = new Dialog(con);
        dlgCustomdialog.setTitle("Falcon-Ezy Demo ");
        dlgCustomdialog.setCancelable(false);
        // Android requires requestWindowFeature before setContentView and throws otherwise. With
        // the no-title feature, the title set above is not drawn.
        dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dlgCustomdialog.setContentView(R.layout.progressdialog);
        TextView tv_title = (TextView) dlgCustomdialog.findViewById(R.id.tvTitle);

        // Fixed 500-pixel title width, independent of the measured screen width used elsewhere.
        tv_title.setWidth(500);
        TextView message_tv = (TextView) dlgCustomdialog.findViewById(R.id.tvMessage);
        message_tv.setText(message);
        llprog = (LinearLayout) dlgCustomdialog.findViewById(R.id.llProg);
        pbProgress = (ProgressBar) dlgCustomdialog.findViewById(R.id.pbDialog);
        // The dialog is not cancelable, so this button is the only way to close it; each task
        // makes it visible when it finishes.
        btnOk = (Button) dlgCustomdialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgCustomdialog.dismiss();

            }
        });

        dlgCustomdialog.show();

    }

    //CREATE ALERT DIALOG

    public void showAlertDialog() {
        // Not cancelable; only the button in the layout dismisses it.
        d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.custom_dialog);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        d.setCancelable(false);
        TextView tv = (TextView) d.findViewById(R.id.textView1);
        tv.setText("Reader Initialize Not Done");
        // 80 percent of the screen width; for example, iwidth 1080 gives (int) 864.0 = 864 pixels.
        tv.setWidth((int) (iwidth * 0.8f));

        Button thankyou = (Button) d.findViewById(R.id.thankyou);
        thankyou.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

        d.show();
    }

    // ASYNC TASK

    //Initialize Reader

    public class Iinitializereader extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Runs on the UI thread before doInBackground, so dlgCustomdialog exists before any
         * handler message from the worker arrives.
         */
        @Override
        protected void onPreExecute() {
            dlgShowCustom(context, "Please Wait ...");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // Initialization is attempted whatever the flag says. Only NullPointerException,
                // as from a null csr, becomes DEVICE_NOTCONNECTED; other exceptions are not caught
                // here.
                iRetVal = csr.iReaderInitialize();
            } catch (NullPointerException e) {
                iRetVal = DEVICE_NOTCONNECTED;
                return iRetVal;
            }
            Log.d(TAG, "INITIALIZE READER DO IN BACKGROUND IRETVALUE" + iRetVal);
            return iRetVal;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The chain tests the iRetVal field, not result. A code that matches no branch leaves
            // "Please Wait ..." as the dialog text.
            bConfirm = false;
            llprog.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            if (iRetVal == DEVICE_NOTCONNECTED) {
                handler.obtainMessage(1, "Device not connected").sendToTarget();
            } else if (iRetVal == Setup.SUCCESS) {
                // Only this branch sets the flag that unlocks the other menu steps.
                initialize = true;
                handler.obtainMessage(1, "Reader Initialize Success").sendToTarget();
            } else if (iRetVal == Setup.FAILURE) {
                handler.obtainMessage(1, "Failed").sendToTarget();
            } else if (iRetVal == Setup.NO_RESPONSE) {
                handler.obtainMessage(1, "No response from device").sendToTarget();
            } else if (iRetVal == -32) {
                handler.obtainMessage(1, "Library is in demo version").sendToTarget();
            } else if (iRetVal == -33) {
                handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            } else if (iRetVal == Setup.PARAM_ERROR) {
                handler.obtainMessage(1, "Parameter Error").sendToTarget();
            }

            super.onPostExecute(result);
        }
    }

    //Get ATQ UID

    public class IGetATQ extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            dlgShowCustom(context, "Please Wait ...");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // This fresh buffer is replaced on the next line by the array the library returns.
                bRespData = new byte[256];
                if (initialize) {

                    bRespData = csr.bGetATQUID();
                    // The return code is fetched from the reader right after bGetATQUID, so it
                    // describes that call.
                    iRetVal = csr.iGetReturnCode();
                    if (bRespData != null) {

                        // Select Card reads its UID bytes from this buffer, so Get ATQ must run
                        // first. Otherwise UID is null and the select step reports Get ATQ
                        // failed.
                        UID = bRespData;
                        Log.d(TAG, "UID" + HexString.bufferToHex(UID));
                        // Hex form of the response, used by the success text in onPostExecute.
                        suid = HexString.bufferToHex(UID);
                        Log.d(TAG, "iReturnvalue" + iRetVal);
                    }
                } else {
                    // Posted from the worker thread through the handler, which applies the text on
                    // the UI thread. Code 0 matches no result text, so this text stays.
                    handler.obtainMessage(1, "Reader Initialize Not Done").sendToTarget();
                    iRetVal = 0;
                }
            } catch (NullPointerException e) {
                iRetVal = DEVICE_NOTCONNECTED;
                return iRetVal;
            }
            return iRetVal;
        }

        @Override
        protected void onPostExecute(Integer result) {
            bConfirm = false;
            llprog.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            if (iRetVal == DEVICE_NOTCONNECTED) {
                handler.obtainMessage(1, "Device not connected").sendToTarget();
            } else if (iRetVal > 2) {
                handler.obtainMessage(1, HexString.bufferToHex(UID)).sendToTarget();
            } else if (iRetVal == Setup.SUCCESS) {
                // suid comes from this call only when the response was non-null; otherwise it
                // still holds an earlier value.
                handler.obtainMessage(1, suid + STR_SUCCESS).sendToTarget();
            } else if (iRetVal == Setup.FAILURE) {
                handler.obtainMessage(1, "Failed").sendToTarget();
            } else if (iRetVal == Setup.NO_RESPONSE) {
                handler.obtainMessage(1, "No response from device").sendToTarget();
            } else if (iRetVal == -32) {
                handler.obtainMessage(1, "Library is in demo version").sendToTarget();
            } else if (iRetVal == -33) {
                handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            } else if (iRetVal == CLSCR.CLSCR_NOT_INITIALIZED) {
                handler.obtainMessage(1, "Reader Not Initialized.").sendToTarget();
            } else if (iRetVal == CLSCR.CLSCR_NO_RF_TAG) {
                handler.obtainMessage(1, "No RF Tag.").sendToTarget();
            } else if (iRetVal == Setup.PARAM_ERROR) {
                handler.obtainMessage(1, "Parameter Error").sendToTarget();
            }

            super.onPostExecute(result);
        }
    }

    // Select Card
    public class Iselectcard extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            dlgShowCustom(context, "Please Wait ...");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // Without a UID from Get ATQ, or when UID[5] is neither 4 nor 7, no select call is
                // made and the ATQ failure (-44) or the UID range error (-45) is reported.
                if (initialize) {

                    // UID[5] holds the UID length (4 or 7 bytes), followed by the UID itself
                    if (UID == null) {
                        iRetVal = CLSCR.CLSCR_ATQ_FAILED;
                    } else if (UID[5] == 4) {
                        bSelectUid = new byte[4];
                        // Example: UID[5] = 4 copies UID[6..9]; UID[5] = 7 copies UID[6..12] into
                        // a seven-byte array. A response too short for that copy throws
                        // ArrayIndexOutOfBoundsException, which this catch does not handle.
                        System.arraycopy(UID, 6, bSelectUid, 0, 4);
                        iRetVal = csr.iSelectCard(bSelectUid);

                    } else if (UID[5] == 7) {

                        bSelectUid = new byte[7];
                        System.arraycopy(UID, 6, bSelectUid, 0, 7);
                        iRetVal = csr.iSelectCard(bSelectUid);
                    } else {
                        iRetVal = CLSCR.CLSCR_UID_NOT_IN_RANGE;
                    }

                } else {
                    handler.obtainMessage(1, "Reader Initialize Not Done").sendToTarget();
                    iRetVal = 0;
                }

            } catch (NullPointerException e) {
                iRetVal = DEVICE_NOTCONNECTED;
                return iRetVal;
            }
            return iRetVal;

        }

        @Override
        protected void onPostExecute(Integer result) {
            bConfirm = false;
            llprog.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            if (iRetVal == DEVICE_NOTCONNECTED) {
                handler.obtainMessage(1, "Device not connected").sendToTarget();
            } else if (iRetVal > 0) {
                handler.obtainMessage(1, HexString.bufferToHex(bSelectUid)).sendToTarget();
            } else if (iRetVal == Setup.SUCCESS) {
                handler.obtainMessage(1, "Select Card Success").sendToTarget();
            } else if (iRetVal == Setup.FAILURE) {
                handler.obtainMessage(1, "Failed").sendToTarget();
            } else if (iRetVal == Setup.NO_RESPONSE) {
                handler.obtainMessage(1, "No response from  device").sendToTarget();
            } else if (iRetVal == -32) {
                handler.obtainMessage(1, "Library is in demo version").sendToTarget();
            } else if (iRetVal == -33) {
                handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            } else if (iRetVal == CLSCR.CLSCR_CARD_NOT_SELECTED) {
                handler.obtainMessage(1, "Card is not Selected.").sendToTarget();
            } else if (iRetVal == CLSCR.CLSCR_NOT_INITIALIZED) {
                handler.obtainMessage(1, "Reader Not Initialized.").sendToTarget();
            } else if (iRetVal == CLSCR.CLSCR_NO_RF_TAG) {
                handler.obtainMessage(1, "No RF Tag.").sendToTarget();
            } else if (iRetVal == CLSCR.CLSCR_UID_NOT_IN_RANGE) {
                handler.obtainMessage(1, "UID is Not in Range.").sendToTarget();
            } else if (iRetVal == CLSCR.CLSCR_ATQ_FAILED) {
                handler.obtainMessage(1, "Get ATQ is Failed.").sendToTarget();
            } else if (iRetVal == Setup.PARAM_ERROR) {
                handler.obtainMessage(1, "Parameter Error").sendToTarget();
            }

            super.onPostExecute(result);
        }
    }

    //PowerDown

    public class Ipowerdown extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            dlgShowCustom(context, "Please Wait ...");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                if (initialize) {
                    // Power down leaves initialize set, so the other steps stay enabled afterward.
                    iRetVal = csr.iReaderPowerDown();
                } else {
                    handler.obtainMessage(1, "Reader Initialize Not Done").sendToTarget();
                    iRetVal = 0;
                }
            } catch (NullPointerException e) {
                iRetVal = DEVICE_NOTCONNECTED;
                return iRetVal;
            }
            return iRetVal;

        }

        @Override
        protected void onPostExecute(Integer result) {
            bConfirm = false;
            llprog.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            if (iRetVal == DEVICE_NOTCONNECTED) {
                handler.obtainMessage(1, "Device not connected").sendToTarget();
            } else if (iRetVal > 2) {
                handler.obtainMessage(1, HexString.bufferToHex(bRespData)).sendToTarget();
            } else if (iRetVal == Setup.SUCCESS) {
                handler.obtainMessage(1, "Power down Success").sendToTarget();
            } else if (iRetVal == Setup.FAILURE) {
                handler.obtainMessage(1, "Power down Failed").sendToTarget();
            } else if (iRetVal == Setup.NO_RESPONSE) {
                handler.obtainMessage(1, "No response from  device").sendToTarget();
            } else if (iRetVal == -32) {
                handler.obtainMessage(1, "Library is in demo version").sendToTarget();
            } else if (iRetVal == -33) {
                handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            } else if (iRetVal == Setup.PARAM_ERROR) {
                handler.obtainMessage(1, "Parameter Error").sendToTarget();
            }

            super.onPostExecute(result);
        }
    }

    //Get Card Details

    public class Icarddetail extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            dlgShowCustom(context, "Please Wait ...");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                if (initialize) {
                    // The pre-sized buffer is replaced on the next line by the array the library
                    // returns.
                    bRespData = new byte[260];
                    bRespData = csr.bGetCardDetails();
                    // Read after bGetCardDetails, so it reports that call; a positive value is
                    // later used as a length.
                    iRetVal = csr.iGetReturnCode();

                } else {
                    handler.obtainMessage(1, "Reader Initialize Not Done").sendToTarget();
                    iRetVal = 0;
                }
            } catch (NullPointerException e) {
                iRetVal = DEVICE_NOTCONNECTED;
                return iRetVal;
            }
            return iRetVal;
        }

        @Override
        protected void onPostExecute(Integer result) {
            bConfirm = false;
            llprog.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            if (iRetVal == DEVICE_NOTCONNECTED) {
                handler.obtainMessage(1, "Device not connected").sendToTarget();
            } else if (iRetVal > 0) {
                handler.obtainMessage(1, HexString.bufferToHex(bRespData, 0, iRetVal)).sendToTarget();
            } else if (iRetVal == Setup.SUCCESS) {
                handler.obtainMessage(1, STR_SUCCESS).sendToTarget();
            } else if (iRetVal == Setup.FAILURE) {
                handler.obtainMessage(1, "Failed").sendToTarget();
            } else if (iRetVal == Setup.NO_RESPONSE) {
                handler.obtainMessage(1, "No response from  device").sendToTarget();
            } else if (iRetVal == -32) {
                handler.obtainMessage(1, "Library is in demo version").sendToTarget();
            } else if (iRetVal == -33) {
                handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            } else if (iRetVal == CLSCR.CLSCR_CARD_NOT_SELECTED) {
                handler.obtainMessage(1, "No card Selected.").sendToTarget();
            } else if (iRetVal == CLSCR.CLSCR_NO_RF_TAG) {
                handler.obtainMessage(1, "No RF Tag.").sendToTarget();
            } else if (iRetVal == Setup.PARAM_ERROR) {
                handler.obtainMessage(1, "Parameter Error").sendToTarget();
            }

            super.onPostExecute(result);
        }
    }

    //Send Receive Apdu Command

    public class IsendApdu extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            dlgShowCustom(context, "Please Wait ...");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {

                // No initialize check here; the menu opens the APDU dialog only when the flag is
                // set. A null bApduCommand is passed to the library as it is.
                bRespData = csr.bSendReceiveApdu(bApduCommand);
                // The outcome code is read back from the reader object after the call.
                iRetVal = csr.iGetReturnCode();


            } catch (NullPointerException e) {
                iRetVal = DEVICE_NOTCONNECTED;
                return iRetVal;
            }
            return iRetVal;
        }

        @Override
        protected void onPostExecute(Integer result) {
            bConfirm = false;
            llprog.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            // Logs every outcome code at error level, whatever its value.
            Log.e("CLSCR", "+++++AUTHENTICATE++++" + iRetVal);
            if (iRetVal == DEVICE_NOTCONNECTED) {
                handler.obtainMessage(1, "Device not connected").sendToTarget();
            } else if (iRetVal > 2) {
                handler.obtainMessage(1, HexString.bufferToHex(bRespData)).sendToTarget();
                editResponse.setText(HexString.bufferToHex(bRespData));
            } else if (iRetVal == Setup.SUCCESS) {
                handler.obtainMessage(1, STR_SUCCESS).sendToTarget();
            } else if (iRetVal == Setup.FAILURE) {
                handler.obtainMessage(1, "Failed").sendToTarget();
            } else if (iRetVal == Setup.NO_RESPONSE) {
                handler.obtainMessage(1, "No response from  device").sendToTarget();
            } else if (iRetVal == -32) {
                handler.obtainMessage(1, "Library is in demo version").sendToTarget();
            } else if (iRetVal == -33) {
                handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            } else if (iRetVal == CLSCR.CLSCR_ATQ_FAILED) {
                handler.obtainMessage(1, "Get ATQ Failed.").sendToTarget();
            } else if (iRetVal == Setup.PARAM_ERROR) {
                handler.obtainMessage(1, "Parameter Error").sendToTarget();
            } else if (iRetVal == CLSCR.CLSCR_ERROR_BYTES) {
                handler.obtainMessage(1, "Clscr Error in Bytes").sendToTarget();
            } else if (iRetVal == CLSCR.CLSCR_NOT_INITIALIZED) {
                handler.obtainMessage(1, "Reader not initialized").sendToTarget();
            } else if (iRetVal == CLSCR.CLSCR_CARD_NOT_SELECTED) {
                handler.obtainMessage(1, "No Card Selected").sendToTarget();
            }

            super.onPostExecute(result);
        }
    }
}
