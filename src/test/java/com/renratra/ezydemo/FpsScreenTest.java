/*
 * Runs the fingerprint screen end to end: capture, verify against the captured template, then the
 * compressed and uncompressed images, each checked as a visible 256 by 400 bitmap. A second test
 * covers a capture that times out, verify with no template and a lost connection.
 */
package com.renratra.ezydemo;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.renratra.bluetooth.BluetoothComm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EzyDemoHost;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class FpsScreenTest
{
	private final EzyDemoHost app = new EzyDemoHost();

	/**
	 * Both image rows must put a bitmap of the same 256 by 400 size in the capture view.
	 */
	private void expectImage()
	{
		ImageView img = app.screen().findViewById(R.id.captureimge);
		assertEquals(View.VISIBLE, img.getVisibility());
		android.graphics.Bitmap bmp = ((BitmapDrawable) img.getDrawable()).getBitmap();
		assertEquals("256x400", bmp.getWidth() + "x" + bmp.getHeight());
	}

	@Test
	public void captureVerifyAndImages()
	{
		Screens.open(app, "[2]FPS");
		app.tap("[1]Capture Finger");
		app.expect("Capture finger success");
		app.tap("OK", "[2]Verify Finger");
		app.expect("Captured template verification is success");
		app.tap("OK", "[3]Image Compressed");
		app.expect("Get Compressed Image  Success");
		expectImage();
		app.tap("OK", "[4]Image uncompressed");
		app.expect("Get UnCompressed Image Success");
		expectImage();
	}

	@Test
	public void verifyBeforeCaptureAndNoConnection()
	{
		Screens.open(app, "[2]FPS");
		Terminal.get().scanner.setFinger("");
		app.tap("[1]Capture Finger");
		app.expect("Capture finger time out");
		// The capture timed out, so no template is held and verify asks for a capture first.
		app.tap("OK", "[2]Verify Finger");
		app.expect("Please capture finger and then verify");
		// After the link is dropped and the screen reopened, capture reports the missing device.
		BluetoothComm.closeConn();
		app.tap("OK");
		app.back();
		app.tap("[2]FPS", "[1]Capture Finger");
		app.expect("Device not connected");
	}
}
