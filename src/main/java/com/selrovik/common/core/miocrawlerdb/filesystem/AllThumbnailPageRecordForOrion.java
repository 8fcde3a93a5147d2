/*
 * Presents every file in the device's database that sits in a folder as a lazily paged list of
 * thumbnail PhotoFile entries, building on the paging and caching of CachePageRecord. The count
 * query and the page query both join Files to Folders and append the shared fragment from
 * getFilterSql, so search and date filters narrow the total and the pages in the same way. When no
 * filter is set, the total is read from a stored property instead of being counted. Each loaded
 * entry gets the transcode chosen at construction, which resetTransCode can later replace.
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
import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.StopWatch;

import java.util.ArrayList;
import java.util.List;

/**
 * get all the device thumbnails.
 */
public class AllThumbnailPageRecordForOrion extends CachePageRecord<PhotoFile> {
    // Get the count records without filter based on the files.
    private static String FIND_ALL_FILE_COUNT_WITHOUT_FILTER_SQL = "SELECT value \n"
            + "FROM properties \n" + "WHERE key = 'fileCount'";

    // Get the count records based on the files.
    private static String FIND_ALL_FILE_COUNT_SQL = "SELECT COUNT(1) fileCount \n"
            + "FROM Files f LEFT JOIN Folders d ON f.folder_id = d.folder_id \n"
            + "WHERE f.folder_id != 0 ";

    // Get all the records based on the files.
    private static String FIND_ALL_FILE_SQL = "SELECT d.name, f.name, f.modified_date as mdate, " +
            "f.cdate, f.file_id\n"
            + "FROM Files f LEFT JOIN Folders d ON f.folder_id = d.folder_id \n"
            + "WHERE f.folder_id != 0 ";

    // Find folder by path.
    private static String FIND_FOLDER_BY_PATH_SQL = "SELECT folder_id as id, name, " +
            "modified_date as mdate, image_count, all_image_count, slideshow_images_name" +
            "\n FROM FOLDERS WHERE name = ?";

    // Find folder id by path.
    private static String FIND_FOLDER_BY_ID_SQL = "SELECT folder_id as id FROM Folders WHERE name = ?";

    // Get the count with the filter.
    private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER = "SELECT COUNT(1) AS fileCount FROM Files WHERE parent_folder_id = ?";

    // Find all sub folder file count.
    private static String GET_ALLSUBFOLDER_FILECOUNT_SQL = "SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0" +
            " AND (NAME = ? OR NAME LIKE ? ESCAPE '\\')";

	/**
	 * query all the thumbnails
	 */
	public AllThumbnailPageRecordForOrion(Device device, MiocrawlerDatabase miocrawlerDatabase, 
            String THIS_FOLDER_NAME, String bigTransCode, 
            boolean isBig, SearchFilterInterface searchFilterInterface, 
            int sortMode) {
        // The page size is fixed at DEFAULT_PAGE_SIZE here, so each getResultList call fetches at
        // most 256 rows.
        super(device, miocrawlerDatabase, THIS_FOLDER_NAME, bigTransCode, DEFAULT_PAGE_SIZE, 
                searchFilterInterface, sortMode);
		// Must run after super, because getTranscode reads the bigTransCode the parent constructor
		// stores; isBig true picks that value, false the fixed small thumbnail code.
		this.transcode = getTranscode(isBig);
	}

    /**
     * These four getters supply the parent's folder helpers with their SQL; findPhotoFolder,
     * findFolderId and the count helpers read the result columns by position, so the column order
     * of each query matters.
     */
    @Override
    protected String getSqlForfindFolderByPath(){
        return FIND_FOLDER_BY_PATH_SQL;
    }

