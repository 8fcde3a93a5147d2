/*
 * Supplies bitmaps for a single-image viewer that pages through a list of FileCache entries. Each
 * lookup returns the entry's bitmap if it has one, a default bitmap when offline or blocked, or
 * null after queuing a download with CacheAgentManager. currentCache, lastCache and nextCache
 * record which pending entries should be reported. onCacheStatusChanged compares each status
 * change against them and turns it into a handler message or a photoTouchView update for the
 * activity. Local files are decoded on their own thread, locked on this factory.
 */
package com.prinetor.ui.adapter;

import android.graphics.Bitmap;
import android.os.Message;

import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.CacheStatusChangedListener;
import com.prinetor.core.MemoryManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FileCache;
import com.prinetor.model.NasDevice;
import com.prinetor.pagerecord.CachePageRecord;
import com.prinetor.pagerecord.RecordFactory;
import com.prinetor.ui.activity.SingleImgViewActivity;
import com.prinetor.util.Log;

import java.util.List;

public class PhotoFactory implements CacheStatusChangedListener {

	private static final String tag = "PhotoFactory";
	public boolean isLocalFileSystem = false;

	private SingleImgViewActivity activity;
	private List<FileCache> cachedFiles;
	/**
	 * These three slots hold the entries whose finished loads should reach the activity; null in a
	 * slot means nothing is awaited there.
	 */
	private Cache currentCache,  lastCache,  nextCache;
	/**
	 * Static, so the value is shared by every instance; showCurrentCache sets it to 1.
	 */
	public static int LAST_MODE;
	
	/**
	 * The list is used as given, not copied. When it is a CachePageRecord, its transcode is reset
	 * from getTranscode(true).
	 */
	public PhotoFactory(SingleImgViewActivity activity, Cache parent, int fromView, List<FileCache> list) {
		this.activity = activity;
		this.cachedFiles = list;
		if(cachedFiles instanceof CachePageRecord){
			CachePageRecord<?> pageRecord = (CachePageRecord<?>) cachedFiles;
			pageRecord.resetTransCode(pageRecord.getTranscode(true));
		}
	}


	/**
	 * Without a current device this returns null, so size() is 0 and every index lookup throws.
	 */
	private static List<FileCache> getList(Cache parent, int fromView) {
		NasDevice device = CacheAgentManager.getInstance().currentDevice();
		return device == null ? null : RecordFactory.getInstance().makeThumbnailCache(true, fromView, device, parent);
	}

	public PhotoFactory(SingleImgViewActivity activity, Cache parent, int fromView) {
		this(activity, parent, fromView, getList(parent, fromView));
	}
	/**
	 * get cached file
	 *
	 * @param position
	 * @return
	 */
	private FileCache getCachedFile(int position) {
		// Out-of-range positions throw rather than return null. With 10 entries, index 10 or -1
		// throws, so the next-item and previous-item methods throw at the ends of the list.
		if (position < 0 || position >= size()) {
			throw new IllegalArgumentException(position + " out of rang!");
		}
		return cachedFiles.get(position);
	}

	/**
	 * first bitmap or at slide the bitmap
	 *
	 * @param currentIndex
	 * @return
	 */
	public Bitmap currentSlideBitmap(int currentIndex, CacheStatusChangedListener cacheChangedListener){
		FileCache cachedFile = getCachedFile(currentIndex);
		//get bitmap or default bitmap by kind of cache
		Bitmap tempBitmap = cachedFile.getBitmap();
		// With no bitmap, status 3 or no connection gives the default bitmap. Otherwise the
		// caller's listener is attached, the entry becomes currentCache and its download goes to
		// the front of the queue.
		if(tempBitmap == null){

			if (cachedFile.getCacheStatus() == 3 ||
					!CacheAgentManager.getInstance().isInternetAccessable()) {//internet not available
				//set default bitmap
				currentCache = null;
				tempBitmap = getDefaultBitmap();
				sendOffLineNotification(cachedFile);
			}else{
				//add listener to cache object
				cachedFile.setChangedListener(cacheChangedListener);
				currentCache = cachedFile;
				//download bitmap from remote
				this.downLoadBitmap(cachedFile, false);
			}
		}else{
			currentCache = null;
		}
		return tempBitmap;
	}

