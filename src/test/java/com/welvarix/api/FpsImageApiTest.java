/*
 * Tests the static fingerprint image conversions and the NFIQ scorer on a synthetic 256 by 400
 * grey image. raw builds a 12-byte header followed by 102400 pixels, and le and be read little-
 * and big-endian fields from the produced files. The tests round-trip compressed and WSQ data back
 * to raw, check BMP and ISO FIR headers field by field, turn Android bitmaps into 24-bit BMP, and
 * check the null results and NFIQ codes for bad input.
 */
package com.welvarix.api;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.jalravik.nfiqscore.Nfiq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.CompressedImage;

@RunWith(RobolectricTestRunner.class)
public class FpsImageApiTest
{
	private static final byte[] HEADER = HexString.hexToBuffer("000a90010001f401f4012c08");

	// A 256x400 raw image: the 12-byte header, then ridges about 9 pixels apart, or one grey level
	private static byte[] raw(boolean ridges)
	{
		// copyOf pads the header out to 12 + 256 * 400 = 102412 bytes, and the loop fills the
		// pixels.
		byte[] raw = Arrays.copyOf(HEADER, 102412);
		for (int i = 0; i < 102400; i++)
		{
			// The sine value stays within 28 to 228, so each pixel fits in one unsigned byte; i /
			// 512.0 shifts the phase slowly from row to row.
			raw[12 + i] = (byte) (ridges ? 128 + 100 * Math.sin((i % 256 + i / 512.0) * 0.7) : 128);
		}
		return raw;
	}

	/**
	 * Builds the value from the highest byte down: bytes 36 94 01 00 give 0x00019436, that is
	 * 103478.
	 */
	private static int le(byte[] b, int at, int n)
	{
		int v = 0;
		for (int i = n - 1; i >= 0; i--)
		{
			v = v << 8 | b[at + i] & 0xFF;
		}
		return v;
	}

	/**
	 * For n = 2 on bytes FF A0, le gives 0xA0FF, reverseBytes gives 0xFFA00000, and the unsigned
	 * shift by 16 leaves 0xFFA0 with no sign extension.
	 */
	private static int be(byte[] b, int at, int n)
	{
		return Integer.reverseBytes(le(b, at, n)) >>> (32 - 8 * n);
	}

	@Test
	public void compressedToRaw()
	{
		// One grey level: its frequency needs the table's whole extension byte
		byte[] flat = Arrays.copyOfRange(raw(false), 12, 102412);
		// The flat image must come back exactly, while the ridged one below may differ by up to
		// two grey levels per pixel.
		byte[] back = FpsImageAPI.bGetUncompressedRawData(CompressedImage.encode(flat, 256, 400, 1, 2));
		assertArrayEquals(flat, Arrays.copyOfRange(back, 12, 102412));
		// Three passes: the third one's subband follows the second's
		byte[] ridges = Arrays.copyOfRange(raw(true), 12, 102412);
		back = FpsImageAPI.bGetUncompressedRawData(CompressedImage.encode(ridges, 256, 400, 1, 3));
		for (int i = 0; i < ridges.length; i++)
		{
			assertTrue("pixel " + i, Math.abs((ridges[i] & 0xFF) - (back[12 + i] & 0xFF)) <= 2);
		}
	}

