/*
 * Checks that starting MainActivity under AppHost brings up Capacitor's bridge with each of the
 * app's six plugins registered under its plugin id, by comparing the class of the instance that
 * getPlugin returns for each id.
 */
package com.alnedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startRegistersEveryPluginOnTheBridge() throws Exception {
		Bridge bridge = AppHost.start().activity.getBridge();

		// Per the message, a null bridge means the activity fell back to its no_webview layout
		// instead of the WebView.
		assertNotNull("the bridge came up, not the no_webview fallback", bridge);
		assertEquals(ApkInstallerPlugin.class, bridge.getPlugin("ApkInstaller").getInstance().getClass());
		assertEquals(ChatSoundPlugin.class, bridge.getPlugin("ChatSound").getInstance().getClass());
		assertEquals(FileSaverPlugin.class, bridge.getPlugin("FileSaver").getInstance().getClass());
		assertEquals(NotificationSoundPlugin.class, bridge.getPlugin("NotificationSound").getInstance().getClass());
		assertEquals(WindowChromePlugin.class, bridge.getPlugin("WindowChrome").getInstance().getClass());
		assertEquals(WindowInsetsPlugin.class, bridge.getPlugin("WindowInsets").getInstance().getClass());
	}
}
