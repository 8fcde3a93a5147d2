/*
 * Lists the folders that contain images (image_count > 0) from a device database whose schema uses
 * folder_id and modified_date columns, 512 per page. Each row becomes a folder PhotoFile, type 0,
 * carrying image counts and a slideshow path list filtered down to images lying directly in that
 * folder. The root folder, when present, is moved to the head of its page, and toCache wraps each
 * PhotoFile in a FolderCache. In search mode, getResultAllCount wraps the joined search query in a
 * counting subquery, and getResultList appends the filter, grouping, order and paging clauses to
 * that same query.
 */
package com.prinetor.pagerecord.orion;

import android.database.Cursor;

import com.prinetor.core.BaseDatabaseService;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.FolderCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.pagerecord.CachePageRecord;
import com.prinetor.util.StopWatch;
import com.prinetor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumPageRecordForOrion extends CachePageRecord<FolderCache> {

    private static final String tag = "AlbumPageRecordForOrion";
    /**
     * With 512 rows per page, page 1 starts at offset 512.
     */
    private static final int ALBUM_PAGE_SIZE = 512;

    /**
     * Binds only LIMIT and OFFSET. Its columns line up with the reads in getResultList: id 0, name
     * 1, mdate 2, all-image count 3, image count 4, slideshow names 5.
     */
    private static final String FIND_ALBUM_SQL = "SELECT folder_id as ID, NAME, modified_date as MDATE, ALL_IMAGE_COUNT, IMAGE_COUNT, SLIDESHOW_IMAGES_NAME FROM FOLDERS WHERE IMAGE_COUNT > 0 GROUP BY ID ORDER BY upper(folder_name) LIMIT ? OFFSET ?";

    // SQL查询文件夹数量
    private static String FIND_FOLDER_COUNT_SQL = "SELECT COUNT(1) FROM FOLDERS WHERE IMAGE_COUNT > 0 ";
    // 搜索条件下的图片(虚拟)文件夹总的数量
    private static String FIND_FOLDER_COUNT_SQL_SEARCH = "SELECT COUNT(*) folderCount FROM ";
    // 搜索条件下的图片文件夹查找
    private static String FIND_ALBUM_SQL_SEARCH = "SELECT D.folder_id as ID, D.NAME, D.modified_date as MDATE, D.ALL_IMAGE_COUNT, D.IMAGE_COUNT \n" +
            " FROM Folders d LEFT JOIN Files f ON f.folder_id = D.folder_id\n" +
            " WHERE d.image_count > 0";
    /**
     * The join yields one row per file; grouping by ID reduces this to one row per folder, both
     * for the list and inside the count subquery.
     */
    private static String GROUP_BY = "\nGROUP BY ID";
    /**
     * Case-insensitive ordering by folder name, matching the plain-mode query.
     */
    private static String ORDER_BY = "\nORDER BY upper(d.folder_name)";

    private static String FIND_FOLDER_BY_PATH_SQL = "SELECT folder_id as id, name, modified_date as mdate, image_count, all_image_count, slideshow_images_name\n" +
            " FROM FOLDERS WHERE name = ?";
    // 通过文件夹Path，查询文件夹ID
    private static String FIND_FOLDER_BY_ID_SQL = "SELECT folder_id as id FROM Folders WHERE name = ?";

    private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER = "SELECT COUNT(1) AS fileCount FROM Files WHERE parent_folder_id = ?";
    // 获取子文件夹file总数量
    private static String GET_ALLSUBFOLDER_FILECOUNT_SQL = "SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0 AND (NAME = ? OR NAME LIKE ?)";


    public AlbumPageRecordForOrion(NasDevice device) {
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

        BaseDatabaseService.SqlTask sqlTask= new BaseDatabaseService.SqlTask("AlbumPageRecordForOrion.getResultAllCount()") {

            @Override
            public Object execute() {
                StringBuilder sql;
                // The search count becomes SELECT COUNT(*) folderCount FROM (search query + filter
                // + GROUP BY ID). A folder with 10 matching files is thus counted once, not 10
                // times.
                if (CacheAgentManager.getInstance().isSearchFilterApplied()) {
                    // isSearch
                    sql = new StringBuilder(FIND_FOLDER_COUNT_SQL_SEARCH);
                    sql.append("\n(").append(FIND_ALBUM_SQL_SEARCH);
                    sql.append(getFilterSql());
                    sql.append(GROUP_BY);
                    sql.append(")");
                } else {
                    sql = new StringBuilder(FIND_FOLDER_COUNT_SQL);
                }
                Integer result = 0;
                // Runs with no bound arguments in either mode.
                Cursor cursor = rawQuery(sql.toString(), null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
                return result;
            }
        };

        StopWatch sw = null;
        if("true".equals(StopWatch.appStopWatch)) {
            sw = new StopWatch("AlbumGetCount");
            sw.begin();
        }

        Integer result = (Integer) execute(sqlTask);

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
    protected List<PhotoFile> getResultList(final int pageNum) {
        BaseDatabaseService.SqlTask sqlTask = new BaseDatabaseService.SqlTask("AlbumPageRecordForOrion.getResultList()") {

            @Override
            public Object execute() {
                // 计算起始下标
                int startIndex = pageSize * pageNum;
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

                // Both branches end in LIMIT ? OFFSET ?, so the same two values, limit then
                // offset, serve either query.
                String[] queryParams = new String[]{String.valueOf(pageSize), String.valueOf(startIndex)};
                Cursor cursor = rawQuery(sql.toString(), queryParams);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(0);
                        String name = cursor.getString(1);
                        int mdate = cursor.getInt(2);
                        int allImageCount = cursor.getInt(3);
                        int imageCount = cursor.getInt(4);
                        // Type 0 marks a folder entry; the file records in this package construct
                        // PhotoFile with 1.
                        PhotoFile photoFile = new PhotoFile(0, device, technolegyType);
                        photoFile.id = id;
                        photoFile.setVirtualPath(name);
                        // When the PhotoFile reports itself as root after its path is set, its
                        // name is replaced by the device name.
                        if (photoFile.isRoot) {
                            photoFile.setName(device.deviceName);
                        }
                        // The folder's modified date fills both the created and the last-modified
                        // time.
                        photoFile.createdTime = mdate;
                        photoFile.lastModifyTime = mdate;
                        photoFile.allFileCount = allImageCount;
                        photoFile.fileCount = imageCount;
                        photoFile.hasSubFolder = false;

                        if (isFilter) {
                            // The search query has no column 5, so slideshow paths are cleared
                            // instead of read.
                            photoFile.slideShowImagePaths = null;
                        } else {
                            String paths = cursor.getString(5);
                            if (StringUtils.isNotEmpty(paths)) {
                                // The regex "\\\\" matches a single backslash. For example, a
                                // stored value "/a/x.jpg\/a/b/y.jpg" splits into "/a/x.jpg" and
                                // "/a/b/y.jpg".
                                String[] multiPahts = paths.split("\\\\");
                                photoFile.slideShowImagePaths = filterSubFolderImage(name, multiPahts);
                            }
                        }

                        // Only the root entry is moved to index 0; all others keep the query
                        // order.
                        if (photoFile.isRoot) {
                            list.add(0, photoFile);
                        } else {
                            list.add(photoFile);
                        }
                    } while (cursor.moveToNext());
                }

                return list;
            }

        };

        StopWatch sw = null;
        if("true".equals(StopWatch.appStopWatch)) {
            sw = new StopWatch("AlbumGetList");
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
    protected FolderCache toCache(final PhotoFile file) {
        FolderCache cache = new FolderCache(file);
        return cache;
    }

    // 过滤幻灯片图片路径，保存为数组
    String[] filterSubFolderImage(String filePath,
                                  String[] mutiSlideShowPaths) {
        // A null array is passed through as null.
        if (mutiSlideShowPaths == null) {
            return null;
        }
        List<String> validImagePathList = new ArrayList<String>();
        for (int i = 0; i < mutiSlideShowPaths.length; i++) {
            if (StringUtils.isEmpty(mutiSlideShowPaths[i])) {
                continue;
            }
            // Keeps a path only when its text before the last '/' equals the folder name exactly.
            // For folder "/a", "/a/x.jpg" is kept but "/a/b/y.jpg" is dropped. index > 0 also
            // drops paths with no '/' or a '/' only at position 0.
            int index = mutiSlideShowPaths[i].lastIndexOf("/");
            if (index > 0
                    && mutiSlideShowPaths[i].substring(0, index).equals(
                    filePath)) {
                validImagePathList.add(mutiSlideShowPaths[i]);
            }
        }
        if (validImagePathList.size() == 0) {
            // When nothing matches, the result is a one-element array holding null, not an empty
            // array and not null.
            return new String[]{null};
        }
        // Copied into a plain array in the same order as the input paths.
        String[] validImagePaths = new String[validImagePathList.size()];
        for (int i = 0; i < validImagePaths.length; i++) {
            validImagePaths[i] = validImagePathList.get(i);
        }
        return validImagePaths;
    }
}
