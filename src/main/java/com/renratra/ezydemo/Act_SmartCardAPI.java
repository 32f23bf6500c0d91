/*
 * Drives a smart card reader over a Bluetooth link through a SmartCard API object, from a four-row
 * list for choosing a reader, powering up a card, reading its status and powering it down. Each
 * row starts an AsyncTask: onPreExecute opens a progress dialog, doInBackground stores the API
 * result in the shared iRetVal field, and onPostExecute hides the spinner, shows OK and posts a
 * what=1 message. The handler writes that message into the dialog's text. The two static reader
 * flags gate rows 1 to 3, so a reader must be picked in each new activity before any card
 * operation runs. A power up that returns a non-empty response opens a second dialog that sends
 * two fixed APDUs and shows their hex replies.
 */
package com.renratra.ezydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renratra.bluetooth.BluetoothComm;
import com.welvarix.api.HexString;
import com.welvarix.api.Setup;
import com.welvarix.api.SmartCard;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Act_SmartCardAPI extends Activity
{
    private Dialog dlgRadioBtn;
    public ProgressBar pbProgress;
    private LinearLayout llprog;
    private Button btnOk;
    public Dialog d;
    int iwidth;
    /**
     * Static, so every instance shares them, and onCreate clears both to demand a new pick. A
     * radio click sets its flag before the select task even runs, so the gate opens whatever code
     * the selection later returns, and clicking both radios over time leaves both true.
     */
    public static boolean primaryreaderselected = false,secondaryreaderselected =false;
    private static final boolean
            /** Debugging switch */
            D = true;

    /** The debugging tag */
    private static final String TAG = "SmartCardAPI";

    /** API return value specifying device was not connected */
    public static final int DEVICENOTCONNECTED          = -100;

    //Smart card API object
    SmartCard smart;
    /**
     * Copied from BluetoothComm's static fields once in onCreate and handed to the SmartCard
     * constructor, so a stream assigned there later is not seen by this instance.
     */
    OutputStream outputStream=null;
    InputStream inputStream=null;
    /**API return value */
    private int iRetVal;
    public static final String[] titles = new String[] {"[1]Select Smart Card Reader", "[2]Power Up Smart Card ",
            "[3]Read Card Status",
            "[4]Power Down"};
    public static final String[] descriptions = new String[] {"Please Select Smart card reader", "Power Up selected Smart card",
            "To Get the Smart Card Status",
            "Power Down selected Smart card"};
    Button powerup_but,cardstatus_but,selectreader_but;

    Dialog smartdialog;
    /**
     * Cleared by the card status and secondary reader tasks in onPostExecute.
     */
    public Boolean bConfirm = false;
    List<RowItem> rowItems;
    ListView listView;
    /**
     * Set true only by the two reader-selection tasks, which are started from the radio dialog, so
     * dlgRadioBtn already exists whenever an OK button sees this flag and also dismisses that
     * dialog.
     */
    boolean ischecked= false;
    /**
     * Replaced by every dlgShowCustom call; the handler's what=1 case writes into whichever dialog
     * this holds when the message is handled.
     */
    public Dialog dlgCustomdialog;

    int width;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smartcard);

        // Any exception while building the SmartCard object is swallowed and leaves smart null.
        // Each task then catches the NullPointerException from calling it and reports
        // DEVICENOTCONNECTED, which every onPostExecute tests first.
        try
        {
            primaryreaderselected = false;
            secondaryreaderselected = false;
            outputStream = BluetoothComm.mosOut;
            inputStream= BluetoothComm.misIn;
            smart=new SmartCard(Act_MainEzyDemoApp.impressSetUp,outputStream,inputStream);
        }
        catch(Exception e)
        {

        }
        rowItems = new ArrayList<RowItem>();
        // Rows are built by index from titles and descriptions, so descriptions needs at least as
        // many entries as titles; row order is also the position order the click switch relies on.
        for (int i = 0; i < titles.length; i++) {
            RowItem item = new RowItem(titles[i],descriptions[i]);
            rowItems.add(item);
        }

        // Screen width in pixels, kept for showAlertDialog, which sets its text to 80 percent of
        // it, so a width of 1080 gives 864.
        Display display = getWindowManager().getDefaultDisplay();
        iwidth=display.getWidth();

        listView = (ListView) findViewById(R.id.protocol_list);
        Act_GeneralBaseAdapter adapter = new Act_GeneralBaseAdapter(this,
                rowItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                // Rows 1 to 3 need a reader flag set; with neither set they show the reminder
                // dialog instead of starting a task. Each click builds a fresh task object because
                // an AsyncTask instance can execute only once.
                switch(position)
                {
                    case 0:
                        showReaderSelection();
                        break;

                    case 1:
                        if(!primaryreaderselected && !secondaryreaderselected)
                        {
                            showAlertDialog();
                        }
                        else{
                            SmartCardAsyc smartcardasyc = new SmartCardAsyc();
                            // The Integer argument is ignored; no doInBackground here reads
                            // params.
                            smartcardasyc.execute(0);
                        }
                        break;

                    case 2:
                        if(!primaryreaderselected && !secondaryreaderselected)
                        {
                            showAlertDialog();
                        }
                        else{
                            CardStatusAsync cardstatus = new CardStatusAsync();
                            cardstatus.execute(0);
                        }
                        break;

                    case 3:
                        if(!primaryreaderselected && !secondaryreaderselected)
                        {
                            showAlertDialog();
                        }
                        else{
                            PowerDown powerdown = new PowerDown();
                            powerdown.execute(0);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Reached through the handler's what=2 case; the tasks in this class post only what=1. Its OK
     * button, like the progress dialog's, also closes the reader dialog once a selection has set
     * ischecked.
     */
    @SuppressWarnings("deprecation")
    public void showdialog(String message)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Falcon-Ezy Demo Application");
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        if(ischecked)
                        {
                            dlgRadioBtn.dismiss();
                        }
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Declared after showdialog but assigned at construction, before onCreate, so every listener,
     * dialog and task can use it as the activity context.
     */
    final Context context = this;
    /**
     * Created without a Looper argument during construction, so it handles messages on the thread
     * that creates the activity, the main thread. A message posted from onPostExecute therefore
     * runs after that method returns, when the progress row is hidden and OK is showing.
     */
    Handler handler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 1:
                    try
                    {
                        // A failure here, such as a null dialog field or a layout without
                        // tvMessage, is swallowed and the text is simply not updated.
                        TextView tvMessage = (TextView)dlgCustomdialog.findViewById(R.id.tvMessage);
                        tvMessage.setText(msg.obj + "");
                    }
                    catch(Exception e)
                    {

                    }
                    break;

                case 2:
                    String message = (String)msg.obj;
                    showdialog(message);
                    break;

                case 3:
                    Toast.makeText(context, (String)msg.obj, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Opened by SmartCardAsyc after a power up. Each call builds a new dialog; its button sends
     * two fixed command APDUs through smart, hex-encodes both replies and shows them in
     * sendapdu_tv.
     */
    public void smartcardbox()
    {
        Display display = getWindowManager().getDefaultDisplay();
        int width =display.getWidth();
        smartdialog=new Dialog(context);
        smartdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        smartdialog.setContentView(R.layout.customsmart);
        smartdialog.setCancelable(true);
        TextView sendapdu_tv=(TextView) smartdialog.findViewById(R.id.sendapdu_tv);
        TextView title_tv=(TextView) smartdialog.findViewById(R.id.textView1);
        title_tv.setWidth(width);
        Button sendapdu_but=(Button) smartdialog.findViewById(R.id.sendapdu_but);

        sendapdu_but.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabled on the first press so one dialog sends the pair once. Only the success
                // branch hides it; on the failure branch it stays visible but disabled.
                v.setEnabled(false);
                String firstResponse = "";
                try
                {
                    String apdu = "00A4000400";
                    byte[] apdcmd = HexString.hexToBuffer(apdu);
                    Log.d(TAG, ">>>> 1] Apdu is : " + HexString.bufferToHex(apdcmd));

                    // A null reply leaves firstResponse empty and logs the return code read from
                    // the same object straight after the send.
                    byte[] responsebuf = smart.bSendReceiveApdu(apdcmd);
                    int iReturnvalue = smart.iGetReturnCode();
                    if(responsebuf != null)
                    {
                        firstResponse = HexString.bufferToHex(responsebuf);
                        Log.d(TAG, "Response 1 Data: "+firstResponse);
                    }
                    else
                    {
                        Log.e(TAG, "Response Value : "+iReturnvalue);
                    }

                    // The second APDU is sent even when the first got no reply.
                    apdcmd=HexString.hexToBuffer("00A40004027000");
                    Log.d(TAG,">>>> 2] Apdu is : "+HexString.bufferToHex(apdcmd));
                    responsebuf=smart.bSendReceiveApdu(apdcmd);
                    iReturnvalue=smart.iGetReturnCode();
                    String secondResponse = "";
                    if(responsebuf != null)
                    {
                        secondResponse = HexString.bufferToHex(responsebuf);
                    }
                    else
                    {
                        Log.e(TAG, "2 Response Value : "+iReturnvalue);
                    }

                    Log.d(TAG, "App Select MF :\n" + firstResponse + "\nSelect DF 7000 :\n" + secondResponse + "\n");

                    // Either empty reply counts as failure. The text goes through what=1 into the
                    // progress dialog left from the power up, which sits behind this one, not into
                    // this dialog.
                    if(firstResponse.equals("") || secondResponse.equals(""))
                    {
                        handler.obtainMessage(1, "Smart Card is secured.Please Insert another card").sendToTarget();
                    }
                    else
                    {
                        // This listener runs on the main thread, so the screen waits one second
                        // before both replies appear and the button is hidden.
                        Thread.sleep(1000);
                        sendapdu_tv.setText("Select MF :\n" + firstResponse + "\nSelect DF 7000 :\n" + secondResponse + "\n");
                        sendapdu_but.setVisibility(Button.INVISIBLE);
                    }
                }
                catch(Exception e)
                {

                }
            }
        });

        smartdialog.show();
    }

    /**
     * Builds a new radio dialog on each call and keeps it in dlgRadioBtn, the field the OK buttons
     * close once ischecked is true.
     */
    public void showReaderSelection()
    {
        dlgRadioBtn = new Dialog(context);
        dlgRadioBtn.setCancelable(true);
        dlgRadioBtn.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgRadioBtn.setContentView(R.layout.radiosampleanthr);

        RadioButton primary_radio = (RadioButton) dlgRadioBtn.findViewById(R.id.third_radio);
        primary_radio.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                SelectPrimaryReaderasyc selectprimaryreaderasyc = new SelectPrimaryReaderasyc();
                // The flag is set before execute and is never cleared by a failed selection.
                primaryreaderselected = true;
                selectprimaryreaderasyc.execute(0);
            }
        });

        RadioButton secondary_radio = (RadioButton) dlgRadioBtn.findViewById(R.id.fourth_radio);
        secondary_radio.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                SelectsecondaryReaderasyc selectsecondreaderasyc = new SelectsecondaryReaderasyc();
                secondaryreaderselected = true;
                selectsecondreaderasyc.execute(0);
            }
        });

        dlgRadioBtn.show();
    }


    /**
     * Called from every task's onPreExecute, it replaces dlgCustomdialog, llprog, pbProgress and
     * btnOk, so onPostExecute and the handler always act on the newest dialog. It cannot be
     * cancelled, so OK, which onPostExecute reveals, is the only way to close it.
     */
    protected void dlgShowCustom(Context ctx, String message)
    {
        dlgCustomdialog = new Dialog(ctx);
        dlgCustomdialog.setTitle("Falcon-Ezy Demo ");
        dlgCustomdialog.setCancelable(false);
        dlgCustomdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgCustomdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlgCustomdialog.setContentView(R.layout.progressdialog);
        TextView tvTitle = (TextView)dlgCustomdialog.findViewById(R.id.tvTitle);
        // Fixed 500 pixels here, while showAlertDialog scales its text to the screen width.
        tvTitle.setWidth(500);
        TextView message_tv=(TextView)dlgCustomdialog.findViewById(R.id.tvMessage);
        message_tv.setText(message);
        llprog = (LinearLayout)dlgCustomdialog.findViewById(R.id.llProg);
        pbProgress = (ProgressBar)dlgCustomdialog.findViewById(R.id.pbDialog);
        btnOk = (Button)dlgCustomdialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dlgCustomdialog.dismiss();
                if(ischecked)
                {
                    dlgRadioBtn.dismiss();
                }
            }
        });
        dlgCustomdialog.show();
    }

    /**
     * Reminder shown by rows 1 to 3 while neither reader flag is set. It cannot be cancelled, so
     * only its button closes it, and each call puts a new dialog in d.
     */
    public void showAlertDialog()
    {
        d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.custom_dialog);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.setCancelable(false);
        TextView tv = (TextView) d.findViewById(R.id.textView1);
        tv.setText("Please Select Reader before performing any operation");
        tv.setWidth((int) (iwidth * 0.8F));
        Button thankyou = (Button) d.findViewById(R.id.thankyou);

        thankyou.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                d.dismiss();


            }
        });

        d.show();
    }

    /**
     * Powers the card down and turns the code into a message. Without a final else, a code that
     * matches no branch posts nothing and the dialog keeps reading Please Wait ... with OK shown.
     */
    public class PowerDown extends AsyncTask<Integer, Integer , Integer>
    {
        @Override
        protected void onPreExecute()
        {
            dlgShowCustom(context, "Please Wait ...");
            super.onPreExecute();
        }
        /**
         * Like every task here, the result is stored in the shared iRetVal field and also
         * returned; onPostExecute compares the field, which holds the same value as its result
         * argument.
         */
        @Override
        protected Integer doInBackground(Integer... params)
        {
            try
            {
                iRetVal = smart.iPowerDown();
            }
            catch (NullPointerException e)
            {
                // DEVICENOTCONNECTED comes from this class, not the API; a null smart field is the
                // case that lands here.
                iRetVal = DEVICENOTCONNECTED;
                return iRetVal;
            }

            return iRetVal;
        }
        @Override
        protected void onPostExecute(Integer result)
        {
            llprog.setVisibility(LinearLayout.GONE);
            btnOk.setVisibility(Button.VISIBLE);

            if(iRetVal == DEVICENOTCONNECTED)
            {
                handler.obtainMessage(1, "Device not Connected").sendToTarget();
            }
            else if(iRetVal == Setup.FAILURE)
            {
                handler.obtainMessage(1, "Operation Failed").sendToTarget();
            }
            else if(iRetVal == SmartCard.SMARTCARD_PRESENT)
            {
                handler.obtainMessage(1, "Smart Card is present and powered up").sendToTarget();
            }
            else if(iRetVal == SmartCard.SMARTCARD_READER_ERROR)
            {
                handler.obtainMessage(1, "Smart Card Reader Error").sendToTarget();
            }
            else if(iRetVal == Setup.NO_RESPONSE)
            {
                handler.obtainMessage(1, "No Response from the Device").sendToTarget();
            }
            else if(iRetVal == Setup.TIME_OUT)
            {
                handler.obtainMessage(1, "Time Out").sendToTarget();
            }
            else if(iRetVal == Setup.PARAM_ERROR)
            {
                handler.obtainMessage(1, "Upon incorrect number of parameters has been sent").sendToTarget();
            }
            else if(iRetVal == SmartCard.SMARTCARD_NOT_PRESENT)
            {
                handler.obtainMessage(1, "Please insert smart card").sendToTarget();
            }
            else if(iRetVal == -32)
            {
                handler.obtainMessage(1, "Library is in demo version").sendToTarget();
            }
            else if(iRetVal == -33)
            {
                handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            }
            else if(iRetVal == -30)
            {
                handler.obtainMessage(1, "Library not Activated").sendToTarget();
            }
            else if(iRetVal == Setup.SUCCESS)
            {
                handler.obtainMessage(1, "Power down success").sendToTarget();
            }

            super.onPostExecute(result);
        }
    }
    /**
     * Powers up the card in the selected reader. On a non-empty response, or a SMARTCARD_PRESENT
     * code, it opens smartcardbox above the progress dialog, whose text is left as Please Wait ...
     * with OK shown.
     */
    public class SmartCardAsyc extends AsyncTask<Integer, Integer , Integer>
    {
        /**
         * This array is replaced by the one bPowerUp returns. After the no-device check,
         * onPostExecute treats any non-null, non-empty array as a successful power up and opens the
         * APDU dialog before it looks at the return code.
         */
        byte[]respbuff = new byte[260];
        @Override
        protected void onPreExecute()
        {
            dlgShowCustom(context, "Please Wait ...");
            super.onPreExecute();
        }
        @Override
        protected Integer doInBackground(Integer... params)
        {
            try
            {
                // Unlike the other tasks this one keeps the returned array and takes the code from
                // a separate iGetReturnCode call.
                respbuff = smart.bPowerUp();
                iRetVal=smart.iGetReturnCode();
            }
            catch (NullPointerException e)
            {

                iRetVal = DEVICENOTCONNECTED;
                return iRetVal;
            }

            return iRetVal;
        }


        @Override
        protected void onPostExecute(Integer result)
        {
            llprog.setVisibility(LinearLayout.GONE);
            btnOk.setVisibility(Button.VISIBLE);
            
            // respbuff keeps its initial buffer when no device is connected, so that code comes
            // first. A non-empty response is checked before every other return code. Code -21,
            // which the power down task reports as card present and powered up, also opens the
            // APDU dialog.
            if(iRetVal == DEVICENOTCONNECTED)
            {
                handler.obtainMessage(1, "Device not Connected").sendToTarget();
            }
            else if(respbuff != null && respbuff.length > 0)
            {
                smartcardbox();
            }

            else if(iRetVal == -32)
            {
                handler.obtainMessage(1, "Library is in demo version").sendToTarget();
            }
            else if(iRetVal == -33)
            {
                handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            }
            else if(iRetVal == -30)
            {
                handler.obtainMessage(1, "Library not Activated").sendToTarget();
            }
            else if(iRetVal == -24)
            {
                handler.obtainMessage(1, "Card is in reverse order").sendToTarget();
            }
            else if(iRetVal==SmartCard.SMARTCARD_NOT_PRESENT)
            {
                handler.obtainMessage(1, "Smart Card  not Inserted").sendToTarget();
            }
            else if(iRetVal == SmartCard.SMARTCARD_READER_ERROR)
            {
                handler.obtainMessage(1, "Smart Card Reader Error").sendToTarget();
            }
            else if(iRetVal==SmartCard.SMARTCARD_PRESENT)
            {
                smartcardbox();
            }
            else if(iRetVal==Setup.TIME_OUT)
            {
                handler.obtainMessage(1, "Upon time out for read expires").sendToTarget();
            }
            else if(iRetVal==Setup.NO_RESPONSE)
            {
                handler.obtainMessage(1, "No Response from the Device").sendToTarget();
            }
            else if(iRetVal==Setup.PARAM_ERROR)
            {
                handler.obtainMessage(1, "Upon incorrect number of parameters has been sent").sendToTarget();
            }
            else if(iRetVal==Setup.FAILURE)
            {
                handler.obtainMessage(1, "Operation Failed").sendToTarget();
            }
            else
            {
                // Reached only with a null or empty response and a code matching no branch above,
                // so the user still gets a message.
                handler.obtainMessage(1, "Unsuccessful operation").sendToTarget();
            }
            super.onPostExecute(result);
        }
    }
    /**
     * Reads card status. Unlike PowerDown and the reader tasks it ends with an else, so every code
     * produces a message.
     */
    @SuppressWarnings("unused")
    public class CardStatusAsync extends AsyncTask<Integer, Integer , Integer>
    {
        @Override
        protected void onPreExecute()
        {
            dlgShowCustom(context, "Please Wait ...");
            super.onPreExecute();
        }
        @Override
        protected Integer doInBackground(Integer... params)
        {
            try
            {
                iRetVal = smart.iGetCardStatus();
            }
            catch (NullPointerException e)
            {
                iRetVal = DEVICENOTCONNECTED;
                return iRetVal;
            }

            return iRetVal;
        }
        @Override
        protected void onPostExecute(Integer result)
        {
            bConfirm = false;
            llprog.setVisibility(LinearLayout.GONE);
            btnOk.setVisibility(Button.VISIBLE);
            
            if(iRetVal == DEVICENOTCONNECTED)
            {
                handler.obtainMessage(1, "Device not Connected").sendToTarget();
            }
            else if(iRetVal == Setup.FAILURE)
            {
                handler.obtainMessage(1, "Operation Failed").sendToTarget();
            }
            else if(iRetVal == -23)
            {
                handler.obtainMessage(1, "Smart card mode is not selected").sendToTarget();
            }
            else if(iRetVal == SmartCard.SMARTCARD_NOT_PRESENT)
            {
                handler.obtainMessage(1, "Smart Card  Not Present").sendToTarget();
            }
            else if(iRetVal == SmartCard.SMARTCARD_PRESENT)
            {
                handler.obtainMessage(1, "Smart Card is present ").sendToTarget();
            }
            else if(iRetVal == Setup.NO_RESPONSE)
            {
                handler.obtainMessage(1, "No response from device").sendToTarget();
            }
            else if(iRetVal == -32)
            {
                // The numeric codes -32 and -33 carry the same texts here as in the other tasks.
                // -30 reads Library not valid here but Library not Activated in PowerDown and
                // SmartCardAsyc, and the reader tasks have no branch for it.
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
            else
            {
                handler.obtainMessage(1, "UnSuccessfull Operation").sendToTarget();
            }
            super.onPostExecute(result);
        }
    }



    /**
     * Selects the secondary reader. The radio click has already set secondaryreaderselected before
     * this runs.
     */
    public class SelectsecondaryReaderasyc extends AsyncTask<Integer, Integer , Integer>
    {
        @Override
        protected void onPreExecute()
        {
            // Set before the dialog opens so its OK button also closes the radio dialog that
            // started this task.
            ischecked= true;
            dlgShowCustom(context, "Please Wait ...");
            super.onPreExecute();
        }
        @Override
        protected Integer doInBackground(Integer... params)
        {
            try
            {
                iRetVal = smart.iSelectSCReader(SmartCard.SCReader.SECONDARY);
            }
            catch (NullPointerException e)
            {
                iRetVal = DEVICENOTCONNECTED;
                return iRetVal;
            }

            return iRetVal;
        }
        @Override
        protected void onPostExecute(Integer result)
        {
            bConfirm = false;
            llprog.setVisibility(LinearLayout.GONE);
            btnOk.setVisibility(Button.VISIBLE);


            // There is no final else, so an unmatched code such as -30 or a card status code posts
            // nothing and leaves Please Wait ... in the dialog.
            if(iRetVal == DEVICENOTCONNECTED)
            {
                handler.obtainMessage(1, "Device not Connected").sendToTarget();
            }
            else if(iRetVal == Setup.FAILURE)
            {
                handler.obtainMessage(1, "Unsuccessful operation").sendToTarget();
            }
            else if(iRetVal == Setup.TIME_OUT)
            {
                handler.obtainMessage(1, "Upon time out for read expires").sendToTarget();
            }
            else if(iRetVal == Setup.PARAM_ERROR)
            {
                handler.obtainMessage(1, "Upon incorrect number of parameters has been sent").sendToTarget();
            }
            else if(iRetVal == -32)
            {
                handler.obtainMessage(1, "Library is in demo version").sendToTarget();
            }
            else if(iRetVal == -33)
            {
                handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            }

            else if(iRetVal==Setup.SUCCESS)
            {
                handler.obtainMessage(1, "Secondary Smartcard Reader selected").sendToTarget();

            }

            super.onPostExecute(result);
        }
    }

    /**
     * Same flow as the secondary task, but for SCReader.PRIMARY, and it does not clear bConfirm.
     */
    public class SelectPrimaryReaderasyc extends AsyncTask<Integer, Integer , Integer>
    {
        @Override
        protected void onPreExecute()
        {
            ischecked= true;
            dlgShowCustom(context, "Please Wait ...");
            super.onPreExecute();
        }
        @Override
        protected Integer doInBackground(Integer... params)
        {
            try
            {
                iRetVal = smart.iSelectSCReader(SmartCard.SCReader.PRIMARY);
            }
            catch (NullPointerException e)
            {
                iRetVal = DEVICENOTCONNECTED;
                return iRetVal;
            }

            return iRetVal;
        }
        @Override
        protected void onPostExecute(Integer result)
        {
            llprog.setVisibility(LinearLayout.GONE);
            btnOk.setVisibility(Button.VISIBLE);


            // The branch order and messages match the secondary task except for the success text,
            // and unmatched codes likewise leave the waiting text in place.
            if(iRetVal == DEVICENOTCONNECTED)
            {
                handler.obtainMessage(1, "Device not Connected").sendToTarget();
            }
            else if(iRetVal == Setup.FAILURE)
            {
                handler.obtainMessage(1, "Unsuccessful operation").sendToTarget();
            }
            else if(iRetVal == Setup.TIME_OUT)
            {
                handler.obtainMessage(1, "Upon time out for read expires").sendToTarget();
            }
            else if(iRetVal == Setup.PARAM_ERROR)
            {
                handler.obtainMessage(1, "Upon incorrect number of parameters has been sent").sendToTarget();
            }
            else if(iRetVal == -32)
            {
                handler.obtainMessage(1, "Library is in demo version").sendToTarget();
            }
            else if(iRetVal == -33)
            {
                handler.obtainMessage(1, "Connected  device is not license authenticated.").sendToTarget();
            }

            else if(iRetVal == Setup.SUCCESS)
            {
                handler.obtainMessage(1, "Primary Smartcard Reader selected.").sendToTarget();
            }

            super.onPostExecute(result);
        }
    }
}
