package com.alnedex.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@CapacitorPlugin(
	name = "FileSaver",
	permissions = {
		@Permission(alias = FileSaverPlugin.LEGACY_STORAGE, strings = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		})
	}
)
public class FileSaverPlugin extends Plugin {

	/** Alias of the storage permission declared on this plugin. */
	static final String LEGACY_STORAGE = "legacyStorage";

	private static final String DEFAULT_MIME = "application/octet-stream";

	private static final int COPY_BUFFER = 64 * 1024;

	/** Candidate names tried on collision before giving up. */
	private static final int MAX_COLLISION_SUFFIX = 99;

	@PluginMethod
	public void saveToDownloads(PluginCall call) {
		// Before Android 10 the write into the public Downloads folder needs WRITE_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
			&& getPermissionState(LEGACY_STORAGE) != PermissionState.GRANTED) {
			requestPermissionForAlias(LEGACY_STORAGE, call, "legacyStoragePermissionCallback");
			return;
		}
		write(call);
	}

	@PermissionCallback
	private void legacyStoragePermissionCallback(PluginCall call) {
		if (getPermissionState(LEGACY_STORAGE) != PermissionState.GRANTED) {
			call.reject("Storage permission was refused", "PERMISSION_DENIED");
			return;
		}
		write(call);
	}

	private void write(PluginCall call) {
		String name = call.getString("name");
		if (name == null || name.trim().isEmpty()) {
			call.reject("saveToDownloads needs a name", "BAD_REQUEST");
			return;
		}
		String srcUri = call.getString("srcUri");
		String base64 = call.getString("base64");
		if (srcUri == null && base64 == null) {
			call.reject("saveToDownloads needs srcUri or base64", "BAD_REQUEST");
			return;
		}

		String mimeType = call.getString("mimeType");
		if (mimeType == null || mimeType.trim().isEmpty()) {
			mimeType = DEFAULT_MIME;
		}
		// Read as any Number, the size may arrive as an integer or a floating-point value.
		Object reported = call.getData().opt("expectedSize");
		long expectedSize = reported instanceof Number ? ((Number) reported).longValue() : 0L;

		try {
			SavedFile saved = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				? saveViaMediaStore(name, mimeType, srcUri, base64, expectedSize)
				: saveViaPublicDirectory(name, mimeType, srcUri, base64, expectedSize);
			JSObject result = new JSObject();
			result.put("name", saved.name);
			result.put("uri", saved.uri);
			result.put("existed", saved.existed);
			call.resolve(result);
		} catch (Exception e) {
			call.reject("Could not write to Downloads: " + e.getMessage(), "SAVE_FAILED", e);
		}
	}

	/** Android 10 and up, written through the MediaStore Downloads collection. */
	private SavedFile saveViaMediaStore(String name, String mimeType, String srcUri, String base64, long expectedSize)
		throws IOException {
		ContentResolver resolver = getContext().getContentResolver();
		Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

		// A readable file with the same name and size is treated as already saved.
		Map<String, ExistingFile> existing = filesInDownloads(resolver, collection);
		ExistingFile copy = matchingCopy(existing, name, expectedSize);
		if (copy != null && isReadable(resolver, copy.uri)) {
			return new SavedFile(copy.displayName, copy.uri.toString(), true);
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.Downloads.DISPLAY_NAME, name);
		values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
		values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
		// Keep the entry hidden from other apps until the copy has finished.
		values.put(MediaStore.Downloads.IS_PENDING, 1);

		Uri uri = insertUnique(resolver, collection, values, name, existing.keySet());
		try {
			try (InputStream in = openInput(srcUri, base64);
				 OutputStream out = resolver.openOutputStream(uri)) {
				if (out == null) {
					throw new IOException("could not open the Downloads entry for writing");
				}
				copy(in, out);
			}
			ContentValues done = new ContentValues();
			done.put(MediaStore.Downloads.IS_PENDING, 0);
			resolver.update(uri, done, null, null);
		} catch (Throwable t) {
			// Remove the pending row so no partial file is left behind.
			try {
				resolver.delete(uri, null, null);
			} catch (Exception ignored) {
			}
			throw t;
		}
		return new SavedFile(displayNameOf(resolver, uri, name), uri.toString(), false);
	}

	/** A copy of `name` with the requested size, `name (1)` and so forth are candidates too. */
	private static ExistingFile matchingCopy(Map<String, ExistingFile> existing, String name, long expectedSize) {
		// Without a size there is no way to tell a genuine copy from a different file that
		// happens to share the name, so saving twice beats losing one.
		if (expectedSize <= 0) {
			return null;
		}
		for (int i = 0; i <= MAX_COLLISION_SUFFIX; i++) {
			ExistingFile candidate = existing.get((i == 0 ? name : withSuffix(name, i)).toLowerCase(Locale.ROOT));
			if (candidate != null && candidate.size == expectedSize) {
				return candidate;
			}
		}
		return null;
	}

	/** A row can outlive its file, so check that the entry can actually be opened. */
	private static boolean isReadable(ContentResolver resolver, Uri uri) {
		try {
			ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r");
			boolean readable = file != null;
			if (file != null) {
				file.close();
			}
			return readable;
		} catch (Exception e) {
			return false;
		}
	}

	private static Map<String, ExistingFile> filesInDirectory(File directory) {
		Map<String, ExistingFile> files = new HashMap<>();
		File[] entries = directory.listFiles();
		if (entries == null) {
			return files;
		}
		for (File entry : entries) {
			if (entry.isFile()) {
				String displayName = entry.getName();
				files.put(displayName.toLowerCase(Locale.ROOT), new ExistingFile(displayName, Uri.fromFile(entry), entry.length()));
			}
		}
		return files;
	}

	/** Inserts the row under the first name not already taken, trying suffixed names in turn. */
	private static Uri insertUnique(ContentResolver resolver, Uri collection, ContentValues values, String name, Set<String> taken)
		throws IOException {
		IOException last = null;
		for (int i = 0; i <= MAX_COLLISION_SUFFIX; i++) {
			String candidate = i == 0 ? name : withSuffix(name, i);
			if (taken.contains(candidate.toLowerCase(Locale.ROOT))) {
				continue;
			}
			values.put(MediaStore.Downloads.DISPLAY_NAME, candidate);
			try {
				Uri uri = resolver.insert(collection, values);
				if (uri != null) {
					return uri;
				}
				last = new IOException("the Downloads collection refused the file");
			} catch (IllegalStateException | IllegalArgumentException e) {
				// Keep going, the loop already moves to the next name.
				last = new IOException(e.getMessage(), e);
			}
		}
		throw last != null ? last : new IOException("too many files named " + name);
	}

	/** What is already in Downloads, keyed by lower-cased display name. */
	private static Map<String, ExistingFile> filesInDownloads(ContentResolver resolver, Uri collection) {
		Map<String, ExistingFile> files = new HashMap<>();
		String path = Environment.DIRECTORY_DOWNLOADS;
		// Match the path with and without a trailing slash.
		String[] args = { path + "/", path };
		String[] columns = {
			MediaStore.Downloads._ID,
			MediaStore.Downloads.DISPLAY_NAME,
			MediaStore.Downloads.SIZE
		};
		try (Cursor cursor = resolver.query(collection, columns, "(" + MediaStore.Downloads.RELATIVE_PATH + " LIKE ? OR " + MediaStore.Downloads.RELATIVE_PATH + " LIKE ?)", args, null)) {
			if (cursor == null) {
				return files;
			}
			while (cursor.moveToNext()) {
				String displayName = cursor.getString(1);
				if (displayName == null) {
					continue;
				}
				long size = cursor.isNull(2) ? 0L : cursor.getLong(2);
				Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
				files.put(displayName.toLowerCase(Locale.ROOT), new ExistingFile(displayName, uri, size));
			}
		} catch (Exception e) {
			// Treat an unreadable listing as empty rather than failing the save, the worst case
			// is a second copy with a (1) suffix.
		}
		return files;
	}

	private static final class ExistingFile {
		final String displayName;
		final Uri uri;
		final long size;

		ExistingFile(String displayName, Uri uri, long size) {
			this.displayName = displayName;
			this.uri = uri;
			this.size = size;
		}
	}

	/** Android 9 and below, written straight into the public Downloads folder. */
	private SavedFile saveViaPublicDirectory(String name, String mimeType, String srcUri, String base64, long expectedSize)
		throws IOException {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IOException("external storage is not available");
		}
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (!downloads.exists() && !downloads.mkdirs()) {
			throw new IOException("could not create the Downloads folder");
		}

		ExistingFile copy = matchingCopy(filesInDirectory(downloads), name, expectedSize);
		if (copy != null) {
			return new SavedFile(copy.displayName, copy.uri.toString(), true);
		}

		File target = uniqueFile(downloads, name);
		try {
			try (InputStream in = openInput(srcUri, base64);
				 OutputStream out = new FileOutputStream(target)) {
				copy(in, out);
			}
		} catch (Throwable t) {
			target.delete();
			throw t;
		}
		// Have the media scanner index the new file so other apps can see it.
		MediaScannerConnection.scanFile(getContext(), new String[] { target.getAbsolutePath() }, new String[] { mimeType }, null);
		return new SavedFile(target.getName(), Uri.fromFile(target).toString(), false);
	}

	/** A Uri with a scheme, a plain file path, or else the base64 payload. */
	private InputStream openInput(String srcUri, String base64) throws IOException {
		if (srcUri != null) {
			Uri uri = Uri.parse(srcUri);
			if (uri.getScheme() == null) {
				return new FileInputStream(srcUri);
			}
			InputStream in = getContext().getContentResolver().openInputStream(uri);
			if (in == null) {
				throw new IOException("could not open " + srcUri);
			}
			return in;
		}
		return new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT));
	}

	private static File uniqueFile(File directory, String name) throws IOException {
		File candidate = new File(directory, name);
		for (int i = 1; candidate.exists() && i <= MAX_COLLISION_SUFFIX; i++) {
			candidate = new File(directory, withSuffix(name, i));
		}
		if (candidate.exists()) {
			throw new IOException("too many files named " + name);
		}
		return candidate;
	}

	/** report.pdf becomes report (1).pdf. */
	private static String withSuffix(String name, int index) {
		int dot = name.lastIndexOf('.');
		if (dot <= 0) {
			return name + " (" + index + ")";
		}
		return name.substring(0, dot) + " (" + index + ")" + name.substring(dot);
	}

	/** MediaStore may have renamed the file, so read back the name it actually stored. */
	private static String displayNameOf(ContentResolver resolver, Uri uri, String fallback) {
		String[] columns = { MediaStore.Downloads.DISPLAY_NAME };
		try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				String name = cursor.getString(0);
				if (name != null && !name.isEmpty()) {
					return name;
				}
			}
		} catch (Exception e) {
			// Fall back to the requested name.
		}
		return fallback;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[COPY_BUFFER];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		out.flush();
	}

	private static final class SavedFile {
		final String name;
		final String uri;
		final boolean existed;

		SavedFile(String name, String uri, boolean existed) {
			this.name = name;
			this.uri = uri;
			this.existed = existed;
		}
	}
}
