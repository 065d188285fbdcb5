package com.alnedex.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WindowChrome")
public class WindowChromePlugin extends Plugin {

	private static final String PREFS_FILE = "CapacitorStorage";
	private static final String THEME_KEY = "theme";
	private static final String DEFAULT_THEME = "dark";

	private volatile Integer currentColor = null;

	@Override
	public void load() {
		super.load();

		// Paint the stored theme's colour before the web layer sets one.
		apply(colorForStoredTheme());
	}

	@PluginMethod
	public void setBarsColor(PluginCall call) {
		String requested = call.getString("color");
		if (requested == null) {
			call.reject("setBarsColor needs a color", "BAD_REQUEST");
			return;
		}

		final int color;
		try {
			color = Color.parseColor(requested);
		} catch (IllegalArgumentException e) {
			call.reject("Unrecognised color: " + requested, "BAD_REQUEST");
			return;
		}

		apply(color);
		call.resolve();
	}

	/**
	 * Re-applies the current colour to the decor view after a configuration change.
	 */
	@Override
	protected void handleOnConfigurationChanged(Configuration newConfig) {
		super.handleOnConfigurationChanged(newConfig);

		final Integer color = currentColor;
		if (color == null) {
			return;
		}

		final View decorView = decorView();
		if (decorView == null) {
			return;
		}

		decorView.post(() -> decorView.setBackgroundColor(color));
	}

	private void apply(int color) {
		currentColor = color;

		// Window changes belong to the UI thread.
		getBridge().executeOnMainThread(() -> {
			if (getActivity() == null || getActivity().getWindow() == null) {
				return;
			}

			// Stop the system drawing its own contrast scrim behind the navigation bar.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				getActivity().getWindow().setNavigationBarContrastEnforced(false);
			}

			// Paint the decor view, which shows behind the system bars.
			getActivity()
				.getWindow()
				.getDecorView()
				.setBackgroundColor(color);
		});
	}

	private View decorView() {
		if (getActivity() == null || getActivity().getWindow() == null) {
			return null;
		}
		return getActivity().getWindow().getDecorView();
	}

	/**
	 * Unknown values fall back to dark, and "system" follows the current night mode.
	 */
	private int colorForStoredTheme() {
		String stored = getContext()
			.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
			.getString(THEME_KEY, DEFAULT_THEME);

		boolean dark = !"light".equals(stored);
		if ("system".equals(stored)) {
			int nightMode =
				getContext().getResources().getConfiguration().uiMode &
				Configuration.UI_MODE_NIGHT_MASK;
			dark = nightMode == Configuration.UI_MODE_NIGHT_YES;
		}

		return getContext().getColor(dark ? R.color.systemBarsDark : R.color.systemBarsLight);
	}
}
