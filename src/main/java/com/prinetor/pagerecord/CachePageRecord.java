/*
 * Exposes a database result set as a read-only java.util.List whose items are loaded one page at a
 * time. get turns an absolute index into a page number and asks the subclass's getResultList for
 * that page. It converts each row with toCache and stores it in an LRU cache keyed by absolute
 * index. The total is fetched once through getResultAllCount and then kept in size and pages.
 * Every query runs as a SqlTask through the device's DeviceDBManager, and the search and date
 * filter state comes from the shared CacheAgentManager.
 */
package com.prinetor.pagerecord;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.BaseDatabaseService;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.DeviceDBManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FileCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.selrovik.common.utils.LRUCache;
import com.prinetor.util.StopWatch;
import com.prinetor.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class CachePageRecord<E extends Cache> extends BaseDatabaseService implements java.util.List {
    private static final String tag = "CachePageRecord";
    /**
     * Resolved from the app resources when the class loads, so the application instance must
     * already exist by then.
     */
    public static String THIS_FOLDER_NAME = PrineTorApplication.getInstance().getResources().getString(
            R.string.Pictures_In);
    protected static final int DEFAULT_PAGE_SIZE = 256;
    /**
     * A trailing paging clause whose two placeholders take the limit first and then the offset.
     */
    protected static final String LIMIT_SQL = "\nLIMIT ? OFFSET ?";

    /**
     * -1 means not yet counted; size() fills in both values on its first call.
     */
    protected int pages = -1;
    protected int size = -1;

    protected final NasDevice device;
    protected final DeviceDBManager deviceDBManager;
    protected final int pageSize;
    protected final int cacheSize;
    /**
     * Keyed by absolute list index rather than by page, so one lookup finds any item already
     * loaded.
     */
    protected final LRUCache<Integer, E> caches;

    protected CacheAgentManager cacheManger = CacheAgentManager.getInstance();
    protected final int technolegyType;

    /**
     * The last transcode passed to resetTransCode, null until that first runs.
     */
    protected String transcode;

    public CachePageRecord(final NasDevice device) {
        this(device, DEFAULT_PAGE_SIZE);
    }

    public CachePageRecord(NasDevice device, int pageSize) {
        this.device = device;
        this.deviceDBManager = device.getDeviceDatabase();
        this.pageSize = pageSize;
        // Holds four pages; with the default page size of 256 that is 1024 entries.
        this.cacheSize = this.pageSize * 4;
        this.caches = new LRUCache<Integer, E>(cacheSize);

        // Taken from the device database manager and passed into every PhotoFile this class
        // builds.
        this.technolegyType = deviceDBManager.technolegyType;
    }

    @SuppressWarnings("unchecked")
    public E getCache(int index) {
        E cache = null;
        try {
            // A negative index raises the exception, and the catch below turns it into a null
            // return with a log entry.
            if (index < 0 || index > size()) {
                throw new IllegalArgumentException("size=" + size + ", index=" + index);
            }

            cache = (E) caches.get(index);

            if (cache == null) {
                // Loads the whole page that contains the index. For example, index 600 with page
                // size 256 is page 2, so rows go in at keys 512 onward and 600 is read back from
                // the cache.
                int pageNum = toPageNumber(index);
                int startIndex = pageSize * pageNum;

                List<PhotoFile> pageResult = getResultList(pageNum);
                for (int i = 0; i < pageResult.size(); i++) {
                    E item = toCache(pageResult.get(i));
                    caches.put(startIndex + i, item);
                }

                // This can still be null if the page came back shorter than expected or the LRU
                // evicted the entry while the page was being filled.
                cache = (E) caches.get(index);
            }

            if (cache == null) {
                Log.w(tag, "cache == null!!! index = " + index);
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            cache = null;
        }

        return cache;
    }

    @Override
    public synchronized int size() {
        if (size < 0) {
            try {
                // Counted only once. clear() empties the LRU but leaves size and pages as they
                // are.
                size = getResultAllCount();
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
                // A failed count is treated as an empty list, which makes pages 0.
                size = 0;
            }

            // Rounds up, so 600 rows in pages of 256 gives 2 full pages plus 88 rows, which is 3
            // pages.
            pages = size / pageSize;
            if (size % pageSize > 0) {
                pages++;
            }
        }

        return size;
    }

    public int pages() {
        // This check is not synchronized, but it calls the synchronized size(), which sets both
        // fields.
        if (pages < 0) {
            size();
        }

        return pages;
    }

    private int toPageNumber(final int index) {
        return index / pageSize;
    }

    @Override
    protected Object execute(SqlTask task) {
        return deviceDBManager.execute(task);
    }

    @Override
    protected SQLiteDatabase openSQLiteDatabase() {
        return deviceDBManager.openSQLiteDatabase();
    }

    /**
     * find the virtual path folder info
     */
    protected PhotoFile findPhotoFolder(final String virtualPath) {
        SqlTask query = new SqlTask("find photo folder") {
            @Override
            public Object execute() {
                PhotoFile folder = null;
                // The subclass SQL must return, in this order, id, virtual path, time, file count,
                // total file count and the slide-show paths.
                String sql = getSqlForfindFolderByPath();
                Cursor cursor = rawQuery(sql, new String[] { virtualPath });
                if (cursor != null && cursor.moveToFirst()) {
                    folder = new PhotoFile(0, device, technolegyType);
                    folder.id = cursor.getInt(0);
                    folder.setVirtualPath(cursor.getString(1));
                    folder.createdTime = folder.lastModifyTime = cursor.getInt(2);
                    folder.fileCount = cursor.getInt(3);
                    folder.allFileCount = cursor.getInt(4);
                    // The slide-show paths are dropped while a search filter is active, so the
                    // folder then has no preview images.
                    String paths = CacheAgentManager.getInstance().isSearchFilterApplied() ? null : cursor.getString(5);

                    if (StringUtils.isNotEmpty(paths)) {
                        // The regex matches one backslash, which is the separator in the stored
                        // column.
                        folder.slideShowImagePaths = paths.split("\\\\");
                    }
                }
                // Null when no folder matches the path.
                return folder;
            }
        };

        StopWatch sw = null;
        // Timing is on only when the StopWatch flag is the string "true"; otherwise the query runs
        // untimed.
        if ("true".equals(StopWatch.appStopWatch)) {
            sw = new StopWatch("findPhotoFolder");
            sw.begin();
        }
        PhotoFile result = (PhotoFile) execute(query);
        if (sw != null) {
            sw.end(virtualPath);
        }

        return result;
    }

    protected abstract String getSqlForfindFolderFileCountByFilter();

    protected String getFilterSql() {
        // Returns an empty string when no filter applies. Otherwise it returns AND clauses that
        // expect the enclosing query to alias folders as d and files as f.
        StringBuilder filerSb = new StringBuilder();
        if (cacheManger.isSearchFilterApplied()) {
            String query = cacheManger.getSearchQueryFilter();
            if (StringUtils.isNotEmpty(query)) {
                String queryFilter = StringUtils.toSqliteStr(query);

                // add folder title filter
                filerSb.append("\n AND (d.folder_tokens LIKE '%").append(queryFilter).append("%' ESCAPE '/'");
                // and add file name filter
                filerSb.append("OR f.name LIKE '%").append(queryFilter).append("%' ESCAPE '/')");
            }
        }

        if (cacheManger.isDateFilterApplied()) {
            // Both date bounds are inclusive and are written as literals, not bound as parameters.
            filerSb.append("\n AND f.CDATE >= ").append(cacheManger.getSearchStartDate());
            filerSb.append("\n AND f.CDATE <= ").append(cacheManger.getSearchEndDate());
        }
        return filerSb.toString();
    }

    protected int findFolderId(final PhotoFile parentFolder) {
        SqlTask query = new SqlTask("cache page record") {
            @Override
            public Object execute() {
                int folderId = parentFolder.id;
                // A nonzero id is trusted as it stands; the lookup by path runs only when the id
                // is 0.
                if (folderId != 0) {
                    return folderId;
                }

                String path = parentFolder.getVirtualPath();
                String sqlForfindFolderByID = getSqlForfindFolderByID();
                Cursor cursor = rawQuery(sqlForfindFolderByID, new String[] { path });
                if (cursor != null && cursor.moveToFirst()) {
                    folderId = cursor.getInt(0);
                }

                // Stays 0 when no row matches the path.
                return folderId;
            }
        };

        return ((Integer) execute(query)).intValue();
    }

    protected int getFolderFileCountByFilter(final int folderId) {
        SqlTask query = new SqlTask("getFolderFileCountByFilter") {
            @Override
            public Object execute() {
                // Stays 0 unless a search filter is applied, because the whole query sits inside
                // that branch.
                int fileCount = 0;
                String querySql = getSqlForfindFolderFileCountByFilter();
                StringBuilder builder = new StringBuilder(querySql);
                if (cacheManger.isSearchFilterApplied()) {
                    String query = cacheManger.getSearchQueryFilter();
                    String queryFilter = StringUtils.toSqliteStr(query);
                    if (StringUtils.isNotEmpty(query)) {
                        builder.append("\n AND NAME LIKE '%").append(queryFilter).append("%' ESCAPE '/'");
                    }
                    // The date clauses are added only when a search filter is also active.
                    if (cacheManger.isDateFilterApplied()) {
                        builder.append("\n AND CDATE >= ").append(cacheManger.getSearchStartDate())
                                .append(" AND CDATE <=").append(cacheManger.getSearchEndDate());
                    }
                    query = builder.toString();
                    // The subclass SQL must have exactly one placeholder, which takes the folder
                    // id.
                    Cursor cursor = rawQuery(query, new String[] { String.valueOf(folderId) });
                    if (cursor != null && cursor.moveToFirst()) {
                        fileCount = cursor.getInt(0);
                    }
                }

                return fileCount;
            }
        };

        StopWatch sw = null;
        if ("true".equals(StopWatch.appStopWatch)) {
            sw = new StopWatch("AlbumGetCount");
            sw.begin();
        }
        Integer result = (Integer) execute(query);
        // The timing is logged only when a search filter is active.
        if (sw != null && cacheManger.isSearchFilterApplied()) {
            sw.end("search : " + cacheManger.getSearchQueryFilter() + " : " + folderId);
        }

        return result.intValue();
    }

    protected int getAllSubfoldersFilecount(String filterPath) {
        final String path = filterPath;
        SqlTask queryfilecount = new SqlTask("get All Subfolders File count") {
            @Override
            public Object execute() {
                // Matches the folder itself and everything below it; for the path /a the two bound
                // values are /a and /a/%.
                String pathForQuery = path + "/%";
                Cursor Countcursor = rawQuery(getSqlForfindAllSubFolderFileCount(), new String[] { path, pathForQuery });
                int count = 0;
                if (Countcursor != null && Countcursor.moveToFirst()) {
                    count = Countcursor.getInt(0);
                }
                return new Integer(count);
            }
        };
        return ((Integer) execute(queryfilecount)).intValue();
    }

    protected abstract String getSqlForfindFolderByPath();

    protected abstract String getSqlForfindFolderByID();

    protected abstract String getSqlForfindAllSubFolderFileCount();

    protected abstract List<PhotoFile> getResultList(int pageNum);

    protected abstract int getResultAllCount();

    protected abstract E toCache(PhotoFile photoFile);

    public String getTranscode(boolean isBig) {
        if (isBig) {
            return cacheManger.bigTransCode;
        }
        // Every request that is not large gets this fixed small transcode.
        return "tn96s1";
    }

    /********************************************************
     * 
     * List methods
     * 
     ********************************************************/
    @Override
    public boolean add(Object object) {
        return false;
    }

    @Override
    public void add(int location, Object object) {

    }

    @Override
    public boolean addAll(Collection collection) {
        return false;
    }

    @Override
    public boolean addAll(int location, Collection collection) {
        return false;
    }

    @Override
    public void clear() {
        // Only drops the loaded items; the next get reloads its page from the database.
        caches.clear();
    }

    @Override
    public boolean contains(Object object) {
        return false;
    }

    @Override
    public boolean containsAll(Collection collection) {
        return false;
    }

    @Override
    public E get(int location) {
        // Can return null because getCache catches its own failures.
        return getCache(location);
    }

    @Override
    public int indexOf(Object object) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return size() <= 0;
    }

    @Override
    public Iterator<E> iterator() {
        // Walks the indexes 0 to size()-1 through getCache, so any step can load a whole page from
        // the database.
        Iterator<E> iter = new Iterator<E>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < size();
            }

            @Override
            public E next() {
                return getCache(index++);
            }

            @Override
            public void remove() {

            }
        };

        return iter;
    }

    @Override
    public int lastIndexOf(Object object) {
        return 0;
    }

    @Override
    public ListIterator<E> listIterator() {
        return null;
    }

    @Override
    public ListIterator listIterator(int location) {
        return null;
    }

    @Override
    public Object remove(int location) {
        return null;
    }

    @Override
    public boolean remove(Object object) {
        return false;
    }

    @Override
    public boolean removeAll(Collection collection) {
        return false;
    }

    @Override
    public boolean retainAll(Collection collection) {
        return false;
    }

    @Override
    public Object set(int location, Object object) {
        return null;
    }

    @Override
    public List subList(int start, int end) {
        return null;
    }

    @Override
    public Object[] toArray() {
        return null;
    }

    @Override
    public Object[] toArray(Object[] array) {
        return null;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void resetTransCode(String transcode) {
        // Does nothing when the value has not changed; TextUtils.equals treats two nulls as equal.
        if (!TextUtils.equals(this.transcode, transcode)) {
            this.transcode = transcode;

            // Only items already loaded into the LRU are updated here.
            Collection<Map.Entry<Integer, E>> caches = this.caches.getAll();
            for (Map.Entry<Integer, E> entry : caches) {
                E cache = entry.getValue();
                if (cache instanceof FileCache) {
                    ((FileCache) cache).resetTranscode(transcode);
                }
            }
        }
    }
}
