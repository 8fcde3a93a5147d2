package com.prinetor.core;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;

import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.model.Cache;
import com.prinetor.model.DeviceCache;
import com.prinetor.model.DeviceType;
import com.prinetor.model.DeviceTypeCache;
import com.prinetor.model.FolderCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.ui.activity.DevicesActivity;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.activity.base.AbstractListActivity;
import com.prinetor.util.Log;
import com.prinetor.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>CacheAgentManager</code> class is the manager of the entire program
 * 
 * - Manage the devices list</br>
 * - Manage the network connection</br>
 * - Manage the current selected device</br>
 * - Manage current user</br>
 * - Provide information when view type is changed</br>
 */
public class CacheAgentManager {
	/** The <code>CacheAgentManager</code> instance. */
	private static CacheAgentManager instance;
	/** Tag used on log messages. */
	private static final String tag = "CacheAgentManager";
	/** Network connection manager. */
	private NetworkManager networkManager = null;
	/** Devices synchronization manager. */
	private DeviceSyncManager deviceSyncManager = null;
	/** Cache management manager. */
	private CacheSizeManager cacheSizeManager = null;
	/** The current device information. */
	private NasDevice currentDevice;
	/**
	 * The <code>Preferences</code> instance which can access to the shared
	 * preferences.
	 */
	private Preferences preferences;
	/** Can access CacheDB. */
	private CacheDBManager cacheDBManager;
	/** The current view type (small icon, big icon, list view). */
	private int currentViewType;
	/** Indicate if search query is applied. */
	private boolean isSearchFilterApplied = false;
	/** Current folder of the view type (small icon, big icon, list view)). */
	private Cache currentFolder;
	/** Indicate if a date filter is applied. */
	private boolean isDateFilterApplied = false;
	/** Content of the search query. */
	private String searchQueryFilter = "";
	/** Start date into search query, expressed in milliseconds since uppEpoch. */
	private long searchStartDate = 0;
	/** End date into search query. */
	private long searchEndDate = 0;
	/** The string used to switch the big transcode version of picture. */
	public String bigTransCode;
	/** Screen height. */
	public int screenHeight;
	/** Screen width. */
	public int screenWidth;
	/** Username currently selected. */
	public String userName = null;
	
	/**
	 * Constructor.
	 */
	private CacheAgentManager() {
		// The view type is read from preferences before the managers are set up in init().
		currentViewType = Preferences.getInstance().getViewType();
		init();
	}

	/**
	 * Instantiation and initialization.
	 */
	private void init() {
		networkManager = NetworkManager.getInstance();
		deviceSyncManager = DeviceSyncManager.getInstance();
		cacheSizeManager = CacheSizeManager.getInstance();
		preferences = Preferences.getInstance();
		cacheDBManager = CacheDBManager.getInstance();
		cacheSizeManager.initialize();

		// Screens at least 600 wide use the larger transcode string.
		if (PrineTorApplication.getWidth() >= 600) {
			bigTransCode = "i1024s1";
		} else {
			bigTransCode = "i480s1";
		}

	}

	/**
	 * Gets the single <code>CacheAgentManager</code> instance.
	 * 
	 * @return the <code>CacheAgentManager</code> instance
	 */
	public synchronized static CacheAgentManager getInstance() {
		// This method is synchronized so that concurrent first calls create a single instance.
		if (instance == null) {
			instance = new CacheAgentManager();
		}

		return instance;
	}

	/**
	 * Initializes the devices list.
	 * 
	 * @param isInvokeUpdateDeviceInfo
	 *            - Indicates whether to use the network or not
	 * @param isUIThread
	 *            - The method was invoked in UI thread or not
	 * @return true if success, false if error
	 */
	public boolean initDevicesList(boolean isInvokeUpdateDeviceInfo,
			boolean isUIThread) {
		return initDevicesList(isInvokeUpdateDeviceInfo, null, isUIThread, null);
	}

