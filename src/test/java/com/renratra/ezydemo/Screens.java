package com.renratra.ezydemo;

import com.welvarix.api.Licence;

import standin.EzyDemoHost;

/** Opens an API screen as a user does, linked to the stand-in terminal, behind the licence check. */
class Screens
{
	static void open(EzyDemoHost app, String row)
	{
		app.start();
		app.tap("OK", "[1]Connect Device", "EZY-STANDIN", "OK");
		Act_MainEzyDemoApp.impressSetUp = Licence.full();
		app.tap(row);
	}
}
