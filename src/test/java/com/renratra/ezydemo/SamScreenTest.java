package com.renratra.ezydemo;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EzyDemoHost;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class SamScreenTest
{
	@Test
	public void powerUpApduStatusPowerDown()
	{
		EzyDemoHost app = new EzyDemoHost();
		Screens.open(app, "[4]SAM");
		app.tap("[1]Power Up");
		app.expect("SamCard Powerup Success");
		assertTrue(Terminal.get().sam.isPowered());
		// a second power up finds the card present and opens the APDU dialog
		app.tap("OK", "[1]Power Up", "Send APDU");
		// Both select commands must answer 9000, each shown on its own line after its label.
		app.expect("Select MF :\n9000\nSelect DF 7000 :\n9000");
		app.back();
		app.tap("OK", "[2]Card Status");
		app.expect("Sam Card is present");
		app.tap("OK", "[3]Power Down");
		app.expect("Power down success");
		assertFalse(Terminal.get().sam.isPowered());
	}
}