	/**
	 * Initializes the devices list.
	 * 
	 * @param isInvokeUpdateDeviceInfo
	 *            - Indicates whether to use the network or not
	 * @param helpLink
	 * @param isUIThread
	 *            - The method was invoked in UI thread or not
	 * @param technologyVersion
	 * @return true if success, false if error
	 */
	public boolean initDevicesList(boolean isInvokeUpdateDeviceInfo,
			String helpLink, boolean isUIThread, String technologyVersion) {
		boolean drel = deviceSyncManager.initialize(isInvokeUpdateDeviceInfo,
				helpLink, isUIThread, technologyVersion);
		return drel;
	}

	/**
	 * Gets the devices.
	 * 
	 * @return The <code>List</code> of <code>DeviceCache</code>
	 */
	public List<DeviceCache> getDevices() {
		List<DeviceCache> devices2 = new ArrayList<DeviceCache>();

		Collection<NasDevice> devices = deviceSyncManager.getDevices();

		ArrayList<String> technologyVersionList = new ArrayList<String>();
		for (NasDevice nd : devices) {
			if (nd.technolegyType == 1) {
				// A missing Orion version defaults to "1.0" and is written back to the cache DB,
				// so later reads see the same value.
				if (nd.technologyVersion == null) {
					nd.technologyVersion = "1.0";
					CacheDBManager.getInstance().updateDeviceTechnologyType(
							nd.technologyVersion, nd.subdomain,
							nd.deviceUserID, nd.deviceUserAuth);
				}
				// Versions are deduplicated case-insensitively by storing the lowercased form.
				if (!technologyVersionList.contains(nd.technologyVersion
						.toLowerCase())) {
					technologyVersionList.add(nd.technologyVersion
							.toLowerCase());
				}
			}
		}

		// Sort technology version list.
		String[] techVerList = new String[technologyVersionList.size()];
		for (int i = 0, len = technologyVersionList.size(); i < len; i++) {
			techVerList[i] = technologyVersionList.get(i);
		}
		// Versions sort as plain strings, not numerically. For example, "1.10" sorts before "1.9",
		// so "1.9" devices are listed first.
		Arrays.sort(techVerList);

		// Add nasDevice to devices2 from the higher version to the lower
		// version technologyVersion
		// which devices has the same technologyVersion, it won't sort.
		for (int i = techVerList.length - 1; i >= 0; i--) {
			String techVer = techVerList[i];
			for (NasDevice nd : devices) {
				if (nd.technolegyType == 1
						&& TextUtils.equals(techVer, nd.technologyVersion.toLowerCase())) {
					devices2.add(new DeviceCache(nd));
				}
			}
		}

		// add the mionet device to devices
		List<NasDevice> devices3 = new ArrayList<NasDevice>();
		// Mionet devices are emitted in ascending orderNumber by scanning i = 0, 1, 2, and so on.
		// The scan stops once no mionet device has an orderNumber above i. With orderNumbers 0 and
		// 2, i=0 adds the first, i=1 adds nothing but continues, and i=2 adds the second. Negative
		// orderNumbers, or ones at or beyond devices.size(), are never added, and equal
		// orderNumbers keep collection order.
		for (int i = 0; i < devices.size(); i++) {
			boolean isContinue = false;
			for (NasDevice nd : devices) {
				if (nd.technolegyType == 0) {
					if (nd.orderNumber == i) {
						devices3.add(nd);
					} else if (nd.orderNumber > i) {
						isContinue = true;
					}
				}
			}
			if (!isContinue) {
				break;
			}
		}
		for (NasDevice nd : devices3) {
			devices2.add(new DeviceCache(nd));
		}

		return devices2;
	}

	/**
	 * Gets the device types.
	 * 
	 * @return The <code>List</code> of <code>DeviceTypeCache</code>
	 * @throws IOException
	 */
	public List<DeviceTypeCache> getDeviceTypeCaches(String locale)
			throws IOException {
		List<DeviceTypeCache> devices = new ArrayList<DeviceTypeCache>();

		Collection<DeviceType> defaltDevices = deviceSyncManager
				.getDeviceTypes(locale);

		for (DeviceType d : defaltDevices) {
			if (d.technologyType.equals("mionet")
					|| (d.technologyType.equals("orion") && d.technologyVersion
							.compareTo("1.0") >= 0)) {
				DeviceTypeCache bian = new DeviceTypeCache(d);
				devices.add(bian);
			}
		}

		return devices;
	}

