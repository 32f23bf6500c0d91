/*
 * Tests SAM against a fresh test Terminal under a full licence: a null APDU, an empty slot,
 * replies that arrive a byte at a time or carry extra bytes, a cut reply, and a stream that fails.
 * Expected codes are -3 for missing data, -4 for the cut reply and -2 for the failing stream.
 * Handlers attached for class 0x90 replace the slot's own answers.
 */
package com.welvarix.api;

import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Card;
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
		// A null APDU after power-up gives null and return code -3.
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

	@Test
	public void replyInPiecesOrLongerThanAnnounced() throws Exception
	{
		// Hands back at most one byte per read, so the full ATR only comes back if the reply is
		// gathered over many reads.
		InputStream piecemeal = new FilterInputStream(t.input)
		{
			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(1, len));
			}
		};
		assertArrayEquals(Card.DEFAULT_ATR, new SAM(Licence.full(), t.output, piecemeal).bPowerUp());
		// From here every class-0x90 command gets this fixed frame, and power-up must still yield
		// just 9000 from it.
		t.attach(0x90, (term, cls, cmd, p) -> term.reply(HexString.hexToBuffer("8A9001800200900004FFFF")));
		assertArrayEquals(HexString.hexToBuffer("9000"), sam.bPowerUp());
	}

	@Test
	public void replyCutOrLinkLost() throws Exception
	{
		// With this fixed frame, power-up gives null and return code -4.
		t.attach(0x90, (term, cls, cmd, p) -> term.reply(HexString.hexToBuffer("8A900180080090")));
		assertNull(sam.bPowerUp());
		assertEquals(-4, sam.iGetReturnCode());
		// Reports a byte as waiting but throws on every read, which is expected to give -2.
		InputStream lost = new InputStream()
		{
			@Override
			public int available()
			{
				return 1;
			}

			@Override
			public int read() throws IOException
			{
				throw new IOException("link lost");
			}
		};
		SAM unlinked = new SAM(Licence.full(), t.output, lost);
		assertNull(unlinked.bPowerUp());
		assertEquals(-2, unlinked.iGetReturnCode());
	}
}
