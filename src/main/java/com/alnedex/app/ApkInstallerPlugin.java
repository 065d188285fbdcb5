package com.alnedex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Hands a release build to Android's package installer.
 *
 * Two entry points: install() takes a file that is already on disk,
 * installFromUrl() takes a URL and does the download itself.
 *
 * Resolving does NOT mean the update happened - the installer is a separate
 * process we never hear back from, and the user can cancel it.
 */
@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {

    private static final String APK_MIME = "application/vnd.android.package-archive";

    // Cache subdirectory that downloads are written to.
    private static final String UPDATES_DIR = "updates";

    @PluginMethod
    public void install(PluginCall call) {
        if (call.getString("uri") == null) {
            call.reject("install needs a uri", "BAD_REQUEST");
            return;
        }

        requestThenProceed(call);
    }

    @PluginMethod
    public void installFromUrl(PluginCall call) {
        if (call.getString("url") == null || call.getString("fileName") == null) {
            call.reject("installFromUrl needs a url and a fileName", "BAD_REQUEST");
            return;
        }

        requestThenProceed(call);
    }

    private void requestThenProceed(PluginCall call) {
        // Android 8.0 gates installing on a per-app "allow from this source"
        // grant. The grant lives in system Settings, so that is where we have
        // to send the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getContext().getPackageManager().canRequestPackageInstalls()) {
            Intent grantUnknownSources = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName()));

            try {
                startActivityForResult(call, grantUnknownSources, "unknownSourcesResult");
            } catch (ActivityNotFoundException e) {
                // No Settings screen to send them to, so fail now instead of
                // leaving the caller parked.
                call.reject(
                        "This device does not allow installing apps from AlneDex",
                        "INSTALL_SOURCE_DENIED",
                        e
                );
            }

            return;
        }

        proceed(call);
    }

    @ActivityCallback
    private void unknownSourcesResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            // The saved call was lost, so there is nobody left to tell.
            return;
        }

        if (!getContext().getPackageManager().canRequestPackageInstalls()) {
            call.reject(
                    "Installing apps from AlneDex is still turned off",
                    "INSTALL_SOURCE_DENIED"
            );
            return;
        }

        proceed(call);
    }

    /**
     * Downloading is blocking IO, so it runs on its own thread; a file that is
     * already on disk is launched straight away.
     */
    private void proceed(PluginCall call) {
        if (!"installFromUrl".equals(call.getMethodName())) {
            launch(call, cachedFile(call));
            return;
        }

        new Thread(() -> downloadThenLaunch(call)).start();
    }

    private void downloadThenLaunch(PluginCall call) {
        File dir = new File(getContext().getCacheDir(), UPDATES_DIR);

        // Old packages accumulate otherwise; wiping first keeps that to one
        // download.
        File[] stale = dir.listFiles();
        if (stale != null) {
            for (File old : stale) {
                old.delete();
            }
        }

        if (!dir.isDirectory() && !dir.mkdirs()) {
            call.reject("Could not create " + dir, "DOWNLOAD_FAILED");
            return;
        }

        File file = new File(dir, call.getString("fileName"));

        if (!isInside(dir, file)) {
            call.reject("fileName must name a file inside the update cache", "BAD_REQUEST");
            return;
        }

        // Written to a partial name and renamed, so an interrupted download can
        // never be mistaken for a whole package.
        File partial = new File(dir, file.getName() + ".part");

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(call.getString("url")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                call.reject("HTTP " + code, "DOWNLOAD_FAILED");
                return;
            }

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65536];

                for (int read; (read = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, read);
                }
            }

            if (!partial.renameTo(file)) {
                call.reject("Could not finish writing " + file, "DOWNLOAD_FAILED");
                return;
            }
        } catch (IOException e) {
            partial.delete();
            call.reject("Download failed: " + e.getMessage(), "DOWNLOAD_FAILED", e);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Starting the installer activity happens on the main thread.
        getBridge().executeOnMainThread(() -> launch(call, file));
    }

    private static boolean isInside(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private File cachedFile(PluginCall call) {
        String uri = call.getString("uri");
        Uri parsed = Uri.parse(uri);

        // Accept a bare path as well as a file:// URI.
        return parsed.getScheme() == null ? new File(uri) : new File(parsed.getPath());
    }

    private void launch(PluginCall call, File file) {
        if (!file.exists()) {
            call.reject("The downloaded file is gone", "NOT_FOUND");
            return;
        }

        Uri uri;

        try {
            uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    file
            );
        } catch (IllegalArgumentException e) {
            call.reject(
                    "The install cache is not shareable: " + e.getMessage(),
                    "PROVIDER_MISCONFIGURED",
                    e
            );
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME);

        // The installer runs in another process and needs read access to this
        // file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("No activity to install from", "INSTALL_FAILED");
            return;
        }

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            call.reject("This device has no package installer", "NO_INSTALLER", e);
            return;
        }

        call.resolve();
    }
}
