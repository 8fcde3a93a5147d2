/*
 * Downloads device-type icons from one server into the icon cache folder, one DeviceType per task,
 * through the hooks of AbstractTaskManager. doProcess asks IconAgent for a 96 by 96 icon at the
 * path CacheDirManager builds from the hashed type fields, and turns a false result into an
 * OrionException. After a success, the listener is told and the CacheSizeManager record is matched
 * to the file; once the retries run out, the listener gets onFailure. getCacheFile lets callers
 * reach an icon that is already on disk.
 */
package com.selrovik.common.core.download;

import com.selrovik.common.base.cache.CacheSizeManager;
import com.selrovik.common.base.cache.model.Cache;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.FileContentsAgent;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.base.orion.server.IconAgent;
import com.selrovik.common.base.taskqueue.AbstractTaskManager;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.DefaultWdHttpClient;

import java.io.File;

public class DownloadIconManager extends AbstractTaskManager<DeviceType> implements
		FileContentsAgent.OnFileCacheListenter {
	private static final String tag = "DownloadIconManager";

	public static final int SOCKET_TIMEOUT = 90000;
	public static final int  CONNECT_TIMEOUT = 90000;

	/**
	 * The single server that every icon request is sent to.
	 */
	public String serverAddress;
	public CacheDirManager cacheDirManager;
	public CacheSizeManager cacheSizeManager;
	public DownloadStatusChangeListener downloadStatusChangeListener;
	
	
	public DownloadIconManager(String serverAddress, CacheDirManager cacheDirManager, CacheSizeManager cacheSizeManager, DownloadStatusChangeListener downloadStatusChangeListener){
		this.serverAddress = serverAddress;
		this.cacheDirManager = cacheDirManager;
		this.cacheSizeManager = cacheSizeManager;
		this.downloadStatusChangeListener = downloadStatusChangeListener;
	}
	
	protected void initialize() {
	}
	
	protected boolean needIgnore(DeviceType task) {
		return false;
	}

	@Override
	protected boolean isRunTask() {
		// Tasks always run, with no online check, unlike the file manager.
		return true;
	}

	protected void onBeforeRun(DeviceType task) {
	}

	protected void doProcess(DeviceType task) throws OrionException {
		// Uses the same timeouts for every request, since there is no LAN or WAN choice here.
		DefaultWdHttpClient client = new DefaultWdHttpClient(CONNECT_TIMEOUT, SOCKET_TIMEOUT);
		String cachePath = cacheDirManager.getIconCacheFilePath(task);
		
		// The 96,96 arguments are the requested width and height.
		boolean isSuccess = IconAgent.getIcon(client, serverAddress, task , cachePath ,96,96);
		
		// A false result becomes an exception with code 0, so the task manager treats it as a
		// failed attempt.
		if (!isSuccess) {
			throw new OrionException(0);
		}
	}

	protected void onAfterRun(DeviceType task){	
	}
	
	protected boolean onException(DeviceType task, Exception ex){
		Log.e(tag, "onException", ex);
		return false;
	}
	
	/**
	 * With getRetryTimes returning 1, this is the only failure report the listener gets.
	 */
	protected void onOverRetryTimes(DeviceType task) {
		if(downloadStatusChangeListener != null){
			try {
				downloadStatusChangeListener.onFailure(task);
			} catch (Exception e) {
				Log.e(tag, "downloadStatusChangeListener.onFailure", e);
			}
		}
	}
	
	@Override
	protected void onTaskFailure(DeviceType task){
	}

	@Override
	protected void onInterrupt(DeviceType task){
	}	
	
	/**
	 * The listener is told first; if it throws, the exception is logged and the cache bookkeeping
	 * still runs.
	 */
	@Override
	protected void onTaskSuccess(DeviceType task){
		if(downloadStatusChangeListener != null){
			try {
				downloadStatusChangeListener.onSuccess(task);
			} catch (Exception e) {
				Log.e(tag, "downloadStatusChangeListener.onSuccess", e);
			}
		}
		
		String cacheFileName = CacheDirManager.getCacheFileName(task);
		Cache cache = cacheSizeManager.getFileCache(cacheFileName);
		String cachePath = cacheDirManager.getIconCacheFilePath(task);

		File cacheFile = new File(cachePath);
		if(cacheFile.exists()){
			if(cache == null){
				cache = new Cache();
				cache.cacheFileName  = CacheDirManager.getCacheFileName(task);
				cache.modifiedTime   = cacheFile.lastModified();
				cache.fileSize       = cacheFile.length();
				// The remote fields are zero because a DeviceType carries no remote date or size.
				cache.remoteModifiedTime = 0;
				cache.remoteFileSize = 0;
				cacheSizeManager.insertCache(cache);
			}else{
				cache.modifiedTime   = cacheFile.lastModified();
				cache.fileSize       = cacheFile.length();
				cache.remoteModifiedTime = 0;
				cache.remoteFileSize = 0;
				cacheSizeManager.updateCache(cache);
			}
		}else{
			if(cache != null){
				cacheSizeManager.deleteCache(cache);
			}
		}
	}
	
	@Override
	protected String getTaskThreadName() {
		return tag;
	}

	/**
	 * Uses the same three fields as getCacheFileName(DeviceType) but without the fixed tail, for
	 * example "t : v : n".
	 */
	protected String getTaskUUID(DeviceType task) {
		return task.technologyType + " : " + task.technologyVersion + " : " + task.typeName;
	}

	@Override
	protected boolean onAddRunningTask(DeviceType oldTask, DeviceType newTask){
		return oldTask.equals(newTask);
	}

	protected int getRetryTimes() {
		return 1;
	}

	protected int getTimeoutSeconds() {
		return SOCKET_TIMEOUT ;
	}

	@Override
	protected int getIntervalSeconds(){
		return 20;
	}

	protected int getThreadPriority() {
		return Thread.NORM_PRIORITY;
	}

	@Override
	public boolean isIterrupted(String filePath) {
		return false;
	}

	@Override
	public void onProgress(String filePath , long downloadedSize, long fileSize){
		
	}
	
	@Override
	public void onCached(String filePath , long cachedSize){
		
	}
	
	public static interface DownloadStatusChangeListener{
		public void onSuccess(DeviceType task) throws Exception;
		public void onFailure(DeviceType task) throws Exception;
	}
	
	/**
	 * Returns null when the icon is not on disk yet.
	 */
	public File getCacheFile(DeviceType task){
		String cachePath = cacheDirManager.getIconCacheFilePath(task);
		File cacheFile = new File(cachePath);
		if(!cacheFile.exists()){
			cacheFile = null;
		}
		return cacheFile;
	}

}
