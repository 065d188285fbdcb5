package com.alnedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class WindowInsetsPluginTest {

	@Test
	public void startPublishesTheSafeAreaInCssPixels() throws Exception {
		AppHost.start();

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
		InsetsState insets = new InsetsState(controller.getState(), true);
		insets.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
			.setFrame(0, decor.getHeight() - 900, decor.getWidth(), decor.getHeight()).setVisible(true);
		controller.onStateChanged(insets);
		host.idle();

		assertEquals(300, host.call("WindowInsets", "getState", "{}").getJSONObject("data").getInt("keyboardHeight"));
	}
}
