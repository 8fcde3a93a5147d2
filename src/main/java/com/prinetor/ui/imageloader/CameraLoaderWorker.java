/*
 * Loads camera-roll thumbnails through ImageWorker, with cache keys that keep an image and a video
 * with the same id apart.
 */
package com.prinetor.ui.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.selrovik.common.base.camera.Camera;

/**
 * Thumbnails of the phone's own photos and videos, read from the MediaStore.
 */
public class CameraLoaderWorker extends ImageWorker<Camera> {

	public CameraLoaderWorker(Context context) {
		super(context);
	}

	@Override
	protected String getKey(Camera camera) {
		// For example, id 42 gives "video_42" or "image_42".
		return (camera.isVideo ? "video_" : "image_") + camera.id;
	}

	@Override
	protected Bitmap processBitmap(Camera camera, int reqSize) {
		// reqSize is not used here; Camera.getBitmap decides the size.
		return camera.getBitmap(mContext, true);
	}
}
