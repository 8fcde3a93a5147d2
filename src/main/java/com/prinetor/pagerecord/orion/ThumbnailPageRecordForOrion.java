/*
 * Pages through the files of one folder in the local Orion database, 256 rows per page, and turns
 * each row into a PhotoFile and then into a FileCache that is queued for image download. The
 * overridden CachePageRecord hooks build SQL from the static query strings and run it inside a
 * BaseDatabaseService.SqlTask through execute. Both the count and the list choose the joined
 * search form when the cache manager reports a search filter, and the plain form otherwise. Both
 * bind the parent folder id, or -1 when there is no parent.
 */
package com.prinetor.pagerecord.orion;

import android.database.Cursor;

import com.prinetor.core.BaseDatabaseService;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FileCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.pagerecord.CachePageRecord;
import com.prinetor.util.FileUtils;
import com.prinetor.util.StopWatch;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailPageRecordForOrion extends CachePageRecord<FileCache> {
	private static final String tag = ThumbnailPageRecordForOrion.class
			.getSimpleName();
	/**
	 * Plain count query; its single placeholder takes the parent folder id.
	 */
	protected  static String ORION_FIND_ALL_FILE_COUNT_SQL =
			"SELECT COUNT(1) fileCount \n" +
	        " FROM Files f\n" +
		    " WHERE f.folder_id = ? ";
	
	private static String ORION_FIND_ALL_FILE_SQL = 
			"SELECT f.name, f.modified_date AS mdate, f.cdate\n" +
			" FROM Files f \n" +
			" WHERE f.folder_id = ? ";
	

	
	/**
	 * The search count uses the same join and the same appended filter text as the search listing,
	 * so the total it gives covers the rows that the listing pages through.
	 */
	protected  static String ORION_FIND_ALL_FILE_COUNT_SQL_SEARCH =
			"SELECT COUNT(1) fileCount \n" +
	        "FROM Files f LEFT JOIN Folders d ON f.folder_id = d.folder_id \n" + 
	        "WHERE f.folder_id = ? ";
	
	/**
	 * Column order matters: getResultList reads the folder name at index 0, the file name at 1,
	 * mdate at 2 and cdate at 3, which is one place later than the plain query.
	 */
	private static String ORION_FIND_ALL_FILE_SQL_SEARCH = 
			"SELECT d.name, f.name, f.modified_date as mdate, f.cdate\n" +
			"FROM Files f LEFT JOIN Folders d ON f.folder_id = d.folder_id \n" + 
			"WHERE f.folder_id = ? ";

	
	/**
	 * Appended before LIMIT and OFFSET so that every page comes from the same name order and pages
	 * do not overlap.
	 */
	private static String ORDER_BY_SQL = "\nORDER BY f.name";

	private static String FIND_FOLDER_BY_PATH_SQL = "SELECT folder_id as id, name, modified_date as mdate, image_count, all_image_count, slideshow_images_name\n"
			+ " FROM FOLDERS WHERE name = ?";

	private static String FIND_FOLDER_BY_ID_SQL = "SELECT folder_id as id FROM Folders WHERE name = ?";
	
	private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER ="SELECT COUNT(1) AS fileCount FROM Files WHERE parent_folder_id = ?";

	/**
	 * Takes two parameters, an exact folder name and a LIKE pattern, and sums IMAGE_COUNT only
	 * over rows whose count is positive.
	 */
	private static String GET_ALLSUBFOLDER_FILECOUNT_SQL ="SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0 AND (NAME = ? OR NAME LIKE ?)";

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
	/**
	 * Passed to the superclass as the page size, so it is the LIMIT of every page query.
	 */
	private static final int THUMBNAIL_PAGE_SIZE = 256;


	protected PhotoFile parent;

	/**
	 * A null parentFolder leaves parent null, so both queries bind -1; isBig picks the transcode
	 * setting through getTranscode.
	 */
	public ThumbnailPageRecordForOrion(NasDevice device, Cache parentFolder,
			boolean isBig) {
		super(device, THUMBNAIL_PAGE_SIZE);
		if (parentFolder != null)
			parent = parentFolder.photoFile;
		transcode = getTranscode(isBig);
	}

	@Override
	protected int getResultAllCount() {
		BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask() {

			@Override
			public Object execute() {
				Integer count = 0;
				StringBuilder sql;
				if(cacheManger.isSearchFilterApplied()){
					sql = new StringBuilder(ORION_FIND_ALL_FILE_COUNT_SQL_SEARCH);
					sql.append(getFilterSql());
				}else{
					sql = new StringBuilder(ORION_FIND_ALL_FILE_COUNT_SQL);
				}
				int i = parent == null ? -1 : parent.id;
				Cursor cursor = rawQuery(sql.toString(),  new String[]{String.valueOf(i)});
				if (cursor != null) {
					// The count stays 0 when the cursor is null or returns no row.
					if (cursor.moveToFirst())
						count = cursor.getInt(0);
				}
				return count;
			}
		};
		StopWatch watchExecute = null;
		// Timing is done only when StopWatch.appStopWatch is exactly the string "true".
		if ("true".equals(StopWatch.appStopWatch))
		{
			watchExecute = new StopWatch("ThumbnailGetCount");
	    	watchExecute.begin();
		}		
		
		Integer count = (Integer) this.execute(task);
		
		if (watchExecute != null)
		{
			if(CacheAgentManager.getInstance().isSearchFilterApplied()){
				watchExecute.end("search : " + CacheAgentManager.getInstance().getSearchQueryFilter() + " : " + parent.getVirtualPath());
			}else{
				watchExecute.end(parent.getVirtualPath());
			}
		}
		
		return count;
	}

	@Override
	protected List<PhotoFile> getResultList(final int pageNum) {
		// Zero-based page offset: page 2 with a page size of 256 starts at row 512.
		final int startIndex = pageSize * pageNum ;		
		BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask("Thumbnail") {

			@Override
			public Object execute() {
				List<PhotoFile> list = new ArrayList<PhotoFile>();

				StringBuilder sql;				

				int parentId = parent == null ? -1 : parent.id;
				// Bound in placeholder order: the folder id first, then LIMIT and OFFSET, which
				// are appended last.
				final String[] params = { String.valueOf(parentId), "" + pageSize, "" + startIndex };

				if(cacheManger.isSearchFilterApplied()){
					sql = new StringBuilder(ORION_FIND_ALL_FILE_SQL_SEARCH);
					sql.append(getFilterSql());
					sql.append(ORDER_BY_SQL);
					sql.append("\nLIMIT ? OFFSET ?");
					
					Cursor cursor = rawQuery(sql.toString(), params);
					
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							do {
								PhotoFile photoFile = new PhotoFile(
										1, device, technolegyType);
								String path = cursor.getString(0);
								String name = cursor.getString(1);
								// The virtual path is the folder name from the join followed by
								// the file name, joined by FileUtils.concat.
								String virtualPath = FileUtils.concat(new String[]{path, name});

								photoFile.setVirtualPath(virtualPath);
								// The modified and created times are read as ints from the mdate
								// and cdate columns.
								photoFile.lastModifyTime = cursor.getInt(2);
                                photoFile.createdTime = cursor.getInt(3);

								list.add(photoFile);
							} while (cursor.moveToNext());
						}
					}
				}else{
					// Without a parent folder the -1 folder id matches no rows, so path is never used.
					String path = parent == null ? null : parent.getVirtualPath();
					sql = new StringBuilder(ORION_FIND_ALL_FILE_SQL);
					sql.append(ORDER_BY_SQL);
					sql.append("\nLIMIT ? OFFSET ?");
					
					Cursor cursor = rawQuery(sql.toString(), params);
					
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							do {
								PhotoFile photoFile = new PhotoFile(
										1, device, technolegyType);
								String name = cursor.getString(0);

								photoFile.setVirtualPath(FileUtils.concat(new String[] { path, name }));
								photoFile.lastModifyTime = cursor.getInt(1);
                                photoFile.createdTime = cursor.getInt(2);

								list.add(photoFile);
							} while (cursor.moveToNext());
						}
					}
				}
				return list;
			}
		};
		
		StopWatch watchExecute = null;
		if ("true".equals(StopWatch.appStopWatch))
		{
			watchExecute = new StopWatch("ThumbnilGetList");
	    	watchExecute.begin();
		}
		
		@SuppressWarnings("unchecked")
		List<PhotoFile> result = (List<PhotoFile>) this.execute(task);
		
		if (watchExecute != null)
		{
			if(CacheAgentManager.getInstance().isSearchFilterApplied()){
				watchExecute.end("search : " + CacheAgentManager.getInstance().getSearchQueryFilter() + " : " + parent.getVirtualPath());
			}else{
				watchExecute.end(parent.getVirtualPath());
			}
		}
		
		return result;
	}

	@Override
	protected FileCache toCache(PhotoFile photoFile) {
		// Every cache built here is queued at the end of the image download queue, so each loaded
		// page schedules its own thumbnails.
		FileCache fileCache = new FileCache(photoFile, transcode);

		CacheAgentManager.getInstance().addImgDownloadTaskToLast(fileCache);

		return fileCache;
	}
	
}
