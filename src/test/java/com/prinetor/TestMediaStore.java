/*
 * Registers as the provider for MediaStore's authority and keeps two in-memory SQLite tables,
 * images and video, whose columns are named like the platform's media columns. query and insert
 * pick the table from the URI path. addPhoto builds an image row from a file and inserts it
 * through the ContentResolver, so observers of that URI are told. update and delete change nothing
 * and return 0.
 */
package com.prinetor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * Test-side media store: the "media" provider the app queries, backed by an in-memory SQLite
 * table per kind (images, video). Inserting notifies the observers of the content URI.
 */
public class TestMediaStore extends ContentProvider {
	private SQLiteDatabase db;

	public static TestMediaStore install() {
		// setupContentProvider attaches the provider, which runs onCreate, so it must be installed
		// before the app queries or observes the media store.
		return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
	}

	/**
	 * A photo of the given file in the bucket named after its folder, taken at dateTaken (ms).
	 */
	public static Uri addPhoto(android.content.Context context, File file, long dateTaken) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, file.getPath());
		v.put(MediaStore.Images.Media.SIZE, file.length());
		v.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		v.put(MediaStore.Images.Media.TITLE, file.getName());
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// DATE_ADDED and DATE_MODIFIED are in seconds, DATE_TAKEN in milliseconds; for example
		// 1,600,000,000,500 ms stores 1,600,000,000 and 1,600,000,000,500.
		v.put(MediaStore.Images.Media.DATE_ADDED, dateTaken / 1000);
		v.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken / 1000);
		v.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		// The bucket id is the parent path's hashCode as a string, so files in one folder share a
		// bucket.
		v.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(file.getParent().hashCode()));
		v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, which lives only as long as this provider.
		db = SQLiteDatabase.create(null);
		for (String table : new String[] { "images", "video" }) {
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER,"
					+ " _display_name TEXT, title TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
					+ " datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT, orientation INTEGER DEFAULT 0)");
		}
		return true;
	}

	private static String table(Uri uri) {
		// Any URI with a "video" path segment uses the video table; every other URI, including the
		// images URIs, uses images.
		return uri.getPathSegments().contains("video") ? "video" : "images";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table(uri));
		builder.setDistinct("true".equals(uri.getQueryParameter("distinct")));
		return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		// The returned URI appends the new rowid, for example .../images/media/7. Observers
		// registered on the collection URI hear this change only if they asked for descendants.
		Uri row = Uri.withAppendedPath(uri, String.valueOf(id));
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
