/*
 * Covers the smart card screen: selecting the primary reader, a power up that opens the APDU
 * dialog with select results, card status and power down, plus the refusals when unconnected or
 * when no reader is selected.
 */
package com.renratra.ezydemo;

import static org.junit.Assert.*;

import com.renratra.bluetooth.BluetoothComm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EzyDemoHost;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class SmartCardScreenTest
{
	private final EzyDemoHost app = new EzyDemoHost();

	private void open()
	{
		Screens.open(app, "[3]Smart Card");
	}

	@Test
	public void selectPowerUpApduStatusPowerDown()
	{
		open();
		app.tap("[1]Select Smart Card Reader", "Primary Reader");
		app.expect("Primary Smartcard Reader selected.");
		// Power Up opens the APDU dialog, so the primary slot is already powered when the select
		// results are shown.
		app.tap("OK", "[2]Power Up", "Send APDU");
		assertTrue(Terminal.get().primary.isPowered());
		app.expect("Select MF :\n9000\nSelect DF 7000 :\n9000");
		app.back();
		app.tap("OK", "[3]Read Card Status");
		app.expect("Smart Card is present");
		app.tap("OK", "[4]Power Down");
		app.expect("Power down success");
		assertFalse(Terminal.get().primary.isPowered());
	}

	@Test
	public void powerUpWithoutDevice()
	{
		BluetoothComm.closeConn();
		app.start();
		app.tap("OK", "[3]Smart Card", "[1]Select Smart Card Reader", "Primary Reader");
		app.tap("OK", "[2]Power Up");
		app.expect("Device not Connected");
		// A failed power up must not open the APDU dialog.
		assertFalse(app.shown().contains("Send APDU"));
	}

	@Test
	public void operationBeforeReaderSelected()
	{
		// The refusal comes before any command, so the primary slot stays unpowered.
		open();
		app.tap("[2]Power Up");
		app.expect("Please Select Reader before performing any operation");
		assertFalse(Terminal.get().primary.isPowered());
	}
}
