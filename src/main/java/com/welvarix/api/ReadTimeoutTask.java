package com.welvarix.api;

import java.util.TimerTask;

class ReadTimeoutTask extends TimerTask
{
    ReadTimeoutTask(SerialPort iOwner)
    {
    }

    /**
     * Runs once on the timer thread: sets the flag; the reader cancels the timer.
     */
    @Override
    public void run()
    {
        SerialPort.timedOut = true;
    }
}