    @Override
    protected String getSqlForfindFolderByID(){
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
		SqlTask<Integer> task = new SqlTask<Integer>() {
			@Override
			public Integer execute() {
				// An empty fragment means neither a search nor a date filter is active, which
				// allows the cheaper stored count; any non-empty fragment starts with AND, so it
				// must follow the WHERE clause of the counting join.
				String filter = getFilterSql();
				StringBuilder sql;
				if (TextUtils.isEmpty(filter)) {
					sql = new StringBuilder(FIND_ALL_FILE_COUNT_WITHOUT_FILTER_SQL);
				}
				else {
					sql = new StringBuilder(FIND_ALL_FILE_COUNT_SQL);
					sql.append(filter);
				}

                Cursor cursor = (Cursor)( !((Object) this instanceof SQLiteDatabase)
                    ? rawQuery(sql.toString(), null)
                    : SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, sql.toString(), null));
				// If the query yields no row the count is 0, which size() then turns into zero
				// pages.
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
				return 0;
			}
		};
		StopWatch watch = null;
		// Timing only happens when the global StopWatch flag is the string "true"; the label
		// includes the search word when a search is active.
		if ("true".equals(StopWatch.appStopWatch)) {
			watch = new StopWatch("AllThumbnailGetCount");
			watch.begin();
		}
		Integer count = (Integer) execute(task);
		if (watch != null) {
			if (searchFilterInterface.isSearchFilterApplied()) {
				watch.end("search : "+searchFilterInterface.getSearchQueryFilter());
			}
			else {
				watch.end();
			}
		}
		return count;
	}

	@Override
	// Get all files.
	protected List<PhotoFile> getResultList(int pageNum) {
		// Absolute offset of the page's first row: page 2 with 256-row pages starts at row 512.
		final int startIndex = pageSize * pageNum;
		SqlTask<List<PhotoFile>> task = new SqlTask<List<PhotoFile>>() {
			@Override
			public List<PhotoFile> execute() {
				List<PhotoFile> list = new ArrayList<PhotoFile>();
				// Fragment order matters: filter clauses extend the WHERE, ORDER BY must come
				// before LIMIT, and LIMIT_SQL ends the statement.
				StringBuilder sql = new StringBuilder(FIND_ALL_FILE_SQL);
				sql.append(getFilterSql());
				sql.append(getFileOrderBySql());
				sql.append(LIMIT_SQL);

                // Bound in the placeholder order of LIMIT_SQL: row count first, then offset.
                String[] params = new String[] {String.valueOf(pageSize), String.valueOf(startIndex)};
                Cursor cursor = (Cursor)(!((Object) this instanceof SQLiteDatabase)
                    ? rawQuery(sql.toString(), params)
                    : SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, sql.toString(), params));
				if (cursor != null && cursor.moveToFirst()) {
					do {
						PhotoFile photoFile = new PhotoFile(false, device);
                        // Columns are read by position from FIND_ALL_FILE_SQL: folder name, file
                        // name, modified date, creation date, file id; the first two are joined
                        // into the virtual path.
                        String path = cursor.getString(0);
                        String name = cursor.getString(1);
                        String virtualPath = FileUtils.concat(path, name);
						photoFile.setVirtualPath(virtualPath);
						photoFile.lastModifyTime = cursor.getInt(2);
						photoFile.createdTime = cursor.getInt(3);
						photoFile.id = cursor.getInt(4);
						// Uses the current transcode field, so rows loaded after resetTransCode
						// get the new value too.
						photoFile.setTranscode(transcode);
						list.add(photoFile);
					}
					while (cursor.moveToNext());
				}
				return list;
			}
		};
		StopWatch watch = null;
		if ("true".equals(StopWatch.appStopWatch)) {
			watch = new StopWatch("AllThumbnailGetList");
			watch.begin();
		}
		List<PhotoFile> photoFiles = (List<PhotoFile>) execute(task);
		if (watch != null) {
			if (searchFilterInterface.isSearchFilterApplied()) {
				watch.end("search : "+searchFilterInterface.getSearchQueryFilter());
			}
			else {
				watch.end();
			}
		}
		return photoFiles;
	}
}
