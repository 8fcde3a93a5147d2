/*
 * Runs queued PhotoFile jobs against a remote device through the generic task queue: each job
 * deletes a file, renames it, or downloads it into a local cache path, either as a thumbnail or as
 * the original file. doProcess makes the remote call. The queue's hooks then delete partial cache
 * files, report failures to the listener, and register decodable downloads with the cache size
 * manager. Successful tasks that are not reported at once go onto downloadedTaskStack. A separate
 * notify thread, started and stopped with the queue, drains that stack in batches into the
 * listener's onSuccess. The HTTP client and the concurrency limit are fixed once, in the
 * constructor.
 */
package com.selrovik.common.core.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.selrovik.common.base.cache.CacheSizeManager;
import com.selrovik.common.base.cache.model.Cache;
import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.FileAgent;
import com.selrovik.common.base.orion.device.FileContentsAgent;
import com.selrovik.common.base.orion.device.FileContentsAgent.OnFileCacheListenter;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.WdFile;
import com.selrovik.common.base.orion.server.RedirectAgent;
import com.selrovik.common.base.taskqueue.AbstractTaskManager;
import com.selrovik.common.core.device.DeviceManager;
import com.selrovik.common.core.device.DeviceWanLanState;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.core.miocrawlerdb.PhotoFile.ActionType;
import com.selrovik.common.core.notify.GlobalNotifyManager;
import com.selrovik.common.utils.BitmapUtil;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.PooledHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DownloadImageTaskManager extends AbstractTaskManager<PhotoFile>
{
    /**
     * Used as the log tag, as the queue's task thread name, and as the prefix of the notify
     * thread's name.
     */
    private static final String tag = "DownloadImageTaskManager";

    /**
     * Completed tasks waiting for batch notification. onTaskSuccess adds to it from worker threads
     * and notifyTaskRunnable drains it. Both do so while synchronized on this list, which is also
     * the monitor for their wait and notifyAll.
     */
    private final LinkedList<PhotoFile> downloadedTaskStack = new LinkedList<PhotoFile>();

    /**
     * Its isLan() flag is passed when the HTTP client is created and on every agent call.
     */
    final DeviceWanLanState wanLanState;

    final Device device;

    public CacheDirManager cacheDirManager;

    public CacheSizeManager cacheSizeManager;

    public DownloadImageStatusChangeListener statusChangeListener;

    public GlobalNotifyManager globalNotifyManager;
    
    
    /**
     * Chosen once in the constructor and shared by every task this manager runs at the same time.
     */
    WdHttpClient httpClient;
    
    public Context context;

    private int minConcurrentDownloadTaskCountDefine = 2;

    /**
     * Overwritten in the constructor; the value 2 only matters before that.
     */
    private int maxConcurrentDownloadTaskCountDefine = 2;
    
    public DeviceManager deviceManager;

    /**
     * Picks the concurrency limit from the device and the platform version, then builds the
     * matching HTTP client.
     */
    public DownloadImageTaskManager( Context context,
                                     DeviceWanLanState wanLanState,
                                     Device device,
                                     CacheDirManager cacheDirManager,
                                     CacheSizeManager cacheSizeManager,
                                     DownloadImageStatusChangeListener statusChangeListener,
                                     GlobalNotifyManager globalNotifyManager,
                                     DeviceManager deviceManager )
    {
        super();
        this.wanLanState = wanLanState;
        this.device = device;

        this.cacheDirManager = cacheDirManager;
        this.cacheSizeManager = cacheSizeManager;
        this.statusChangeListener = statusChangeListener;
        this.context = context;
        this.globalNotifyManager = globalNotifyManager;

        // Define concurrentTaskCount
        if ( device != null && device.hasMediaStatus() ) {
            // A device with media status is held to the minimum of 2 parallel downloads. Otherwise
            // the limit grows with the SDK level; for example, SDK 15 falls into the ">= 14"
            // branch and gets 6.
            maxConcurrentDownloadTaskCountDefine = minConcurrentDownloadTaskCountDefine;
        }
        else {
            if ( Build.VERSION.SDK_INT >= 16 ) {
                maxConcurrentDownloadTaskCountDefine = 8;
            }
            else if ( Build.VERSION.SDK_INT >= 14 ) {
                maxConcurrentDownloadTaskCountDefine = 6;
            }
            else if ( Build.VERSION.SDK_INT >= 11 ) {
                maxConcurrentDownloadTaskCountDefine = 5;
            }
            else {
                maxConcurrentDownloadTaskCountDefine = 4;
            }
        }

        // With a count of one, the shared default client is used as is. Otherwise the pooled
        // wrapper is sized to the limit.
        if ( maxConcurrentDownloadTaskCountDefine == 1 ) {
            httpClient = DefaultWdHttpClient.getHttpClient( device, wanLanState.isLan() );
        }
        else {
            // Must come before the client is built, because the pool size is read back through
            // getMaxConcurrentTaskCount.
            setMaxConcurrentTaskCount( maxConcurrentDownloadTaskCountDefine );

            // Pooled client sized to the number of concurrent tasks
            httpClient = new PooledHttpClient( (DefaultWdHttpClient)DefaultWdHttpClient.getHttpClient( device,
                                                                                                      wanLanState.isLan() ),
                                               this.getMaxConcurrentTaskCount() );
        }
        
        this.deviceManager = deviceManager;

        Log.d( tag,
               "New DownloadImageTaskManager() MaxConcurrentTaskCount = " + getMaxConcurrentTaskCount()
                       + ", >> httpClient === > " + httpClient );

    }

    @Override
    protected void initialize()
    {

    }

    @Override
    protected boolean isRunTask()
    {
        // The queue runs tasks only while NetworkDetect reports a usable network for the stored
        // context.
        return NetworkDetect.isNetworkOk( context );
    }

    @Override
    protected boolean needIgnore( PhotoFile task )
    {
        // Every task is accepted; none is filtered out here.
        return false;
    }

    @Override
    protected boolean onAddRunningTask( PhotoFile task, PhotoFile runningTask )
    {
        // Returns false for every pair of new and running task.
        return false;
    }

    @Override
    protected void onBeforeRun( PhotoFile task )
    {
    }

    @Override
    protected void doProcess( PhotoFile task ) throws OrionException
    {
        // The cache path is filled in lazily from cacheDirManager, so every action reaches the
        // branches below with a path set.
        if ( TextUtils.isEmpty( task.getCachePath() ) ) {
            task.setCachePath( cacheDirManager.getCacheImagePath( device, task ) );
        }

        // The remote path is the device type's root path joined directly to the task's virtual
        // path.
        String fullPath = device.deviceType.getMiocrawlerRootPath() + task.getVirtualPath();

        // A delete needs only the full path; no local file is touched here.
        if ( task.actionType == ActionType.DELETE ) {
            Log.d( tag, "delete image of " + fullPath );
            FileAgent.deleteFile( httpClient, device, wanLanState.isLan(), fullPath );
        }
        else if ( task.actionType == ActionType.RENAME ) {
            // A rename is sent as the parent directory plus the old and new names. If the parent
            // comes back as "/r/a", it becomes "/r/a/" so the directory always ends in a slash.
            fullPath = PhotoFile.toParent( fullPath );
            if (fullPath.lastIndexOf("/") != fullPath.length() -1){
            	fullPath = fullPath + "/";
            }
            Log.d( tag,
                   "rename image of " + fullPath + ", from: " + task.getName() + ", to: " + task.getNewName() );

            // Clearing the cache path leaves the renamed task with no local file reference.
            task.setCachePath( null );

            FileAgent.renameFile( httpClient, device, wanLanState.isLan(), fullPath, task.getName(),
                                  task.getNewName(), -1L );
        }
        else {
            // Any transcode other than "original" is requested as a thumbnail. The thumbnail is
            // written straight to the cache path, with that transcode passed through.
            if ( !StringUtils.isEquals( task.getTranscode(), "original" ) ) {
                Log.d( tag, "download thumbnail image of " + fullPath );

                FileContentsAgent.getImageThumbnail( httpClient, device, wanLanState.isLan(), fullPath,
                                                     task.getCachePath(), task.getTranscode(), null );
            }
            else {
                Log.d( tag, "download original image of " + fullPath );

                // The server's metadata is fetched first so that the modified date and size can be
                // compared with the local cache.
                WdFile wdfile = FileAgent.getFile( httpClient, device, wanLanState.isLan(), fullPath );
                final File cacheFile = new File( task.getCachePath() );
                // 本地有缓存直接返回.
                if ( task.lastModifyTime == wdfile.modifiedDate ) {
                    // Equal date and equal length mean the cached copy is complete, so no transfer
                    // is made.
                    if ( cacheFile.length() == wdfile.size ) {
                        return;
                    }
                    else if ( cacheFile.length() > wdfile.size ) { // 数据中转大于服务器图片源，证明是临时数据，直接删除
                        // A shorter cache file with the same date is kept, so the download resumes
                        // from its length. For example, with 200000 of 500000 bytes on disk,
                        // readedSize becomes 200000.
                        cacheFile.delete();
                    }
                }
                else { // 服务器日期和本地缓存日期不相等，删除本地cache
                    if ( cacheFile.exists() ) {
                        cacheFile.delete();
                    }
                }

                // Read after any deletion above; File.length() gives 0 for a missing file, so a
                // deleted or absent cache starts the transfer at offset 0.
                final long readedSize = cacheFile.length();
                final long totalSize = wdfile.size;

                FileContentsAgent.getFileContents( httpClient, device, wanLanState.isLan(), fullPath,
                                                   task.getCachePath(), readedSize, totalSize,
                                                   new OnFileCacheListenter()
                                                   {

                                                       @Override
                                                       public void onProgress( String fullPath, long readedSize,
                                                                               long totalSize )
                                                       {
                                                           // Exceptions from the listener are caught here so
                                                           // that progress reporting cannot abort the transfer.
                                                           if ( statusChangeListener != null ) {
                                                               try {
                                                                   statusChangeListener.onProgress( fullPath,
                                                                                                    readedSize,
                                                                                                    totalSize );
                                                               }
                                                               catch ( Exception e ) {
                                                                   Log.e( tag, "statusChangeListener -> onProgress",
                                                                          e );
                                                               }
                                                           }
                                                       }

                                                       @Override
                                                       public void onCached( String fullPath, long loadedLength )
                                                       {
                                                       }

                                                       @Override
                                                       public boolean isIterrupted( String fullPath )
                                                       {
                                                           // Polled by the agent during the transfer. A stop
                                                           // request recorded under this task's getTaskUUID key
                                                           // is consumed by removing it, so it applies only
                                                           // once.
                                                           if ( stopDownloadingTaskStack != null
                                                                   && stopDownloadingTaskStack.containsKey( getTaskUUID( task ) ) ) {
                                                               stopDownloadingTaskStack.remove( getTaskUUID( task ) );

                                                               try {
                                                                   if ( task != null
                                                                           && task.actionType == ActionType.DOWNLOAD
                                                                           && StringUtils.isEquals( task.getTranscode(),
                                                                                                    "original" ) ) {
                                                                       // For an original download that is stopped, the
                                                                       // partial file is deleted and the cache path
                                                                       // cleared, so the next attempt does not resume from
                                                                       // it.
                                                                       File f = new File( task.getCachePath() );
                                                                       task.setCachePath( null );
                                                                       if ( f.exists() ) {
                                                                           f.delete();
                                                                           Log.d( tag,
                                                                                  "cancelled download original image "
                                                                                          + fullPath
                                                                                          + ", delete existed cache file..."
                                                                                          + f.getAbsolutePath() );
                                                                       }
                                                                   }
                                                               }
                                                               catch ( Exception e ) {
                                                                   Log.w( tag, e.getMessage(), e );
                                                               }

                                                               // Reports the stop even if the cleanup above threw.
                                                               return true;
                                                           }

                                                           return false;
                                                       }
                                                   } );

            }
        }

    }

    @Override
    protected void onAfterRun( PhotoFile task )
    {

    }

    @Override
    protected boolean onException( PhotoFile task, Exception e )
    {
        // The return value tells the queue whether the exception is terminal. It becomes true only
        // in the branches below.
        boolean isTerminalException = false;

        // On any exception, a download's cache file is deleted, so a later attempt at an original
        // download finds no file and starts with readedSize 0.
        if ( task != null && StringUtils.isNotEmpty( task.getCachePath() )
                && task.actionType == ActionType.DOWNLOAD ) {
            try {
                File f = new File( task.getCachePath() );
                if ( f.exists() ) {
                    f.delete();
                    Log.d( tag, "onException >> delete existed cache file..." + task.getCachePath() );
                }
            }
            catch ( Exception e1 ) {
                Log.e( tag, e1.getMessage(), e1 );
            }
        }

        if ( e instanceof OrionException ) {
            OrionException e1 = (OrionException)e;
            // Status 401 and 404 are terminal. On 401, the device info is also refreshed and the
            // device logged in again before the failure is reported.
            if ( e1.getStatusCode() == 401 || e1.getStatusCode() == 404 ) {
                isTerminalException = true;

                try {
                	
                	
                	if ( e1.getStatusCode() == 401 ) {
                        try {
                        	RedirectAgent.refreshDeviceInfo( httpClient, device );
                            deviceManager.loginDevice( httpClient, device, wanLanState.isLan() );
                        }
                        catch ( OrionException orionE1 ) {

                            // If the re-login itself fails and the device has a domain address, a
                            // global message is shown and clearTasks empties the queue.
                            if ( e1.getStatusCode() == 401 && !StringUtils.isEmpty( device.domainAddress ) ) {
                                if ( globalNotifyManager != null ) {
                                	globalNotifyManager.showOrion401Message( device, orionE1.getStatusErrorCompCode() );
                                }
                                clearTasks();
                            }
                            
                        }
                    }
                	
                    // The listener hears the failure for both 401 and 404, whatever the outcome of
                    // the re-login attempt.
                    if ( statusChangeListener != null ) {
                        statusChangeListener.onFailure( task, e1.getDescription() );
                    }
                }
                catch ( Exception e2 ) {
                    Log.e( tag, "onFailure", e );
                }
            }
            else if ( ( e1.getStatusCode() == 403 && task != null && task.actionType == ActionType.RENAME )
                    || task.actionType == ActionType.DELETE ) {
                try {
                    if ( statusChangeListener != null ) {
                        statusChangeListener.onFailure( task, e1.getMessage() );
                    }
                    isTerminalException = true;
                }
                catch ( Exception e2 ) {
                    Log.e( tag, "onFailure", e );
                }
            }
        }

        // Non-Orion exceptions, and Orion statuses not matched above, return false.
        return isTerminalException;
    }

    @Override
    protected void onOverRetryTimes( PhotoFile task )
    {
        try {
            if ( statusChangeListener != null ) {
                // The failure summary is the description of a fixed OrionException code.
                statusChangeListener.onFailure( task, new OrionException( 900 ).getDescription() );
            }
        }
        catch ( Exception e ) {
            Log.e( tag, "onOverRetryTimes", e );
        }
    }

    @Override
    protected void onTaskFailure( PhotoFile task )
    {
        try {
        	if ( task != null && task.actionType == ActionType.DOWNLOAD ) {
                // The path is recomputed from cacheDirManager instead of being read from the task.
                // This way the file is found even after isIterrupted or a rename has cleared the
                // task's cache path.
                String cacheFileDir = cacheDirManager.getCacheImagePath( device, task );
                File cacheFile = new File( cacheFileDir );
                if ( cacheFile.exists() ) {
                    cacheFile.delete();
                }
            }
        	
            if ( statusChangeListener != null ) {
                // The listener gets the description of a fixed OrionException code as the failure
                // summary.
                statusChangeListener.onFailure( task, new OrionException( 0 ).getDescription() );
            }
        }
        catch ( Exception e ) {
            Log.e( tag, "onTaskFailure", e );
        }

    }

    @Override
    protected void onInterrupt( PhotoFile photoFile )
    {

    }

    @Override
    protected void onTaskSuccess( PhotoFile task )
    {
        try {
            // Only downloads whose cache file exists go through decode checking, cache
            // registration and direct notification. Every other case falls through to the stack
            // below.
            if ( task != null && task.actionType == ActionType.DOWNLOAD ) {
                String cachePath = cacheDirManager.getCacheImagePath( device, task );
                File cacheFile = new File( cachePath );
                if ( cacheFile.exists() ) {
                    // Make sure the cached file can be decoded as an image
                    Bitmap testBitmap = null;
                    try {
                        // For this one transcode value, checkAndRotateImage is tried first. A null
                        // result falls back to a scaled open with the arguments 10 and 10.
                        if ( "i1024s1".equals( task.getTranscode() ) ) {
                            testBitmap = BitmapUtil.checkAndRotateImage( cachePath, null );
                        }
                        if ( testBitmap == null ) {
                            testBitmap = BitmapUtil.openBitmapByScale( cacheFile, 10, 10 );
                        }
                    }
                    catch ( Exception e ) {
                        Log.w( tag, "open bitmap failure -> " + task.getVirtualPath() );
                        if ( testBitmap != null ) {
                            testBitmap.recycle();
                            testBitmap = null;
                        }
                    }
                    finally {
                        try {
                            // The finally block runs after both success and exception. An
                            // undecodable file is deleted, and the return skips cache registration
                            // and the stack, so no success is reported for it.
                            if ( testBitmap == null ) {
                                Log.w( tag, "onTaskSuccess >> can not generate bitmap with task: " + task );
                                cacheFile.delete();
                                return;
                            }
                            if ( !testBitmap.isRecycled() ) {
                                testBitmap.recycle();
                            }
                        }
                        catch ( Exception e ) {
                            Log.e( tag, e.getMessage(), e );
                        }

                        // The cache root is matched against the file's absolute path by substring.
                        // Only when it matches are the directory names between them recorded as
                        // divisions.
                        String rootPath = cacheDirManager.mCacheDir;
                        File rootPathFile = new File( rootPath );
                        Cache cache = new Cache();
                        if ( cacheFile.getAbsolutePath().indexOf( rootPath ) >= 0 ) {
                            // Collect the directory names between the cache root and the file, deepest first
                            ArrayList<String> divisionList = new ArrayList<String>();
                            // Walks up from the file's parent until it reaches the root path,
                            // collecting directory names from deepest to highest.
                            for ( File divisionPathFile = cacheFile.getParentFile(); !StringUtils.isEquals( rootPathFile.getAbsolutePath(),
                                                                                                            divisionPathFile.getAbsolutePath() ); divisionPathFile = divisionPathFile.getParentFile() ) {
                                divisionList.add( divisionPathFile.getName() );
                            }

                            // Top three levels below the root become the cache divisions
                            int index = 1;
                            // Reverse order maps the first three levels below the root to
                            // division1 through division3. For the file /c/a/b/d/e/f.jpg under
                            // root /c, the list is [e, d, b, a], giving a, b, d; e is dropped.
                            for ( int i = divisionList.size() - 1; i >= 0; i-- ) {
                                switch ( index ) {
                                    case 1:
                                        cache.division1 = divisionList.get( i );
                                        break;
                                    case 2:
                                        cache.division2 = divisionList.get( i );
                                        break;
                                    case 3:
                                        cache.division3 = divisionList.get( i );
                                        break;
                                    default:
                                        break;
                                }
                                index++;
                            }
                        }
                        cache.cacheFileName = cacheFile.getAbsolutePath();
                        cache.fileSize = cacheFile.length();
                        cache.modifiedTime = cacheFile.lastModified();
                        // Records the full path, size and last-modified time with the cache size
                        // manager before success is reported.
                        cacheSizeManager.addCache( cache );

                        // With a listener set, a download is reported at once as a one-element
                        // list, and the return keeps it off the batch stack.
                        if ( statusChangeListener != null ) {
                            List<PhotoFile> tasks = new ArrayList<PhotoFile>();
                            tasks.add( task );
                            Log.d( tag, "[" + Thread.currentThread().getId() + "] down task and notify directly -> "
                                    + task );
                            statusChangeListener.onSuccess( tasks );
                            return;
                        }
                    }
                }
            }

            // Reached for non-download tasks, for downloads without a listener, and for downloads
            // whose cache file is missing.
            synchronized ( downloadedTaskStack ) {
                downloadedTaskStack.addLast( task );
                // With maxNotificationLimitation at 0, every add makes the size at least 1, so
                // each add wakes the notify thread.
                if ( downloadedTaskStack.size() > maxNotificationLimitation ) {
                    downloadedTaskStack.notifyAll();
                }
            }
            Log.d( tag, "[" + Thread.currentThread().getId() + "] down task -> " + task );
        }
        catch ( Exception e ) {
            // The exception is only logged, so the task is never reported as successful.
            Log.w( tag, "check cache File failure -> " + task.getVirtualPath() );
        }
    }

    /**
     * Created in start() and interrupted and dropped in stop().
     */
    private Thread notifyTaskThread;

    @Override
    protected String getTaskThreadName()
    {
        return tag;
    }

    @Override
    protected String getTaskUUID( PhotoFile task )
    {
        // MD5 of "transcode_virtualPath_actionType". The same path with a different transcode or
        // action is therefore a separate task, and the same key is used for stop requests in
        // isIterrupted.
        return StringUtils.getMD5HashCode( task.getTranscode() + "_" + task.getVirtualPath() + "_"
                + task.actionType );
    }

    /**
     * Retry count, timeout and interval are values that AbstractTaskManager asks this subclass
     * for.
     */
    @Override
    protected int getRetryTimes()
    {
        return 3;
    }

    @Override
    protected int getTimeoutSeconds()
    {
        return 120;
    }

    @Override
    protected int getIntervalSeconds()
    {
        return 20;
    }

    @Override
    protected int getThreadPriority()
    {
        // Also applied by notifyTaskRunnable at the start of each loop.
        return Thread.MIN_PRIORITY;
    }

    /**
     * Linear scan using PhotoFile.equals; it returns true on the first match.
     */
    public boolean isExistInTaskStack( PhotoFile item )
    {
        boolean flag = false;

        for ( int i = 0; i < downloadedTaskStack.size(); i++ ) {
            PhotoFile ph = downloadedTaskStack.get( i );
            if ( ph.equals( item ) ) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * Size threshold above which onTaskSuccess wakes the notify thread.
     */
    private int maxNotificationLimitation = 0;

    /**
     * Consumer loop that turns queued successes into onSuccess batches. It keeps going until the
     * thread is interrupted or the inherited ifRun flag is false.
     */
    private Runnable notifyTaskRunnable = new Runnable()
    {

        @Override
        public void run()
        {

            try {
                while ( !Thread.currentThread().isInterrupted() && ifRun.get() ) {

                    try {
                        android.os.Process.setThreadPriority( getThreadPriority() );
                    }
                    catch ( Exception e ) {
                        Log.w( tag, e.getMessage() );
                    }

                    List<PhotoFile> tasks = new ArrayList<PhotoFile>();

                    // 获取已经下载完成的Task以作通知,在超过数量后或每次循环尾置唤醒线程进行反映
                    synchronized ( downloadedTaskStack ) {

                        if ( !Thread.currentThread().isInterrupted() && ifRun.get() ) {

                            // Waits at most 3 seconds per round while the stack is empty, then
                            // rechecks the stop conditions. A stop is therefore noticed even when
                            // no notifyAll arrives.
                            while ( downloadedTaskStack.isEmpty() ) {
                                try {
                                    downloadedTaskStack.wait( 3 * 1000 );

                                    if ( downloadedTaskStack.isEmpty() ) {
                                        continue;
                                    }

                                } // 阻塞防止CPU空循环
                                catch ( InterruptedException e ) {
                                    Log.w( tag, " Interrupted the wait for empty task" );
                                }
                                if ( Thread.currentThread().isInterrupted() || !ifRun.get() ) {
                                    return;
                                }
                            }

                            // Drains every queued task in insertion order while holding the lock,
                            // so each batch has the tasks that arrived before the wake-up.
                            while ( !downloadedTaskStack.isEmpty() ) {
                                try {
                                    PhotoFile task = downloadedTaskStack.removeFirst();
                                    tasks.add( task );
                                }
                                catch ( Exception e ) {
                                    Log.w( tag, " Interrupted the wait for empty task" );
                                }
                                if ( Thread.currentThread().isInterrupted() || !ifRun.get() ) {
                                    return;
                                }
                            }

                            // onSuccess runs while the lock is still held, so worker threads in
                            // onTaskSuccess block until the listener returns.
                            if ( tasks.size() > 0 ) {
                                try {
                                    Log.d( tag, "toBatchNotify >> tasks.size =" + tasks.size()
                                            + ", statusChangeListener =" + statusChangeListener );

                                    if ( statusChangeListener != null ) {
                                        statusChangeListener.onSuccess( tasks );
                                    }
                                }
                                catch ( Exception e ) {
                                    Log.d( tag, "onTaskSuccess >> batch notify successful tasks error."
                                            + e.getMessage(), e );
                                }
                            }
                        }
                    }
                }
            }
            catch ( IllegalArgumentException e ) {
                // Any exception escaping the loop ends the thread; the next start() call will see
                // it dead and create a new one.
                Log.e( tag, "task thread", e );
            }
            catch ( SecurityException e ) {
                Log.e( tag, "task thread", e );
            }
            catch ( Exception e ) {
                Log.e( tag, "task thread", e );
            }
            finally {
                Log.i( tag, "stop...." + Thread.currentThread().toString() );
            }

        }
    };

    @Override
    public synchronized void start( String uuid )
    {
        // The queue is started first. A new notify thread is created only when none exists, or
        // when the old one is interrupted or no longer alive, so repeated starts do not stack
        // threads.
        super.start( uuid );

        if ( notifyTaskThread == null || notifyTaskThread.isInterrupted() || !notifyTaskThread.isAlive() ) {
            notifyTaskThread = new Thread( notifyTaskRunnable );
            notifyTaskThread.setName( tag + "--> notifyTaskThread : " + uuid );
            notifyTaskThread.start();

            Log.i( tag, "start download image thread --> " + notifyTaskThread.toString() );
        }
    }

    @Override
    public synchronized void stop()
    {
        // After the queue stops, the notify thread is interrupted and the reference cleared, so
        // the next start() always creates a fresh thread.
        super.stop();

        if ( notifyTaskThread != null ) {
            Log.d( tag, "interrupt " + notifyTaskThread.toString() );
            notifyTaskThread.interrupt();
            notifyTaskThread = null;
        }
    }

    /**
     * onFailure and onSuccess may throw. Every call site in this manager catches the exception and
     * logs it.
     */
    public interface DownloadImageStatusChangeListener
    {

        void onFailure( PhotoFile file, String summary ) throws Exception;

        void onSuccess( List<PhotoFile> files ) throws Exception;

        void onProgress( String fullPath, long readedSize, long totalSize );
    }

    /**
     * The WAN constants are three times the LAN ones: 90000 against 30000.
     */
    public final static int CONNECT_TIMEOUT = 90000;

    public final static int SOCKET_TIMEOUT = 90000;

    public final static int LAN_CONNECT_TIMEOUT = 30000;

    public final static int LAN_SOCKET_TIMEOUT = 30000;
}
