package com.prinetor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.miocrawlerdb.FirstSetupProgressDialog;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.core.notify.GlobalNotifyManager;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StateHelper;
import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.activity.helper.AppFolderMenuHelper;
import com.prinetor.ui.activity.helper.MemoryManager;
import com.prinetor.ui.activity.helper.OpenDeviceLoader;
import com.prinetor.ui.adapter.FolderListAdapter;
import com.prinetor.ui.fragment.AbstractPhotoFragment;
import com.prinetor.ui.fragment.DevicesFragment;
import com.prinetor.ui.fragment.FavoritelFragment;
import com.prinetor.ui.fragment.FolderListFragment;
import com.prinetor.ui.fragment.ThumbnailFragment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The photo hub. The left pane (the whole screen on a phone) shows the devices list, then the
 * opened device's albums, folders or all photos, then a folder's thumbnails. Tablets show the
 * chosen photos in the right pane (right_image). View types are 1 album, 2 folder and 3 image.
 * The folders opened on the way down are kept on the StateHelper stack for Back.
 */
public class PhotosDisplayActivity extends AbstractActivity implements FirstSetupProgressDialog.DisplayTextInterface,
		FirstSetupProgressDialog.OnDownloadMiocrawlerDbListener, GlobalNotifyManager.GlobalNotifyListener {

	private static final String tag = "PhotosDisplayActivity";

	public static final String INTENT_DEVICE = "device";
	/**
	 * Path the right pane is keyed with while the favorites are shown.
	 */
	public static final String FAVORITE_PATH = "PhotosDisplayActivity.favorite";
	public static final int REQUEST_SEARCH = 100;
	public static final int REQUEST_FULL_SCREEN = 101;

	private AppFolderMenuHelper menuHelper;
	private int viewType;
	private PhotoFile rootFolder;
	private PhotoFile currentParent;
	private Fragment currentFragment;
	private boolean isRootFolder;
	private int thumbnailIndex = -1;

	/**
	 * Returns to the hub, reusing the instance in the task, and closes the calling screen.
	 */
	public static void goToPhotosDisplay(Activity activity) {
		Intent intent = new Intent(activity, PhotosDisplayActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		if (!(activity instanceof PhotosDisplayActivity)) {
			activity.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			initContentView(R.layout.photos_display, R.layout.photos_display_tablet, R.layout.photos_display_tablet);
			viewType = Preferences.getInstance().getViewType();
			if (viewType < 1 || viewType > 3) {
				viewType = 2;
			}
			menuHelper = new AppFolderMenuHelper(this, viewType);
			StateHelper.isFavortriteListShown = false;
			resetRightPane();
			Device device = getIntent().getParcelableExtra(INTENT_DEVICE);
			if (device != null) {
				goToDevicesList(new AtomicBoolean(false));
				openDevice(device);
			} else if (PrineTorApplication.currentDevice != null && PrineTorApplication.miocrawlerDBManager.currentDB != null
					&& PrineTorApplication.miocrawlerDBManager.isValidDatabase(PrineTorApplication.currentDevice)) {
				showRootFolder();
			} else {
				goToDevicesList(new AtomicBoolean(false));
			}
		} catch (Exception e) {
			Log.e(tag, "onCreate", e);
		}
	}

	/**
	 * Logs in to the device in the background; OpenDeviceLoader then calls onOpenDeviceSuccess.
	 */
	public void openDevice(Device device) {
		new OpenDeviceLoader(this, getString(R.string.Opening_device), true, device, OpenDeviceLoader.WHAT_BROWSER).execute();
	}

	/**
	 * The device is logged in. Its catalog database is checked, downloaded when missing or old,
	 * and the root folder is shown when that is done. An offline device with a valid database is
	 * browsed at once.
	 */
	public void onOpenDeviceSuccess(Device device, int what) {
		getWdFragmentManager().checkAndResetWhenLogin(this);
		if (PrineTorApplication.isOnline(device)) {
			new FirstSetupProgressDialog(this, this, device, PrineTorApplication.miocrawlerDBManager,
					PrineTorApplication.cacheDirManager, PrineTorApplication.deviceManager, this,
					PrineTorApplication.globalNotifyManager).firstSetup();
		} else {
			showRootFolder();
		}
	}

	@Override
	public void onFinished() {
		PrineTorApplication.miocrawlerDBManager.setCurrentDevice(PrineTorApplication.currentDevice);
		// the refresh held back while the device opened goes on
		PrineTorApplication.miocrawlerDBManager.scheduleNASFreshnessDBDownloading(false);
		showRootFolder();
	}

	@Override
	public void onFailed(String failedMsg, String additionalMessage) {
		Log.w(tag, "first setup failed: " + failedMsg + " " + additionalMessage);
		goToDevicesList(new AtomicBoolean(true));
	}

	@Override
	public void onDownloadDBProgress(int currentSize) {
	}

	private void showRootFolder() {
		rootFolder = PrineTorApplication.miocrawlerDBManager.currentDB.findRootFolder();
		if (rootFolder == null) {
			goToDevicesList(new AtomicBoolean(true));
			return;
		}
		StateHelper.getInstance().clearParentStack();
		StateHelper.isFavortriteListShown = false;
		setRootFolder(true);
		showFolder(rootFolder, viewType);
	}

	/**
	 * Albums (1) and folders (2) are lists; a folder without subfolders and the image view (3) are
	 * thumbnail grids.
	 */
	private void showFolder(PhotoFile parent, int type) {
		currentParent = parent;
		thumbnailIndex = -1;
		if (type == 3 || (!parent.isRoot && !parent.hasSubFolder)) {
			showFragment(ThumbnailFragment.newInstance(parent, type));
		} else {
			showFragment(FolderListFragment.newInstance(parent, type));
		}
		supportInvalidateOptionsMenu();
	}

	private void showFragment(Fragment fragment) {
		if (currentFragment instanceof AbstractPhotoFragment) {
			((AbstractPhotoFragment) currentFragment).releaseAdapter();
		}
		currentFragment = fragment;
		// the thumbnail grid starts loading when its enter animation ends
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left)
				.replace(R.id.photos_content, fragment).commitAllowingStateLoss();
	}

	/**
	 * Opens a row of the folder list: an album always shows its photos; a folder shows its
	 * subfolders when it has any, else its photos. The folder left is kept for Back.
	 */
	public void openFolder(PhotoFile folder) {
		if (viewType == 1) {
			folder.hasSubFolder = false;
		} else if (folder.getName().contains(FolderListAdapter.THIS_FOLDER_NAME)) {
			folder.hasSubFolder = false;
		} else {
			// only a folder never queried gets its sub folder count from the database
			if (folder.subFolderCount == -1) {
				folder.subFolderCount = PrineTorApplication.miocrawlerDBManager.currentDB.getSubFolderCount(folder.getVirtualPath() + "/%");
			}
			folder.hasSubFolder = folder.subFolderCount > 0;
		}
		StateHelper.getInstance().putActivityFolderParent(currentParent, false);
		setRootFolder(false);
		showFolder(folder, viewType);
	}

	/**
	 * Shows the saved devices. With isResetDevice set, the opened device and its photos are
	 * dropped.
	 */
	public void goToDevicesList(AtomicBoolean isResetDevice) {
		if (isResetDevice.get()) {
			StateHelper.getInstance().clearParentStack();
			currentParent = null;
			resetRightPane();
		}
		StateHelper.isFavortriteListShown = false;
		thumbnailIndex = -1;
		showFragment(DevicesFragment.newInstance());
		setTitle(R.string.Devices);
		supportInvalidateOptionsMenu();
	}

	/**
	 * Forgets the photo shown on the right; a tablet shows the default picture there.
	 */
	private void resetRightPane() {
		if (isPhone()) {
			getWdFragmentManager().resetCurrentPhotoWhenBack();
		} else {
			getWdFragmentManager().showDefaultPhoto(this);
		}
	}

	public boolean isDevicesListShowing() {
		return currentFragment instanceof DevicesFragment;
	}

	public void setRootFolder(boolean isRoot) {
		isRootFolder = isRoot;
	}

	/**
	 * Shows the root of the device in the new view type, which is saved as the preferred one.
	 */
	public void changeViewType(int newViewType) {
		viewType = newViewType;
		Preferences.getInstance().setViewType(newViewType);
		showRootFolder();
	}

	public boolean sort(int sortMode) {
		if (currentFragment instanceof AbstractPhotoFragment) {
			((AbstractPhotoFragment) currentFragment).sort(sortMode);
		}
		supportInvalidateOptionsMenu();
		return true;
	}

	public void turnToFavorite() {
		StateHelper.isFavortriteListShown = true;
		thumbnailIndex = -1;
		showFragment(FavoritelFragment.newInstance(currentParent));
		supportInvalidateOptionsMenu();
	}

	/**
	 * Opens the photo at position of the list kept in StateHelper in the full-screen browser.
	 */
	public void turnToFullScreen(int position) {
		StateHelper.getInstance().setStateData(StateHelper.INTENT_EXTRA_KEY_INDEX, position);
		Intent intent = new Intent(this, PhotoBrowserActivity.class);
		intent.putExtra(StateHelper.INTENT_EXTRA_KEY_INDEX, position);
		startActivityForResult(intent, REQUEST_FULL_SCREEN);
	}

	public void showRightPhotos(int position) {
		getWdFragmentManager().showRightPhoto(this, position);
	}

	public boolean isThumbnailShowing() {
		return currentFragment instanceof ThumbnailFragment;
	}

	public int getThumbnailIndex() {
		return thumbnailIndex;
	}

	public void setThumbnailIndex(int index) {
		thumbnailIndex = index;
	}

	/**
	 * The path the right pane's photos belong to.
	 */
	public String getCurrentPath() {
		if (StateHelper.isFavortriteListShown) {
			return FAVORITE_PATH;
		}
		return currentParent == null ? null : currentParent.getVirtualPath();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		TextView titleView = (TextView) findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			return menuHelper.onCreateOptionsMenu(menu);
		} catch (Exception e) {
			Log.e(tag, "onCreateOptionsMenu", e);
			return false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			menuHelper.checkAndInitMenus(menu);
			if (isDevicesListShowing()) {
				menuHelper.setMenuVisibaleWithDevices(false);
				MenuItem clear = menu.findItem(R.id.folder_menu_clear_search);
				if (clear != null) {
					clear.setVisible(false);
				}
			} else {
				menuHelper.setMenuVisibaleWithDevices(true);
				menuHelper.setMenuVisibaleWithFavorite(StateHelper.isFavortriteListShown);
				if (!StateHelper.isFavortriteListShown) {
					menuHelper.updateSearchMenu();
				}
				menuHelper.setSortMenuSelect(menu);
			}
		} catch (Exception e) {
			Log.e(tag, "onPrepareOptionsMenu", e);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == R.id.folder_menu_clear_search) {
				PrineTorApplication.searchFilterHelper.clearSearchCondtion();
				MemoryManager.getInstance().clear();
				showRootFolder();
				return true;
			}
			return menuHelper.onOptionsItemSelected(item);
		} catch (Exception e) {
			Log.e(tag, "onOptionsItemSelected", e);
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (requestCode == REQUEST_SEARCH && PrineTorApplication.searchFilterHelper.isSearchFilterApplied()
					&& PrineTorApplication.currentDevice != null) {
				// SearchActivity answers 101 once a search is set; the results start at the root.
				showRootFolder();
			} else if (requestCode == REQUEST_FULL_SCREEN) {
				getWdFragmentManager().updateFaveritoteWhenBackFromSingleImage();
				Object index = StateHelper.getInstance().getStateData(StateHelper.INTENT_EXTRA_KEY_INDEX);
				if (currentFragment instanceof AbstractPhotoFragment) {
					AbstractPhotoFragment fragment = (AbstractPhotoFragment) currentFragment;
					if (StateHelper.isDBUpdatedFromSingleImage) {
						StateHelper.isDBUpdatedFromSingleImage = false;
						fragment.refreshList();
					}
					if (index instanceof Integer) {
						thumbnailIndex = (Integer) index;
					}
					fragment.refreshNow();
				}
			}
		} catch (Exception e) {
			Log.e(tag, "onActivityResult", e);
		}
	}

	/**
	 * Back closes the tablet's tip page, then the favorites, then walks up the folders opened and
	 * from the root goes to the devices list. The devices list closes the hub.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (getWdFragmentManager().tipFragment != null) {
				getWdFragmentManager().hideTip(this);
			} else if (isDevicesListShowing()) {
				getWdFragmentManager().resetCurrentPhotoWhenBack();
				finish();
			} else if (StateHelper.isFavortriteListShown) {
				StateHelper.isFavortriteListShown = false;
				showFolder(currentParent, viewType);
			} else if (!isRootFolder && !StateHelper.getInstance().isParentStackEmpty()) {
				PhotoFile parent = StateHelper.getInstance().getParentFolder(false);
				setRootFolder(parent.isRoot);
				showFolder(parent, viewType);
			} else {
				goToDevicesList(new AtomicBoolean(true));
			}
		} catch (Exception e) {
			Log.e(tag, "onBackPressed", e);
		}
	}

	/**
	 * The app's notices reach the hub while it shows.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		PrineTorApplication.globalNotifyManager.addListener(this);
	}

	@Override
	protected void onPause() {
		PrineTorApplication.globalNotifyManager.removeListener(this);
		super.onPause();
	}

	@Override
	public void onGlobalNetworkConnectNotify() {
		notifyNetworkConnectivity();
	}

	@Override
	public void onGlobalShowNetworkStatusNotify(int networkStatus) {
		handlerAbstract.sendMessage(handlerAbstract.obtainMessage(SHOW_NETWORK_STATUS, networkStatus, 0));
	}

	@Override
	public void onGlobalNoSDCardNotify() {
		PrineTorApplication.globalNotifyManager.sdCardRequiredWarning = PrineTorApplication.warningDialogManager
				.showWarningAndClose(getString(R.string.AppName), getString(R.string.NoSdCard), this);
	}

	@Override
	public void onGlobalNoSpaceNotify() {
		PrineTorApplication.warningDialogManager.showWarningDialog(getString(R.string.AppName), getString(R.string.NoEnoughSpace), this);
	}

	@Override
	public void onGlobalOrionInvalidUserNotify(Device device, String errorCodeString) {
		mApplication.showOrion401Message(errorCodeString, this);
	}

	/**
	 * The refresh brought a new catalog of the device shown: the folder or photos shown are read
	 * again.
	 */
	@Override
	public void onGlobalDeviceDBNotify(Device device) {
		if (device.equals(PrineTorApplication.currentDevice) && currentFragment instanceof AbstractPhotoFragment) {
			((AbstractPhotoFragment) currentFragment).refreshList();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			menuHelper.close();
		} catch (Exception e) {
			Log.e(tag, "onDestroy", e);
		}
		super.onDestroy();
	}

	@Override
	public String getMioDbOldVersionMsg() {
		return getString(R.string.MioDB_old_version);
	}

	@Override
	public String getMioDbUpgradeMsg(String requiredVersion, String errorMsg) {
		return getString(R.string.MioDB_upgrade, requiredVersion);
	}

	@Override
	public String getFirstSetupMsg() {
		return getString(R.string.First_setup);
	}

	@Override
	public String getFirstSetupFailedMsg() {
		return getString(R.string.Unable_to_connect_to_server);
	}

	@Override
	public String getFirstSetupFailedTitle() {
		return getString(R.string.AppName);
	}

	@Override
	public String getFirstSetupFailedOkBtnText() {
		return getString(android.R.string.ok);
	}
}
