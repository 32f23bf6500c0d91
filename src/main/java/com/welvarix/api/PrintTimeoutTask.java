/*
 * On firing, raises Printer's static timedOut flag, then has the owning printer cancel its
 * timeout.
 */
package com.welvarix.api;

import java.util.TimerTask;

class PrintTimeoutTask extends TimerTask
{
    final Printer owner;

    PrintTimeoutTask(Printer iOwner)
    {
    	owner = iOwner;
    }

    @Override
    public void run()
    {
        Printer.timedOut = true;
        owner.cancelTimeout();
    }
}
