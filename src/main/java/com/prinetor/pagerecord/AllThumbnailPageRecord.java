/*
 * Pages through every file that sits under a folder, newest creation date first, and wraps each
 * one as a FileCache tagged with a transcode value chosen by the isBig constructor flag. The
 * constructor hands a page size of 256 to the superclass. getResultAllCount and getResultList each
 * run their query as a SqlTask through execute. Both append getFilterSql() to the WHERE clause of
 * a Files/Folders join, except that the unfiltered total is read from a stored property.
 */
package com.prinetor.pagerecord;

import android.database.Cursor;

import com.prinetor.core.BaseDatabaseService;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.FileCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.util.FileUtils;
import com.prinetor.util.StopWatch;
import com.prinetor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AllThumbnailPageRecord extends CachePageRecord<FileCache>{

	private static final String tag = "AllThumbnailPageRecord";
	
	/**
	 * Reads a precomputed total kept under the fileCount key, so no COUNT over Files runs when
	 * there is no filter.
	 */
	private static String FIND_ALL_FILE_COUNT_WITHOUT_FILTER_SQL = 
			"SELECT value \n" +
			"FROM properties \n" +
			"WHERE key = 'fileCount'";
	
	/**
	 * f.parent != 0 leaves out files with no folder. The filter SQL is appended straight after
	 * this WHERE clause, so it has to extend that clause.
	 */
	private static String FIND_ALL_FILE_COUNT_SQL = 
			"SELECT COUNT(1) fileCount \n" +
			"FROM Files f LEFT JOIN Folders d ON f.parent = d.id \n" +
			"WHERE f.parent != 0 ";
	
	/**
	 * getResultList reads folder name, file name, mdate and cdate by index 0 to 3.
	 */
	private static String FIND_ALL_FILE_SQL = 
			"SELECT d.name, f.name, f.mdate, f.cdate\n" +
			"FROM Files f LEFT JOIN Folders d ON f.parent = d.id \n" +
			"WHERE f.parent != 0 ";
	
	private static String ORDER_BY_SQL = 
			"\nORDER BY f.cdate desc";
	
	private static String FIND_FOLDER_BY_PATH_SQL = 
			"SELECT id, name, mdate, image_count, all_image_count, slideshow_images_name\n " +
			"FROM FOLDERS WHERE name = ?";
	
	private static String FIND_FOLDER_BY_ID_SQL =
			"SELECT id FROM Folders WHERE name = ?";
	
	private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER = 
			"SELECT COUNT(1) AS fileCount FROM Files WHERE parent = ?";
	
	private static String GET_ALLSUBFOLDER_FILECOUNT_SQL =
			 "SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0 AND (NAME = ? OR NAME LIKE ?)";
	
	/**
	 * Set once in the constructor and passed into every FileCache made by toCache.
	 */
	public String transcode;
	
	private static final int ALL_THUMB_PAGE_SIZE = 256;
	
	public AllThumbnailPageRecord(NasDevice device, boolean isBig) {
		super(device, ALL_THUMB_PAGE_SIZE);
		transcode = getTranscode(isBig);
	}

	@Override
	protected String getSqlForfindFolderByPath() {
		return FIND_FOLDER_BY_PATH_SQL;
	}
	
	@Override
	protected String getSqlForfindFolderByID() {
		return FIND_FOLDER_BY_ID_SQL;
	}
	
	@Override
	protected String getSqlForfindFolderFileCountByFilter() {
		return GET_FOLDER_FILECOUNT_SQL_BYFILTER;
	}
	
	@Override
	protected String getSqlForfindAllSubFolderFileCount() {
		return GET_ALLSUBFOLDER_FILECOUNT_SQL;
	}
	
	@Override
	protected int getResultAllCount() {
		BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask() {
			@Override
			public Object execute() {
				final String filter = getFilterSql();
				StringBuilder sql;
				// The choice depends on whether the filter string is empty, not on
				// isSearchFilterApplied.
				if (StringUtils.isEmpty(filter)) {
					sql = new StringBuilder(FIND_ALL_FILE_COUNT_WITHOUT_FILTER_SQL);
				} else {
					sql = new StringBuilder(FIND_ALL_FILE_COUNT_SQL);
					sql.append(filter);
				}
				Cursor cursor = rawQuery(sql.toString(), null);
				// Stays 0 when no row comes back, for example when the fileCount property is
				// absent.
				Integer count = 0;
				if (cursor != null && cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
				return count;
			}
		};
		StopWatch watchExecute = null;
		if ("true".equals(StopWatch.appStopWatch)) {
		   watchExecute = new StopWatch("AllThumbnailGetCount");
	      watchExecute.begin();
		}
		Integer count = (Integer) execute(task);
	   if (watchExecute != null) {
	      if (CacheAgentManager.getInstance().isSearchFilterApplied()) {
	         watchExecute.end("search : " + CacheAgentManager.getInstance().getSearchQueryFilter());
	      } else {
	         watchExecute.end();
	      }
	   }
      return count;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<PhotoFile> getResultList(int pageNum) {
		// With 256 rows per page, page 2 starts at row 512.
		final int startIndex = pageSize * pageNum;
		BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask() {
			@Override
			public Object execute() {
				List<PhotoFile> list = new ArrayList<PhotoFile>();
				StringBuilder sql = new StringBuilder(FIND_ALL_FILE_SQL);
				// The filter must land before ORDER BY and LIMIT for the statement to parse.
				sql.append(getFilterSql());
				sql.append(ORDER_BY_SQL);
				sql.append("\nLIMIT ? OFFSET ?");
				Cursor cursor = rawQuery(sql.toString(),
						new String[]{String.valueOf(pageSize), String.valueOf(startIndex)});
				if (cursor != null && cursor.moveToFirst()) {
					do {
						PhotoFile photoFile = new PhotoFile(1, device, technolegyType);
						String path = cursor.getString(0);
						String name = cursor.getString(1);
						// The full path is the folder name joined to the file name.
						String virtualPath = FileUtils.concat(new String[]{path, name});
						photoFile.setVirtualPath(virtualPath);
						photoFile.lastModifyTime = cursor.getInt(2);
						photoFile.createdTime = cursor.getInt(3);
						list.add(photoFile);
					} while(cursor.moveToNext());
				}
				return list;
			}
		};
		StopWatch watchExecute = null;
        if ("true".equals(StopWatch.appStopWatch)) {
           watchExecute = new StopWatch("AllThumbnailGetList");
            watchExecute.begin();
        }
		List<PhotoFile> result = (List<PhotoFile>) execute(task);
		// The label adds the search query when a filter is active.
		if (watchExecute != null) {
		   if (CacheAgentManager.getInstance().isSearchFilterApplied()) {
            watchExecute.end("search : " + CacheAgentManager.getInstance().getSearchQueryFilter());
         } else {
            watchExecute.end();
         }
		}
		return result;
	}

	@Override
	protected FileCache toCache(PhotoFile photoFile) {
		FileCache file = new FileCache(photoFile, transcode);
		return file;
	}
}
