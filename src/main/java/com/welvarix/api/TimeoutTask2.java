package com.welvarix.api;

import java.util.TimerTask;

class TimeoutTask2 extends TimerTask
{
    final SmartCard owner;

    TimeoutTask2(SmartCard iOwner)
    {
    	owner = iOwner;
    }

    /**
     * Runs once on the timer thread: sets the flag, then cancels.
     */
    @Override
    public void run()
    {
        SmartCard.timedOut = true;
        owner.cancelTimeout();
    }
}
