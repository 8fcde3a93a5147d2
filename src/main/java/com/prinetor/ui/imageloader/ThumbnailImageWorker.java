/*
 * processBitmap finds the photo's cache file for the current device and decodes it scaled to the
 * cell. When the file is missing or cannot be decoded and the device is online, it queues a
 * download and returns null. The cell then keeps its loading image until the item is loaded again.
 * With no current device, nothing is decoded or queued.
 */
package com.prinetor.ui.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.download.CacheDirManager;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.prinetor.PrineTorApplication;

import java.io.File;

/**
 * Thumbnails of the current device's photos. A thumbnail already in the disk cache is decoded;
 * one that is not is queued on PrineTorApplication.downloadImageTaskManager, whose success the
 * fragment passes back through reLoadImage.
 */
public class ThumbnailImageWorker extends ImageWorker<PhotoFile> {

	public ThumbnailImageWorker(Context context) {
		super(context);
	}

	/**
	 * The view is tagged with the virtual path, by which the adapters find it when the download
	 * ends.
	 */
	@Override
	public void loadImage(PhotoFile item, ImageView imageView) {
		if (item != null && imageView != null) {
			// Tagged before super runs, so the view can be found even when the bitmap comes
			// straight from the memory cache.
			imageView.setTag(item.getVirtualPath());
		}
		super.loadImage(item, imageView);
	}

	@Override
	protected String getKey(PhotoFile item) {
		// Made of transcode and virtual path, like the cache file's name.
		return CacheDirManager.getCacheImageName(item);
	}

	@Override
	protected Bitmap processBitmap(PhotoFile item, int reqSize) {
		Device device = PrineTorApplication.currentDevice;
		if (device == null) {
			// No device gives null, and nothing is queued.
			return null;
		}
		String cachePath = PrineTorApplication.cacheDirManager.getCacheImagePath(device, item);
		Bitmap bitmap = null;
		if (new File(cachePath).exists()) {
			// Scaled by ImageWorker.decodeFile to the cell's reqSize.
			bitmap = decodeFile(cachePath, reqSize);
		}
		// Missing or not decodable (still being written): fetch it, ahead of older requests.
		if (bitmap == null && PrineTorApplication.downloadImageTaskManager != null
				&& PrineTorApplication.isOnline(device)) {
			PrineTorApplication.downloadImageTaskManager.addTask(item);
		}
		return bitmap;
	}
}
