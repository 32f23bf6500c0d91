/*
 * Tests Printer by reading back what reaches the test Terminal's paper, one string per printed
 * row, with bitmap dots drawn as '#' for black and '.' for white. Each test starts from a reset
 * terminal and a full licence, and -1 is the code every successful call returns here. Bitmaps are
 * built in memory by bmp. logo and logoRows turn the same LOGO predicate into a file image and
 * into the rows expected back, so both must follow it.
 */
package com.welvarix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Terminal t;
	private Printer p;

	// A logo whose rows give the run-length packets repeats past 60, several frames and literal 24/25 bytes.
	private static final BiPredicate<Integer, Integer> LOGO = (x, y) -> y < 64 || (y == 64 && x < 100)
			|| (y >= 65 && y <= 67 && (x + y) / 4 % 2 == 0) || (y == 69 && (x == 0 || x == 383)) || (y >= 70 && x % 3 == 0);

	@Before
	public void setUp() throws Exception
	{
		t = Terminal.reset();
		p = new Printer(Licence.full(), t.output, t.input);
	}

	/** A w-px-wide 24-bit BMP, rows stored bottom-up and padded to 4 bytes; gray gives each pixel's level from (x, y), y from the top. */
	static byte[] bmp(int w, int h, java.util.function.IntBinaryOperator gray)
	{
		// Each BMP row holds 3 bytes per pixel, rounded up to a multiple of 4. A width of 10 gives
		// (30 + 3) / 4 * 4 = 32 bytes, 2 of them padding, and a width of 384 gives 1152 bytes with
		// no padding.
		int row = (3 * w + 3) / 4 * 4;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(54 + row * h).order(ByteOrder.LITTLE_ENDIAN);
		// A 14-byte file header and a 40-byte info header make 54 bytes, and the int at byte 10
		// says where pixel data begins.
		b.put((byte) 'B').put((byte) 'M').putInt(54 + row * h).putInt(0).putInt(54).putInt(40).putInt(w).putInt(h)
				.putShort((short) 1).putShort((short) 24).putInt(0).putInt(row * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
		// BMP stores the bottom row first, so y runs down from h - 1 while gray still gets y
		// counted from the top.
		for (int y = h - 1; y >= 0; y--)
		{
			for (int x = 0; x < w; x++)
			{
				byte v = (byte) gray.applyAsInt(x, y);
				b.put(v).put(v).put(v);
			}
			// Skips the padding bytes, which the newly allocated buffer already holds as zero.
			b.position(b.position() + row - 3 * w);
		}
		return b.array();
	}

	static byte[] logo()
	{
		// Black (0) where LOGO holds and white (255) elsewhere, on a 384 by 72 picture.
		return bmp(384, 72, (x, y) -> LOGO.test(x, y) ? 0 : 255);
	}

	static List<String> logoRows()
	{
		List<String> rows = new ArrayList<>();
		for (int y = 0; y < 72; y++)
		{
			StringBuilder sb = new StringBuilder();
			for (int x = 0; x < 384; x++)
				sb.append(LOGO.test(x, y) ? '#' : '.');
			rows.add(sb.toString());
		}
		return rows;
	}

	@Test
	public void textInNormalFonts()
	{
		// LARGE_NORMAL breaks at the newline and again after 24 characters, so the split falls
		// after "Thank you for shopping h". SMALL_BOLD keeps all 28 characters on one row.
		assertEquals(-1, p.iAddData(Printer.Font.LARGE_NORMAL, "Receipt 42\nThank you for shopping here!"));
		assertEquals(-1, p.iAddData(Printer.Font.SMALL_BOLD, "Thank you for shopping here!"));
		assertEquals(-1, p.iStartPrinting(1));
		assertEquals(Arrays.asList("Receipt 42", "Thank you for shopping h", "ere!", "Thank you for shopping here!"), t.printer.paper);
	}

	@Test
	public void textIn180Font()
	{
		// 30 rows go as two frames, the second first; the paper, turned, reads r0 to r29.
		StringBuilder text = new StringBuilder("r0");
		for (int i = 1; i < 30; i++)
			text.append("\nr").append(i);
		assertEquals(-1, p.iAddData(Printer.Font.LARGE_NORMAL_180, text.toString()));
		assertEquals(-1, p.iStartPrinting(1));
		List<String> turned = new ArrayList<>(t.printer.paper);
		java.util.Collections.reverse(turned);
		assertEquals(30, turned.size());
		for (int i = 0; i < 30; i++)
			assertEquals("(180) r" + i, turned.get(i));
	}

	@Test
	public void binaryRows()
	{
		assertEquals(-1, p.iAddData(Printer.Font.SMALL_NORMAL, "ID 0042".getBytes()));
		assertEquals(-1, p.iStartPrinting(1));
		// The flush between the two jobs leaves the second print with only its own row.
		assertEquals(-1, p.iFlushBuf());
		assertEquals(-1, p.iAddData(Printer.Font.LARGE_BOLD_180, "ID 0043".getBytes()));
		assertEquals(-1, p.iStartPrinting(1));
		assertEquals(Arrays.asList("ID 0042", "(180) ID 0043"), t.printer.paper);
	}

	@Test
	public void barcode()
	{
		assertEquals(-1, p.iBarcodePrint(Printer.Barcode.CODE_128, "Ab-12"));
		assertEquals(Arrays.asList("barcode 96 Ab-12"), t.printer.paper);
	}

	@Test
	public void bitmapFromFileAndStream() throws Exception
	{
		File f = tmp.newFile("logo.bmp");
		Files.write(f.toPath(), logo());
		assertEquals(-1, p.iBmpPrint(f));
		assertEquals(-1, p.iBmpPrint(new ByteArrayInputStream(logo())));
		// Pixel data that starts past the 54 header bytes, after 12 bytes of colour masks
		byte[] masked = new byte[logo().length + 12];
		System.arraycopy(logo(), 0, masked, 0, 54);
		System.arraycopy(logo(), 54, masked, 66, logo().length - 54);
		// Raises the pixel-data offset at byte 10 from 54 to 66, where the pixels were copied.
		masked[10] = 66;
		assertEquals(-1, p.iBmpPrint(new ByteArrayInputStream(masked)));
		List<String> all = new ArrayList<>(logoRows());
		all.addAll(logoRows());
		all.addAll(logoRows());
		assertEquals(all, t.printer.paper);
	}

	@Test
	public void grayscale()
	{
		// Level 125 dithers each 3x3 block to the dots of thresholds 5..9.
		assertEquals(-1, p.iGrayscalePrint(new ByteArrayInputStream(bmp(384, 3, (x, y) -> 125))));
		// Each 3-column pattern repeats 128 times across the 384 dots, with 2 + 2 + 1 = 5 black
		// dots per 3x3 block.
		assertEquals(Arrays.asList("#.#".repeat(128), "##.".repeat(128), ".#.".repeat(128)), t.printer.paper);
	}

	@Test
	public void savedPackets() throws Exception
	{
		File f = tmp.newFile("logo.bmp");
		Files.write(f.toPath(), logo());
		byte[][] packets = p.bGetBmpPackets(f);
		assertEquals(-1, p.iGetReturnCode());
		// The 384 by 72 logo needs more than one packet.
		assertTrue(packets.length > 1);
		assertEquals(-1, p.iBmpPrint(packets));
		assertEquals(logoRows(), t.printer.paper);
		// A narrow image with padded rows: each row starts on a byte of its own
		Files.write(f.toPath(), bmp(10, 3, (x, y) -> x == y || x == 9 ? 0 : 255));
		t.printer.paper.clear();
		assertEquals(-1, p.iBmpPrint(p.bGetBmpPackets(f)));
		String white = ".".repeat(374);
		// Dots are black where x equals y on rows 0 to 2 and down column 9. The 10 dots are
		// followed by 374 white ones to fill the 384-dot row.
		assertEquals(Arrays.asList("#........#" + white, ".#.......#" + white, "..#......#" + white), t.printer.paper);
	}

	@Test
	public void tableAndUnicodeRows()
	{
		// 20 + 22 = 42 characters, expected back unchanged on one row.
		String row = String.format("%-20s%22s", "Item", "9.99");
		assertEquals(-1, p.iTablePrint(Printer.Font.SMALL_NORMAL, row.getBytes()));
		assertEquals(-1, p.iUnicodePrint("Gr\u00fc\u00dfe \u20ac".getBytes(StandardCharsets.UTF_8)));
		assertEquals(Arrays.asList(row, "Gr\u00fc\u00dfe \u20ac"), t.printer.paper);
	}

	@Test
	public void copiesAndFlush()
	{
		assertEquals(-1, p.iAddData(Printer.Font.LARGE_NORMAL, "copy"));
		// Three copies of the buffered row, then a flush, after which the next job prints only
		// "new".
		assertEquals(-1, p.iStartPrinting(3));
		assertEquals(-1, p.iFlushBuf());
		assertEquals(-1, p.iAddData(Printer.Font.LARGE_NORMAL, "new"));
		assertEquals(-1, p.iStartPrinting(1));
		assertEquals(Arrays.asList("copy", "copy", "copy", "new"), t.printer.paper);
	}

	@Test
	public void paperFeedTestPrintDiagnosticsReset()
	{
		t.printer.serialNumber = "PRN000777001";
		assertEquals(-1, p.iPaperFeed());
		assertEquals(-1, p.iTestPrint());
		assertEquals(-1, p.iDiagnostics());
		assertEquals(-1, p.iResetDevice());
		// Only the feed, as an empty row, and the test print, which carries the serial number and
		// firmware, reach the paper. Diagnostics and reset print nothing.
		assertEquals(Arrays.asList("", "TEST PRINT PRN000777001 " + t.printer.firmware), t.printer.paper);
	}

	@Test
	public void statusQueries()
	{
		t.printer.battery = 64;
		assertEquals(64, p.iGetBatteryStatus());
		t.printer.battery = 100;
		assertEquals(100, p.iGetBatteryStatus());
		t.printer.peripherals = 0x35;
		assertEquals(0x35, p.iIdentifyPeripherals());
		t.printer.serialNumber = "PRN000777001";
		assertEquals("PRN000777001 ", p.sGetSerialNumber());
		assertEquals(-1, p.iGetReturnCode());
		t.printer.firmware = "FW2.10.07";
		assertEquals("FW2.10.07", p.sGetFirmwareNumber());
		assertEquals(-1, p.iGetReturnCode());
	}

	@Test
	public void errorPaths() throws Exception
	{
		// A 30-byte table row in LARGE_NORMAL, wider than the 24 characters that font held above,
		// is refused with -3.
		assertEquals(-3, p.iTablePrint(Printer.Font.LARGE_NORMAL, new byte[30]));
		// "12A4" holds a letter and is refused for EAN13.
		assertEquals(Printer.CHARACTER_NOT_SUPPORTED, p.iBarcodePrint(Printer.Barcode.EAN13_STANDARD, "12A4"));
		assertEquals(Printer.NO_DATA, p.iStartPrinting(1));
		// A Printer on a demo licence refuses the barcode, and like the other failures here it
		// leaves the paper empty.
		assertEquals(Setup.DEMO_VERSION, new Printer(Licence.demo(), t.output, t.input).iBarcodePrint(Printer.Barcode.CODE_128, "Ab"));
		assertTrue(t.printer.paper.isEmpty());
	}
}
