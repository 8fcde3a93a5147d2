/*
 * Pages through the folders that hold at least one image and turns each folder row into a
 * PhotoFile, which toCache wraps as a FolderCache. The constructor hands a page size of 512 to the
 * superclass. getResultAllCount gives the folder total and getResultList gives one page; each runs
 * its query as a SqlTask through execute. Both switch between a plain FOLDERS query and a
 * Folders/Files join narrowed by getFilterSql() whenever the cache manager reports a search
 * filter.
 */
package com.prinetor.pagerecord;

import android.database.Cursor;

import com.prinetor.core.BaseDatabaseService;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.FolderCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.util.StopWatch;
import com.prinetor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumPageRecord extends CachePageRecord<FolderCache>{

	private static final String tag = "AlbumPageRecord";
	
	private static String FIND_FOLDER_COUNT_SQL = "SELECT COUNT(1) FROM FOLDERS WHERE IMAGE_COUNT > 0 ";
	private static String FIND_FOLDER_COUNT_SQL_SEARCH =
		"SELECT COUNT(*) folderCount FROM ";
	/**
	 * The left join to Files lets the appended filter SQL see file rows, and GROUP BY d.id then
	 * collapses the repeated folder rows back to one each. This query selects no slideshow column.
	 */
	private static String FIND_ALBUM_SQL_SEARCH = 
	    "SELECT D.ID, D.NAME, D.MDATE, D.ALL_IMAGE_COUNT, D.IMAGE_COUNT \n" +
			" FROM Folders d LEFT JOIN Files f ON f.parent = d.id\n" +
			" WHERE d.image_count > 0";
	private static String GROUP_BY = 
			"\nGROUP BY d.id";
	private static String ORDER_BY = 
			"\nORDER BY upper(d.folder_name)";
	private static String FIND_FOLDER_BY_PATH_SQL = 
			"SELECT id, name, mdate, image_count, all_image_count, slideshow_images_name \n" + 
			" FROM FOLDERS WHERE name = ?";
	private static String FIND_FOLDER_BY_ID_SQL =
			"SELECT id FROM Folders WHERE name = ?";
	private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER = 
			"SELECT COUNT(1) AS fileCount FROM Files WHERE parent = ?";
	/**
	 * Sums the image counts of the folder named by the first argument plus any folder matching the
	 * LIKE pattern bound second.
	 */
	private static String GET_ALLSUBFOLDER_FILECOUNT_SQL =
			 "SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0 AND (NAME = ? OR NAME LIKE ?)";
	
	/**
	 * getResultList reads these columns by index 0 to 5, and the two ? take the page size and then
	 * the offset.
	 */
	private static final String FIND_ALBUM_SQL = 
    "SELECT ID, NAME, MDATE, ALL_IMAGE_COUNT, IMAGE_COUNT, SLIDESHOW_IMAGES_NAME" +
     " FROM FOLDERS WHERE IMAGE_COUNT > 0 GROUP BY ID ORDER BY upper(folder_name) LIMIT ? OFFSET ?";

	private static final int ALBUM_PAGE_SIZE = 512;
	
	public AlbumPageRecord(NasDevice device) {
		super(device, ALBUM_PAGE_SIZE);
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
		BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask("AlbumPageRecord.getResultAllCount()") {
			@Override
			public Object execute() {
			    StringBuilder sql;
		      // With a filter, the grouped search query becomes a subquery, so COUNT(*) counts one
		      // row per matching folder rather than one per joined file row.
		      if (CacheAgentManager.getInstance().isSearchFilterApplied()) {
		         sql = new StringBuilder(FIND_FOLDER_COUNT_SQL_SEARCH);
		         sql.append("\n(").append(FIND_ALBUM_SQL_SEARCH);
		         sql.append(getFilterSql());
		         sql.append(GROUP_BY);
		         sql.append(")");
		      } else {
		         sql = new StringBuilder(FIND_FOLDER_COUNT_SQL);
		      }
		      Cursor cursor = rawQuery(sql.toString(), null);
				// Stays 0 when the cursor is null or returns no row.
				Integer count =  0;
				if (cursor != null && cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
				return count;
			}
		};
		StopWatch watchExecute = null;
		// Timing only runs when the static flag holds the string "true", and the label records the
		// search query when a filter is active.
		if ("true".equals(StopWatch.appStopWatch)) {
		   watchExecute = new StopWatch("AlbumGetCount");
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
    protected List<PhotoFile> getResultList(final int pageNum) {
		BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask("AlbumPageRecord.getResultList()") {
			@Override
			public Object execute() {
				// Offset of this page's first row: page 3 with 512 rows per page starts at row
				// 1536.
				final int startIndex = pageSize * pageNum;
				List<PhotoFile> list = new ArrayList<PhotoFile>();
				boolean isFilter = cacheManger.isSearchFilterApplied();
				StringBuilder sql;
	          if (isFilter) {
	             sql = new StringBuilder(FIND_ALBUM_SQL_SEARCH);
	             sql.append(getFilterSql());
	             sql.append(GROUP_BY);
	             sql.append(ORDER_BY);
	             sql.append("\nLIMIT ? OFFSET ?");
	          } else {
	             sql = new StringBuilder(FIND_ALBUM_SQL);
	          }
		      // Both SQL forms end in LIMIT ? OFFSET ?, so the same two bindings serve either.
		      Cursor cursor = rawQuery(sql.toString(),
		            new String[]{String.valueOf(pageSize), String.valueOf(startIndex)});
				if (cursor != null && cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(0);
						String path = cursor.getString(1);
						int mdate = cursor.getInt(2);
						int allImageCount = cursor.getInt(3);
						int imageCount = cursor.getInt(4);
						PhotoFile photoFile = new PhotoFile(0, device, technolegyType);
						photoFile.id = id;
						photoFile.setVirtualPath(path);
						// The folder's mdate fills both time fields.
						photoFile.createdTime = mdate;
						photoFile.lastModifyTime = mdate;
						photoFile.allFileCount = allImageCount;
						photoFile.fileCount = imageCount;
						photoFile.hasSubFolder = false;
						// The search query selects only five columns, so column 5 cannot be read
						// and the slideshow list stays null.
						if (isFilter) {
	                photoFile.slideShowImagePaths = null;
	             } else {
	     		      String slideShowImagePath = cursor.getString(5);
	     		      if (StringUtils.isNotEmpty(slideShowImagePath)) {
	     		         // The regex matches one literal backslash, which is the separator between
	     		         // the stored paths.
	     		         String[] imagesArray = slideShowImagePath.split("\\\\");
	     		        photoFile.slideShowImagePaths = filterSubFolderImage(path, imagesArray);
	     		      }
	             }
						list.add(photoFile);
					} while(cursor.moveToNext());
				}
				return list;
			}
		};
		StopWatch watchExecute = null;
	   if ("true".equals(StopWatch.appStopWatch)) {
	      watchExecute = new StopWatch("AlbumGetList");
	      watchExecute.begin();
	   }
		List<PhotoFile> result = (List<PhotoFile>) execute(task);
	
		if (watchExecute != null) {
	      if (CacheAgentManager.getInstance().isSearchFilterApplied()) {
	         watchExecute.end("search : " + CacheAgentManager.getInstance().getSearchQueryFilter());
	      } else {
	         watchExecute.end();
	      }
	   }
	   return result;
	}
	
	/**
	 * Keeps only entries whose parent directory is exactly path, so deeper images drop out: for
	 * path /a, /a/x.jpg is kept and /a/b/y.jpg is not. Empty entries and entries whose only slash
	 * is at index 0 are skipped. When nothing matches, it returns a one-element array holding null
	 * rather than an empty array.
	 */
	private String[] filterSubFolderImage(String path, String[] imagesArray) {
		if (imagesArray == null) {
			return null;
		}
		
		List<String> imageList = new ArrayList<String>();
		for (int i = 0; i < imagesArray.length; i++) {
			if (StringUtils.isEmpty(imagesArray[i])) {
				continue;
			}
			int lastIndex = imagesArray[i].lastIndexOf("/");
			if (lastIndex > 0) {
				if (imagesArray[i].substring(0, lastIndex).equals(path)) {
					imageList.add(imagesArray[i]);
				}
			}
		}
		
		if (imageList.size() == 0) {
			return new String[]{ null };
		} else {
			String[] result = new String[imageList.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = imageList.get(i);
			}
			return result;
		}
	}

	@Override
	protected FolderCache toCache(PhotoFile photoFile) {
		FolderCache folder = new FolderCache(photoFile);
		return folder;
	}
}