	private void sendOffLineNotification(FileCache cachedFile){
		// Nothing is sent while offline, even when the status is 3; the message only goes out with
		// a connection and status 3.
		if (CacheAgentManager.getInstance().
				isInternetAccessable() && cachedFile.getCacheStatus() == 3) {
			Message msg = new Message();
			msg.arg1 = 16;
			msg.arg2 = 3;
			msg.obj = cachedFile;
			// what is the activity's current index, not the index of cachedFile.
			msg.what = activity.currentIndex;
			activity.handler.sendMessage(msg);
		}
	}
	/**
	 * get current photo or download from remote
	 *
	 * @param isFromSlide whether to send the offline notification
	 * @param currentIndex
	 * @return
	 */
	public Bitmap currentBitmap(int currentIndex,  final boolean isFromSlide) {
		FileCache cachedFile = getCachedFile(currentIndex);
		if (cachedFile == null) return null;
		// This factory becomes the listener before any branch, so local decoding and downloads
		// both report back through onCacheStatusChanged.
		cachedFile.setChangedListener(this);
		Bitmap tempBitmap = null;
		boolean isExist = cachedFile.fileExists();

		//for local photo files
		if (cachedFile.isLocalFile) {
			if (isExist) {
				if (cachedFile.bitmap != null) {
					tempBitmap = cachedFile.bitmap;
				} else {
					// With no decoded bitmap, the view is cleared first and this call returns
					// null; the image arrives later through the status change.
					showCurrentCache(cachedFile);

					Thread loadLocalImageThread = null;
					final FileCache getImageCache = cachedFile;
					loadLocalImageThread = new Thread(new Runnable() {

						@Override
						public void run() {
							// Locking on the factory makes loader threads run one after another.
							// An entry already at status 2 is skipped, so a second thread does not
							// decode it again.
							synchronized (PhotoFactory.this) {
								if (getImageCache.getCacheStatus() != 2) {
									Log.d(tag,"get bitmap from file. ["+Thread.currentThread().toString()+"]");
									getImageCache.bitmap = getImageCache.getBitmap();
									getImageCache.setChangedListener(PhotoFactory.this);
									if(getImageCache.bitmap != null) {
										// Status 2 marks a decoded bitmap, which is also what
										// isNextBitmapExists and isLastBitmapExists test for; 5
										// marks a failed decode.
										getImageCache.setCacheStatus(2);
									} else {
										getImageCache.setCacheStatus(5);
									}
								}
							}
						}
					});
					loadLocalImageThread.setName("PhotoFactory-->loadLocalImageThread-->");
					loadLocalImageThread.start();
				}
			} else  {
				// A local file that is missing gets its own default bitmap and no download.
				tempBitmap = cachedFile.getDefaultBitmap();
			}
		} else {
			//for cloud
			if (isExist || CacheAgentManager.getInstance().isInternetAccessable()
					&& cachedFile.getCacheStatus() != 4) {

				tempBitmap = cachedFile.getBitmap();
				// A file on disk that still gives no bitmap is deleted, so the download that
				// follows writes a fresh copy.
				if (tempBitmap == null) {
					if (isExist) {
						try {
							Log.w(tag, "bad image is found and reload --> " + cachedFile.getVirtualPath());
							cachedFile.getFile().delete();
						} catch (Exception e) {
							Log.w(tag, "bad image file --> " + cachedFile.getVirtualPath(), e);
						}
					}
					//if not at slide change the rotate state
					if (activity.slideMode != 0) {
						showCurrentCache(cachedFile);
					}

					Log.d(tag,">>>>>>>>> currentBitmap >>>>>>>>>start downloading.... cachedFile ="+cachedFile.getTitle());
					this.downLoadBitmap(cachedFile, false);
				}else{
					currentCache = null;
				}
			} else {
				currentCache = null;
				tempBitmap = getDefaultBitmap();
				if(isFromSlide && cachedFile.getCacheStatus() == 3){
					sendOffLineNotification(cachedFile);
				}
			}

			// Every cloud result passes to MemoryManager here, including the default bitmap and a
			// null.
			MemoryManager.getInstance().add(tempBitmap);

		}

		return tempBitmap;

	}

