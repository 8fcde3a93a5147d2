/*
 * Supplies the base photo browser with a device photo list and its actions. onFirstInit takes the
 * list from StateHelper, and each page reads a clone set to the large transcode; whether that
 * transcode's cache file exists decides if a bitmap can be shown. Menu actions queue rename,
 * delete or print work. The shared DownloadImageTaskManager's onSuccess and onFailure callbacks
 * then update the catalog DB and favorites and adjust the list on the UI thread.
 * StateHelper.isDBUpdatedFromSingleImage is set on every catalog or favorite change made here.
 */
package com.prinetor.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.orion.device.FileContentsAgent;
import com.selrovik.common.core.download.DownloadImageTaskManager;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.core.widget.phototouchbrowser.ThumbnailUtils;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StateHelper;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.mobile.common.chromecast.CastManager;
import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.ui.activity.base.AbstractPhotoBrowserActivity;
import com.prinetor.ui.activity.helper.ImagesDataFactory;
import com.prinetor.ui.activity.helper.PrintOriginalPhotoLoader;
import com.prinetor.ui.widget.RenameDialog;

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

	/**
	 * Characters a file name can't hold; RenameDialog disables OK while the input has one.
	 */
	private static final Pattern INVALID_NAME_CHARS = Pattern.compile("[\\\\/:*?\"<>|]");

	/**
	 * getItem hands out clones, so the transcode and cache path set there never reach these
	 * entries; only onPhotoChanged edits or removes them.
	 */
	private List<PhotoFile> list;
	private ThumbnailUtils thumbnailUtils = new ThumbnailUtils();
	/**
	 * Decoded on first request and reused after that.
	 */
	private Bitmap defaultBitmap;

	@Override
	public DisplayTextInterface onFirstInit() {
		StateHelper state = StateHelper.getInstance();
		// Favorites are listed for the large transcode; other lists come from the parent folder
		// and view type left in StateHelper.
		if (state.isFavoriteSingleImage()) {
			list = ImagesDataFactory.getFavoriteList(getBigTranscode());
		} else {
			list = ImagesDataFactory.getList(state.getSingleImageParent(), state.getSingleImageViewType());
		}
		// The intent index is clamped into the list: index 7 with 5 photos gives 4, and an empty
		// list gives 0, because max raises the -1 from min.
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
		// The cache path is cleared so that no path held by the list entry is carried into the
		// large-transcode copy.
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
		// Without a current device there is no cache location, so nothing counts as cached.
		if (path == null || PrineTorApplication.currentDevice == null) {
			return null;
		}
		String cachePath = PrineTorApplication.cacheDirManager.getImageCacheFilePath(PrineTorApplication.currentDevice, path, getBigTranscode());
		// The path is returned only once the file exists, so a photo still downloading reads as
		// not cached.
		return new File(cachePath).exists() ? cachePath : null;
	}

	@Override
	public Bitmap getBitmap(int index) {
		String path = getCachedPath(index);
		// A photo that is not cached gives null, not a placeholder.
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
		// Both the phone's network and the current device must be reachable.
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
		// A missing or root parent shows the device name instead of a folder name.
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
		// createdTime is multiplied by 1000 because Date takes milliseconds, so the field is read
		// as seconds.
		creation.setText(getString(R.string.Creation_date) + " "
				+ DateFormat.getDateTimeInstance().format(new Date(file.createdTime * 1000L)));
		TextView path = (TextView) findViewById(R.id.image_path_text);
		path.setText(getString(R.string.Path) + " " + file.getVirtualPath());
	}

	@Override
	protected void updateFavoriteView(int index) {
		PhotoFile file = getItem(index);
		// The star is updated only when the button exists and a device is current; favorites are
		// looked up by device id and virtual path.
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
		// Set on every favorite change, the same flag that onSuccess sets after a rename or
		// delete.
		StateHelper.isDBUpdatedFromSingleImage = true;
		// The button follows the new value only after the favorite store has been changed.
		quickactionView.setSelected(isLiked);
	}

	@Override
	public String getEmailUrl(int index) throws UnsupportedEncodingException {
		return FileContentsAgent.getEmailUrl(PrineTorApplication.currentDevice, getVirtualPath(index));
	}

	@Override
	protected void toRotateImage() {
	}

	/**
	 * Sends the photo to the connected cast device, if any.
	 */
	@Override
	protected void updateChromecast(int index) {
		CastManager castManager = CastManager.getInstance();
		PhotoFile file = getItem(index);
		// Sends only when a cast session is ready and the page has a photo; a failure to build the
		// link or to send is only logged.
		if (castManager != null && castManager.isReady() && file != null) {
			try {
				castManager.sendImage(file.getName(), getEmailUrl(index));
			} catch (Exception e) {
				Log.w(tag, "updateChromecast", e);
			}
		}
	}

	@Override
	protected void showDisopenMsgAndFinish() {
		Toast.makeText(this, R.string.NoPhotosFound, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void showSlideShowToast() {
		Toast.makeText(this, R.string.Slideshow_stop_hint, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The recent photos (PrineTorApplication.getLatestSingleImagePath) are the cached ones newest
	 * first, so a photo seen counts as new.
	 */
	@Override
	public void addRecentInfo(int currentIndex) {
		// Only a cached photo is touched, so one not yet downloaded can't count as recent.
		String path = getCachedPath(currentIndex);
		if (path != null) {
			new File(path).setLastModified(System.currentTimeMillis());
		}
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
	 * The base menu code hides what the device or the photo doesn't allow; the menu shows in every
	 * mode, and in the slideshow any item only stops it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.single_photo_menu, menu);
		// Inflated before the base call, so the base code can hide items of this menu.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Anything the base handles ends here, before the current photo is looked up.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		final PhotoFile file = getItem(currentIndex);
		if (file == null) {
			return false;
		}
		switch (item.getItemId()) {
		case R.id.single_menu_play:
			playSlideShow();
			return true;
		case R.id.single_menu_info:
			toggleInfoLayout();
			return true;
		case R.id.single_menu_print:
			// The original transcode is set on the clone, so printing fetches the full file
			// without touching the list entry.
			file.setTranscode(PhotoFile.TRANSCODE_ORIGINAL);
			new PrintOriginalPhotoLoader(this, file, getString(R.string.Downloading_original),
					downloadImageTaskManager).execute();
			return true;
		case R.id.menu_chromecast:
			if (mCastDeviceDialog != null)
				mCastDeviceDialog.show();
			return true;
		case R.id.single_menu_rename:
			// The null third argument means there is no earlier clash to report, unlike the retry
			// in doRename.
			new RenameDialog(this, file.getName(), null, INVALID_NAME_CHARS).getDialog().show();
			return true;
		case R.id.single_menu_delete:
			DialogUtils.makeConfirmDialogYes(this, getString(R.string.AppName), getString(R.string.Delete_photo_confirm),
					getString(android.R.string.ok), getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The delete runs as a queued task; the catalog and the list change
							// only in onSuccess.
							file.actionType = PhotoFile.ActionType.DELETE;
							downloadImageTaskManager.addTask(file);
						}
					}, null).show();
			return true;
		case R.id.share_as_link:
			try {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, file.getName());
				// The shared text is the same link used for email and casting; any failure here is
				// only logged.
				share.putExtra(Intent.EXTRA_TEXT, getEmailUrl(currentIndex));
				startActivity(Intent.createChooser(share, getString(R.string.Share_as_link)));
			} catch (Exception e) {
				Log.w(tag, "share_as_link", e);
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * Called by RenameDialog's OK: queues the rename of the current photo on the device; onSuccess
	 * renames it in the catalog. A name already in the folder asks again, telling so.
	 */
	public void doRename(String newName, Pattern verifyPattern) {
		PhotoFile file = getItem(currentIndex);
		// A null name counts as empty, and surrounding spaces are dropped before the checks.
		newName = newName == null ? "" : newName.trim();
		// An empty name, or one holding a forbidden character, only shows a failure toast.
		if (file == null || StringUtils.isEmpty(newName) || verifyPattern.matcher(newName).find()) {
			Toast.makeText(this, R.string.Rename_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		// An unchanged name needs no task.
		if (newName.equals(file.getName())) {
			return;
		}
		// A name already in the photo's folder in the catalog DB reopens the dialog with that name
		// as the clash to report, so the user can choose again.
		if (PrineTorApplication.miocrawlerDBManager.currentDB.isFileExistedInMiocrawlerDB(
				PhotoFile.toParent(file.getVirtualPath()), newName)) {
			new RenameDialog(this, newName, newName, verifyPattern).getDialog().show();
			return;
		}
		// The task carries the new name on the clone; the list entry keeps its path until
		// onSuccess.
		file.actionType = PhotoFile.ActionType.RENAME;
		file.setNewName(newName);
		downloadImageTaskManager.addTask(file);
	}

	@Override
	public void onSuccess(List<PhotoFile> files) throws Exception {
		for (final PhotoFile file : files) {
			// Downloads only mark the page as cached; catalog changes are made only for rename and
			// delete.
			if (file.actionType == PhotoFile.ActionType.DOWNLOAD) {
				onCached(file.getVirtualPath());
				continue;
			}
			final String folder = PhotoFile.toParent(file.getVirtualPath());
			if (file.actionType == PhotoFile.ActionType.RENAME) {
				// The catalog row and the favorite are renamed within the parent folder, so
				// /a/b.jpg renamed to c.jpg becomes /a/c.jpg.
				PrineTorApplication.miocrawlerDBManager.currentDB.renameFileFromMiocrawlerDB(folder, file.getName(), file.getNewName());
				PrineTorApplication.deviceManager.updateSingleFavoriteWihtNewName(PrineTorApplication.currentDevice.orionDeviceId,
						file.getVirtualPath(), FileUtils.concat(folder, file.getNewName()), file.getNewName());
			} else if (file.actionType == PhotoFile.ActionType.DELETE) {
				PrineTorApplication.miocrawlerDBManager.currentDB.deleteFileFromMiocrawlerDB(folder, file.getName());
			}
			StateHelper.isDBUpdatedFromSingleImage = true;
			// The list is changed on the UI thread, while the DB work stays on the callback's
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					onPhotoChanged(file);
				}
			});
		}
	}

	/**
	 * Brings the list in line with a photo renamed or deleted on the device.
	 */
	private void onPhotoChanged(PhotoFile file) {
		for (int i = 0; i < size(); i++) {
			PhotoFile item = list.get(i);
			// The entry is matched by its old virtual path, which the task clone still holds.
			if (!item.getVirtualPath().equals(file.getVirtualPath())) {
				continue;
			}
			if (file.actionType == PhotoFile.ActionType.RENAME) {
				// Only the entry's path changes; its index stays.
				item.setVirtualPath(FileUtils.concat(PhotoFile.toParent(item.getVirtualPath()), file.getNewName()));
			} else {
				list.remove(i);
				// Deleting the last photo closes the browser.
				if (size() == 0) {
					finish();
					return;
				}
				// The index stays unless it ran past the end: deleting item 4 of 5 moves to 3,
				// while deleting item 1 keeps index 1, which now shows the next photo.
				setCurrentIndex(Math.min(currentIndex, size() - 1));
				initMode(SLIDE_MODE_TOUCH, false);
			}
			break;
		}
		// The title is refreshed after any change, even when no entry matched.
		sendHandlerMessage(HANDLER_REFRESH_TITLE);
	}

	@Override
	public void onFailure(final PhotoFile file, final String summary) throws Exception {
		// A failed download goes to the base handling for that page; a failed rename or delete
		// shows an alert.
		if (file.actionType == PhotoFile.ActionType.DOWNLOAD) {
			onFailure(file.getVirtualPath(), summary);
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				DialogUtils.makeAlertDialogWithSpecifyTitle(PhotoBrowserActivity.this, getString(R.string.AppName),
						getString(file.actionType == PhotoFile.ActionType.RENAME ? R.string.Rename_failed : R.string.Delete_failed), null).show();
			}
		});
	}

	@Override
	public void onProgress(String fullPath, long readedSize, long totalSize) {
	}
}
