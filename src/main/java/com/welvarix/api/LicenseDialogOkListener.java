package com.welvarix.api;

import android.content.DialogInterface;

/**
 * OK button of Setup's demo licence dialog.
 */
class LicenseDialogOkListener implements DialogInterface.OnClickListener
{
    LicenseDialogOkListener(Setup iSetup)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
