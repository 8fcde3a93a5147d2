/*
 * Builds the folder list shown while a search is active. One SQL query returns the parent's direct
 * sub-folders whose subtree holds a match for the search text or date range, plus the parent
 * itself when it directly holds a matching file. getFilterSQL assembles that query from the static
 * fragments according to the filters the cache manager reports, and getFilters appends the clause
 * for the parent itself. doGetList runs the query inside a SqlTask, maps each row to a PhotoFile,
 * and may append a clone of the parent labelled with THIS_FOLDER_NAME. toCache wraps each entry in
 * a FolderCache.
 */
package com.prinetor.pagerecord;

import android.database.Cursor;

import com.prinetor.core.BaseDatabaseService;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FolderCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A page record for folder. The children can be sub folder or a this folder
 * information file.
 */
public class FolderSearchCacheRecord extends CacheRecord<FolderCache> {
    /** The Constant tag. */
    private final static String tag = "FolderSearchPageRecord";

    /** The order by filter. */
    private static String ORDER_BY_FILTER = "\nORDER BY a.folder_name";

    /** The find matchfolder 1. */
    private static String FIND_MATCHFOLDER1 = "SELECT DISTINCT A.id, A.name, A.mdate, A.folder_name "
            + "FROM FOLDERS A,  (SELECT NAME FROM FOLDERS WHERE 1=1 ";

    /** The find matchfolder 2. */
    private static String FIND_MATCHFOLDER2 = " )B WHERE B.NAME || '/' LIKE A.NAME || '/%' AND A.PARENT = ? "
            + "UNION ";

    /** The find matchfolder 3. */
    private static String FIND_MATCHFOLDER3 = " Select distinct A.id, A.name, A.mdate, A.folder_name FROM folders A,  "
            + " (SELECT f.id AS ID, f.name AS NAME FROM folders f, files i WHERE f.id = i.parent ";

    /** The find matchfolder 4. */
    private static String FIND_MATCHFOLDER4 = " group by f.name) AS C WHERE A.parent = ? and C.NAME  || '/' Like A.name || '/%' ";

    /** The self filter. */
    private static String selfFilter = "union select A.id, A.name, A.mdate, A.folder_name from folders a where id="
            + "(select parent from files where parent=? ";

    /** The parent. */
    protected PhotoFile parent;

    /** The folder path. */
    protected String folderPath;

    /**
     * Instantiates a new folder search cache record.
     * 
     * @param device
     *            the device
     * @param parentFolder
     *            the parent folder
     */
    public FolderSearchCacheRecord(NasDevice device, Cache parentFolder) {
        super(device);
        this.parent = parentFolder.photoFile;
        this.folderPath = parent.getVirtualPath();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<PhotoFile> doGetList() {
        // The query and the row mapping run inside a SqlTask handed to execute, and the list built
        // in it is what execute returns.
        BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask(tag) {

            @Override
            public Object execute() {
                List<PhotoFile> list = new ArrayList<PhotoFile>();
                boolean existOnRootFolder = false;

                StringBuilder sql = getFilterSQL();
                String[] params;

                // The parameter count follows getFilterSQL. With only a date filter the query has
                // two placeholders, one in FIND_MATCHFOLDER4 and one in selfFilter. Search text
                // adds the folder arm with the placeholder in FIND_MATCHFOLDER2, giving three. All
                // of them are bound to the parent id.
                if (StringUtils.isEmpty(cacheManger.getSearchQueryFilter())
                        && cacheManger.isDateFilterApplied()) {
                    params = new String[] {
                            String.valueOf(parent.id),
                            String.valueOf(parent.id)
                    };
                } else {
                    params = new String[] {
                            String.valueOf(parent.id),
                            String.valueOf(parent.id),
                            String.valueOf(parent.id)
                    };
                }

                sql.append(ORDER_BY_FILTER);

                Cursor cursor = rawQuery(sql.toString(), params);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        PhotoFile subFolder = new PhotoFile(0,
                                device, technolegyType);
                        int id = cursor.getInt(0);
                        String path = cursor.getString(1);
                        int mdate = cursor.getInt(2);

                        // Sub-folders get fixed values rather than counts from the database:
                        // subFolderCount -1, fileCount 1 and hasSubFolder true. mdate serves as
                        // both the modify time and the creation time.
                        subFolder.slideShowImagePaths = null;
                        subFolder.subFolderCount = -1;
                        subFolder.id = id;
                        subFolder.setVirtualPath(path);
                        subFolder.lastModifyTime = mdate;
                        subFolder.createdTime = mdate;

                        subFolder.fileCount = 1;
                        subFolder.hasSubFolder = true;

                        // A row carrying the parent's own id comes from the selfFilter branch,
                        // which means the parent directly holds a matching file. It is not listed
                        // as a sub-folder; it only enables the "this folder" entry below.
                        if (id == parent.id) {
                            existOnRootFolder = true;
                        } else {
                            list.add(subFolder);
                        }
                    } while (cursor.moveToNext());
                }

                // The parent is also listed when its virtual path contains the search text, but in
                // either case only if its fileCount is above zero. For example, text "trip" on
                // parent "/photos/trip" with files adds the entry even when no file row matched.
                if ((existOnRootFolder || (StringUtils.isNotEmpty(
                        CacheAgentManager.getInstance().getSearchQueryFilter())
                        && parent.getVirtualPath().contains(
                        CacheAgentManager.getInstance().getSearchQueryFilter()))) &&
                        parent.fileCount > 0) {
                    // A clone is renamed, so the parent's own PhotoFile keeps its name. The root
                    // is labelled with the device name, and any other folder with the parent's
                    // name.
                    PhotoFile current = (PhotoFile) parent.clone();

                    if (current.isRoot) {
                        current.setName(THIS_FOLDER_NAME
                                + " " + device.deviceName);
                    } else {
                        current.setName(THIS_FOLDER_NAME + " "
                                + parent.getName());
                    }
                    current.allFileCount = current.fileCount;
                    current.hasSubFolder = false;
                    list.add(current);
                }

                return list;
            }
        };

