package com.renratra.ezydemo;

import static org.junit.Assert.*;

import com.renratra.bluetooth.BluetoothComm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EzyDemoHost;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class SerialScreenTest
{
	private final EzyDemoHost app = new EzyDemoHost();

	@Test
	public void sendAndScan() throws Exception
	{
		Screens.open(app, "[5]Serial Port");
		Terminal.get().serial.setBarcode("4006381333931");
		app.tap("[1]Send Data");
		app.type("hello port");
		app.tap("Send");
		app.expect("Successful Operation");
		// Polls at most 100 times, 20 ms apart, so about two seconds, before comparing the bytes.
		for (int i = 0; i < 100 && Terminal.get().serial.received().length == 0; i++)
			Thread.sleep(20); // the stand-in takes the frame on its own thread
		assertEquals("hello port", new String(Terminal.get().serial.received(), "UTF-8"));
		app.tap("OK");
		app.back();
		app.tap("[2]Scan Barcode Data");
		app.expect("Data Received:\n4006381333931");
	}

	@Test
	public void sendMistakes()
	{
		BluetoothComm.closeConn();
		app.start();
		// Send with no text is refused by a toast before any link check takes place.
		app.tap("OK", "[5]Serial Port", "[1]Send Data", "Send");
		app.expect("toast: Please Enter String");
		app.type("a"); // one character is sent
		app.tap("Send");
		app.expect("Device not Connected");
	}
}
