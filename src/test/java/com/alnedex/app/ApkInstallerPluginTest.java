/*
 * Tests the ApkInstaller plugin through bridge calls that AppHost posts. install hands a cached
 * APK to the package installer as a FileProvider content Uri, and installFromUrl first downloads
 * the APK from a local HTTP server. setUp gives each test a fresh AppHost and server, and tearDown
 * stops the server. Whether the device allows installs is set on Robolectric's package manager
 * shadow before each call, and the Intents the app starts are read from host.started in the order
 * they were started.
 */
package com.alnedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerPluginTest {

	/**
	 * The only APK content the tests use; the server sends it and cached files hold it, so
	 * downloads are compared with it byte for byte.
	 */
	private static final byte[] APK = { 'P', 'K', 3, 4, 1, 2, 3 };

	private AppHost host;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		host = AppHost.start();
		// Port 0 lets the system pick a free port, which the tests read back through
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
			// Only /app.apk is served. Any other path gets 404 with length -1, which means no
			// body, and installFromUrl must report this as DOWNLOAD_FAILED.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(found ? APK : new byte[0]);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Stopping with no delay frees the port, so the next test's server can start at once.
		server.stop(0);
	}

	/**
	 * Sets canRequestPackageInstalls, which decides whether the plugin asks for the
	 * install-sources grant before it starts the installer.
	 */
	private void allowInstalls(boolean allowed) {
		shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
	}

	/**
	 * Writes APK under the cache folder and creates parent folders as needed, so "updates/old.apk"
	 * also creates updates/.
	 */
	private File cached(String name) throws Exception {
		File file = new File(host.activity.getCacheDir(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), APK);
		return file;
	}

	private void assertInstallerStarted(Intent intent, String cachePath) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals("content://com.alnedex.app.fileprovider/cache/" + cachePath, intent.getData().toString());
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void installHandsAFileOnDiskToThePackageInstaller() throws Exception {
		allowInstalls(true);
		File apk = cached("app.apk");

		assertTrue(host.call("ApkInstaller", "install", new JSONObject().put("uri", apk.getPath()).toString()).getBoolean("success"));
		assertTrue(host.call("ApkInstaller", "install", new JSONObject().put("uri", "file://" + apk.getPath()).toString())
			.getBoolean("success"));

		assertEquals(2, host.started.size());
		assertInstallerStarted(host.started.get(0), "app.apk");
		assertInstallerStarted(host.started.get(1), "app.apk");
	}

	@Test
	public void installAsksForTheInstallSourceGrantFirst() throws Exception {
		allowInstalls(false);
		String options = new JSONObject().put("uri", cached("app.apk").getPath()).toString();

		// With installs disallowed, the plugin first opens the unknown-sources screen for this
		// package. AppHost.idle plays the user allowing it, and only then does the installer
		// start, as the second Intent.
		host.allowInstallSources = true;
		assertTrue(host.call("ApkInstaller", "install", options).getBoolean("success"));
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.started.get(0).getAction());
		assertEquals("package:com.alnedex.app", host.started.get(0).getDataString());
		assertInstallerStarted(host.started.get(1), "app.apk");

		allowInstalls(false);
		host.started.clear();
		// When the user denies, the settings screen is still started, which is the one Intent
		// counted, but the call rejects and no installer Intent follows.
		host.allowInstallSources = false;
		assertEquals("INSTALL_SOURCE_DENIED", AppHost.errorCode(host.call("ApkInstaller", "install", options)));
		assertEquals(1, host.started.size());
	}

	@Test
	public void installRejectsAMissingUriOrFile() throws Exception {
		allowInstalls(true);

		// A missing uri key is BAD_REQUEST, while a uri naming no file is NOT_FOUND.
		assertEquals("BAD_REQUEST", AppHost.errorCode(host.call("ApkInstaller", "install", "{}")));
		assertEquals("NOT_FOUND", AppHost.errorCode(host.call("ApkInstaller", "install", "{\"uri\":\"/no/such.apk\"}")));
	}

	@Test
	public void installFromUrlDownloadsIntoTheUpdateCacheThenInstalls() throws Exception {
		allowInstalls(true);
		// A stale APK already in updates/; after the download the folder must hold only app.apk.
		cached("updates/old.apk");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";

		JSONObject answer = host.call("ApkInstaller", "installFromUrl", new JSONObject().put("url", url).put("fileName", "app.apk").toString());

		assertTrue(answer.toString(), answer.getBoolean("success"));
		File updates = new File(host.activity.getCacheDir(), "updates");
		assertArrayEquals(new String[] { "app.apk" }, updates.list());
		assertArrayEquals(APK, Files.readAllBytes(new File(updates, "app.apk").toPath()));
		assertInstallerStarted(host.started.get(0), "updates/app.apk");
	}

	@Test
	public void installFromUrlRejectsBadRequestsAndFailedDownloads() throws Exception {
		allowInstalls(true);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();

		assertEquals("DOWNLOAD_FAILED", AppHost.errorCode(host.call("ApkInstaller", "installFromUrl",
			new JSONObject().put("url", base + "/gone.apk").put("fileName", "app.apk").toString())));
		// A fileName with a path such as "../x.apk" would point outside updates/, so it is
		// rejected before any download.
		assertEquals("BAD_REQUEST", AppHost.errorCode(host.call("ApkInstaller", "installFromUrl",
			new JSONObject().put("url", base + "/app.apk").put("fileName", "../x.apk").toString())));
		assertEquals("BAD_REQUEST", AppHost.errorCode(host.call("ApkInstaller", "installFromUrl", "{\"fileName\":\"app.apk\"}")));
		assertEquals("BAD_REQUEST", AppHost.errorCode(host.call("ApkInstaller", "installFromUrl", "{\"url\":\"" + base + "/app.apk\"}")));
		// None of the failed calls may start an Intent.
		assertTrue(host.started.isEmpty());
	}
}
