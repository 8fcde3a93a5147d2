/*
 * Lists the child folders of one parent folder from the Folders table, 512 at a time, for the
 * paged record base class. Only folders with all_image_count above zero are counted or listed.
 * getResultAllCount adds one to the row count when the parent holds files of its own. On the last
 * page, getResultList appends a renamed clone of the parent for those files, so the count and the
 * list agree. Both run as SqlTasks through execute and are timed with StopWatch when that is
 * switched on. The class also supplies SQL strings for the base class's folder lookups and file
 * counts.
 */
package com.selrovik.common.core.miocrawlerdb.filesystem;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.miocrawlerdb.MiocrawlerDatabase;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.StopWatch;

import java.util.ArrayList;
import java.util.List;

/**
 * for loading paged folders.
 */
public class FolderPageRecordForOrion extends CachePageRecord<PhotoFile> {
    private static final String tag = "FolderPageRecordForOrion";

    /**
     * getResultList reads the columns by position: 0 id, 1 name, 2 mdate, 3 sub_folder_count, 4
     * all_image_count, 5 image_count, 6 slideshow_images_name. The query ends in a WHERE clause so
     * that appendEmptyFilter can add an AND clause.
     */
    private static final String FIND_FOLDER_SQL = "SELECT folder_id as id, name, modified_date as mdate, sub_folder_count, all_image_count, image_count, slideshow_images_name"
            + "\n FROM Folders" + "\n WHERE parent_folder_id = ?";

    private static final String FIND_FOLDER_COUNT_SQL = "SELECT COUNT(1) FROM Folders"
            + "\n WHERE parent_folder_id = ?";

    /**
     * Rows per page handed to the base class. Page n starts at row n * 512.
     */
    private static final int FOLDER_PAGE_SIZE = 512;
    private static String FIND_FOLDER_BY_PATH_SQL = "SELECT folder_id as id,"
            + " name, modified_date as mdate, image_count, all_image_count, slideshow_images_name"
            + "\n FROM FOLDERS WHERE name = ?";
    private static String FIND_FOLDER_BY_ID_SQL = "SELECT folder_id as id FROM Folders WHERE name = ?";
    
    private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER = (new StringBuilder()).append(
            "SELECT COUNT(1) AS fileCount FROM Files WHERE parent_folder_id = ?").toString(); 
    
    /**
     * The two placeholders take a folder name for an exact match and a LIKE pattern in which a
     * backslash escapes % and _.
     */
    private static String GET_ALLSUBFOLDER_FILECOUNT_SQL = (new StringBuilder())
            .append(
                    "SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0 ")
            .append("AND (NAME = ? OR NAME LIKE ? ESCAPE '\\')").toString();

    /**
     * May be null. The queries then bind -1 as the parent id, and no extra entry for the parent's
     * own files is added.
     */
    protected final PhotoFile parent;

    public FolderPageRecordForOrion(Device device, PhotoFile parent, MiocrawlerDatabase miocrawlerDatabase,
            String tHIS_FOLDER_NAME, String bigTrancode, SearchFilterInterface searchFilterInterface, int m_sortMode) {
        super(device, miocrawlerDatabase, tHIS_FOLDER_NAME, bigTrancode, FOLDER_PAGE_SIZE, searchFilterInterface, m_sortMode);
        this.parent = parent;
    }
    
    @Override
    protected String getSqlForfindFolderByPath() {
        // The by-path and by-id lookups get the all_image_count filter. The file-count and
        // subfolder-sum queries are returned unchanged.
        return appendEmptyFilter(FIND_FOLDER_BY_PATH_SQL);
    }
    
