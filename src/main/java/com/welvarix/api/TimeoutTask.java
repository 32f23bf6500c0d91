package com.welvarix.api;

import java.util.TimerTask;

class TimeoutTask extends TimerTask
{
    final Fps owner;

    TimeoutTask(Fps iOwner)
    {
    	owner = iOwner;
    }

    /**
     * Runs once on the timer thread: sets the flag, then cancels.
     */
    @Override
    public void run()
    {
        Fps.timerExpired = true;
        owner.cancelTimer();
    }
}
