/*
 * Maps one row of the Cache table to a Java object and back. The Cursor constructor reads each
 * column by name into the public fields, and toContentValues writes the same fields under the same
 * names. CacheTable holds the column definitions both sides use, so a new column needs a matching
 * read and write here. equals and hashCode use the three division parts and the cache file name,
 * not the id. getFilePath joins the division parts under a user directory or the root.
 */
package com.selrovik.common.base.cache.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.database.DatabaseBean;
import com.selrovik.common.utils.database.DatabaseDefine;

public class Cache
		extends DatabaseBean
{
	/**
	 * Holds the same text as CacheTable.TABLE_NAME, and getTableName returns this copy, so the two
	 * must change together.
	 */
	private static final String TABLE_NAME = "Cache";

	/**
	 * Three path parts that getFilePath joins in order; they also take part in equals and
	 * hashCode.
	 */
	public String division1;
	public String division2;
	public String division3;
	public String cacheFileName;
	public long modifiedTime;
	public long fileSize;
	public long remoteModifiedTime;
	public long remoteFileSize;
	/**
	 * Stored as the text "true" or "false" rather than as a number; see toContentValues and the
	 * Cursor constructor.
	 */
	public boolean locked;

	/**
	 * Looks up each column by the names in CacheTable, so the cursor must already be positioned on
	 * a row that holds all of them.
	 */
	public Cache(final Cursor cursor)
	{
		final CursorWrap cursorWrap = new CursorWrap(cursor);
		// id comes from DatabaseBean and fills the table's primary key column.
		this.id = cursorWrap.getString(Cache.CacheTable.COLUME_ID.name);
		this.division1 = cursorWrap.getString(Cache.CacheTable.COLUME_DIVISION_ONE.name);
		this.division2 = cursorWrap.getString(Cache.CacheTable.COLUME_DIVISION_TWO.name);
		this.division3 = cursorWrap.getString(Cache.CacheTable.COLUME_DIVISION_THREE.name);
		this.cacheFileName = cursorWrap.getString(Cache.CacheTable.COLUME_CACHE_FILE_NAME.name);
		this.modifiedTime = cursorWrap.getLong(Cache.CacheTable.COLUME_MODIFIED_TIME.name);
		this.fileSize = cursorWrap.getLong(Cache.CacheTable.COLUME_FILE_SIZE.name);
		this.remoteModifiedTime = cursorWrap.getLong(Cache.CacheTable.COLUME_REMOTE_MODIFIED_TIME.name);
		this.remoteFileSize = cursorWrap.getLong(Cache.CacheTable.COLUME_REMOTE_FILE_SIZE.name);
		// Boolean.parseBoolean gives true only for the text true in any letter case; null, "1" or
		// "yes" all give false.
		this.locked = Boolean.parseBoolean(cursorWrap.getString(Cache.CacheTable.COLUME_LOCKED.name));

	}

	public Cache()
	{
		super();
	}

	@Override
	public String getTableName()
	{
		return Cache.TABLE_NAME;
	}

	@Override
	public ContentValues toContentValues()
	{
		// Uses the same column names the Cursor constructor reads, so a row written here reads
		// back into the same field values.
		final ContentValues contentValues = new ContentValues();
		contentValues.put(Cache.CacheTable.COLUME_ID.name, this.id);
		contentValues.put(Cache.CacheTable.COLUME_DIVISION_ONE.name, this.division1);
		contentValues.put(Cache.CacheTable.COLUME_DIVISION_TWO.name, this.division2);
		contentValues.put(Cache.CacheTable.COLUME_DIVISION_THREE.name, this.division3);
		contentValues.put(Cache.CacheTable.COLUME_CACHE_FILE_NAME.name, this.cacheFileName);
		contentValues.put(Cache.CacheTable.COLUME_MODIFIED_TIME.name, this.modifiedTime);
		contentValues.put(Cache.CacheTable.COLUME_FILE_SIZE.name, this.fileSize);
		contentValues.put(Cache.CacheTable.COLUME_REMOTE_MODIFIED_TIME.name, this.remoteModifiedTime);
		contentValues.put(Cache.CacheTable.COLUME_REMOTE_FILE_SIZE.name, this.remoteFileSize);
		// Boolean.toString gives, for example, "false", which matches the TEXT type of the locked
		// column.
		contentValues.put(Cache.CacheTable.COLUME_LOCKED.name, Boolean.toString(this.locked));

		return contentValues;
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Compares only division1, division2, division3 and cacheFileName; id, times, sizes and
		// locked are ignored, so two rows for one file with different sizes are equal.
		if (this == obj) return true;
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		final Cache other = (Cache) obj;
		if (this.division1 == null)
		{
			if (other.division1 != null) return false;
		}
		else if (!this.division1.equals(other.division1)) return false;
		if (this.division2 == null)
		{
			if (other.division2 != null) return false;
		}
		else if (!this.division2.equals(other.division2)) return false;
		if (this.division3 == null)
		{
			if (other.division3 != null) return false;
		}
		else if (!this.division3.equals(other.division3)) return false;
		if (this.cacheFileName == null)
		{
			if (other.cacheFileName != null) return false;
		}
		else if (!this.cacheFileName.equals(other.cacheFileName)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		// Mixes the same four fields as equals, in the same order, so equal objects hash alike; a
		// null field adds 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.division1 == null ? 0 : this.division1.hashCode());
		result = prime * result + (this.division2 == null ? 0 : this.division2.hashCode());
		result = prime * result + (this.division3 == null ? 0 : this.division3.hashCode());
		result = prime * result + (this.cacheFileName == null ? 0 : this.cacheFileName.hashCode());
		return result;
	}

	@Override
	public String toString()
	{
		return "Cache [division1=" + this.division1 + ", division2=" + this.division2 + ", division3=" + this.division3 + ", cacheFileName=" + this.cacheFileName + ", modifiedTime=" + this.modifiedTime
				+ ", fileSize=" + this.fileSize
				+ ", remoteModifiedTime=" + this.remoteModifiedTime + ", remoteFileSize=" + this.remoteFileSize
				+ ", locked=" + this.locked
				+ ", id=" + this.id + "]";
	}

	/**
	 * A null or empty userDir makes "/" the base; cacheFileName is not part of the path.
	 */
	public String getFilePath(final String userDir)
	{
		if (!TextUtils.isEmpty(userDir)) return FileUtils.appendFilePath(userDir, this.division1, this.division2, this.division3);
		return FileUtils.appendFilePath("/", this.division1, this.division2, this.division3);
	}

	public static interface CacheTable
	{
		public static final String TABLE_NAME = "Cache";

		/**
		 * Each ColumnField holds a name, a SQL type and an optional constraint. cacheFileName,
		 * modifiedTime and remoteModifiedTime are NOT NULL, so every insert must set them.
		 */
		public static final DatabaseDefine.ColumnField COLUME_ID = new DatabaseDefine.ColumnField("id", "TEXT", "PRIMARY KEY");
		public static final DatabaseDefine.ColumnField COLUME_DIVISION_ONE = new DatabaseDefine.ColumnField("division1", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUME_DIVISION_TWO = new DatabaseDefine.ColumnField("division2", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUME_DIVISION_THREE = new DatabaseDefine.ColumnField("division3", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUME_CACHE_FILE_NAME = new DatabaseDefine.ColumnField("cacheFileName", "TEXT", "NOT NULL");
		public static final DatabaseDefine.ColumnField COLUME_MODIFIED_TIME = new DatabaseDefine.ColumnField("modifiedTime", "Integer", "NOT NULL");
		public static final DatabaseDefine.ColumnField COLUME_FILE_SIZE = new DatabaseDefine.ColumnField("fileSize", "Integer", null);
		public static final DatabaseDefine.ColumnField COLUME_REMOTE_MODIFIED_TIME = new DatabaseDefine.ColumnField("remoteModifiedTime", "Integer", "NOT NULL");
		public static final DatabaseDefine.ColumnField COLUME_REMOTE_FILE_SIZE = new DatabaseDefine.ColumnField("remoteFileSize", "Integer", null);
		public static final DatabaseDefine.ColumnField COLUME_LOCKED = new DatabaseDefine.ColumnField("locked", "TEXT", null);

		/**
		 * Lists all ten columns in the same order as the fields above.
		 */
		public static final DatabaseDefine.ColumnField[] COLUMES = new DatabaseDefine.ColumnField[] {CacheTable.COLUME_ID, CacheTable.COLUME_DIVISION_ONE,
				CacheTable.COLUME_DIVISION_TWO,
				CacheTable.COLUME_DIVISION_THREE, CacheTable.COLUME_CACHE_FILE_NAME, CacheTable.COLUME_MODIFIED_TIME, CacheTable.COLUME_FILE_SIZE,
				CacheTable.COLUME_REMOTE_MODIFIED_TIME, CacheTable.COLUME_REMOTE_FILE_SIZE, CacheTable.COLUME_LOCKED};
	}
}
