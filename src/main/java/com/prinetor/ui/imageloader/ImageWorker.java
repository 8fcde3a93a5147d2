/*
 * loadImage either answers from the memory cache at once or records a LoadTask as the view's
 * current request and hands it to a two-thread pool. The task waits out any pause, checks that it
 * is still current, and takes the bitmap from the cache or from processBitmap. It then posts the
 * result to the main thread, where the bitmap is set only if the task is still current. mRequests,
 * guarded by its own monitor, decides which task wins. mPauseWorkLock guards the pause flag.
 */
package com.prinetor.ui.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selrovik.common.utils.Log;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads grid thumbnails off the UI thread. A view shows the loading image until its bitmap is
 * ready; only the latest request made for a view may set its image, so a recycled cell never
 * shows the item it held before. Loading waits while paused (during a fling).
 */
public abstract class ImageWorker<T> {
	private static final String tag = "ImageWorker";

	protected final Context mContext;
	private ImageCache mImageCache;
	/**
	 * Set through setLoadingImage before loading begins.
	 */
	private int mLoadingImageId;

	private final Object mPauseWorkLock = new Object();
	/**
	 * Guarded by mPauseWorkLock; while it is true, tasks block at the start of run.
	 */
	private boolean mPauseWork = false;

	/**
	 * The request each view waits for. Weak keys let dropped views go.
	 */
	private final Map<ImageView, LoadTask> mRequests = new WeakHashMap<ImageView, LoadTask>();

	/**
	 * Results are posted here, because views are touched only on the main thread.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());

	private final ThreadPoolExecutor mExecutor;

	protected ImageWorker(Context context) {
		mContext = context;
		// Idle threads end after 30 s, so a worker kept by a fragment holds no thread while unused.
		mExecutor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		mExecutor.allowCoreThreadTimeOut(true);
	}

	/**
	 * Key of the item's bitmap in the memory cache.
	 */
	protected abstract String getKey(T item);

	/**
	 * Runs on a worker thread. Returns null while the bitmap cannot be had yet.
	 */
	protected abstract Bitmap processBitmap(T item, int reqSize);

	public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
		// Replaces any earlier cache. Until it is called, every load goes to processBitmap and
		// nothing is kept.
		mImageCache = new ImageCache(cacheParams);
	}

	public void setLoadingImage(int resId) {
		mLoadingImageId = resId;
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				// Wakes every task waiting in run; they recheck the flag.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	public void loadImage(T item, ImageView imageView) {
		if (item == null || imageView == null) {
			return;
		}
		String key = getKey(item);
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
		if (bitmap != null) {
			synchronized (mRequests) {
				// A cache hit drops any pending request for the view, so an older task that
				// finishes later cannot overwrite this bitmap.
				mRequests.remove(imageView);
			}
			imageView.setImageBitmap(bitmap);
		} else {
			LoadTask task = new LoadTask(item, key, imageView);
			synchronized (mRequests) {
				// Replaces the view's earlier task, which then fails isCurrent and is skipped.
				mRequests.put(imageView, task);
			}
			imageView.setImageResource(mLoadingImageId);
			mExecutor.execute(task);
		}
	}

	/**
	 * Loads the item again, dropping what the memory cache held for it.
	 */
	public void reLoadImage(T item, ImageView imageView) {
		if (item != null && mImageCache != null) {
			mImageCache.removeBitmapFromMemCache(getKey(item));
		}
		loadImage(item, imageView);
	}

	/**
	 * Drops the cached bitmaps and the requests not yet done.
	 */
	public void release() {
		synchronized (mRequests) {
			// Queued and running tasks become stale; they still run, but return at the isCurrent
			// check or never set their bitmap.
			mRequests.clear();
		}
		if (mImageCache != null) {
			mImageCache.clearCache();
		}
	}

	private boolean isCurrent(LoadTask task) {
		synchronized (mRequests) {
			// Compares by identity, so only the exact latest task for the view counts.
			return mRequests.get(task.imageView) == task;
		}
	}

	/**
	 * Decodes the file scaled down by a power of two to no less than reqSize on its shorter side;
	 * reqSize 0 decodes it whole. Null when the file is no image.
	 */
	protected static Bitmap decodeFile(String path, int reqSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The bounds pass reads only the size; a size that is not positive means the file could
		// not be decoded.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int inSampleSize = 1;
		if (reqSize > 0) {
			int shorter = Math.min(options.outWidth, options.outHeight);
			// For example, 1000x800 with reqSize 150 gives shorter side 800. 800/2=400 and
			// 800/4=200 are at least 150, but 800/8=100 is not, so inSampleSize is 4 and the
			// decoded bitmap is 250x200.
			while (shorter / (inSampleSize * 2) >= reqSize) {
				inSampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	private class LoadTask implements Runnable {
		final T item;
		final String key;
		final ImageView imageView;
		final int reqSize;

		LoadTask(T item, String key, ImageView imageView) {
			this.item = item;
			this.key = key;
			this.imageView = imageView;
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			// For example, 120x120 params give 120. MATCH_PARENT or WRAP_CONTENT makes the minimum
			// negative, which is clamped to 0, so the file is decoded whole.
			this.reqSize = params == null ? 0 : Math.max(0, Math.min(params.width, params.height));
		}

		@Override
		public void run() {
			try {
				synchronized (mPauseWorkLock) {
					while (mPauseWork) {
						// wait releases the lock; the loop rechecks because the flag may have been
						// set again before this thread wakes.
						mPauseWorkLock.wait();
					}
				}
				// A later request for the view, or release(), makes this one stale.
				if (!isCurrent(this)) {
					return;
				}
				// Checked again, because an earlier task for the same key may have filled the
				// cache meanwhile.
				Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
				if (bitmap == null) {
					// A null result is not cached, so a later load tries again.
					bitmap = processBitmap(item, reqSize);
					if (bitmap != null && mImageCache != null) {
						mImageCache.addBitmapToCache(key, bitmap);
					}
				}
				final Bitmap result = bitmap;
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread, because a newer request may have come
						// in while this one was decoding.
						if (isCurrent(LoadTask.this)) {
							synchronized (mRequests) {
								mRequests.remove(imageView);
							}
							// The request is removed even when the result is null; the cell then
							// keeps its loading image.
							if (result != null) {
								imageView.setImageBitmap(result);
							}
						}
					}
				});
			} catch (InterruptedException e) {
				// Reached when the thread is interrupted while waiting on the pause.
				Log.w(tag, "load interrupted: " + key);
			} catch (Throwable e) {
				// OutOfMemoryError included: the cell keeps its loading image.
				Log.e(tag, "load " + key, e);
			}
		}
	}
}
