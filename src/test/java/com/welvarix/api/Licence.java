package com.welvarix.api;

/** Setups for tests that begin behind the licence check, through Setup's package-private setters. */
public class Licence
{
	/** A Setup as a full licence leaves it. */
	public static Setup full()
	{
		Setup s = new Setup();
		s.setDemoMode(true);
		s.setFullMode(true);
		s.setMode(Setup.LicenseMode.FULL_VERSION);
		return s;
	}

	/** A Setup as Setup leaves it without a valid licence: demo mode. */
	public static Setup demo()
	{
		Setup s = new Setup();
		s.setDemoMode(true);
		return s;
	}
}
