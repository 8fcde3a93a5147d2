/*
 * Lists every file that belongs to some folder (folder_id != 0) from a database using the
 * folder_id schema, 256 per page, newest creation date first. Each row is joined with its folder
 * name to form the file's virtual path, and toCache wraps each PhotoFile in a FileCache with the
 * transcode chosen at construction, without queuing a download. Counting takes one of two routes:
 * with empty filter text it reads a stored total from the properties table, and otherwise it
 * counts the joined rows with the filter appended.
 */
package com.prinetor.pagerecord.orion;

import android.database.Cursor;

import com.prinetor.core.BaseDatabaseService;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.FileCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.pagerecord.CachePageRecord;
import com.prinetor.util.FileUtils;
import com.prinetor.util.StopWatch;
import com.prinetor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AllThumbnailPageRecordForOrion extends CachePageRecord<FileCache> {

    private static final String tag = "AllThumbnailPageRecordForOrion";

    /**
     * Reads a stored total from the properties row keyed 'fileCount' instead of counting the Files
     * rows.
     */
    private static String FIND_ALL_FILE_COUNT_WITHOUT_FILTER_SQL = "SELECT value \n" +
            "FROM properties \n" +
            "WHERE key = 'fileCount'";
    /** 查找出所有文件的数量 */
    private static String FIND_ALL_FILE_COUNT_SQL = "SELECT COUNT(1) fileCount \n" +
            "FROM Files f LEFT JOIN Folders d ON f.folder_id = d.folder_id \n" +
            "WHERE f.folder_id != 0 ";
    /** 查找所有文件的SQL */
    private static String FIND_ALL_FILE_SQL = "SELECT d.name, f.name, f.modified_date as mdate, f.cdate\n" +
            "FROM Files f LEFT JOIN Folders d ON f.folder_id = d.folder_id \n" +
            "WHERE f.folder_id != 0 ";

    /**
     * Newest files first by creation date; the order stays fixed across pages, so the LIMIT/OFFSET
     * windows follow one sequence.
     */
    private static String ORDER_BY_SQL = "\nORDER BY f.cdate desc";

    private static String FIND_FOLDER_BY_PATH_SQL = "SELECT folder_id as id, name, modified_date as mdate, image_count, all_image_count, slideshow_images_name\n" +
            " FROM FOLDERS WHERE name = ?";
    // 通过文件夹Path，查询文件夹ID
    private static String FIND_FOLDER_BY_ID_SQL = "SELECT folder_id as id FROM Folders WHERE name = ?";

    private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER = "SELECT COUNT(1) AS fileCount FROM Files WHERE parent_folder_id = ?";
    // 获取子文件夹file总数量
    private static String GET_ALLSUBFOLDER_FILECOUNT_SQL = "SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0 AND (NAME = ? OR NAME LIKE ?)";

    public AllThumbnailPageRecordForOrion(NasDevice device, boolean isBig) {
        // 256 rows per page, so page 3 starts at offset 768.
        super(device, 256);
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
                String filterSql = getFilterSql();
                StringBuilder sql;
                // The route depends on whether getFilterSql() returns empty text, while the timing
                // label below depends on isSearchFilterApplied().
                if (StringUtils.isEmpty(filterSql)) {
                    sql = new StringBuilder(FIND_ALL_FILE_COUNT_WITHOUT_FILTER_SQL);
                } else {
                    sql = new StringBuilder(FIND_ALL_FILE_COUNT_SQL);
                    sql.append(filterSql);
                }
                Integer resultCount = 0;
                // Runs with no bound arguments, so any filter text is used exactly as built. An
                // empty cursor leaves the count at 0.
                Cursor cursor = rawQuery(sql.toString(), null);
                if (cursor != null && cursor.moveToFirst()) {
                    resultCount = cursor.getInt(0);
                }
                return resultCount;
            }

        };
        StopWatch sw = null;
        if ("true".equals(StopWatch.appStopWatch)) {
            sw = new StopWatch("AllThumbnailGetCount");
            sw.begin();
        }
        Integer result = (Integer) execute(sqlTask);

        if (sw != null) {
            if (CacheAgentManager.getInstance().isSearchFilterApplied()) {
                sw.end("search : " + CacheAgentManager.getInstance().getSearchQueryFilter());
            } else {
                sw.end();
            }
        }
        return result;
    }

    @Override
    protected List<PhotoFile> getResultList(final int pageNum) {
        // 计算起始下标
        final int startIndex = pageSize * pageNum;
        BaseDatabaseService.SqlTask sqlTask = new BaseDatabaseService.SqlTask() {
            @Override
            public Object execute() {
                List<PhotoFile> list = new ArrayList<>();
                StringBuilder sql = new StringBuilder(FIND_ALL_FILE_SQL);
                // Any filter text lands after the WHERE clause and before the ORDER BY and
                // LIMIT/OFFSET clauses appended next.
                sql.append(getFilterSql());
                sql.append(ORDER_BY_SQL);
                sql.append("\nLIMIT ? OFFSET ?");
                // Only LIMIT and OFFSET are bound, in that order.
                String[] queryParas = new String[] {String.valueOf(pageSize), String.valueOf(startIndex)};

                Cursor cursor = rawQuery(sql.toString(), queryParas);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        PhotoFile photoFile = new PhotoFile(1, device, technolegyType);
                        String path = cursor.getString(0);
                        String fileName = cursor.getString(1);
                        // The folder name from column 0 and the file name from column 1 are joined
                        // into the virtual path.
                        String virtualPath = FileUtils.concat(new String[] {path, fileName});
                        photoFile.setVirtualPath(virtualPath);
                        // Column 2 is f.modified_date (aliased mdate) and column 3 is f.cdate, the
                        // same column used for ordering.
                        photoFile.lastModifyTime = cursor.getInt(2);
                        photoFile.createdTime = cursor.getInt(3);
                        list.add(photoFile);
                    } while (cursor.moveToNext());
                }
                return list;
            }
        };

        StopWatch sw = null;
        if ("true".equals(StopWatch.appStopWatch)) {
            sw = new StopWatch("AllThumbnailGetList");
            sw.begin();
        }
        List<PhotoFile> result = (List<PhotoFile>) execute(sqlTask);

        if(sw!=null) {
            if(CacheAgentManager.getInstance().isSearchFilterApplied()) {
                sw.end("search : " + CacheAgentManager.getInstance().getSearchQueryFilter());
            } else {
                sw.end();
            }
        }

        return result;
    }

    @Override
    protected FileCache toCache(final PhotoFile file) {
        // Unlike ThumbnailPageRecord.toCache, this only wraps the file and queues no download
        // task.
        FileCache cache = new FileCache(file, transcode);
        return cache;
    }
}
