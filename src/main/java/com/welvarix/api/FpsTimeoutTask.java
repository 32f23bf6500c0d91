/*
 * Timer task that, when it fires, sets Fps.timerExpired and then calls its owner's cancelTimer.
 */
package com.welvarix.api;

import java.util.TimerTask;

class FpsTimeoutTask extends TimerTask
{
    final Fps owner;

    FpsTimeoutTask(Fps iOwner)
    {
    	owner = iOwner;
    }

    @Override
    public void run()
    {
        Fps.timerExpired = true;
        owner.cancelTimer();
    }
}
