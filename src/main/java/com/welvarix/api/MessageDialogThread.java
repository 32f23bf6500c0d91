package com.welvarix.api;

import android.app.Dialog;

/**
 * Closes Setup's message dialog once Setup's delay has passed, as InfoDialogThread does.
 */
class MessageDialogThread extends InfoDialogThread
{
    MessageDialogThread(Setup iSetup, Dialog iDialog)
    {
    	super(iSetup, iDialog);
    }
}
