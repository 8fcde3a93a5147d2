/*
 * Caches one photo file at a given transcode, stored in a per-device cache directory under a
 * hashed file name. It adds a held Bitmap, offline and default placeholder images, and a choice
 * between two naming schemes based on the current device's client version. FolderCache builds on
 * it.
 */
package com.prinetor.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.prinetor.R;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.CacheSizeManager;
import com.prinetor.core.MionetAuthenticationManager;
import com.prinetor.util.HashUtils;

import java.io.File;

public class FileCache extends Cache {

	private static final long serialVersionUID = 1L;

	private static final String tag = FileCache.class.getSimpleName();

	public boolean isLocalFile = false;
	public String deviceUUID;
	public Bitmap bitmap = null;
	private static Bitmap thumbOffline = null;
	private static Bitmap thumbDefault = null;
	private static Bitmap thumbLargeOffline = null;

	public FileCache(PhotoFile photoFile, String transcode) {
		super(photoFile, transcode);
		// deviceUUID must be assigned before fileExists, because getFile and getFileName hash it.
		// photoFile must be non-null here.
		this.deviceUUID = photoFile.deviceUUID;

		// A file already on disk marks the cache as status 2 from the start.
		if (fileExists()) {
			cacheStatus = 2;
		}
	}

	/**
	 * State is reset only for a different transcode; the held bitmap is then recycled and dropped,
	 * since it belongs to the old transcode.
	 */
	public void resetTranscode(String transcode) {
		if (!TextUtils.equals(this.transcode, transcode)) {
			super.resetTranscode(transcode);
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	/**
	 * The thumbnail transcodes tn96s1 and tn96s2 get the offline placeholder when there is no
	 * internet access or the status is 3, and the default placeholder otherwise. Any other
	 * transcode gets the large offline image. A new Bitmap is decoded on every call.
	 */
	public Bitmap getDefaultBitmap() {
		int bitmapResouceId;
		if ("tn96s1".equals(transcode) || "tn96s2".equals(transcode)) {
			if (!CacheAgentManager.getInstance().isInternetAccessable() || getCacheStatus() == 3)
				bitmapResouceId = R.drawable.thumb_rnd_offline;
			else
				bitmapResouceId = R.drawable.thumb_rnd_dufault;
		} else {
			bitmapResouceId = R.drawable.thumb_large_offline;
		}

		return BitmapFactory.decodeStream(application.getResources().openRawResource(bitmapResouceId));
	}

	/**
	 * Makes the same choice as getDefaultBitmap but keys only on status 3. Each image is decoded
	 * once into a static field shared by every FileCache.
	 */
	public Bitmap getStaticDefaultBitmap() {
		Resources res = application.getResources();
		Bitmap defaultThumbnail = null;
		if ("tn96s1".equals(transcode) || "tn96s2".equals(transcode)) {
			if (getCacheStatus() == 3) {
				if (thumbOffline == null) {
					thumbOffline = BitmapFactory.decodeStream(res.openRawResource(R.drawable.thumb_rnd_offline));
				}

				defaultThumbnail = thumbOffline;
			} else {
				if (thumbDefault == null) {
					thumbDefault = BitmapFactory.decodeStream(res.openRawResource(R.drawable.thumb_rnd_dufault));
				}

				defaultThumbnail = thumbDefault;
			}
		} else {
			if (thumbLargeOffline == null) {
				thumbLargeOffline = BitmapFactory.decodeStream(res.openRawResource(R.drawable.thumb_large_offline));
			}
			defaultThumbnail = thumbLargeOffline;
		}

		return defaultThumbnail;
	}

	public String getVirtualPath() {
		return photoFile.getVirtualPath();
	}

	public String getTitle() {
		return photoFile == null ? null : photoFile.getName();
	}

	@Override
	public synchronized String getFileName() {
		if (fileName == null) {
			fileName = HashUtils.hash(deviceUUID + transcode
					+ this.getVirtualPath())
					+ ".cache";
		}
		return fileName;
	}

	/**
	 * Hashes the signed-in user name instead of deviceUUID and overwrites fileName, so a later
	 * getFileName returns this name until resetTranscode clears it.
	 */
	public synchronized String getFileNameOfOldVersion() {
		String userName = MionetAuthenticationManager.getInstance().username;
		fileName = HashUtils.hash(userName + transcode
				+ this.getVirtualPath())
				+ ".cache";
		return fileName;
	}

	@Override
	public File getFile() {
		// A current device whose client version is not 1.3.1, 1.3 or 1.2 gets the old-version name
		// in its own version's directory. Otherwise the new-style name is used in the 1.3.1
		// directory. The result is memoized in file.
		if (file == null) {
			NasDevice device = CacheAgentManager.getInstance().currentDevice();
			if (device != null
					&& !"1.3.1".equals(device.clientVersion)
					&& !"1.3".equals(device.clientVersion)
					&& !"1.2".equals(device.clientVersion)) {
				File cacheDir = CacheSizeManager.getInstance().getCacheDir(
						deviceUUID, device.clientVersion);
				file = new File(cacheDir, getFileNameOfOldVersion());
			} else {
				// No current device or one of these client versions: use the new-style file name
				File cacheDir = CacheSizeManager.getInstance().getCacheDir(
						deviceUUID, "1.3.1");
				file = new File(cacheDir, getFileName());
			}
		}
		return file;
	}
}
