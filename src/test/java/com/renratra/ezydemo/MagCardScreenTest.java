package com.renratra.ezydemo;

import static org.junit.Assert.*;

import com.welvarix.api.Licence;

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
		host.start();
		host.tap("OK");
		host.tap("[1]Connect Device");
		host.tap("EZY-STANDIN");
		host.tap("OK");
		Act_MainEzyDemoApp.impressSetUp = Licence.full();
		Terminal.get().magnetic.setCard("%B5500000000000004^CARD/TEST^3001?", ";5500000000000004=3001?", "");
		host.tap("[7]Magnetic Card");
	}

	/** Reads the swiped card's three tracks from the track dialog, then closes it and the wait dialog. */
	private void assertTracksShown()
	{
		host.tap("Display track1 data");
		assertTrue(host.shown(), host.shown().contains("%B5500000000000004^CARD/TEST^3001?"));
		host.tap("Display track2 data");
		assertTrue(host.shown().contains(";5500000000000004=3001?"));
		host.tap("Display track3 data");
		assertTrue(host.shown().contains("No Data in Track 3"));
		host.back();
		host.tap("OK");
	}

	@Test
	public void readWithTheDefaultKeys()
	{
		host.tap("[1]Read Default MagneticCard Data");
		host.tap("Read Card");
		assertTracksShown();
		host.tap("Triple DES");
		host.tap("Read Card");
		assertTracksShown();
	}

	@Test
	public void readWithSessionKeys()
	{
		host.tap("[2]Read Session MagneticCard Data");
		host.tap("Read Card");
		assertTrue(host.shown().contains("Please Select Mode and Send Session key before Reading Card"));
		host.tap("OK");
		for (String sAlgorithm : new String[] {"AES", "Triple DES"})
		{
			host.tap(sAlgorithm);
			host.type("SESSION-KEY-" + sAlgorithm.charAt(0) + "123");
			host.tap("Send Key");
			assertTrue(host.shown().contains("Sending Session Key Success"));
			host.tap("OK");
			host.tap("Read Card");
			assertTracksShown();
		}
	}
}
