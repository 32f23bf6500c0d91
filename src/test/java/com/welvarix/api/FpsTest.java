package com.welvarix.api;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Finger;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class FpsTest
{
	private static final Fps.Template FMR = Fps.Template.ISO_19794_02_FMR;
	/**
	 * Passed to Finger.template and expected as the first byte of the scanner command for this
	 * template type.
	 */
	private static final int FMR_CODE = 6;

	private Terminal t;
	private Fps fps;
	private Finger finger;

	@Before
	public void setUp() throws Exception
	{
		Setup s = Licence.full();
		t = Terminal.reset();
		t.scanner.setFinger("right-index");
		finger = t.scanner.getFinger();
		fps = new Fps(s, t.output, t.input);
	}

	@Test
	public void captureAndVerifyTemplate()
	{
		byte[] template = fps.bCaptureTemplate(10, false, FMR);
		assertArrayEquals(finger.template(FMR_CODE), template);
		assertEquals(-1, fps.iGetReturnCode());
		// The first recorded command holds the format code, the first capture argument 10, then
		// two zero bytes.
		assertArrayEquals(new byte[] { FMR_CODE, 10, 0, 0 }, t.scanner.commands.get(0));
		assertEquals(-1, fps.iVerifyTemplate(10, false, FMR, template));
		t.scanner.setFinger("left-thumb");
		assertEquals(Fps.AUTHENTICATION_FAILED, fps.iVerifyTemplate(10, false, FMR, template));
	}

	@Test
	public void verifyManyAndMatch()
	{
		byte[][] templates = { new Finger("left-thumb").template(FMR_CODE), new Finger("left-index").template(FMR_CODE),
				finger.template(FMR_CODE) };
		// Returns the index of the template that matches the scanned finger, here 2.
		assertEquals(2, fps.iVerifyManyTemplates(10, false, FMR, 3, templates));
		// Matching with no capture returns the index of the given template within the list.
		assertEquals(1, fps.iVerifyMatchTemplates(FMR, 3, templates[1], templates));
		// A template that is absent from the list fails.
		assertEquals(Fps.AUTHENTICATION_FAILED, fps.iVerifyMatchTemplates(FMR, 2, templates[2], new byte[][] { templates[0], templates[1] }));
	}

	@Test
	public void serialNumber()
	{
		t.scanner.serial = "FPS-7731";
		assertEquals("FPS-7731", fps.sReadFpsSerialNumber());
		assertEquals(-1, fps.iGetReturnCode());
	}

	@Test
	public void asynchronousEvents() throws Exception
	{
		List<Integer> seen = new CopyOnWriteArrayList<>();
		// Polls the status every 5 ms while capture runs and records each value only when it
		// changes.
		Thread watcher = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted())
			{
				int e = fps.iGetAsyncData();
				if (seen.isEmpty() || seen.get(seen.size() - 1) != e)
					seen.add(e);
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException x)
				{
					return;
				}
			}
		});
		watcher.start();
		byte[] template = fps.bCaptureTemplate(10, true, FMR);
		watcher.interrupt();
		watcher.join();
		assertArrayEquals(finger.template(FMR_CODE), template);
		assertTrue(seen.toString(), seen.contains(Fps.FINGER_OK));
		// After capture the last status can still be read as remove-finger.
		assertEquals(Fps.REMOVE_FINGER, fps.iGetAsyncData());
		t.scanner.setFinger("left-thumb");
		assertEquals(Fps.AUTHENTICATION_FAILED, fps.iVerifyTemplate(10, true, FMR, template));
	}

	@Test
	public void errors()
	{
		// Timeouts of -1 and 3601, and a count of 2 with one template, each give -3 before any
		// command reaches the scanner.
		assertNull(fps.bCaptureTemplate(-1, false, FMR));
		assertEquals(-3, fps.iGetReturnCode());
		assertNull(fps.bCaptureImage(3601, false, FMR, Fps.ImageData.COMPRESSED));
		assertEquals(-3, fps.iGetReturnCode());
		assertEquals(-3, fps.iVerifyManyTemplates(10, false, FMR, 2, new byte[][] { finger.template(FMR_CODE) }));
		assertTrue(t.scanner.commands.isEmpty());
		// With no finger the capture ends in a detection timeout.
		t.scanner.setFinger(null);
		assertNull(fps.bCaptureTemplate(10, false, FMR));
		assertEquals(Fps.FINGER_DETECTION_TIMEOUT, fps.iGetReturnCode());
	}

	@Test
	public void compressedImage()
	{
		byte[] image = fps.bCaptureImage(10, false, FMR, Fps.ImageData.COMPRESSED);
		assertEquals(-1, fps.iGetReturnCode());
		// Image capture also keeps the template, which can be read back afterwards.
		assertArrayEquals(finger.template(FMR_CODE), fps.bGetImageTemplate());
		byte[] raw = FpsImageAPI.bGetUncompressedRawData(image);
		assertEquals("000A90010001F401F4012C08", HexString.bufferToHex(raw, 0, 12));
		// The compressed image must decode to within one grey level of each of the finger's
		// pixels.
		byte[] pixels = finger.image();
		for (int i = 0; i < pixels.length; i++)
			assertTrue("pixel " + i, Math.abs((pixels[i] & 0xFF) - (raw[12 + i] & 0xFF)) <= 1);
	}

	@Test
	public void wsqImage()
	{
		byte[] image = fps.bCaptureImage(10, false, FMR, Fps.ImageData.WSQ);
		assertEquals(-1, fps.iGetReturnCode());
		byte[] raw = FpsImageAPI.bConvertWsq2Raw(image);
		byte[] pixels = finger.image();
		long lDiff = 0;
		for (int i = 0; i < pixels.length; i++)
			lDiff += Math.abs((pixels[i] & 0xFF) - (raw[12 + i] & 0xFF));
		// WSQ can lose more detail, so only the mean difference must stay under 3.
		assertTrue("mean difference " + lDiff / pixels.length, lDiff < 3L * pixels.length);
	}
}
