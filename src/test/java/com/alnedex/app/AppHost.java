package com.alnedex.app;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.alnedex.stubs.MediaStoreProvider;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Android's and the web page's part around MainActivity under Robolectric, for the start and the
 * tests: builds the activity on a device with a WebView and the stand-ins of stubs/, posts the
 * page's messages to the bridge and collects what the app evaluates in the WebView and starts.
 */
public final class AppHost {

	/** Every script the app evaluates in a WebView, in order. */
	static final List<String> SCRIPTS = new ArrayList<>();

	/** What the user does on the "install unknown apps" screen; null leaves it open. */
	Boolean allowInstallSources;

	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final WebView webView;
	final List<Intent> started = new ArrayList<>();
	private int nextCallbackId = 1;

	private AppHost(ActivityController<MainActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
		this.webView = activity.getBridge().getWebView();
	}

	/** Starts MainActivity as Android does, on a device with status and navigation bars and the media store stand-in. */
	static AppHost start() throws ReflectiveOperationException {
		SCRIPTS.clear();
		// Robolectric's system UI (package-private in 4.18.1) starts without bars.
		Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
		Field statusBar = systemUi.getField("STANDARD_STATUS_BAR");
		Field navigationBar = systemUi.getField("THREE_BUTTON_NAVIGATION");
		Method forDefaultDisplay = systemUi.getMethod("systemUiForDefaultDisplay");
		Method setBehavior = systemUi.getMethod("setBehavior", statusBar.getType(), navigationBar.getType());
		AccessibleObject.setAccessible(new AccessibleObject[] { statusBar, navigationBar, forDefaultDisplay, setBehavior }, true);
		setBehavior.invoke(forDefaultDisplay.invoke(null), statusBar.get(null), navigationBar.get(null));
		// FileProvider keeps each authority's roots for the process; each test has a data folder of its own.
		Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
		fileProviderRoots.setAccessible(true);
		((Map<?, ?>) fileProviderRoots.get(null)).clear();
		PackageInfo webViewPackage = new PackageInfo();
		webViewPackage.packageName = "com.google.android.webview";
		webViewPackage.versionName = "137.0.7151.89";
		ShadowWebView.setCurrentWebViewPackage(webViewPackage);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		AppHost host = new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
		host.idle();
		return host;
	}

	/** Posts one message as the page does, and returns the bridge's answer to it. */
	JSONObject post(String message) throws JSONException, InterruptedException {
		String answerOf = "\"callbackId\":\"" + new JSONObject(message).getString("callbackId") + "\"";
		int from = SCRIPTS.size();
		((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			idle();
			for (String script : SCRIPTS.subList(from, SCRIPTS.size())) {
				if (script.startsWith("window.Capacitor.fromNative(") && script.contains(answerOf)) {
					return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
				}
			}
		}
		throw new AssertionError("No answer to " + message);
	}

	/** Calls a plugin method with the options given as JSON, and returns the answer. */
	JSONObject call(String plugin, String method, String options) throws JSONException, InterruptedException {
		return post(new JSONObject().put("type", "message").put("callbackId", Integer.toString(nextCallbackId++))
			.put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options)).toString());
	}

	/** The error code of a rejected call's answer. */
	static String errorCode(JSONObject answer) throws JSONException {
		return answer.getJSONObject("error").getString("code");
	}

	/** Runs the main looper, collecting started Intents and playing the user on the install-sources screen. */
	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		collectStarted();
		IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
		if (request != null && allowInstallSources != null
			&& Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(request.intent.getAction())) {
			shadowOf(activity).getNextStartedActivityForResult();
			shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowInstallSources);
			shadowOf(activity).receiveResult(request.intent, allowInstallSources ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
			shadowOf(Looper.getMainLooper()).idle();
			collectStarted();
		}
	}

	private void collectStarted() {
		int at = started.size();
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			// Robolectric hands out the latest first.
			started.add(at, intent);
		}
	}

	/** Records every script evaluated in a WebView, and gives it the frame its parent lays out. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {

		@RealObject
		private WebView realObject;

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			return reflector(ViewFrame.class, realObject).setFrame(left, top, right, bottom);
		}

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			SCRIPTS.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	@ForType(View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