        List<PhotoFile> result = (List<PhotoFile>) execute(task);
        return result;
    }

    @Override
    protected FolderCache toCache(PhotoFile photoFile) {
        FolderCache cache = new FolderCache(photoFile);
        return cache;
    }

    /**
     * Gets the filter sql.
     * 
     * @return the filter sql
     */
    private StringBuilder getFilterSQL() {
        // The search text, converted by StringUtils.toSqliteStr, feeds two LIKE patterns: one on
        // FOLDER_TOKENS of folders and one on I.NAME of files. ESCAPE '/' makes '/' the escape
        // character in both.
        String filterWord = cacheManger.getSearchQueryFilter();
        String filterWordtoSqliteString = StringUtils.toSqliteStr(filterWord);
        StringBuilder sql = new StringBuilder();
        String searchTextFilter1 = " AND FOLDER_TOKENS LIKE '%" + filterWordtoSqliteString + "%' ESCAPE '/'";
        String searchTextFilter2 = " And I.NAME LIKE '%" + filterWordtoSqliteString + "%' ESCAPE '/'";
        String searchDate = " AND I.CDATE >= " + cacheManger
                .getSearchStartDate() + " AND I.CDATE <=" + cacheManger
                        .getSearchEndDate();

        // Text search is a UNION of two arms. FIND_MATCHFOLDER1/2 pick children A of the parent
        // whose subtree contains a matching folder B. FIND_MATCHFOLDER3/4 pick children whose
        // subtree contains a folder C holding a matching file. Appending '/' to both names keeps
        // matches on whole path segments: "/photos/trip/" LIKE "/photos/%" is true, but
        // "/photostrip/" does not match.
        String searchTextFilter = FolderSearchCacheRecord.FIND_MATCHFOLDER1 + searchTextFilter1
                + FolderSearchCacheRecord.FIND_MATCHFOLDER2
                + FolderSearchCacheRecord.FIND_MATCHFOLDER3
                + searchTextFilter2;

        // Text only uses both arms. Date only uses just the file arm, restricted to the inclusive
        // CDATE range. Text plus date adds the range to the file arm, so a file must meet both
        // conditions, while the folder arm still matches on text alone.
        if (StringUtils.isNotEmpty(filterWord) && !cacheManger.isDateFilterApplied()) {
            sql.append(searchTextFilter)
                    .append(FolderSearchCacheRecord.FIND_MATCHFOLDER4);

        } else if (StringUtils.isEmpty(filterWord) && cacheManger.isDateFilterApplied()) {
            sql.append(FolderSearchCacheRecord.FIND_MATCHFOLDER3)
                    .append(searchDate)
                    .append(FIND_MATCHFOLDER4);
        } else if (!StringUtils.isEmpty(filterWord) && cacheManger.isDateFilterApplied()) {
            sql.append(searchTextFilter)
                    .append(searchDate)
                    .append(FolderSearchCacheRecord.FIND_MATCHFOLDER4);
        }
        sql.append(getFilters());

        return sql;
    }

    /**
     * Gets the filters.
     * 
     * @return the filters
     */
    private String getFilters() {
        // selfFilter selects the parent by id through a scalar subquery over files whose parent is
        // that id. The conditions below narrow those files, and the closing parenthesis ends the
        // subquery. In SQLite a subquery that finds no file yields NULL, so the parent row is then
        // not returned.
        StringBuilder filter = new StringBuilder(
                FolderSearchCacheRecord.selfFilter);
        String searchQueryFilter = cacheManger.getSearchQueryFilter();
        String filterWordtoSqliteString = StringUtils
                .toSqliteStr(searchQueryFilter);
        if (StringUtils.isNotEmpty(searchQueryFilter)) {
            filter.append("\n AND NAME LIKE '%").append(filterWordtoSqliteString)
                    .append("%' ESCAPE '/'");
        }
        if (cacheManger.isDateFilterApplied()) {
            filter.append("\n AND CDATE >= ").append(cacheManger.getSearchStartDate())
                    .append(" AND CDATE <=").append(cacheManger.getSearchEndDate());
        }
        return filter.append(")").toString();
    }

}