	/**
	 * Check if version has upgraded and clear all images' cache if
	 * neccessary.
	 */
	public void purgeCacheContents() {
		// Any failure during the purge is logged and not rethrown.
		try {
			if (!preferences.isUpgradeVersionClearImageCache()) {
				cacheSizeManager.fullDataPurge(cacheSizeManager
						.getDevicDbFilesDir());
				cacheSizeManager.fullCachePurge();
			} else {
				preferences.setUpgradeVersionClearImageCache(false);
			}
		} catch (Exception e) {
			Log.i(tag, "", e);
		}
	}
	

	/**
	 * Cancels all network requests.
	 */
	public void cancelDownloadImageRequests() {
		networkManager.cancelNetworkRequests();
	}

	/**
	 * Gets the current device.
	 * 
	 * @return The <code>NasDevice</code>
	 */
	public synchronized NasDevice currentDevice() {
		// The device is loaded lazily from the stored name. It stays null when no name is stored
		// or no device with that name is found.
		if (currentDevice == null) {
			String ds = Preferences.getInstance().getCurrentDeviceName();
			if (ds != null) {
				currentDevice = deviceSyncManager.getNasDevice(ds);
			}
		}
		return currentDevice;
	}

	/**
	 * Gets the current NAS database invalid.
	 * 
	 * @return true if NAS database is invalid
	 */
	public boolean currentNasDBInvalid() {
		// Reports false when no device is selected.
		return currentDevice != null
				&& !currentDevice.getDeviceDatabase().isValid();
	}
	
	/**
	 * Gets the current root folder cache.
	 * 
	 * @return The <code>FolderCache</code>
	 */
	public FolderCache getCurrentRootFolder() {
		NasDevice nd = this.currentDevice();
		// Returns null when no device is selected, the device database is invalid, or it has no
		// root folder.
		if (nd == null) {
			return null;
		}
		DeviceDBManager dbm = nd.getDeviceDatabase();
		if (!dbm.isValid()) {
			return null;
		}
		PhotoFile pf = dbm.findRootFolder();
		if (pf == null) {
			return null;
		}
		return new FolderCache(pf);
	}

	/**
	 * Sets the current device.
	 * 
	 * @param device
	 *            The <code>NasDevice</code>
	 */
	public synchronized void setCurrentDevice(NasDevice device) {
		// A null device clears only the in-memory field. The stored device name is not cleared, so
		// a later currentDevice() call reloads the previously stored device.
		this.currentDevice = device;

		if (this.currentDevice != null) {
			String deviceName = this.currentDevice.deviceName;
			Preferences.getInstance().setCurrentDeviceName(deviceName);

			// A device being set also ensures its cache directory exists.
			this.checkCacheDir();
			// Orion devices also have to be set as the current device of OrionServerAgent
			if (device.technolegyType == 1) {
				OrionServerAgent.getInstance().setCurrentDevice(device);
			}
		}
	}

