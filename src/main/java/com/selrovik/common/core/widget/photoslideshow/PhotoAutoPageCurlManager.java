/*
 * Adapts the singleImage page-curl manager to this package's BasePhotoAutoShowManager. The base
 * class runs the slideshow loop and calls initOnStart, initAnimation and showNextBitmap, and each
 * of these forwards to the delegate, which draws on the same view. Both sides use the same
 * isAnimationFinish, so the base waits for the curl.
 */
package com.selrovik.common.core.widget.photoslideshow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.selrovik.common.utils.Log;

/**
 * Page-curl slideshow driven by this package's BasePhotoAutoShowManager. The page slots and their
 * drawing are those of com.prinetor.ui.widget.singleImage: its PhotoAutoPageCurlManager does the
 * work on the PhotoPageCurlView, and shares the animation-finished flag with this manager, so the
 * next photo is fetched only once the curl has ended.
 */
public class PhotoAutoPageCurlManager extends BasePhotoAutoShowManager {

	private static final String tag = "PhotoAutoPageCurlManager";

	private final com.prinetor.ui.widget.singleImage.PhotoAutoPageCurlManager pageCurl;

	public PhotoAutoPageCurlManager(Activity activity, View view, PhotoAutoShowInterface photoAutoShowInterface, int nextIndex) {
		super(activity, view, photoAutoShowInterface, nextIndex);
		pageCurl = new com.prinetor.ui.widget.singleImage.PhotoAutoPageCurlManager(activity, view);
		// Set right after the delegate is made, so it is in place before any start call.
		pageCurl.isAnimationFinish = isAnimationFinish;
	}

	@Override
	public void initOnStart() {
		pageCurl.initOnStart();
	}

	@Override
	public void showNextBitmap(Bitmap bitmap) {
		pageCurl.showNextBitmap(bitmap);
	}

	@Override
	public void initAnimation() {
		pageCurl.initAnimation();
	}

	/**
	 * Rescales the pages to the new screen. Holds the page slots' lock, so no bitmap is swapped
	 * mid-reset.
	 */
	public void onConfigurationChanged() {
		try {
			// The delegate object is the lock, so bitmap work that synchronizes on it waits until
			// the reset is done.
			synchronized (pageCurl) {
				// Stops before resetting and restarts after, so no frame is drawn from half-reset
				// pages.
				stop();
				resetBitmap();
				start();
			}
		} catch (Throwable e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
}
