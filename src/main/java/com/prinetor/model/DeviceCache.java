/*
 * Caches a NAS device's icon. The device's technology type chooses the transcode and the virtual
 * path. getFile picks the icon directory by client version and uses one of two file-name schemes,
 * and getCacheStatus reports 2 once that file exists.
 */
package com.prinetor.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prinetor.R;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.ui.adapter.DevicesAdapter;
import com.prinetor.util.HashUtils;

import java.io.File;

public class DeviceCache extends Cache {

	private static final long serialVersionUID = 1L;
	private static final String tag = DeviceCache.class.getSimpleName();
	public boolean isSelect;
	public final NasDevice device;
	public transient DevicesAdapter uploadStateListener;
	public int uploadProgress = 0;
	public boolean isLogin = false;

	/**
	 * MIONET devices use transcode tn96s2 and a virtual path of "/" plus the device name. Other
	 * devices switch to tn96s1 and use the device's icon path. The photo file is created here, so
	 * photoFile is never null.
	 */
	public DeviceCache(NasDevice device) {
		super(new PhotoFile(0, device.technolegyType), "tn96s2");

		if (device.technolegyType == TECHNOLOGY_TYPE_MIONET) {
			photoFile.setVirtualPath("/" + device.deviceName);
		} else {
			photoFile.setVirtualPath(device.iconPath);
			this.transcode = "tn96s1";
		}
		this.device = device;
		isSelect = false;
	}

	@Override
	public Bitmap getDefaultBitmap() {
		return BitmapFactory.decodeResource(
				application.getResources(),
				R.drawable.thumb_rnd_dufault);
	}

	@Override
	public String getTitle() {
		return device.deviceName;
	}

	/**
	 * Client versions 1.3.1, 1.3 and 1.2 use the hash-based getFileName. Any other version,
	 * including null, uses the user-name based getFileNameOfOldVersion. The result is memoized in
	 * file.
	 */
	@Override
	public File getFile() {
		if (file == null) {
			File iconDir = CacheAgentManager.getInstance().getIconDir(
					this.device.clientVersion);
			if ("1.3.1".equals(this.device.clientVersion)
					|| "1.3".equals(this.device.clientVersion)
					|| "1.2".equals(this.device.clientVersion)) {
				// These client versions use the new-style icon file name
				file = new File(iconDir, getFileName());
			} else {
				file = new File(iconDir, getFileNameOfOldVersion());
			}
		}
		return file;
	}

	@Override
	public synchronized String getFileName() {
		String userName = this.device.deviceUUID;
		String hash;
		if ("mionet".equals(technologyType)) {
			hash = HashUtils.hash(userName + transcode + this.getVirtualPath());
		} else {
			hash = HashUtils.hash(transcode + this.getVirtualPath());
		}

		return hash + ".cache";
	}

	/**
	 * Hashes the device user name, transcode and virtual path, and also stores the result in
	 * fileName.
	 */
	public synchronized String getFileNameOfOldVersion() {
		String userName = this.device.userName;
		fileName = HashUtils.hash(userName + transcode
				+ this.getVirtualPath())
				+ ".cache";
		return fileName;
	}

	@Override
	public String getVirtualPath() {
		return photoFile.getVirtualPath();
	}

	/**
	 * Once the file is found the status is set to 2 and stays there; until then the stored value
	 * is returned.
	 */
	@Override
	public int getCacheStatus() {
		if (this.fileExists()) {
			cacheStatus = 2;
		}
		return cacheStatus;
	}

	@Override
	public Bitmap getStaticDefaultBitmap() {
		return null;
	}

}
