/*
 * Holds the process-wide state the screens share. onCreate builds the display, cache-dir and
 * notify managers and picks the cloud server address; initialize, run later and only once, builds
 * the device, download, catalog and upload managers from those. Static fields carry the managers
 * and the current device, so any class reaches them through the class or getInstance. The server
 * methods take a resource array entry by server type, let a default-preferences setting override
 * it, and push the result to every holder of a copy. Storage, network and dialog notices go to the
 * activity that setActivity recorded as in front.
 */
package com.prinetor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.selrovik.common.base.adapter.DisplayMetricsAdapter;
import com.selrovik.common.base.cache.CacheException;
import com.selrovik.common.base.cache.CacheSizeManager;
import com.selrovik.common.base.localdevice.LocalDevice;
import com.selrovik.common.base.localdevice.LocalUser;
import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.server.RedirectAgent;
import com.selrovik.common.base.settings.Settings;
import com.selrovik.common.core.device.DeviceManager;
import com.selrovik.common.core.device.MediacrawlerManager;
import com.selrovik.common.core.download.CacheDirManager;
import com.selrovik.common.core.download.DownloadIconManager;
import com.selrovik.common.core.download.DownloadImageTaskManager;
import com.selrovik.common.core.miocrawlerdb.MiocrawlerDBManager;
import com.selrovik.common.core.notify.GlobalNotifyManager;
import com.selrovik.common.core.upload.UploadCameraManager;
import com.selrovik.common.core.upload.UploadImageTaskManager;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.PhoneInfoUtils;
import com.selrovik.common.utils.http.AbstractHttpClient;
import com.selrovik.mobile.common.chromecast.CastManager;
import com.prinetor.appwidget.PrineTorAppWidgetProvider;
import com.prinetor.core.MionetServerAgent;
import com.prinetor.core.NetworkManager;
import com.prinetor.model.Cache;
import com.prinetor.model.Camera;
import com.prinetor.model.ISharesModel;
import com.prinetor.model.SharesModel;
import com.prinetor.ui.activity.AddDeviceActivity;
import com.prinetor.ui.activity.FolderListActivity;
import com.prinetor.ui.activity.HelpActivity;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.prinetor.ui.activity.WelcomeActivity;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.activity.base.AbstractListActivity;
import com.prinetor.ui.activity.helper.SearchFilterHelper;
import com.prinetor.util.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The application: holds the managers the screens share, the server addresses chosen by server
 * type, the storage state with its notifications and the activity in front.
 */
public class PrineTorApplication extends Application {

	private static final String tag = "PrineTorApplication";

	/**
	 * Connect timeout of the reachability probe, in seconds.
	 */
	public static final int INTERNET_TIMEOUT = 10;

	/**
	 * Settings that point the cloud server (host[:port]) and the older cloud service (host[:port])
	 * at another machine. Without them the entry of the debug server address array for the chosen
	 * server type is used.
	 */
	private static final String KEY_ORION_SERVER_ADDRESS = "orionServerAddress";
	private static final String KEY_PHOTO_SERVER_ADDRESS = "photoServerAddress";

	/**
	 * Default-preferences key of the last locally logged-in user name, written by
	 * saveCurrentUserNameToPrefs and read by getCurrentUserNameFromPrefs.
	 */
	private static final String KEY_CURRENT_USER_NAME = "currentUserName";
	/**
	 * Default-preferences key of the comma-separated orion device ids kept by AutoUploadPrefs; an
	 * absent or empty value means no ids.
	 */
	private static final String KEY_AUTO_UPLOAD_PREFS = "autoUploadPrefs";

	/**
	 * Set first thing in onCreate; static helpers such as notifyPasswordInvaid and
	 * removeAllFolderListActivity read it without a null check, so they need onCreate to have run.
	 */
	private static PrineTorApplication instance = null;

	/**
	 * Built in onCreate; getWidth, getScreenWidthInches, isPhone, isWVGA and getStatusBarHeight
	 * read it without a null check.
	 */
	public static DisplayMetricsAdapter displayMetricsAdapter;
	public static CacheDirManager cacheDirManager;
	/**
	 * Built in initialize and left null when no storage card is there, which is why getTotalSDSize
	 * and hasCachedData test it for null.
	 */
	public static CacheSizeManager cacheSizeManager;
	/**
	 * Built in onCreate; initialize registers it for missing-card and HTTP connection events.
	 */
	public static GlobalNotifyManager globalNotifyManager;
	/**
	 * Null until initialize; isOnline and initFirmwareInfo call it without a null check.
	 */
	public static DeviceManager deviceManager;
	public static DownloadIconManager downloadIconManager;
	/**
	 * Made for the opened device by OpenDeviceLoader; null until a device is opened.
	 */
	public static DownloadImageTaskManager downloadImageTaskManager;
	public static MiocrawlerDBManager miocrawlerDBManager;
	public static MediacrawlerManager mediacrawlerManager;
	public static UploadCameraManager uploadCameraManager;
	/**
	 * Built when the class loads, so these two are usable before onCreate.
	 */
	public static SearchFilterHelper searchFilterHelper = new SearchFilterHelper();
	public static WarningDialogManager warningDialogManager = new WarningDialogManager();

