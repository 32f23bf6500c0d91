package com.welvarix.api;

import java.util.TimerTask;

class ResetTimeoutTask extends TimerTask
{
    final CLSCR card;
    
    ResetTimeoutTask(CLSCR iC)
    {
    	card = iC;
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
        card.cancelTimeout();
    }
}
