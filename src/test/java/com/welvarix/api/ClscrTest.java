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
		assertEquals(-1, csr.iReaderInitialize());
		assertNull(csr.bGetATQUID());
		assertEquals(CLSCR.CLSCR_NO_RF_TAG, csr.iGetReturnCode());
		assertEquals(CLSCR.CLSCR_NO_RF_TAG, csr.iSelectCard(HexString.hexToBuffer("5A3C9E21")));
	}
}
