/*
 * Tests SerialPort against a fresh test Terminal under a full licence. It sends a frame and waits
 * for the terminal to receive it, and it reads with nothing to read.
 */
package com.welvarix.api;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest
{
	private Terminal t;
	private SerialPort sp;

	@Before
	public void setUp() throws Exception
	{
		Setup s = Licence.full();
		t = Terminal.reset();
		sp = new SerialPort(s, t.output, t.input);
	}

	@Test
	public void sendData() throws Exception
	{
		assertEquals(-1, sp.iSendData("hello".getBytes()));
		// Polls up to 100 times, 20 ms apart, 2 seconds in all, before checking what arrived.
		for (int i = 0; i < 100 && t.serial.received().length == 0; i++)
			Thread.sleep(20); // the stand-in takes the frame on its own thread
		assertArrayEquals("hello".getBytes(), t.serial.received());
		assertEquals(-3, sp.iSendData(new byte[0]));
	}

	@Test
	public void readWithNothingTimesOut()
	{
		t.serial.setBarcode("");
		assertNull(sp.bReadBinaryData(300, 20));
		assertEquals(-4, sp.iGetReturnCode());
		// A timeout of 0 is refused with -3, unlike the 300 ms wait that ends with -4.
		assertNull(sp.bReadBinaryData(0, 20));
		assertEquals(-3, sp.iGetReturnCode());
	}
}
