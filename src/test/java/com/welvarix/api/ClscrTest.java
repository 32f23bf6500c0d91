package com.welvarix.api;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class ClscrTest
{
	@Test
	public void noCardInField() throws Exception
	{
		Terminal t = Terminal.reset();
		CLSCR csr = new CLSCR(Licence.full(), t.output, t.input);
		t.contactless.remove();
		// Initialisation returns -1 even with the field empty; only the ATQ read and selection
		// report the missing tag.
		assertEquals(-1, csr.iReaderInitialize());
		assertNull(csr.bGetATQUID());
		assertEquals(CLSCR.CLSCR_NO_RF_TAG, csr.iGetReturnCode());
		assertEquals(CLSCR.CLSCR_NO_RF_TAG, csr.iSelectCard(HexString.hexToBuffer("5A3C9E21")));
	}

	@Test
	public void apduAnswers() throws Exception
	{
		Terminal t = Terminal.reset();
		CLSCR csr = new CLSCR(Licence.full(), t.output, t.input);
		csr.iReaderInitialize();
		// Bytes 6 to 9 of the ATQ reply are passed as the four-byte UID to select.
		assertEquals(-1, csr.iSelectCard(java.util.Arrays.copyOfRange(csr.bGetATQUID(), 6, 10)));
		// This APDU gives null with code -1, while a select of an absent file returns its status
		// bytes with the error-bytes code.
		assertNull(csr.bSendReceiveApdu(HexString.hexToBuffer("00A4000400")));
		assertEquals(-1, csr.iGetReturnCode());
		assertArrayEquals(HexString.hexToBuffer("6A82"), csr.bSendReceiveApdu(HexString.hexToBuffer("00A40000027F01")));
		assertEquals(CLSCR.CLSCR_ERROR_BYTES, csr.iGetReturnCode());
		// A null APDU returns null and sets code -3.
		assertNull(csr.bSendReceiveApdu(null));
		assertEquals(-3, csr.iGetReturnCode());
	}
}
