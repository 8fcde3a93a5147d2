/*
 * Keeps the total size of cached files, recorded in a SQLite Cache table, below a limit derived
 * from the configured maximum and the free space on the cache volume. The constructor loads the
 * stored maximum (500 MiB by default), opens the database, sums the recorded sizes into
 * sumCacheSize and measures the volume with StatFs. From these it derives checkCacheSize at 99%
 * and limitCacheSize at 80%. addCache raises the running total, and once the total reaches
 * checkCacheSize it starts a single background thread that deletes the oldest unlocked entries
 * until the total is at or below limitCacheSize. fullCachePurge moves the directory aside and
 * deletes it on another thread, and listener callbacks report changes, with any exceptions they
 * throw logged.
 */
package com.selrovik.common.base.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.StatFs;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selrovik.common.base.cache.model.Cache;
import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.database.DatabaseBean;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manage the cache file size. Provide cache add, delete, query, size cut, and all purge operations
 */
public class CacheSizeManager {
	private static final String tag = "CacheSizeManager";
	/**
	 * context file name for shared preferences
	 */
	public static final String CACHE_SIZE_PREFERENCES_FILE = CacheSizeManager.class.getPackage() + ".cache_size";
	public static final String CACHE_DB_NAME = CacheSizeManager.class.getName() + ".db";
	public static final int CACHE_DB_VERSION = 1;

	/**
	 * external listener for the cache changes callback
	 */
	public interface CacheSizeChangeListener {
		void onCacheSizeChanged( CacheSizeManager csm ) throws Exception;

		void onFinishedClearCache( CacheSizeManager csm ) throws Exception;

		void onSDCardMounted();

		void onNoSDCard();

		void onNotEnoughFreeSpace( CacheSizeManager csm ) throws Exception;
	}

	private static final String PREFERENCES_KEY_CACHE_SIZE = "cacheSize";

	/**
	 * Fractions of the effective maximum: with 500 MiB, trimming starts at 495 MiB and stops at
	 * 400 MiB.
	 */
	private static double CHECK_RATE = 0.99;
	private static double LIMIT_RATE = 0.8;

	protected long diskSize = 0;
	protected long freeSize;
	protected long availableSize;

	/**
	 * Running total in bytes, changed from the caller's thread and from the trimming thread. It
	 * follows the recorded fileSize values, not measured file lengths.
	 */
	public AtomicLong sumCacheSize = new AtomicLong( 0 );

	public CacheSizeChangeListener cacheSizeChangeListener = null;
	public Thread cutCacheThread = null;
	public Thread fullCachePurgeThread = null;

	private long checkCacheSize;

	private long limitCacheSize;

	private boolean enoughFree = true;

	private boolean sdCardMounted = true;

	/**
	 * True while a trimming thread runs. cutCache sets it with compareAndSet and the thread clears
	 * it in finally, so at most one trim runs at once.
	 */
	private final AtomicBoolean isDoCutCache = new AtomicBoolean( false );

	final Context context;

	public long maxCacheSize;

	private BroadcastReceiver mExternalStorageReceiver;

	final CacheDBAgent cacheDbAgent;

	final String rootCachePath;

	private SharedPreferences sharedPreferences;

	private SQLiteOpenHelper dbHelper;

	private File cacheDir;

