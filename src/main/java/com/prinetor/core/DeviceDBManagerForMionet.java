/*
 * Reads folder, status and search results from one NAS device's SQLite catalog, and replaces that
 * catalog with a newly downloaded file. Most reads are wrapped in a SqlTask and run through the
 * inherited execute(). changeFile hands the downloaded file to the inner TempDb, which adds
 * columns, indexes and a properties table, fills in per-folder counts and deletes file rows that
 * have no folder. Only after that does it rename the file over the live database while holding
 * dbWriteLock. The shared updatingDatabaseMark is checked throughout, and clearing it stops both
 * the preparation and the swap.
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

public class DeviceDBManagerForMionet extends DeviceDBManager {

    private static final String tag = "DeviceDBManagerForMionet";
    /**
     * Prefix of the database file name that getDatabaseFile builds.
     */
    private static final String NAS_DB_PRE = "_NAS_";
  
    private static String GET_STATUS_SQL = "SELECT * FROM Status";
    /**
     * The column order must match the cursor indexes 0 to 6 that findRootFolder reads.
     */
    private static String FIND_FOLDER_BY_NAME = "SELECT id, name, mdate, image_count, sub_folder_count, all_image_count, slideshow_images_name\n" +
    		" FROM Folders WHERE name = ?";
    /**
     * The folder path is bound as the LIKE pattern itself. The LEFT JOIN gives one row per file in
     * a matching folder, or a single row for a matching folder with no files.
     */
    private static String FIND_FOLDER_SQL_SUBFOLDER_SEARCH = "SELECT COUNT(1) \n FROM Folders d" +
    		" LEFT JOIN Files f ON f.parent = d.id\n WHERE d.NAME LIKE ?";
    
    /**
     * Ends at LIKE; queryFilter and getResultAllCount append the quoted pattern and its ESCAPE
     * clause.
     */
    private static String QUERY_FILES_FILTER_SQL = "SELECT F.NAME FROM FILES F WHERE F.NAME LIKE ";
    /**
     * folder_name is aliased to NAME so that it lines up with the files query in the UNION.
     */
    private static String QUERY_FOLDERS_FILTER_SQL = "SELECT D.FOLDER_NAME AS NAME FROM FOLDERS D WHERE D.FOLDER_NAME LIKE ";
    /**
     * Wrapped around the whole UNION as a subquery, so the count equals the number of names
     * queryFilter would return.
     */
    private static String FIND_QUERY_COUNT_SQL = "SELECT COUNT(1) folderCount FROM ";

	public DeviceDBManagerForMionet(NasDevice device){
		super(device);
	}
	
	@Override
	public int getSubFolderCount(final String folderFullPath) {
		SqlTask task = new SqlTask("subFolderCount") {
			@Override
			public Object execute() {
				int result = 0;
				try {
				    StringBuilder sql = new StringBuilder(
	                        FIND_FOLDER_SQL_SUBFOLDER_SEARCH);
	                sql.append(getFilterSql());
	                
					Cursor cursor = rawQuery(sql.toString(),
							new String[] {folderFullPath});
					if (cursor != null && cursor.moveToFirst()) {
						result = cursor.getInt(0);
					}
				} catch (Exception e) {
					Log.i(tag, e.getMessage());
				}
				return result;
			}
		};
		return (Integer)execute(task);
	}

	@Override
	public void updateSlideShowImageName(int currentNodeId, String slideshowNames) {
		String sql = "UPDATE folders SET slideshow_images_name = ? WHERE id = ?";
		// All names are stored as one string; findRootFolder splits it on backslashes when reading
		// it back.
		this.updateFolders(sql, new Object[]{slideshowNames, new Long(currentNodeId)});
	}
	
	@Override
	public PhotoFile findRootFolder() {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				PhotoFile photoFile = null;
				String sql = FIND_FOLDER_BY_NAME;
				// The root folder row is named "/" + deviceName, the same form TempDb writes when
				// it rewrites the shared-pictures prefix.
				String path = "/" + device.deviceName;
				Cursor cursor = rawQuery(sql, new String[]{path});
				
				if(cursor != null && cursor.moveToFirst()){
					photoFile = new PhotoFile(0, device, technolegyType);
					photoFile.id = cursor.getInt(0);
					photoFile.setVirtualPath(cursor.getString(1));
					// The folder's mdate serves as both the creation time and the modification
					// time.
					photoFile.createdTime = photoFile.lastModifyTime = cursor.getInt(2);
					photoFile.fileCount = cursor.getInt(3);
					photoFile.hasSubFolder = cursor.getInt(4) > 0;
					photoFile.allFileCount = cursor.getInt(5);

					boolean isFilter = CacheAgentManager.getInstance().isSearchFilterApplied();
					// While a search filter is applied, the stored slideshow names are ignored and
					// slideShowImagePaths stays unset.
					String slideshowImageNames =  isFilter ? null : cursor.getString(6);
			    	if(StringUtils.isNotEmpty(slideshowImageNames)){
			    		// The regex "\\\\" matches a single backslash, so "a.jpg\b.jpg" becomes
			    		// ["a.jpg", "b.jpg"].
			    		photoFile.slideShowImagePaths = slideshowImageNames.split("\\\\");
			    	}
			    }
				
			    return photoFile;
		    }
		};
		StopWatch stopWatch = null;
        // Timing is on only when appStopWatch equals "true"; putting the literal first also
        // handles a null flag.
        if("true".equals(StopWatch.appStopWatch)){
            stopWatch = new StopWatch("findRootFolder");
            stopWatch.begin();
        }
		PhotoFile rootfile = (PhotoFile)execute(task);
		if(stopWatch != null){
			stopWatch.end("/"+device.deviceName);
		}
		return rootfile;
	}
	
	@Override
	public Status getStatus(){
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				Status status = null;
				// SELECT * is read by position (0, 1, 3, 4, with column 2 skipped), so this
				// depends on the Status table's column order; the method returns null when there
				// is no row.
				Cursor cursor = rawQuery(GET_STATUS_SQL, new String[]{});

				if(cursor != null && cursor.moveToFirst()){
					status = new Status();
					status.modifiedDate = cursor.getInt(0);
					status.error = cursor.getString(1);
					status.version = cursor.getString(3);
					status.databaseSize = cursor.getInt(4);
			    }
				
			    return status;
		    }
		};
		return (Status)execute(task);
	}
	
	@Override
	public List<String> queryFilter(final String name) {
	    SqlTask task = new SqlTask() {
            @Override
            public Object execute() {
                // No arguments are bound; the search text is written into the SQL as a literal
                // instead.
                String[] queryArgs = new String[] {};
                List<String> filterFileNames = new ArrayList<String>();
                StringBuilder queryFilterSql = new StringBuilder();
                
                StringBuilder fileSql = new StringBuilder();
                StringBuilder folderSql = new StringBuilder();
                
                String ph = name;
                // SQL语句 执行的查询语句管理语句 如果是特殊字符需要转化为字符串
                ph = StringUtils.toSqliteStr(ph);
                
                // The converted text is trimmed and wrapped in %, so " cat " gives '%cat%', which
                // matches any name containing cat. ESCAPE '/' makes a '/' in the text match the
                // following character literally.
                fileSql.append(QUERY_FILES_FILTER_SQL).append(" '%").append(ph.trim())
                    .append("%' ESCAPE '/'");
                folderSql.append(QUERY_FOLDERS_FILTER_SQL).append(" '%").append(ph.trim())
                    .append("%' ESCAPE '/'");
                
                // UNION merges names that appear both as files and as folders into one result set.
                queryFilterSql.append(fileSql).append(" union ").append(folderSql);
                queryFilterSql.append("\n GROUP BY NAME");
                
                String queryFilterSqlStr = queryFilterSql.toString();
                
                queryFilterSqlStr = queryFilterSqlStr.toString();
                Cursor c = rawQuery(queryFilterSqlStr, queryArgs);
                String filterName;
                // With no matches the list comes back empty, never null.
                if (c != null && c.moveToFirst()) {
                    do {
                        filterName = c.getString(0);
                        filterFileNames.add(filterName);
                    } while (c.moveToNext());
                }
                
                return filterFileNames;
            }
        };
        
        StopWatch stopWatch = null;
        if("true".equals(StopWatch.appStopWatch)){
            stopWatch = new StopWatch("queryFilter");
            stopWatch.begin();
        }
        List<String> result = (List<String>)execute(task);
        if(stopWatch != null){
            stopWatch.end(name);
        }
        return result;
    }
	
	@Override
	public int getResultAllCount(final String name) {
	    SqlTask task = new SqlTask() {
            @Override
            public Object execute() {
                int folderCount = 0;
                
                StringBuilder fileSql = new StringBuilder();
                StringBuilder folderSql = new StringBuilder();
                StringBuilder queryFilterSql = new StringBuilder();
                
                String ph = name;
                // SQL语句 执行的查询语句管理语句 如果是特殊字符需要转化为字符串
                ph = StringUtils.toSqliteStr(ph);
                
                fileSql.append(QUERY_FILES_FILTER_SQL).append(" '%").append(ph.trim())
                    .append("%' ESCAPE '/'");
                folderSql.append(QUERY_FOLDERS_FILTER_SQL).append(" '%").append(ph.trim())
                    .append("%' ESCAPE '/'");
                
                queryFilterSql.append(fileSql).append(" union ").append(folderSql);
                queryFilterSql.append("\n GROUP BY NAME");
                
                String queryFilterSqlStr = queryFilterSql.toString();
                
                queryFilterSqlStr = queryFilterSqlStr.toString();
                // Builds the same UNION text as queryFilter and counts its rows, so the two
                // methods agree for the same name.
                StringBuilder query_Count_Sql = new StringBuilder(FIND_QUERY_COUNT_SQL);
                query_Count_Sql.append("\n"+"(").append(queryFilterSqlStr);
                query_Count_Sql.append(")");
                
                Cursor c = rawQuery(query_Count_Sql.toString(), null);
                if (c != null && c.moveToFirst()) {
                    folderCount = c.getInt(0);
                }
                return folderCount;
            }
        };
        return (Integer)execute(task);
    }
	
	@Override
	public boolean changeFile(File tempFile, AtomicBoolean updatingDatabaseMark) {
		boolean result = false;
		// Nothing is replaced while the live database is still initializing.
		if(dbInitializing.get()){
			return result;
		}
		
		try{
			TempDb tempDb = new TempDb(tempFile, updatingDatabaseMark);
			// If preparation fails or is cancelled, the live file stays as it is and the method
			// returns false.
			if(!tempDb.initDownloadedDB()){
				return result;
			}
			
			// The write lock covers only the delete and the rename, so no other writer holding it
			// sees a half-replaced file.
			dbWriteLock.lock();
			try{
				// The mark is checked again under the lock, because it may have been cleared while
				// the temp file was being prepared.
				if(updatingDatabaseMark.get()){
					if(dbFile.exists()){
						dbFile.delete();
					}
					// The method's result is simply whether the rename succeeded.
					result = tempFile.renameTo(dbFile);
					Log.d(tag, tempFile.getAbsolutePath()+" RENAME TO --> "+dbFile.getAbsolutePath()+" RESULT: "+result);
				}
			}finally{
				dbWriteLock.unlock();
			}
		}catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	public File getDatabaseFile(NasDevice device){
		// For example, userName u1, serverType 7 and deviceName dev1 give "_NAS_u1_0_dev1.db",
		// which is the same name serverType 0 produces.
		String dbFileName = NAS_DB_PRE
				+ device.userName + "_"
				+ (device.serverType == 7? 0 : device.serverType) + "_"
				+ device.deviceName + ".db";
		File dbPath = getDatabaseDir();
		return new File(dbPath, dbFileName);
	}
	
	
	/**
	 * Runs SqlTasks against the downloaded temp file rather than the live database, because
	 * openSQLiteDatabase is overridden.
	 */
	private class TempDb extends BaseDatabaseService{
		private static final String NAS_NAME = "_NAS_NAME_";
		
		/**
		 * Gives each folder its direct file count. Names in descending order put "/a/b" before its
		 * prefix "/a", so every child is handled before its parent, which caculateAllFileCount
		 * depends on.
		 */
		private static final String QUERY = "SELECT d.id, count(f.name) fileCount, d.name \n FROM folders d"+
									" LEFT OUTER JOIN files f ON d.id = f.parent\n GROUP BY d.id ORDER BY d.name DESC";

		private static final String CREATE_TABLE_PROPERTIES = 
				"CREATE TABLE IF NOT EXISTS properties(key text PRIMARY KEY NOT NULL, value text NOT NULL)";
		private static final String INSERT_PROPERTIES = "INSERT INTO properties (key, value) VALUES (?, ?)";
		
		/**
		 * Finds file rows whose parent id matches no folder row.
		 */
		private static final String QUERY_NOT_MATCH_FILES = "SELECT f.parent, f.name FROM files f" +
				" LEFT OUTER JOIN folders d ON f.parent = d.id WHERE d.id IS NULL";
		private static final String DELETE_NOT_MATCH_FILES = "DELETE FROM FILES WHERE parent=? and name=?";
		
		/**
		 * The placeholder order must match the bind order used in initTask: name, image_count,
		 * folder_name, tokens, sub_folder_count, all_image_count, id.
		 */
		private static final String UPDATE_FOLDER_IMG_COUNT = "UPDATE folders SET name = ?, image_count = ?, folder_name = ?, folder_tokens = ?," +
				" sub_folder_count = ?, all_image_count = ?\n WHERE id = ?";
		
		/**
		 * runSqlList stops at the first statement whose execSQL reports false, and preparation
		 * then fails, so this list assumes the downloaded folders table does not yet have these
		 * six columns.
		 */
		private static final String ADD_COLUMN1_FOLDERS = "ALTER TABLE FOLDERS ADD folder_tokens TEXT";
		private static final String ADD_COLUMN2_FOLDERS = "ALTER TABLE FOLDERS ADD image_count INTEGER default 0";
		private static final String ADD_COLUMN3_FOLDERS = "ALTER TABLE FOLDERS ADD folder_name TEXT";
		private static final String ADD_COLUMN4_FOLDERS = "ALTER TABLE FOLDERS ADD sub_folder_count INTEGER default 0";		
		private static final String ADD_COLUMN5_FOLDERS = "ALTER TABLE FOLDERS ADD all_image_count INTEGER default 0";	
		private static final String ADD_COLUMN6_FOLDERS = "ALTER TABLE FOLDERS ADD slideshow_images_name TEXT";

		private static final String FOLDER_PARENT_INDEX = "CREATE INDEX IF NOT EXISTS idx_folder_parent ON FOLDERS (parent ASC);";
		private static final String FOLDER_NAME_INDEX = "CREATE INDEX IF NOT EXISTS idx_folder_path ON FOLDERS (folder_name ASC);";
		private static final String FOLDER_PATH_INDEX = "CREATE INDEX IF NOT EXISTS idx_folder_path ON FOLDERS (name ASC);";
		private static final String IMAGE_PARENT_INDEX = "CREATE INDEX IF NOT EXISTS idx_file_parent ON FILES (parent ASC);";
		private static final String IMAGE_CDATE_INDEX = "CREATE INDEX IF NOT EXISTS idx_file_cdate ON FILES (cdate ASC);";
		private static final String FOLDER_TOKENS_INDEX = "CREATE INDEX IF NOT EXISTS idx_folder_tokens ON FOLDERS (FOLDER_TOKENS ASC);";
		
		/**
		 * Maps a folder path to the files counted so far in its descendants; the entry waits there
		 * until that folder's own row is processed.
		 */
		private final Map<String, Long> fileCounter = new HashMap<String, Long>();
		/**
		 * Maps a folder path to the number of its direct child folders whose total file count is
		 * above zero.
		 */
		private final Map<String, Long> subFolderCounter = new HashMap<String, Long>();
		private SQLiteStatement updateParentStatement;
		private SQLiteStatement updateCountStatement;
		
		/**
		 * Reused for each run and cleared at the start of initTask.
		 */
		private final List<String> sqls = new LinkedList<String>();
		
		private final File tempFile;
		private final AtomicBoolean updatingDatabaseMark;
		
		public TempDb(File tempFile ,AtomicBoolean updatingDatabaseMark){
			this.tempFile = tempFile;
			this.updatingDatabaseMark = updatingDatabaseMark;
		}
		
		@Override
		protected SQLiteDatabase openSQLiteDatabase() {
			return SQLiteDatabase.openOrCreateDatabase(tempFile, null);
		}
		
		private boolean initDownloadedDB(){
			
			SqlTask initTask = new SqlTask("initDB") {
				@Override
				public Object execute() {
					Object res = null;
					// Clearing first stops a second run from queuing the statements twice.
					sqls.clear();
					sqls.add(ADD_COLUMN1_FOLDERS);
					sqls.add(ADD_COLUMN2_FOLDERS);
					sqls.add(ADD_COLUMN3_FOLDERS);
					sqls.add(ADD_COLUMN4_FOLDERS);
					sqls.add(ADD_COLUMN5_FOLDERS);
					sqls.add(ADD_COLUMN6_FOLDERS);
					sqls.add(CREATE_TABLE_PROPERTIES);
					sqls.add(FOLDER_PARENT_INDEX);
					sqls.add(FOLDER_PATH_INDEX);
					sqls.add(FOLDER_NAME_INDEX);
					sqls.add(IMAGE_PARENT_INDEX);
					sqls.add(IMAGE_CDATE_INDEX);
					sqls.add(FOLDER_TOKENS_INDEX);

					// Returns false if the mark was cleared or any statement failed; in either
					// case res stays null and the swap does not happen.
					boolean result = runSqlList(this, sqls);
					
					// Check sql excute status and updateMark
					if (result && updatingDatabaseMark.get()) {

						// update folder image count
						final String parent = "/" + device.deviceName;
						
						// Totals for the whole catalog, stored later as properties.
						int folderCount = 0;
						long fileCount = 0;
						updateCountStatement = compileStatement(UPDATE_FOLDER_IMG_COUNT);
						Cursor cursor2 = rawQuery(QUERY, null);
						if (cursor2 != null && cursor2.moveToFirst()) {
							do {
								// Cancelling in the middle returns null, so initDownloadedDB
								// reports failure.
								if (!updatingDatabaseMark.get()) {
									return res;
								}
								long id = cursor2.getLong(0);
								int count = cursor2.getInt(1);
								String name = cursor2.getString(2).trim();

								name = name.replace("/shares/Public/Shared Pictures", parent); // /shares/Public/Shared Pictures = devicename
								int index = name.lastIndexOf('/');
								if (index == name.length()-1) { // name是以/结尾 去掉最后一个/
									name = name.substring(0, index);
								}
								String fileName = PhotoFile.toName(name);
								// For example, "/dev1/home/trip" becomes " dev1 home trip", then
								// "home trip". Every occurrence of the device name is removed,
								// including one inside another folder name.
								String tokens = name.replace('/', ' ');
								String constantDevname = device.deviceName;
								tokens = tokens.replace(constantDevname, "").trim();
								
								long allCount = caculateAllFileCount(name, count);
								
								// The children have already added their totals, so this reads the
								// final value; removing it keeps the map from growing.
								Long subFolderCount = subFolderCounter.remove(name);

								int j = 1;
								updateCountStatement.bindString(j++, name);
								updateCountStatement.bindLong(j++, count);
								updateCountStatement.bindString(j++, fileName);
								updateCountStatement.bindString(j++, tokens);
								updateCountStatement.bindLong(j++, subFolderCount == null ? 0 : subFolderCount.longValue());
								updateCountStatement.bindLong(j++, allCount);
								updateCountStatement.bindLong(j++, id);
								updateCountStatement.execute();

								fileCount += count;
								folderCount++;
							} while (cursor2.moveToNext());
						}

						// res becomes non-null only if both inserts succeed; because of &&,
						// folderCount is not inserted when the fileCount insert fails.
						if (execSQL(INSERT_PROPERTIES, new String[] { "fileCount", String.valueOf(fileCount) })
								&& execSQL(INSERT_PROPERTIES, new String[] { "folderCount", String.valueOf(folderCount) })) {
							res = new Object();
						}
					}
					return res;
				}
			};
			
			// Deletes files that have no folder. It returns non-null whenever the mark is still
			// set, even if the delete loop throws, since that error is only logged.
			SqlTask check = new SqlTask("checkFiles") {
				public Object execute() {
					Object res = null;
					if(updatingDatabaseMark.get()){
						try{
							SQLiteStatement deleteFileStatement = compileStatement(DELETE_NOT_MATCH_FILES);
							Cursor cursor = rawQuery(QUERY_NOT_MATCH_FILES, null);
							if (cursor != null && cursor.moveToFirst()) {
								do {
									if (!updatingDatabaseMark.get()) {
										return res;
									}
									
									long parent = cursor.getLong(0);
									String fileName = cursor.getString(1).trim();
									
									int j = 1;
									deleteFileStatement.bindLong(j++, parent);
									deleteFileStatement.bindString(j++, fileName);
									deleteFileStatement.execute();
									
								} while (cursor.moveToNext());
							}
						}catch (Exception e) {
							Log.w(tag, e.toString());
						}
						res = new Object();
					}
					return res;
				}
			};

			// Because of &&, check runs only after initTask has succeeded.
			return execute(initTask) != null && execute(check) != null;
		}
		
		// 根据sql列表运行
		private boolean runSqlList(SqlTask task, List<String> sqls){
			// An empty list returns false.
			boolean result = false;
			for (String sql : sqls) {
				if(!updatingDatabaseMark.get()){
					result = false;
					break;
				}
				
				// Replaces the device-name placeholder; none of the statements queued by
				// initDownloadedDB contain it.
				if(sql.indexOf(NAS_NAME) >= 0){
					sql = sql.replace(NAS_NAME, device.deviceName);
				}
				
				Log.d(tag, sql);
				if(!(result = task.execSQL(sql))){
					break;
				}
			}
			return result;
		}

		// 计算某目录下所有的文件数
		private long caculateAllFileCount(String filename, int count){
			// Removes one trailing slash so that map keys match the parent paths computed below.
			int index = filename.lastIndexOf('/');
			if (index + 1 == filename.length()) {
				filename = filename.substring(0, index);
			}
			long all = count;
			if (fileCounter.containsKey(filename)) {
				// Descendant totals are taken out of the map once they have been added to this
				// folder's total.
				all += fileCounter.remove(filename).longValue();
			}
			
			int index2 = filename.lastIndexOf('/');
			// A path whose only slash is at index 0, such as "/dev1", passes nothing further up.
			if (index2 > 0) {
				String parent = filename.substring(0, index2);
				long allCount = 0;
				long parentFolderCount = 0;
				if (fileCounter.containsKey(parent)) {
					allCount = fileCounter.get(parent).longValue();
				}
				if (subFolderCounter.containsKey(parent)) {
					parentFolderCount = subFolderCounter.get(parent).longValue();
				}
				// Example: "/dev1/a/b" with 3 files sets fileCounter["/dev1/a"]=3 and
				// subFolderCounter["/dev1/a"]=1; then "/dev1/a" with 2 files returns 5 and adds 5
				// to "/dev1".
				fileCounter.put(parent, Long.valueOf(allCount + all));
				// A child folder whose total is zero is not counted as a subfolder.
				if (all > 0) {
					subFolderCounter.put(parent, Long.valueOf(parentFolderCount + 1));
				}
			}
			return all;
		}
	}
}
