/*
 * Wraps an LruCache keyed by string, with put, get and remove that accept a null key.
 * ImageCacheParams fixes the capacity, in kilobytes, when the cache is built.
 * setMemCacheSizePercent must therefore be called before the params are passed in.
 */
package com.prinetor.ui.imageloader;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded thumbnails, least recently used first out. The files themselves stay
 * in the disk cache that DownloadImageTaskManager fills (CacheDirManager paths, counted by
 * CacheSizeManager); this only saves decoding them again while the grid scrolls.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(ImageCacheParams params) {
		// Sized in kilobytes, so the limit holds for bitmaps of any size.
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// For example, a 100x100 ARGB_8888 bitmap is 40000 bytes and counts as 39. One
				// under 1024 bytes counts as 1, so every entry takes some of the limit.
				int size = bitmap.getByteCount() / 1024;
				return size == 0 ? 1 : size;
			}
		};
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		// Null key or bitmap is ignored; LruCache.put would throw NullPointerException on either.
		if (key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		// A null key gives null instead of an exception.
		return key == null ? null : mMemoryCache.get(key);
	}

	public void removeBitmapFromMemCache(String key) {
		if (key != null) {
			mMemoryCache.remove(key);
		}
	}

	public void clearCache() {
		// Empties the memory cache only; the files on disk are untouched.
		mMemoryCache.evictAll();
	}

	public static class ImageCacheParams {
		/**
		 * In kilobytes; an eighth of the heap unless a share is set.
		 */
		private int memCacheSize = Math.round(Runtime.getRuntime().maxMemory() / 1024f / 8);

		/**
		 * percent is the share of the heap the cache may take; e.g. 0.25 of a 64 MB heap gives
		 * 16384 KB.
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
