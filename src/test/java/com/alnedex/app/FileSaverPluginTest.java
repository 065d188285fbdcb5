/*
 * Tests FileSaver.saveToDownloads through the bridge against the media store stub that AppHost
 * registers. Content arrives either as base64 with an expectedSize or from a srcUri. Each saved
 * entry is read back through the content resolver using the uri in the answer, and entries()
 * counts the rows in the Downloads collection.
 */
package com.alnedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileSaverPluginTest {

	private static final byte[] PDF = "%PDF-1.4 report".getBytes();

	private AppHost host;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		host = AppHost.start();
		resolver = host.activity.getContentResolver();
	}

	private JSONObject save(JSONObject options) throws Exception {
		return host.call("FileSaver", "saveToDownloads", options.toString());
	}

	private static JSONObject report(byte[] bytes) throws Exception {
		// NO_WRAP keeps the base64 on one line, and expectedSize is the decoded byte count, for
		// example 15 for PDF.
		return new JSONObject().put("name", "report.pdf").put("mimeType", "application/pdf")
			.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP)).put("expectedSize", bytes.length);
	}

	private byte[] read(String uri) throws Exception {
		try (InputStream in = resolver.openInputStream(Uri.parse(uri))) {
			return in.readAllBytes();
		}
	}

	private int entries() {
		// The whole collection is queried with no selection, so every row is counted.
		try (Cursor cursor = resolver.query(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void saveToDownloadsWritesThroughTheMediaStore() throws Exception {
		JSONObject saved = save(report(PDF)).getJSONObject("data");

		assertEquals("report.pdf", saved.getString("name"));
		assertFalse(saved.getBoolean("existed"));
		assertArrayEquals(PDF, read(saved.getString("uri")));
	}

	@Test
	public void aSavedCopyIsFoundAndATakenNameGetsASuffix() throws Exception {
		String first = save(report(PDF)).getJSONObject("data").getString("uri");

		// Saving the same name with the same bytes finds the first entry: existed is true, the uri
		// is the same, and no second row is added.
		JSONObject again = save(report(PDF)).getJSONObject("data");
		assertTrue(again.getBoolean("existed"));
		assertEquals(first, again.getString("uri"));
		assertEquals(1, entries());

		byte[] revised = "%PDF-1.4 revised report".getBytes();
		// The same name with different bytes does not match, so the new entry's name gets " (1)"
		// before the extension.
		JSONObject other = save(report(revised)).getJSONObject("data");
		assertEquals("report (1).pdf", other.getString("name"));
		assertFalse(other.getBoolean("existed"));
		assertArrayEquals(revised, read(other.getString("uri")));
	}

	@Test
	public void saveToDownloadsCopiesASourceFile() throws Exception {
		File source = new File(host.activity.getCacheDir(), "source.pdf");
		Files.write(source.toPath(), PDF);

		// With only srcUri and no base64, the bytes are copied from the source file.
		JSONObject saved = save(new JSONObject().put("name", "report.pdf").put("srcUri", Uri.fromFile(source).toString()))
			.getJSONObject("data");

		assertArrayEquals(PDF, read(saved.getString("uri")));
	}

	@Test
	public void saveToDownloadsRejectsBadRequestsAndLeavesNoEntryOnFailure() throws Exception {
		// An empty name is rejected, and so is a name with neither base64 nor srcUri.
		assertEquals("BAD_REQUEST", AppHost.errorCode(save(report(PDF).put("name", ""))));
		assertEquals("BAD_REQUEST", AppHost.errorCode(save(new JSONObject().put("name", "report.pdf"))));

		// An unreadable srcUri gives SAVE_FAILED, and the row count of 0 shows that no partial
		// entry is left behind.
		assertEquals("SAVE_FAILED", AppHost.errorCode(save(new JSONObject().put("name", "report.pdf").put("srcUri", "file:///no/such.pdf"))));
		assertEquals(0, entries());
	}
}
