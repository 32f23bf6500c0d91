/*
 * Ends Magcard's wait for a reply: transceive's polling loop returns NO_RESPONSE once this task
 * sets timedOut.
 */
package com.welvarix.api;

import java.util.TimerTask;

class MagTimeoutTask extends TimerTask
{
    final Magcard owner;

    MagTimeoutTask(Magcard iOwner)
    {
    	owner = iOwner;
    }

    @Override
    public void run()
    {
        Magcard.timedOut = true;
        owner.cancelTimeout();
    }
}
