/*
 * Reads, counts and deletes rows of the UploadFile table. Each public method wraps its SQL in an
 * anonymous SqlTask opened on dbHelper's writable database and returns whatever task.execute()
 * yields. Listing methods step through the cursor and build one UploadFile per row. Count methods
 * read either the first column of a COUNT(*) row or the cursor's row count. Most methods pick
 * between two statements: when the device id is null or empty, the Device_ID filter is dropped and
 * rows of every device match.
 */
package com.selrovik.common.core.upload;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.selrovik.common.base.orion.model.UploadFile;
import com.selrovik.common.utils.database.DatabaseAgent;

import java.util.ArrayList;

public class UploadFileDBAgent extends DatabaseAgent{
	/**
	 * Each SELECT text carries a [COLUMES] token, which is passed to getSql together with
	 * UploadFile.UploadFileTable.COLUMES.
	 */
	private static final String SQL_GET_ALL_UPLOAD_CAMERA_BY_STATUS = "SELECT [COLUMES] FROM UploadFile WHERE Uploaded_Status = ?";
	private static final String SQL_DEL_ALL_UPLOAD_CAMERA_BY_STATUS = "DELETE FROM UploadFile WHERE Uploaded_Status = ?";
	private static final String SQL_GET_UPLOAD_BY_ID = "SELECT [COLUMES] FROM UploadFile WHERE Image_ID = ? AND Device_ID = ?";
	
	/**
	 * Before is strictly less and after is greater or equal, so a row stamped exactly at the
	 * boundary falls only into after, never into both.
	 */
	private static final String SQL_GET_UPLOAD_CAMERA_BEFORE_TIMESTAMP_BY_STATUS = "SELECT [COLUMES] FROM UploadFile WHERE Uploaded_Status = ? AND Time_Stamp < ?";
	private static final String SQL_GET_UPLOAD_CAMERA_AFTER_TIMESTAMP_BY_STATUS = "SELECT [COLUMES] FROM UploadFile WHERE Uploaded_Status = ? AND Time_Stamp >= ?";
	private static final String SQL_DEL_UPLOAD_CAMERA_BEFORE_TIMESTAMP_BY_STATUS = "DELETE FROM UploadFile WHERE Uploaded_Status = ? AND Time_Stamp < ?";

	private static final String SQL_GET_ALL_UPLOAD_CAMERA_BY_STATUS_DEVICEID = "SELECT [COLUMES] FROM UploadFile WHERE Uploaded_Status = ? AND Device_ID = ?";
	private static final String SQL_DEL_ALL_UPLOAD_CAMERA_BY_STATUS_DEVICEID = "DELETE FROM UploadFile WHERE Uploaded_Status = ? AND Device_ID = ?";

	private static final String SQL_GET_UPLOAD_CAMERA_BEFORE_TIMESTAMP_BY_STATUS_DEVICEID = "SELECT [COLUMES] FROM UploadFile WHERE Uploaded_Status = ? AND Time_Stamp < ? AND Device_ID = ?";
	private static final String SQL_GET_UPLOAD_CAMERA_AFTER_TIMESTAMP_BY_STATUS_DEVICEID = "SELECT [COLUMES] FROM UploadFile WHERE Uploaded_Status = ? AND Time_Stamp >= ? AND Device_ID = ?";
	private static final String SQL_DEL_UPLOAD_CAMERA_BEFORE_TIMESTAMP_BY_STATUS_DEVICEID = "DELETE FROM UploadFile WHERE Uploaded_Status = ? AND Time_Stamp < ? AND Device_ID = ?";
			
	/**
	 * The COUNT statements have no device-optional form, so Device_ID is always bound for them.
	 */
	private static final String SQL_GET_UPLOAD_CAMERA_PHOTOS_COUNT = "SELECT COUNT(*) FROM UploadFile WHERE Uploaded_Status = ? AND Device_ID = ?";
	