	/**
	 * The device the screens show. The catalog refresh takes it as the focus device and
	 * getLatestSingleImagePath lists its cached files; null means none is open.
	 */
	public static Device currentDevice;

	/**
	 * The cloud server (host[:port]) chosen by setOrionBaseURL.
	 */
	public static String serverAddress;

	/**
	 * Users of the device being logged into on the LAN, published by SelectLocalDeviceLoader.
	 */
	public static List<LocalUser> mLocalUsers;

	/**
	 * Devices found on the LAN while the add-device screen scans.
	 */
	public List<LocalDevice> mLocalDevices = new CopyOnWriteArrayList<LocalDevice>();

	/**
	 * The devices, folder and thumbnail screens of the older generation, in opening order.
	 */
	public List<Activity> activityList = new ArrayList<Activity>();

	/**
	 * The screen in front, set by the base activities on resume.
	 */
	public Activity activity;

	/**
	 * Rows handed from one screen to the next one it opens; the next one clears it.
	 */
	public List<? extends Cache> preLoadData;

	public List<Camera> cameraList;

	/**
	 * While set, the older download thread waits (scrolling, screen setup).
	 */
	public AtomicBoolean mBusy = new AtomicBoolean(false);

	public AtomicBoolean canNotDrawViewWhenRotate = new AtomicBoolean(false);

	public boolean isUserLeaveHint = false;

	/**
	 * Set once the invalid password has been reported; cleared when a screen resumes.
	 */
	public boolean hasShowError601 = false;

	public boolean previousNotificationStatus = false;

	/**
	 * Filled by initFirmwareInfo from the device manager.
	 */
	public String mFirmwareVersion;

	/**
	 * The warning shown while no storage card is there; dismissed when a card is mounted.
	 */
	public Dialog sdCardRequiredWarning = null;

	/**
	 * Base URL of the older cloud service; set by setBaseURL, or on first use by getBaseURL from
	 * the stored type.
	 */
	private String baseURL;
	/**
	 * Becomes true only after every manager in initialize has been built.
	 */
	private boolean initialized = false;
	/**
	 * Starts true; initialize sets it false when the cache size manager cannot be built.
	 */
	private boolean sdCardMounted = true;
	private boolean enoughFreeSpace = true;
	/**
	 * The add-device screen given to setAddDeviceActivity; LAN device events go to it while it is
	 * not finishing.
	 */
	private AddDeviceActivity addDeviceActivity;
	/**
	 * Null when making or starting the cast manager failed in onCreate; every cast method checks
	 * it, and isChromeCastSupported is that check.
	 */
	private CastManager castManager;
	/**
	 * Both built on first request under the instance lock.
	 */
	private ISharesModel sharesModel;
	private AutoUploadPrefs autoUploadPrefs;

	/**
	 * Null until onCreate has run.
	 */
	public static PrineTorApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published before the managers are built, so getInstance is set even if one of them
		// throws.
		instance = this;

		// A failure is only logged: the later steps of this block are skipped and fields not yet
		// built stay null.
		try {
			displayMetricsAdapter = new DisplayMetricsAdapter(this);
			cacheDirManager = new CacheDirManager(this);
			// Built here on the main thread, so its handler brings the notices to that thread.
			globalNotifyManager = new GlobalNotifyManager(this, getApplicationInfo().icon, displayTextInterface);
			NetworkDetect.startUpConnectionChangeReceiver(this);
			// The cloud server is chosen now, so serverAddress is set before initialize builds the
			// managers that take it.
			setOrionBaseURL(Preferences.getInstance().getOrionServerType());
			WDAnalytics.initAnalytics(this);
		} catch (Exception e) {
			Log.e(tag, "onCreate", e);
		}

