/*
 * Tests the WindowChrome plugin by reading the ColorDrawable on the activity's decor view.
 * setBarsColor paints a parsed color, the "theme" value in CapacitorStorage preferences picks the
 * color at start, and a configuration change keeps the last color set. startWithTheme writes the
 * preference before AppHost.start, because the stored theme is only read while the activity
 * starts.
 */
package com.alnedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WindowChromePluginTest {

	private static int decorColor(AppHost host) {
		// Casting assumes the decor background is a ColorDrawable, which the plugin's painting
		// must leave in place.
		return ((ColorDrawable) host.activity.getWindow().getDecorView().getBackground()).getColor();
	}

	private static AppHost startWithTheme(String theme) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
			.edit().putString("theme", theme).commit();
		return AppHost.start();
	}

	@Test
	public void setBarsColorPaintsTheDecorView() throws Exception {
		AppHost host = AppHost.start();

		assertTrue(host.call("WindowChrome", "setBarsColor", "{\"color\":\"#112233\"}").getBoolean("success"));
		// "#112233" gives the opaque color 0xFF112233, with full alpha added.
		assertEquals(0xFF112233, decorColor(host));
	}

	@Test
	public void setBarsColorRejectsMissingAndUnparsableColors() throws Exception {
		AppHost host = AppHost.start();

		assertEquals("BAD_REQUEST", AppHost.errorCode(host.call("WindowChrome", "setBarsColor", "{}")));
		assertEquals("BAD_REQUEST",
			AppHost.errorCode(host.call("WindowChrome", "setBarsColor", "{\"color\":\"teal-ish\"}")));
	}

	@Test
	public void startPaintsTheStoredTheme() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(context.getColor(R.color.systemBarsLight), decorColor(startWithTheme("light")));
		assertEquals(context.getColor(R.color.systemBarsDark), decorColor(startWithTheme("dark")));
		// A theme that is neither light nor system, such as "sepia", gets the dark color.
		assertEquals(context.getColor(R.color.systemBarsDark), decorColor(startWithTheme("sepia")));
	}

	@Test
	@Config(qualifiers = "night")
	public void systemThemeFollowsNightMode() throws Exception {
		// Under the night qualifier, "system" follows night mode and gives the dark color.
		assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.systemBarsDark), decorColor(startWithTheme("system")));
	}

	@Test
	public void configurationChangeRepaintsTheCurrentColor() throws Exception {
		AppHost host = AppHost.start();
		host.call("WindowChrome", "setBarsColor", "{\"color\":\"#112233\"}");

		Configuration night = new Configuration(host.activity.getResources().getConfiguration());
		// Switching to night mode must not replace the color that setBarsColor set with the theme
		// color.
		night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
		host.controller.configurationChange(night);
		// Runs the work posted by the configuration change before the color is read.
		host.idle();

		assertEquals(0xFF112233, decorColor(host));
	}
}
