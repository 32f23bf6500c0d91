package com.welvarix.api;

/**
 * Started once a device-list licence has verified the connected device: reports it in the log.
 */
class DeviceVerifiedThread extends Thread
{
    final Setup setup;

    DeviceVerifiedThread(Setup iSetup)
    {
    	setup = iSetup;
    }

    @Override
    public void run()
    {
        Setup.logInfo(Setup.TAG, "Device verified, mode " + setup.getMode());
    }
}