		// A separate block, so a cast failure cannot stop the managers above and a manager failure
		// cannot stop the cast setup.
		try {
			// The cast manager posts to a handler of the thread that makes it, so it is made here.
			castManager = CastManager.getInstance(this, null);
			castManager.init();
			castManager.startScan();
		} catch (Exception e) {
			// A half-built cast manager is dropped; a null castManager makes every cast method do
			// nothing.
			castManager = null;
			Log.w(tag, "onCreate --> chromecast", e);
		}
	}

	/**
	 * Sets the server addresses from the stored server types and builds the managers. Called off
	 * the main thread (the welcome screen's dispatcher, the media store observer); only the first
	 * call builds them.
	 */
	public synchronized void initialize() {
		// Later calls return at once, so both calling threads share one set of managers.
		if (initialized) {
			return;
		}

		Preferences preferences = Preferences.getInstance();
		// Both addresses are set from the stored types before any manager is built, since the
		// managers below take serverAddress when made.
		setBaseURL(preferences.getPhotoServerType());
		setOrionBaseURL(preferences.getOrionServerType());

		cacheDirManager.initalizeDir();
		// The missing-card checks of the dir manager and the connection state of the HTTP layer
		// reach the screens through the notify manager.
		cacheDirManager.addSDCardExistListener(globalNotifyManager);
		AbstractHttpClient.addHttpConnectionListener(globalNotifyManager, false);

		try {
			// Needs the cache dir set up by initalizeDir just above.
			cacheSizeManager = new CacheSizeManager(this, cacheDirManager.mCacheDir);
		} catch (CacheException e) {
			// Without a storage card there is no image cache.
			Log.w(tag, "initialize --> CacheSizeManager", e);
			// The flag is cleared and cacheSizeManager stays null; the managers below are still
			// built and get that null.
			setSDCardMounted(false);
		}

		// Made first because the catalog, crawler and upload managers below all take it.
		deviceManager = new DeviceManager(this, globalNotifyManager);
		// Takes the current serverAddress; setOrionBaseURL later rewrites its serverAddress field
		// when the server changes.
		downloadIconManager = new DownloadIconManager(serverAddress, cacheDirManager, cacheSizeManager, null);
		// Receives the serverAddress current at this call.
		miocrawlerDBManager = new MiocrawlerDBManager(cacheDirManager, deviceManager, serverAddress);
		// Attached right after construction so catalog updates reach the widget and the screens.
		miocrawlerDBManager.mioDBScheduleUpdateInterface = mioDBScheduleUpdateInterface;
		mediacrawlerManager = new MediacrawlerManager(deviceManager, null);
		// Reads its settings through uploadSettings, which finds upload devices through
		// deviceManager and serverAddress.
		uploadCameraManager = new UploadCameraManager(this, uploadSettings);
		UploadImageTaskManager uploadImageTaskManager = new UploadImageTaskManager(this, deviceManager, uploadCameraManager);
		// The camera manager and the task manager refer to each other, so the link is made once
		// both exist and before the task thread starts.
		uploadCameraManager.setUploadImageTaskManager(uploadImageTaskManager);
		uploadImageTaskManager.start("UploadImageTaskManager");
		// The observer service starts only while auto upload is switched on; the intent is
		// addressed by action and limited to this package.
		if (preferences.isAutoUploadFlag()) {
			startService(new Intent(GlobalConstant.ACTION_MEDIA_STORE_OBSERVER_START).setPackage(getPackageName()));
		}

		// Set last, so a call that threw partway leaves it false and the next call builds again.
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public SharedPreferences getDefaultSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public void setDebugEnable(boolean debug) {
		if (castManager != null) {
			castManager.setDebugEnable(debug);
		}
	}

	/** ************************************************
	 * Server addresses
	 * *************************************************
	 */

	/**
	 * Chooses the older cloud service by server type (0 prod, 1, 2, 7 beta, as on the welcome
	 * screen and in the debug settings) and stores the type. Returns its base URL, which ends
	 * with "/".
	 */
	public String setBaseURL(int serverType) {
		// Looks up the address for the type, then stores the type so getBaseURL and the next
		// initialize pick the same server.
		baseURL = getPhotoServerURL(serverType);
		Preferences.getInstance().setPhotoServerType(serverType);
		// The agent gets the same URL, so its requests follow the switch.
		MionetServerAgent.getInstance().setBaseURL(baseURL);
		return baseURL;
	}

	public String getBaseURL() {
		// Fallback for callers before setBaseURL; unlike setBaseURL it neither stores the type nor
		// updates the agent.
		if (baseURL == null) {
			baseURL = getPhotoServerURL(Preferences.getInstance().getPhotoServerType());
		}
		return baseURL;
	}

	/**
	 * Chooses the cloud server by server type (3 prod, 4, 5, 6, as on the welcome screen and in
	 * the debug settings) and stores the type. Returns the REST URL of that server.
	 */
	public String setOrionBaseURL(int serverType) {
		// Types start at 3, so type 3 reads entry 0 and type 6 entry 3; a type below 3 or past the
		// array end falls back to entry 0.
		String address = getServerAddress(com.selrovik.common.R.array.debug_orion_central_server_address,
				serverType - 3, KEY_ORION_SERVER_ADDRESS);
		// The URL is header, address and REST path from string resources; serverAddress keeps only
		// the bare address.
		String url = getString(R.string.orion_base_url_header) + address + getString(R.string.orion_rest_api_path);

		// Every holder of a copy gets the address: the static field, the redirect agent and, once
		// built, the icon download manager.
		serverAddress = address;
		RedirectAgent.orionServer = address;
		// Null while onCreate calls this, since the icon manager is built only in initialize.
		if (downloadIconManager != null) {
			downloadIconManager.serverAddress = address;
		}

		Preferences preferences = Preferences.getInstance();
		preferences.setOrionServerType(serverType);
		preferences.setOrionURL(url);
		return url;
	}

	private String getPhotoServerURL(int serverType) {
		// Type 7 reads index 3; every other type is used as the index directly, so type 2 reads
		// entry 2.
		String address = getServerAddress(com.selrovik.common.R.array.debug_wdphoto_server_address,
				serverType == 7 ? 3 : serverType, KEY_PHOTO_SERVER_ADDRESS);
		// Always https and always ending in a slash, so paths such as the help link are appended
		// without one.
		return "https://" + address + "/";
	}

	/**
	 * The setting wins; otherwise the array entry at index, or the first entry when the array is
	 * shorter.
	 */
	private String getServerAddress(int arrayId, int index, String key) {
		String[] addresses = getResources().getStringArray(arrayId);
		// An index below 0 or past the end picks entry 0 instead of throwing.
		String address = addresses[index >= 0 && index < addresses.length ? index : 0];
		// The array entry is only the default of getString, so a stored setting replaces it even
		// when the index was valid.
		return getDefaultSharedPreferences().getString(key, address);
	}

	public String getDefaultHelpLink() {
		// Built on getBaseURL, so it follows the older cloud service's address, which already ends
		// in a slash.
		return getBaseURL() + getString(R.string.cfg_help_url);
	}

	/** ************************************************
	 * Managers
	 * *************************************************
	 */

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	public CacheDirManager getCacheDirManager() {
		return cacheDirManager;
	}

	public CacheSizeManager getCacheSizeManager() {
		return cacheSizeManager;
	}

	public DownloadIconManager getDownloadIconManager() {
		return downloadIconManager;
	}

	/**
	 * Synchronized so two threads asking at once still share one model.
	 */
	public synchronized ISharesModel getSharesModel() {
		if (sharesModel == null) {
			sharesModel = new SharesModel();
		}
		return sharesModel;
	}

	public synchronized AutoUploadPrefs getAutoUploadPrefs() {
		if (autoUploadPrefs == null) {
			autoUploadPrefs = new AutoUploadPrefs();
		}
		return autoUploadPrefs;
	}

	/**
	 * The devices whose auto upload question has been answered, as a comma separated list of
	 * orion device ids in the default preferences.
	 */
	public class AutoUploadPrefs {
		/**
		 * Reads the stored list, appends the id only if absent and writes it back; a null id or a
		 * duplicate leaves the value untouched. Example: stored "a,b" plus "c" becomes "a,b,c".
		 */
		public synchronized void addDeviceToAutoUploadPrefs(Context context, String orionDeviceId) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			List<String> ids = split(prefs.getString(KEY_AUTO_UPLOAD_PREFS, null));
			if (orionDeviceId != null && !ids.contains(orionDeviceId)) {
				ids.add(orionDeviceId);
				// commit writes synchronously, so the new list is stored before the method
				// returns.
				prefs.edit().putString(KEY_AUTO_UPLOAD_PREFS, TextUtils.join(",", ids)).commit();
			}
		}

		/**
		 * Package-private; reached through deleteAutoUpdateDevice.
		 */
		synchronized void removeDevice(String orionDeviceId) {
			SharedPreferences prefs = getDefaultSharedPreferences();
			List<String> ids = split(prefs.getString(KEY_AUTO_UPLOAD_PREFS, null));
			// Writes only when the id was present; add never stores duplicates, so one removal
			// takes the id out fully.
			if (ids.remove(orionDeviceId)) {
				prefs.edit().putString(KEY_AUTO_UPLOAD_PREFS, TextUtils.join(",", ids)).commit();
			}
		}
	}

	/**
	 * A null or empty string gives an empty list, not one empty element; "a,b" gives [a, b]. The
	 * result is a fresh ArrayList, so callers may add and remove.
	 */
	private static List<String> split(String ids) {
		List<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(ids)) {
			list.addAll(Arrays.asList(ids.split(",")));
		}
		return list;
	}

	/**
	 * Auto upload needs a device of the user's own; the demo has none.
	 */
	public boolean isAutoUploadAllowed() {
		// Demo mode and an application not yet initialized both answer false.
		if (Preferences.getInstance().isDemoMode() || deviceManager == null) {
			return false;
		}
		// True as soon as one saved device for the current server is not a demo device; no devices
		// gives false.
		for (Device device : deviceManager.getAllDevices(serverAddress)) {
			if (!device.isDemo) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes a removed device out of auto upload.
	 */
	public void deleteAutoUpdateDevice(Device device) {
		Preferences preferences = Preferences.getInstance();
		String[] selected = preferences.getSelectStorageDevice();
		if (selected != null) {
			List<String> ids = new ArrayList<String>();
			for (String id : selected) {
				// Stored ids are trimmed before comparing, so " abc" still matches "abc"; the kept
				// ids go back untrimmed.
				if (!id.trim().equals(device.orionDeviceId)) {
					ids.add(id);
				}
			}
			// An emptied list is stored as null rather than as an empty string.
			preferences.setSelectStorageDevice(ids.isEmpty() ? null : TextUtils.join(",", ids));
			if (uploadCameraManager != null) {
				// Skipped before initialize, when the upload manager is still null.
				uploadCameraManager.setStorageDevices();
			}
		}
		// The device also leaves the answered list, even when there was no storage selection.
		getAutoUploadPrefs().removeDevice(device.orionDeviceId);
	}

	/**
	 * Upload settings for UploadCameraManager, read from Preferences. The upload devices are the
	 * saved devices selected for auto upload.
	 */
	private final Settings uploadSettings = new Settings() {
		@Override
		public boolean getAutoloadFlag() {
			return Preferences.getInstance().isAutoUploadFlag();
		}

		@Override
		public long getTimeStamp(Device device) {
			// Timestamps are kept per orion device id, so each device has its own upload point.
			return Preferences.getInstance().getUploadTimeStamp(device.orionDeviceId);
		}

		@Override
		public boolean getUploadExistingPhotos() {
			return Preferences.getInstance().isUploadExistingPhotos();
		}

		@Override
		public long getUploadExistingTimeStamp(Device device) {
			return Preferences.getInstance().getUploadExistingTimeStamp(device.orionDeviceId);
		}

		@Override
		public boolean getUploadNotification() {
			return Preferences.getInstance().isUPloadNotification();
		}

		@Override
		public boolean getWifiOnly() {
			return Preferences.getInstance().isWiFiOnly();
		}

		@Override
		public boolean isPhotosOnly() {
			return Preferences.getInstance().isUploadPhotoOnly();
		}

		@Override
		public void setAutoUploadPhotos(int mode) {
			Preferences.getInstance().setAutoUploadPhotos(mode);
		}

		@Override
		public void setTimeStamp(Device device, long timestamp) {
			Preferences.getInstance().setUploadTimeStamp(device.orionDeviceId, timestamp);
		}

		@Override
		public void setUploadExistingTimeStamp(Device device, long timestamp) {
			Preferences.getInstance().setUploadExistingTimeStamp(device.orionDeviceId, timestamp);
		}

		@Override
		public int getUploadFolderType() {
			return Preferences.getInstance().getUploadFolderType();
		}

		@Override
		public List<Device> getUploadDevices() {
			List<Device> devices = new ArrayList<Device>();
			String[] selected = Preferences.getInstance().getSelectStorageDevice();
			if (selected != null) {
				// Ids are matched exactly as stored.
				List<String> ids = Arrays.asList(selected);
				// Only devices saved for the current serverAddress can match; a selected id with
				// no saved device is skipped.
				for (Device device : deviceManager.getAllDevices(serverAddress)) {
					if (ids.contains(device.orionDeviceId)) {
						devices.add(device);
					}
				}
			}
			return devices;
		}
	};

	/**
	 * Texts of the notifications the notify manager sends.
	 */
	private final GlobalNotifyManager.DisplayTextInterface displayTextInterface = new GlobalNotifyManager.DisplayTextInterface() {
		@Override
		public String getNoEnoughSpaceTitle() {
			// All three titles use the app name; only the messages differ.
			return getString(R.string.AppName);
		}

		@Override
		public String getNoEnoughSpaceMsg() {
			return getString(R.string.NoEnoughSpace);
		}

		@Override
		public String getNoSdCardTitle() {
			return getString(R.string.AppName);
		}

		@Override
		public String getNoSdCardMsg() {
			return getString(R.string.NoSdCard);
		}

		@Override
		public String getVersionNeedUpgradeTitle() {
			return getString(R.string.AppName);
		}

		@Override
		public String getVersionNeedUpgradeMsg() {
			return getString(R.string.VersionNeedUpgrade);
		}
	};

	/**
	 * The catalog refresh keeps every device's catalog fresh, the device shown first. The photo
	 * count of all catalogs goes to the widget, a catalog updated to the screens.
	 */
	private final MiocrawlerDBManager.MioDBScheduleUpdateInterface mioDBScheduleUpdateInterface = new MiocrawlerDBManager.MioDBScheduleUpdateInterface() {
		@Override
		public void refreshPhotosTotalCount(long photosTotalCount) {
			// Stores the count and the update time first, since the widget redraw below reads both
			// from Preferences.
			Preferences.getInstance().setPhotosTotalCount(photosTotalCount);
			Preferences.getInstance().setLastUpdatedDate(System.currentTimeMillis());
			updateDataInfo();
		}

		@Override
		public Device getFocusDevice() {
			// Null when no device is open.
			return currentDevice;
		}

		@Override
		public void sendDeviceDBUpdatedNotification(Device device) {
			// The screens hear of the updated catalog first, then the widget info is refreshed.
			globalNotifyManager.sendlDeviceDBUpdatedNotify(device);
			miocrawlerDBManager.refreshAppWidgetInfo();
		}

		@Override
		public boolean isSyncAllDeviceMioDB() {
			// Always true, so every saved device is refreshed, not only the focus device.
			return true;
		}

		@Override
		public void updateDataInfo() {
			PrineTorAppWidgetProvider.updateDataInfo();
		}
	};

	/** ************************************************
	 * Storage
	 * *************************************************
	 */

	public boolean checkSDCard() {
		// Asks the dir manager afresh on every call; hasSDCardMounted instead returns the stored
		// flag.
		return cacheDirManager.checkExternalStorageDirExists();
	}

	/**
	 * Without a storage card the notification is sent and the screen in front gets a warning
	 * whose OK closes the application.
	 */
	public boolean checkSDCardInBlockingMode() {
		boolean result = checkSDCard();
		if (!result) {
			sdCardNotification();

			// The field is read once into a local, so a later setActivity cannot change which
			// screen the runnable uses.
			final Activity current = activity;
			if (current != null && !current.isFinishing()) {
				current.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked on the UI thread, so repeated calls while the warning is up do
						// not stack a second dialog.
						if (sdCardRequiredWarning == null || !sdCardRequiredWarning.isShowing()) {
							sdCardRequiredWarning = warningDialogManager.showWarningAndClose(
									getString(R.string.AppName), getString(R.string.NoSdCard), current);
						}
					}
				});
			}
		}
		// Returns at once; the warning appears later on the UI thread.
		return result;
	}

	public boolean hasSDCardMounted() {
		return sdCardMounted;
	}

	public void setSDCardMounted(boolean mounted) {
		sdCardMounted = mounted;
	}

	public boolean hasEnoughFreeSpace() {
		return enoughFreeSpace;
	}

	public void setEnoughFreeSpace(boolean enough) {
		enoughFreeSpace = enough;
	}

	public void sdCardNotification() {
		globalNotifyManager.onNoSDCardNotify();
	}

	public void sendNoSDCardNotification() {
		sdCardNotification();
	}

	/**
	 * A mounted card takes back the notification and the warning.
	 */
	public void cancelSdCardNotification() {
		globalNotifyManager.onMountedSDCardNotify();
		// A failing dismiss is only logged, and the field is cleared either way so the next
		// missing card shows a new warning.
		try {
			if (sdCardRequiredWarning != null) {
				sdCardRequiredWarning.dismiss();
			}
		} catch (Exception e) {
			Log.e(tag, "sdCardRequiredWarning -> dismiss", e);
		}
		sdCardRequiredWarning = null;
	}

	public void sendNoSpaceOnSDCardNotification() {
		globalNotifyManager.sendNoSpaceOnSDCardNotification();
	}

	/**
	 * Size of the storage card in bytes, 0 when unknown.
	 */
	public long getTotalSDSize() {
		return cacheSizeManager == null ? 0 : cacheSizeManager.getSDCardSize();
	}

	public boolean hasCachedData() {
		// True only with a cache size manager whose running total is above 0 bytes.
		return cacheSizeManager != null && cacheSizeManager.sumCacheSize.get() > 0;
	}

	public String getUploadFolderName() {
		return UploadImageTaskManager.getUploadFolderName(this);
	}

	/**
	 * Cached photos of the current device, newest first, thumbnails left out.
	 */
	public LinkedList<String> getLatestSingleImagePath() {
		LinkedList<String> paths = new LinkedList<String>();
		// No current device or no cache dir gives an empty list, never null.
		if (currentDevice == null || cacheDirManager.mCacheDir == null) {
			return paths;
		}

		// The device's files sit in a folder named by its UUID; listFiles gives null when that
		// folder is missing.
		File[] files = new File(cacheDirManager.mCacheDir, currentDevice.getUUID()).listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// Arguments reversed for newest first: a file changed at 2000 sorts before one
					// changed at 1000.
					return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				}
			});
			for (File file : files) {
				// Subfolders and names ending in _square are left out.
				if (file.isFile() && !file.getName().endsWith("_square")) {
					paths.add(file.getAbsolutePath());
				}
			}
		}
		return paths;
	}

	/** ************************************************
	 * Devices and network
	 * *************************************************
	 */

	public static boolean isOnline(Device device) {
		// A null device counts as offline; a non-null one needs initialize to have built
		// deviceManager.
		return device != null && deviceManager.getDeviceWanLanState(device).isOnLine();
	}

	public void initFirmwareInfo(Device device) {
		mFirmwareVersion = deviceManager.getDeviceFirmware(device);
	}

	public NetworkInfo getSystemNetworkInfo() {
		return NetworkDetect.getSystemNetworkInfo(this);
	}

	public String getWifiSSID() {
		return PhoneInfoUtils.getWifiSSID(this);
	}

	public String getMobileDeviceName() {
		return PhoneInfoUtils.getMobileDeviceName(this);
	}

	/**
	 * The name with a suffix, e.g. "-1", for when the plain name is taken.
	 */
	public String getMobileDeviceName(String suffix) {
		return getMobileDeviceName() + suffix;
	}

	public String getMailAddress() {
		return PhoneInfoUtils.getMailAddress(this);
	}

	public String getVersionCode() {
		try {
			// Returns the version name; the string resource is the fallback when the package
			// lookup fails.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.w(tag, "getVersionCode", e);
			return getString(R.string.app_version_name);
		}
	}

	public void setAddDeviceActivity(AddDeviceActivity addDeviceActivity) {
		this.addDeviceActivity = addDeviceActivity;
	}

	public void resetAddDeviceActivity(AddDeviceActivity addDeviceActivity) {
		setAddDeviceActivity(addDeviceActivity);
	}

	/**
	 * A device found on the LAN goes to the add-device screen, which lists it.
	 */
	public void refreshDevice(LocalDevice localDevice) {
		// Copied to a local so a concurrent setAddDeviceActivity cannot change it between the
		// check and the call.
		AddDeviceActivity current = addDeviceActivity;
		if (current != null && !current.isFinishing()) {
			current.refreshLocalDevice(localDevice);
		}
	}

	public void removeDeviceFromLocalDeviceList(LocalDevice localDevice) {
		AddDeviceActivity current = addDeviceActivity;
		if (current != null && !current.isFinishing()) {
			current.removeLocalDevice(localDevice);
		} else {
			// With no live add-device screen the device leaves mLocalDevices directly; as a
			// CopyOnWriteArrayList it can be changed while another thread iterates it.
			mLocalDevices.remove(localDevice);
		}
	}

	/**
	 * The user name of the last local login, kept for choosing the upload share.
	 */
	public static void saveCurrentUserNameToPrefs(String userName, Context context) {
		// commit is synchronous, so a read right after sees the new name.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_CURRENT_USER_NAME, userName).commit();
	}

	public static String getCurrentUserNameFromPrefs(Context context) {
		// Null when no local login has been saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CURRENT_USER_NAME, null);
	}

	/**
	 * Posts the network state to the screen's handler, which shows it once its views exist.
	 */
	public static void showNetworkStatusOnTitleBar(Activity activity) {
		Handler handler = null;
		// Only the two base screen types carry a handler; any other activity gets no message.
		if (activity instanceof AbstractActivity) {
			handler = ((AbstractActivity) activity).handlerAbstract;
		} else if (activity instanceof AbstractListActivity) {
			handler = ((AbstractListActivity) activity).handlerAbstract;
		}

		if (handler != null) {
			// Without a network the status is 0; with one, the last state the HTTP layer reported.
			int networkStatus = NetworkDetect.isNetworkOk(activity) ? globalNotifyManager.latestNetworkStatus : 0;
			// The status travels as arg1 of a SHOW_NETWORK_STATUS message and is applied when the
			// handler runs, not here.
			handler.sendMessage(handler.obtainMessage(AbstractActivity.SHOW_NETWORK_STATUS, networkStatus, 0));
		}
	}

	/**
	 * Shows the state (2 internet, 1 local network, 0 none, -1 unknown) only while the debug
	 * setting asks for it.
	 */
	public static void showNetworkStatus(ImageView networkStatusView, int networkStatus) {
		if (networkStatusView == null) {
			return;
		}
		// With the debug setting off the view is hidden rather than left as it was.
		if (Preferences.getInstance().isShowNetworkStatus()) {
			globalNotifyManager.showNetworkStatus(networkStatusView, networkStatus);
		} else {
			networkStatusView.setVisibility(View.GONE);
		}
	}

	public static void showNetWorkUnavailableDialog(Activity activity) {
		DialogUtils.showNetWorkUnavailableDialog(activity);
	}

	/**
	 * Tells the screen in front that the older cloud service refused the password; with a help
	 * link, Guide me opens it.
	 */
	public static void notifyPasswordInvaid(final String helpLink) {
		// Reads the static instance, so onCreate must have run; a missing or finishing screen gets
		// no dialog.
		final Activity current = instance.activity;
		if (current == null || current.isFinishing()) {
			return;
		}

		String message = current.getString(R.string.errorCode601);
		// An empty or null link gives a plain alert; otherwise the dialog's Guide me button opens
		// the link in HelpActivity.
		if (TextUtils.isEmpty(helpLink)) {
			DialogUtils.showAlertDialogWithMessage(current, message);
		} else {
			DialogInterface.OnClickListener guideMeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The captured screen starts the help screen, so the link opens over it.
					Intent intent = new Intent(current, HelpActivity.class);
					intent.putExtra(HelpActivity.INTENT_PARAM_LINK, helpLink);
					current.startActivity(intent);
				}
			};
			DialogUtils.makeChooseDeviceErrorDialog(current, message, null, guideMeListener).show();
		}
	}

	public void showOrion401Message(String errorCodeString) {
		// Uses the screen in front at the time of the call.
		showOrion401Message(errorCodeString, activity);
	}

	/**
	 * Runs on the main thread, so the older download thread may call it.
	 */
	public void showOrion401Message(final String errorCodeString, final Activity act) {
		if (act == null || act.isFinishing()) {
			return;
		}
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				warningDialogManager.showOrion401Message(errorCodeString, act, null);
			}
		});
	}

	/** ************************************************
	 * Activities, screen and keyboard
	 * *************************************************
	 */

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void forceCloseWarningDialog(Activity act) {
		warningDialogManager.forceCloseWarningDialog(act);
	}

	/**
	 * Finishes the folder screens opened before, so a new root or search result starts the stack.
	 */
	public static void removeAllFolderListActivity() {
		// Iterates a copy so items can be removed from the live list inside the loop; screens of
		// other types stay listed.
		List<Activity> activityList = instance.activityList;
		for (Activity item : new ArrayList<Activity>(activityList)) {
			if (item instanceof FolderListActivity) {
				activityList.remove(item);
				item.finish();
			}
		}
	}

	public static void toWelcomePage(Activity activity) {
		WelcomeActivity.goBackWelcome(activity);
	}

	/**
	 * Stops the background work and closes every screen the application knows of; the process
	 * itself is left to the system.
	 */
	public void exit() {
		// One try covers every step, so a throw skips the rest and is only logged.
		try {
			NetworkManager.getInstance().stop();
			if (downloadImageTaskManager != null) {
				downloadImageTaskManager.stop();
			}
			if (downloadIconManager != null) {
				downloadIconManager.stop();
			}
			if (mediacrawlerManager != null) {
				mediacrawlerManager.stop();
			}
			closeChromecastScan();
			warningDialogManager.closeDialog();

			// Iterates a copy, then clears the list, so the finished screens are not held on to.
			for (Activity item : new ArrayList<Activity>(activityList)) {
				item.finish();
			}
			activityList.clear();
			// The screen in front is finished on its own, as it need not be in activityList.
			if (activity != null) {
				activity.finish();
			}

			WDAnalytics.shutdownAnalytics(this);
		} catch (Exception e) {
			Log.e(tag, "exit", e);
		}
	}

	public static int getWidth() {
		return displayMetricsAdapter.getWidth();
	}

	public static double getScreenWidthInches() {
		return displayMetricsAdapter.getScreenWidthInches();
	}

	public boolean isPhone() {
		return displayMetricsAdapter.isPhone();
	}

	/**
	 * 480 x 800 screens.
	 */
	public boolean isWVGA() {
		// Only an exact 480 wide by 800 high counts; 800 by 480 does not.
		return displayMetricsAdapter.getWidth() == 480 && displayMetricsAdapter.getHeight() == 800;
	}

	/**
	 * Measured on the screen in front the first time it is asked.
	 */
	public int getStatusBarHeight() {
		// With no screen in front the stored height is returned without measuring.
		if (activity != null) {
			displayMetricsAdapter.initStatusBarHeight(activity);
		}
		return displayMetricsAdapter.getStatusBarHeight();
	}

	public int getGridColumns() {
		return isPhone() ? GlobalConstant.THUMBNAIL_NCOLUMNS_PHONE : GlobalConstant.THUMBNAIL_NCOLUMNS_TABLET;
	}

	/**
	 * The folder the hub shows, or null when the hub is not in front.
	 */
	public String getCurrentParentPath() {
		Activity current = activity;
		// Any other screen in front, or none, gives null.
		return current instanceof PhotosDisplayActivity ? ((PhotosDisplayActivity) current).getCurrentPath() : null;
	}

	public void showSoftInput() {
		Activity current = activity;
		// Nothing is shown when no view has focus.
		View focus = current == null ? null : current.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public void hideSoftInput() {
		Activity current = activity;
		if (current != null) {
			View focus = current.getCurrentFocus();
			// Without a focused view the decor view supplies the window token, so the keyboard
			// still closes.
			IBinder token = focus != null ? focus.getWindowToken() : current.getWindow().getDecorView().getWindowToken();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(token, 0);
		}
	}

	/** ************************************************
	 * Chromecast
	 * *************************************************
	 */

	public boolean isChromeCastSupported() {
		return castManager != null;
	}

	public void addChromeCastConnectionWatch(CastManager.CastConsumerListener listener) {
		if (castManager != null) {
			castManager.registerConsumerListener(listener);
		}
	}

	public void removeChromeCastConnectionWatch(CastManager.CastConsumerListener listener) {
		if (castManager != null) {
			castManager.unRegisterConsumerListener(listener);
		}
	}

	/**
	 * Scans again after closeChromecastScan.
	 */
	public void resumeChromecastScan(CastManager.CastConsumerListener listener) {
		// Registers the listener, then starts a new scan on the same manager.
		if (castManager != null) {
			castManager.registerConsumerListener(listener);
			castManager.startScan();
		}
	}

	/**
	 * Stops the scan and drops the cast connection.
	 */
	public void closeChromecastScan() {
		if (castManager != null) {
			// Used both here and by exit; resumeChromecastScan starts scanning again.
			castManager.shutdown();
		}
	}
}
