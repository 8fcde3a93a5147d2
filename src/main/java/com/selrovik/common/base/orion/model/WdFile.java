/*
 * Holds one file or folder record and moves it between three forms: a database row, a Parcel, and
 * plain fields set by callers. A row is read through a Cursor and written with toContentValues,
 * and both directions take their column names from WdFileTable. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them. getParent and copyTo derive or copy
 * records, and equality and hashing depend only on path, folder flag, modified date and size.
 */
package com.selrovik.common.base.orion.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.database.DatabaseBean;
import com.selrovik.common.utils.database.DatabaseDefine;

/**
 * all files/directories' information record class
 *
 */
public class WdFile extends DatabaseBean implements Parcelable {

	private static final String TABLE_NAME = "WdFile";
	private static final String tag = Log.getTag(WdFile.class);

	/**
	 * Rebuilds records through the Parcel constructor, so the field order rule there applies to
	 * every unparcelled WdFile.
	 */
	public static final Parcelable.Creator<WdFile> CREATOR = new Parcelable.Creator<WdFile>() {

		@Override
		public WdFile createFromParcel(Parcel source) {
			return new WdFile(source);
		}

		@Override
		public WdFile[] newArray(int size) {
			return new WdFile[size];
		}
	};

	public String fullPath;
	public String name;
	public boolean isFolder = false;
	public long modifiedDate;
	/**
	 * Stays -1 until it is set from a row, from a parcel or by a caller; getParent sets 0 for the
	 * folders it derives.
	 */
	public long size = -1;
	public boolean deleted;
	
	/**time the record was last updated**/
	public long updateDate;

	public WdFile() {
	}

	/**
	 * Reads each column by name through CursorWrap. isFolder is stored as text, so only text that
	 * Boolean.parseBoolean accepts, such as "true", gives true; null or any other text gives
	 * false.
	 */
	public WdFile(Cursor cursor) {
		CursorWrap cursorWrap = new CursorWrap(cursor);
		this.id = cursorWrap.getString(WdFileTable.COLUME_ID.name);
		this.fullPath = cursorWrap.getString(WdFileTable.COLUME_FULL_PATH.name);
		this.name = cursorWrap.getString(WdFileTable.COLUME_NAME.name);
		this.isFolder = Boolean.parseBoolean(cursorWrap
				.getString(WdFileTable.COLUME_IS_FOLDER.name));
		this.modifiedDate = cursorWrap
				.getLong(WdFileTable.COLUME_MODIFIED_DATE.name);
		this.updateDate = cursorWrap
				.getLong(WdFileTable.COLUME_UPDATE_DATE.name);
		this.size = cursorWrap.getLong(WdFileTable.COLUME_SIZE.name);
	}

	/**
	 * Reads fields in the order writeToParcel writes them: fullPath, name, isFolder as 0 or 1,
	 * modifiedDate, updateDate, size. id is not part of the parcel and is not set here.
	 */
	public WdFile(Parcel parcel) {
		this.fullPath = parcel.readString();
		this.name = parcel.readString();
		this.isFolder = (parcel.readInt() != 0);
		this.modifiedDate = parcel.readLong();
		this.updateDate = parcel.readLong();
		this.size = parcel.readLong();
	}

	/**
	 * Builds a folder record from the path alone rather than looking one up. When
	 * FileUtils.getParent returns an empty or null path this gives null; otherwise it gives a
	 * folder with size 0 and this record's modifiedDate, leaving id and updateDate unset.
	 */
	public WdFile getParent() {
		String parentPath = FileUtils.getParent(this.fullPath);
		Log.format(tag, "parentPath=%s, fullPath=%s",
				parentPath, this.fullPath);

		WdFile parentFolder = null;
		if (!TextUtils.isEmpty(parentPath)) {
			parentFolder = new WdFile();
			parentFolder.fullPath = parentPath;
			parentFolder.name = FileUtils.getName(parentPath);
			parentFolder.isFolder = true;
			parentFolder.modifiedDate = this.modifiedDate;
			parentFolder.size = 0;
		}

		return parentFolder;
	}

