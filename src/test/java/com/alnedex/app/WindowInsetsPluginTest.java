/*
 * Tests the WindowInsets plugin at xxhdpi, which is density 3. It checks the safe-area CSS
 * variables the plugin evaluates in the WebView, the keyboard height that getState reports, and
 * the zero safe area sent on page commit when MANAGED is false. Insets are driven through the
 * decor view's InsetsController, and results are read from AppHost.SCRIPTS or from the getState
 * answer.
 */
package com.alnedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.WindowInsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class WindowInsetsPluginTest {

	@Test
	public void startPublishesTheSafeAreaInCssPixels() throws Exception {
		AppHost.start();

		// The safe-area script is the last one evaluated during start.
		String css = AppHost.SCRIPTS.get(AppHost.SCRIPTS.size() - 1);
		// Status bar 24 dp and navigation bar 48 dp, at density 3.
		assertTrue(css, css.contains("'--safe-area-inset-top', '24px'"));
		assertTrue(css, css.contains("'--safe-area-inset-right', '0px'"));
		assertTrue(css, css.contains("'--safe-area-inset-bottom', '48px'"));
		assertTrue(css, css.contains("'--safe-area-inset-left', '0px'"));
	}

	@Test
	public void getStateReportsTheKeyboardHeight() throws Exception {
		AppHost host = AppHost.start();
		JSONObject state = host.call("WindowInsets", "getState", "{}").getJSONObject("data");
		assertTrue(state.getBoolean("managed"));
		assertEquals(0, state.getInt("keyboardHeight"));

		// The keyboard covers the lowest 900 px of the window, over a WebView that fills it.
		View decor = host.activity.getWindow().getDecorView();
		InsetsController controller = decor.getViewRootImpl().getInsetsController();
		// Copies the controller's current state, adds a visible IME source over the bottom 900 px,
		// and feeds it back as if the system had sent it.
		InsetsState insets = new InsetsState(controller.getState(), true);
		insets.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
			.setFrame(0, decor.getHeight() - 900, decor.getWidth(), decor.getHeight()).setVisible(true);
		controller.onStateChanged(insets);
		host.idle();

		// 900 physical pixels at density 3 is 300 CSS pixels.
		assertEquals(300, host.call("WindowInsets", "getState", "{}").getJSONObject("data").getInt("keyboardHeight"));
	}

	@Test
	@Config(instrumentedPackages = "com.alnedex.app.WindowInsetsPlugin")
	public void belowAndroid11EachPageThatCommitsGetsZeroSafeArea() throws Exception {
		// Instrumented, the plugin's fields are no longer final; this config has a sandbox of its own.
		ReflectionHelpers.setStaticField(WindowInsetsPlugin.class, "MANAGED", false);
		try {
			AppHost host = AppHost.start();
			// Clearing drops the scripts from start, so the check sees only what
			// onPageCommitVisible produced.
			AppHost.SCRIPTS.clear();
			shadowOf(host.webView).getWebViewClient().onPageCommitVisible(host.webView, "https://localhost/");
			host.idle();

			assertTrue(AppHost.SCRIPTS.toString(),
				AppHost.SCRIPTS.stream().anyMatch(script -> script.contains("'--safe-area-inset-bottom', '0px'")));
		} finally {
			// Restores MANAGED even when an assertion fails.
			ReflectionHelpers.setStaticField(WindowInsetsPlugin.class, "MANAGED", true);
		}
	}
}
