package com.welvarix.api;

import java.util.TimerTask;

class JunkTask extends TimerTask
{
    JunkTask(Fps iOwner)
    {
    }

    /**
     * Runs once on the timer thread: ends the junk drain that flushJunkData waits on.
     */
    @Override
    public void run()
    {
        Fps.junkDone = true;
    }
}
