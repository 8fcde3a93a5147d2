/*
 * Runs an automatic slideshow on a worker thread handed to WorkDistributor. The worker waits one
 * slideshow interval on the running monitor, then picks the next photo with nextPhoto, which can
 * block on waitingDownloadLock until the cache listener passes over a downloaded bitmap. It posts
 * the bitmap to the handler, whose thread calls showPhoto and the subclass's showNextBitmap.
 * isAnimationFinish gates each step: the worker clears it and the subclass's initAnimation sets it
 * again. stop clears the running flag and wakes the worker; setImageFactory must be called before
 * nextPhoto will return anything.
 */
package com.prinetor.ui.widget.singleImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.prinetor.Preferences;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.CacheStatusChangedListener;
import com.prinetor.core.NetworkManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FileCache;
import com.prinetor.ui.activity.SingleImgViewActivity;
import com.prinetor.ui.adapter.PhotoFactory;
import com.prinetor.util.Log;
import com.prinetor.util.StopWatch;
import com.prinetor.util.WorkDistributor;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BasePhotoAutoShowManager implements Runnable {

	private static final String tag = "PhotoAutoView";
	private static final int ANIMATION_DURATION = 800;
	private final AtomicBoolean running = new AtomicBoolean(false);
	// The worker of the latest start(); an earlier worker still running after a stop ends.
	private volatile Thread worker;
	private Bitmap bitmapWaitingDownload;
	private boolean firstComein = false;
	private boolean onlyOnePhotoNoSlide = false;

	public AtomicBoolean isAnimationFinish = new AtomicBoolean(true);
	public View view;

	protected SingleImgViewActivity activity;
	protected PhotoFactory photoFactory;
	
	/**
	 * Created at field initialization, so messages run on the looper of the thread that constructs
	 * the manager.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				Bitmap bitmap = (Bitmap) msg.obj;
				showPhoto(bitmap);
				if (stopWatchImageUI != null) {
					stopWatchImageUI.end(""
							+ photoFactory.getCurrentFileCache(
									activity.getCurrentIndex())
									.getVirtualPath());
					stopWatchImageUI = null;
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage());
			}
		}
	};

	public BasePhotoAutoShowManager(Context context, View view) {
		// Another activity (the photoslideshow page curl) leaves it null and sets no factory.
		this.activity = context instanceof SingleImgViewActivity ? (SingleImgViewActivity) context : null;
		this.view = view;
	}

	private synchronized void showPhoto(Bitmap bitmap) {

		// A null bitmap resets the view through initOnStart instead of showing anything.
		if (bitmap == null) {
			initOnStart();
		} else {
			try {
				showNextBitmap(bitmap);
				// 发送first come in 消息
				if (firstComein) {
					firstComein = false;
					sendMessage(15);
					if (photoFactory.size() == 1) {
						onlyOnePhotoNoSlide = true;
					}
				}
			} catch (Exception e) {
				Log.w(tag, "== showPhoto ==", e);
			}
		}
	}

	private Bitmap nextPhoto() {
		Bitmap bitmap = null;
		if (photoFactory != null) {
			activity.hideMessageView();
			int currentIndex;
			int nextCount = 0;
			
			// Network state is sampled once per call, but offline status is re-read for every
			// candidate.
			boolean hasNetwork = NetworkManager.isNetworkOk()
					&& CacheAgentManager.getInstance().isInternetAccessable() ? true
					: false;
			int photoFactorySize = photoFactory.size();
			// 无网络或设备离线时，跳过本地没有的照片
			while (true) {
				currentIndex = activity.incrementAndLoopCurrentIndex();
				FileCache fileCache = photoFactory.getCurrentFileCache(currentIndex);
				nextCount++;
				boolean isNASOffline = !CacheAgentManager.getInstance().isOnline() ? true
						: false;
				// Evaluates as status 2, or else (status 3 or offline) together with the file
				// existing locally, because && binds tighter than ||.
				boolean photoExist = (fileCache.getCacheStatus() == 2 || (fileCache
						.getCacheStatus() == 3 || isNASOffline)
						&& fileCache.fileExists()) ? true : false;
				// At most size - 1 photos are skipped, e.g. with 3 photos the third attempt is
				// used even if it is not local, so the loop always ends.
				if ((!hasNetwork || isNASOffline) && !photoExist
						&& nextCount < photoFactorySize) {
					continue;
				} else {
					break;
				}
			}
			bitmap = photoFactory.currentSlideBitmap(currentIndex,
					statusChangedListener);

			// 如果内存缓存及磁盘缓存里面都没有缓存，需要从网络端下载。
			if (bitmap == null) {
				synchronized (waitingDownloadLock) {
					// A non-null bitmap, a stopped slideshow or an interrupt ends this wait. Each
					// 5 s timeout just checks again.
					while (bitmapWaitingDownload == null && running.get()) {
						try {
							waitingDownloadLock.wait(5000);
						} catch (InterruptedException e) {
							break;
						}
					}

					bitmap = bitmapWaitingDownload;
					// Clearing the hand-off stops the same bitmap from being returned again on a
					// later call.
					bitmapWaitingDownload = null;
				}
			}
		}
		return bitmap;
	}

	public synchronized void setImageFactory(PhotoFactory imageFactory) {
		this.photoFactory = imageFactory;
	}

	public abstract void showNextBitmap(Bitmap bitmap);

	public abstract void initOnStart();

	public synchronized void start() {
		// Runs on every call, while a worker is launched only if the flag was false.
		initOnStart();
		if (running.compareAndSet(false, true)) {
			WorkDistributor.getSingleton().doWork(this);
		}
	}

	public synchronized void stop() {
		synchronized (running) {
			running.compareAndSet(true, false);
			// Wakes the worker's timed wait on the same monitor so it sees the cleared flag at
			// once instead of after a full interval.
			running.notifyAll();
		}
		showNextBitmap(null);
	}

	public void resetBitmap() {
        try {
            if ("true".equals(StopWatch.appStopWatch)) {
                stopWatchImageUI = new StopWatch("SingleImageUI_Auto");
                stopWatchImageUI.begin();
            }
            firstComein = true;
            clearBitmap();
            // Shows the photo at the current index right away, without waiting for the worker's
            // interval.
            Bitmap bitmap = photoFactory == null ? null : photoFactory
                .currentBitmap(activity.getCurrentIndex(), false);
            showPhoto(bitmap);
            if (stopWatchImageUI != null) {
                stopWatchImageUI.end(""
                    + photoFactory.getCurrentFileCache(
                        activity.getCurrentIndex()).getVirtualPath());
                stopWatchImageUI = null;
            }
        } catch (Throwable e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

	public void clearBitmap() {
		showNextBitmap(null);
	}

	private final Object waitingDownloadLock = new Object();

	private CacheStatusChangedListener statusChangedListener = new CacheStatusChangedListener() {
		@Override
		public void onCacheStatusChanged(Cache caching) {
			int caching_status = caching.getCacheStatus();
			// Status 2 passes the bitmap to the waiting nextPhoto; status 4 advances past this
			// photo and passes the next one only if it is already available.
			if (caching_status == 2) {
				synchronized (waitingDownloadLock) {
					bitmapWaitingDownload = caching.getBitmap();
					waitingDownloadLock.notifyAll();
				}
			} else if (caching_status == 4) {
				// 这样是为了让播放时候自动跳过不支持的图片
				int index = activity.incrementAndLoopCurrentIndex();
				Bitmap tempBitMap = photoFactory.currentSlideBitmap(index,
						statusChangedListener);
				if (tempBitMap != null) {
					synchronized (waitingDownloadLock) {
						bitmapWaitingDownload = tempBitMap;
						waitingDownloadLock.notifyAll();
					}
				}
			} else {
				// Any other status stops the slideshow, detaches the listener, resets the cache
				// status to 0 and reports it to the activity with arg1 4. The waiter is then woken
				// with null, so nextPhoto returns null.
				stop();

				// error status
				Message msg = new Message();
				caching.setChangedListener(null);
				caching.setCacheStatus(0);
				msg.arg1 = 4;
				msg.arg2 = caching_status;
				msg.obj = caching;
				msg.what = activity.currentIndex;
				activity.handler.sendMessage(msg);
				synchronized (waitingDownloadLock) {
					bitmapWaitingDownload = null;
					waitingDownloadLock.notifyAll();
				}
			}
		}
	};

	StopWatch stopWatchImageUI = null;
	
	@Override
	public void run() {
		worker = Thread.currentThread();
		try {
			// Read once per worker, e.g. 3 s gives 3800 ms, so a changed preference takes effect
			// only on the next start.
			long awaitMillis = Preferences.getInstance()
					.getSlideshowDuration() * 1000L + ANIMATION_DURATION;

			// A worker that is no longer the latest exits at its next check.
			while (running.get() && worker == Thread.currentThread()) {
				try {
					synchronized (running) {
						running.wait(awaitMillis);
					}
				} catch (InterruptedException e) {
					break;
				}

				if (running.get() == false) {
					break;
				}
				
				if (stopWatchImageUI == null && "true".equals(StopWatch.appStopWatch)) {
					stopWatchImageUI = new StopWatch("SingleImageUI_Auto");
					stopWatchImageUI.begin();
				}

				// Skips the step while the previous animation setup has not set the flag back to
				// true.
				if (isAnimationFinish.compareAndSet(true, false)) {
					initAnimation();
					// 取得下一张图片
					Bitmap bitmap = nextPhoto();
					if (bitmap == null) {
						Log.i(tag, "nextPhoto() return null, nextPhoto again");
						// A null result goes back to waiting; after a stop, the flag check then
						// ends the loop.
						continue;
					}
					Message msg = new Message();
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}

				// 只有一张图片时，显示一次停止播放
				if (onlyOnePhotoNoSlide) {
					onlyOnePhotoNoSlide = false;
					break;
				}
			}

		} catch (Exception e) {
			Log.e(tag, "PhotoAutoView.run", e);
		} finally {
			if (running != null && worker == Thread.currentThread()) {
				// Clearing the flag lets start() launch a fresh worker, unless a later start()
				// already has.
				running.set(false);
			}
		}
	}

	public abstract void initAnimation();

	public void setAutoShowStartStop(int state) {
		// 0 starts the slideshow and any other value stops it.
		if (state == 0) {
			start();
		} else {
			stop();
		}
	}

	private void sendMessage(int messageType) {
		Message msg = new Message();
		msg.arg1 = messageType;
		msg.what = activity.currentIndex;
		activity.handler.sendMessage(msg);
	}
}