    @Override
    protected String getSqlForfindFolderByID() {
        return appendEmptyFilter(FIND_FOLDER_BY_ID_SQL);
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
        SqlTask<Integer> sqlTask = new SqlTask<Integer>(tag) {
            @Override
            public Integer execute() {
                String sql = appendEmptyFilter(FIND_FOLDER_COUNT_SQL);
                // For example, a parent with id 42 binds "42"; a null parent binds "-1".
                String[] params = { String.valueOf(parent == null ? -1 : parent.id) };
                Cursor cursor;
                // The query runs through the task's own rawQuery unless the task object is an
                // SQLiteDatabase, in which case SQLiteInstrumentation.rawQuery wraps the call.
                if(!((Object) this instanceof SQLiteDatabase)){
                	cursor = this.rawQuery(sql, params);
                }else{
                	cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, sql, params);
                }
                
                int count = 0;
                // An empty cursor leaves the count at 0.
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                // the folder's own files are listed as one extra entry
                if (parent != null && parent.fileCount > 0) {
                    ++count;
                }
                return count;
            }
        };
        StopWatch stopWatch = null;
        // Timing runs only when StopWatch.appStopWatch equals the string "true". It is labelled
        // with the parent's virtual path, or "null".
        if ("true".equals(StopWatch.appStopWatch)) {
            stopWatch = new StopWatch("FolderGetCount");
            stopWatch.begin();
        }
        Integer count = (Integer) execute(sqlTask);
        if (stopWatch != null) {
            stopWatch.end(parent == null ? "null" : parent.getVirtualPath());
        }
        return count;
    }

    @Override
    protected List<PhotoFile> getResultList(int pageNum) {
        SqlTask<List<PhotoFile>> sqlTask = new SqlTask<List<PhotoFile>>(tag) {
            @Override
            public List<PhotoFile> execute() {
                
                // For example, pageNum 2 with a page size of 512 gives offset 1024, so rows 1024
                // to 1535 are read.
                int offset = pageSize * pageNum;
                List<PhotoFile> ret = new ArrayList<PhotoFile>();
                StringBuilder builder = new StringBuilder(appendEmptyFilter(FIND_FOLDER_SQL));
                // The ordering must come after the AND filter and before LIMIT/OFFSET, or the SQL
                // would be invalid.
                builder.append(getFolderOrderBySql());
                builder.append("\nLIMIT ? OFFSET ?");
                String sql = builder.toString();
                // Bound in placeholder order: parent id, page size, offset.
                String[] params = { String.valueOf(parent == null ? -1 : parent.id),
                        String.valueOf(pageSize), String.valueOf(offset) };
                Cursor cursor;
               	/*
               	 * Instrumentation to Catch SQLITE DATABASE
               	 */
               	if(!((Object) this instanceof SQLiteDatabase)){
               		cursor = this.rawQuery(sql, params);
               }else{
               		cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, sql, params);
               }
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        PhotoFile record = new PhotoFile(true, device);
                        record.id = cursor.getInt(0);
                        record.setVirtualPath(cursor.getString(1));
                        // created date is the same as last modified date
                        long lastModified = cursor.getInt(2);
                        record.lastModifyTime = lastModified;
                        record.createdTime = lastModified;
                        // No separate subfolder flag is stored, so hasSubFolder follows from the
                        // count.
                        record.subFolderCount = cursor.getInt(3);
                        record.hasSubFolder = (record.subFolderCount > 0);
                        
                        record.allFileCount = cursor.getInt(4);
                        record.fileCount = cursor.getInt(5);
                        // backslash-separated thumbnail paths of the folder, blank entries skipped
                        String slideShowImagePath = cursor.getString(6);

                        // The regex matches one backslash. For example, "a.jpg\ \b.jpg" splits
                        // into "a.jpg", " " and "b.jpg". The first pass counts the two non-blank
                        // entries so the array can be sized exactly, and the second pass copies
                        // them untrimmed. If every entry is blank, slideShowImagePaths is not
                        // assigned.
                        if(!TextUtils.isEmpty(slideShowImagePath)){
                            String[] slideShowImagePaths = slideShowImagePath.split("\\\\");
                            int count_slideShowImagePaths = 0;
                            for(int i=0; i<slideShowImagePaths.length ; i++){
                                if(!TextUtils.isEmpty(slideShowImagePaths[i].trim())){
                                    count_slideShowImagePaths ++;
                                }
                            }
                            if(count_slideShowImagePaths > 0){
                                record.slideShowImagePaths = new String[count_slideShowImagePaths];
                                int currentindex = 0;
                                for(int i=0;i<slideShowImagePaths.length;i++){
                                    if(!TextUtils.isEmpty(slideShowImagePaths[i].trim())){
                                        record.slideShowImagePaths[currentindex] = slideShowImagePaths[i];
                                        currentindex ++;
                                    }           
                                }
                            } 
                        }
                        ret.add(record);

                    } while (cursor.moveToNext());
                }
                // The entry for the parent's own files goes after the normal rows, on the last
                // page only. It is the one counted by the extra increment in getResultAllCount.
                if (pageNum == pages - 1) {
                    // parent may be null
                    if (parent != null) {
                        if (parent.fileCount > 0) {
                            PhotoFile clone = parent.clone();
                            // A root clone takes the device name and loses its root flag. Any
                            // other clone takes the parent's name after the label.
                            if (clone.isRoot) {
                                clone.setName(THIS_FOLDER_NAME + " " + device.deviceName);
                                clone.isRoot = false;
                            } else {
                                clone.setName(THIS_FOLDER_NAME + " " + parent.getName());
                            }
                            // The entry stands only for the folder's own files, so its total
                            // equals its direct file count and it shows no subfolders.
                            clone.allFileCount = clone.fileCount;
                            clone.hasSubFolder = false;
                            ret.add(clone);
                        }
                    }
                }
                return ret;
            }
        };
        List<PhotoFile> fileList = null;
        StopWatch stopWatch = null;
        if ("true".equals(StopWatch.appStopWatch)) {
            stopWatch = new StopWatch("FolderGetList");
            stopWatch.begin();
        }
        fileList = (List<PhotoFile>) execute(sqlTask);
        if (stopWatch != null) {
            stopWatch.end(parent == null ? "null" : parent.getVirtualPath());

        }
        return fileList;
    }

    /**
     * The input must end inside a WHERE clause, because an AND condition is appended. ORDER BY or
     * LIMIT has to be added after this call.
     */
    private String appendEmptyFilter(String sql) {
        sql += "\n AND all_image_count > 0";
        return sql;
    }
}
