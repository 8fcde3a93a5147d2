/*
 * Pages through the subfolders of one parent folder stored in a local Folders table, turning each
 * row into a PhotoFile that toCache wraps in a FolderCache. getResultAllCount reports how many
 * entries the listing holds, and getResultList fetches one page of up to 512 rows ordered by
 * upper-cased folder_name. When the parent holds files of its own, both methods add one synthetic
 * entry standing for those files: it is counted in the total and appended at the end of the last
 * page. The remaining overrides return the SQL used for path, id and file-count lookups. Timing is
 * recorded only when StopWatch.appStopWatch is "true".
 */
package com.prinetor.pagerecord;

import android.database.Cursor;

import com.prinetor.core.BaseDatabaseService;
import com.prinetor.model.Cache;
import com.prinetor.model.FolderCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.util.StopWatch;
import com.prinetor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FolderPageRecord extends CachePageRecord<FolderCache> {

    private static final String FIND_FOLDER_SQL = "SELECT id, name, mdate, sub_folder_count, all_image_count, image_count, slideshow_images_name\n FROM Folders\n WHERE parent = ?\n ORDER BY upper(folder_name)\n LIMIT ? OFFSET ?";
    private static final String FIND_FOLDER_COUNT_SQL = "SELECT COUNT(1) FROM Folders\n WHERE parent = ?";
    private static final int FOLDER_PAGE_SIZE = 512;
    private static final String tag = "FolderPageRecord";
    private static String FIND_FOLDER_BY_PATH_SQL = "SELECT id, name, mdate, image_count, all_image_count, slideshow_images_name " +
            "\n FROM FOLDERS WHERE name = ?";
    private static String FIND_FOLDER_BY_ID_SQL = "SELECT id FROM Folders WHERE name = ?";
    private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER = "SELECT COUNT(1) AS fileCount FROM Files WHERE parent = ?";
    /**
     * Sums IMAGE_COUNT over rows whose name equals the first argument or matches the second as a
     * LIKE pattern, skipping folders that have no images.
     */
    private static String GET_ALLSUBFOLDER_FILECOUNT_SQL = "SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0 AND (NAME = ? OR NAME LIKE ?)";
    protected final PhotoFile parent;
    protected final String folderPath;

    /**
     * The given Cache must have its photoFile set. That file's id selects the child rows, and its
     * virtual path labels the timings.
     */
    public FolderPageRecord(NasDevice device, Cache parent) {
        super(device, FOLDER_PAGE_SIZE);
        this.parent = parent.photoFile;
        this.folderPath = this.parent.getVirtualPath();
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
        BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask(tag) {

            @Override
            public Object execute() {
                // Counts the rows whose parent column equals the parent id, binding -1 when there
                // is no parent. Example: 1030 subfolders under a parent that has its own files
                // gives a total of 1031.
                Cursor cursor = this.rawQuery(FIND_FOLDER_COUNT_SQL, new String[]{String.valueOf(parent == null ? -1 : parent.id)});
                Integer allCount = 0;
                if (cursor != null && cursor.moveToFirst()) {
                    allCount = cursor.getInt(0);
                }

                // one extra entry for the folder's own files
                if (parent.fileCount > 0) {
                    allCount += 1;
                }
                return allCount;
            }
        };
        StopWatch stopWatch = null;
        if ("true".equals(StopWatch.appStopWatch)) {
            stopWatch = new StopWatch("FolderGetCount");
            stopWatch.begin();
        }
        Integer count = (Integer) execute(task);
        if (stopWatch != null) {
            stopWatch.end(parent.getVirtualPath());
        }
        return count;
    }

    @Override
    protected List<PhotoFile> getResultList(final int pageNum) {
        BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask(tag) {
            @Override
            public Object execute() {
                // Page n starts n * pageSize rows in. With 512 per page, page 2 starts at row 1024
                // and, out of 1030 subfolders, returns the last 6.
                int offset = pageSize * pageNum;
                ArrayList<PhotoFile> photoFileList = new ArrayList<PhotoFile>();
                Cursor cursor = this.rawQuery(FIND_FOLDER_SQL, new String[]{String.valueOf(parent == null ? -1 : parent.id), String.valueOf(pageSize), String.valueOf(offset)});
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        PhotoFile photoFile = new PhotoFile(0, device, technolegyType);
                        photoFile.id = cursor.getInt(0);
                        photoFile.setVirtualPath(cursor.getString(1));
                        // The mdate column fills both the creation time and the modification time.
                        photoFile.createdTime = photoFile.lastModifyTime = cursor.getInt(2);
                        photoFile.hasSubFolder = (cursor.getInt(3) > 0);
                        photoFile.allFileCount = cursor.getInt(4);
                        photoFile.fileCount = cursor.getInt(5);
                        String ssipath = cursor.getString(6);
                        if (StringUtils.isNotEmpty(ssipath)) {
                            // The stored list separates paths with a single backslash; Java source
                            // needs four backslashes for a regex that matches one.
                            photoFile.slideShowImagePaths = ssipath.split("\\\\");
                        }
                        photoFileList.add(photoFile);
                    } while (cursor.moveToNext());
                }
                // last page: append an entry for the files directly in this folder
                if (pageNum == pages - 1 && parent.fileCount > 0) {
                    // The entry is a clone of the parent renamed with the THIS_FOLDER_NAME prefix.
                    // Its allFileCount is reduced to its direct fileCount, and it is marked as
                    // having no subfolders.
                    PhotoFile fildFile = (PhotoFile) parent.clone();
                    fildFile.setName(THIS_FOLDER_NAME + " " + parent.getName());
                    fildFile.allFileCount = fildFile.fileCount;
                    fildFile.hasSubFolder = false;
                    photoFileList.add(fildFile);
                }
                return photoFileList;
            }
        };
        StopWatch stopWatch = null;
        if ("true".equals(StopWatch.appStopWatch)) {
            stopWatch = new StopWatch("FolderGetList");
            stopWatch.begin();
        }
        @SuppressWarnings("unchecked")
        List<PhotoFile> subPhotoFileList = (List<PhotoFile>) execute(task);
        if (stopWatch != null) {
            stopWatch.end(parent.getVirtualPath());
        }
        return subPhotoFileList;
    }

    @Override
    protected FolderCache toCache(PhotoFile photoFile) {
        return new FolderCache(photoFile);
    }

}
