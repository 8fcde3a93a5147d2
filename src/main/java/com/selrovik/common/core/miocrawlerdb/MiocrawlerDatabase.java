/*
 * Gives an Android app read, search and upkeep access to a per-device SQLite catalog of folders
 * and files, and rebuilds that catalog from a freshly downloaded database file. Queries and small
 * edits run as SqlTask objects through execute, which holds a shared read lock, while replacing or
 * deleting the file takes the write lock. changeFile drives a rebuild: the inner TempDb opens the
 * downloaded file, adds columns, indexes and a properties table, settles the root folder, and
 * fills in per-folder counts, search tokens and totals. It then removes shares the user may not
 * access. Only after that is the temporary file renamed over the live one and the stored favorites
 * checked against it.
 */
package com.selrovik.common.core.miocrawlerdb;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selrovik.common.base.orion.device.DeviceAgent;
import com.selrovik.common.base.orion.device.SharesAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.MiocrawlerStatus;
import com.selrovik.common.core.device.DeviceManager;
import com.selrovik.common.core.device.DeviceWanLanState;
import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StopWatch;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MiocrawlerDatabase extends BaseDatabaseService {

	private static final String tag = "MiocrawlerDatabase";
	/**
	 * Holds one row of the folder/file-count query, so the cursor can be read to the end before
	 * the update transaction starts; path is the trimmed folder name and fileCount the number of
	 * files directly in that folder.
	 */
	private class CachedFolder {
		public CachedFolder(long folderId, int fileCount, String path) {
			this.folderId = folderId;
			this.fileCount = fileCount;
			this.path = path;
		}
		long folderId = 0l;
		int fileCount = 0;
		String path = null;
	}
	
	/**
	 * Works on the downloaded temporary file rather than the live one. Its own calls to execute
	 * resolve to the one it inherits from BaseDatabaseService, so they take neither the outer read
	 * lock nor the dbInitializing flag. changeFile uses one instance per rebuild: initDownloadedDB
	 * first, then updateDbForAllowedAccess.
	 */
	private class TempDb extends BaseDatabaseService {
		
		/**
		 * Stores the totals written at the end of initDownloadedDB; UPDATE_PROPERTIES subtracts
		 * from a stored value, and SQLite converts the text to a number, so '120' minus 20 stores
		 * 100.
		 */
		private static final String INSERT_PROPERTIES = "INSERT INTO properties (key, value) VALUES (?, ?)";
		private static final String UPDATE_PROPERTIES = "UPDATE properties SET value = value - ? WHERE key = ? ";
		
		private static final String CREATE_TABLE_PROPERTIES = "CREATE TABLE IF NOT EXISTS properties(key text PRIMARY KEY NOT NULL, value text NOT NULL)";
		private static final String UPDATE_FOLDER_IMG_COUNT = "UPDATE folders SET name = ?, image_count = ?, folder_name = ?, folder_tokens = ?, sub_folder_count = ?, all_image_count = ?\n WHERE folder_id = ?";
		
		/**
		 * Schema additions applied to each downloaded file; a statement that fails, for example
		 * because the column is already there, makes runSqlList return false and ends the rebuild.
		 */
		private static final String ADD_COLUMN1_FOLDERS = "ALTER TABLE FOLDERS ADD folder_tokens TEXT";
		private static final String ADD_COLUMN2_FOLDERS = "ALTER TABLE FOLDERS ADD image_count INTEGER default 0";
		private static final String ADD_COLUMN3_FOLDERS = "ALTER TABLE FOLDERS ADD folder_name TEXT";
		private static final String ADD_COLUMN4_FOLDERS = "ALTER TABLE FOLDERS ADD sub_folder_count INTEGER default 0";
		private static final String ADD_COLUMN5_FOLDERS = "ALTER TABLE FOLDERS ADD all_image_count INTEGER default 0";
		private static final String ADD_COLUMN6_FOLDERS = "ALTER TABLE FOLDERS ADD slideshow_images_name TEXT";
		
		private static final String ADD_COLUMN9_STATUS = "ALTER TABLE Status ADD db_size INTEGER default 0";
		private static final String ADD_COLUMN10_FILES = "ALTER TABLE FILES ADD CDATE INTEGER";
		/**
		 * Copies created_date into the new cdate column, which the date-bounded search filters on.
		 */
		private static final String UPDATE_FILE_CDATE = "update Files set cdate=created_date where created_date is not null";
		
		/**
		 * Fallback source of a volume prefix for media devices, taken from the first folder whose
		 * parent id is above -1 and whose volume is not empty.
		 */
		private static final String QUERY_ROOT_FOLDER_FROM_VOLUME = "SELECT volume FROM Folders WHERE parent_folder_id > -1 AND volume is not null AND volume <> '' LIMIT 1";
		
		private static final String IMAGE_PARENT_INDEX = "CREATE INDEX IF NOT EXISTS idx_file_parent ON FILES (folder_id ASC);";
		private static final String IMAGE_CDATE_INDEX = "CREATE INDEX IF NOT EXISTS idx_file_cdate ON FILES (created_date ASC);";
		
		private static final String FOLDER_PARENT_INDEX = "CREATE INDEX IF NOT EXISTS idx_folder_parent ON FOLDERS (parent_folder_id ASC);";
		private static final String FOLDER_ID_INDEX = "CREATE INDEX IF NOT EXISTS idx_folder_id ON FOLDERS (folder_id ASC);";
		private static final String FOLDER_PATH_INDEX = "CREATE INDEX IF NOT EXISTS idx_folder_path ON FOLDERS (name ASC);";
		private static final String FOLDER_NAME_INDEX = "CREATE INDEX IF NOT EXISTS idx_folder_name ON FOLDERS (folder_name ASC);";
		private static final String FOLDER_TOKENS_INDEX = "CREATE INDEX IF NOT EXISTS idx_folder_tokens ON FOLDERS (FOLDER_TOKENS ASC);";
		
		/**
		 * Gives one row per folder with the number of files directly inside it. Ordering by name
		 * descending puts '/a/b/' before '/a/', so caculateAllFileCount has already passed a
		 * child's total up by the time its parent is reached.
		 */
		private static final String QUERY = "SELECT d.folder_id, count(f.name) fileCount, d.name \n FROM folders d LEFT OUTER JOIN files f ON d.folder_id = f.folder_id\n GROUP BY d.folder_id ORDER BY d.name DESC";
		
		/**
		 * Placeholder that runSqlList swaps for the device name before running a statement.
		 */
		private static final String NAS_NAME = "_NAS_NAME_";
		
		/**
		 * Stop flag owned by the caller; it is checked between statements and between folders, and
		 * once it is set the rebuild returns false.
		 */
		private final AtomicBoolean updateDBStop;
		private final File tempFile;
		
		/**
		 * Compiled once in initDownloadedDB and rebound for each folder inside the update
		 * transaction.
		 */
		private SQLiteStatement updateCountStatement;
		/**
		 * Setup statements for initDownloadedDB; the list is cleared at the start of each run so
		 * statements are never queued twice.
		 */
		final private List<String> sqls = new LinkedList<String>();
		/**
		 * Running totals keyed by virtual path and filled by caculateAllFileCount: a parent's
		 * entry collects its children's totals until the parent itself is processed and removes
		 * the entry. subFolderCounter counts, per parent, the children whose total is above zero.
		 */
		final private Map<String, Long> fileCounter = new HashMap<String, Long>();
		final private Map<String, Long> subFolderCounter = new HashMap<String, Long>();
		public TempDb(File tempFile, AtomicBoolean updateDBStop) {
			this.tempFile = tempFile;
			this.updateDBStop = updateDBStop;
		}
		
		/**
		 * Opens or creates the temporary file directly, with a single attempt.
		 */
		@Override
		protected SQLiteDatabase openSQLiteDatabase() {
			return SQLiteDatabase.openOrCreateDatabase(tempFile, null);
		}
		
		/**
		 * Runs the whole preparation as one task. It returns true only when the setup statements
		 * and both property inserts succeed and no stop was seen; any exception inside the task is
		 * logged and gives false.
		 */
		private boolean initDownloadedDB() {
			SqlTask<Boolean> task = new SqlTask<Boolean>("initDB") {
				public Boolean execute() {
					try {
						sqls.clear();
						sqls.add(ADD_COLUMN1_FOLDERS);
						sqls.add(ADD_COLUMN2_FOLDERS);
						sqls.add(ADD_COLUMN3_FOLDERS);
						sqls.add(ADD_COLUMN4_FOLDERS);
						sqls.add(ADD_COLUMN5_FOLDERS);
						sqls.add(ADD_COLUMN6_FOLDERS);
						
						sqls.add(ADD_COLUMN9_STATUS);
						sqls.add(ADD_COLUMN10_FILES);
						sqls.add(CREATE_TABLE_PROPERTIES);
						
						sqls.add(FOLDER_PARENT_INDEX);
						sqls.add(FOLDER_ID_INDEX);
						sqls.add(FOLDER_PATH_INDEX);
						sqls.add(FOLDER_NAME_INDEX);
						
						sqls.add(IMAGE_PARENT_INDEX);
						sqls.add(IMAGE_CDATE_INDEX);
						sqls.add(FOLDER_TOKENS_INDEX);
						sqls.add(UPDATE_FILE_CDATE);
						
						// Stops before any data is touched when a setup statement fails or a stop
						// was requested.
						boolean isOK = runSqlList(this, sqls);
						if (!(isOK && !updateDBStop.get())) {
							return false;
						}
						// delete files whose folder no longer exists, in the background
						Thread checkFilesThread = new Thread(new Runnable() {
							public void run() {
								Log.d(tag, "start the thread of " + Thread.currentThread().getName());
								try{
									String DELETE_NOT_MATCH_FILES = "DELETE FROM files where folder_id in (SELECT f.folder_id FROM files f LEFT OUTER JOIN folders d ON f.folder_id = d.folder_id WHERE d.folder_id IS NULL)";
									execSQL(DELETE_NOT_MATCH_FILES);
								}catch (Exception e) {
									Log.e(tag, "DELETE_NOT_MATCH_FILES", e);
								}
								Log.d(tag, "end the thread of " + Thread.currentThread().getName());
							}
						});
						// The orphan-file cleanup runs on its own thread and is not joined, so it
						// proceeds alongside the root and count updates below.
						checkFilesThread.setName(tag + "-->checkFilesThread");
						checkFilesThread.start();
						
						// On media devices the block below keeps the first non-root volume folder
						// as the single root and folds the other volume folders into it.
						boolean isMediaDevice = device.hasMediaStatus();
						String tmpSQL = null;
						String tmpVolumeString = null;
						Cursor tmpCursor = null;
						if(isMediaDevice) {
							// current device has media status, version >= 2.1
							Log.i(tag, ">> current device has media status, version >= 2.1 >> ");
							tmpSQL = "SELECT folder_id, parent_folder_id, volume FROM Folders WHERE name == volume";
							if(!((Object) this instanceof SQLiteDatabase)){
								tmpCursor = rawQuery(tmpSQL, null);
							} else{
								tmpCursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, tmpSQL, null);
							}
							// Trace: rows 10 (parent 1) and 20 (parent 1) make 10 the root once
							// the existing roots are deleted; 20 is deleted and its children get
							// parent 10. Rows already at parent -1 are skipped, but
							// tmpVolumeString is set before the skip, so it ends up holding the
							// last row's volume.
							if(tmpCursor != null && tmpCursor.moveToFirst()){
								int pos = 0;
								long firstRootFolderId = -1;
								do{
									long tmpFolderId = tmpCursor.getLong(0);
									long tmpParentFolderId = tmpCursor.getLong(1);
									tmpVolumeString = tmpCursor.getString(2);
									
									if(tmpParentFolderId == -1){
										continue;
									}
									
									if(pos++ == 0){
										firstRootFolderId = tmpFolderId;
										tmpSQL = "DELETE FROM Folders WHERE parent_folder_id = -1";
										execSQL(tmpSQL);
										tmpSQL = "UPDATE Folders SET parent_folder_id = -1 WHERE folder_id = ?";
										execSQL(tmpSQL, new Long[] { tmpFolderId });
									} else {
										tmpSQL = "DELETE FROM Folders WHERE folder_id = ?";
										execSQL(tmpSQL, new Long[] { tmpFolderId });
										tmpSQL = "UPDATE Folders SET parent_folder_id = ? WHERE parent_folder_id = ?";
										execSQL(tmpSQL, new Long[] {firstRootFolderId, tmpFolderId});
									}
								} while (tmpCursor.moveToNext());
							}
							
						} else {
							// this is old device, version < 2.1
							Log.i(tag, ">> this is old device, version < 2.1 >>");
						}
						
						// Reads the name of the folder whose parent is -1. When none is found, a
						// root path is picked from the device type id and isHardCode records that
						// the root record may still be missing.
						String rootFolder = null;
						if (!((Object) this instanceof SQLiteDatabase)) {
							tmpCursor = rawQuery(MiocrawlerDatabase.GET_ROOT_FOLDER, null);
						} else {
							tmpCursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, MiocrawlerDatabase.GET_ROOT_FOLDER, null);
						}
						if (tmpCursor != null && tmpCursor.moveToFirst()) {
							rootFolder = tmpCursor.getString(0);
						}
						boolean isHardCode = false;
						// Each listed device type id maps to a fixed root path; any other id falls
						// back to '/'.
						if (StringUtils.isEmpty(rootFolder)) {
							isHardCode = true;
							if(device.deviceType.orionDeviceTypeId.equals("1")) {
								rootFolder = "/WDTVLiveHub/";
							} else if (device.deviceType.orionDeviceTypeId.equals("5")){
								rootFolder = "/Public/";
							} else if (device.deviceType.orionDeviceTypeId.equals("2") || device.deviceType.orionDeviceTypeId.equals("3")) {
								rootFolder = "/Public/Shared Pictures/";
							} else if (device.deviceType.orionDeviceTypeId.equals("6")) {
								rootFolder = "/";
							} else {
								// default
								rootFolder = "/";
							}
							Log.w(tag, " >> rootFolder is Empty! Can't get root folder name on device [" + device.deviceName + "]! use hardcode [" + rootFolder + "] >>");
						}
						
						// Default prefix removed from root paths when no volume is found for the
						// device.
						String rootVolumeString = "/shares/";
						if(isMediaDevice) {
							if(StringUtils.isEmpty(tmpVolumeString)){
								if (!((Object) this instanceof SQLiteDatabase)) {
									tmpCursor = rawQuery(QUERY_ROOT_FOLDER_FROM_VOLUME, null);
								} else {
									tmpCursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, QUERY_ROOT_FOLDER_FROM_VOLUME, null);
								}
								if(tmpCursor != null && tmpCursor.moveToFirst()){
									String volume = tmpCursor.getString(0);
									if(!StringUtils.isEmpty(volume)){
										rootVolumeString = volume;
										Log.i(tag, ">> the prefix of the root folder is [" + rootVolumeString + "], need to be removed >>");
									}
								}
							} else {
								rootVolumeString = tmpVolumeString;
							}
							// For media devices the stored root path is set to '/' whatever the
							// volume is.
							device.deviceType.setMiocrawlerRootPathFromDB("/");
						} else {
							// Trace: rootFolder '/shares/Public/' starts with '/shares/' (length
							// 8), so substring(7) stores '/Public/'. A root without that prefix is
							// stored as it is, but only when no root path was stored before.
							if(rootFolder.indexOf(rootVolumeString) == 0) {
								device.deviceType.setMiocrawlerRootPathFromDB(rootFolder.substring(rootVolumeString.length() - 1));
							} else  {
								if (StringUtils.isEmpty(device.deviceType.getMiocrawlerRootPathFromDB()))  {
									device.deviceType.setMiocrawlerRootPathFromDB(rootFolder);
								}
							}
						}
						
						// Setup for the per-folder pass: sum adds up the direct file counts and
						// folderCount the rows updated, and both are stored as properties at the
						// end.
						updateCountStatement = compileStatement(UPDATE_FOLDER_IMG_COUNT);
						long sum = 0;
						int folderCount = 0;
						// The index points at the root's trailing slash, so cutting there keeps a
						// leading '/'. With root '/' and folder '/a/b/', index 0 gives the virtual
						// path '/a/b'.
						int rootFolderIndex = rootFolder.length()-1;
						long startUpdateTime = System.currentTimeMillis();
						if (!((Object) this instanceof SQLiteDatabase)) {
							tmpCursor = rawQuery(QUERY, null);
						} else {
							tmpCursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, QUERY, null);
						}
						// All rows are copied into CachedFolder objects before the transaction, so
						// the cursor is finished before the updates run.
						if(tmpCursor != null && tmpCursor.moveToFirst()) {
							List<CachedFolder> cachedFolders = new ArrayList<CachedFolder>();
							do {
								// A stop while copying returns false before any row is changed.
								if (updateDBStop.get()) { return new Boolean(false); }
								CachedFolder cachedFolder = new CachedFolder(tmpCursor.getLong(0), tmpCursor.getInt(1), tmpCursor.getString(2).trim());
								cachedFolders.add(cachedFolder);
								
							} while (tmpCursor.moveToNext());
							
							// Every folder update runs in one transaction. Returning on a stop
							// skips setTransactionSuccessful, so endTransaction in the finally
							// rolls back all count updates made so far.
							db.beginTransaction();
							try {
								for (CachedFolder cachedFolder : cachedFolders) {
									if (updateDBStop.get()) { return new Boolean(false); }
									if (cachedFolder != null && !StringUtils.isEmpty(cachedFolder.path)) {
										
										long folderId = cachedFolder.folderId;
										int count = cachedFolder.fileCount;
										String path = cachedFolder.path;
										
										// With a hard-coded root, the index is worked out again
										// for each path from where the root text occurs in it.
										if(isHardCode){
											rootFolderIndex = path.indexOf(rootFolder) + rootFolder.length() - 1;
										}
										
										// Paths too short to lie under the root are logged and
										// skipped instead of being cut.
										if(StringUtils.isEmpty(path) || (rootFolderIndex >= path.length())) {
											Log.e(tag, ">> Wrong record !!! rootFolder is [" + rootFolder +"], rootVolumeString is [" + rootVolumeString + "], tmpVolumeString is [" + tmpVolumeString +"] , current path is ["+path+"], rootFolderIndex is ["+ rootFolderIndex +"], path length is ["+path.length()+"], isHardCode is ["+isHardCode+"], this is incorrect record, will skip it..");
											continue;
										}
										
										// Drops everything before the root's final slash and the
										// path's own last character. Root '/Public/Shared
										// Pictures/' gives index 23, so '/Public/Shared
										// Pictures/a/b/' becomes '/a/b'.
										String virtualPath = path.substring(rootFolderIndex, path.length()-1);
										
										// The root folder itself leaves an empty string and is
										// stored as '/'.
										if(StringUtils.isEmpty(virtualPath.trim())){
											//root folder
											virtualPath = "/";
										} else {
											// On media devices whose root is not the volume, the
											// volume prefix is cut instead: volume '/shares/' and
											// path '/shares/Photos/x/' give '/Photos/x'.
											if(isMediaDevice && !StringUtils.isEquals(rootFolder, rootVolumeString) && path.startsWith(rootVolumeString)){
												//remove the prefix of root folder if it does exist
												virtualPath = path.substring(rootVolumeString.length() - 1, path.length()-1);
												if(StringUtils.isEmpty(virtualPath.trim())){
													virtualPath = "/";
												}
											}
										}
										
										String folderName = PhotoFile.toName(virtualPath);
										// Search tokens: '/Photos/x' becomes ' Photos x', then the
										// device name is removed and the result trimmed, giving
										// 'Photos x'.
										String folderTokens = virtualPath.replace('/', ' ');
										// Device name support, remove device name from "fullpath", otherwise it is always contained in all the folders, cause all subfolders under it are matched.
										folderTokens = folderTokens.replace(device.deviceName, "" ).trim();
										// file count including all sub folders
										long allFileCount = caculateAllFileCount(virtualPath, count);
										// Removing the entry both reads and clears the sub-folder
										// count. The children have already been counted, because
										// they sort before their parent in QUERY.
										Long subFolderCount = subFolderCounter.remove(virtualPath);
										
										// Bind order follows the placeholders of
										// UPDATE_FOLDER_IMG_COUNT, ending with folder_id for the
										// WHERE clause.
										int pos = 1;
										updateCountStatement.bindString(pos++, virtualPath);
										updateCountStatement.bindLong(pos++, count);
										updateCountStatement.bindString(pos++, folderName);
										updateCountStatement.bindString(pos++, folderTokens);
										updateCountStatement.bindLong(pos++, subFolderCount == null? 0 : subFolderCount);
										updateCountStatement.bindLong(pos++, allFileCount);
										updateCountStatement.bindLong(pos++, folderId);// should be last param.
										updateCountStatement.execute();
										sum = sum + count;
										folderCount = folderCount + 1;
									}
								}
								db.setTransactionSuccessful();
							} finally {
								try{
									db.endTransaction();
									cachedFolders.clear();
								} catch (final Exception e) {
									Log.e(tag, e.getMessage(), e);
								}
							}
						}
						// The elapsed time is logged only when the count pass took over a minute.
						long spendTime = (System.currentTimeMillis() - startUpdateTime)/1000l;
						if(spendTime > 60l){
							Log.i(tag, ">> update folders count take ["+spendTime+"] seconds,  sum = " + sum + ", folderCount = " + folderCount);
						}
						
						// make sure a root folder record exists when the root folder was hard-coded
						if(isHardCode){
							// Makes sure a root record exists. The folder whose name is '/' plus
							// its folder_name supplies an id (its parent id) and a date; with none
							// found the id is '-1'. If a folder with that id exists it becomes the
							// root, otherwise a new '/' row with that id and parent -1 is
							// inserted. Failures here are only logged and do not fail the rebuild.
							String rootFolderId = null;
							try{
								String INSERT_QUERY = "INSERT INTO Folders (folder_id, name, parent_folder_id, modified_date, crawler_start_time, folder_tokens, folder_name ) VALUES (?, ?, ?, ?, ?, ?, ?)";
								String modified_date = "1000000000";
								String query = "SELECT parent_folder_id, modified_date FROM Folders WHERE name == ('/' || folder_name)";
								String checkQuery = "SELECT folder_id FROM Folders WHERE folder_id = ?";
								String udpateQuery = "UPDATE Folders SET parent_folder_id = -1 WHERE folder_id = ?";
								if (!((Object) this instanceof SQLiteDatabase)) {
									tmpCursor = rawQuery(query, null);
								} else {
									tmpCursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, query, null);
								}
								if(tmpCursor != null && tmpCursor.moveToFirst()) {
									rootFolderId = tmpCursor.getString(0);
									modified_date = tmpCursor.getString(1);
								}
								
								if(StringUtils.isEmpty(rootFolderId)){
									rootFolderId = "-1";
								}
								
								if (!((Object) this instanceof SQLiteDatabase)) {
									tmpCursor = rawQuery(checkQuery, new String[]{rootFolderId});
								} else {
									tmpCursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, checkQuery, new String[]{rootFolderId});
								}
								if(tmpCursor != null && tmpCursor.moveToFirst()) {
									rootFolderId = tmpCursor.getString(0);
									execSQL(udpateQuery, new String[]{rootFolderId});
									Log.d(tag, "update the parent id of the root folder to -1, folder_id: " + rootFolderId);
								} else {
									execSQL(INSERT_QUERY, new String[]{rootFolderId, "/", "-1", modified_date, modified_date, "", "/"});
									Log.d(tag, "insert the new record of the root folder, id: " + rootFolderId);
								}
							}catch(Exception ex) {
								Log.w(tag, ex.getMessage(), ex);
							}
						}
						
						boolean result = false;
						boolean isDone = false;
						// The folder count is written only after the file count insert succeeded;
						// the task returns false if either insert fails.
						result = isDone = execSQL(INSERT_PROPERTIES, new String[]{"fileCount", String.valueOf(sum)});
						if(isDone){
							result = isDone = execSQL(INSERT_PROPERTIES, new String[]{"folderCount", String.valueOf(folderCount)});
						}
							
						return new Boolean(result);
					} catch (Exception e) {
						Log.e(tag, "initDownloadedDB -> task -> execute", e);
						return false;
					}
				};
			};
			// A null result and false both give false.
			Object result = execute(task);
			if (result != null && ((Boolean) result)) { return true; } else {
				return false;
			}
		}
		
		/**
		 * Runs only when the device reports an access permission. It compares the shares under the
		 * root with the shares the device allows the local user; disallowed shares are deleted
		 * with their subfolders and files, and an empty allowed list clears the whole catalog.
		 * Nothing changes when the catalog has no shares, and any exception is logged and
		 * swallowed.
		 */
		private void updateDbForAllowedAccess(DeviceWanLanState wanLanDetector) {
			try {
				if (device.isDeviceHasAccessPermission()) {
					WdHttpClient httpClient = DefaultWdHttpClient.getHttpClient(device, wanLanDetector.isLan());
					String localUserName = DeviceAgent.getLocalUserName(httpClient, device, wanLanDetector.isLan());

					
					// Allowed share names come from the device over HTTP for the local user; a
					// null or empty answer takes the clear-all branch below.
					List<String> userSharesFromMio =  SharesAgent.getAllowedShares(httpClient, device, localUserName, wanLanDetector.isLan());
					List<String> allShares = findShareNames();
					if(allShares!=null && !allShares.isEmpty()) {
						if (userSharesFromMio != null && !userSharesFromMio.isEmpty()) {
							StringBuilder sb = new StringBuilder();
							String tmp;
							// e.g. FOLDERS.NAME='/share' OR FOLDERS.NAME like '/share/%'
							boolean firstCondition = true;
							// Adds one OR clause per disallowed share: '/Pics' adds
							// FOLDERS.NAME='/Pics' OR FOLDERS.NAME like '/Pics/%', and any
							// apostrophe in a name is doubled for the SQL literal.
							for (int i = 0; i < allShares.size(); i++) {
								tmp = allShares.get(i);
								if (!userSharesFromMio.contains(tmp)) {
									Log.d(tag, "#### removed share: " + tmp);
									if( !firstCondition ){
										sb.append(" OR ");
									} else {
										firstCondition = false;
									}
									// escape single quotes for the SQL literal
									String quoted = tmp.replace("'", "''");
									sb.append(String.format(SQL_ACCESS_FOLDER_APPEND_NAME, "'" + quoted + "'", "'" + quoted + "/%'"));
								}
							}
							
							// An empty builder means every share is allowed, so no delete runs.
							if (sb.length() != 0) {
								final String sql = SQL_DELETE_NOT_ACCESS_FOLDER + sb.toString();
								final String sql_folder_count_removed = SQL_COUNT_NOT_ACCESS_FOLDER + sb.toString();
								Log.d(tag, "#### sql: " + sql);
								
								// Counts before deleting, so the removed numbers can be subtracted
								// from the folderCount and fileCount properties. Files are counted
								// and deleted after the folders, as the rows whose folder no
								// longer exists.
								SqlTask<Boolean> task = new SqlTask<Boolean>("initAccess") {
									@Override
									public Boolean execute() {
										// record removed folder number
										int folder_count = 0;
										
										final String s = sql_folder_count_removed;
										Cursor tmpCursor = null;
										if (!((Object) this instanceof SQLiteDatabase)) {
											tmpCursor = rawQuery(s, null);
										} else {
											tmpCursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, s, null);
										}
										
										if( tmpCursor != null && tmpCursor.moveToFirst() ) {
											folder_count = tmpCursor.getInt(0);
										}
										Log.d(tag, "### will delete ["+folder_count+"] folders.");
										
										execSQL(sql);
										
										// record removed file
										int file_count = 0;
										
										if (!((Object) this instanceof SQLiteDatabase)) {
											tmpCursor = rawQuery(SQL_COUNT_NOT_ACCESS_FILE, null);
										} else {
											tmpCursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, SQL_COUNT_NOT_ACCESS_FILE, null);
										}
										if( tmpCursor != null && tmpCursor.moveToFirst() ) {
											file_count = tmpCursor.getInt(0);
										}
										Log.d(tag, "### will delete ["+file_count+"] files.");
										execSQL(SQL_DELETE_NOT_ACCESS_FILE);
										
										execSQL(UPDATE_PROPERTIES, new Object[]{folder_count, "folderCount"});
										return execSQL(UPDATE_PROPERTIES, new Object[]{file_count, "fileCount"});
									}
									
								};
								execute(task);
							}
							
						} else {

							// no allowed shares: clear all folders and files
							final String SQL_DELETE_ALL_FOLDER = "DELETE FROM FOLDERS";
							// Resets the AUTOINCREMENT counters that sqlite_sequence keeps for
							// both tables after they are emptied.
							final String SQL_DELETE_ALL_FILES = "DELETE FROM FILES";
							final String SQL_RESET_TABLE = "UPDATE sqlite_sequence set seq=0 where name=?";
							

							// With no allowed share, every folder and file row is removed; the
							// task result is true only if all four statements succeed.
							SqlTask<Boolean> task = new SqlTask<Boolean>("clearData") {
								@Override
								public Boolean execute() {
									boolean clearFolder = execSQL(SQL_DELETE_ALL_FOLDER);
									boolean clearFile = execSQL(SQL_DELETE_ALL_FILES);
									
									// reset the auto increment sequences of both tables
									boolean resetFolders = execSQL(SQL_RESET_TABLE, new String[] { "FOLDERS" });
									boolean resetFiles = execSQL(SQL_RESET_TABLE, new String[] { "FILES" });

									return clearFolder&&clearFile&&resetFolders&&resetFiles;
								}
							};
							execute(task);
						
						}
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
		
		/**
		 * Returns the trimmed names of the folders directly under the root, or an empty list when
		 * there are none. If several roots exist, SQLite's scalar subquery uses the first root
		 * row.
		 */
		protected List<String> findShareNames() {
			SqlTask<List<String>> task = new SqlTask<List<String>>("find Total Share Names") {
				@Override
				public List<String> execute() {
					List<String> shares = new ArrayList<String>();
					String _sql_ = "SELECT name FROM FOLDERS WHERE parent_folder_id = (SELECT folder_id FROM FOLDERS WHERE parent_folder_id = -1)";
					Cursor cursor = null;
					if (!((Object) this instanceof SQLiteDatabase)) {
						cursor = rawQuery(_sql_, null);
					} else {
						cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, _sql_, null);
					}
					if (cursor != null && cursor.moveToFirst()) {
						String share = cursor.getString(0);
						Log.d(tag, "#### allshare: " + share);
						shares.add(share.trim());
						while (cursor.moveToNext()) {
							share = cursor.getString(0);
							Log.d(tag, "#### allshare: " + share);
							shares.add(share.trim());
						}
					}
					return shares;
				}
			};
			return (List<String>) this.execute(task);
		}
		
		/**
		 * Computes a folder's total including all descendants and relies on children arriving
		 * before their parent. Trace: '/a/b' with 3 files returns 3 and adds 3 to
		 * fileCounter['/a'] and 1 to subFolderCounter['/a']; '/a' with 2 files then returns 5. A
		 * path such as '/a', whose only slash is at position 0, updates no parent entry.
		 */
		private long caculateAllFileCount(String path, int count){
			int index = -1;
			index = path.lastIndexOf('/');
			// A trailing slash is dropped, so '/a/b/' and '/a/b' share one key.
			if (index < 0) {
				Log.w(tag, "caculateAllFileCount -> not found / on " + path);
			} else if (index + 1 == path.length()) {
				path = path.substring(0, index);
			}
			
			long result = 0;
			// Removing the entry keeps a repeated path from adding its children's totals twice.
			if(fileCounter.containsKey(path)){
				result = fileCounter.remove(path) + count;
			} else {
				result = count;
			}
			
			index = path.lastIndexOf('/');
			if(index > 0){
				String parentPath = path.substring(0, index);
				long tmp_result = 0;
				long subFolderResult = 0;
				if(fileCounter.containsKey(parentPath)){
					tmp_result = fileCounter.get(parentPath);
				}
				if(subFolderCounter.containsKey(parentPath)){
					subFolderResult = subFolderCounter.get(parentPath);
				}
				//update fileCounter
				fileCounter.put(parentPath, tmp_result + result);
				//increase subFolderCounter
				if(result > 0){
					// Only children holding at least one file count as sub-folders.
					subFolderCounter.put(parentPath, subFolderResult + 1);
				}
			}
			return result;
		}
		
		/**
		 * Runs the statements in order and returns false at the first failing one, when the stop
		 * flag is set before a statement, or when the list is empty. A failed CREATE INDEX is
		 * retried after one-second sleeps, up to three more times, and counts as success either
		 * way, so index failures do not end the list.
		 */
		private boolean runSqlList(SqlTask<?> task, List<String> sqls) {
			boolean isOK = false;
			for (String sql : sqls) {
				if (updateDBStop.get()) { isOK = false; break; }
				if (sql.indexOf(TempDb.NAS_NAME) >= 0) { sql = sql.replace(TempDb.NAS_NAME, device.deviceName); }
				Log.d(tag, sql);
				
				// One statement's attempt loop: it exits after the first try unless a CREATE INDEX
				// failed, and then leaves at i equal to 3 or when the thread is interrupted.
				for (int i = 0; i > 0 || i <=0; i++) {
					if (i > 0) {
						Log.d(tag, "retry (" + i + " times) exe sql -> " + sql);
					}
					
					isOK = task.execSQL(sql);
					
					if (!isOK && sql.contains("CREATE INDEX")) {
						boolean isRetry = true; isOK = true;
						try {
							Log.d(sql, "sleep 1000ms for create index fail!");
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							Log.d(sql, "sleep 500ms for create index fail has been interrupted -> ", e1);
						}
						
						if( !isRetry ){ break; } else {
							if(i >= 3 || Thread.currentThread().isInterrupted() || !Thread.currentThread().isAlive()){ break; }
							continue;
						}
					}
					break;
				}
				
				if (!isOK) {
					return isOK;
				}
			}
			return isOK;
		}
	}
	
	/**
	 * Guards the live file. execute takes the read lock, so many queries may run together, while
	 * the constructor, the swap in changeFile and remove take the write lock and wait for them to
	 * finish.
	 */
	ReadWriteLock dbReadWriteLock = new ReentrantReadWriteLock();
	
	public final Lock dbReadLock = dbReadWriteLock.readLock();
	public final Lock dbWriteLock = dbReadWriteLock.writeLock();
	
	/**
	 * True while a task runs through execute, and changeFile refuses to start a rebuild while it
	 * is set; being static, it is shared by every instance.
	 */
	public static final AtomicBoolean dbInitializing = new AtomicBoolean(false);

	private static final String GET_ROOT_FOLDER = "SELECT name FROM folders WHERE parent_folder_id = -1";
	private static String GET_STATUS_SQL = "SELECT * FROM Status";
	/**
	 * Selects the folder whose parent is -1, with its counts and slideshow names, in the column
	 * order that findRootFolder reads.
	 */
	private static String FIND_FOLDER_BY_NAME = "SELECT folder_id as id, name, modified_date as mdate, image_count, sub_folder_count, all_image_count, slideshow_images_name\n FROM Folders WHERE parent_folder_id = -1";
	
	/**
	 * Counts rows of the folder-file left join for folders whose name matches the pattern;
	 * getFilterSql may append conditions on the d and f aliases.
	 */
	private static String FIND_FOLDER_SQL_SUBFOLDER_SEARCH = "SELECT COUNT(1) \n FROM Folders d LEFT JOIN Files f ON f.folder_id = d.folder_id\n WHERE d.NAME LIKE ? ESCAPE '\\'";
	
	/**
	 * Lists the names of the folders whose parent id is 1; getAllDrives strips their leading
	 * slash.
	 */
	private static final String SQL_GET_DRIVE_NAMES = "SELECT name FROM Folders WHERE parent_folder_id = 1";
		
	/**
	 * Looks up a favorite by folder name and file name; f.folder_id != 0 leaves out files whose
	 * folder id is 0.
	 */
	private static final String SQL_CHECK_FAVORITE = "SELECT d.name, f.name, f.modified_date as mdate, f.cdate, f.file_id\n" +
													"FROM Files f LEFT JOIN Folders d ON f.folder_id = d.folder_id \n" +
													"WHERE f.folder_id != 0 AND d.name=? AND f.name=?";

	
	
	/**
	 * Search query prefixes; the LIKE pattern is appended as a bound parameter with '/' as the
	 * escape character.
	 */
	private final static String QUERY_FILES_FILTER_SQL = "SELECT F.NAME FROM FILES F WHERE F.NAME LIKE ";
	private final static String QUERY_FILES_FILTER_DATE_SQL = "SELECT F.NAME FROM FILES F WHERE F.NAME LIKE ";
	
	private final static String QUERY_FOLDERS_FILTER_SQL = "SELECT D.FOLDER_NAME AS NAME FROM FOLDERS D WHERE D.FOLDER_NAME LIKE ";
	private final static String QUERY_FOLDERS_FILTER_DATE_SQL = "SELECT D.FOLDER_NAME AS NAME FROM FOLDERS D , FILES F WHERE F.FOLDER_ID = D.FOLDER_ID AND D.FOLDER_NAME LIKE ";
	
	protected final static String LIMIT_SQL = "\nLIMIT ? OFFSET ?";
	protected final static String GROUPBY_SQL = "\n GROUP BY NAME";
	
	protected final static String SELECT_PROPERTIES = "SELECT value FROM properties WHERE key=?";
	protected final static int DEFAULT_PAGE_SIZE = 64;
	
	/**
	 * Wraps a subquery so that getResultAllCount counts its rows.
	 */
	private final static String FIND_QUERY_COUNT_SQL = "SELECT COUNT(1) folderCount FROM ";
	
	private static final String SQL_HARD_CODE_FOUND_ROOT_FOLDER = "SELECT parent_folder_id, modified_date FROM Folders WHERE name == ('/' || folder_name)";
	private static final String SQL_HARD_CODE_CHECK_ROOT_FOLDER = "SELECT folder_id FROM Folders WHERE folder_id = ?";
	private static final String SQL_HARD_CODE_UPDATE_ROOT_FOLDER = "UPDATE Folders SET parent_folder_id = -1 WHERE folder_id = ?";
	private static final String SQL_HARD_CODE_INSERT_ROOT_FOLDER = "INSERT INTO Folders (folder_id, name, parent_folder_id, modified_date, crawler_start_time, folder_tokens, folder_name ) VALUES (?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * Format for one share's condition in updateDbForAllowedAccess: the first %s is the exact
	 * name, the second is the name followed by '/%'.
	 */
	private static final String SQL_ACCESS_FOLDER_APPEND_NAME = "FOLDERS.NAME=%s OR FOLDERS.NAME like %s";
	/**
	 * File rows whose folder has been deleted; they are counted first and then deleted.
	 */
	private static final String SQL_COUNT_NOT_ACCESS_FILE = "SELECT COUNT(file_id) FROM FILES WHERE FOLDER_ID NOT IN (SELECT FOLDER_ID FROM FOLDERS)";
	private static final String SQL_COUNT_NOT_ACCESS_FOLDER = "SELECT COUNT(folder_id) FROM FOLDERS WHERE ";
	private static final String SQL_DELETE_NOT_ACCESS_FILE = "DELETE FROM FILES WHERE FOLDER_ID NOT IN (SELECT FOLDER_ID FROM FOLDERS)";
	private static final String SQL_DELETE_NOT_ACCESS_FOLDER = "DELETE FROM FOLDERS WHERE ";
	
	/**
	 * When true and searchQueryFilter is not empty, getFilterSql narrows sub-folder counts;
	 * findRootFolder leaves out slideshow names whenever this flag is true.
	 */
	public boolean isSearchFilterApplied = false;
	public String searchQueryFilter = null;
	
	public String databaseDir = null;
	/**
	 * The live database file, replaced by changeFile and deleted by remove under the write lock.
	 */
	public File dbFile;
	final Device device;
	
	/**
	 * Only records the device and the path; no database is opened here.
	 */
	public MiocrawlerDatabase(Device device, String databaseFilePath) {
		this.device = device;
		this.dbWriteLock.lock();
		try{
			dbFile = new File(databaseFilePath);
		} finally {
			this.dbWriteLock.unlock();
		}
	}
	
	/**
	 * Counts join rows under path: each '%' in the path is escaped with a backslash and '/%' is
	 * appended, so '/a%b' becomes '/a\%b/%'. A folder with three files adds three and an empty
	 * folder adds one. Errors are logged and give 0.
	 */
	public int getSubFolderCount(final String path) {
		SqlTask<Integer> task = new SqlTask<Integer>("subFolderCount") {
			@Override
			public Integer execute() {
				int subFolderCount = 0;
				
				try{
					StringBuilder selectionBuilder = new StringBuilder(FIND_FOLDER_SQL_SUBFOLDER_SEARCH);
					
					selectionBuilder.append(getFilterSql());
					String path2 = path.replaceAll("%", "\\\\%") + "/%";
					
					String s = selectionBuilder.toString();

					String[] ss = { path2 };
					Cursor cursor = null;
					if (!((Object) this instanceof SQLiteDatabase)) {
						cursor = rawQuery(s, ss);
					} else {
						cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, s, ss);
					}
					if (cursor != null && cursor.moveToFirst()) {
						subFolderCount = cursor.getInt(0);
					}
				  }catch(Exception e){
					  Log.i(tag, e.getMessage());
				  }
				
				return subFolderCount;
			}
		};
		return (Integer) execute(task);
	}
	
	/**
	 * Stores slideshow names for a folder; imgId is used as the folder_id.
	 */
	public void updateSlideShowImageName(final int imgId, final String slideShowNames){
		String sql = "UPDATE folders SET slideshow_images_name = ? WHERE folder_id = ?";
		updateFolders(sql, new Object[]{slideShowNames, new Long(imgId)});
	}

	/**
	 * Runs any update statement with its parameters through execute; an exception is logged and
	 * gives false.
	 */
	public boolean updateFolders(final String sql, final Object[] params) {
		SqlTask<Boolean> task = new SqlTask<Boolean>("update") {
			@Override
			public Boolean execute() {
				return execSQL(sql, params);
			}
		};
		boolean isSuccess = false;
		try {
			isSuccess = (Boolean) execute(task);
		} catch (Exception ex) {
			Log.w(tag, ex.getMessage() + " : " + sql);
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Returns the name of the first folder whose parent is -1, or null when there is none or the
	 * query fails.
	 */
	public String getRootFolderName() {
		SqlTask<String> task = new SqlTask<String>("getRootFolderName") {
			@Override
			public String execute() {
				try {
					Cursor cursor = null;
					String rootFolder = null;
					if (!((Object) this instanceof SQLiteDatabase)) {
						cursor = rawQuery(GET_ROOT_FOLDER, null);
					} else {
						cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, GET_ROOT_FOLDER, null);
					}
					if (cursor != null && cursor.moveToFirst()) {
						rootFolder = cursor.getString(0);
					}
					
					return rootFolder;
				}catch(Exception ex){
					Log.i(tag, "getRootFolderName", ex);
					return null;
				}
			}
		};
		return (String) execute(task);
	}
	
	/**
	 * Runs its task directly on the calling thread rather than through execute, so neither the
	 * read lock nor dbInitializing is involved; the task closes the database before returning.
	 */
	public ArrayList<String> getAllDrives() {
		SqlTask<ArrayList<String>> task = new SqlTask<ArrayList<String>>("getAllDrives") {
			@Override
			public ArrayList<String> execute() {
				ArrayList<String> driveNames = new ArrayList<String>();
				String _sql_ = SQL_GET_DRIVE_NAMES;
				Cursor cursor = null;
				if (!((Object) this instanceof SQLiteDatabase)) {
					cursor = rawQuery(_sql_, null);
				} else {
					cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, _sql_, null);
				}
				if (cursor != null && cursor.moveToFirst()) {
					do {
						String drive = cursor.getString(0);
						if(drive != null){
							if(drive.startsWith("/")){
								drive = drive.substring(1);
							}
							driveNames.add(drive);
						}
					} while (cursor.moveToNext());
				}
				this.closeDb();
				return driveNames;
			}
		};
		return task.execute();
	}

	/**
	 * Finds the root folder (the folder whose parent id is -1).
	 * 
	 * @return the root folder as a PhotoFile, or null if there is none.
	 */
	public PhotoFile findRootFolder() {
		// Reads only the first row. The dates come from modified_date as an int, and hasSubFolder
		// is true when sub_folder_count is above zero. Timing is measured only when
		// StopWatch.appStopWatch is 'true'.
		SqlTask<PhotoFile> task = new SqlTask<PhotoFile>() {
			@Override
			public PhotoFile execute() {
				PhotoFile pf = null;
				String s = FIND_FOLDER_BY_NAME;
				String[] ss = {};
				Cursor cursor = null;
				if (!((Object) this instanceof SQLiteDatabase)) {
					cursor = rawQuery(s, ss);
				} else {
					cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, s, ss);
				}

				if (cursor != null && cursor.moveToFirst()) {
					pf = new PhotoFile(true, device);
					pf.id = cursor.getInt(0);
					pf.setVirtualPath(cursor.getString(1));
					pf.createdTime = pf.lastModifyTime = cursor.getInt(2);
					pf.fileCount = cursor.getInt(3);
					pf.hasSubFolder = cursor.getInt(4) > 0;
					pf.allFileCount = cursor.getInt(5);
					String slideShowNames = isSearchFilterApplied?null:cursor.getString(6);
					
					try{
						if (!TextUtils.isEmpty(slideShowNames)) {
							// Slideshow names are joined by single backslashes, so 'a.jpg\b.jpg'
							// splits into 'a.jpg' and 'b.jpg'.
							pf.slideShowImagePaths = slideShowNames.split("\\\\");
						}
					}catch(Exception e){
						Log.e(tag, "split --> " + slideShowNames, e);
					}
					
				}
				return pf;
			}
		};

		StopWatch watch = null;
		if("true".equals(StopWatch.appStopWatch)){
			watch = new StopWatch("findRootFolder");
			watch.begin();
		}
		
		PhotoFile photoFile = (PhotoFile) execute(task);
		
		if(watch != null){
			watch.end("/" + device.deviceName);
		}
		
		return photoFile;
	}

	/**
	 * Reads the first Status row by position, taking column 0 as mdate, 1 as desc and 3 as
	 * version; returns null when the table is empty.
	 */
	public MiocrawlerStatus getStatus() {
		SqlTask<MiocrawlerStatus> task = new SqlTask<MiocrawlerStatus>() {
			@Override
			public MiocrawlerStatus execute() {
				MiocrawlerStatus status = null;
				String s = GET_STATUS_SQL;
				String[] ss = {};
				Cursor cursor = null;
				if (!((Object) this instanceof SQLiteDatabase)) {
					cursor = rawQuery(s, ss);
				} else {
					cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, s, ss);
				}
				if (cursor != null && cursor.moveToFirst()) {
					status = new MiocrawlerStatus();
					status.mdate = cursor.getInt(0);
					status.desc = cursor.getString(1);
					status.version = cursor.getString(3);
				}
				return status;
			}
		};
		return (MiocrawlerStatus) execute(task);
	}
	
	/**
	 * Appends a condition matching the filter text in folder tokens or file names, using the d and
	 * f aliases of the query it is added to; returns an empty string when no filter is active.
	 */
	protected String getFilterSql() {
		final StringBuilder selectionBuilder = new StringBuilder();
		if (isSearchFilterApplied && !TextUtils.isEmpty(searchQueryFilter)) {
			// sqlEscapeString quotes the pattern and doubles any single quotes, since the pattern
			// is spliced into the SQL text rather than bound.
			final String filterPattern = DatabaseUtils.sqlEscapeString(toLikePattern(searchQueryFilter));
			selectionBuilder.append("\n AND (d.folder_tokens LIKE ").append(filterPattern).append(" ESCAPE '/'");
			selectionBuilder.append("OR f.name LIKE ").append(filterPattern).append(" ESCAPE '/')");
		}
		return selectionBuilder.toString();
	}
	
	/**
	 * Wraps the text in '%' after escaping with '/': '50%_a/b' becomes '%50/%/_a//b%', matching
	 * the ESCAPE '/' clauses. A null value is treated as empty and gives '%%'.
	 */
	private static String toLikePattern(String value) {
		String text = value == null ? "" : value;
		return "%" + text.replace("/", "//").replace("%", "/%").replace("_", "/_") + "%";
	}
	
	/**
	 * Every query that passes through here runs under the read lock; the flag is cleared and the
	 * lock released in finally, even when the task throws.
	 */
	public Object execute(SqlTask<?> task) {
		dbReadLock.lock();
		try{
			dbInitializing.set(true);
			return super.execute(task);
		}finally{
			dbInitializing.set(false);
			dbReadLock.unlock();
		}
		
	}
	
	
	/**
	 * Returns names of files and folder_name values containing keyword, with the same pattern
	 * bound to both halves of the UNION; keyword must not be null, since it is trimmed.
	 */
	public List<String> queryFilter(final String keyword)
    {
		 SqlTask<List<String>> task = new SqlTask<List<String>>() {
	        	@Override
	        	public List<String> execute() {
	        		  String kw = toLikePattern(keyword.trim());
	        		  String[] params = { kw, kw };
	        		  List<String> list = new ArrayList<String>();
	        		  final StringBuilder filesSqlBuilder = new StringBuilder();
	        		  final StringBuilder folderSqlBuilder = new StringBuilder();
	        		  
	        		  final StringBuilder sql = new StringBuilder();
	        	

	        	      filesSqlBuilder.append(QUERY_FILES_FILTER_SQL).append(" ? ESCAPE '/'");
	        		  folderSqlBuilder.append(QUERY_FOLDERS_FILTER_SQL).append(" ? ESCAPE '/'");
	        		  
	        		  sql.append(filesSqlBuilder).append(" union ").append(folderSqlBuilder);
	        		  sql.append(GROUPBY_SQL);
	        		  String sql2 = sql.toString();
	  		          sql.setLength(0);
	  		          sql.append(sql2);

	  		          String s = sql.toString();
	  		          Cursor cursor = null;
	  	        			if (!((Object) this instanceof SQLiteDatabase)) {
	  		          	 cursor = rawQuery(s, params);
	  		          }else{
	  		        	  cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, s, params);
	  		          }
	  		          
	  		          
	  		          if (cursor != null && cursor.moveToFirst())  {
		  		            do {
		  		            	String filterName = cursor.getString(0);
		  		                list.add(filterName);
		  		            } while (cursor.moveToNext());
		  		          }
	        	        
	        	      
	        		return list;
	        	}
	        };
	        StopWatch watch = null;
			if("true".equals(StopWatch.appStopWatch)){
		        watch = new StopWatch("queryFilter");
		        watch.begin();
			}
			List<String> list = (List<String>) execute(task);
	        if(watch != null){
	        	watch.end(keyword);
	        }
	        return list;
        
    }
	
	/**
	 * Same search limited by creation date: each bound above zero adds an F.CDATE condition to
	 * both halves, so 0 means no bound. The folder half joins files, so it lists only folders that
	 * hold a file inside the range.
	 */
	public List<String> queryFilterWithDate(final String keyword, final long dateMin, final long dateMax)
    {
		 SqlTask<List<String>> task = new SqlTask<List<String>>() {
	        	@Override
	        	public List<String> execute() {
	        		  String kw = toLikePattern(keyword.trim());
	        		  String[] params = { kw, kw };
	        		  List<String> list = new ArrayList<String>();
	        		  final StringBuilder filesSqlBuilder = new StringBuilder();
	        		  final StringBuilder folderSqlBuilder = new StringBuilder();
	        		  
	        		  final StringBuilder sql = new StringBuilder();
	        	
	        	      filesSqlBuilder.append(QUERY_FILES_FILTER_SQL).append(" ? ESCAPE '/'");
	        		  folderSqlBuilder.append(QUERY_FOLDERS_FILTER_DATE_SQL).append(" ? ESCAPE '/'");
	        		  
	        		  if(dateMin>0){
	        			  filesSqlBuilder.append(" AND F.CDATE >= ").append(dateMin);
	        			  folderSqlBuilder.append(" AND F.CDATE >= ").append(dateMin);
	        		  }
	        		  if(dateMax>0){
	        			  filesSqlBuilder.append(" AND F.CDATE <= ").append(dateMax);
	        			  folderSqlBuilder.append(" AND F.CDATE <= ").append(dateMax);
	        		  }
	        		  
	        		  
	        		  sql.append(filesSqlBuilder).append(" UNION ALL ").append(folderSqlBuilder);
	        		  sql.append(GROUPBY_SQL);
	        		  String sql2 = sql.toString();
	  		          sql.setLength(0);
	  		          sql.append(sql2);

	  		          String s = sql.toString();
	  		          Cursor cursor = null;
	  	        			if (!((Object) this instanceof SQLiteDatabase)) {
	  		          	 cursor = rawQuery(s, params);
	  		          }else{
	  		        	  cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, s, params);
	  		          }
	  		          
	  		          
	  		          if (cursor != null && cursor.moveToFirst())  {
		  		            do {
		  		            	String filterName = cursor.getString(0);
		  		                list.add(filterName);
		  		            } while (cursor.moveToNext());
		  		          }
	        	        
	        	      
	        		return list;
	        	}
	        };
	        StopWatch watch = null;
			if("true".equals(StopWatch.appStopWatch)){
		        watch = new StopWatch("queryFilter");
		        watch.begin();
			}
			List<String> list = (List<String>) execute(task);
	        if(watch != null){
	        	watch.end(keyword);
	        }
	        return list;
        
    }
	
	