	/**
	 * This uses a strict > rather than the >= of the after queries, so a row exactly at the limit
	 * is not counted.
	 */
	private static final String SQL_GET_UPLOAD_CAMERA_PHOTOS_COUNT_WITH_DATE_LIMIT = "SELECT COUNT(*) FROM UploadFile WHERE Uploaded_Status = ? AND Device_ID = ? AND Time_Stamp > ?";
	/**
	 * Every method below opens its task on dbHelper.getWritableDatabase(), even the ones that only
	 * read.
	 */
	public UploadFileDBAgent(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	
	public ArrayList<UploadFile> getAllUploadFileByStatus(final int status,
			final String orionDeviceId) {
		SqlTask<ArrayList<UploadFile>> task = new SqlTask<ArrayList<UploadFile>>(dbHelper.getWritableDatabase()){
			@Override
			public ArrayList<UploadFile> doExecute() {
				ArrayList<UploadFile> allUploadFiles = new ArrayList<>();
				Cursor cursor = null;
				// A null device id and an empty one both select the unfiltered query; status is
				// bound as its decimal string, e.g. 2 becomes "2".
				if(orionDeviceId!=null && !orionDeviceId.equals("")){
					cursor = rawQuery(getSql(SQL_GET_ALL_UPLOAD_CAMERA_BY_STATUS_DEVICEID,UploadFile.UploadFileTable.COLUMES),
							new String[]{String.valueOf(status),orionDeviceId});
				}else{
					cursor = rawQuery(getSql(SQL_GET_ALL_UPLOAD_CAMERA_BY_STATUS,UploadFile.UploadFileTable.COLUMES),
							new String[]{String.valueOf(status)});
				}
				// moveToFirst is false on an empty result, so the method returns an empty list
				// rather than null.
				if(cursor!=null&&cursor.moveToFirst()){
					do{
						UploadFile uploadFile = new UploadFile(cursor);
						allUploadFiles.add(uploadFile);
					}while(cursor.moveToNext());
				}
				return allUploadFiles;
			}
		};
		return task.execute();
	}

	/**
	 * Returns rows whose Time_Stamp is at or after timeStamp; with timeStamp 1000, rows at 1000
	 * and 1500 come back and a row at 999 does not.
	 */
	public ArrayList<UploadFile> getUploadFileAfterTimestampByStatus(final int status, final long timeStamp,
			final String orionDeviceId) {
		SqlTask<ArrayList<UploadFile>> task = new SqlTask<ArrayList<UploadFile>>(dbHelper.getWritableDatabase()){
			@Override
			public ArrayList<UploadFile> doExecute() {
				ArrayList<UploadFile> mUploadFiles = new ArrayList<>();
				Cursor cursor = null;
				if(orionDeviceId!=null && !orionDeviceId.equals("")){
					cursor = rawQuery(getSql(SQL_GET_UPLOAD_CAMERA_AFTER_TIMESTAMP_BY_STATUS_DEVICEID,UploadFile.UploadFileTable.COLUMES),
							new String[]{String.valueOf(status),String.valueOf(timeStamp),orionDeviceId});
				}else{
					cursor = rawQuery(getSql(SQL_GET_UPLOAD_CAMERA_AFTER_TIMESTAMP_BY_STATUS,UploadFile.UploadFileTable.COLUMES),
							new String[]{String.valueOf(status),String.valueOf(timeStamp)});
				}
				if(cursor!=null&&cursor.moveToFirst()){
					do{
						UploadFile uploadFile = new UploadFile(cursor);
						mUploadFiles.add(uploadFile);
					}while(cursor.moveToNext());
				}
				return mUploadFiles;
			}
		};
		return task.execute();
	}
	
	/**
	 * Mirrors the after query with Time_Stamp < timeStamp, so for the same arguments the two lists
	 * split the matching rows without overlap.
	 */
	public ArrayList<UploadFile> getUploadFileBeforeTimestampByStatus(final int status, final long timeStamp,
			final String orionDeviceId) {
		SqlTask<ArrayList<UploadFile>> task = new SqlTask<ArrayList<UploadFile>>(dbHelper.getWritableDatabase()){
			@Override
			public ArrayList<UploadFile> doExecute() {
				ArrayList<UploadFile> mUploadFiles = new ArrayList<>();
				Cursor cursor = null;
				if(orionDeviceId!=null && !orionDeviceId.equals("")){
					cursor = rawQuery(getSql(SQL_GET_UPLOAD_CAMERA_BEFORE_TIMESTAMP_BY_STATUS_DEVICEID,UploadFile.UploadFileTable.COLUMES),
							new String[]{String.valueOf(status),String.valueOf(timeStamp),orionDeviceId});
				}else{
					cursor = rawQuery(getSql(SQL_GET_UPLOAD_CAMERA_BEFORE_TIMESTAMP_BY_STATUS,UploadFile.UploadFileTable.COLUMES),
							new String[]{String.valueOf(status),String.valueOf(timeStamp)});
				}
				if(cursor!=null&&cursor.moveToFirst()){
					do{
						UploadFile uploadFile = new UploadFile(cursor);
						mUploadFiles.add(uploadFile);
					}while(cursor.moveToNext());
				}
				return mUploadFiles;
			}
		};
		return task.execute();
	}

	/**
	 * Counts by running the full after-timestamp SELECT and taking the cursor's row count, so the
	 * result equals the size of getUploadFileAfterTimestampByStatus for the same arguments.
	 */
	public int getUploadFileCountAfterTimestampByStatus(final int status,final long timestamp,final String orionDeviceId) {
		SqlTask<Integer> task = new SqlTask<Integer>(dbHelper.getWritableDatabase()){
			@Override
			public Integer doExecute() {
				Cursor cursor = null;
				if(orionDeviceId!=null && !orionDeviceId.equals("")){
					cursor = rawQuery(getSql(SQL_GET_UPLOAD_CAMERA_AFTER_TIMESTAMP_BY_STATUS_DEVICEID,UploadFile.UploadFileTable.COLUMES),
							new String[]{String.valueOf(status),String.valueOf(timestamp),orionDeviceId});
				}else{
					cursor = rawQuery(getSql(SQL_GET_UPLOAD_CAMERA_AFTER_TIMESTAMP_BY_STATUS,UploadFile.UploadFileTable.COLUMES),
							new String[]{String.valueOf(status),String.valueOf(timestamp)});
				}
				return cursor.getCount();
			}
		};
		return task.execute();
	}
	
	/**
	 * Matches on both Image_ID and Device_ID, reads only the first row, and returns null when none
	 * match; deviceId is bound as given, with no empty-string fallback.
	 */
	public UploadFile findUploadFileById(final int imageID,final String deviceId) {
		SqlTask<UploadFile> task = new SqlTask<UploadFile>(dbHelper.getWritableDatabase()){
			@Override
			public UploadFile doExecute() {
				UploadFile uploadFile = null;
				Cursor cursor = rawQuery(getSql(SQL_GET_UPLOAD_BY_ID,UploadFile.UploadFileTable.COLUMES),
						new String[]{String.valueOf(imageID),deviceId});
				if(cursor!=null&&cursor.moveToFirst()){
					uploadFile = new UploadFile(cursor);
				}
				return uploadFile;
			}
		};
		return task.execute();
	}
	
    /**
     * Status arrives as a String here, not an int, and is bound unchanged; the result is the first
     * column of the COUNT(*) row, or 0 if no row is read.
     */
    public int getUploadFileCountWithStatus(final String uploadStatus,final String deviceId) {	
		SqlTask<Integer> task = new SqlTask<Integer>(dbHelper.getWritableDatabase()){
			@Override
			public Integer doExecute() {
				int count = 0;
				Cursor cursor = rawQuery(getSql(SQL_GET_UPLOAD_CAMERA_PHOTOS_COUNT,UploadFile.UploadFileTable.COLUMES),
						new String[]{uploadStatus,deviceId});
				if(cursor!=null && cursor.moveToFirst()){
					count = cursor.getInt(0);
				}
				return count;
			}
		};
		return task.execute();
	}

	/**
	 * date is bound as a string and compared against Time_Stamp with a strict >; the count is 0
	 * when no row is read.
	 */
	public int getUploadFileCountWithStatusAndDatelimit(final String uploadStatus,
			final String deviceId, final String date) {
		SqlTask<Integer> task = new SqlTask<Integer>(dbHelper.getWritableDatabase()){
			@Override
			public Integer doExecute() {
				int count = 0;
				Cursor cursor = rawQuery(getSql(SQL_GET_UPLOAD_CAMERA_PHOTOS_COUNT_WITH_DATE_LIMIT,UploadFile.UploadFileTable.COLUMES),
						new String[]{uploadStatus,deviceId,date});
				if(cursor!=null && cursor.moveToFirst()){
					count = cursor.getInt(0);
				}
				return count;
			}
		};
		return task.execute();
	}
	
	/**
	 * With no device id, every row of that status is removed across all devices; arguments go to
	 * execSQL as an Object array.
	 */
	public boolean clearAllUploadFileByStatus(final int status,
			final String orionDeviceId) {
		SqlTask<Boolean> task = new SqlTask<Boolean>(dbHelper.getWritableDatabase()){
			@Override
			public Boolean doExecute() {
				String sql;
				Object[] args;
				if(orionDeviceId!=null && !orionDeviceId.equals("")){
					sql = SQL_DEL_ALL_UPLOAD_CAMERA_BY_STATUS_DEVICEID;
					args = new Object[]{String.valueOf(status),orionDeviceId};
				}else{
					sql = SQL_DEL_ALL_UPLOAD_CAMERA_BY_STATUS;
					args = new Object[]{String.valueOf(status)};
				}
				// The Boolean result comes straight from execSQL.
				return execSQL(sql,args);
			}
		};
		return task.execute();
	}
	
	/**
	 * Deletes the same rows that getUploadFileBeforeTimestampByStatus lists for equal arguments,
	 * since both use the < comparison and the same device-id branching.
	 */
	public boolean clearUploadFileBeforeTimestampByStatus(final int status, final long timeStamp,
			final String orionDeviceId) {
		SqlTask<Boolean> task = new SqlTask<Boolean>(dbHelper.getWritableDatabase()){
			@Override
			public Boolean doExecute() {
				String sql;
				Object[] args;
				if(orionDeviceId!=null && !orionDeviceId.equals("")){
					sql = SQL_DEL_UPLOAD_CAMERA_BEFORE_TIMESTAMP_BY_STATUS_DEVICEID;
					args = new Object[]{String.valueOf(status),String.valueOf(timeStamp),orionDeviceId};
				}else{
					sql = SQL_DEL_UPLOAD_CAMERA_BEFORE_TIMESTAMP_BY_STATUS;
					args = new Object[]{String.valueOf(status),String.valueOf(timeStamp)};
				}
				return execSQL(sql,args);
			}
		};
		return task.execute();
	}
}
