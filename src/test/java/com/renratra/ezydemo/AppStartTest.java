package com.renratra.ezydemo;

import static org.junit.Assert.*;

import com.renratra.bluetooth.BluetoothComm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EzyDemoHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void startConnectAndOpenScreen()
	{
		// Drops any link left by an earlier test, so the app starts unconnected.
		BluetoothComm.closeConn();
		EzyDemoHost app = new EzyDemoHost();
		app.start();
		app.expect("demo version only");
		app.tap("OK", "[1]Connect Device");
		app.expect("Paired devices");
		app.tap("EZY-STANDIN");
		app.expect("Connected to EZY-STANDIN");
		assertNotNull(BluetoothComm.mosOut);
		app.tap("OK", "[4]SAM");
		assertTrue(app.screen() instanceof Act_SamAPI);
		app.expect("[3]Power Down");
	}
}