	/**
	 * Clears the shown image and sends the activity a message, then marks cachedFile as the
	 * current entry to await.
	 */
	private void showCurrentCache(FileCache cachedFile) {
		//reset state
		activity.photoTouchView.clearBitmap();
		LAST_MODE = 1;
		//make message for modify rotate mask state show
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = 2;
		msg.what = activity.currentIndex;
		activity.handler.sendMessage(msg);

		currentCache = cachedFile;
	}

	public Bitmap currentBitmap(int currentIndex) {
		return currentBitmap(currentIndex, true);
	}

	/**
	 * Prefetches up to four neighbours, offsets 1 to 4, forward or backward. Forward from index 7
	 * in a list of 10 it queues 8 and 9, then returns at 10. Backward it returns at once unless at
	 * least five entries come before currentIndex.
	 */
	public boolean preDownloadingFile(int currentIndex, boolean preDownIsBack){
		int count = 5;
		int min = 1;
		int max = count;
		for(int i=min; i<max; i++){
			if(currentIndex < 0 || currentIndex >= size()){
				break;
			}else if(!preDownIsBack) {
				if (currentIndex - count < 0){
					return true;
				}
			}
			try {
				FileCache cachedFile;
				Bitmap tempBitmap = null;
				if(preDownIsBack){
					if (currentIndex + i >= size()) {
						return true;
					}
					cachedFile = getCachedFile(currentIndex + i);
				}else{
					if (currentIndex - i < 0) {
						return true;
					}
					cachedFile = getCachedFile(currentIndex - i);
				}

				if(cachedFile!=null){
					tempBitmap = cachedFile.getBitmap();
				}
				//predownloading next bitmap
				if(tempBitmap == null && CacheAgentManager.getInstance().isInternetAccessable()) {
					Log.d(tag,">>>>>>>> predownLoading >>>>>>>>>>start downloading....cachedFile ="+cachedFile.getTitle());
					// first is false, so the prefetch goes to the end of the queue and does not
					// get ahead of downloads for the image on screen.
					this.downLoadBitmap(cachedFile, false,false);
				}

			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
		return true;
	}

	/**
	 * get next singleImgView Bitmap from button
	 *
	 * @param currentIndex
	 * @return
	 */
	public Bitmap nextBitmapFromButton(int currentIndex) {
		// Works like currentSlideBitmap but fills nextCache and tells photoTouchView with update 6
		// before the download starts.
		FileCache cachedFile = getCachedFile(currentIndex + 1);
		if (cachedFile == null) return null;
		Bitmap tempBitmap = null;
		if (cachedFile != null) {
			tempBitmap = cachedFile.getBitmap();
		}
		//predownloading next bitmap
		if(tempBitmap == null) {
			if(cachedFile.getCacheStatus() == 3 ||
					!CacheAgentManager.getInstance().isInternetAccessable()) {//internet not available
				//set default bitmap
				nextCache = null;
				tempBitmap = getDefaultBitmap();
				sendOffLineNotification(cachedFile);
			}else {
				activity.photoTouchView.sendUpdateViewMessage(6);
				//add listener to cache object
				cachedFile.setChangedListener(this);
				nextCache = cachedFile;
				Log.d(tag, ">>>>>>>> nextBitmapFromButton >>>>>>>>>>start downloading....cachedFile =" + cachedFile.getTitle());
				this.downLoadBitmap(cachedFile, false);
			}
		}else{
			nextCache = null;
		}
		return tempBitmap;
	}

	/**
	 * get previous photo Bitmap
	 *
	 * @param currentIndex
	 * @return
	 */
	public Bitmap previousBitmapFromButton(int currentIndex) {
		// Mirrors nextBitmapFromButton for the entry before currentIndex, using lastCache.
		FileCache cachedFile = getCachedFile(currentIndex - 1);
		if (cachedFile == null) return null;
		Bitmap tempBitmap = null;
		if (cachedFile != null) {
			tempBitmap = cachedFile.getBitmap();
		}
		//predownloading previous bitmap
		if(tempBitmap == null) {
			if(cachedFile.getCacheStatus() == 3 ||
					!CacheAgentManager.getInstance().isInternetAccessable()) {//internet not available
				//set default bitmap
				lastCache = null;
				tempBitmap = getDefaultBitmap();
				sendOffLineNotification(cachedFile);
			}else {
				activity.photoTouchView.sendUpdateViewMessage(6);
				//add listener to cache object
				cachedFile.setChangedListener(this);
				lastCache = cachedFile;
				Log.d(tag, ">>>>>>> previousBitmapFromButton >>>>>>>>>>>start downloading....cachedFile =" + cachedFile.getTitle());
				this.downLoadBitmap(cachedFile, false);
			}
		}else{
			lastCache = null;
		}
		return tempBitmap;
	}

	public boolean isNextBitmapExists(int currentIndex){
		FileCache cachedFile = getCachedFile(currentIndex + 1);
		// True only for status 2; neighbours past either end throw from getCachedFile.
		return cachedFile == null ? false : cachedFile.getCacheStatus() == 2;
	}

	public boolean isLastBitmapExists(int currentIndex){
		FileCache cachedFile = getCachedFile(currentIndex - 1);
		return cachedFile == null? false : cachedFile.getCacheStatus() == 2;
	}
	/**
	 * get next photo Bitmap
	 *
	 * @param currentIndex
	 * @return
	 */
	public Bitmap nextBitmap(int currentIndex) {
		// The download is queued but nextCache is left as it is, so its completion reaches the
		// activity only if this entry is already awaited in one of the three slots.
		FileCache cachedFile = getCachedFile(currentIndex + 1);
		if (cachedFile == null) return null;
		Bitmap tempBitmap = null;
		if (cachedFile != null) {
			tempBitmap = cachedFile.getBitmap();
		}
		//predownloading next bitmap
		if(tempBitmap == null) {
			this.downLoadBitmap(cachedFile, false);
		}
		return tempBitmap;
	}

	/**
	 * get previous photo Bitmap
	 *
	 * @param currentIndex
	 * @return
	 */
	public Bitmap previousBitmap(int currentIndex) {
		FileCache cachedFile = getCachedFile(currentIndex - 1);
		if (cachedFile == null) return null;
		Bitmap tempBitmap = null;
		if (cachedFile != null) {
			tempBitmap = cachedFile.getBitmap();
		}
		//predownloading previous bitmap
		if(tempBitmap == null) {
			this.downLoadBitmap(cachedFile, false);
		}

		return tempBitmap;
	}

	public Bitmap getDefaultBitmap() {
		// Uses the first entry's default, so an empty list throws here.
		return getCachedFile(0).getDefaultBitmap();
	}

	public Bitmap getDownLoadFailDefaultBitmap() {
		// A new 50x50 bitmap is made on every call.
		return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_4444);
	}

	public int size() {
		return cachedFiles != null ? cachedFiles.size() : 0;
	}


	private void downLoadBitmap(FileCache cachedFile, boolean cancelExists) {
		this.downLoadBitmap(cachedFile, cancelExists, true);
	}

	/**
	 * first picks the front of the queue or the end; cancelExists drops pending image requests
	 * first, though every caller here passes false.
	 */
	private void downLoadBitmap(FileCache cachedFile, boolean cancelExists, boolean first) {
		if (cachedFile != null) {
			if (cancelExists) {
				CacheAgentManager.getInstance().cancelDownloadImageRequests();
			}
			if(first){
				CacheAgentManager.getInstance().addImgDownloadTask(cachedFile);
			}else{
				CacheAgentManager.getInstance().addImgDownloadTaskToLast(cachedFile);
			}
		}
	}


	public FileCache getCurrentFileCache(int currentIndex){
		// Returns null for an empty list or an index past the end; a negative index still throws
		// from get.
		return cachedFiles != null && cachedFiles.size() != 0 && currentIndex < cachedFiles.size() ? cachedFiles.get(currentIndex) : null;
	}

	public void cancelDownLoading() {
		CacheAgentManager.getInstance().cancelDownloadImageRequests();
	}

	/******
	 * cache changed listener
	 *
	 *
	 * *********/

	@Override
	public void onCacheStatusChanged(Cache cache) {
		if(cache != null){
			// currentCache is rebuilt from the activity's index on every event, which replaces
			// whatever the bitmap methods stored. A finished load counts as current only if it is
			// the image on screen now.
			currentCache = getCurrentFileCache(activity.getCurrentIndex());
			if(currentCache == null && lastCache == null && nextCache == null) return;
			// The current slot is tested first, so an entry that matches both current and next is
			// handled as current.
			if(cache.equals(currentCache)){
				onCurrentCacheStatusChanged(cache);
			}else if(cache.equals(lastCache)) {
				onLastCacheStatusChanged(cache);
			}else if(cache.equals(nextCache)) {
				onNextCacheStatusChanged(cache);
			}else{
				String errorCode = cache.getErrorCodeString();
				Log.i(tag, "==="+(errorCode == null? "":"ERROR:"+errorCode) +"=== all cached [currentCache, lastCache, nextCache] is not equals ,not notify listener ."+ cache.getVirtualPath());
			}
		}
	}

	private void onNextCacheStatusChanged(Cache cache) {
		// Events are ignored while slideMode is 0.
		if(activity.slideMode != 0
				&& cache != null && cache.equals(nextCache) ){
			int cachedStatus = cache.getCacheStatus();
			Log.d(tag,">>>>>> onNextCacheStatusChanged >>>>>>>>>>>>end downloading.... cachedStatus = "+ cachedStatus+"; cache ="+cache.getTitle());
			if(cachedStatus == 2) {
				activity.photoTouchView.sendUpdateViewMessage(8);
			}else{
				// On failure the listener is detached and the status reset to 0. arg2 carries the
				// failing status to the handler.
				cache.setChangedListener(null);
				cache.setCacheStatus(0);
				//send message for notify load fail
				Message msg = new Message();
				msg.arg1 = 6;
				msg.arg2 = cachedStatus;
				msg.obj = cache;
				msg.what = activity.currentIndex;
				activity.handler.sendMessage(msg);
			}
		}
	}

	private void onLastCacheStatusChanged(Cache cache) {
		if(activity.slideMode != 0
				&& cache != null && cache.equals(lastCache) ){
			int cachedStatus = cache.getCacheStatus();
			Log.d(tag,">>>>>> onLastCacheStatusChanged >>>>>>>>>>>>end downloading.... cachedStatus = "+ cachedStatus+"; cache ="+cache.getTitle());
			if(cachedStatus == 2) {
				activity.photoTouchView.sendUpdateViewMessage(7);
			}else{
				cache.setChangedListener(null);
				cache.setCacheStatus(0);
				//send message for notify load fail
				Message msg = new Message();
				msg.arg1 = 5;
				msg.arg2 = cachedStatus;
				msg.obj = cache;
				msg.what = activity.currentIndex;
				activity.handler.sendMessage(msg);
			}
		}
	}

	public void onCurrentCacheStatusChanged(Cache cache) {
		// Rebuilt again here because this method is public and may be called outside
		// onCacheStatusChanged.
		currentCache = getCurrentFileCache(activity.getCurrentIndex());
		if(activity.slideMode != 0
				&& cache != null && cache.equals(currentCache) ){
			Message msg = new Message();
			int cachedStatus = cache.getCacheStatus();
			Log.d(tag,">>>>>> onCurrentCacheStatusChanged >>>>>>>>>>>>end downloading.... cachedStatus = "+ cachedStatus+"; cache ="+cache.getTitle());
			if(cachedStatus == 2) {
				msg.arg1 = 1;
				msg.arg2 = 1;
				msg.what = activity.currentIndex;
			}else{
				cache.setChangedListener(null);
				cache.setCacheStatus(0);
				msg.arg1 = 4;
				msg.arg2 = cachedStatus;
				msg.obj = cache;
				msg.what = activity.currentIndex;
			}
			// A single message is sent for both success and failure; only arg1, arg2 and obj
			// differ.
			activity.handler.sendMessage(msg);
		}
	}
}
