/*
 * Serves database query results as a read-only List whose items are loaded a page at a time and
 * kept in an LRU cache keyed by absolute index. Subclasses supply the total count and one page of
 * rows; size() computes the count once, and get loads the page holding a missed index, storing
 * each row under its own index. Shared helpers build the filter clause and the ORDER BY, and query
 * a folder's details, id and file counts, all as SqlTask objects run on the shared
 * MiocrawlerDatabase. clear resets the count and cache so the next access queries again.
 */
package com.selrovik.common.core.miocrawlerdb.filesystem;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.miocrawlerdb.BaseDatabaseService;
import com.selrovik.common.core.miocrawlerdb.MiocrawlerDatabase;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.LRUCache;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StopWatch;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * cache page records, all sub folders, their files.
 */
public abstract class CachePageRecord<T> extends BaseDatabaseService 
    implements List<T> {
	private static final String tag = "CachePageRecord";
	protected static final int DEFAULT_PAGE_SIZE = 256;
	/**
	 * Appended last to page queries; its two placeholders take the row count, then the offset.
	 */
	protected static final String LIMIT_SQL = "\nLIMIT ? OFFSET ?";
	/**
	 * Maps an absolute list index to its item; its capacity, cacheSize, is four pages' worth of
	 * items.
	 */
	protected final LRUCache<Integer, T> caches;
	/**
	 * -1 marks values not yet computed; size() fills both, and clear() resets them.
	 */
	protected int pages = -1, size = -1;
	protected final int pageSize;
	protected final int cacheSize;
	protected final MiocrawlerDatabase miocrawlerDatabase;
	/**
	 * Set by subclasses and by resetTransCode; applied to each PhotoFile a subclass loads.
	 */
	protected String transcode;
	protected final Device device;
	protected final String technolegyType;
    private String bigTransCode;
    public String THIS_FOLDER_NAME;
    protected SearchFilterInterface searchFilterInterface;
    /**
     * Chooses the ORDER BY; see getFolderOrderBySql and getFileOrderBySql for the values 0 to 3.
     */
    protected final int sortMode;
    
    /**
     * constructor.
     */
	public CachePageRecord(Device device, MiocrawlerDatabase miocrawlerDatabase, 
            String THIS_FOLDER_NAME, String bigTransCode, 
            int pageSize, SearchFilterInterface searchFilterInterface, 
            int sortMode) {
		this.device = device;
		this.pageSize = pageSize;
		// The cache is sized for four pages, which is 1024 items with the default page size of
		// 256.
		this.cacheSize = pageSize * 4;
		this.caches = new LRUCache<Integer, T>(cacheSize);
		this.miocrawlerDatabase = miocrawlerDatabase;
		// device must not be null, since its type is read here.
		this.technolegyType = device.deviceType.technologyType;
        this.bigTransCode = bigTransCode;
        this.THIS_FOLDER_NAME = THIS_FOLDER_NAME;
        this.searchFilterInterface = searchFilterInterface;
        this.sortMode = sortMode; 
	}

	/**
	 * Hook applied to each row before it enters the cache; the default stores the row unchanged.
	 */
	protected T toCache(T rec) {
		return rec;
	}

	public CachePageRecord(Device device, MiocrawlerDatabase miocrawlerDatabase, 
            String THIS_FOLDER_NAME, String bigTransCode, 
            SearchFilterInterface searchFilterInterface, int sortMode) {
        // Same as the main constructor, with DEFAULT_PAGE_SIZE.
        this(device, miocrawlerDatabase, THIS_FOLDER_NAME, bigTransCode, DEFAULT_PAGE_SIZE, 
                searchFilterInterface, sortMode);
	}

	/**
	 * get the photoFile with the index parameter.
	 */
	public T getCache(int index) {
		T t = null;
		try {
			// Calling size() here triggers the one-time count query if needed; an index out of
			// range throws, and the catch below turns that into a logged null.
			if (index < 0 || index > size()) {
				// index exceed bounds
				throw new IllegalArgumentException("size=" + size + ", index=" + index);
			}
			t = caches.get(index);
			if (t == null) {
				// page number start from 0, 1, 2, ...
				int pageNumber = toPageNumber(index);
				int startIndex = pageSize * pageNumber;
				// to list the all folders, files.
				List<T> list = getResultList(pageNumber);
				int j = 0;
				for (int i = 0; i < list.size(); i++) {
					j = i + startIndex;
					// Each row is stored under its absolute index, so later gets within the same
					// page hit the cache.
					caches.put(j, toCache(list.get(i)));
				}
				// Still null when the page returned fewer rows than the index needs, for example
				// if the data shrank after the count was taken.
				t = caches.get(index);
			}

			if (t == null) {
				Log.w(tag, "cache == null!!! index = " + index);
			}
		}
		catch (Exception e) {
			// Any failure, including a query error, yields null rather than an exception, so
			// callers of get must accept null items.
			Log.e(tag, e.getMessage(), e);
			t = null;
		}
		return t;
	}

	/**
	 * get the sum of sub-elements.
	 */
	@Override
	public synchronized int size() {
		// Runs the count query only once; later calls return the stored value until clear().
		if (size < 0) {
			try {
				size = getResultAllCount();
			}
			catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
				// A failed count behaves as an empty list.
				size = 0;
			}
			// Pages round up: 600 items at 256 per page give 2 full pages plus 88 left over, so 3.
			pages = size / pageSize;
			if (size % pageSize > 0) {
				pages += 1;
			}
		}
		return size;
	}

	public int pages() {
		// pages is filled as a side effect of size().
		if (pages < 0) {
			size();
		}
		return pages;
	}

	private int toPageNumber(int index) {
		return index / pageSize;
	}

	@Override
	protected Object execute(SqlTask<?> task) {
		// Each SqlTask in this class and its subclasses runs through the shared database object
		// passed to the constructor.
		return miocrawlerDatabase.execute(task);
	}

    @Override
    protected SQLiteDatabase openSQLiteDatabase() {
    	return miocrawlerDatabase.openSQLiteDatabase();
    }

	/**
	 * Subclasses return the total item count and one page of items; size() and getCache call them.
	 */
	protected abstract int getResultAllCount();

	protected abstract List<T> getResultList(int pageNumber);

    /**
     * SQL supplied by subclasses for the folder helpers below; each helper binds its arguments to
     * these queries in a fixed order.
     */
    protected abstract String getSqlForfindFolderByPath();

    protected abstract String getSqlForfindFolderByID();

    protected abstract String getSqlForfindFolderFileCountByFilter();

    protected abstract String getSqlForfindAllSubFolderFileCount();

    // Find the folder by name to get the information.
    protected PhotoFile findPhotoFolder(final String virtualPath) {
        SqlTask<PhotoFile> task = new SqlTask<PhotoFile>("find photo folder") {
            @Override
            public PhotoFile execute() {
                Cursor cursor = null;
                PhotoFile photoFile = null;

                // Binds virtualPath to the single placeholder; the method returns null when no
                // folder row matches.
                String sql = getSqlForfindFolderByPath();
                String[] args = {virtualPath};
                cursor = (Cursor)(!((Object) this instanceof SQLiteDatabase)?
                    rawQuery(sql, args) :
                    SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, sql, args));
                if (cursor != null && cursor.moveToFirst()) {
                    photoFile = new PhotoFile(true, device);
                    // Reads columns by position: id, name, modified date (used for both times),
                    // image count, all-image count, slideshow names.
                    photoFile.id = cursor.getInt(0);
                    photoFile.setVirtualPath(cursor.getString(1));
                    photoFile.createdTime = photoFile.lastModifyTime = cursor.getInt(2);
                    photoFile.fileCount = cursor.getInt(3);
                    photoFile.allFileCount = cursor.getInt(4);
                    String slideShowImagePath;

                    // Slide show image path.
                    boolean isFilter = searchFilterInterface.isSearchFilterApplied();
                    // While a search is active the stored slideshow list is ignored, so no
                    // slideshow paths are set.
                    if (isFilter) {
                        slideShowImagePath = null;
                    }
                    else {
                        slideShowImagePath = cursor.getString(5);
                    }
                    if (!TextUtils.isEmpty(slideShowImagePath)) {
                        // The regex matches one backslash, so a stored value of names separated by
                        // backslashes becomes one array element per name.
                        photoFile.slideShowImagePaths = slideShowImagePath.split("\\\\");
                    }
                }

                return photoFile;
            }
        };
        StopWatch watch = null;
        if ("true".equals(StopWatch.appStopWatch)) {
            watch = new StopWatch("findPhotoFolder");
            watch.begin();
        }
        PhotoFile photoFile = (PhotoFile) execute(task);
        if (watch != null) {
            watch.end(virtualPath);
        }
        return photoFile;
    }

    protected String getFilterSql(){
        // Returns an empty string when no filter is active; each clause starts with AND and uses
        // the aliases f and d, so it fits only queries that join Files as f and Folders as d after
        // a WHERE.
        StringBuilder sql = new StringBuilder();
        String searchQueryFilter;
        // Get the search filter.
        if (searchFilterInterface.isSearchFilterApplied()) {
            searchQueryFilter = searchFilterInterface.getSearchQueryFilter();
            if (!TextUtils.isEmpty(searchQueryFilter)) {
                // Convert the search word for use in a sqlite LIKE clause.
                String pattern = DatabaseUtils.sqlEscapeString(toLikeContainsPattern(searchQueryFilter));
                sql.append("\n AND (d.folder_tokens LIKE ").append(pattern).append(" ESCAPE '/'");
                // A row matches if either the folder tokens or the file name contain the word.
                sql.append("OR f.name LIKE ").append(pattern).append(" ESCAPE '/')");
            }
        }
        if (searchFilterInterface.isDateFilterApplied()) {
            // Both date bounds are inclusive and are inlined as the values the filter returns.
            sql.append("\n AND f.CDATE >= ").append(searchFilterInterface.getSearchStartDate());
            sql.append("\n AND f.CDATE <= ").append(searchFilterInterface.getSearchEndDate());
        }
        return sql.toString();
    }

    private static String toLikeContainsPattern(String word) {
        // '/' is doubled first so the escapes added next are not doubled again; for example
        // 50%_a/b becomes %50/%/_a//b%, which matches those characters literally anywhere in the
        // text.
        String escaped = word.replace("/", "//").replace("%", "/%").replace("_", "/_");
        return "%" + escaped + "%";
    }

    protected int findFolderId(final PhotoFile parentFolder) {
        SqlTask<Integer> task = new SqlTask<Integer>("cache page record") {
            @Override
            public Integer execute() {
                // Get folder id.
                int folderId = parentFolder.id;
                // A nonzero id already on the folder is returned as is; otherwise its virtual path
                // is looked up, and 0 is returned when no folder has that name.
                if (folderId != 0) {
                    return folderId;
                }
                else {
                    Cursor c = null;
                    String path = parentFolder.getVirtualPath();
                    String sql = getSqlForfindFolderByID();
                    String[] args = {path};
                    c = (Cursor)(!((Object) this instanceof SQLiteDatabase)?
                        rawQuery(sql, args) :
                        SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, sql, args));
                    if (c != null && c.moveToFirst()) {
                        folderId = c.getInt(0);
                    }
                    return folderId;
                }
            }
        };
        return (Integer) execute(task);
    }

    protected int getFolderFileCountByFilter(final int folderId) {
        SqlTask<Integer> task = new SqlTask<Integer>("getFolderFileCountByFilter") {
            @Override
            public Integer execute() {
                // Stays 0 when no search filter is applied, since the query below runs only in
                // that branch.
                int index  = 0;
                Cursor cursor = null;
                String searchQueryFilter;
                String query = getSqlForfindFolderFileCountByFilter();
                StringBuilder sql = new StringBuilder(query);
                // Get the search filter.
                if (searchFilterInterface.isSearchFilterApplied()) {
                    searchQueryFilter = searchFilterInterface.getSearchQueryFilter();
                    // Convert the search word for use in a sqlite LIKE clause.
                    String[] params;
                    if (!TextUtils.isEmpty(searchQueryFilter)) {
                        sql.append("\n AND NAME LIKE ? ESCAPE '/'");
                        // Parameters follow placeholder order: folder id, then the contains
                        // pattern.
                        params = new String[] {String.valueOf(folderId),
                                toLikeContainsPattern(searchQueryFilter)};
                    }
                    else {
                        params = new String[] {String.valueOf(folderId)};
                    }
                    if (searchFilterInterface.isDateFilterApplied()) {
                        // Date bounds are added only inside the search branch, inclusive on both
                        // ends.
                        sql.append("\n AND CDATE >= ").append(searchFilterInterface.getSearchStartDate());
                        sql.append(" AND CDATE <=").append(searchFilterInterface.getSearchEndDate());
                    }
                    query = sql.toString();
                    cursor = (Cursor)(!((Object) this instanceof SQLiteDatabase)?
                        rawQuery(query, params) :
                        SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, query, params));
                    if (cursor != null && cursor.moveToFirst()){
                        index = cursor.getInt(0);
                    }
                }
                
                return index;
            }
        };

        StopWatch watch = null;
        if ("true".equals(StopWatch.appStopWatch)) {
            watch = new StopWatch("AlbumGetCount");
            watch.begin();
        }
        Integer count = (Integer) execute(task);

        if (watch != null) {
            if (searchFilterInterface.isSearchFilterApplied()) {
                watch.end("search : "+searchFilterInterface.getSearchQueryFilter()+" : "+folderId);
            }
        }
        return count;
    }

    // Get all sub folders file in the db.
    protected int getAllSubfoldersFilecount(final String path){
        SqlTask<Integer> task = new SqlTask<Integer>("get All Subfolders File count") {
            @Override
            public Integer execute() {
                int index = 0;
                Cursor cursor;
                // Escapes % in the path and appends /%; with the query's backslash escape, path /a
                // gives /a/%, so the exact-name test plus this pattern sum the folder itself and
                // all folders below it.
                String proxy = path.replaceAll("%", "\\\\%") + "/%";
                String sql = getSqlForfindAllSubFolderFileCount();
                String[] params = {path, proxy};
                cursor = (Cursor)(!((Object) this instanceof SQLiteDatabase)?
                    rawQuery(sql, params) :
                    SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, sql, params));
                if (cursor != null && cursor.moveToFirst()) {
                    // 0 when the cursor has no first row.
                    index = cursor.getInt(0);
                }
                return new Integer(index);
            }
        };
        return (Integer) execute(task);
    }

    /**
     * Get the transcode for differente type.
     */
    public String getTranscode(boolean isBig) {
        String transCode;
        // isBig selects the transcode passed at construction; otherwise a fixed small thumbnail
        // code is used.
        if (isBig) {
            transCode = bigTransCode;
        }
        else {
            transCode = "tn96s1";
        }
        return transCode;
    }

    /**
     * sort folders by name and modified.
     */
    public String getFolderOrderBySql() {
        String folderOrderBySql = "\n ORDER BY upper(folder_name) ASC";
        // Modes: 0 and any unknown value sort by folder name ascending, 1 by name descending, 2 by
        // modified date ascending, 3 by modified date descending; the query must expose a
        // folder_name column.
        switch (sortMode) {
            case 1:
                folderOrderBySql = "\n ORDER BY upper(folder_name) DESC";
                break;
            case 2:
                folderOrderBySql = "\n ORDER BY upper(modified_date) ASC";
                break;
            case 3:
                folderOrderBySql = "\n ORDER BY upper(modified_date) DESC";
                break;
            default:
                break;
        }
        return folderOrderBySql;
    }

    /**
     * Sort files by name and modified.
     */
    public String getFileOrderBySql() {
        String fileOrderBySql = "\n ORDER BY upper(f.cdate) DESC";
        // Modes: 0 sorts by file name ascending, 1 by name descending, 2 by creation date
        // ascending, and 3 or any unknown value by creation date descending; it relies on the
        // alias f.
        switch (sortMode) {
            case 0:
                fileOrderBySql = "\n ORDER BY upper(f.name) ASC";
                break;
            case 1:
                fileOrderBySql = "\n ORDER BY upper(f.name) DESC";
                break;
            case 2:
                fileOrderBySql = "\n ORDER BY upper(f.cdate) ASC";
                break;
            case 3:
                fileOrderBySql = "\n ORDER BY upper(f.cdate) DESC";
                break;
            default:
                break;
        }
        return fileOrderBySql;
    }

	/**
	 * Rows come only from the database, so add and the other mutating methods below leave the
	 * list's contents unchanged.
	 */
	@Override
	public boolean add(T t) {
		return false;
	}

	@Override
	public void add(int location, T object) {
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		return false;
	}

	@Override
	public boolean addAll(int location, Collection<? extends T> collection) {
		return false;
	}

	@Override
	public void clear() {
		// Dropping the cache and both counts makes the next size() or get query the database
		// again, for example to pick up a changed filter.
		caches.clear();
		this.pages = -1;
		this.size = -1;
	}

	@Override
	public boolean contains(Object object) {
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return false;
	}

	@Override
	public T get(int location) {
		return getCache(location);
	}

	@Override
	public int indexOf(Object object) {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		// May trigger the one-time count query.
		return size() <= 0;
	}

	/**
	 * use iterator to read the caches
	 */
	@Override
	public Iterator<T> iterator() {
		Iterator<T> iterator = new Iterator<T>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				// size() is stored after its first call, so hasNext stays cheap; next loads pages
				// on demand through getCache and may return null when a load fails.
				return index < size();
			}

			@Override
			public T next() {
				return getCache(index++);
			}

			@Override
			public void remove() {
			}
		};
		return iterator;
	}

	@Override
	public int lastIndexOf(Object object) {
		return 0;
	}

	@Override
	public ListIterator<T> listIterator() {
		return null;
	}

	@Override
	public ListIterator<T> listIterator(int location) {
		return null;
	}

	@Override
	public T remove(int location) {
		return null;
	}

	@Override
	public boolean remove(Object object) {
		return false;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return false;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return false;
	}

	@Override
	public T set(int location, T object) {
		return null;
	}

	@Override
	public List<T> subList(int start, int end) {
		return null;
	}

	@Override
	public Object[] toArray() {
		return null;
	}

	@Override
	public <A> A[] toArray(A[] array) {
		return null;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public void resetTransCode(String transCode) {
		// Does nothing when the transcode is unchanged; otherwise each cached PhotoFile gets the
		// new code and its cache path cleared, and rows loaded later pick the code up from the
		// field.
		if (!TextUtils.equals(this.transcode, transCode)) {
			this.transcode = transCode;

			Collection<Map.Entry<Integer, T>> list = caches.getAll();
			T t;
			for (Map.Entry<Integer, T> e : list) {
				t = e.getValue();
				if (t instanceof PhotoFile) {
					((PhotoFile) t).setTranscode(transCode);
					((PhotoFile) t).setCachePath(null);
				}
			}
		}
	}
}
