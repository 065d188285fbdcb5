/*
 * Registers the app's native plugins with the Capacitor bridge when the main activity starts.
 */
package com.alnedex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		registerPlugin(ApkInstallerPlugin.class);
		registerPlugin(ChatSoundPlugin.class);
		registerPlugin(FileSaverPlugin.class);
		registerPlugin(NotificationSoundPlugin.class);
		registerPlugin(WindowChromePlugin.class);
		registerPlugin(WindowInsetsPlugin.class);
		// Registration comes first because the bridge is built during super.onCreate.
		super.onCreate(savedInstanceState);
	}
}
