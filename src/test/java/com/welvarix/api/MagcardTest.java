/*
 * Tests Magcard against a fresh test Terminal under a full licence, checking return codes for a
 * read with the wrong key, a read with the wrong algorithm and a read that times out.
 */
package com.welvarix.api;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class MagcardTest
{
	private Terminal t;
	private Magcard mag;

	@Before
	public void setUp() throws Exception
	{
		t = Terminal.reset();
		mag = new Magcard(Licence.full(), t.output, t.input);
	}

	@Test
	public void readWithAnotherKeyOrAlgorithmFails()
	{
		assertEquals(-1, mag.iEncModeSelection(Magcard.Algorithm.AES));
		byte[] bOtherKey = mag.bGetDefaultAuthKey();
		assertEquals(Magcard.MAGCARD_TRACK1_FAILED, mag.iReadMagcardData(2000, Magcard.Algorithm.AES, bOtherKey));
		assertNull(mag.bGetTrack1Data());
		// After AES was selected, a read that asks for Triple DES with the Triple DES default key
		// is expected to give the wrong-algorithm code.
		assertEquals(Magcard.MAGCARD_WRONG_ALGORITHM, mag.iReadMagcardData(2000, Magcard.Algorithm.TRIPLE_DES,
				mag.bGetbDefaultEncKey(Magcard.Algorithm.TRIPLE_DES)));
		assertEquals(-3, mag.iSendSessionEncKey(Magcard.Algorithm.AES, bOtherKey, "short".getBytes()));
	}

	@Test
	public void noSwipeBeforeTheTimeout()
	{
		t.magnetic.setCard();
		mag.iEncModeSelection(Magcard.Algorithm.AES);
		// A card is set, but with only a 300 ms wait the read is expected to end with -5.
		assertEquals(-5, mag.iReadMagcardData(300, Magcard.Algorithm.AES, mag.bGetbDefaultEncKey(Magcard.Algorithm.AES)));
	}
}
