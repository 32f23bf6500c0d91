/*
 * Checks DEVICE_LIST licensing. A Printer's first call succeeds and marks its Setup verified only
 * when the terminal's printer serial number is in licensedDevices. Otherwise the call returns
 * INVALID_DEVICE_ID and the Setup stays unverified.
 */
package com.welvarix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class SetupTest
{
	/**
	 * A full-licence Setup switched to DEVICE_LIST, not yet verified, with the given serial
	 * numbers as its list.
	 */
	private static Setup deviceList(String... devices)
	{
		Setup s = Licence.full();
		s.setMode(Setup.LicenseMode.DEVICE_LIST);
		s.setDeviceVerified(false);
		s.licensedDevices = devices;
		return s;
	}

	@Test
	public void verifyDeviceAgainstDeviceList() throws Exception
	{
		Terminal t = Terminal.reset();
		t.printer.serialNumber = "PRN000777001";
		Setup listed = deviceList("PRN000123456", "PRN000777001");
		assertEquals(-1, new Printer(listed, t.output, t.input).iPaperFeed());
		assertTrue(listed.isDeviceVerified());

		Setup other = deviceList("PRN000123456");
		assertEquals(Setup.INVALID_DEVICE_ID, new Printer(other, t.output, t.input).iPaperFeed());
		assertFalse(other.isDeviceVerified());
		// Only the listed Printer fed paper; the refused one printed nothing.
		assertEquals(Arrays.asList(""), t.printer.paper);
	}
}
