/*
 * On firing, sets SerialPort's static cancelled flag, then has the owning port cancel its timer.
 */
package com.welvarix.api;

import java.util.TimerTask;

class SerialTimeoutTask extends TimerTask
{
    final SerialPort owner;

    SerialTimeoutTask(SerialPort iOwner)
    {
    	owner = iOwner;
    }

    @Override
    public void run()
    {
        SerialPort.cancelled = true;
        owner.cancelTimer();
    }
}