	/**
	 * Opens the cache database, reads the stored max cache size and registers for storage state changes
	 * 
	 * @throws CacheException if the cache root path does not exist
	 */
	public CacheSizeManager( Context context, String dbName, int dbVersion, String rootCachePath ) throws CacheException {
		try {
			// Without a cache path there is no cache directory to manage.
			if( TextUtils.isEmpty( rootCachePath ) ) {
				throw new CacheException( CacheException.STATUS_CODE_NO_SDCARD, null );
			}
			cacheDir = new File( rootCachePath );
			sharedPreferences = context.getSharedPreferences( CACHE_SIZE_PREFERENCES_FILE, Context.MODE_PRIVATE );
			// Stored in bytes; 500L keeps the product in long arithmetic.
			this.maxCacheSize = sharedPreferences.getLong( PREFERENCES_KEY_CACHE_SIZE, 500L * 1024 * 1024 );

			dbHelper = new SQLiteOpenHelper( context, dbName, null, dbVersion ) {

				@Override
				public void onCreate( SQLiteDatabase db ) {
					String sql = "";
					try {
						sql = DatabaseBean.getCreateTableSQL( "Cache", Cache.CacheTable.COLUMES );
						if( db instanceof SQLiteDatabase ) {
							SQLiteInstrumentation.execSQL( db, sql );
						} else {
							db.execSQL( sql );
						}
					} catch( SQLException e ) {
						Log.e( tag, "dbHelper --> onCreate", e );
						// Rethrown after logging, so database creation fails instead of continuing
						// without the table.
						throw e;
					}
				}

				@Override
				public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {

				}
			};
			this.context = context;
			cacheDbAgent = new CacheDBAgent( dbHelper );
			// The running total starts from the SUM of recorded sizes, so files on disk that have
			// no record are not counted.
			sumCacheSize = new AtomicLong( cacheDbAgent.getSumCacheSize() );

			Log.i( tag, "3) maxCacheSize=" + maxCacheSize );
			this.rootCachePath = rootCachePath;

			File extStorageDir = new File( this.rootCachePath );
			boolean result = extStorageDir.exists();
			if( !result ) {
				// no sdcard
				throw new CacheException( CacheException.STATUS_CODE_NO_SDCARD, null );
			}

			refreshStorageState( this.rootCachePath );
			// Example: 300 MiB free and a 500 MiB maximum give 300 MiB, so checkCacheSize is 297
			// MiB and limitCacheSize is 240 MiB. If StatFs failed, freeSize is still 0, both
			// thresholds become 0, and every add starts a trim.
			long realMaxSize = Math.min( this.freeSize, this.maxCacheSize );
			this.checkCacheSize = Math.round( realMaxSize * CHECK_RATE );
			this.limitCacheSize = Math.round( realMaxSize * LIMIT_RATE );

			Log.i( tag, "4) checkCacheSize=" + this.checkCacheSize + "; limitCacheSize=" + this.limitCacheSize );
			// A non-positive stored maximum is replaced by limitCacheSize for later reads of
			// maxCacheSize; the thresholds already computed stay as they are.
			if( this.maxCacheSize <= 0 ) {
				this.maxCacheSize = this.limitCacheSize;
			}

			// The receiver only re-measures the volume. It does not recompute the thresholds or
			// change sdCardMounted.
			mExternalStorageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive( Context context, Intent intent ) {
					refreshStorageState( CacheSizeManager.this.rootCachePath );
				}
			};

			IntentFilter mountFilter = new IntentFilter( Intent.ACTION_MEDIA_MOUNTED );
			// Media broadcasts carry a file: URI, and a filter without a data scheme would not
			// match them.
			mountFilter.addDataScheme( "file" );
			context.registerReceiver( mExternalStorageReceiver, mountFilter );

			IntentFilter ejectFilter = new IntentFilter( Intent.ACTION_MEDIA_EJECT );
			ejectFilter.addDataScheme( "file" );
			context.registerReceiver( mExternalStorageReceiver, ejectFilter );

			IntentFilter removedFilter = new IntentFilter( Intent.ACTION_MEDIA_REMOVED );
			removedFilter.addDataScheme( "file" );
			context.registerReceiver( mExternalStorageReceiver, removedFilter );
		} catch( CacheException e ) {
			Log.e( tag, "CacheSizeManager", e );
			throw e;
		}
	}

	public CacheSizeManager( Context context, String rootCachePath ) throws CacheException {
		this( context, CACHE_DB_NAME, CACHE_DB_VERSION, rootCachePath );
	}

	public SQLiteDatabase getCacheDatabase() {
		return this.dbHelper.getWritableDatabase();
	}

	public boolean hasEnoughFreeSpace() {
		return this.enoughFree;
	}

	public boolean hasSDCardMounted() {
		return this.sdCardMounted;
	}

	/**
	 * set sdcard status<br>
	 * if sdcard is mounted, try to call {@link CacheSizeChangeListener#onSDCardMounted()}<br>
	 * else do nothing
	 */
	public void setSDCardMounted( boolean hasSDCard ) {
		this.sdCardMounted = hasSDCard;

		if( this.sdCardMounted && cacheSizeChangeListener != null ) {
			try {
				cacheSizeChangeListener.onSDCardMounted();
			} catch( Exception e ) {
				Log.e( tag, "setSDCardMounted -> onSDCardMounted", e );
			}
		}
	}

	public void setEnoughFreeSpace( boolean enoughFree ) {
		this.enoughFree = enoughFree;
	}

	public File getCacheDir() {
		return cacheDir;
	}

	public void refreshStorageState() {
		refreshStorageState( this.rootCachePath );
	}

	public void refreshStorageState( String rootPath ) {
		try {
			// Any failure, such as a path that no longer exists, is logged and leaves the previous
			// sizes in place.
			StatFs stat = new StatFs( rootPath );
			long blockSize = stat.getBlockSize();
			Log.i( tag, "blockSize=" + blockSize );
			int blockCount = stat.getBlockCount();
			int availableBlocks = stat.getAvailableBlocks();
			int freeBlocks = stat.getFreeBlocks();
			Log.i( tag, "1) blockCount=" + blockCount + "; availableBlocks=" + availableBlocks + "; freeBlocks=" + freeBlocks );

			// blockSize is a long, so each product is computed in long and large volumes do not
			// wrap.
			this.diskSize = blockCount * blockSize;
			this.availableSize = availableBlocks * blockSize;
			this.freeSize = freeBlocks * blockSize;
			Log.d( tag, "-->>> freeSize=" + freeSize );
		} catch( Exception e ) {
			Log.e( tag, "refreshStorageState error >> " + e.getMessage(), e );
		}
	}

	public long getSDCardSize() {
		// Measured only while diskSize is 0, using the volume from FileUtils rather than
		// rootCachePath. The (long) cast keeps, for example, 4096 * 1,000,000 blocks from
		// overflowing int.
		if( this.diskSize == 0 ) {
			try {
				StatFs sf = FileUtils.getSdcardStatFs();
				if( sf != null ) {
					int size = sf.getBlockSize();
					int blockCount = sf.getBlockCount();
					this.diskSize = (long) size * blockCount;
				}
			} catch( IllegalArgumentException e ) {
				Log.w( tag, "SD Card is not ready.", e );
			}
		}
		return this.diskSize;
	}

	/**
	 * Add one cache file
	 * 
	 * @param cache
	 */
	public void addCache( final Cache cache ) {

		// The total is raised before the insert and stays raised even if the insert throws
		// IllegalStateException.
		this.sumCacheSize.addAndGet( cache.fileSize );
		try {
			this.cacheDbAgent.insert( cache );
		} catch( IllegalStateException ex ) {
			Log.e( tag, "IllegalStateException - " + ex.toString() );
		}
		if( cacheSizeChangeListener != null ) {
			try {
				cacheSizeChangeListener.onCacheSizeChanged( this );
			} catch( Exception e ) {
				Log.e( tag, "addCache >> " + cache, e );
			}
		}
		// Any trimming runs on its own thread, so addCache returns before files are deleted.
		cutCache();
	}

	private void cutCache() {
		// Example: with checkCacheSize at 297 MiB, a total of 298 MiB starts a trim and 296 MiB
		// does not.
		long cacheSize = this.sumCacheSize.get();
		if( cacheSize >= this.checkCacheSize ) {
			// If a trim is already running, this call starts nothing. The running trim takes the
			// total from addAndGet, so sizes added meanwhile are still counted.
			if( this.isDoCutCache.compareAndSet( false, true ) ) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							doCutCache();
						} catch( Exception e ) {
							Log.e( tag, e.toString() );
						} finally {
							isDoCutCache.set( false );
						}
					}
				};

				this.cutCacheThread = new Thread( runnable );
				this.cutCacheThread.setName( "cutCache" );
				this.cutCacheThread.start();
			}
		}
	}

	private void doCutCache() {
		long cacheSize = this.sumCacheSize.get();
		Log.i( tag, ">>>>>>>>> doCutCache() sumCacheSize=" + cacheSize + ", limitCacheSize=" + this.limitCacheSize );
		// Each pass fetches up to 256 of the oldest unlocked records with no division filter. If
		// one batch does not bring the total down to limitCacheSize, the loop fetches the next.
		while( cacheSize > this.limitCacheSize ) {

			List<Cache> cacheList = this.cacheDbAgent.findCacheFilesByDivision();

			if( cacheList != null && cacheList.size() > 0 ) {

				for( Cache cache : cacheList ) {
					// Only the base name of cacheFileName is used, joined to the directory the
					// record reports under rootCachePath.
					File file = new File( cache.getFilePath( this.rootCachePath ), new File( cache.cacheFileName ).getName() );
					long len = 0;
					boolean result = false;
					if( file.exists() ) {
						len = file.length();
						result = file.delete();
						if( !result ) {
							Log.e( tag, "file exists, but delete failed for file-" + file.getAbsolutePath() );
						}
					} else {
						Log.i( tag, "deleted the file from cache table as the file is already deleted from sdcard- " + file.getAbsolutePath() );
					}
					// The record is removed whether or not the file existed or was deleted. The
					// total drops by the recorded size of every removed record.
					this.cacheDbAgent.delete( cache );

					cacheSize = this.sumCacheSize.addAndGet( -cache.fileSize );
					fireCacheSizeChangeListener();

					// Stops as soon as the limit is met, leaving the rest of the batch in place.
					if( cacheSize <= this.limitCacheSize ) {
						return;
					}
				}
			} else {
				// no records left: wipe the whole cache directory
				long len = FileUtils.sumSize( this.cacheDir );
				// Also reached when every remaining record is locked, since the query skips those.
				// The measured directory size, not a recorded one, is subtracted.
				FileUtils.deleteAll( this.cacheDir );
				this.sumCacheSize.addAndGet( -len );
				fireCacheSizeChangeListener();

				if( !this.cacheDir.exists() ) {
					this.cacheDir.mkdirs();
				}
				return;
			}
		}

	}

	/**
	 * change one cache's metadata(name, size) on cacheDB
	 * 
	 * @param cache
	 */
	public void updateCache( final Cache cache ) {
		// Unlike addCache, this method and the two below change only the table: sumCacheSize,
		// listeners and trimming are untouched.
		this.cacheDbAgent.update( cache );
	}

	/**
	 * insert fileCache into caches table
	 * 
	 * @param fileCache
	 */
	public void insertCache( final Cache fileCache ) {
		this.cacheDbAgent.insert( fileCache );
	}

	/**
	 * delete fileCache from caches table
	 * 
	 * @param fileCache
	 */
	public void deleteCache( final Cache fileCache ) {
		this.cacheDbAgent.delete( fileCache );
	}

	public void fullCachePurge() {

		if( this.cacheDir != null ) {
			// Renaming to a sibling with a random suffix from 0 to 99999 detaches the old files in
			// one step. An empty directory is then usable at once while the old one is deleted in
			// the background.
			final File tempDir = new File( this.cacheDir.getAbsolutePath() + "_REMOVED_" + (int) ( Math.random() * 100000 ) );
			boolean renamed;
			// clear cache db and refresh cacheSize for UI
			synchronized( CacheSizeManager.this ) {
				// Only this method synchronizes on the manager, so the block orders concurrent
				// purges with each other but not with addCache or trimming.
				renamed = this.cacheDir.renameTo( tempDir );
				if( renamed ) {
					Log.d( tag, "Removed all cache record from cache db." );
					if( !this.cacheDir.exists() ) {
						this.cacheDir.mkdirs();
					}

					// Called without divisions, so every row is deleted, locked ones included.
					this.cacheDbAgent.deleteAllCache();
					this.sumCacheSize.set( 0 );
					this.fireCacheSizeChangeListener();
				} else {
					Log.e( tag, this.cacheDir.getAbsolutePath() + " RENAMED to " + tempDir.getAbsolutePath() + " cache dir FAILED !!!" );
				}
			}

			Runnable runnable = new Runnable() {
				@Override
				public void run() {

					try {
						boolean isStop = false;
						// When enoughFree is false, onNotEnoughFreeSpace fires before deletion and
						// onFinishedClearCache after it; otherwise neither fires.
						if( !hasEnoughFreeSpace() ) {
							fireNotEnoughFreeSpaceListener();
							isStop = true;
						}
						FileUtils.deleteAll( tempDir );

						tempDir.delete();
						Log.d( tag, "Removed all cache from file system." );

						boolean ret = true;
						// Retries mkdirs every 100 ms until the cache directory exists.
						while( !cacheDir.exists() ) {
							ret = cacheDir.mkdirs();
							if( ret ) {
								break;
							}
							try {
								Thread.sleep( 100 );
							} catch( InterruptedException e ) {
								Log.e( tag, "sleep 100 ms", e );
							}
						}
						refreshStorageState( CacheSizeManager.this.rootCachePath );
						if( isStop ) {
							fireOnFinishedClearCacheListener();
						}
					} catch( Exception e ) {
						Log.w( tag, "FileUtils.deleteAll", e );
					}
				}
			};

			// If the rename failed, nothing has been cleared and no thread is started.
			if( renamed ) {
				this.fullCachePurgeThread = new Thread( runnable );
				this.fullCachePurgeThread.setName( "fullCachePurgeThread" );
				this.fullCachePurgeThread.start();
			}
		}
	}

	private void fireCacheSizeChangeListener() {
		if( cacheSizeChangeListener != null ) {
			try {
				cacheSizeChangeListener.onCacheSizeChanged( this );
			} catch( Exception e ) {
				Log.e( tag, "fireCacheSizeChangeListener", e );
			}
		}
	}

	private void fireNotEnoughFreeSpaceListener() {
		if( cacheSizeChangeListener != null ) {
			try {
				cacheSizeChangeListener.onNotEnoughFreeSpace( this );
			} catch( Exception e ) {
				Log.e( tag, "fireNotEnoughFreeSpaceListener", e );
			}
		}
	}

	private void fireOnFinishedClearCacheListener() {
		if( cacheSizeChangeListener != null ) {
			try {
				cacheSizeChangeListener.onFinishedClearCache( this );
			} catch( Exception e ) {
				Log.e( tag, "fireOnFinishedClearCacheListener", e );
			}
		}
	}

	public Cache getFileCache( String cacheFileName ) {
		// No division filter is passed, so any record with that name matches; the result is null
		// when none does.
		Cache fileCache = this.cacheDbAgent.findCacheByName( cacheFileName );
		return fileCache;
	}

	public long getFreeSpace() {
		return this.freeSize;
	}

	public void changeMaxCacheSize( long newValue ) {

		// Example: changing to 100 MiB saves it and sets checkCacheSize to 99 MiB and
		// limitCacheSize to 80 MiB. Unlike the constructor, this does not consider free space. A
		// trim starts at once if the total is already 99 MiB or more.
		if( this.maxCacheSize != newValue ) {
			this.maxCacheSize = newValue;
			save( PREFERENCES_KEY_CACHE_SIZE, this.maxCacheSize );

			this.checkCacheSize = Math.round( this.maxCacheSize * CHECK_RATE );
			this.limitCacheSize = Math.round( this.maxCacheSize * LIMIT_RATE );

			cutCache();
		}
	}

	/**
	 * Picks the editor method from the value's runtime type, removes the key for null and falls
	 * back to toString. commit writes synchronously, and its result is only logged.
	 */
	private void save( String key, Object value ) {
		try {
			SharedPreferences.Editor editor = this.sharedPreferences.edit();
			if( value == null ) {
				editor.remove( key );
			} else if( value instanceof Integer ) {
				editor.putInt( key, ( (Integer) value ).intValue() );
			} else if( value instanceof Long ) {
				editor.putLong( key, ( (Long) value ).longValue() );
			} else if( value instanceof Boolean ) {
				editor.putBoolean( key, ( (Boolean) value ).booleanValue() );
			} else if( value instanceof Float ) {
				editor.putFloat( key, ( (Float) value ).floatValue() );
			} else {
				editor.putString( key, value.toString() );
			}
			boolean result = editor.commit();
			if( !result ) {
				Log.e( tag, "save failed! key[" + key + "]=" + value );
			} else {
				Log.d( tag, "== save key=" + key + ", value=" + value );
			}
		} catch( Exception e ) {
			Log.e( tag, e.getMessage() );
		}
	}

}
