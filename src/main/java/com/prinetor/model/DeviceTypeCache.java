/*
 * Caches a device type's icon in the device-type icon directory, under a file name hashed from the
 * transcode and the icon link.
 */
package com.prinetor.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prinetor.R;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.util.HashUtils;

import java.io.File;

public class DeviceTypeCache extends Cache {

	private static final long serialVersionUID = 1L;
	public final DeviceType deviceType;
	private static final String tag = DeviceTypeCache.class.getSimpleName();

	public DeviceTypeCache(DeviceType deviceType) {
		// The photo file type code is 3. The technology is MIONET only when technologyType is
		// "mionet"; any other value, including null, maps to ORION.
		super(new PhotoFile(3, "mionet".equals(deviceType.technologyType) ? TECHNOLOGY_TYPE_MIONET : TECHNOLOGY_TYPE_ORION), "tn96s1");

		photoFile.setVirtualPath(deviceType.iconLink);

		this.deviceType = deviceType;
	}

	@Override
	public Bitmap getDefaultBitmap() {
		return BitmapFactory.decodeResource(application.getResources(), R.drawable.thumb_rnd_dufault);
	}

	@Override
	public String getTitle() {
		return deviceType.deviceName;
	}

	@Override
	public String getVirtualPath() {
		return photoFile.getVirtualPath();
	}

	/**
	 * A status still at 0 is promoted to 2 when the file exists; any other value is returned
	 * unchanged.
	 */
	@Override
	public int getCacheStatus() {
		if (cacheStatus == 0) {
			if (fileExists()) {
				cacheStatus = 2;
			}
		}
		return cacheStatus;
	}

	@Override
	public Bitmap getStaticDefaultBitmap() {
		return null;
	}

	@Override
	public Bitmap getBitmap() {
		return super.getBitmap();
	}

	@Override
	public File getFile() {
		if (file == null) {
			File iconDir = CacheAgentManager.getInstance().getDevicesTypeIconDir();
			file = new File(iconDir, getFileName());
		}
		return file;
	}

	/**
	 * Memoized until resetTranscode clears fileName, so a changed transcode yields a new name.
	 */
	@Override
	public synchronized String getFileName() {
		if (fileName == null) {
			fileName = HashUtils.hash(transcode + getVirtualPath())
					+ ".cache";
		}

		return fileName;
	}
}