	/**
	 * Open the device.
	 * 
	 * @param device
	 *            The <code>NasDevice</code>
	 * @param isInvokeUpdateDeviceInfo
	 *            - Indicates whether the user account has changed or not
	 * @return true if the device was opened
	 * @throws OrionServerException
	 * @throws MionetServerException
	 */
	public boolean openDevice(NasDevice device, boolean isInvokeUpdateDeviceInfo,
			Activity activity) throws OrionServerException, MionetServerException {
		
		Log.i(tag, "isAccountChanged --> " + isInvokeUpdateDeviceInfo);
		Log.i(tag, "the last device is " + currentDevice);
		Log.i(tag, "the selected device is " + device);
		// Account change need offLine first.
		if ((currentDevice != null) && isInvokeUpdateDeviceInfo) {
			// orion account change need logout first.
			if (currentDevice.technolegyType == 1) {
				closeDevice();
			} else if (currentDevice.technolegyType == 0) {
				if (!preferences.isDemoMode()) {
					closeDevice();
				}
			}
		}

		// The LAN connection is reset before the new device becomes current.
		DetectOrionLanAccess.getInstance().resetConnection();
		
		setCurrentDevice(device);

		// Returns false only when a null device was passed in, since setCurrentDevice has just
		// assigned it.
		if (currentDevice == null) {
			return false;
		}

		// Scheduled network detection is enabled once a device is current.
		networkManager.scheduleNetworkDetectionEnable = true;

		if (isInvokeUpdateDeviceInfo) {
			// Orion
			if (device.technolegyType == 1) {
				// Polls once a second while a different device is current and still logged in. It
				// returns false if the thread's interrupt flag is set when checked.
				while (!device.equals(CacheAgentManager.getInstance().currentDevice)
						&& DetectOrionLanAccess.getInstance().loginned.get()) {
					DetectOrionLanAccess.getInstance().logout();
					if (Thread.currentThread().isInterrupted()) {
						return false;
					}
					try {
						Log.d(tag, "waiting 1000ms for logout the old device");
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.w(tag, "wait for logout", e);
					}
				}

				boolean reval = DetectOrionLanAccess.getInstance().login(
						device, false);
				if (!reval) {
					return false;
				}
				// The login flag is set only after login() succeeded. A failed login returns false
				// and leaves the flag unchanged.
				currentDevice.isLogin.set(true);
			} else if (device.technolegyType == 0) {
				// Mionet login runs outside demo mode, or in demo mode when a stored user name
				// exists.
				if (!preferences.isDemoMode() || !StringUtils.isEmpty(preferences.getUsername())) {
					boolean isLoginMionet = loginMionet(
							preferences.getUsername(),
							preferences.getPassword(), false);// users pref
																// username and
																// pwd
					if (isLoginMionet) {
						// Here activity must be a DevicesActivity, because the cast below fails
						// otherwise.
						CacheAgentManager.getInstance().initDevicesList(true, false);
				
						Message msg = new Message();
						msg.arg1 = 7;
						((DevicesActivity) activity).handler.sendMessage(msg);
					}
				}
			}

			// An Orion device with no root folder takes it from the stored record matching its
			// user name, server type and ids.
			if (device.rootFolder == null
					&& device.technolegyType == 1) {
				NasDevice nasDevice = CacheDBManager.getInstance()
						.findOrionDeviceByUserId(device.userName,
								device.serverType, device.deviceID,
								device.deviceUserID);
				device.rootFolder = nasDevice.rootFolder;
			}
		} else {// account not changed
			if (device.technolegyType == 1) {
				String oldLanAddress = device.lanAddress;
				String oldSubDomain = device.subdomain;
				// deviceRedirect may rewrite lanAddress and subdomain. A new login happens only if
				// either of them changed.
				DetectOrionLanAccess.getInstance().deviceRedirect(device);

				Log.d(tag, "lanAddress=" + device.lanAddress + "; subdomain="
						+ device.subdomain);
				if (!StringUtils.isEquals(oldLanAddress, device.lanAddress)
						|| !StringUtils.isEquals(oldSubDomain, device.subdomain)) {
					while (!device.equals(CacheAgentManager.getInstance().currentDevice)
							&& DetectOrionLanAccess.getInstance().loginned
									.get()) {
						if (Thread.currentThread().isInterrupted()) {
							return false;
						}
						try {
							Log.d(tag, "wait for logout");
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Log.w(tag, "wait for logout", e);
						}
					}

					boolean reval = DetectOrionLanAccess.getInstance().login(
							device, false);
					if (!reval) {
						return false;
					}
					currentDevice.isLogin.set(true);
				}
			}
		}
		return true;
	}
	
	/**
	 * Check the cache directory.
	 */
	public void checkCacheDir() {
		File file = getCacheDir();
		if (!file.exists()) {
			// mkdir creates only the last path element, so the parent directory must already
			// exist. Its result is ignored.
			file.mkdir();
		}
	}

	/**
	 * Checks the network status of current device.
	 * 
	 * @return true if the current device is online
	 */
	public boolean isOnline() {
		// Reports online when no device is selected.
		return currentDevice != null ? currentDevice.isOnline : true;
	}

