/*
 * Supplies the photos shown as a folder's slide-show preview. getResultList loads the list once
 * and keeps it. The list comes from paths already stored on the parent folder when no search
 * filter is active; otherwise it comes from a query over files in the folder and its sub-folders,
 * limited to SLIDE_SHOW_THBNAIL_SIZE rows. An unfiltered database result is written back to the
 * parent's slideShowImagePaths and to the device database, so later records can skip the query.
 * toCache turns each entry into a FileCache and queues its image download.
 */
package com.prinetor.pagerecord;

import android.database.Cursor;
import android.util.Log;

import com.prinetor.core.BaseDatabaseService;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FileCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.util.FileUtils;
import com.prinetor.util.StopWatch;
import com.prinetor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A page record for slide show thumbnail. If the children file info has been
 * saved in the folder, the database is not queried again.
 */
public class SlideShowThbnailPageRecord extends CachePageRecord<FileCache> {

    /** The Constant tag. */
    private final static String tag = "SlideShowThbnailPageRecord";

    /** The Constant SLIDE_SHOW_THBNAIL_SIZE. */
    private final static int SLIDE_SHOW_THBNAIL_SIZE = 5;

    /** The find all file sql. */
    protected static String FIND_ALL_FILE_SQL = "SELECT D.NAME, F.NAME, F.MDATE, F.CDATE\n"
            +
            "FROM FILES F LEFT JOIN FOLDERS D ON F.PARENT = D.ID \n" +
            "WHERE (D.NAME = ? OR D.NAME LIKE ? )";

    /** The order by sql. */
    private static String ORDER_BY_SQL = "\nORDER BY D.NAME, F.CDATE";

    /** The find folder by path sql. */
    private static String FIND_FOLDER_BY_PATH_SQL = "SELECT id, name, mdate, image_count, all_image_count, slideshow_images_name \n FROM FOLDERS WHERE name = ?";

    /** The find folder by id sql. */
    private static String FIND_FOLDER_BY_ID_SQL = "SELECT id FROM Folders WHERE name = ?";

    /** The get folder filecount sql byfilter. */
    private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER = "SELECT COUNT(1) AS fileCount FROM Files WHERE parent = ?";

    /** The get allsubfolder filecount sql. */
    private static String GET_ALLSUBFOLDER_FILECOUNT_SQL = "SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0 AND (NAME = ? OR NAME LIKE ?)";

    /** The list photo file. */
    private List<PhotoFile> listPhotoFile = null;

    /** The parent. */
    protected PhotoFile parent;

    /**
     * Instantiates a new slide show thumbnail page record.
     * 
     * @param device
     *            the device
     * @param parentFolder
     *            the parent folder
     */
    public SlideShowThbnailPageRecord(NasDevice device, Cache parentFolder, boolean isBig) {
        // The page size is SLIDE_SHOW_THBNAIL_SIZE (5), and transcode comes from getTranscode with
        // the isBig flag.
        super(device, SlideShowThbnailPageRecord.SLIDE_SHOW_THBNAIL_SIZE);
        this.parent = parentFolder.photoFile;
        this.transcode = getTranscode(isBig);
    }

    /**
     * These four getters give the base class the SQL it runs for folder lookups and counts. The
     * sub-folder count sums IMAGE_COUNT over the folder and its descendants, counting only
     * positive values.
     */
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
     * Counts the memoized list, so the first call triggers the load.
     */
    @Override
    protected int getResultAllCount() {
        return getResultList(0).size();
    }

    /**
     * pageNumber is ignored, so every page gets the same list. synchronized makes concurrent
     * callers wait for a single load. Once set, listPhotoFile is returned as is, even if filters
     * change later.
     */
    @Override
    protected synchronized List<PhotoFile> getResultList(int pageNumber) {
        if (listPhotoFile != null) {
            return listPhotoFile;
        }

        // Stored paths are used only when no search filter is active, matching the rule that only
        // unfiltered results are saved.
        if (parent.slideShowImagePaths != null && !cacheManger.isSearchFilterApplied()) {
            listPhotoFile = loadChildrenFromPaths();
        } else {
            listPhotoFile = loadChildrenFromDb();
        }

        return listPhotoFile;
    }

    /**
     * Load children from paths.
     * 
     * @return the list
     */
    private List<PhotoFile> loadChildrenFromPaths() {
        // Files are rebuilt from the stored paths alone, skipping empty entries. Only the parent's
        // lastModifyTime is available, so createdTime stays unset.
        List<PhotoFile> list = new ArrayList<PhotoFile>();
        String[] paths = parent.slideShowImagePaths;
        for (int i = 0; i < paths.length; i++) {
            if (StringUtils.isEmpty(paths[i])) {
                continue;
            }
            PhotoFile photoFile = new PhotoFile(1, device, technolegyType);
            photoFile.setVirtualPath(paths[i]);
            photoFile.lastModifyTime = parent.lastModifyTime;
            list.add(photoFile);
        }
        return list;
    }

