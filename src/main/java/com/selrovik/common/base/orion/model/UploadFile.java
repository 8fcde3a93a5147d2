/*
 * Describes one file queued for upload as a row of the UploadFile table. The Cursor constructor
 * fills the public fields from a query result, and toContentValues turns them back into column
 * values for the table that getTableName names. UploadFileTable holds the column definitions both
 * directions use. equals and hashCode cover every data field except id, so two rows with different
 * primary keys but identical content are equal.
 */
package com.selrovik.common.base.orion.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.selrovik.common.utils.database.DatabaseBean;
import com.selrovik.common.utils.database.DatabaseDefine;

/**
 * Upload file record: imageId, deviceId, drive, file path, file size, type,
 * name, status and timestamps.
 */
public class UploadFile extends DatabaseBean {

	/**
	 * Thirteen columns, all listed in COLUMES, with id the only primary key. The INTEGER columns
	 * are read back with getInt or getLong and the TEXT columns with getString, matching the Java
	 * field types.
	 */
	public interface UploadFileTable {

		public static final String TABLE_NAME = "UploadFile";

		public static final DatabaseDefine.ColumnField COLUMN_ID = new DatabaseDefine.ColumnField("id",
				"TEXT", "PRIMARY KEY");

		public static final DatabaseDefine.ColumnField COLUMN_IMAGE_ID = new DatabaseDefine.ColumnField(
				"Image_ID", "INTEGER", null);

		public static final DatabaseDefine.ColumnField COLUMN_DEVICE_ID = new DatabaseDefine.ColumnField(
				"Device_ID", "TEXT", null);
		
		public static final DatabaseDefine.ColumnField COLUMN_DEVICE_DRIVE = new DatabaseDefine.ColumnField(
				"Device_Drive", "TEXT", null);

		public static final DatabaseDefine.ColumnField COLUMN_FILE_LOCATION = new DatabaseDefine.ColumnField(
				"File_Location", "TEXT", null);

		public static final DatabaseDefine.ColumnField COLUMN_FULL_PATH = new DatabaseDefine.ColumnField(
				"Full_Path", "TEXT", null);

		public static final DatabaseDefine.ColumnField COLUMN_FILE_SIZE = new DatabaseDefine.ColumnField(
				"File_Size", "INTEGER", null);

		public static final DatabaseDefine.ColumnField COLUMN_FILE_TYPE = new DatabaseDefine.ColumnField(
				"File_Type", "TEXT", null);

		public static final DatabaseDefine.ColumnField COLUMN_FILE_NAME = new DatabaseDefine.ColumnField(
				"File_Name", "TEXT", null);

		public static final DatabaseDefine.ColumnField COLUMN_UPLOAD_STATUS = new DatabaseDefine.ColumnField(
				"Uploaded_Status", "INTEGER", null);

		public static final DatabaseDefine.ColumnField COLUMN_DATE = new DatabaseDefine.ColumnField(
				"Time_Stamp", "INTEGER", null);

		public static final DatabaseDefine.ColumnField COLUMN_MODIFIED_DATE = new DatabaseDefine.ColumnField(
				"Modified_Date", "INTEGER", null);

		public static final DatabaseDefine.ColumnField COLUMN_CREATE_DATE = new DatabaseDefine.ColumnField(
				"Created_Date", "INTEGER", null);

		public static final DatabaseDefine.ColumnField COLUMES[] = { COLUMN_ID,
				COLUMN_IMAGE_ID, COLUMN_DEVICE_ID, COLUMN_DEVICE_DRIVE, COLUMN_FILE_LOCATION,
				COLUMN_FULL_PATH, COLUMN_FILE_SIZE, COLUMN_FILE_TYPE,
				COLUMN_FILE_NAME, COLUMN_UPLOAD_STATUS,
				COLUMN_DATE, COLUMN_MODIFIED_DATE, COLUMN_CREATE_DATE, };
	}

	public UploadFile() {
		super();
	}

	/**
	 * Looks up each column by name rather than by position, so the cursor must be on a row whose
	 * projection contains every column read here.
	 */
	public UploadFile(Cursor cur) {

		CursorWrap wrap = new CursorWrap(cur);

		id = wrap.getString(UploadFileTable.COLUMN_ID.name);

		imageId = wrap.getInt(UploadFileTable.COLUMN_IMAGE_ID.name);

		deviceId = wrap.getString(UploadFileTable.COLUMN_DEVICE_ID.name);

		deviceDrive = wrap.getString(UploadFileTable.COLUMN_DEVICE_DRIVE.name);
		
		fileLocation = wrap.getString(UploadFileTable.COLUMN_FILE_LOCATION.name);

		fullPath = wrap.getString(UploadFileTable.COLUMN_FULL_PATH.name);

		fileSize = wrap.getLong(UploadFileTable.COLUMN_FILE_SIZE.name);

		fileType = wrap.getString(UploadFileTable.COLUMN_FILE_TYPE.name);

		fileName = wrap.getString(UploadFileTable.COLUMN_FILE_NAME.name);

		uploadStatus = wrap.getInt(UploadFileTable.COLUMN_UPLOAD_STATUS.name);

		date = wrap.getLong(UploadFileTable.COLUMN_DATE.name);

		modifiedDate = wrap.getLong(UploadFileTable.COLUMN_MODIFIED_DATE
				.name);

		createDate = wrap
				.getLong(UploadFileTable.COLUMN_CREATE_DATE.name);

	}

