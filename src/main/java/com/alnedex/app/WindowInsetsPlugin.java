package com.alnedex.app;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "WindowInsets")
public class WindowInsetsPlugin extends Plugin {

    /** Android 11+: insets are measured from the window and published to the page. */
    private static final boolean MANAGED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

    /** Virtual-keyboard height in CSS px, updated on the main thread. */
    private volatile int keyboardDp = 0;

    @Override
    public void load() {
        super.load();
        // Install on the main thread once the bridge is available.
        getBridge().executeOnMainThread(this::install);
    }

    private void install() {
        if (getActivity() == null || getActivity().getWindow() == null) return;
        final Window window = getActivity().getWindow();
        final View decor = window.getDecorView();

        if (!MANAGED) {
            // Older devices get zero-valued CSS variables, set again on each page that becomes visible.
            injectSafeAreaCss(0, 0, 0, 0);
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                    injectSafeAreaCss(0, 0, 0, 0);
                }
            });
            // No listener is installed, so getState always reports keyboardHeight 0 here.
            return;
        }

        // Below SDK 35, let the content draw behind the system bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        }

        ViewCompat.setOnApplyWindowInsetsListener(decor, (v, insets) -> {
            publish();
            // Returning the default dispatch keeps the insets flowing to child views.
            return ViewCompat.onApplyWindowInsets(v, insets);
        });

        // Re-publish once the page becomes visible.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                getBridge().executeOnMainThread(WindowInsetsPlugin.this::publish);
            }
        });

        // Forces a first dispatch so values are published without waiting for an inset change.
        ViewCompat.requestApplyInsets(decor);
    }

    private void publish() {
        if (getActivity() == null || getActivity().getWindow() == null || getBridge() == null) return;
        final View decor = getActivity().getWindow().getDecorView();
        final WebView webView = getBridge().getWebView();
        if (webView == null) return;
        final WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
        if (insets == null) return;

        // Views + window insets are in physical px; the WebView reports CSS px.
        float density = getActivity().getResources().getDisplayMetrics().density;

        // The IME is left out of this mask, so the bottom safe area does not grow while the
        // keyboard is open.
        Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        int bottomSafe = dp(bars.bottom, density);

        final int top = dp(bars.top, density);
        final int right = dp(bars.right, density);
        final int left = dp(bars.left, density);
        injectSafeAreaCss(top, right, bottomSafe, left);

        // Keyboard height: how far the WebView's bottom edge reaches below the top of the IME.
        int[] location = new int[2];
        webView.getLocationInWindow(location);
        int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        // Example: decor height 2400, IME bottom 900, WebView at top 0 with height 2400 gives 2400
        // - (2400 - 900) = 900 px. Zero when the WebView already ends above the keyboard, e.g.
        // when the window resizes for the IME.
        int kb = Math.max(0, location[1] + webView.getHeight() - (decor.getHeight() - imeBottom));
        // Rounded here but truncated in dp(); with density 2.75, 900 px becomes 327.
        keyboardDp = Math.round(kb / density);
    }

    @PluginMethod
    public void getState(PluginCall call) {
        JSObject r = new JSObject();
        r.put("managed", MANAGED);
        // Stays 0 until publish() has run at least once.
        r.put("keyboardHeight", keyboardDp);
        call.resolve(r);
    }

    private void injectSafeAreaCss(int top, int right, int bottom, int left) {
        getBridge().executeOnMainThread(() -> {
            if (getBridge() == null || getBridge().getWebView() == null) return;
            // Locale.US keeps %d in ASCII digits, which CSS needs.
            String js = String.format(Locale.US,
                    "try {"
                            + "document.documentElement.style.setProperty('--safe-area-inset-top', '%dpx');"
                            + "document.documentElement.style.setProperty('--safe-area-inset-right', '%dpx');"
                            + "document.documentElement.style.setProperty('--safe-area-inset-bottom', '%dpx');"
                            + "document.documentElement.style.setProperty('--safe-area-inset-left', '%dpx');"
                            + "} catch (e) { console.error('WindowInsets: ' + e); }",
                    top, right, bottom, left);
            getBridge().getWebView().evaluateJavascript(js, null);
        });
    }

    /** Window insets are in physical px; the WebView reports CSS px. */
    private static int dp(int px, float density) {
        // Truncates toward zero: 130 px at density 2.75 gives 47, not 48.
        return (int) (px / density);
    }
}