/**
 * Counts the rows of the same UNION that queryFilter returns by wrapping it in SELECT COUNT(1);
 * gives 0 when no row comes back.
 */
public int getResultAllCount(final String keyword)
    {
		SqlTask<Integer> task = new SqlTask<Integer>() {
	        	@Override
	        	public Integer execute() {
	        		  final StringBuilder filesSqlBuilder = new StringBuilder();
	        		  final StringBuilder folderSqlBuilder = new StringBuilder();
	        		  
	        		  final StringBuilder sql = new StringBuilder();
	    			  String kw = toLikePattern(keyword.trim());
	    			  String[] params = { kw, kw };
	        	
	        	      filesSqlBuilder.append(QUERY_FILES_FILTER_SQL).append(" ? ESCAPE '/'");
	        		  folderSqlBuilder.append(QUERY_FOLDERS_FILTER_SQL).append(" ? ESCAPE '/'");
	        		  
	        		  sql.append(filesSqlBuilder).append(" union ").append(folderSqlBuilder);
	        		  sql.append(GROUPBY_SQL);
	        		  String sql2 = sql.toString();
	  		          sql.setLength(0);
	  		          sql.append(sql2);

	  		          String s = FIND_QUERY_COUNT_SQL + "\n(" + sql.toString() + ")";
	  		          Cursor cursor = null;
	  	        			if (!((Object) this instanceof SQLiteDatabase)) {
	  		          	 cursor = rawQuery(s, params);
	  		          }else{
	  		        	  cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, s, params);
	  		          }
	  		          
	  		          int folderCount = 0;
	  		          if (cursor != null && cursor.moveToFirst())  {
	  		        	folderCount = cursor.getInt(0);
		  		          }
	        	        
	        	      
	        		return folderCount;
	        	}
	        };
	      
			int resultCount = (Integer) execute(task);
	       
	        return resultCount;
        
    }

	/**
	 * Replaces the live file with a rebuilt tempFile. Returns false at once while any execute is
	 * running, and also when preparation fails, a stop is requested before the swap, the rename
	 * fails or an exception is thrown. Access filtering runs on the temp file before the swap;
	 * favorites are checked against the new file after it.
	 */
	public boolean changeFile(DeviceManager deviceMgr, Device tmpDevice, DeviceWanLanState wanLanDetector, File tempFile, AtomicBoolean updateDBStop) {
		if(dbInitializing.get()) {
			// not allowed at the same time
			return false;
		}
		try{
			TempDb tempDb = new TempDb(tempFile, updateDBStop);
			boolean isOK = tempDb.initDownloadedDB();
			if(isOK){
				//update WAN-LAN access
				tempDb.updateDbForAllowedAccess(wanLanDetector);
				
				dbWriteLock.lock();
				try{
					// maybe stop
					if (updateDBStop.get()) { return false; }
					
					// The old file is deleted first so renameTo can take its place; both steps
					// happen under the write lock, so no query running through execute sees the
					// file missing.
					if (dbFile.exists()) { dbFile.delete(); }
					
					isOK = tempFile.renameTo(dbFile);
					Log.d(tag, tempFile.getAbsolutePath() + " RENAME TO --> " + dbFile.getAbsolutePath() + " RESULT: " + isOK);
				}finally{
					dbWriteLock.unlock();
				}
				if (isOK) {
					updateFavorite(deviceMgr, tmpDevice);
				}
			}
			return isOK;
		}catch(Exception ex){
			Log.w(tag, ex.getMessage(), ex);
		}
		return false;
	}
	
	/**
	 * Splits each stored favorite path at its last slash, so '/a/b.jpg' gives folder '/a' and file
	 * 'b.jpg'; paths whose last slash is first or last are skipped. A favorite with no matching
	 * row is removed, otherwise its path, dates and id are refreshed from the database.
	 */
	private void updateFavorite(DeviceManager deviceMgr, Device tmpDevice) {
		List<String> favoriteVPaths = deviceMgr.getAllFavoritesVirtualPath(tmpDevice.orionDeviceId);
		if(favoriteVPaths == null || favoriteVPaths.isEmpty()) {
			Log.i("updateFavorite", "-----updateFavorite-[empty list]-----");
			return;
		}
		for(final String favoriteVPathTmp : favoriteVPaths) {
			int index = favoriteVPathTmp.lastIndexOf('/');
			if(index <= 0 || index >= favoriteVPathTmp.length() - 1) {
				continue;
			}
			final String folderName = favoriteVPathTmp.substring(0, index);
			final String fileName = favoriteVPathTmp.substring(index + 1, favoriteVPathTmp.length());
			
			SqlTask<Boolean> task = new SqlTask<Boolean>("initAccess") {
				@Override
				public Boolean execute() {
					Cursor notExitedFavCursor = null;
					if (!((Object) this instanceof SQLiteDatabase)) {
						notExitedFavCursor = rawQuery(SQL_CHECK_FAVORITE, new String[]{folderName, fileName});
					} else {
						notExitedFavCursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, SQL_CHECK_FAVORITE, new String[]{folderName, fileName});
					}
					// No matching row means the file is not in the new catalog, so the favorite is
					// removed.
					if (notExitedFavCursor.getCount() <= 0) {
						Log.i("updateFavorite", "-----removeSingleFavorite-------");
						return deviceMgr.removeSingleFavorite(tmpDevice.orionDeviceId, favoriteVPathTmp);
							
					} else {
						if (notExitedFavCursor != null && notExitedFavCursor.moveToFirst()) { 									
									
							Favorite fav = new Favorite();
							String fullpath = notExitedFavCursor.getString(0);
							String name = notExitedFavCursor.getString(1);
							fullpath = FileUtils.concat(new String[] { fullpath, name });
							fav.setVirtualPath(fullpath);
							fav.lastModifyTime = notExitedFavCursor.getInt(2);
							fav.createdTime = notExitedFavCursor.getInt(3);
							fav.id = notExitedFavCursor.getInt(4);
							fav.orionDeviceId = tmpDevice.orionDeviceId;
							return deviceMgr.updateSingleFavorite(fav);
						}
					}
					return true;
				}
			};
			execute(task);
		}
	}

	/**
	 * Deletes the live file under the write lock and reports whether File.delete succeeded.
	 */
	public boolean remove() {
		dbWriteLock.lock();
		try{
			boolean delete = dbFile.delete();
			Log.i(tag, "delete result: " + delete);
			return delete;
		}finally{
			dbWriteLock.unlock();
		}
	}

	/**
	 * Tries up to five times, 200 ms apart, and returns null when every attempt fails or a sleep
	 * is interrupted.
	 */
	@Override
	public SQLiteDatabase openSQLiteDatabase() {
		SQLiteDatabase sdb = null;
		for (int i = 0; i < 5; i++) {
			try {
				sdb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				return sdb;
			} catch (final Exception e) {
				Log.w(tag, ">> openSQLiteDatabase >> error: " + e.getMessage() + ", will retry: " + (i + 1) + ", dbFile :" + dbFile, e);
				try{
					Thread.sleep(200l);
				} catch (final InterruptedException e2) {
					return sdb;
				}
			}
		}
		return sdb;
	}
	
	/**
	 * Returns the stored fileCount property as text, or null when the file or the property is
	 * missing; key is the primary key, so at most one row is read.
	 */
	public String getFileTotalCount() {
		if(!dbFile.exists()){
			return null;
		}
		SqlTask<String> task = new SqlTask<String>() {
			@Override
			public String execute() {
				String fileCount = null;
				try{
					String[] ss = {"fileCount"};
					Cursor cursor = null;
					if (!((Object) this instanceof SQLiteDatabase)) {
						cursor = rawQuery(SELECT_PROPERTIES, ss);
					} else {
						cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, SELECT_PROPERTIES, ss);
					}
	
					if (cursor != null && cursor.moveToFirst()) {
						do {
							fileCount = cursor.getString(0);
						} while (cursor.moveToNext());
					}
				}catch(Exception e){
					Log.e(tag, "getFileTotalCount", e);
				}
				return fileCount;
			}
		};
		return (String) execute(task);
	}

	
	public boolean isValidDatabase() {
		return dbFile.exists();
	}
	
	/**
	 * Removes one file row and lowers the counts kept for it: the folder's image_count and
	 * all_image_count, the fileCount property, and all_image_count of every ancestor, clearing
	 * slideshow names on the way. Returns true unless execute throws.
	 */
	public boolean deleteFileFromMiocrawlerDB(final String folderPath, final String fileName){
		SqlTask<Boolean> taskDeleteFile = new SqlTask<Boolean>("taskDeleteFile") {
			@Override
			public Boolean execute() {
				String DELETE_FILE_SQL = "DELETE FROM Files WHERE name = ? AND folder_id = (SELECT folder_id FROM Folders WHERE name = ?)";
				String UPDATE_FOLDER_COUNT = "UPDATE Folders SET image_count = image_count - 1, all_image_count = all_image_count - 1, slideshow_images_name = null WHERE name = ?";
				String UPDATE_TOTAL_COUNT = "UPDATE properties SET value = value - 1 WHERE key = 'fileCount'";
				String QUERY_PARENT = "SELECT folder_id, parent_folder_id FROM Folders WHERE name = ? ";
				String UPDATE_PARENT_IMAGE_COUNT = "UPDATE Folders SET all_image_count = all_image_count - 1, slideshow_images_name = null WHERE folder_id = ?";
				String QUERY_PARENT_NEXT = "SELECT folder_id, parent_folder_id FROM Folders WHERE folder_id = ?";

				String[] params = {fileName, folderPath};
				execSQL(DELETE_FILE_SQL, params);
				execSQL(UPDATE_FOLDER_COUNT, new String[] {folderPath});
				execSQL(UPDATE_TOTAL_COUNT);
				
				Cursor cursor = null;
			
				String[] ss = {folderPath};
				if (!((Object) this instanceof SQLiteDatabase)) {
                    cursor = rawQuery(QUERY_PARENT, ss);
                } else {
                    cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, QUERY_PARENT, ss);
                }
			
				if(cursor != null && cursor.moveToFirst()) {
					long folderId = cursor.getLong(0);
					long parent_folder_id = cursor.getLong(1);
					boolean quit = false;
					int i_mvd = 0;
					// walk up the parent folders and decrease their counts
					while (!quit) {
						// The first pass skips the update, because the folder itself was handled
						// above. Trace: folder 5 under 3 under root 1 (parent -1): pass one moves
						// to 3, pass two lowers 3 and moves to 1, pass three lowers 1 and stops
						// when no folder with id -1 is found.
						if (i_mvd++ > 0) {
							execSQL(UPDATE_PARENT_IMAGE_COUNT, new String[] {folderId+""});
						}
							
							
						if (!((Object) this instanceof SQLiteDatabase)) {
							cursor = rawQuery(QUERY_PARENT_NEXT, new String[]{parent_folder_id+""});
	                    } else {
	                        cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, QUERY_PARENT_NEXT, new String[]{parent_folder_id+""});
	                    }
						if(cursor != null && cursor.moveToFirst() && parent_folder_id != -1) {
							folderId = cursor.getLong(0);
							parent_folder_id = cursor.getLong(1);
						} else quit = true;
					}
				}
				return true;
			}
		};
		
		boolean isSuccess = false;
		try{
			execute(taskDeleteFile);
			isSuccess = true;
		}catch(Exception ex){
			Log.w(tag, ex.getMessage(), ex);
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Returns true when a file named fileName sits in the folder named filePath; empty arguments
	 * return false without a query, and failures also return false.
	 */
	public boolean isFileExistedInMiocrawlerDB(final String filePath, final String fileName) {
		if (StringUtils.isEmpty(filePath) || StringUtils.isEmpty(fileName)) {
			return false;
		}
		boolean exist = false;
		SqlTask<Boolean> taskDeleteFile = new SqlTask<Boolean>("taskCheckDuplicateFile") {
			@Override
			public Boolean execute() {
				String query_duplicate = "SELECT * FROM Folders d, Files f WHERE d.name = ? AND f.folder_id = d.folder_id AND f.name = ? LIMIT 1";
				String[] params = { filePath, fileName };
				Cursor cursor = null;
				if (!((Object) this instanceof SQLiteDatabase)) {
					cursor = rawQuery(query_duplicate, params);
				} else {
					cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, query_duplicate, params);
				}
				if (cursor != null && cursor.moveToFirst()) {
					return true;
				}
				return false;
			}
		};

		try {
			exist = (Boolean) execute(taskDeleteFile);
		} catch (Exception ex) {
			Log.w(tag, ex.getMessage(), ex);
			exist = false;
		}
		return exist;
	}
	
	/**
	 * Renames a file row within the named folder and returns execSQL's result, or false on an
	 * exception; counts and slideshow names are left unchanged.
	 */
	public boolean renameFileFromMiocrawlerDB(final String folderPath, final String oldfileName, final String newFileName){
		SqlTask<Boolean> taskRenameFile = new SqlTask<Boolean>("taskRenameFile") {
			@Override
			public Boolean execute() {
				String update_file_name = "UPDATE Files SET name = ? WHERE name = ? AND folder_id = (SELECT folder_id FROM Folders d WHERE d.name = ?)";
				String[] params = {newFileName, oldfileName, folderPath};
				return execSQL(update_file_name, params);
			}
		};
		
		boolean isSuccess = false;
		try{
			isSuccess = (Boolean) execute(taskRenameFile);
		}catch(Exception ex){
			Log.w(tag, ex.getMessage(), ex);
			isSuccess = false;
		}
		return isSuccess;
	}
	
}
