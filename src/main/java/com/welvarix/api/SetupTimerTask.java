package com.welvarix.api;

import java.util.TimerTask;

class SetupTimerTask extends TimerTask
{
    final Setup owner;

    SetupTimerTask(Setup iOwner)
    {
    	owner = iOwner;
    }

    /**
     * Runs once on the timer thread: cancels the timer.
     */
    @Override
    public void run()
    {
        owner.cancelTimer();
    }
}
