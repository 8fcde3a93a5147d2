/*
 * Downloads one device's remote files into the local cache, one WdFile per task, by overriding the
 * hooks of AbstractTaskManager. doProcess picks LAN or WAN timeouts, finds how many bytes of the
 * file are already on disk and hands the transfer to FileContentsAgent, with this object as its
 * progress listener. After a success, onTaskSuccess makes the CacheSizeManager record match the
 * file on disk. Progress is passed on to DownloadStatusChangeListener together with the device.
 */
package com.selrovik.common.core.download;

import com.selrovik.common.base.cache.CacheSizeManager;
import com.selrovik.common.base.cache.model.Cache;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.FileContentsAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.WdFile;
import com.selrovik.common.base.taskqueue.AbstractTaskManager;
import com.selrovik.common.core.device.DeviceWanLanState;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.DefaultWdHttpClient;

import java.io.File;

public class DownloadFileManager extends AbstractTaskManager<WdFile> implements FileContentsAgent.OnFileCacheListenter {
	private static final String tag = "DownloadFileManager";

	public static final int SOCKET_TIMEOUT = 90000;
	public static final int  CONNECT_TIMEOUT = 90000;

	/**
	 * The LAN timeouts are a third of the WAN ones.
	 */
	public static final int  LAN_SOCKET_TIMEOUT = 30 * 1000;
	public static final int  LAN_CONNECT_TIMEOUT = 30 * 1000;

	public CacheDirManager cacheDirManager;
	public CacheSizeManager cacheSizeManager;
	public DownloadStatusChangeListener downloadStatusChangeListener;
	/**
	 * Fixed for the life of the manager; every cache path is built under this device's UUID.
	 */
	final DeviceWanLanState wanLanState;
	final Device device;

	public DownloadFileManager(DeviceWanLanState wanLanState, Device device,
							   CacheDirManager cacheDirManager, CacheSizeManager cacheSizeManager,
							   DownloadStatusChangeListener downloadStatusChangeListener) {
		this.wanLanState = wanLanState;
		this.device = device;
		this.cacheDirManager = cacheDirManager;
		this.cacheSizeManager = cacheSizeManager;
		this.downloadStatusChangeListener = downloadStatusChangeListener;
	}

	/**
	 * Creates the device folder that getCacheFilePath points into.
	 */
	protected void initialize() {
		cacheDirManager.createSubCacheDir(device.getUUID()) ;
	}

	protected boolean needIgnore(WdFile task) {
		return false;
	}

	@Override
	protected boolean isRunTask() {
		// Tasks run only while the device is online.
		return wanLanState.isOnLine();
	}

	protected void onBeforeRun(WdFile task) {
	}

	protected void doProcess(WdFile task) throws OrionException {
		DefaultWdHttpClient client = null;
		// The LAN flag is read twice, here and in the getFileContents call, so a change in between
		// can mismatch the timeouts and the route.
		if(wanLanState.isLan()){
			client = new DefaultWdHttpClient(LAN_CONNECT_TIMEOUT, LAN_SOCKET_TIMEOUT);
		}else{
			client = new DefaultWdHttpClient(CONNECT_TIMEOUT, SOCKET_TIMEOUT);
		}
		String cachePath = cacheDirManager.getCacheFilePath(device, task);

		File cacheFile = new File(cachePath);
		// The bytes already on disk go to FileContentsAgent with the expected total; for example,
		// 4096 bytes present of a 10000-byte file passes 4096 and 10000.
		long cachedSize = 0l;
		if (cacheFile.exists()) {
			cachedSize = cacheFile.length();
		}
		try {
			FileContentsAgent.getFileContents(client, device, wanLanState.isLan(), task.fullPath,
					cachePath, cachedSize, task.size, this);
		} catch (OrionException oe) {
			// Logged and thrown on, so the task manager retries the task or reports its failure.
			Log.e(tag, "", oe);
			throw oe;
		}
	}

	protected void onAfterRun(WdFile task) {

	}

	/**
	 * Logs every exception and returns false for each one.
	 */
	protected boolean onException(WdFile task, Exception ex) {
		Log.e(tag, "onException", ex);
		return false;
	}
	protected void onOverRetryTimes(WdFile task) {

	}

	@Override
	protected void onTaskFailure(WdFile task){
		Cache cache = new Cache();
		cache.cacheFileName  = CacheDirManager.getCacheFileName(task);
		cache.modifiedTime   = System.currentTimeMillis();
		cache.fileSize       = task.size;
		cache.remoteModifiedTime = task.modifiedDate;
		cache.remoteFileSize = task.size;
	}

	@Override
	protected void onInterrupt(WdFile task){

	}

	/**
	 * The record is matched to disk: it is inserted or updated with the local time and size and
	 * the remote date and size, or deleted when the file is missing.
	 */
	@Override
	protected void onTaskSuccess(WdFile task){
		String cacheFileName = CacheDirManager.getCacheFileName(task);
		Cache cache = cacheSizeManager.getFileCache(cacheFileName);
		String cachePath = cacheDirManager.getCacheFilePath(device, task);

		File cacheFile = new File(cachePath);
		if(cacheFile.exists()){
			if(cache == null){
				cache = new Cache();
				cache.cacheFileName  = CacheDirManager.getCacheFileName(task);
				cache.modifiedTime   = cacheFile.lastModified();
				cache.fileSize       = cacheFile.length();
				cache.remoteModifiedTime = task.modifiedDate;
				cache.remoteFileSize = task.size;
				cacheSizeManager.insertCache(cache);
			}else{
				cache.modifiedTime   = cacheFile.lastModified();
				cache.fileSize       = cacheFile.length();
				cache.remoteModifiedTime = task.modifiedDate;
				cache.remoteFileSize = task.size;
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
	 * The key is isFolder joined to the path, for example "false/photos/a.jpg", so a file and a
	 * folder at the same path get different keys.
	 */
	protected String getTaskUUID(WdFile task) {
		return task.isFolder + task.fullPath;
	}

	@Override
	protected boolean onAddRunningTask(WdFile oldTask, WdFile newTask){
		return oldTask.equals(newTask);
	}

	/**
	 * Three retries here against one for icons.
	 */
	protected int getRetryTimes() {
		return 3;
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

	public static interface DownloadStatusChangeListener{
		public void onSuccess(WdFile task) throws Exception;
		public void onFailure(WdFile task) throws Exception;
		public void onDownloadedSizeChange(Device device, String filePath , long downloadedSize, long fileSize) throws Exception;
	}
	/**
	 * Listener exceptions are logged so they never reach the transfer.
	 */
	@Override
	public void onProgress(String filePath , long downloadedSize, long fileSize) {
		if(downloadStatusChangeListener != null){
			try {
				downloadStatusChangeListener.onDownloadedSizeChange(device, filePath, downloadedSize, fileSize);
			} catch (Exception e) {
				Log.e(tag, "onProgress", e);
			}
		}

	}

	@Override
	public void onCached(String filePath , long cachedSize) {

	}

}