	/**
	 * Ends with a slash, matching the top-level part of a MIME type such as image/jpeg.
	 */
	public static final String MIME_TYPE_IMAGE = "image/";

	public static final String MIME_TYPE_VIDEO = "video/";

	public int imageId;

	/**
	 * Id of the target device.
	 */
	public String deviceId;
	
	/**
	 * Refer to the device drive
	 */
	public String deviceDrive;

	/**
	 * Full file location.
	 */
	public String fileLocation;

	/**
	 * To identify each file
	 */
	public String fullPath;

	/**
	 * Size of the file in bytes.
	 */
	public long fileSize;

	/**
	 * File type: image, video, etc.
	 */
	public String fileType;

	public String fileName;

	public int uploadStatus;

	/**
	 * Time stamp of the upload file.
	 */
	public long date;

	/**
	 * Like date, both timestamps take part in equals and hashCode, so rows differing only in a
	 * timestamp are unequal.
	 */
	public long modifiedDate;

	public long createDate;

	/**
	 * Combines the same twelve fields that equals compares, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + imageId;
		result = prime * result
				+ ((deviceId == null) ? 0 : deviceId.hashCode());
		result = prime * result
				+ ((deviceDrive == null) ? 0 : deviceDrive.hashCode());
		result = prime * result
				+ ((fileLocation == null) ? 0 : fileLocation.hashCode());
		result = prime * result
				+ ((fullPath == null) ? 0 : fullPath.hashCode());
		// The int cast keeps only the low 32 bits of each long, so a fileSize of 4294967297
		// contributes 1, the same as a fileSize of 1.
		result = prime * result + (int) fileSize;
		result = prime * result
				+ ((fileType == null) ? 0 : fileType.hashCode());
		result = prime * result
				+ ((fileName == null) ? 0 : fileName.hashCode());
		result = prime * result + uploadStatus;
		result = prime * result + (int) date;
		result = prime * result + (int) modifiedDate;
		result = prime * result + (int) createDate;

		return result;
	}

	/**
	 * Compares the primitive fields first, then each String, where null matches only null. id is
	 * never compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UploadFile other = (UploadFile) obj;
		if (imageId != other.imageId)
			return false;
		if (fileSize != other.fileSize)
			return false;
		if (uploadStatus != other.uploadStatus)
			return false;
		if (date != other.date)
			return false;
		if (modifiedDate != other.modifiedDate)
			return false;
		if (createDate != other.createDate)
			return false;
		if (deviceId == null) {
			if (other.deviceId != null)
				return false;
		} else if (!deviceId.equals(other.deviceId))
			return false;
		if (deviceDrive == null) {
			if (other.deviceDrive != null)
				return false;
		} else if (!deviceDrive.equals(other.deviceDrive))
			return false;
		if (fileLocation == null) {
			if (other.fileLocation != null)
				return false;
		} else if (!fileLocation.equals(other.fileLocation))
			return false;
		if (fileName == null) {
			if (other.fileName != null)
				return false;
		} else if (!fileName.equals(other.fileName))
			return false;
		if (fullPath == null) {
			if (other.fullPath != null)
				return false;
		} else if (!fullPath.equals(other.fullPath))
			return false;
		if (fileType == null) {
			if (other.fileType != null)
				return false;
		} else if (!fileType.equals(other.fileType))
			return false;
		return true;
	}

	/**
	 * Prints every field except id, with date shown under the label timeStamp after its column
	 * name Time_Stamp.
	 */
	@Override
	public String toString() {
		return "UploadFile [imageId =" + imageId + "deviceId=" + deviceId
				+ ", deviceDrive=" + deviceDrive + ", fileName=" + fileName + ", uploadStatus="
				+ uploadStatus + ", fileLocation=" + fileLocation
				+ ", fullPath=" + fullPath + ", fileSize=" + fileSize + ", fileType="
				+ fileType + ", timeStamp=" + date + ", modifiedDate=" + modifiedDate + ", createDate=" + createDate + "]";
	}

	@Override
	public String getTableName() {
		return UploadFileTable.TABLE_NAME;
	}

	/**
	 * Unlike equals, this includes id, so the primary key is written along with the content; ints
	 * and longs go into their INTEGER columns unchanged.
	 */
	@Override
	public ContentValues toContentValues() {

		ContentValues cv = new ContentValues();

		cv.put(UploadFileTable.COLUMN_ID.name, id);
		cv.put(UploadFileTable.COLUMN_IMAGE_ID.name, imageId);
		cv.put(UploadFileTable.COLUMN_DEVICE_ID.name, deviceId);
		cv.put(UploadFileTable.COLUMN_DEVICE_DRIVE.name, deviceDrive);
		cv.put(UploadFileTable.COLUMN_FILE_LOCATION.name, fileLocation);
		cv.put(UploadFileTable.COLUMN_FULL_PATH.name, fullPath);
		cv.put(UploadFileTable.COLUMN_FILE_SIZE.name, fileSize);

		cv.put(UploadFileTable.COLUMN_FILE_TYPE.name, fileType);
		cv.put(UploadFileTable.COLUMN_FILE_NAME.name, fileName);

		cv.put(UploadFileTable.COLUMN_UPLOAD_STATUS.name, uploadStatus);
		cv.put(UploadFileTable.COLUMN_DATE.name, date);

		cv.put(UploadFileTable.COLUMN_MODIFIED_DATE.name, modifiedDate);
		cv.put(UploadFileTable.COLUMN_CREATE_DATE.name, createDate);

		return cv;
	}

}