	@Test
	public void rawToBmp()
	{
		byte[] raw = raw(true);
		byte[] bmp = FpsImageAPI.bConvertRaw2bmp(raw);
		assertEquals("BM", new String(bmp, 0, 2, US_ASCII));
		// The size is 14 + 40 header bytes, a 1024-byte palette of 256 four-byte entries, and one
		// byte per pixel: 1078 + 102400 = 103478.
		assertEquals(1078 + 102400, le(bmp, 2, 4));
		assertEquals(1078, le(bmp, 10, 4));
		assertEquals(40, le(bmp, 14, 4));
		assertEquals(256, le(bmp, 18, 4));
		assertEquals(400, le(bmp, 22, 4));
		assertEquals(1, le(bmp, 26, 2));
		assertEquals(8, le(bmp, 28, 2));
		// Palette entry 200 starts at 54 + 4 * 200 and must be grey 200, 0xC8 in each colour byte.
		assertEquals(0xC8C8C8, le(bmp, 54 + 4 * 200, 4));
		// Pixels are kept in raw row order with no padding, since a 256-byte row is already a
		// multiple of four.
		assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(bmp, 1078, 1078 + 102400));
	}

	@Test
	public void rawToWsqAndBack()
	{
		byte[] raw = raw(true);
		// The true flag puts a NIST_COM comment into the output, and the false call below leaves
		// it out; the first two bytes must be the WSQ start-of-image marker.
		byte[] wsq = FpsImageAPI.bConvertRaw2Wsq(raw, 0.75f, true);
		assertEquals(0xFFA0, be(wsq, 0, 2));
		assertTrue(new String(wsq, US_ASCII).contains("NIST_COM"));
		byte[] back = FpsImageAPI.bConvertWsq2Raw(wsq);
		assertEquals(raw.length, back.length);
		// The rebuilt raw data starts with the same 12-byte header as the input.
		assertArrayEquals(HEADER, Arrays.copyOf(back, 12));
		long diff = 0;
		for (int i = 12; i < raw.length; i++)
		{
			diff += Math.abs((raw[i] & 0xFF) - (back[i] & 0xFF));
		}
		// Lossy coding passes while the mean absolute difference stays under 3 grey levels per
		// pixel.
		assertTrue("mean difference " + diff / 102400.0, diff < 3 * 102400);
	}

	@Test
	public void wsqToBmp()
	{
		byte[] wsq = FpsImageAPI.bConvertRaw2Wsq(raw(true), 2.25f, false);
		assertFalse(new String(wsq, US_ASCII).contains("NIST_COM"));
		byte[] bmp = FpsImageAPI.bConvertWsq2Bmp(wsq);
		assertEquals(1078 + 102400, le(bmp, 2, 4));
	}

	@Test
	public void rawToIsoFir()
	{
		byte[] raw = raw(true);
		byte[] fir = FpsImageAPI.bConvertRaw2ISOFIR(raw);
		// Format identifier and version, each ending in NUL, fill the first 8 bytes.
		assertEquals("FIR\0" + "010\0", new String(fir, 0, 8, US_ASCII));
		// The length at offset 10 covers the whole record, the one at 32 covers everything from 32
		// on, width and height sit at 41 and 43, and the pixels start unchanged at 46.
		assertEquals(fir.length, be(fir, 10, 4));
		assertEquals(fir.length - 32, be(fir, 32, 4));
		assertEquals(256, be(fir, 41, 2));
		assertEquals(400, be(fir, 43, 2));
		assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(fir, 46, fir.length));
	}

	@Test
	public void bitmapToBmpFileData()
	{
		int[] px = new int[384 * 400];
		for (int i = 0; i < px.length; i++)
		{
			// Draws 8 by 8 cells, red where cell column plus cell row is a multiple of 3,
			// otherwise blue in the first 10 rows and white below them, so row order and channel
			// order both show in the output.
			px[i] = (i % 384 / 8 + i / 384 / 8) % 3 == 0 ? Color.RED : (i / 384 < 10 ? Color.BLUE : Color.WHITE);
		}
		Bitmap bitmap = Bitmap.createBitmap(384, 400, Bitmap.Config.RGB_565);
		bitmap.setPixels(px, 0, 384, 0, 0, 384, 400);
		byte[] bmp = FpsImageAPI.bGetBmpFileData(bitmap);
		byte[] bgr = new byte[px.length * 3];
		for (int i = 0; i < px.length; i++)
		{
			// The expected data runs bottom-up, output row r taking source row 399 - r, in blue,
			// green, red order; 384 * 3 = 1152 bytes per row needs no padding.
			int c = px[(399 - i / 384) * 384 + i % 384];
			bgr[3 * i] = (byte) Color.blue(c);
			bgr[3 * i + 1] = (byte) Color.green(c);
			bgr[3 * i + 2] = (byte) Color.red(c);
		}
		assertEquals("BM", new String(bmp, 0, 2, US_ASCII));
		assertEquals(bmp.length, le(bmp, 2, 4));
		assertEquals(54, le(bmp, 10, 4));
		assertEquals(384, le(bmp, 18, 4));
		assertEquals(400, le(bmp, 22, 4));
		assertEquals(24, le(bmp, 28, 2));
		assertArrayEquals(bgr, Arrays.copyOfRange(bmp, 54, bmp.length));

		// A 256x400 finger image comes back padded to 384 wide
		byte[] fps = FpsImageAPI.bGetFpsImageBmpData(Bitmap.createBitmap(256, 400, Bitmap.Config.ARGB_8888));
		// A 54-byte header plus 384 * 400 * 3 = 460800 pixel bytes.
		assertEquals(54 + 384 * 400 * 3, fps.length);
		assertEquals(fps.length, le(fps, 2, 4));
		assertEquals(384, le(fps, 18, 4));
		assertEquals(400, le(fps, 22, 4));
	}

	@Test
	public void conversionErrors()
	{
		byte[] raw = raw(true);
		// Each call returns null: a 0.5 ratio where 0.75 and 2.25 pass, raw data 12 bytes short,
		// raw data given as WSQ, a header with no levels, and each BMP call given the size the
		// other one takes.
		assertNull(FpsImageAPI.bConvertRaw2Wsq(raw, 0.5f, false));
		assertNull(FpsImageAPI.bConvertRaw2Wsq(Arrays.copyOf(raw, 102400), 1f, false));
		assertNull(FpsImageAPI.bConvertWsq2Raw(raw));
		assertNull(FpsImageAPI.bGetUncompressedRawData(Arrays.copyOf(HEADER, 200))); // no levels
		assertNull(FpsImageAPI.bGetBmpFileData(Bitmap.createBitmap(256, 400, Bitmap.Config.RGB_565)));
		assertNull(FpsImageAPI.bGetFpsImageBmpData(Bitmap.createBitmap(384, 400, Bitmap.Config.RGB_565)));
	}

	private static Nfiq nfiq(boolean blFull)
	{
		return new Nfiq(RuntimeEnvironment.getApplication(), blFull ? Licence.full() : Licence.demo());
	}

	@Test
	public void nfiqScore()
	{
		Nfiq nfiq = nfiq(true);
		int iClear = nfiq.iGetNfiqValue(raw(true), 256, 400);
		int iFlat = nfiq.iGetNfiqValue(raw(false), 256, 400);
		// Clear ridges must score lower than a flat grey image, with both scores within 1 to 5.
		assertTrue(iClear + " < " + iFlat, 1 <= iClear && iClear < iFlat && iFlat <= 5);
	}

	@Test
	public void nfiqErrors()
	{
		Nfiq nfiq = nfiq(true);
		// A height that does not fit the data, a buffer 12 bytes short and a demo licence each
		// give their own error code.
		assertEquals(Nfiq.INVALID_IMAGE_DATA, nfiq.iGetNfiqValue(raw(true), 256, 300));
		assertEquals(Nfiq.INVALID_IMAGE_INPUTS, nfiq.iGetNfiqValue(Arrays.copyOf(raw(true), 102400), 256, 400));
		assertEquals(Nfiq.INVALID_DEVICE_SDK, nfiq(false).iGetNfiqValue(raw(true), 256, 400));
	}
}
