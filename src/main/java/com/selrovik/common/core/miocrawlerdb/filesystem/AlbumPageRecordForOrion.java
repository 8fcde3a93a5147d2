/*
 * Lists the image-holding folders of one device for a paging base class, 512 rows per page. The
 * getSqlFor methods hand fixed query text to the base class. getResultAllCount and getResultList
 * each wrap their query in a SqlTask run through execute. When the search filter is applied, both
 * switch to a query joined with Files and append the text from getFilterSql. Rows become folder
 * PhotoFile objects tied to the device, with the root folder renamed to the device name and placed
 * first.
 */
package com.selrovik.common.core.miocrawlerdb.filesystem;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.miocrawlerdb.BaseDatabaseService;
import com.selrovik.common.core.miocrawlerdb.MiocrawlerDatabase;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.StopWatch;

import java.util.ArrayList;
import java.util.List;

public class AlbumPageRecordForOrion extends CachePageRecord<PhotoFile> {
	private static final String tag = "AlbumPageRecordForOrion";

	private static String FIND_FOLDER_COUNT_SQL = "" +
			"SELECT COUNT(1) FROM FOLDERS WHERE IMAGE_COUNT > 0 ";

	private static String FIND_FOLDER_COUNT_SQL_SEARCH = "" +
			"SELECT COUNT(*) folderCount FROM ";

	private static final String FIND_ALBUM_SQL =
			"SELECT folder_id as ID, NAME, modified_date as MDATE, ALL_IMAGE_COUNT, IMAGE_COUNT, SLIDESHOW_IMAGES_NAME " +
					"FROM FOLDERS WHERE IMAGE_COUNT > 0 GROUP BY ID";

	private static String FIND_ALBUM_SQL_SEARCH =
					"SELECT D.folder_id as ID, D.NAME, D.modified_date as MDATE, D.ALL_IMAGE_COUNT, D.IMAGE_COUNT \n" +
					" FROM Folders d LEFT JOIN Files f ON f.folder_id = D.folder_id\n" +
					" WHERE d.image_count > 0";

	private static String GROUP_BY = "\nGROUP BY ID";

	private static String ORDER_BY = "\nORDER BY upper(d.folder_name)";

	private static String FIND_FOLDER_BY_PATH_SQL =
					"SELECT folder_id as id, name, modified_date as mdate, image_count, all_image_count, slideshow_images_name\n" +
					" FROM FOLDERS WHERE name = ?";

	private static String FIND_FOLDER_BY_ID_SQL =
					"SELECT folder_id as id FROM Folders WHERE name = ?";

	private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER =
					"SELECT COUNT(1) AS fileCount FROM Files WHERE parent_folder_id = ?";

	/**
	 * Sums the image counts of the folder named by the first argument and of folders matching the
	 * second argument, a LIKE pattern in which a backslash escapes wildcards.
	 */
	private static String GET_ALLSUBFOLDER_FILECOUNT_SQL =
					"SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0 AND (NAME = ? OR NAME LIKE ? ESCAPE '\\')";

	/**
	 * Rows per page; used as the LIMIT and as the multiplier for the offset.
	 */
	private static final int ALBUM_PAGE_SIZE = 512;