	/**
	 * Sets the online status of current device.
	 * 
	 * @param value
	 *            - Online or offline
	 */
	void setOnline(boolean value) {
		// Has no effect when no device is selected.
		if (currentDevice != null) {
			currentDevice.isOnline = value;
		}
	}

	/**
	 * Gets the view type (small icon, big icon, list view)).
	 * 
	 * @return The view type value
	 */
	public int getViewType() {
		return currentViewType;
	}

	/**
	 * Sets the view type (small icon, big icon, list view)).
	 * 
	 * @param viewType
	 *            - The view type to set.
	 */
	public void setViewType(int viewType) {
		currentViewType = viewType;
		Preferences pref = Preferences.getInstance();
		pref.setViewType(currentViewType);

		// Any view type other than 2 resets the current folder to the device's top level. Type 2
		// keeps the folder it had.
		if (currentViewType != 2) {
			currentFolder = new DeviceCache(currentDevice);
		}
	}

	/**
	 * Gets the current folder of the view type (small icon, big icon, list
	 * view)).
	 * 
	 * @return The <code>Cache</code> built by folder
	 */
	public Cache getCurrentFolder() {
		return currentFolder;
	}

	/**
	 * Sets the current folder of the view type (small icon, big icon)).
	 * 
	 * @param folder
	 *            - The <code>Cache</code> built by folder
	 */
	public void setFolder(Cache folder) {
		currentFolder = folder;
	}

	/**
	 * Gets the device database.
	 * 
	 * @return The <code>DeviceDBManager</code>
	 */
	public DeviceDBManager getDeviceDBManager() {
		return currentDevice.getDeviceDatabase();
	}

	/**
	 * Gets the query to be applied on the range of photos viewable.
	 * 
	 * @return The query Filter
	 */
	public String getSearchQueryFilter() {
		return searchQueryFilter;
	}

	/**
	 * Sets the query to be applied on the range of photos viewable.
	 * 
	 * @param filterQuery
	 *            The query value to set.
	 */
	public void setSearchQueryFilter(String filterQuery) {
		// A null query becomes empty, and surrounding whitespace is trimmed.
		if (filterQuery == null) {
			searchQueryFilter = "";
		} else {
			searchQueryFilter = filterQuery.trim();
		}
	}

	/**
	 * Gets the Start date into search query.
	 * 
	 * @return searchStartDate The time in millisencondi since uppEpoch.
	 */
	public long getSearchStartDate() {
		return searchStartDate;
	}

	public void setSearchStartDate(long searchStartDate) {
		this.searchStartDate = searchStartDate;
	}

	public long getSearchEndDate() {
		return searchEndDate;
	}

	public void setSearchEndDate(long searchEndDate) {
		this.searchEndDate = searchEndDate;
	}

	public boolean isDateFilterApplied() {
		return isDateFilterApplied;
	}

	public void setDateFilterApplied(boolean dateFilterApplied) {
		this.isDateFilterApplied = dateFilterApplied;
	}

	public boolean isSearchFilterApplied() {
		return isSearchFilterApplied;
	}

	public void setSearchFilterApplied(boolean iSsearchFilterApplied) {
		this.isSearchFilterApplied = iSsearchFilterApplied;
	}

	/**
	 * Checks whether the external storage directory exists.
	 */
	public boolean checkExternalStorageDirExists() {
		return cacheSizeManager.checkExternalStorageDirExists();
	}

	/**
	 * Clear the filtering conditions set (search string and Query dates).
	 */
	public void clearSearchCondtion() {
		setSearchFilterApplied(false);
		setDateFilterApplied(false);
		setSearchQueryFilter("");
		// Zero dates mean no date bounds.
		setSearchEndDate(0);
		setSearchStartDate(0);
	}

	/**
	 * Checks if the Internet is accessible.
	 * 
	 * @return true if the Internet is accessible
	 */
	public boolean isInternetAccessable() {
		return networkManager.isInternetAccessable();
	}

	/**
	 * Sets the connectivity of Internet.
	 * 
	 * @param value
	 *            - Connect or disconnect
	 */
	public void setInternetAccessable(boolean value) {
		networkManager.setInternetAccessable(value);
	}

