/*
 * Serves photo-browsing queries for one NAS device from a local SQLite copy of the device's
 * catalogue (Folders, Files and Status tables), and installs a newly downloaded copy of that
 * catalogue. Read methods each wrap their SQL in a SqlTask and hand it to the inherited execute,
 * and most add the shared search filter from cacheManger where it applies. changeFile first has
 * TempDb prepare the downloaded file: it adds columns and indexes, then fills per-folder counts,
 * names and search tokens, and records the share folder name in shareFolderName. Only after that
 * does it swap the file in under dbWriteLock, and only while updatingDatabaseMark is still set.
 */
package com.prinetor.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.model.Status;
import com.prinetor.util.Log;
import com.prinetor.util.StopWatch;
import com.prinetor.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceDBManagerForOrion extends DeviceDBManager {

	private static final String tag = "DeviceDBManagerForOrion";

	/**
	 * Starts as the device's rootFolder; TempDb overwrites it with "/" plus the last segment of
	 * the root folder path, and changeFile then copies that back to device.rootFolder and the
	 * cache.
	 */
	public String shareFolderName = null;
	private static final String ORION_DB_PRE = "_WDTV_";

	private static String GET_STATUS_SQL = "SELECT * FROM Status";
	
	private static final String GET_ROOT_FOLDER = "SELECT name FROM folders WHERE parent_folder_id = -1";
	
	/**
	 * Selects the folder whose parent_folder_id is -1, not a folder matched by name;
	 * findRootFolder reads the columns by position, so their order here must stay in step with it.
	 */
	private static String FIND_FOLDER_BY_NAME = "SELECT folder_id as id, name, modified_date as mdate, image_count, sub_folder_count, all_image_count, slideshow_images_name\n FROM Folders WHERE parent_folder_id = -1";
	
	private static String FIND_FOLDER_SQL_SUBFOLDER_SEARCH = "SELECT COUNT(DISTINCT d.folder_id) \n FROM Folders d LEFT JOIN Files f ON f.folder_id = d.folder_id\n WHERE d.NAME LIKE ?";
			
	/**
	 * Ends at LIKE so callers append a quoted pattern; this and the folders query below are joined
	 * by UNION in queryFilter and getResultAllCount.
	 */
	private static String QUERY_FILES_FILTER_SQL = "SELECT F.NAME FROM FILES F WHERE F.NAME LIKE ";
	
	private static String QUERY_FOLDERS_FILTER_SQL = "SELECT D.FOLDER_NAME AS NAME FROM FOLDERS D WHERE D.FOLDER_NAME LIKE ";
	
	/**
	 * Wrapped around the queryFilter SQL as a subquery, so the count equals the number of names
	 * queryFilter returns for the same keyword.
	 */
	private static String FIND_QUERY_COUNT_SQL = "SELECT COUNT(1) folderCount FROM ";

	public DeviceDBManagerForOrion(NasDevice device) {
		super(device);
		shareFolderName = device.rootFolder;
	}

	@Override
	public int getSubFolderCount(final String path) {
		SqlTask task = new SqlTask("subFolderCount") {
			@Override
			public Object execute() {
				Integer result = 0;
				try {
					// The filter refers to aliases d and f, so it only fits queries that join
					// Folders d and Files f. COUNT(DISTINCT d.folder_id) counts each matching
					// folder once, however many files it holds. path is a LIKE pattern, so '%' and
					// '_' in it act as wildcards. Errors give 0.
					StringBuilder sql = new StringBuilder(FIND_FOLDER_SQL_SUBFOLDER_SEARCH);
					sql.append(getFilterSql());
					Cursor cursor = rawQuery(sql.toString(), new String[] { path });
					if (null != cursor && cursor.moveToFirst()) {
						result = cursor.getInt(0);
					}
				} catch (Exception e) {
					Log.i(tag, e.getMessage());
				}
				return result;
			}

		};
		return (Integer) execute(task);
	}

	@Override
	protected String getFilterSql() {
		// Gives an empty string when no search filter is applied or the filter text is empty, so
		// callers can append the result unconditionally; otherwise a folder matches when its
		// folder_tokens or one of its file names contains the filter text.
		StringBuilder filter = new StringBuilder();
		if (cacheManger.isSearchFilterApplied()) {
			String searchQueryFilter = cacheManger.getSearchQueryFilter();
			if (StringUtils.isNotEmpty(searchQueryFilter)) {
				String filterWordtoSqliteString = StringUtils.toSqliteStr(searchQueryFilter);
				filter.append("\n AND (d.folder_tokens LIKE '%").append(filterWordtoSqliteString).append("%' ESCAPE '/'");
				filter.append("OR f.name LIKE '%").append(filterWordtoSqliteString).append("%' ESCAPE '/')");
			}
		}

		return filter.toString();
	}

	@Override
	public void updateSlideShowImageName(int id, String imageNames) {
		final String sql = "UPDATE folders SET slideshow_images_name = ? WHERE folder_id = ?";
		// The folder id is bound as a Long; updateFolders reports failure as false rather than
		// throwing.
		Object[] pargams = new Object[] { imageNames, new Long(id) };
		updateFolders(sql, pargams);
	}

	@Override
	public boolean updateFolders(final String sql, final Object[] params) {
		// Any exception from execSQL or from execute is logged with the SQL text and turned into
		// false.
		SqlTask task = new SqlTask("update") {
			@Override
			public Object execute() {
				return execSQL(sql, params);
			}
		};
		boolean result = false;
		try {
			result = (Boolean) execute(task);
		} catch (Exception ex) {
			result = false;
			Log.w(tag, ex.getMessage() + " : " + sql);
		}
		return result;
	}

	public String getRootFolderName() {
		// Returns the name of the first folder whose parent is -1, or null when there is none or
		// the query throws.
		SqlTask task = new SqlTask("getRootFolderName") {
			@Override
			public Object execute() {
				String result = null;
				try {
					Cursor cursorGetRootFolder = rawQuery(GET_ROOT_FOLDER, null);
					if (null != cursorGetRootFolder && cursorGetRootFolder.moveToFirst()) {
						result = cursorGetRootFolder.getString(0);
					}

				} catch (Exception e) {
					Log.i(tag, e.getMessage());
				}
				return result;
			}

		};
		return (String) execute(task);
	}
	
	@Override
	public PhotoFile findRootFolder()
	{
		SqlTask task = new SqlTask() {

			@Override
			public Object execute() {
				PhotoFile result = null;
				Cursor cursor = rawQuery(FIND_FOLDER_BY_NAME, new String[] {});

				// Stays null when no root row exists; a found row fills the PhotoFile from column
				// positions 0 to 6 of FIND_FOLDER_BY_NAME.
				if (null != cursor && cursor.moveToFirst()) {
					result = new PhotoFile(0, device,technolegyType);
					result.id = cursor.getInt(0);
					result.setVirtualPath(cursor.getString(1));
					// The catalogue keeps only one date per folder, so mdate serves as both the
					// creation time and the modification time.
					result.createdTime = result.lastModifyTime = cursor.getInt(2);
					result.fileCount = cursor.getInt(3);
					result.hasSubFolder = (cursor.getInt(4) > 0);
					result.allFileCount = cursor.getInt(5);
					
					String slideShowImagePath = null;
					boolean isFilter = CacheAgentManager.getInstance().isSearchFilterApplied();
					// With a search filter active the slideshow image list is never read, so
					// slideShowImagePaths keeps its default.
					if (!isFilter) {
						slideShowImagePath = cursor.getString(6);
					}
					if (StringUtils.isNotEmpty(slideShowImagePath)) {
						result.slideShowImagePaths = slideShowImagePath.split("\\\\");// 截取字符串需要将反斜杠本身写出来
					}
				}

				return result;
			}
		};
		StopWatch watch1 = null;
		// Timing runs only when the app-wide StopWatch switch is the string "true"; the elapsed
		// time is logged with the device name.
		if ("true".equals(StopWatch.appStopWatch)) {
			watch1 = new StopWatch("findRootFolder");
			watch1.begin();
		}
		PhotoFile result = (PhotoFile) execute(task);
		if (watch1 != null) {
			watch1.end("/" + device.deviceName);
		}
		return result;
	}
	
	@Override
	public Status getStatus() {
		SqlTask task = new SqlTask() {

			@Override
			public Object execute() {
				Status result = null;
				// SELECT * is read by position, so this depends on the column order of Status;
				// column 2 is not read, and the result is null for an empty table.
				Cursor cursor = rawQuery(GET_STATUS_SQL, new String[] {});
				if (null != cursor && cursor.moveToFirst()) {
					result = new Status();
					result.modifiedDate = cursor.getInt(0);
					result.error = cursor.getString(1);
					result.version = cursor.getString(3);
					result.databaseSize = cursor.getInt(4);
				}

				return result;
			}
		};
		return (Status) execute(task);
	}

	@Override
	public List<String> queryFilter(final String keyword) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				String[] pargams = new String[] {};
				List<String> filters = new ArrayList<String>();

				StringBuilder queryFilterSql = new StringBuilder();
				StringBuilder queryFilterFoldersSql = new StringBuilder();
				StringBuilder querySql = new StringBuilder();

				String sqliteKey = keyword;

				sqliteKey = StringUtils.toSqliteStr(sqliteKey);

				// The keyword goes through toSqliteStr and trim and is then placed inside '%...%',
				// so it matches anywhere in a file name or folder_name, with '/' as the LIKE
				// escape character.
				queryFilterSql.append(QUERY_FILES_FILTER_SQL).append(" '%").append(sqliteKey.trim())
						.append("%' ESCAPE '/'");
				queryFilterFoldersSql.append(QUERY_FOLDERS_FILTER_SQL).append(" '%").append(sqliteKey.trim())
						.append("%' ESCAPE '/'");

				// UNION merges file names and folder names into one column called NAME, so a file
				// and a folder sharing a name give one entry.
				querySql.append(queryFilterSql).append(" union ").append(queryFilterFoldersSql);
				
				querySql.append("\n GROUP BY NAME");
				
				String querySQL = "" + querySql.toString();

				Cursor cursor = rawQuery(querySQL, pargams);
				if (null != cursor && cursor.moveToFirst()) {
					do {
						String folder = cursor.getString(0);
						filters.add(folder);
					} while (cursor.moveToNext());
				}

				return filters;
			}

		};
		StopWatch watch1 = null;
		if ("true".equals(StopWatch.appStopWatch)) {
			watch1 = new StopWatch("queryFilter");
			watch1.begin();
		}
		List<String> rest = (List<String>) execute(task);
		if (watch1 != null) {
			watch1.end(keyword);
		}
		return rest;
	}
	
	@Override
	public int getResultAllCount(final String keyword)
	{
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				StringBuilder queryFilterSql = new StringBuilder();
				StringBuilder queryFilterFoldersSql = new StringBuilder();
				StringBuilder querySql = new StringBuilder();

				String sqliteKey = keyword;

				sqliteKey = StringUtils.toSqliteStr(sqliteKey);

				queryFilterSql.append(QUERY_FILES_FILTER_SQL).append(" '%").append(sqliteKey.trim())
						.append("%' ESCAPE '/'");
				queryFilterFoldersSql.append(QUERY_FOLDERS_FILTER_SQL).append(" '%").append(sqliteKey.trim())
						.append("%' ESCAPE '/'");

				querySql.append(queryFilterSql).append(" union ").append(queryFilterFoldersSql);
				
				querySql.append("\n GROUP BY NAME");
				
				String querySQL = "" + querySql.toString();

				// For example, the count comes out as SELECT COUNT(1) folderCount FROM (...the
				// queryFilter union...), and 0 is returned when the cursor has no row.
				StringBuilder countsql = new StringBuilder(FIND_QUERY_COUNT_SQL);
				countsql.append("\n(").append(querySQL);
				countsql.append(")");
				
				Cursor cursor = rawQuery(countsql.toString(),null);
				Integer rest = 0;
				if (null != cursor && cursor.moveToFirst()) {
					rest = cursor.getInt(0);
				}

				return rest;
			}

		};
		return (Integer) execute(task);
	}

	@Override
	public boolean changeFile(File tempFile, AtomicBoolean updatingDatabaseMark) {
		boolean returnValue = false;
		// Refuses to swap while the live database is still initialising.
		if (dbInitializing.get())
			return false;
		try {
			TempDb tempDb = new TempDb(tempFile, updatingDatabaseMark);

			// Preparation runs entirely on the downloaded temp file, outside dbWriteLock, so
			// readers keep using the old file meanwhile.
			if (!tempDb.initDownloadedDB()) {
				return false;
			}
			CacheDBManager.getInstance().updateRootFoler(shareFolderName,device.userName,device.serverType,device.deviceID);
			device.rootFolder = shareFolderName;
			dbWriteLock.lock();

			try {
				// The mark is checked again under the lock; if it was cleared, the old database
				// stays and false is returned, though the root folder name was already updated
				// above.
				if (updatingDatabaseMark.get()) {
					if (dbFile.exists()) {
						dbFile.delete();
					}
					returnValue = tempFile.renameTo(dbFile);
					Log.d(tag, tempFile.getAbsolutePath() + " RENAME TO --> " + dbFile.getAbsolutePath() + " RESULT: "
							+ returnValue);
				}
			} finally {
				dbWriteLock.unlock();
			}
		} catch (Exception ex) {
			returnValue = false;
			Log.w(tag, ex.getMessage(), ex);
		}
		return returnValue;
	}

	@Override
	public File getDatabaseFile(NasDevice device) {
		// For example, serverType 2, deviceID "abc" and deviceUserID 7 give "_WDTV_2_abc_7.db"
		// inside getDatabaseDir().
		String strFileName = ORION_DB_PRE + device.serverType + "_" + device.deviceID + "_" + device.deviceUserID
				+ ".db";
		File dir = getDatabaseDir();
		File file = new File(dir, strFileName);
		return file;
	}

	/**
	 * Prepares a downloaded catalogue file in place: schema additions first, then a single pass
	 * over all folders that writes derived values back through updateCountStatement.
	 */
	private class TempDb extends BaseDatabaseService {
		/**
		 * In SQLite, adding a column that already exists fails, and runSqlList stops at the first
		 * failing statement that is not an index, so a file that already has any of these columns
		 * is rejected.
		 */
		private static final String ADD_COLUMN1_FOLDERS = "ALTER TABLE FOLDERS ADD folder_tokens TEXT";
		private static final String ADD_COLUMN2_FOLDERS = "ALTER TABLE FOLDERS ADD image_count INTEGER default 0";
		private static final String ADD_COLUMN3_FOLDERS = "ALTER TABLE FOLDERS ADD folder_name TEXT";
		private static final String ADD_COLUMN4_FOLDERS = "ALTER TABLE FOLDERS ADD sub_folder_count INTEGER default 0";
		private static final String ADD_COLUMN5_FOLDERS = "ALTER TABLE FOLDERS ADD all_image_count INTEGER default 0";
		private static final String ADD_COLUMN6_FOLDERS = "ALTER TABLE FOLDERS ADD slideshow_images_name TEXT";

		private static final String ADD_COLUMN9_STATUS = "ALTER TABLE Status ADD db_size INTEGER default 0";

		private static final String ADD_COLUMN10_FILES = "ALTER TABLE FILES ADD CDATE INTEGER";

		private static final String UPDATE_FOLDER_IMG_COUNT = "UPDATE folders SET name = ?, image_count = ?, folder_name = ?, folder_tokens = ?, sub_folder_count = ?, all_image_count = ?\n "
				+ "WHERE folder_id = ?";

		private static final String FOLDER_NAME_INDEX = "CREATE INDEX IF NOT EXISTS idx_folder_path ON FOLDERS (folder_name ASC);";

		private static final String FOLDER_PARENT_INDEX = "CREATE INDEX IF NOT EXISTS idx_folder_parent ON FOLDERS (parent_folder_id ASC);";

		private static final String FOLDER_PATH_INDEX = "CREATE INDEX IF NOT EXISTS idx_folder_path ON FOLDERS (name ASC);";

		private static final String FOLDER_TOKENS_INDEX = "CREATE INDEX IF NOT EXISTS idx_folder_tokens ON FOLDERS (FOLDER_TOKENS ASC);";

		private static final String IMAGE_CDATE_INDEX = "CREATE INDEX IF NOT EXISTS idx_file_cdate ON FILES (created_date ASC);";

		private static final String IMAGE_PARENT_INDEX = "CREATE INDEX IF NOT EXISTS idx_file_parent ON FILES (folder_id ASC);";

		/**
		 * Children are visited before their parent: descending name order puts "/a/b/" before
		 * "/a/" because the parent path is a prefix of the child's. caculateAllFileCount relies on
		 * this to have child totals ready.
		 */
		private static final String QUERY = "SELECT d.folder_id, count(f.name) fileCount, d.name \n "
				+ "FROM folders d LEFT OUTER JOIN files f ON d.folder_id = f.folder_id\n GROUP BY d.folder_id ORDER BY d.name DESC";

		private static final String UPDATE_FILE_CDATE = "update Files set cdate=created_date where created_date is not null";
		
		/**
		 * Removes file rows whose folder_id has no matching folder.
		 */
		private static final String DELETE_NOT_MATCH_FILES = "DELETE FROM files where folder_id in (SELECT f.folder_id FROM files f LEFT OUTER JOIN folders d ON f.folder_id = d.folder_id WHERE d.folder_id IS NULL)";
		
		private static final String CREATE_TABLE_PROPERTIES = "CREATE TABLE IF NOT EXISTS properties(key text PRIMARY KEY NOT NULL, value text NOT NULL)";

		private static final String INSERT_PROPERTIES = "INSERT INTO properties (key, value) VALUES (?, ?)";
		
		private static final String NAS_NAME = "_NAS_NAME_";

		private final List<String> sqls = new LinkedList<String>();

		private SQLiteStatement updateCountStatement;
		/**
		 * Keyed by folder path without a trailing '/': fileCounter holds the files summed so far
		 * from a folder's subfolders, and subFolderCounter holds how many of those subfolders have
		 * any files. Each entry is removed when its folder is reached.
		 */
		private final Map<String, Long> fileCounter = new HashMap<String, Long>();
		private final Map<String, Long> subFolderCounter = new HashMap<String, Long>();
		private final File tempFile;
		private final AtomicBoolean updatingDatabaseMark;

		public TempDb(File tempFile, AtomicBoolean progressUpdate) {
			super();
			this.tempFile = tempFile;
			this.updatingDatabaseMark = progressUpdate;
		}

		// 打开临时数据库
		@Override
		protected SQLiteDatabase openSQLiteDatabase() {
			return SQLiteDatabase.openOrCreateDatabase(tempFile, null);
		}

		// 初始化数据库
		private boolean initDownloadedDB() {
			// 创建任务对象
			SqlTask task = new SqlTask("initDB") {
				@Override
				public Object execute() {
//					清空待执行的sql列表
					sqls.clear();
//					添加文件夹tokens
					sqls.add(ADD_COLUMN1_FOLDERS);
//					添加图片个数
					sqls.add(ADD_COLUMN2_FOLDERS);
//					在文件夹表中添加文件夹名字
					sqls.add(ADD_COLUMN3_FOLDERS);
//					在文件夹表中添加子文件夹个数
					sqls.add(ADD_COLUMN4_FOLDERS);
					//					在文件夹表中添加所有图片个数
					sqls.add(ADD_COLUMN5_FOLDERS);
					//					在文件夹表中添加幻灯片图案名字
					sqls.add(ADD_COLUMN6_FOLDERS);
					//	在状态表中添加数据库大小
					sqls.add(ADD_COLUMN9_STATUS);
					//在文件表中添加文件创建时间
					sqls.add(ADD_COLUMN10_FILES);
					//	创建配置表
					sqls.add(CREATE_TABLE_PROPERTIES);
					//	添加文件夹父目录索引
					sqls.add(FOLDER_PARENT_INDEX);
					sqls.add(FOLDER_PATH_INDEX);
					sqls.add(FOLDER_NAME_INDEX);
					sqls.add(IMAGE_PARENT_INDEX);
					sqls.add(IMAGE_CDATE_INDEX);
					sqls.add(FOLDER_TOKENS_INDEX);
					sqls.add(UPDATE_FILE_CDATE);
//					执行sql操作表
					boolean isCreated = runSqlList(this, sqls);

					// A null result makes initDownloadedDB return false, so changeFile leaves the
					// old database in place.
					if (!isCreated || !updatingDatabaseMark.get()) {
						return null;
					}
					
					// The orphan-file delete runs on its own thread and is not joined, so it can
					// overlap the counting below; its errors are only logged.
					Thread thread = new Thread(new Runnable()
					{
						@Override
						public void run() {
							Log.d(tag,"start the thread of " + Thread.currentThread().getName());
							try {
								execSQL(DELETE_NOT_MATCH_FILES);
							} catch (Exception ex) {
								Log.e(tag, "DELETE_NOT_MATCH_FILES", ex);
							}
							Log.d(tag,"end the thread of " + Thread.currentThread().getName());
						}
					});
					thread.setName("DeviceDBManagerForOrion-->checkFilesThread");
					thread.start();

					String folderPath = null;
					Cursor cursorGetRootFolder = rawQuery(GET_ROOT_FOLDER, null);
					if (null != cursorGetRootFolder && cursorGetRootFolder.moveToFirst()) {
						folderPath = cursorGetRootFolder.getString(0);
					}
					
					if (folderPath == null) {
						Log.w(tag, "database is Empty! Can't get root folder name!");
						return null;
					}
					
					// For example, "/mnt/share/" splits into "", "mnt" and "share" (Java drops
					// trailing empty strings), giving "/share"; if the split yields no elements,
					// shareFolderName keeps its previous value.
					String[] split = folderPath.split("/");
					if(split != null && split.length > 0)
					{
						shareFolderName = "/" + split[split.length-1];
					}
					
					updateCountStatement = compileStatement(UPDATE_FOLDER_IMG_COUNT);
					long fileCount = 0;
					int folderCount = 0;
					
					// Number of leading characters to cut from each folder name. With
					// "/mnt/share/" (11 characters) and "/share" (6), lenth is 4, so
					// "/mnt/share/pics/" becomes "/share/pics": the prefix goes and the last
					// character is dropped.
					int lenth = folderPath.length() - shareFolderName.length() - 1;
					
					Cursor cursor = rawQuery(QUERY, null);

					if (null != cursor && cursor.moveToFirst()) {
						String str;
						Long subFolderCountV;
						do {
							// Checked on every row so a cancelled update stops quickly; the rows
							// already updated stay in the temp file.
							if (!updatingDatabaseMark.get()) {
								return null;
							}

							long id = cursor.getLong(0);
							int itemCount = cursor.getInt(1);
							
							String virPath = cursor.getString(2).trim();
														
							String mPath = virPath.substring(lenth,virPath.length() - 1);
							
							String folderName = PhotoFile.toName(mPath);
							// Search tokens: "/share/pics" becomes "share pics" after slashes turn
							// to spaces, the device name is removed and the ends are trimmed.
							str = mPath.replace('/', ' ');
							str = str.replace(DeviceDBManagerForOrion.this.device.deviceName, "");
							str = str.trim();
							long count = caculateAllFileCount(mPath, itemCount);
							// Filled earlier while this folder's children were processed; null
							// means no child had any files, and 0 is stored.
							subFolderCountV = subFolderCounter.remove(mPath);
							int index = 1;
							updateCountStatement.bindString(index++, mPath);// 虚拟地址 
							updateCountStatement.bindLong(index++, itemCount);// 文件个数
							updateCountStatement.bindString(index++, folderName);// 文件夹名称
							updateCountStatement.bindString(index++, str);// 文件夹名token
							updateCountStatement.bindLong(index++, subFolderCountV == null ? 0 : subFolderCountV);// 子文件夹个数
							updateCountStatement.bindLong(index++, count);// 所有文件个数
							updateCountStatement.bindLong(index++, id);// 文件夹id
							updateCountStatement.execute();// 写入下载好的数据库中
							fileCount += itemCount;// 统计文件个数
							folderCount++;// 统计文件夹个数
						} while (cursor.moveToNext());
					}

					// fileCount sums each folder's direct file count, so every file is counted
					// once. The folderCount row is written only if the fileCount row succeeded,
					// and a non-null result signals success.
					boolean addFileCount = execSQL(INSERT_PROPERTIES, new String[] { "fileCount", String.valueOf(fileCount)});
					boolean addFolderCount = addFileCount && execSQL(INSERT_PROPERTIES, new String[] { "folderCount", String.valueOf(folderCount)});
					
					Object result = (addFileCount && addFolderCount)? new Object() : null;
					return result;
				}

			};
			Object result = execute(task);
			return result != null;
		}

		/**
		 * Returns false as soon as the mark is cleared or a statement other than CREATE INDEX
		 * fails; for an empty list it returns false.
		 */
		private boolean runSqlList(SqlTask task, List<String> list) {
			boolean returnValue = false;
			for (String sql : list) {
				if (!updatingDatabaseMark.get()) {
					return false;
				}
				// The _NAS_NAME_ placeholder, if present, is replaced with the device name before
				// running.
				int index = sql.indexOf(NAS_NAME);
				if (index >= 0) {
					sql = sql.replace(NAS_NAME, DeviceDBManagerForOrion.this.device.deviceName);
				}
				Log.d(tag, sql);
				int tryNum = 0;
				// tryNum starts at 0, giving one attempt. A failed CREATE INDEX raises it to 3 and
				// forces success, so an index can take up to 4 attempts with a 1 s sleep after
				// each failure, and it never fails the list.
				for (int i = 0; i <= tryNum; i++) {
					if (i > 0)
						Log.d(tag, "retry (" + i + " times) exe sql -> " + sql);
					returnValue = task.execSQL(sql);
					if (!returnValue && sql.contains("CREATE INDEX"))

					{
						try {
							{
								Log.d(sql, "sleep 1000ms for create index fail!");
								returnValue = true;
								tryNum = 3;
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e1) {
									Log.d(sql, "sleep 500ms for create index fail has been interrupted -> ", e1);
								}
							}
						} finally {

							// 创建索引失败时重试
							if (tryNum > 0 && !Thread.currentThread().isInterrupted()
									&& Thread.currentThread().isAlive()) {

								continue;
							}
						}

					}
					break;
				}

				if (!returnValue)
					break;
			}
			return returnValue;
		}

		/**
		 * Returns the files in this folder plus all its subfolders, and hands that total to the
		 * parent. For example, "/share/pics/2020" with 5 files puts 5 into fileCounter and 1 into
		 * subFolderCounter for "/share/pics"; then "/share/pics" with 3 files returns 8.
		 */
		private long caculateAllFileCount(String mPath, int currentFileCount) {
			int subPath = mPath.lastIndexOf('/');
			if (subPath + 1 == mPath.length()) {
				mPath = mPath.substring(0, subPath);
			}

			long allFile = 0;
			if (fileCounter.containsKey(mPath)) {
				allFile = fileCounter.remove(mPath) + currentFileCount;
			} else {
				allFile = currentFileCount;
			}
			
			subPath = mPath.lastIndexOf('/');

			// A top-level path such as "/share" has its last '/' at index 0, so it has no parent
			// to update.
			if (subPath > 0) {
				String parentPath = mPath.substring(0, subPath);
				Long parentCount = 0L;
				Long subFolderCount = 0L;

				if (fileCounter.containsKey(parentPath)) {
					parentCount = fileCounter.get(parentPath);
				} else {
					parentCount = 0L;
				}

				if (subFolderCounter.containsKey(parentPath)) {
					subFolderCount = subFolderCounter.get(parentPath);
				} else {
					subFolderCount = 0L;
				}

				fileCounter.put(parentPath, parentCount + allFile);
				// A subfolder whose whole tree has no files is not counted in its parent's
				// sub_folder_count.
				if (allFile > 0) {
					subFolderCounter.put(parentPath, subFolderCount + 1);
				}
			}
			return allFile;
		}

	}

}
