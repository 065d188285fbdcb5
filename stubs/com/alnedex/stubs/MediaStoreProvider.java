/*
 * Stand-in for Android's media store provider (authority "media"), which a phone has and
 * Robolectric lacks: the Downloads collection only (content://media/<volume>/downloads),
 * with the columns _id, _display_name, mime_type, relative_path, is_pending and _size. Rows live
 * in SQLite, so callers' selections run as written; each entry's bytes live in a file of its own,
 * and _size is read from that file.
 */
package com.alnedex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

	private static final String TABLE = "downloads";
	private static final int COLLECTION = 1;
	private static final int ITEM = 2;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteDatabase db;
	private File files;

	@Override
	public boolean onCreate() {
		matcher.addURI("media", "*/downloads", COLLECTION);
		matcher.addURI("media", "*/downloads/#", ITEM);
		files = getContext().getDir("media", Context.MODE_PRIVATE);
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
			+ " mime_type TEXT, relative_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0, _size INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try (Cursor rows = db.query(TABLE, new String[] { "_id" }, null, null, null, null, null)) {
			while (rows.moveToNext()) {
				ContentValues size = new ContentValues();
				size.put("_size", fileOf(rows.getLong(0)).length());
				db.update(TABLE, size, "_id = ?", new String[] { rows.getString(0) });
			}
		}
		// Rows with is_pending set are returned like any other here, whereas Android's media store
		// leaves pending items out of queries by default.
		return db.query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (matcher.match(uri) != COLLECTION) {
			throw new IllegalArgumentException("Not a Downloads collection: " + uri);
		}
		return ContentUris.withAppendedId(uri, db.insertOrThrow(TABLE, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		try (Cursor rows = db.query(TABLE, new String[] { "_id" }, where(uri, selection), args(uri, selectionArgs), null, null, null)) {
			while (rows.moveToNext()) {
				fileOf(rows.getLong(0)).delete();
			}
		}
		return db.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (matcher.match(uri) != ITEM
			|| DatabaseUtils.queryNumEntries(db, TABLE, "_id = ?", new String[] { uri.getLastPathSegment() }) == 0) {
			throw new FileNotFoundException("No Downloads entry " + uri);
		}
		return ParcelFileDescriptor.open(fileOf(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, whereas Android's media store returns an entry's MIME type.
		return null;
	}

	private File fileOf(long id) {
		return new File(files, Long.toString(id));
	}

	/** An entry's Uri narrows the caller's selection to that entry. */
	private String where(Uri uri, String selection) {
		int match = matcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Not a Downloads Uri: " + uri);
		}
		if (match == COLLECTION) {
			return selection;
		}
		return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private String[] args(Uri uri, String[] selectionArgs) {
		if (matcher.match(uri) != ITEM) {
			return selectionArgs;
		}
		String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		args[0] = uri.getLastPathSegment();
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		}
		return args;
	}
}