	/**
	 * Adds the specific task to download the image to the network.
	 * 
	 * @param srcFile
	 *            - The <code>Cache</code>
	 * @return true if the manager has added the task
	 */
	public boolean addImgDownloadTask(Cache srcFile) {
		return networkManager.addTask(srcFile);
	}

	/**
	 * Adds the specific task to download the image to the network and put task
	 * it into the end of <code>Cache</code> queue.
	 * 
	 * @param srcFile
	 *            - The <code>Cache</code>
	 * @return true if the manager has added the task to the last
	 */
	public boolean addImgDownloadTaskToLast(Cache srcFile) {
		return networkManager.addTaskToLast(srcFile);
	}

	/**
	 * Notifies the network is live or not.
	 * 
	 * @param networkLive
	 *            - Connect or disconnect
	 */
	public void notifyConnectivityChanged(boolean isUIThread,
			boolean networkLive) {
		try {
			networkManager.notifyConnectivityChanged();
			// Only activities derived from the two base classes are notified. Any exception is
			// logged rather than thrown.
			Activity a = PrineTorApplication.getInstance().getActivity();
			if (a instanceof AbstractActivity) {
				// Off the UI thread, a message is posted to the activity's handler instead of
				// calling it directly, because Android views may be touched only on the main
				// thread.
				if (isUIThread) {
					((AbstractActivity) a).notifyNetworkConnectivity();
				} else {
					((AbstractActivity) a).handlerAbstract.sendEmptyMessage(0);
				}
			} else if (a instanceof AbstractListActivity) {
				if (isUIThread) {
					((AbstractListActivity) a).notifyNetworkConnectivity();
				} else {
					((AbstractListActivity) a).handlerAbstract
							.sendEmptyMessage(0);
				}
			}
		} catch (Exception e) {
			Log.e(tag, "notifyConnectivityChanged", e);
		}
	}

