package com.prinetor.ui.activity.helper;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.core.miocrawlerdb.filesystem.AllThumbnailPageRecordForOrion;
import com.selrovik.common.core.miocrawlerdb.filesystem.ThumbnailPageRecordForOrion;
import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.adapter.FolderListAdapter;

import java.util.List;

/**
 * Builds the photo lists of the current device: view type 3 (image) lists every photo of the
 * device, any other type the photos directly in parent; and the device's favorites.
 */
public class ImagesDataFactory {

	/**
	 * Returns null when no device is current.
	 */
	public static List<PhotoFile> getList(PhotoFile parent, int viewType) {
		Device device = PrineTorApplication.currentDevice;
		if (device == null) {
			return null;
		}
		if (viewType == 3) {
			return new AllThumbnailPageRecordForOrion(device,
					PrineTorApplication.miocrawlerDBManager.currentDB,
					FolderListAdapter.THIS_FOLDER_NAME,
					PrineTorApplication.displayMetricsAdapter.getBigTranscode(), false,
					PrineTorApplication.searchFilterHelper,
					Preferences.getInstance().getSortMode());
		}
		return new ThumbnailPageRecordForOrion(device, parent,
				PrineTorApplication.miocrawlerDBManager.currentDB,
				FolderListAdapter.THIS_FOLDER_NAME,
				PrineTorApplication.displayMetricsAdapter.getBigTranscode(), false,
				PrineTorApplication.searchFilterHelper,
				Preferences.getInstance().getSortMode());
	}

	/**
	 * The current device's favorites in the saved sort mode, each with the given transcode.
	 */
	public static List<PhotoFile> getFavoriteList(String transcode) {
		Device device = PrineTorApplication.currentDevice;
		if (device == null) {
			return null;
		}
		return PrineTorApplication.deviceManager.getAllFavorites(device.orionDeviceId,
				Preferences.getInstance().getSortMode(), transcode);
	}
}
