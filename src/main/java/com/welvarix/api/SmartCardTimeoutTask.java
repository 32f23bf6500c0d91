/*
 * On firing, raises SmartCard's static timedOut flag, shared by all instances, then has the owning
 * card cancel its timeout.
 */
package com.welvarix.api;

import java.util.TimerTask;

class SmartCardTimeoutTask extends TimerTask
{
    final SmartCard owner;

    SmartCardTimeoutTask(SmartCard iOwner)
    {
    	owner = iOwner;
    }

    @Override
    public void run()
    {
        SmartCard.timedOut = true;
        owner.cancelTimeout();
    }
}
