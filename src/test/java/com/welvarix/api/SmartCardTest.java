/*
 * Tests SmartCard against a fresh test Terminal under a full licence, with a card in the primary
 * reader. It covers presence, power-up, raw APDUs, reader selection, file and record commands, the
 * 248-byte write limit, and fixed reply frames on class 0x93. Results are compared with the card's
 * status words and with the return codes SMARTCARD_ERROR_BYTES, SMARTCARD_EXCESS_DATA and -3.
 */
package com.welvarix.api;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Card;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class SmartCardTest
{
	private Terminal t;
	private SmartCard sc;

	@Before
	public void setUp() throws Exception
	{
		Setup s = Licence.full();
		t = Terminal.reset();
		sc = new SmartCard(s, t.output, t.input);
	}

	private static byte[] h(String hex)
	{
		return HexString.hexToBuffer(hex);
	}

	@Test
	public void cardStatus()
	{
		assertEquals(SmartCard.SMARTCARD_PRESENT, sc.iGetCardStatus());
		t.primary.remove();
		assertEquals(SmartCard.SMARTCARD_NOT_PRESENT, sc.iGetCardStatus());
	}

	@Test
	public void apdu()
	{
		assertNull(sc.bSendReceiveApdu(h("00A4000400")));
		assertEquals(SmartCard.SMARTCARD_PRESENT, sc.iGetReturnCode()); // not powered
		sc.bPowerUp();
		assertArrayEquals(h("9000"), sc.bSendReceiveApdu(h("00A40004027000")));
		// Through bSendReceiveApdu a missing file's 6A82 comes back as data with return code -1.
		// bSelectFile below instead sets SMARTCARD_ERROR_BYTES.
		assertArrayEquals(h("6A82"), sc.bSendReceiveApdu(h("00A40004027100")));
		assertEquals(-1, sc.iGetReturnCode());
		assertNull(sc.bSendReceiveApdu(new byte[0]));
		assertEquals(-3, sc.iGetReturnCode());
	}

	@Test
	public void selectReader()
	{
		assertEquals(-1, sc.iSelectSCReader(SmartCard.SCReader.SECONDARY));
		assertEquals(SmartCard.SMARTCARD_NOT_PRESENT, sc.iGetCardStatus());
		assertNull(sc.bPowerUp());
		assertEquals(SmartCard.SMARTCARD_NOT_PRESENT, sc.iGetReturnCode());
		t.secondary.insert(new Card(h("3B0153")));
		assertArrayEquals(h("3B0153"), sc.bPowerUp());
		assertTrue(t.secondary.isPowered());
		assertFalse(t.primary.isPowered());
		assertEquals(-3, sc.iSelectSCReader(null));
	}

	@Test
	public void binaryFileCommands()
	{
		sc.bPowerUp();
		assertArrayEquals(h("9000"), sc.bSelectFile(h("7000")));
		// Makes an 8-byte file 7001 in DF 7000 and leaves it selected for the writes that follow.
		assertArrayEquals(h("9000"), sc.bCreateFile(h("0008"), h("7001")));
		assertArrayEquals(h("9000"), sc.bWriteBinary("ABCDEF".getBytes()));
		assertArrayEquals(h("9000"), sc.bUpdateBinary((byte) 0, (byte) 2, "xy".getBytes()));
		assertArrayEquals(h("9000"), sc.bEraseBinary((byte) 0, (byte) 5, h("0001")));
		assertArrayEquals(h("9000"), sc.bSelectFile(h("3F00")));
		assertArrayEquals(h("9000"), sc.bSelectFile(h("7000")));
		assertArrayEquals(h("9000"), sc.bSelectFile(h("7001")));
		// The writes leave ABCDEF, then xy at offset 2 gives ABxyEF, then erasing 1 byte at offset
		// 5 gives ABxyE followed by zeros. The 6-byte read after reselecting shows exactly that.
		assertArrayEquals("ABxyE\0".getBytes(), sc.bReadBinary((byte) 0, (byte) 0, (byte) 6));
		assertArrayEquals(h("9000"), sc.bDeleteFile(h("7001")));
		assertArrayEquals(h("6A82"), sc.bSelectFile(h("7001")));
		assertEquals(SmartCard.SMARTCARD_ERROR_BYTES, sc.iGetReturnCode());
		// A one-byte size is refused with -3.
		assertNull(sc.bCreateFile(h("08"), h("7001")));
		assertEquals(-3, sc.iGetReturnCode());
	}

	@Test
	public void recordCommands()
	{
		sc.bPowerUp();
		sc.bSelectFile(h("7000"));
		// A record file 7002 holding 2 records of up to 16 bytes.
		assertArrayEquals(h("9000"), sc.bCreateRecord(h("0010"), (byte) 2, h("7002")));
		assertArrayEquals(h("9000"), sc.bAppendRecord("one".getBytes()));
		assertArrayEquals(h("9000"), sc.bWriteRecord((byte) 2, (byte) 4, "two".getBytes()));
		assertArrayEquals(h("9000"), sc.bUpdateRecord((byte) 1, (byte) 4, "uno".getBytes()));
		assertArrayEquals("uno".getBytes(), sc.bReadRecord((byte) 1, (byte) 4, (byte) 0));
		// Both records are written by now, so the append finds the file full.
		assertArrayEquals(h("6A84"), sc.bAppendRecord("three".getBytes()));
		assertEquals(SmartCard.SMARTCARD_ERROR_BYTES, sc.iGetReturnCode());
	}

	@Test
	public void writesOver248Bytes()
	{
		// 249 bytes, one more than the write and update methods accept.
		byte[] big = new byte[249];
		assertNull(sc.bWriteBinary(big));
		assertEquals(SmartCard.SMARTCARD_EXCESS_DATA, sc.iGetReturnCode());
		assertNull(sc.bUpdateBinary((byte) 0, (byte) 0, big));
		assertEquals(SmartCard.SMARTCARD_EXCESS_DATA, sc.iGetReturnCode());
		assertNull(sc.bWriteRecord((byte) 1, (byte) 4, big));
		assertEquals(SmartCard.SMARTCARD_EXCESS_DATA, sc.iGetReturnCode());
		assertNull(sc.bUpdateRecord((byte) 1, (byte) 4, big));
		assertEquals(SmartCard.SMARTCARD_EXCESS_DATA, sc.iGetReturnCode());
		assertNull(sc.bAppendRecord(big));
		assertEquals(SmartCard.SMARTCARD_EXCESS_DATA, sc.iGetReturnCode());
		assertNull(sc.bWriteBinary(null));
		assertEquals(-3, sc.iGetReturnCode());
	}

	@Test
	public void replyLongerOrShorterThanAnnounced()
	{
		// A class-0x93 frame with extra bytes still yields 9000, while the second frame gives null
		// and -4.
		t.attach(0x93, (term, cls, cmd, p) -> term.reply(h("8A9301800200900004FFFF")));
		assertArrayEquals(h("9000"), sc.bPowerUp());
		t.attach(0x93, (term, cls, cmd, p) -> term.reply(h("8A930180080090")));
		assertNull(sc.bPowerUp());
		assertEquals(-4, sc.iGetReturnCode());
	}
}
