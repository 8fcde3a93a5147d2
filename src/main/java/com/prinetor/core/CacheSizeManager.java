/*
 * Tracks the total size of files cached on external storage and trims the cache when it grows too
 * large. initialize must succeed first: it reads disk size and free space with StatFs, sets the
 * application's enough-free-space flag, derives the check and limit thresholds from the cache-size
 * setting, creates the cache, icon and database folders, and seeds sumCacheSize from
 * CacheDBManager. addCache raises the total and, once it passes the check threshold, queues one
 * trim on singleThreadPool. The trim deletes files listed by CacheDBManager until the total falls
 * to the limit. The purge methods move a folder aside under the instance lock and queue its
 * deletion on the same processor.
 */
package com.prinetor.core;

import android.os.Environment;
import android.os.StatFs;

import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.model.Cache;
import com.prinetor.util.AutoProcesser;
import com.prinetor.util.CryptoUtils;
import com.prinetor.util.FileUtils;
import com.prinetor.util.Log;
import com.prinetor.util.StringUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class CacheSizeManager implements Preferences.ConfigListener {
	private static final String tag = "CacheSizeManager";
	private static CacheSizeManager instance;
	/**
	 * Running byte total of cached files. It stays null until initialize succeeds, and every
	 * change to it is copied into Preferences through setSumCacheSize.
	 */
	public AtomicLong sumCacheSize;
	/**
	 * Trimming starts once the total reaches CHECK_RATE of the effective cap and stops at
	 * LIMIT_RATE of it, so one trim frees about 19% of the cap instead of running on each new
	 * file.
	 */
	private static double CHECK_RATE = 0.99;
	private static double LIMIT_RATE = 0.8;
	
	/**
	* 1M = 1024*1024
	*/
	private static int MINIMUM_SPACE=1024*1024;  //reserve 1M space
	
	/**
	 * Byte thresholds worked out from maxCacheSize and diskSize in initialize and onChanged; they
	 * stay 0 until then.
	 */
	private long checkCacheSize;
	private long limitCacheSize;
	private long maxCacheSize;
	private File cacheDir;
	private String cachePath;
	private File iconDir;
	private String iconPath;
	private File devicesTypeIconDir;
	private String devicesTypeIconPath;
	
	private File dbDir;
	/**
	 * Set only after the storage folder is found, so later calls skip the StatFs and folder setup.
	 */
	private boolean initialized = false;
	
	/**
	 * Both values are captured once by the first successful initialize; checkEnoughFreeSpace
	 * refreshes only the application flag, not these fields.
	 */
	private long freeSpaceSize;
	private long diskSize;
	
	private CacheSizeManager(){
	}
	
	public static synchronized CacheSizeManager getInstance() {
		if (instance == null) {
			instance = new CacheSizeManager();
		}
		return instance;
	}

	private File devicDbFilesDir;

	/**
	 * Background processor for trims and purges; each queued task runs inside process, where its
	 * exceptions are logged instead of escaping.
	 */
	private AutoProcesser<Runnable> singleThreadPool = new AutoProcesser<Runnable>() {
		@Override
		protected void process(Runnable runnable) {
			if (runnable != null) {
				try {
					runnable.run();
				} catch (Exception e) {
					Log.e(tag, "singleThreadPool", e);
				}
			}
		}
	};
	
	/**
	 * Sets initialized only after the storage check passes. After a false return, later calls
	 * retry the check.
	 */
	public synchronized boolean initialize() {
		if (initialized) {
			return true;
		}
		File extStorageDir = getExternalStorageDir();
		boolean result = extStorageDir.exists();
		if (!result) {
			return result;
		}
		initialized = true;
		
		String extStorage = extStorageDir.getAbsolutePath();
		StatFs localStatFs = new StatFs(extStorage);
		long blockSize = localStatFs.getBlockSize();
		Log.i(tag, "blockSize="+blockSize);
		@SuppressWarnings("deprecation")
		int blockCount = localStatFs.getBlockCount();
		@SuppressWarnings("deprecation")
		int availableBlocks = localStatFs.getAvailableBlocks();
		@SuppressWarnings("deprecation")
		int freeBlocks = localStatFs.getFreeBlocks();
		Log.i(tag, "1) blockCount="+blockCount+"; availableBlocks="+availableBlocks+"; freeBlocks="+freeBlocks);
		// blockCount is an int but blockSize is a long, so each product is computed in long
		// arithmetic.
		diskSize = blockCount*blockSize;
		long availableSize = availableBlocks*blockSize;
		long freeSize = freeBlocks*blockSize;
		freeSpaceSize = freeSize;
		Log.d(tag, "-->>> freeSize="+freeSize+",MINIMUM_SPACE="+MINIMUM_SPACE);
		// When StatFs reports no blocks, space is treated as enough; otherwise freeSize must
		// exceed MINIMUM_SPACE strictly, so exactly 1048576 free bytes counts as not enough.
		if (blockCount==0) {
			PrineTorApplication.getInstance().setEnoughFreeSpace(true);
		}else {
			PrineTorApplication.getInstance().setEnoughFreeSpace(freeSize > MINIMUM_SPACE);
		}
		Log.i(tag, "2) diskSize="+diskSize+"; availableSize="+availableSize+"; freeSize="+freeSize);
		
		Preferences config = Preferences.getInstance();
		// Registering here means a later change to the cacheSize setting reaches onChanged, which
		// recomputes the thresholds.
		config.addConfigListener("cacheSize", this);
		// The setting is in gigabytes: "2" gives 2147483648 bytes, and on a larger disk the check
		// threshold is round(0.99 × that) = 2126008812 and the limit is round(0.8 × that) =
		// 1717986918. A non-numeric setting makes parseLong throw NumberFormatException.
		maxCacheSize = Long.parseLong(config.getCacheSize()) * 1024 * 1024 * 1024;
		Log.i(tag, "3) maxCacheSize="+maxCacheSize);
		// The cap never exceeds the disk itself, so a small disk scales both thresholds down.
		long realMaxSize = Math.min(diskSize, maxCacheSize);
		checkCacheSize = Math.round(realMaxSize * CHECK_RATE);
		limitCacheSize = Math.round(realMaxSize * LIMIT_RATE);
		Log.i(tag, "4) checkCacheSize="+checkCacheSize+"; limitCacheSize="+limitCacheSize);
		
		cachePath = FileUtils.concat(extStorage, "Android/data/com.prinetor/files");
		cacheDir = new File(cachePath);
		if ( !cacheDir.exists() ) {
			boolean ret = cacheDir.mkdirs();
			Log.i(tag, "=== mkdir ret=" + ret);
		}
		initIconPath(extStorage);
		initDevicesTypeIconPath(extStorage);
		
		String files = FileUtils.concat(PrineTorApplication.getInstance().getFilesDir().getAbsolutePath(), "database");
		devicDbFilesDir = new File(files);
		if ( !devicDbFilesDir.exists() ) {
			boolean ret = devicDbFilesDir.mkdirs();
			Log.i(tag, "=== filesDir ret=" + ret);
		}	
		// Makes sure the folder holding the app's SQLite databases exists, using the parent of one
		// database path.
		dbDir = PrineTorApplication.getInstance().getDatabasePath("wd_photos_cache").getParentFile();
		if ( !dbDir.exists() ) {
			boolean ret = dbDir.mkdirs();
			Log.i(tag, "=== mkdir ret=" + ret);
		}
		Log.i(tag, "cache dir is " + cacheDir.getAbsolutePath());
		
		// init cache size
		sumCacheSize = new AtomicLong(CacheDBManager.getInstance().getSumCacheSize());
		// The starting total comes from the cache table rather than a scan of the folder, and it
		// is published to Preferences at once.
		Preferences.getInstance().setSumCacheSize(sumCacheSize.get());
		Log.i(tag, "cache size is " + sumCacheSize.get());
		return result;
	}

	/**
	 * Runs initialize lazily; the value is the free space measured at that time, or 0 if storage
	 * was missing.
	 */
	public long getFreeSpace(){
		if( !initialized){
			initialize();
		}
		return freeSpaceSize;
	}
		
	/**
	 * 获取当前设备的文件夹,该文件夹主要包含对应设备的数据库文件,图标文件等其他用户数据
	 */
	public File getDevicDbFilesDir(){
		return devicDbFilesDir;
	}
	
	
	public void initIconPath(String extStorage){
		iconPath = FileUtils.concat(extStorage, "Android/data/com.prinetor/icons");
		iconDir = new File(iconPath);
		if ( !iconDir.exists() ) {
			boolean ret = iconDir.mkdirs();
			Log.i(tag, "=== mkdir iconDir ret=" + ret);
		}
	}
	
	public void initDevicesTypeIconPath(String extStorage){
		devicesTypeIconPath = FileUtils.concat(extStorage, "Android/data/com.prinetor/devicesTypeIcons");
		devicesTypeIconDir = new File(devicesTypeIconPath);
		if ( !devicesTypeIconDir.exists() ) {
			boolean ret = devicesTypeIconDir.mkdirs();
			Log.i(tag, "=== mkdir devicesTypeIconDir ret=" + ret);
		}
	}
	
	public static File getExternalStorageDir()
	{
		File localFile = Environment.getExternalStorageDirectory();
	    String root = localFile.getPath();
	    Log.i(tag, "ExternalStorageDirectory: " + root);
	    File extStorageDir = new File(root);
	    return extStorageDir;
	}
	/**
	 * 检测SD卡是否存在
	 */
	public boolean checkExternalStorageDirExists(){
		
		// cachePath is checked first, so cacheDir, which is null before initialize, is
		// dereferenced only once a path has been set.
		return StringUtils.isNotEmpty(cachePath) && cacheDir.exists();
		
	}
	
	public synchronized File getCacheDir() {
		return this.cacheDir;
	}
	/**
	 * 根据设备客户端版本判断是取deviceUUID加密的路径
	 * @param deviceUUID
	 * @param clientVersion
	 */
	public synchronized File getCacheDir(String deviceUUID,String clientVersion) {
		// Clients reporting 1.2, 1.3 or 1.3.1 keep each device's files in a subfolder of cacheDir
		// named by CryptoUtils.encryption(deviceUUID); any other version, null included, shares
		// cacheDir itself.
		if ("1.3.1".equals(clientVersion)
				|| "1.3".equals(clientVersion)
				|| "1.2".equals(clientVersion)) {
			 return new File(cacheDir,CryptoUtils.encryption(deviceUUID));
		} else {
			return cacheDir;
		}
	}
	/**
	 * 根据设备客户端版本判断是取图标目录还是缓存目录
	 * @param clientVersion
	 */
	public synchronized File getIconDir(String clientVersion) {
		// The same three versions get the separate icons folder; every other version, null
		// included, stores icons in cacheDir.
		if ("1.3.1".equals(clientVersion)
				|| "1.3".equals(clientVersion)
				|| "1.2".equals(clientVersion)) {
			return iconDir;
		} else {
			return cacheDir;
		}
	}
	public synchronized File getDevicesTypeIconDir(){
		return this.devicesTypeIconDir;
	}
	
	void addCache(Cache cache) {
		// initialize is retried on each add, so caching is skipped while storage is missing; the
		// new file's length is added to the total before the table insert.
		if (!initialize()) {
			return;
		}
		sumCacheSize.addAndGet(cache.getFile().length());
		Preferences.getInstance().setSumCacheSize(sumCacheSize.get());
		try{
			CacheDBManager.getInstance().insertCache(cache);
		}catch(IllegalStateException ex){
			Log.e(tag, "IllegalStateException - " + ex.toString());
		}		
		// Called after every add so that a trim can start as soon as the total crosses
		// checkCacheSize.
		cutCache();
	}

	private void cutCache() {
		long cacheSize = sumCacheSize.get();
		// compareAndSet lets only one trim be queued or running at a time. The finally block
		// clears the flag even when doCutCache throws, so a later add can queue another trim.
		if (cacheSize >= checkCacheSize && isDoCutCache.compareAndSet(false, true)) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						doCutCache();
					} catch (Exception e) {
						Log.e(tag, e.toString());
					} finally {
						isDoCutCache.set(false);
					}
				}
			};
			singleThreadPool.add(runnable);
		}
	}
	
	/**
	 * True from the moment a trim is queued until that trim finishes.
	 */
	private final AtomicBoolean isDoCutCache = new AtomicBoolean(false);
	/**
	 * Deletes cached files in the order returned by the cache table
	 * until the cache size is down to its limit
	 */
	private void doCutCache() {
		CacheDBManager cacheDatabase = CacheDBManager.getInstance();
		long cacheSize = sumCacheSize.get();
		Log.i(tag, ">>>>>>>>> doCutCache() sumCacheSize=" + cacheSize + ", limitCacheSize=" + limitCacheSize);
		
		// The list is fetched again on each pass because rows are removed as their files are
		// handled.
		while (cacheSize > limitCacheSize) {
			List<String> fileNames = cacheDatabase.getCacheFileNameList();
			if (fileNames != null && fileNames.size() > 0) {
				for (String fileName : fileNames) {
					boolean result = false;
					long len = 0;
					File file = new File(fileName);
					if (file.exists()){
						len = file.length();
						result = file.delete();
						if (!result){
							Log.e(tag, "file exists, but delete failed for file-"+fileName);
						}
					}else{
						Log.i(tag, "deleted the file from cache table as the file is already deleted from sdcard- "+fileName);
					}
					
					// The row is removed whether or not the file existed or was deleted. Only a
					// successful delete lowers the total, by the length read just before deleting.
					cacheDatabase.deleteCache(fileName);
					if (result) {
						cacheSize = sumCacheSize.addAndGet(-len);
						Preferences.getInstance().setSumCacheSize(sumCacheSize.get());
						// Returning here stops deleting once the total reaches limitCacheSize;
						// with the 2 GB setting above, that is 1717986918 bytes.
						if (cacheSize <= limitCacheSize){
							return;
						}
					}
				}
			} else {	// if there's no records, just clear the cache directly
				// With no rows left, the folder's measured size is subtracted and the whole folder
				// is removed, then recreated below. This ends the trim even if the total is still
				// above the limit.
				long len = FileUtils.sumSize(cacheDir);
				FileUtils.deleteAll(cacheDir);
				sumCacheSize.addAndGet(-len);
				Preferences.getInstance().setSumCacheSize(sumCacheSize.get());

				/* if there's some incidental, files folder should be created */
				if(!cacheDir.exists()){
					cacheDir.mkdirs();
				}
				return;
			}
		}
	}
	
	/**
	 * Only the table row changes; sumCacheSize is left unchanged.
	 */
	public void updateCache(Cache cache) {
		CacheDBManager.getInstance().updateCache(cache);
	}
	
	public void fullCachePurge() {
		// Moving the folder aside under a random suffix lets a fresh cacheDir exist at once while
		// the slow deletion runs later.
		final File tempDir = new File(cacheDir.getAbsolutePath() + "_REMOVED_" + (int)(Math.random() * 100000));
		
		boolean renamed = false;
		// The table wipe and counter reset happen under the instance lock and only when the rename
		// succeeded, so the records stay in step with the folder contents. If the rename fails,
		// nothing is reset and no deletion is queued.
		synchronized(this) {
			renamed = cacheDir.renameTo(tempDir);
			if (renamed){
				Log.d(tag, "Removed all cache record from cache db.");
				if(!cacheDir.exists()){
					cacheDir.mkdirs();
				}
				CacheDBManager.getInstance().deleteAllCache();
				sumCacheSize.set(0L);
				Preferences.getInstance().setSumCacheSize(sumCacheSize.get());
			} else {
				Log.e(tag, cacheDir.getAbsolutePath() + " RENAMED to " + tempDir.getAbsolutePath() + " cache dir FAILED !!!");
			}
		}
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					boolean isStop = false;
					// When the application is flagged low on space, NetworkManager is stopped
					// during the deletion and started again afterwards.
					if (!PrineTorApplication.getInstance().hasEnoughFreeSpace()) {
						NetworkManager.getInstance().stop();
						isStop = true;
					}
					
					FileUtils.deleteAll(tempDir);
					tempDir.delete();
					Log.d(tag, "Removed all cache from file system.");
					
					// mkdirs is retried every 100 ms until cacheDir exists, so the task moves on
					// only after the folder is back.
					while(!cacheDir.exists()) {
						boolean ret = cacheDir.mkdirs();
						if(ret) {
							break;
						} else {
							try{
								Thread.sleep(100);
							}catch (InterruptedException e) {
								Log.e(tag, "sleep 100 ms", e);
							}
						}
					}
					if(isStop){
						NetworkManager.getInstance().start();
					}
					
					// Free space is measured again once the old files are gone, which updates the
					// application flag.
					checkEnoughFreeSpace();
				} catch (Exception e) {
					Log.w(tag, "FileUtils.deleteAll", e);
				}
			}
		};
		if ( renamed ){
			singleThreadPool.add(runnable);
			Log.d(tag, "==========fullCachePurge===========>>>>>>>>>cacheDir.exists()="+cacheDir.exists());
		}
	}
	// 清除指定文件夹下的所有的文件资料
	public void fullDataPurge(final File filesDir){
		// Uses the same rename-then-delete steps as fullCachePurge but leaves the cache table and
		// the counter untouched.
		final File tempfilesDir = new File(filesDir.getAbsolutePath() + "_REMOVED_" + (int)(Math.random() * 100000));
		
		boolean filesRenamed = false;
		synchronized(this) {
			filesRenamed = filesDir.renameTo(tempfilesDir);
			if(filesRenamed){
				/* if there's some incidental, files folder should be created */
				if(!filesDir.exists()){
					filesDir.mkdirs();
				}
			}else{
				Log.e(tag, filesDir.getAbsolutePath() + " RENAMED to " + tempfilesDir.getAbsolutePath() + " files dir FAILED !!!");
			}
		}
		
		Runnable runnableDeleteFiles = new Runnable() {
			@Override
			public void run() {
				try {
					FileUtils.deleteAll(tempfilesDir);
					tempfilesDir.delete();
					
					Log.d(tag, "Removed all tempfilesDir from file system.");
				} catch (Exception e) {
					Log.w(tag, "FileUtils.deleteAll", e);
				}
			}
		};
		
		if ( filesRenamed ){ // 文件夹没有重命名成功的话,就不走下面的删除线程了
			singleThreadPool.add(runnableDeleteFiles);
		}

	}
	
	// 如果该文件夹不存在就创建文件夹, 否则删除其下的所有文件
	public void fullOldVersionDataPurge(final File filesDir){
		// Unlike fullDataPurge, the folder is not renamed, so the queued task clears it in place.
		synchronized(this) {
			if(!filesDir.exists()){
				filesDir.mkdirs();
				return ;
			}
		}
		Runnable runnableDeleteFiles = new Runnable() {
			@Override
			public void run() {
				try {
					FileUtils.deleteAllSubFiles(filesDir);
					
					Log.d(tag, "Removed all OldVersion filesDir from file system." + filesDir.getAbsolutePath());
				} catch (Exception e) {
					Log.w(tag, "FileUtils.deleteAll", e);
				}
			}
		};

		singleThreadPool.add(runnableDeleteFiles);
	}
	@Override
	public void onChanged(String key, Object newValue) {
		// newValue is the setting in GB. As in initialize, the new cap is limited by disk size.
		long newMaxCacheSize = Long.parseLong(newValue.toString()) * 1024 * 1024 * 1024;
		// An unchanged value does nothing. A new cap recomputes both thresholds and calls
		// cutCache, so lowering the cap can start a trim at once.
		if (maxCacheSize != newMaxCacheSize) {
			maxCacheSize = newMaxCacheSize;
			long realMaxSize = Math.min(diskSize, maxCacheSize);
			checkCacheSize = Math.round(realMaxSize * CHECK_RATE);
			limitCacheSize = Math.round(realMaxSize * LIMIT_RATE);
			cutCache();
		}
	}
	
	/**
	 * Returns early when the application already treats the SD card as unmounted, and marks it
	 * unmounted when the storage folder has vanished. Any exception is only logged.
	 */
	public synchronized void checkEnoughFreeSpace(){
		try {
			Log.d(tag, "-->>> checkEnoughFreeSpace start");
			if (!PrineTorApplication.getInstance().hasSDCardMounted()) {
				return;
			}
			File extStorageDir = getExternalStorageDir();
			boolean result = extStorageDir.exists();
			if (!result) {
				PrineTorApplication.getInstance().setSDCardMounted(false);
				return ;
			}
			String extStorage = extStorageDir.getAbsolutePath();
			StatFs localStatFs = new StatFs(extStorage);

			long blockSize = localStatFs.getBlockSize();
			@SuppressWarnings("deprecation")
			int freeBlocks = localStatFs.getFreeBlocks();
			// The int freeBlocks is promoted to long by blockSize, and the result must exceed 1
			// MiB for the flag to be true.
			long freeSize = freeBlocks*blockSize;
			Log.d(tag, "-->>> freeSize="+freeSize+",MINIMUM_SPACE="+MINIMUM_SPACE);
			PrineTorApplication.getInstance().setEnoughFreeSpace(freeSize > MINIMUM_SPACE);
		} catch (Exception e) {
			Log.e(tag, "checkEnoughFreeSpace", e);
		}
		
	}

}
