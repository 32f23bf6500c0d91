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
	public void powerUpGivesAtr()
	{
		assertArrayEquals(t.sam.card().atr, sam.bPowerUp());
		assertEquals(-1, sam.iGetReturnCode());
	}

	@Test
	public void cardStatus()
	{
		assertEquals(SAM.SAM_PRESENT, sam.iGetCardStatus());
	}

	@Test
	public void apdu()
	{
		sam.bPowerUp();
		assertArrayEquals(HexString.hexToBuffer("9000"), sam.bSendReceiveApdu(HexString.hexToBuffer("00A40004027000")));
		assertEquals(-1, sam.iGetReturnCode());
		assertNull(sam.bSendReceiveApdu(null));
		assertEquals(-3, sam.iGetReturnCode());
	}

	@Test
	public void powerDown()
	{
		sam.bPowerUp();
		assertEquals(-1, sam.iPowerDown());
		assertFalse(t.sam.isPowered());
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