    /**
     * Load children from db.
     * 
     * @return the list
     */
    private List<PhotoFile> loadChildrenFromDb() {
        final boolean isFilter = cacheManger.isSearchFilterApplied();
        BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask(tag) {

            @Override
            public Object execute() {
                List<PhotoFile> list = null;
                try {
                    list = new ArrayList<PhotoFile>();
                    String parentPath = parent.getVirtualPath();
                    // The first two parameters match the parent folder itself (D.NAME = ?) and any
                    // folder below it (LIKE "path/%"). LIMIT and OFFSET receive 5 and 0.
                    String subFolderPath = parent.getVirtualPath() + "/%";
                    String[] params = {
                            parentPath,
                            subFolderPath,
                            String.valueOf(SlideShowThbnailPageRecord.SLIDE_SHOW_THBNAIL_SIZE),
                            "0"
                    };

                    StringBuilder sql = new StringBuilder(
                            SlideShowThbnailPageRecord.FIND_ALL_FILE_SQL);
                    sql.append(getFilterSql());
                    // Sorting by D.NAME puts the parent's own files first, because its path is a
                    // prefix of every sub-folder path. Within each folder, files are ordered by
                    // CDATE.
                    sql.append(SlideShowThbnailPageRecord.ORDER_BY_SQL);

                    sql.append("\nLIMIT ? OFFSET ?");
                    Cursor cursor = rawQuery(sql.toString(), params);
                    boolean hasAtRoot = false;
                    // After a row from the parent folder has been seen, the first row from another
                    // folder ends the loop. So when /a holds two files and /a/b holds more, only
                    // the two /a files are kept. When /a holds none directly, up to five files
                    // from its sub-folders are used.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String folderPath = cursor.getString(0);
                            if (parentPath.equals(folderPath)) {
                                hasAtRoot = true;
                            } else if (hasAtRoot) {
                                break;
                            }

                            String photoName = cursor.getString(1);
                            String fullPath = FileUtils.concat(new String[] {
                                    folderPath,
                                    photoName
                            });
                            PhotoFile photoFile = new PhotoFile(1, device,
                                    technolegyType);
                            photoFile.setVirtualPath(fullPath);
                            photoFile.lastModifyTime = cursor.getInt(2);
                            photoFile.createdTime = cursor.getInt(3);
                            list.add(photoFile);
                        } while (cursor.moveToNext());
                    }

                } catch (Exception e) {
                    // Any exception is logged, and the rows read so far are returned instead of
                    // failing the call.
                    Log.i(SlideShowThbnailPageRecord.tag, e.getMessage(), e);
                }
                return list;
            }
        };

        StopWatch watchExecute = null;
        // Timing runs only when StopWatch.appStopWatch is "true". The label names the folder and,
        // during a search, the search text.
        if ("true".equals(StopWatch.appStopWatch)) {
            watchExecute = new StopWatch("SlideShowThbnailGetList");
            watchExecute.begin();
        }

        @SuppressWarnings("unchecked")
        List<PhotoFile> list = (List<PhotoFile>) execute(task);
        if (watchExecute != null) {
            if (CacheAgentManager.getInstance().isSearchFilterApplied()) {
                watchExecute.end("search : " + CacheAgentManager.getInstance().getSearchQueryFilter()
                        + " : " + parent.getVirtualPath());
            } else {
                watchExecute.end(parent.getVirtualPath());
            }
        }

        // isFilter was read before the query, so results of a filtered query are never stored. The
        // paths are joined with two backslash characters (the Java literal "\\\\") for
        // updateSlideShowImageName. They are also kept in parent.slideShowImagePaths for
        // loadChildrenFromPaths.
        if (!isFilter && list != null && list.size() > 0) {
            // Keep the slide show photo paths on the folder and save them to
            // the DB so they need not be queried again.
            StringBuffer buffer = new StringBuffer();
            parent.slideShowImagePaths = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                parent.slideShowImagePaths[i] = list.get(i).getVirtualPath();
                if (i != 0) {
                    buffer.append("\\\\");
                }
                buffer.append(list.get(i).getVirtualPath());
            }
            if (list.size() == 0) {
                buffer.append("\\");
            }
            if (!isFilter) {
                deviceDBManager.updateSlideShowImageName(parent.id, buffer.toString());
            }
        }

        return list;
    }

    @Override
    protected FileCache toCache(PhotoFile photoFile) {
        FileCache cache = new FileCache(photoFile, transcode);
        // Every conversion adds a download for this image at the end of CacheAgentManager's queue.
        CacheAgentManager.getInstance().addImgDownloadTaskToLast(cache);
        return cache;
    }
}
