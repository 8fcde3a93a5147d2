/*
 * Pages through the photos of a single folder, 256 per page, on top of CachePageRecord.
 * getResultAllCount and getResultList both bind the parent's folder id, or -1 when there is no
 * parent. Each picks either a plain query or, when a search filter is active, a variant that joins
 * Folders and has the filter SQL appended. Both run their task through execute and time it only
 * when the app stopwatch flag is the string "true".
 */
package com.selrovik.common.core.miocrawlerdb.filesystem;

import android.database.Cursor;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.miocrawlerdb.BaseDatabaseService;
import com.selrovik.common.core.miocrawlerdb.MiocrawlerDatabase;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.StopWatch;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailPageRecordForOrion extends CachePageRecord<PhotoFile> {
	protected PhotoFile parent;

	/**
	 * The plain count and list queries take one argument, the folder id. List rows hold name,
	 * modified date, creation date and id, in that order.
	 */
	protected static String ORION_FIND_ALL_FILE_COUNT_SQL = "SELECT COUNT(1) fileCount \n FROM Files f\n WHERE f.folder_id = ? ";
	private static String ORION_FIND_ALL_FILE_SQL = "SELECT f.name, f.modified_date AS mdate, f.cdate, f.file_id\n FROM Files f \n WHERE f.folder_id = ? ";

	/**
	 * In the count variant the join is the only difference. The list variant also returns the
	 * folder name first, which shifts every later column index by one.
	 */
	protected static String ORION_FIND_ALL_FILE_COUNT_SQL_SEARCH = "SELECT COUNT(1) fileCount \nFROM Files f LEFT JOIN Folders d ON f.folder_id = d.folder_id \nWHERE f.folder_id = ? ";
	private static String ORION_FIND_ALL_FILE_SQL_SEARCH = "SELECT d.name, f.name, f.modified_date as mdate, f.cdate, f.file_id\nFROM Files f LEFT JOIN Folders d ON f.folder_id = d.folder_id \nWHERE f.folder_id = ? ";

	/**
	 * Used only for search results; unfiltered pages take their order from getFileOrderBySql.
	 */
	private static String ORDER_BY_SQL = "\nORDER BY f.name";
	private static String FIND_FOLDER_BY_PATH_SQL = "SELECT folder_id as id, name, modified_date as mdate, image_count, all_image_count, slideshow_images_name\n FROM FOLDERS WHERE name = ?";
	private static String FIND_FOLDER_BY_ID_SQL = "SELECT folder_id as id FROM Folders WHERE name = ?";
	private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER = "SELECT COUNT(1) AS fileCount FROM Files WHERE parent_folder_id = ?";
	private static String GET_ALLSUBFOLDER_FILECOUNT_SQL = "SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0 AND (NAME = ? OR NAME LIKE ? ESCAPE '\\')";

	public ThumbnailPageRecordForOrion(Device device, PhotoFile parent, MiocrawlerDatabase miocrawlerDatabase,
			String THIS_FOLDER_NAME, String bigTransCode, boolean isBigSize, SearchFilterInterface searchFilterInterface, int sortMode) {
		// 256 is the page size that getResultList multiplies by the page number.
		super(device, miocrawlerDatabase, THIS_FOLDER_NAME, bigTransCode, 256, searchFilterInterface, sortMode);
		// When parent is null the field stays null, and the queries then bind folder id -1.
		if (parent != null)
			this.parent = parent;
		transcode = getTranscode(isBigSize);
	}

	protected String getSqlForfindFolderByPath() {
	   return FIND_FOLDER_BY_PATH_SQL;
	}
	protected String getSqlForfindFolderByID() {
		return FIND_FOLDER_BY_ID_SQL;
    }
	protected String getSqlForfindFolderFileCountByFilter() {
        return GET_FOLDER_FILECOUNT_SQL_BYFILTER;
    }
	protected String getSqlForfindAllSubFolderFileCount() {
        return GET_ALLSUBFOLDER_FILECOUNT_SQL;
    }

	protected int getResultAllCount() {
		BaseDatabaseService.SqlTask<Integer> sqlTask = new BaseDatabaseService.SqlTask<Integer>() {
			public Integer execute() {
				StringBuilder sql;
				if (searchFilterInterface.isSearchFilterApplied()) {
					sql = new StringBuilder(ORION_FIND_ALL_FILE_COUNT_SQL_SEARCH);
					sql.append(getFilterSql());
				} else {
					sql = new StringBuilder(ORION_FIND_ALL_FILE_COUNT_SQL);
				}
				// Stays 0 when the cursor is null or has no row.
				Integer count = 0;
				int folderId = (parent == null) ? -1 : parent.id;
				Cursor c = rawQuery(sql.toString(), new String[] { String.valueOf(folderId) });
				if (c != null && c.moveToFirst()) {
					count = c.getInt(0);
				}
				return count;
			}
		};
		StopWatch watch = null;
		if ("true".equals(StopWatch.appStopWatch)) {
			watch = new StopWatch("ThumbnailGetCount");
			watch.begin();
		}
		// execute hands back the task's Integer, which is unboxed on return.
		Integer countInt = (Integer) execute(sqlTask);
		if (watch != null) {
			if (searchFilterInterface.isSearchFilterApplied()) {
				watch.end("search : " + searchFilterInterface.getSearchQueryFilter() + " : " + parent.getVirtualPath());
			} else {
				watch.end(parent.getVirtualPath());
			}
		}
		return countInt;
	}

	@Override
	protected List<PhotoFile> getResultList(final int pageNum) {
		// Page 0 covers rows 0 to 255 and page 2 starts at offset 512. whereArgs binds the folder
		// id, LIMIT 256 and this offset, in that order.
		final int startIndex = pageSize * pageNum;
		BaseDatabaseService.SqlTask<List<PhotoFile>> sqlTask = new BaseDatabaseService.SqlTask<List<PhotoFile>>("Thumbnail") {
			public List<PhotoFile> execute() {
				List<PhotoFile> result = new ArrayList<PhotoFile>();
				int folderId = (parent == null) ? -1 : parent.id;
				String[] whereArgs = new String[] { String.valueOf(folderId), ""+pageSize, ""+startIndex };
				
				if (searchFilterInterface.isSearchFilterApplied()) {
					StringBuilder sql = new StringBuilder(ORION_FIND_ALL_FILE_SQL_SEARCH);
					sql.append(getFilterSql());
					sql.append(ORDER_BY_SQL);
					sql.append("\nLIMIT ? OFFSET ?");
					Cursor c = rawQuery(sql.toString(), whereArgs);
					if (c != null && c.moveToFirst()) {
						do {
							PhotoFile photoFile = new PhotoFile(false, device);
							String nf = c.getString(0);
							String name = c.getString(1);
							// Combines the folder name from the join with the file name.
							String fp = FileUtils.concat(new String[]{nf, name});
							photoFile.setVirtualPath(fp);
							photoFile.lastModifyTime = c.getInt(2);
							photoFile.createdTime = c.getInt(3);
							photoFile.id  = c.getInt(4);
							result.add(photoFile);
						} while (c.moveToNext());
					}
				} else {
					// Without the join, each path is built from the parent's own path plus the
					// file name.
					String parentPath = (parent == null) ? null : parent.getVirtualPath();
					StringBuilder sql = new StringBuilder(ORION_FIND_ALL_FILE_SQL);
					// The ordering comes from the inherited getFileOrderBySql rather than
					// ORDER_BY_SQL.
					sql.append(getFileOrderBySql());
					sql.append("\nLIMIT ? OFFSET ?");
					Cursor c = rawQuery(sql.toString(), whereArgs);
					if (c != null && c.moveToFirst()) {
						do {
							PhotoFile photoFile = new PhotoFile(false, device);
								String name = c.getString(0);
								photoFile.setVirtualPath(FileUtils.concat(new String[]{parentPath, name}));
								photoFile.lastModifyTime = c.getInt(1);
								photoFile.createdTime = c.getInt(2);
								photoFile.id  = c.getInt(3);
							result.add(photoFile);
						} while (c.moveToNext());

					}
				}
				return result;
			}
		};
		StopWatch watch = null;
		if ("true".equals(StopWatch.appStopWatch)) {
			watch = new StopWatch("ThumbnilGetList");
			watch.begin();
		}
		List<PhotoFile> ret = (List<PhotoFile>) execute(sqlTask);
		if (watch != null) {
			if (searchFilterInterface.isSearchFilterApplied()) {
				watch.end("search : " + searchFilterInterface.getSearchQueryFilter() + " : " + parent.getVirtualPath());
			} else {
				watch.end(parent.getVirtualPath());
			}
		}
		return ret;
	}

	/**
	 * Sets the fixed transcode "tn96s1", clears the cache path, and returns the same object.
	 */
	protected PhotoFile toCache(PhotoFile file) {
		file.setTranscode("tn96s1");
		file.setCachePath(null);
		return file;
	}
}
