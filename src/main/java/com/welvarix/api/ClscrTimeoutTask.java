package com.welvarix.api;

import java.util.TimerTask;

class ClscrTimeoutTask extends TimerTask
{
    final CLSCR owner;
    
    ClscrTimeoutTask(CLSCR iOwner)
    {
    	owner = iOwner;
    }
    
    /**
     * Runs once on the timer thread: sets the flag, then cancels.
     */
    @Override
    public void run()
    {
        // Set the timer flag
        CLSCR.timedOut = true;
        // Stop the timer once it has fired
        owner.cancelTimeout();
    }
}