	/**
	 * Copies path, name, folder flag, modified date and size only, so id, updateDate and deleted
	 * on the target keep their values; a null target is ignored.
	 */
	public void copyTo(WdFile fileFolder) {
		if (fileFolder != null) {
			fileFolder.fullPath = this.fullPath;
			fileFolder.name = this.name;
			fileFolder.isFolder = this.isFolder;
			fileFolder.modifiedDate = this.modifiedDate;
			fileFolder.size = this.size;
		}
	}

	@Override
	public String toString() {
		return "WdFile [fullPath=" + fullPath + ", name=" + name
				+ ", isFolder=" + isFolder + ", modifiedDate=" + modifiedDate
				+ "," + "size=" + size + "]";
	}

	@Override
	public int describeContents() {
		return 0;

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(this.fullPath);
		dest.writeString(this.name);
		dest.writeInt(this.isFolder ? 1 : 0);
		dest.writeLong(this.modifiedDate);
		dest.writeLong(this.updateDate);
		dest.writeLong(this.size);
	}

	/**
	 * Mixes the same four fields that equals compares, so equal records hash alike. Each long is
	 * folded as its high 32 bits XOR its low 32 bits, so size -1 (all bits set) contributes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fullPath == null) ? 0 : fullPath.hashCode());
		result = prime * result + (isFolder ? 1231 : 1237);
		result = prime * result + (int) (modifiedDate ^ (modifiedDate >>> 32));
		result = prime * result + (int) (size ^ (size >>> 32));
		return result;
	}

	/**
	 * Uses instanceof, so a subclass instance can equal a WdFile. name, id and updateDate are not
	 * compared, so two records that differ only in those fields are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof WdFile))
			return false;
		WdFile other = (WdFile) obj;
		if (fullPath == null) {
			if (other.fullPath != null)
				return false;
		} else if (!fullPath.equals(other.fullPath))
			return false;
		if (isFolder != other.isFolder)
			return false;
		if (modifiedDate != other.modifiedDate)
			return false;
		if (size != other.size)
			return false;
		return true;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();

		cv.put(WdFileTable.COLUME_ID.name, this.id);
		cv.put(WdFileTable.COLUME_FULL_PATH.name, this.fullPath);
		cv.put(WdFileTable.COLUME_NAME.name, this.name);
		// isFolder is written as the text "true" or "false", which is the form the Cursor
		// constructor parses back.
		cv.put(WdFileTable.COLUME_IS_FOLDER.name, Boolean.toString(isFolder));
		cv.put(WdFileTable.COLUME_MODIFIED_DATE.name, this.modifiedDate);
		cv.put(WdFileTable.COLUME_UPDATE_DATE.name, this.updateDate);
		cv.put(WdFileTable.COLUME_SIZE.name, this.size);

		return cv;
	}

	/**
	 * Column definitions shared by the Cursor constructor and toContentValues. Every column, the
	 * numeric ones included, is declared TEXT, and COLUMES lists all seven.
	 */
	public interface WdFileTable {
		public static final String TABLE_NAME = WdFile.TABLE_NAME;

		public static final DatabaseDefine.ColumnField COLUME_ID = new DatabaseDefine.ColumnField("id",
				"TEXT", null);

		public static final DatabaseDefine.ColumnField COLUME_FULL_PATH = new DatabaseDefine.ColumnField(
				"fullPath", "TEXT", null);

		public static final DatabaseDefine.ColumnField COLUME_NAME = new DatabaseDefine.ColumnField("name",
				"TEXT", null);

		public static final DatabaseDefine.ColumnField COLUME_IS_FOLDER = new DatabaseDefine.ColumnField(
				"isFolder", "TEXT", null);

		public static final DatabaseDefine.ColumnField COLUME_MODIFIED_DATE = new DatabaseDefine.ColumnField(
				"modifiedDate", "TEXT", null);

		public static final DatabaseDefine.ColumnField COLUME_UPDATE_DATE = new DatabaseDefine.ColumnField(
				"updateDate", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUME_SIZE = new DatabaseDefine.ColumnField("size",
				"TEXT", null);

		public static final DatabaseDefine.ColumnField[] COLUMES = { COLUME_ID,
				COLUME_FULL_PATH, COLUME_NAME, COLUME_IS_FOLDER,
				COLUME_MODIFIED_DATE, COLUME_UPDATE_DATE, COLUME_SIZE };
	}
}
