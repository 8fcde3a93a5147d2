/*
 * Abstract base for one device's SQLite database; subclasses supply the file location, the status
 * and the queries. The constructor copies the device's read and write locks and resolves dbFile
 * through getDatabaseFile while holding the write lock. Every SqlTask goes through execute, which
 * holds the read lock, while remove deletes the file under the write lock. Helpers supply SQL
 * fragments that subclass queries append, such as the search filter built from CacheAgentManager
 * state and the grouping and paging clauses.
 */
package com.prinetor.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prinetor.PrineTorApplication;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.model.Status;
import com.prinetor.util.Log;
import com.prinetor.util.StringUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

public abstract class DeviceDBManager extends BaseDatabaseService {
	private static final String tag = "DeviceDBManager";
	protected static final String SELECT_PROPERTIES = "SELECT value FROM properties WHERE key=?";

	/**
	 * Set while execute runs a task and cleared when that task returns.
	 */
	public static final AtomicBoolean dbInitializing = new AtomicBoolean(false);

	protected CacheAgentManager cacheManger = CacheAgentManager.getInstance();
	final NasDevice device;
	public final int technolegyType;
	
	/**
	 * Both locks are taken from the device, so every manager built for the same device uses the
	 * same pair of locks.
	 */
	public final Lock dbReadLock;
	public final Lock dbWriteLock;
	
	public DeviceDBManager(NasDevice device){
		this.device = device;
		technolegyType = device.technolegyType;
		this.dbReadLock = device.dbReadLock;
		this.dbWriteLock = device.dbWriteLock;
		dbWriteLock.lock();
		try {
			// getDatabaseFile runs inside this base constructor, before any subclass field
			// initializers, so implementations must not rely on their own instance fields.
			dbFile = getDatabaseFile(device);
		} finally {
			dbWriteLock.unlock();
		}
	}
	
	protected String getFilterSql(){
		//filter
		StringBuilder filter = new StringBuilder();
		// Returns an empty string when no search filter is active or the search query is empty.
		// Otherwise it returns an AND clause matching folder_tokens on alias d or name on alias f,
		// so calling queries must use those aliases; the term goes through StringUtils.toSqliteStr
		// and may match anywhere, with '/' as the LIKE escape character.
		if(cacheManger.isSearchFilterApplied()){
			String searchQueryFilter = cacheManger.getSearchQueryFilter();
			if(StringUtils.isNotEmpty(searchQueryFilter)){
				String filterWordtoSqliteString = StringUtils.toSqliteStr(searchQueryFilter);
				filter.append("\n AND (d.folder_tokens LIKE '%").append(filterWordtoSqliteString).append("%' ESCAPE '/'");
				filter.append("OR f.name LIKE '%").append(filterWordtoSqliteString).append("%' ESCAPE '/')");
			}
		}
		return filter.toString();
	}
	
	protected static final String GROUPBY_SQL = "\n GROUP BY NAME";
	/**
	 * Binds the page size first, then the offset; the third page at DEFAULT_PAGE_SIZE 64 binds 64
	 * and 128.
	 */
	protected static final String LIMIT_SQL = "\nLIMIT ? OFFSET ?";
	protected static final int DEFAULT_PAGE_SIZE = 64;
	/**
	 * Creates filesDir/database if needed; CacheSizeManager.initialize builds the same path as
	 * devicDbFilesDir.
	 */
	public static File getDatabaseDir(){
		File appRootDir = PrineTorApplication.getInstance().getFilesDir();
		File dbDir = new File(appRootDir,"database");
		if( !dbDir.exists()){
			dbDir.mkdirs();
		}
		return dbDir;
	}
	
	/**
	 * 返回数据库状态
	 */
	public abstract Status getStatus();
	
	public abstract List<String> queryFilter(String sql);
	
	public abstract int getResultAllCount(String filter);
	
	public abstract int getSubFolderCount(String folder);
	
	public abstract PhotoFile findRootFolder();
	
	/**
	 * 返回设备对应的数据库文件
	 * @param device
	 */
	public abstract File getDatabaseFile(final NasDevice device);
	
	public abstract void updateSlideShowImageName(int columnId, String beginTime);
	
	/**
	 * 更新设备的nas_files的folders库
	 * @param sql
	 */
	public boolean updateFolders(final String sql,final Object[] params){
		SqlTask task = new SqlTask("update") {
			@Override
			public Object execute() {
				return execSQL(sql, params);
			}
		};
		try{
			// The cast expects execSQL to return a Boolean. Any exception, including a failed
			// cast, is logged with the SQL and reported as false.
			return (Boolean) execute(task);
		}catch(Exception ex){
			 Log.w(tag, ex.getMessage()+" : "+sql);
		}
		return false;
	}
	
	@Override
	public Object execute(SqlTask task){
		// dbReadLock is held for the whole task, and the finally block releases it and clears
		// dbInitializing even when the task throws.
		dbReadLock.lock();
		try{
			dbInitializing.set(true);
			return super.execute(task);
		}finally{
			dbInitializing.set(false);
			dbReadLock.unlock();
		}
	}
	
	File dbFile;
	/**
	 * 删除对应的数据库文件
	 */
	public boolean remove(){
		dbWriteLock.lock();
		try{
			boolean result =dbFile.delete();
			Log.i(tag, "delete result: " + result);
			return result;
		}finally{
			dbWriteLock.unlock();
		}
	}

	/**
	 * 打开数据库
	 */
	@Override
	public SQLiteDatabase openSQLiteDatabase() {
		// openOrCreateDatabase creates an empty database file when dbFile does not exist yet.
		return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
	}

	public boolean isValid(){
		// A file that exists but whose getStatus returns null still counts as invalid.
		boolean result = dbFile != null && dbFile.exists();
		if(result){
			Status status = getStatus();
			result = status != null;
		}
		return result;
	}
	
	public File getDbFile(){
		return dbFile;
	}
	/**
	 * 获取文件总数
	 */
	public String getFileTotalCount(){
		// Returns null when the file is missing or the properties table has no fileCount row; if
		// several rows match, the last one read is returned.
		if (!dbFile.exists()) return null;
		SqlTask task= new SqlTask() {
			@Override
			public Object execute() {
				String result = null;
				String sql = SELECT_PROPERTIES;
				Cursor cursor = rawQuery(sql, new String[]{"fileCount"});
				
				if (cursor!=null && cursor.moveToFirst()){
					do {
						result = cursor.getString(0);
					} while (cursor.moveToNext());
				}
				return result;
			}
		};
		return (String) execute(task);
	}
	
	public abstract boolean changeFile(File file,final AtomicBoolean isCancelled);
}