	/**
	 * If mionet password invalid, Then notify the mainscreen to show mionet
	 * sign-in .
	 * 
	 * @param networkLive
	 *            - Connect or disconnect
	 */
	public void notifyPasswordInvaid(boolean isUIThread, boolean networkLive) {
		if (!networkLive) {
			return;
		}
		// The password prompt is shown at most once. The flag is set before dispatch, so it stays
		// set even when the current activity is neither base type.
		if (PrineTorApplication.getInstance().hasShowError601) {
			return;
		}
		PrineTorApplication.getInstance().hasShowError601 = true;
		// A rejected password shows that the service was reached, so the Internet is marked
		// accessible.
		setInternetAccessable(true);
		Activity a = PrineTorApplication.getInstance().getActivity();

		String helpLink = (currentDevice == null) ? null
				: currentDevice.helpLink;
		if (a instanceof AbstractActivity) {
			if (isUIThread) {
				PrineTorApplication.notifyPasswordInvaid(helpLink);
			} else {
				((AbstractActivity) a).handlerAbstract.sendEmptyMessage(1);
			}
		} else if (a instanceof AbstractListActivity) {
			if (isUIThread) {
				PrineTorApplication.notifyPasswordInvaid(helpLink);
			} else {
				((AbstractListActivity) a).handlerAbstract.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Check the device database.
	 * 
	 * @param device
	 *            - The <code>NasDevice</code>
	 * @param isUIThread
	 * @return upgrade information
	 * @throws OrionServerException
	 * @throws MionetServerException
	 */
	public String checkDeviceDatabase(NasDevice device, boolean isUIThread)
			throws MionetServerException, OrionServerException {
		String reval = null;

		// if status changed, reget the info
		boolean b = deviceSyncManager.updateStatus(device, isUIThread);
		// When the status changed and the versions do not match, the "(1)" and "(2)" placeholders
		// are filled in. For example, with app version 3 and device version 4, "(1) -> (2)"
		// becomes "(3) -> (4)".
		if (b && !deviceSyncManager.isVersionMatched(device)) {// changed
			// upgrade info
			String currentVersion = PrineTorApplication.getInstance()
					.getVersionCode();
			String version = device.getStatus().version;// newVersion
			String UpgradeInfo = PrineTorApplication.getInstance()
					.getString(R.string.UpgradeInfo);
			UpgradeInfo = UpgradeInfo.replace("(1)", "(" + currentVersion
					+ ")");
			reval = UpgradeInfo.replace("(2)", "(" + version + ")");
		} else if (device.getStatus().version != null
				&& StringUtils.isOlderVersion(device.getStatus().version)) {
			String tip = PrineTorApplication.getInstance().getString(
					R.string.iPhoneAppNewer);
			reval = tip;
		}
		// Null means there is nothing to tell the user.
		return reval;
	}

	/**
	 * Update the device database.
	 * 
	 * @param device
	 *            - The <code>NasDevice</code>
	 * @return true is updating database
	 * @throws OrionServerException
	 * @throws MionetServerException
	 */
	public boolean updateDatabase(NasDevice device, DevicesActivity deviceAcitvity)
			throws MionetServerException, OrionServerException {
		return deviceSyncManager.updateDatabase(device, deviceAcitvity);
	}

	/**
	 * Delete mionet device.
	 */
	public void deleteMionetDevice() {
		// Logout and the device deletion run before the user name is cleared, because the deletion
		// looks devices up by that stored user name.
		MionetAuthenticationManager.getInstance().logout(false);
		PrineTorApplication.getInstance().setBaseURL(
				preferences.getPhotoServerType());
		PrineTorApplication.getInstance().setOrionBaseURL(
				preferences.getOrionServerType());
		MemoryManager.getInstance().clear();
		cacheDBManager.deleteDeviceByUserName(preferences.getUsername(),
				preferences.getPhotoServerType());
		preferences.setDemoMode(false);
		preferences.setUsername(null);
		preferences.setPassword(null);

		// Old-version data and the versioned icon directory are purged, and then the icon path is
		// set up again under external storage.
		cacheSizeManager.fullOldVersionDataPurge(cacheSizeManager.getCacheDir());
		cacheSizeManager.fullDataPurge(cacheSizeManager
				.getIconDir("1.3.1"));

		// re-init icon path
		cacheSizeManager.initIconPath(CacheSizeManager.getExternalStorageDir()
				.getAbsolutePath());
	}

	/**
	 * Gets the cache directory, such as /sdcard.<br>
	 * You may need to check parent directory exists.
	 * 
	 * @return The <code>File</code> cache directory
	 */
	public File getCacheDir() {
		// With a current device, the cache directory is specific to that device's UUID and client
		// version. Otherwise the general cache directory is used.
		return currentDevice != null ? cacheSizeManager.getCacheDir(
				currentDevice.deviceUUID, currentDevice.clientVersion)
				: cacheSizeManager.getCacheDir();
	}

	/**
	 * Gets the icon directory, such as /sdcard/WdPhoto.<br>
	 * You may need to check parent directory exists.
	 * 
	 * @return The <code>File</code> icon directory
	 */
	public File getIconDir(String clientVersion) {
		return cacheSizeManager.getIconDir(clientVersion);
	}

	/**
	 * Gets the device type icon directory, such as
	 * /sdcard/WdPhoto/devicesTypeIcon.<br>
	 * You may need to check parent directory exists.
	 * 
	 * @return The <code>File</code> cache directory
	 */
	public File getDevicesTypeIconDir() {
		return cacheSizeManager.getDevicesTypeIconDir();
	}

	/**
	 * If the Mionet services need user to enter username and password.
	 */
	public boolean needManualLoginMionet() {
		MionetAuthenticationManager authenticationMgr = MionetAuthenticationManager
				.getInstance();
		// Manual sign-in is needed only when not already logged in and either auto sign-in is off
		// or a stored credential is empty.
		return !authenticationMgr.loginned
				&& (!preferences.isAutoSignIn()
						|| StringUtils.isEmpty(authenticationMgr.username) || StringUtils
							.isEmpty(authenticationMgr.password));
	}

	/**
	 * Whether the network is OK.
	 */
	public boolean refreshNetworkStatus() {
		boolean reval = NetworkManager.isNetworkOk();
		// Only a failed check is pushed to the network manager. A passing check does not mark the
		// Internet as accessible.
		if (!reval) {
			networkManager.setInternetAccessable(reval);
		}
		return reval;
	}

	/**
	 * Whether the user has NasDevice.
	 */
	public boolean hasMyDevices() {
		List<NasDevice> listMionetDevice = null;
		String usernameMionet = preferences.getUsername();// current user for
															// mionet
		if (!StringUtils.isEmpty(usernameMionet)) {
			int serverType = preferences.getPhotoServerType();
			listMionetDevice = cacheDBManager.findDevices(usernameMionet,
					serverType);// mionet
		}
		String usernameWDTV = "[WDTV]";
		int serverType = preferences.getOrionServerType();
		List<NasDevice> listWdtvDevice = cacheDBManager.findDevices(
				usernameWDTV, serverType);// orion

		return (listMionetDevice != null && !listMionetDevice.isEmpty())
				|| (listWdtvDevice != null && !listWdtvDevice.isEmpty());
	}

	/**
	 * mionet Login.
	 */
	public boolean loginMionet(String username, String password, boolean isExt)
			throws MionetServerException {
		// The user name is recorded before login, so it is kept even when the login fails or
		// throws.
		this.userName = username;

		return MionetAuthenticationManager.getInstance().login(username,
				password, isExt);
	}

	/**
	 * Close the device and logout.
	 */
	public synchronized void closeDevice() {
		try {
			Log.d(tag, "closeDevice");
			MionetAuthenticationManager authenticationMgr = MionetAuthenticationManager
					.getInstance();
			// Pending network requests are cancelled before logout in every branch.
			if (currentDevice != null) {

				NetworkManager.getInstance().cancelNetworkRequests();
				// Orion devices log out through OrionServerAgent and mionet devices through the
				// authentication manager. Both then reset the Mionet connection.
				if (currentDevice.technolegyType == 1) {
					OrionServerAgent.getInstance().logout();
					if (currentDevice != null) {
						currentDevice.isLogin.set(false);
					}
					MionetServerAgent.getInstance().resetConnection();
				} else if (currentDevice.technolegyType == 0) {
					if (authenticationMgr != null) {
						authenticationMgr.logout();
						currentDevice.isLogin.set(false);
					}
					MionetServerAgent.getInstance().resetConnection();
				}
			} else {
				NetworkManager.getInstance().cancelNetworkRequests();
				if (authenticationMgr != null) {
					authenticationMgr.logout();
				}
				MionetServerAgent.getInstance().resetConnection();
				authenticationMgr.logout();
			}
		} catch (OrionServerException e) {
			Log.e(tag, "closeDevice", e);
		}
	}

	/**
	 * Starts the network detection.
	 */
	public void startDetectionThread() {
		NetworkManager.getInstance().scheduleNetworkDetection();
	}

	/**
	 * Whether the user account has changed.
	 */
	public boolean isUserAccountChanged(NasDevice accessDevice) {
		// A null target or the current device itself never counts as an account change.
		if (accessDevice != null && !accessDevice.equals(currentDevice)) {
			if (accessDevice.technolegyType == 0) {
				// Switching to a mionet device from no device or from an Orion device always
				// counts as a change.
				if (currentDevice == null
						|| currentDevice.technolegyType == 1) {
					return true;
				}

				MionetAuthenticationManager authenticationMgr = MionetAuthenticationManager
						.getInstance();
				// A mionet target counts as unchanged only when its user name and server type
				// match the logged-in mionet account. Any other differing target counts as
				// changed.
				if (accessDevice.userName.equals(authenticationMgr.username)
						&& accessDevice.serverType == authenticationMgr.serverType) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Show network status on title : Connected/Disconnected
	 */
	public void showTitleNetworkStatus(int isConnected) {
		Activity a = PrineTorApplication.getInstance().getActivity();
		// The message carries what=2 with the connected flag in arg1. Nothing is sent when the
		// current activity is neither base type.
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = isConnected;
		if (a instanceof AbstractActivity) {
			((AbstractActivity) a).handlerAbstract.sendMessage(msg);
		} else if (a instanceof AbstractListActivity) {
			((AbstractListActivity) a).handlerAbstract.sendMessage(msg);
		}

	}

}
