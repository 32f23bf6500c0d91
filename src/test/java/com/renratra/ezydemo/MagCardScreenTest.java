package com.renratra.ezydemo;

import static org.junit.Assert.assertFalse;

import com.renratra.bluetooth.BluetoothComm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EzyDemoHost;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class MagCardScreenTest
{
	private final EzyDemoHost host = new EzyDemoHost();

	@Before
	public void openScreen()
	{
		Screens.open(host, "[7]Magnetic Card");
		// Tracks 1 and 2 carry card data and track 3 none; expectTracksShown checks for exactly
		// these values.
		Terminal.get().magnetic.setCard("%B5500000000000004^CARD/TEST^3001?", ";5500000000000004=3001?", "");
	}

	/** Reads the swiped card's three tracks from the track dialog, then closes it and the wait dialog. */
	private void expectTracksShown()
	{
		host.tap("Display track1 data");
		host.expect("%B5500000000000004^CARD/TEST^3001?");
		host.tap("Display track2 data");
		host.expect(";5500000000000004=3001?");
		host.tap("Display track3 data");
		host.expect("No Data in Track 3");
		host.back();
		host.tap("OK");
	}

	@Test
	public void readWithTheDefaultKeys()
	{
		host.tap("[1]Read Default MagneticCard Data");
		host.tap("Read Card");
		expectTracksShown();
		host.tap("Triple DES");
		host.tap("Read Card");
		expectTracksShown();
		// A mode selection that fails after a read shows its own text, not the old tracks
		Terminal.get().attach(0x97, (t, cls, cmd, p) -> t.reply(Terminal.frame(cls, cmd, 0x40, null)));
		host.tap("AES");
		host.tap("Read Card");
		host.expect("Mode selection failed");
		assertFalse(host.shown().contains("Display track1 data"));
	}

	@Test
	public void listWithoutDevice()
	{
		// Without a link the list still opens, but the read screen reports the missing device.
		BluetoothComm.closeConn();
		host.back();
		host.tap("[7]Magnetic Card", "[1]Read Default MagneticCard Data");
		host.expect("Device not connected");
	}

	@Test
	public void readWithSessionKeys()
	{
		host.tap("[2]Read Session MagneticCard Data");
		host.tap("Read Card");
		// A session read is refused until a mode is chosen and its key sent.
		host.expect("Please Select Mode and Send Session key before Reading Card");
		host.tap("OK");
		// For each algorithm a key is typed and sent, then a read must show all three tracks; each
		// key differs by the algorithm's first letter.
		for (String sAlgorithm : new String[] {"AES", "Triple DES"})
		{
			host.tap(sAlgorithm);
			host.type("SESSION-KEY-" + sAlgorithm.charAt(0) + "123");
			host.tap("Send Key");
			host.expect("Sending Session Key Success");
			host.tap("OK");
			host.tap("Read Card");
			expectTracksShown();
		}
	}
}
