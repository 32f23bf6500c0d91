package com.renratra.ezydemo;

import com.welvarix.api.HexString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Card;
import standin.EzyDemoHost;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class ClscrScreenTest
{
	private final EzyDemoHost app = new EzyDemoHost();

	private void open()
	{
		Screens.open(app, "[6]Contactless");
	}

	@Test
	public void readerCardApduPowerDown()
	{
		open();
		app.tap("[1]Initialize Reader");
		app.expect("Reader Initialize Success");
		Card card = new Card();
		Terminal.get().contactless.place(card, HexString.hexToBuffer("04A1B2C3D4E580"));
		app.tap("OK", "[2]Get ATQ");
		app.expect("44002000000704A1B2C3D4E580"); // ATQ, length 7, UID
		app.tap("OK", "[3]Select Card");
		app.expect("Select Card Success");
		// A second card with a four-byte UID replaces the first, and its ATQ shows length 04 and
		// the new UID, so the screen must read the field again.
		Terminal.get().contactless.place(card = new Card(), HexString.hexToBuffer("5A3C9E21"));
		app.tap("OK", "[2]Get ATQ");
		app.expect("0400200000045A3C9E21");
		app.tap("OK", "[3]Select Card");
		app.expect("Select Card Success");
		app.tap("OK", "[4]Get Card details");
		app.expect(HexString.bufferToHex(card.atr));
		card.createFile(4, 0x7001); // in the MF, selected
		card.updateBinary(0, new byte[] {0x12, 0x34, 0x56, 0x78});
		// The APDU typed below reads four bytes from the selected file, so the screen must show
		// exactly the bytes written here.
		app.tap("OK", "[5]Send APDU Command");
		app.type("00B0000004");
		app.tap("Send");
		app.expect("12345678");
		app.tap("OK", "Cancel", "[6]Power Down Card");
		app.expect("Power down Success");
	}

	@Test
	public void operationsBeforeInitialize()
	{
		// With no initialisation, both the ATQ and the APDU rows stop with the same notice.
		open();
		app.tap("[2]Get ATQ");
		app.expect("Reader Initialize Not Done");
		app.tap("OK", "[5]Send APDU Command");
		app.expect("Reader Initialize Not Done");
	}
}
