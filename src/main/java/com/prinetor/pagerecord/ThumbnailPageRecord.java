/*
 * Lists the image files directly inside one folder from a local database, 256 rows per page, and
 * turns each row into a PhotoFile and then into a FileCache. The page record overrides the count,
 * list and conversion hooks of CachePageRecord and also supplies its SQL strings through the
 * getSqlFor methods. When the cache manager reports a search filter, the count and list queries
 * join Folders and append getFilterSql(). Otherwise they match on the parent id alone. Every
 * FileCache built here is also queued on CacheAgentManager for image download.
 */
package com.prinetor.pagerecord;

import android.database.Cursor;

import com.prinetor.core.BaseDatabaseService;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FileCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.util.FileUtils;
import com.prinetor.util.StopWatch;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailPageRecord extends CachePageRecord<FileCache> {

    private static final String tag = "ThumbnailPageRecord";
    /**
     * Passed to the superclass as pageSize, so getResultList reads page 2 starting at row 256 * 2
     * = 512.
     */
    private static final int THUMBNAIL_PAGE_SIZE = 256;
    /** 查找出所有文件的数量 */
    protected static String FIND_ALL_FILE_COUNT_SQL = "SELECT COUNT(1) fileCount \n FROM Files f\n WHERE f.parent = ? ";
    /** 查找所有文件的SQL */
    private static String FIND_ALL_FILE_SQL = "SELECT f.name, f.mdate, f.cdate\n FROM Files f \n WHERE f.parent = ? ";

    /** 查找出所有文件的数量,搜索模式下 */
    protected static String FIND_ALL_FILE_COUNT_SQL_SEARCH = "SELECT COUNT(1) fileCount \n" +
            "FROM Files f LEFT JOIN Folders d ON f.parent = d.id \n" +
            "WHERE f.parent = ? ";
    /** 查找所有文件的SQL,搜索模式下 */
    private static String FIND_ALL_FILE_SQL_SEARCH = "SELECT d.name, f.name, f.mdate, f.cdate\n" +
            "FROM Files f LEFT JOIN Folders d ON f.parent = d.id \n" +
            "WHERE f.parent = ? ";

    /**
     * Appended after any filter text and before LIMIT/OFFSET, so successive pages follow one fixed
     * name order.
     */
    private static String ORDER_BY_SQL = "\nORDER BY f.name";

    private static String FIND_FOLDER_BY_PATH_SQL = "SELECT id, name, mdate, image_count, all_image_count, slideshow_images_name \n " +
            "FROM FOLDERS WHERE name = ?";
    // 通过文件夹Path，查询文件夹ID
    private static String FIND_FOLDER_BY_ID_SQL = "SELECT id FROM Folders WHERE name = ?";

    private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER = "SELECT COUNT(1) AS fileCount FROM Files WHERE parent = ?";
    // 获取子文件夹file总数量
    private static String GET_ALLSUBFOLDER_FILECOUNT_SQL = "SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0 AND (NAME = ? OR NAME LIKE ?)";

    /**
     * The folder whose files are listed. It stays null when the constructor gets a null Cache, and
     * the queries then bind -1 as the parent id.
     */
    protected PhotoFile parent;

    public ThumbnailPageRecord(NasDevice device, Cache parent, boolean isBig) {
        super(device, THUMBNAIL_PAGE_SIZE);
        if (parent != null) {
            this.parent = parent.photoFile;
        }
        // The transcode chosen here is handed to every FileCache that toCache creates.
        this.transcode = getTranscode(isBig);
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
        BaseDatabaseService.SqlTask sqlTask = new BaseDatabaseService.SqlTask() {

            @Override
            public Object execute() {
                Integer resultCount = 0;
                StringBuilder sql;
                // Search mode counts with the joined query plus the filter clause, and plain mode
                // counts by parent only; both bind the same single parent-id parameter.
                if (cacheManger.isSearchFilterApplied()) {
                    sql = new StringBuilder(FIND_ALL_FILE_COUNT_SQL_SEARCH);
                    sql.append(getFilterSql());
                } else {
                    sql = new StringBuilder(FIND_ALL_FILE_COUNT_SQL);
                }
                int parentId = parent == null ? -1 : parent.id;

                Cursor cursor = rawQuery(sql.toString(), new String[]{String.valueOf(parentId)});
                // An empty cursor leaves the count at 0.
                if (cursor != null && cursor.moveToFirst()) {
                    resultCount = cursor.getInt(0);
                }
                return resultCount;
            }

        };
        StopWatch sw = null;
        // Timing runs only when StopWatch.appStopWatch holds the string "true".
        if("true".equals(StopWatch.appStopWatch)) {
            sw = new StopWatch("ThumbnailGetCount");
            sw.begin();
        }

        Integer result = (Integer) execute(sqlTask);

        if(sw!=null) {
            if(CacheAgentManager.getInstance().isSearchFilterApplied()) {
                sw.end("search : " + CacheAgentManager.getInstance().getSearchQueryFilter() + " : " + parent.getVirtualPath());
            } else {
                sw.end(parent.getVirtualPath());
            }
        }
        return result;
    }

    @Override
    protected List<PhotoFile> getResultList(int pageNum) {
        // Computed outside the task and kept final so the anonymous SqlTask can capture it.
        final int startIndex = pageSize * pageNum;
        BaseDatabaseService.SqlTask sqlTask = new BaseDatabaseService.SqlTask("Thumbnail") {
            @Override
            public Object execute() {
                List<PhotoFile> list = new ArrayList<>();
                int parentId = parent == null ? -1 : parent.id;
                // Bound in the order parent id, LIMIT, OFFSET, matching the three ? marks of the
                // built SQL. Because only three values are bound, the filter text inserted in
                // search mode must add no placeholders of its own.
                String[] queryParas = new String[]{String.valueOf(parentId), pageSize + "", startIndex + ""};
                if (cacheManger.isSearchFilterApplied()) {
                    StringBuilder sql = new StringBuilder(FIND_ALL_FILE_SQL_SEARCH);
                    sql.append(getFilterSql());
                    sql.append(ORDER_BY_SQL);
                    sql.append("\nLIMIT ? OFFSET ?");
                    Cursor cursor = rawQuery(sql.toString(), queryParas);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            // The search query returns the folder name in column 0 and the file
                            // name in column 1, so the two timestamps sit in columns 2 and 3.
                            PhotoFile photoFile = new PhotoFile(1, device, technolegyType);
                            String path = cursor.getString(0);
                            String fileName = cursor.getString(1);
                            String virtualPath = FileUtils.concat(new String[]{path, fileName});
                            photoFile.setVirtualPath(virtualPath);
                            photoFile.lastModifyTime = cursor.getInt(2);
                            photoFile.createdTime = cursor.getInt(3);
                            list.add(photoFile);
                        } while (cursor.moveToNext());
                    }
                } else {
                    // Plain mode takes the folder path from the parent rather than from the row,
                    // so every column shifts down by one compared with search mode: name 0, mdate
                    // 1, cdate 2.
                    String parentVirtualPath = parent == null ? null : parent.getVirtualPath();
                    StringBuilder sql = new StringBuilder(FIND_ALL_FILE_SQL);
                    sql.append(ORDER_BY_SQL);
                    sql.append("\nLIMIT ? OFFSET ?");
                    Cursor cursor = rawQuery(sql.toString(), queryParas);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            PhotoFile photoFile = new PhotoFile(1, device, technolegyType);
                            String displayName = cursor.getString(0);
                            String virtualPath = FileUtils.concat(new String[] { parentVirtualPath, displayName });
                            photoFile.setVirtualPath(virtualPath);
                            photoFile.lastModifyTime = cursor.getInt(1);
                            photoFile.createdTime = cursor.getInt(2);
                            list.add(photoFile);
                        } while (cursor.moveToNext());
                    }
                }
                return list;
            }
        };

        StopWatch sw = null;
        if("true".equals(StopWatch.appStopWatch)) {
            sw = new StopWatch("ThumbnilGetList");
            sw.begin();
        }

        List<PhotoFile> result = (List<PhotoFile>) execute(sqlTask);
        if(sw!=null) {
            if(CacheAgentManager.getInstance().isSearchFilterApplied()) {
                sw.end("search : " + CacheAgentManager.getInstance().getSearchQueryFilter() + " : " + parent.getVirtualPath());
            } else {
                sw.end(parent.getVirtualPath());
            }
        }

        return result;
    }

    @Override
    protected FileCache toCache(final PhotoFile file) {
        FileCache cache = new FileCache(file, transcode);
        // Converting a page therefore also queues a download task for each file, appended to the
        // end of the queue.
        CacheAgentManager.getInstance().addImgDownloadTaskToLast(cache);
        return cache;
    }

}
