/*
 * On firing, raises SAM's static timedOut flag, then has the owning SAM cancel its timer.
 */
package com.welvarix.api;

import java.util.TimerTask;

class SamTimeoutTask extends TimerTask
{
    final SAM owner;

    SamTimeoutTask(SAM iOwner)
    {
    	owner = iOwner;
    }

    @Override
    public void run()
    {
        SAM.timedOut = true;
        owner.cancelTimer();
    }
}