	public AlbumPageRecordForOrion(Device device, MiocrawlerDatabase miocrawlerDatabase, String THIS_FOLDER_NAME, String bigTransCode, boolean isBig, SearchFilterInterface searchFilterInterface, int sortMode) {
		super(device, miocrawlerDatabase, THIS_FOLDER_NAME, bigTransCode, ALBUM_PAGE_SIZE, searchFilterInterface, sortMode);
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
		BaseDatabaseService.SqlTask<Integer> task = new BaseDatabaseService.SqlTask<Integer>("AlbumPageRecordForOrion.getResultAllCount()") {
			@Override
			public Integer execute() {
				
				StringBuilder sb = null;
				// With a filter, the grouped search query becomes a subquery, so COUNT(*) counts
				// one row per matching folder rather than one per joined file row. The result
				// reads "SELECT COUNT(*) folderCount FROM (SELECT ... WHERE d.image_count > 0
				// <filter> GROUP BY ID)".
				if (searchFilterInterface.isSearchFilterApplied()) {
					sb = new StringBuilder(FIND_FOLDER_COUNT_SQL_SEARCH);
					sb.append("\n(").append(FIND_ALBUM_SQL_SEARCH);
					sb.append(getFilterSql());
					sb.append(GROUP_BY);
					sb.append(")");
				} else {
					sb = new StringBuilder(FIND_FOLDER_COUNT_SQL);
				}

				final String sql = sb.toString();
				
				Cursor cursor = null;
	            if ((Object)this instanceof SQLiteDatabase) {
	                cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object)this, sql, null);
	            } else {
	                cursor = rawQuery(sql, null);
	            }
	            
				// Stays 0 when the cursor is null or has no row.
				int allCount = 0;
				if (cursor != null && cursor.moveToFirst()) { // 固定有解
					allCount = cursor.getInt(0);
				}
				return allCount;
			}
		};
		

		StopWatch stopWatch = null;
		// Timing runs only when StopWatch.appStopWatch is the string "true"; for searches, the
		// filter text is added to the end log.
		if("true".equals(StopWatch.appStopWatch)) {
			stopWatch = new StopWatch("AlbumGetCount");
			stopWatch.begin();
		}

		Integer result = (Integer) execute(task);

		if(stopWatch != null) {
			if (searchFilterInterface.isSearchFilterApplied()) {
				stopWatch.end("search : " + searchFilterInterface.getSearchQueryFilter());
			} else {
				stopWatch.end();
			}
		}


		return result.intValue();
	}

	@Override
	protected List<PhotoFile> getResultList(final int pageNum) {
		BaseDatabaseService.SqlTask<List<PhotoFile>> task = new BaseDatabaseService.SqlTask<List<PhotoFile>>("AlbumPageRecordForOrion.getResultList()") {
			@Override
			public List<PhotoFile> execute() {
				// Page numbers start at 0. For example, page 2 with a page size of 512 gives an
				// offset of 1024, and both values are bound as strings to LIMIT and OFFSET.
				final int offset = pageNum * pageSize;

				final List<PhotoFile> list = new ArrayList<>();
				final boolean isFilter = searchFilterInterface.isSearchFilterApplied();
				final StringBuilder sbSql;
				if (isFilter) {
					// The search query selects no slide-show column, which is why the filtered
					// branch below sets slideShowImagePaths to null instead of reading column 5.
					sbSql = new StringBuilder(FIND_ALBUM_SQL_SEARCH);
					sbSql.append(getFilterSql());
					sbSql.append(GROUP_BY);
					sbSql.append(ORDER_BY);
					sbSql.append("\nLIMIT ? OFFSET ?");
				} else {
					sbSql = new StringBuilder(FIND_ALBUM_SQL);
					sbSql.append(getFolderOrderBySql());
					sbSql.append("\nLIMIT ? OFFSET ?");
				}

				final String[] args = new String[] {String.valueOf(pageSize), String.valueOf(offset)};
				final String sql = sbSql.toString();
				
				Cursor cursor = null;
	            if ((Object)this instanceof SQLiteDatabase) {
	                cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object)this, sql, args);
	            } else {
	                cursor = rawQuery(sql, args);
	            }

				if (cursor != null && cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(0);
						String name = cursor.getString(1);
						// Column 2 is read as an int and used for both the created and the
						// modified time.
						int date = cursor.getInt(2);
						int allImageCount = cursor.getInt(3);
						int imageCount = cursor.getInt(4);

						PhotoFile record = new PhotoFile(true, device);
						record.id = id;
						record.setVirtualPath(name);
						// The root folder shows the device name instead of "/".
						if (record.isRoot) {
							record.setName(device.deviceName);
						}
						record.createdTime = date;
						record.lastModifyTime = date;
						record.allFileCount = allImageCount;
						record.fileCount = imageCount;
						record.hasSubFolder = false;

						if (isFilter) {
							record.slideShowImagePaths = null;
						} else {
							final String slideShowImagePaths =  cursor.getString(5);
							if (!TextUtils.isEmpty(slideShowImagePaths)) {
								// The stored list is joined with backslashes; only images directly
								// inside this folder are kept.
								final String[] imgPathsArray = slideShowImagePaths.split(PhotoFile.SLIDE_SHOW_IMAGE_PATH_SEPARATOR);
								record.slideShowImagePaths = filterSubFolderImage(name, imgPathsArray);
							}
						}

						// The root moves to the head of the page, and its isRoot flag is cleared
						// before it is returned.
						if (record.isRoot) {
							record.isRoot = false;
							list.add(0, record);
						} else {
							list.add(record);
						}

						if (!cursor.moveToNext()) {
							break;
						}
					} while(true);
				}

				return list;
			}
		};

		StopWatch stopWatch = null;
		if("true".equals(StopWatch.appStopWatch)) {
			stopWatch = new StopWatch("AlbumGetList");
			stopWatch.begin();
		}

		List<PhotoFile> results =  (List<PhotoFile>) execute(task);

		if(stopWatch != null) {
			if (searchFilterInterface.isSearchFilterApplied()) {
				stopWatch.end("search : " + searchFilterInterface.getSearchQueryFilter());
			} else {
				stopWatch.end();
			}
		}

		return results;
	}

	/**
	 * Keeps paths whose directory part equals path. For "/a", "/a/x.jpg" passes and "/a/b/y.jpg"
	 * does not; for "/", only paths whose one slash is at the start, such as "/z.jpg", pass. Null
	 * input gives null and empty entries are skipped. No match gives a one-element array holding
	 * null, not an empty array.
	 */
	String[] filterSubFolderImage(String path, String[]pathes) {
		if (pathes == null) {
			return null;
		}
		final List<String> filterPathes = new ArrayList<String>();
		int s = 0;
		for (int i = 0; i < pathes.length; i++) {
			if (!TextUtils.isEmpty(pathes[i])) {
				s = pathes[i].lastIndexOf("/");
				if(s > 0 && pathes[i].substring(0, s).equals(path)) {
					filterPathes.add(pathes[i]);
				} else if (path.equals("/") && s == 0) {
					filterPathes.add(pathes[i]);
				}
			}
		}
		if (filterPathes.size() == 0) {
			return new String[]{null};
		}
		final String[] returnPathes = new String[filterPathes.size()];
		for (int i = 0; i < returnPathes.length; i++) {
			returnPathes[i] = filterPathes.get(i);
		}
		return returnPathes;
	}

}
