package com.welvarix.api;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class SamTest
{
	private Terminal t;
	private SAM sam;

	@Before
	public void setUp() throws Exception
	{
		Setup s = Licence.full();
		t = Terminal.reset();
		sam = new SAM(s, t.output, t.input);
	}

	@Test
	public void apduWithoutData()
	{
		sam.bPowerUp();
		assertNull(sam.bSendReceiveApdu(null));
		assertEquals(-3, sam.iGetReturnCode());
	}

	@Test
	public void emptySlot()
	{
		t.sam.remove();
		assertEquals(SAM.SAM_NOT_PRESENT, sam.iGetCardStatus());
		assertNull(sam.bPowerUp());
		assertEquals(SAM.SAM_NOT_PRESENT, sam.iGetReturnCode());
		assertNull(sam.bSendReceiveApdu(HexString.hexToBuffer("00A4000400")));
		assertEquals(SAM.SAM_NOT_PRESENT, sam.iGetReturnCode());
	}
}
