package com.welvarix.api;

import android.app.Dialog;
import android.os.SystemClock;

/**
 * Closes one of Setup's timed dialogs once Setup's delay has passed.
 */
class InfoDialogThread extends Thread
{
    final Setup setup;
    final Dialog dialog;

    InfoDialogThread(Setup iSetup, Dialog iDialog)
    {
    	setup = iSetup;
    	dialog = iDialog;
    }

    @Override
    public void run()
    {
        SystemClock.sleep(setup.delayMillis);
        // Dialog posts the dismissal to its own thread when called from here
        dialog.dismiss();
    }
}
