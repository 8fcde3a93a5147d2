package com.prinetor.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.orion.device.FileAgent;
import com.selrovik.common.base.orion.device.FileContentsAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.download.DownloadImageTaskManager;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.core.widget.phototouchbrowser.ThumbnailUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StateHelper;
import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.ui.activity.base.AbstractPhotoBrowserActivity;
import com.prinetor.ui.activity.helper.ImagesDataFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Full-screen browser over the list the hub left in StateHelper (a folder, all photos or the
 * favorites), starting at the index passed in the intent. Photos come in the large transcode from
 * the device and are read from the cache.
 */
public class PhotoBrowserActivity extends AbstractPhotoBrowserActivity<PhotoFile, DownloadImageTaskManager>
		implements DownloadImageTaskManager.DownloadImageStatusChangeListener {

	private static final String tag = "PhotoBrowserActivity";

	private List<PhotoFile> list;
	private ThumbnailUtils thumbnailUtils = new ThumbnailUtils();
	private Bitmap defaultBitmap;

	@Override
	public DisplayTextInterface onFirstInit() {
		StateHelper state = StateHelper.getInstance();
		if (state.isFavoriteSingleImage()) {
			list = ImagesDataFactory.getFavoriteList(getBigTranscode());
		} else {
			list = ImagesDataFactory.getList(state.getSingleImageParent(), state.getSingleImageViewType());
		}
		currentIndex = Math.max(0, Math.min(getIntent().getIntExtra(StateHelper.INTENT_EXTRA_KEY_INDEX, 0), size() - 1));
		return new DisplayTextInterface() {
			public String getCreationDate() {
				return getString(R.string.Creation_date);
			}

			public String getModifiedDate() {
				return getString(R.string.Modified_date);
			}

			public String getPath() {
				return getString(R.string.Path);
			}
		};
	}

	private String getBigTranscode() {
		return PrineTorApplication.displayMetricsAdapter.getBigTranscode();
	}

	@Override
	public DownloadImageTaskManager getDownloadImageTaskManager() {
		DownloadImageTaskManager manager = PrineTorApplication.downloadImageTaskManager;
		manager.statusChangeListener = this;
		return manager;
	}

	@Override
	public PhotoFile getItem(int i) {
		if (list == null || i < 0 || i >= list.size()) {
			return null;
		}
		// a copy asking for the large transcode, so the grid's thumbnails are left as they are
		PhotoFile file = list.get(i).clone();
		file.setTranscode(getBigTranscode());
		file.setCachePath(null);
		return file;
	}

	@Override
	public int size() {
		return list == null ? 0 : list.size();
	}

	@Override
	public String getVirtualPath(int index) {
		PhotoFile file = getItem(index);
		return file == null ? null : file.getVirtualPath();
	}

	@Override
	public String getCachedPath(int pageIndex) {
		return getCachedPath(pageIndex, getVirtualPath(pageIndex));
	}

	/**
	 * The cache file of path in the large transcode, or null while it is not there.
	 */
	@Override
	public String getCachedPath(int currentIndex, String path) {
		if (path == null || PrineTorApplication.currentDevice == null) {
			return null;
		}
		String cachePath = PrineTorApplication.cacheDirManager.getImageCacheFilePath(PrineTorApplication.currentDevice, path, getBigTranscode());
		return new File(cachePath).exists() ? cachePath : null;
	}

	@Override
	public Bitmap getBitmap(int index) {
		String path = getCachedPath(index);
		return path == null ? null : thumbnailUtils.getThumbnail(getBaseContext(), new File(path));
	}

	@Override
	public Bitmap getDefaultBitmap() {
		if (defaultBitmap == null) {
			defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_default_big);
		}
		return defaultBitmap;
	}

	@Override
	public boolean hasConnectivity() {
		return NetworkDetect.isNetworkOk(this) && PrineTorApplication.isOnline(PrineTorApplication.currentDevice);
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public boolean isWD2go() {
		return false;
	}

	@Override
	public String getCurrectPhotoName() {
		PhotoFile file = getItem(currentIndex);
		return file == null ? "" : file.getName();
	}

	@Override
	protected String getPhotoBrowserTitle() {
		if (StateHelper.getInstance().isFavoriteSingleImage()) {
			return getString(R.string.Favorites);
		}
		PhotoFile parent = StateHelper.getInstance().getSingleImageParent();
		return parent == null || parent.isRoot ? PrineTorApplication.currentDevice.deviceName : parent.getName();
	}

	@Override
	protected void setPhotoBrowserTitle(String title) {
		setTitle(title);
		TextView titleView = (TextView) findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	protected void setTitleVisible(boolean isVisiable) {
		View titleView = findViewById(R.id.title);
		if (titleView != null) {
			titleView.setVisibility(isVisiable ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void updateImageInfo() {
		PhotoFile file = getItem(currentIndex);
		if (file == null) {
			return;
		}
		TextView creation = (TextView) findViewById(R.id.creation_date_text);
		creation.setText(getString(R.string.Creation_date) + " "
				+ DateFormat.getDateTimeInstance().format(new Date(file.createdTime * 1000L)));
		TextView path = (TextView) findViewById(R.id.image_path_text);
		path.setText(getString(R.string.Path) + " " + file.getVirtualPath());
	}

	@Override
	protected void updateFavoriteView(int index) {
		PhotoFile file = getItem(index);
		if (btnFavorite != null && file != null && PrineTorApplication.currentDevice != null) {
			btnFavorite.setSelected(PrineTorApplication.deviceManager.checkFavoriteExist(
					PrineTorApplication.currentDevice.orionDeviceId, file.getVirtualPath()));
		}
	}

	@Override
	protected void toggleFavoriteImage(View quickactionView, boolean isLiked) {
		PhotoFile file = getItem(currentIndex);
		if (file == null || PrineTorApplication.currentDevice == null) {
			return;
		}
		String deviceId = PrineTorApplication.currentDevice.orionDeviceId;
		if (isLiked) {
			PrineTorApplication.deviceManager.insertFavorite(file.id, deviceId, file.getVirtualPath(), file.getName(),
					file.createdTime, file.lastModifyTime, Integer.MAX_VALUE);
		} else {
			PrineTorApplication.deviceManager.removeSingleFavorite(deviceId, file.getVirtualPath());
			removedFavorites.add(file.getVirtualPath());
		}
		StateHelper.isDBUpdatedFromSingleImage = true;
		quickactionView.setSelected(isLiked);
	}

	@Override
	public String getEmailUrl(int index) throws UnsupportedEncodingException {
		return FileContentsAgent.getEmailUrl(PrineTorApplication.currentDevice, getVirtualPath(index));
	}

	@Override
	protected void toRotateImage() {
	}

	@Override
	protected void updateChromecast(int index) {
	}

	@Override
	protected void showDisopenMsgAndFinish() {
		Toast.makeText(this, R.string.NoPhotosFound, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void showSlideShowToast() {
	}

	@Override
	public void addRecentInfo(int currentIndex) {
	}

	@Override
	public int getStatusBarHeight() {
		return PrineTorApplication.displayMetricsAdapter.getStatusBarHeight();
	}

	@Override
	public int getBottomSatusBarHeight() {
		return 0;
	}

	@Override
	public void setNeedCancelNetworkRequests(boolean b) {
		needCancelNetworkRequests = b;
	}

	/**
	 * Renames the current photo on the device and in the catalog, off the UI thread; see
	 * RenameDialog. A name not matching verifyPattern is refused.
	 */
	public void doRename(final String newName, Pattern verifyPattern) {
		final PhotoFile file = getItem(currentIndex);
		if (file == null || newName == null || (verifyPattern != null && !verifyPattern.matcher(newName).matches())) {
			Toast.makeText(this, R.string.Rename_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				boolean done = false;
				try {
					Device device = PrineTorApplication.currentDevice;
					String folder = PhotoFile.toParent(file.getVirtualPath());
					done = FileAgent.renameFile(device.getWdHttpClient(), device,
							PrineTorApplication.deviceManager.getDeviceWanLanState(device).isLan(),
							folder, file.getName(), newName, file.lastModifyTime)
							&& PrineTorApplication.miocrawlerDBManager.currentDB.renameFileFromMiocrawlerDB(folder, file.getName(), newName);
				} catch (Exception e) {
					Log.w(tag, "doRename", e);
				}
				final boolean renamed = done;
				runOnUiThread(new Runnable() {
					public void run() {
						if (renamed) {
							list.get(currentIndex).setName(newName);
							StateHelper.isDBUpdatedFromSingleImage = true;
							sendHandlerMessage(HANDLER_REFRESH_TITLE);
						} else {
							Toast.makeText(PhotoBrowserActivity.this, R.string.Rename_failed, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onSuccess(List<PhotoFile> files) throws Exception {
		for (PhotoFile file : files) {
			onCached(file.getVirtualPath());
		}
	}

	@Override
	public void onFailure(PhotoFile file, String summary) throws Exception {
		onFailure(file.getVirtualPath(), summary);
	}

	@Override
	public void onProgress(String fullPath, long readedSize, long totalSize) {
	}
}
