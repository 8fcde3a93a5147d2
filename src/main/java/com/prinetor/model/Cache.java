/*
 * Abstract base for an image cached on disk for a PhotoFile at a given transcode. Subclasses
 * supply the file name, virtual path, title and default bitmaps. getFile resolves and memoizes the
 * on-disk File, which getBitmap decodes and fileExists probes. A status integer is stored, and
 * when it is set to a new value other than 1 it is reported to the one registered
 * CacheStatusChangedListener. Equality and hashing use the photo file and the transcode.
 */
package com.prinetor.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.CacheStatusChangedListener;
import com.prinetor.util.Log;

import java.io.File;

public abstract class Cache extends BaseBean {

	public final static int TECHNOLOGY_TYPE_MIONET = 0;
	public final static int TECHNOLOGY_TYPE_ORION = 1;

	private static final String tag = Cache.class.getSimpleName();
	private static final long serialVersionUID = 1L;

	/**
	 * Memoized by getFile and cleared by resetTranscode; being transient, it is rebuilt lazily
	 * after deserialization.
	 */
	public transient File file;
	public final PhotoFile photoFile;
	protected int cacheStatus = 0;
	protected String errorCodeString = null;

	protected String cacheFilePath;

	public String transcode;
	protected transient String fileName;
	protected transient int viewId = -1;
	protected transient PrineTorApplication application;
	/**
	 * Taken from the photo file, or TECHNOLOGY_TYPE_MIONET when no photo file is given.
	 */
	public final int technologyType;

	public Cache(PhotoFile photoFile, String transcode) {
		super();
		this.photoFile = photoFile;
		this.transcode = transcode;
		if (photoFile == null) {
			this.technologyType = TECHNOLOGY_TYPE_MIONET;
		} else {
			this.technologyType = photoFile.technolegyType;
		}
		// application is transient and is set only here, so a deserialized instance has it null.
		this.application = PrineTorApplication.getInstance();
	}

	/**
	 * Clears the memoized file name and File so getFileName and getFile recompute them from the
	 * new transcode, and returns the status to 0.
	 */
	public void resetTranscode(String transcode) {
		this.transcode = transcode;
		this.fileName = null;
		this.file = null;
		this.cacheStatus = 0;
	}

	/**
	 * Only a FileCache flagged as a local file gets the retrying decode.
	 */
	public Bitmap getBitmap() {
		boolean isLocaleFile = false;
		if (this instanceof FileCache) {
			FileCache fcache = (FileCache) this;
			isLocaleFile = fcache.isLocalFile;
		}
		return getBitmap(getFile(), isLocaleFile);
	}

	/**
	 * Decodes at RGB_565 with inSampleSize i. An Exception returns at once. An OutOfMemoryError
	 * triggers a GC and a 50 ms pause. Non-local files get a single attempt. Local files retry
	 * with i raised by one until a bitmap results or the attempt at i = 50 fails, which gives at
	 * most 50 tries with sample sizes 1 to 50. A missing file returns null.
	 */
	public static Bitmap getBitmap(File file, boolean isLocale) {
		if (file.exists()) {
			int i = 1;
			boolean enough = false;
			Bitmap bm = null;
			while (!enough) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inDither = false;
					options.inSampleSize = i;
					bm = BitmapFactory.decodeFile(file.getAbsolutePath(),
							options);

				} catch (Exception e) {
					Log.e(tag, "getBitmap-->decodeFile", e);
					return bm;
				} catch (OutOfMemoryError e) {
					Log.w(tag, "getBitmap-->decodeFile-->OutOfMemoryError : scaled dwon by " + i);
					System.gc();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e2) {
						Log.e(tag, "getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms", e);
					}
				}
				// Local files are retried with a growing sample size until decoding succeeds
				enough = !isLocale || bm != null || i++ >= 50;
			}
			return bm;
		}
		return null;
	}

	/**
	 * When the manager reports online with internet access, the stored status is returned.
	 * Otherwise the status is derived from disk: 2 if the cached file exists and 3 if not.
	 */
	public int getCacheStatus() {
		if (CacheAgentManager.getInstance().isOnline()
				&& CacheAgentManager.getInstance().isInternetAccessable()) {
			return cacheStatus;
		} else {
			if (fileExists()) {
				return 2;
			} else {
				return 3;
			}

		}
	}

	public File getFile() {
		if (file == null) {
			File cacheDir = CacheAgentManager.getInstance().getCacheDir();
			file = new File(cacheDir, getFileName());
		}
		return file;
	}

	public boolean fileExists() {
		return getFile().exists();
	}

	/**
	 * A status of 1, or a value equal to the current one, is stored without notifying the
	 * listener.
	 */
	public void setCacheStatus(int cacheStatus) {
		boolean changed = this.cacheStatus != cacheStatus;
		this.cacheStatus = cacheStatus;

		if (changed && cacheStatus != 1)
			fireStatusChangedEvent();
	}

	public void setErrorCodeString(String errorCodeString) {
		this.errorCodeString = errorCodeString;
	}

	public String getErrorCodeString() {
		return errorCodeString == null ? "" : errorCodeString;
	}

	protected transient CacheStatusChangedListener changedListener;

	/**
	 * Synchronized with the listener getter and setter, so this reads the listener most recently
	 * set.
	 */
	private synchronized void fireStatusChangedEvent() {
		if (changedListener != null) {
			changedListener.onCacheStatusChanged(this);
		}
	}

	public synchronized CacheStatusChangedListener getChangedListener() {
		return changedListener;
	}

	public synchronized void setChangedListener(
			CacheStatusChangedListener changedListener) {
		this.changedListener = changedListener;
	}

	/**
	 * Get the file name for unique, sort order
	 */
	public abstract String getFileName();

	/**
	 * Get the VirtualPath of Folder or File
	 */
	public abstract String getVirtualPath();

	/**
	 * Get the default Bitmap for load image.
	 */
	public abstract Bitmap getDefaultBitmap();

	/**
	 * Get the static default Bitmap for load image.
	 */
	public abstract Bitmap getStaticDefaultBitmap();

	/**
	 * Get the title for display
	 */
	public abstract String getTitle();

	/**
	 * Combines photoFile and transcode, the same two fields that equals compares.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((photoFile == null) ? 0 : photoFile.hashCode());
		result = prime * result
				+ ((transcode == null) ? 0 : transcode.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FileCache))
			return false;
		FileCache other = (FileCache) obj;
		if (!equals(photoFile, other.photoFile))
			return false;
		return equals(transcode, other.transcode);
	}

	public int getViewId() {
		return viewId;
	}

	public void setViewId(int viewId) {
		this.viewId = viewId;
	}
}
