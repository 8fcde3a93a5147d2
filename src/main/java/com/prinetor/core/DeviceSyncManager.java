/*
 * Keeps one in-memory list of the older devices, rebuilt from the cache DB, and keeps each
 * device's catalog database current. initialize can first mirror the signed-in account's root
 * directories into the cache DB, and then it reloads the list; other reads load the list lazily. A
 * status read tells whether the server's database differs from the local one. A download then
 * writes a .tmp file next to the database and hands it to the device's DeviceDBManager to swap in.
 * A low-priority thread repeats this for the current device every SYNC_DEVICE_DB_INTERVAL, and
 * dbLock keeps status reads and downloads from overlapping.
 */
package com.prinetor.core;

import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.model.DeviceType;
import com.prinetor.model.NasDevice;
import com.prinetor.model.Status;
import com.prinetor.ui.activity.DevicesActivity;
import com.prinetor.util.CsvParser;
import com.prinetor.util.Log;
import com.prinetor.util.StringUtils;
import com.selrovik.common.core.miocrawlerdb.DownloadMiocrawlerDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The <code>DeviceSyncManager</code> keeps the devices list of the older generation (Mionet
 * account devices and Orion devices stored in the cache DB) and the freshness of their catalog
 * databases.
 * 
 * - Loads the devices list, refreshing the Mionet devices from the server on request</br>
 * - Reads the device status and compares it with the status of its database</br>
 * - Downloads the database of a device and swaps it in</br>
 * - Checks the current device in the background and downloads its database when it changed</br>
 */
public class DeviceSyncManager {
	/** Tag used on log messages. */
	private static final String tag = "DeviceSyncManager";
	/** The <code>DeviceSyncManager</code> instance. */
	private static DeviceSyncManager instance;
	/** Time between two freshness checks of the current device: 3 minutes. */
	private static final long SYNC_DEVICE_DB_INTERVAL = 3 * 60 * 1000L;
	/** Client version stored for the devices of this generation. */
	private static final String CLIENT_VERSION = "1.3.1";

	/** Stops database updates while set, e.g. while another device is being opened. */
	public volatile boolean updateDbStop = false;

	/** Devices by deviceUUID, Orion devices first. */
	private final Map<String, NasDevice> devices = new LinkedHashMap<String, NasDevice>();
	/**
	 * Set by the first loadDevices; until then ensureLoaded reads the cache DB on demand.
	 */
	private boolean loaded = false;

	/**
	 * Guards freshnessThread and is the monitor the freshness thread waits on, so a notifyAll
	 * makes it recompute its wait.
	 */
	private final Object scheduleLock = new Object();
	private Thread freshnessThread = null;
	/** Time of the last freshness check. */
	private volatile long lastCheckTime = 0L;
	/**
	 * Orion reads the status and the database over the same client, which refuses a second
	 * request while busy; status reads and downloads therefore take turns.
	 */
	private final Object dbLock = new Object();

	private DeviceSyncManager() {
	}

	/**
	 * Gets the single <code>DeviceSyncManager</code> instance.
	 */
	public synchronized static DeviceSyncManager getInstance() {
		if (instance == null) {
			instance = new DeviceSyncManager();
		}
		return instance;
	}

	/**
	 * Initializes the devices list.
	 * 
	 * @param isInvokeUpdateDeviceInfo
	 *            - Refreshes the Mionet devices from the server when an account is signed in
	 * @param helpLink
	 *            - Help link of devices added now, or null to keep the stored one
	 * @param isUIThread
	 *            - The method was invoked in UI thread or not
	 * @param technologyVersion
	 *            - Technology version of devices added now, or null to keep the stored one
	 * @return false if the Mionet devices could not be refreshed
	 */
	public boolean initialize(boolean isInvokeUpdateDeviceInfo, String helpLink,
			boolean isUIThread, String technologyVersion) {
		// Stays true when no refresh is asked for or no account is signed in, so false only means
		// the server refresh failed.
		boolean result = true;
		if (isInvokeUpdateDeviceInfo
				&& !StringUtils.isEmpty(MionetAuthenticationManager.getInstance().username)) {
			try {
				result = syncMionetDevices(helpLink, isUIThread, technologyVersion);
			} catch (MionetServerException e) {
				Log.e(tag, "initialize", e);
				result = false;
			}
		}
		// The list is reloaded even after a failed refresh, so callers still see what the cache DB
		// holds.
		loadDevices();
		return result;
	}

	/**
	 * Stores the devices of the signed in Mionet account: the directories of its root, in the
	 * order of the server. Devices no longer listed are removed.
	 */
	private boolean syncMionetDevices(String helpLink, boolean isUIThread,
			String technologyVersion) throws MionetServerException {
		// A null listing means the server call failed, and the cache DB is left unchanged.
		List<String> names = MionetServerAgent.getInstance().getDircetory("/", false, false, isUIThread);
		if (names == null) {
			return false;
		}
		String username = MionetAuthenticationManager.getInstance().username;
		int serverType = Preferences.getInstance().getPhotoServerType();
		boolean isDemo = Preferences.getInstance().isDemoMode();
		CacheDBManager cacheDBManager = CacheDBManager.getInstance();

		// Stored devices are keyed by name, and each one the server still lists is removed from
		// this map, so what remains afterwards is exactly what gets deleted.
		Map<String, NasDevice> stored = new HashMap<String, NasDevice>();
		for (NasDevice d : isDemo ? cacheDBManager.findDemoDevices(username, serverType)
				: cacheDBManager.findDevices(username, serverType)) {
			stored.put(d.deviceName, d);
		}

		// order counts only names that are not empty after trimming: for the listing "/A/", "/",
		// "B" the devices get A = 0 and B = 1.
		int order = 0;
		for (String name : names) {
			name = trimSlashes(name);
			if (StringUtils.isEmpty(name)) {
				continue;
			}
			NasDevice d = stored.remove(name);
			if (d == null) {
				// A new name is inserted with this generation's client version, and in demo mode
				// with the demo device id.
				cacheDBManager.insertDevice(username, serverType, name,
						isDemo ? CacheDBManager.DEMO_DEVICE_ID : null, helpLink, CLIENT_VERSION,
						technologyVersion, order);
			} else if (d.orderNumber != order) {
				// Only a changed position is written back, so an unchanged listing causes no
				// updates.
				d.orderNumber = order;
				cacheDBManager.updateMionetOrder(d);
			}
			order++;
		}
		for (String name : stored.keySet()) {
			cacheDBManager.deleteDevice(username, serverType, name);
		}
		return true;
	}

	/**
	 * Trims whitespace, then strips every leading and trailing slash: " /Photos// " becomes
	 * "Photos", and "/" becomes empty.
	 */
	private static String trimSlashes(String name) {
		String s = name.trim();
		while (s.startsWith("/")) {
			s = s.substring(1);
		}
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * Reads the devices from the cache DB. A device already known keeps its object, so its status,
	 * login state and database stay with it.
	 */
	private synchronized void loadDevices() {
		Preferences preferences = Preferences.getInstance();
		CacheDBManager cacheDBManager = CacheDBManager.getInstance();
		// Orion devices are added first, so they come before the account devices in the list and
		// in name lookups.
		List<NasDevice> list = new ArrayList<NasDevice>(cacheDBManager.findDevices(
				CacheDBManager.ORION_USERNAME, preferences.getOrionServerType()));
		String username = MionetAuthenticationManager.getInstance().username;
		if (!StringUtils.isEmpty(username)) {
			int serverType = preferences.getPhotoServerType();
			list.addAll(preferences.isDemoMode() ? cacheDBManager.findDemoDevices(username, serverType)
					: cacheDBManager.findDevices(username, serverType));
		}

		// The previous objects are kept aside so that a device found again by deviceUUID reuses
		// its old object and keeps its state; only the order is taken from the fresh row.
		Map<String, NasDevice> old = new HashMap<String, NasDevice>(devices);
		devices.clear();
		for (NasDevice d : list) {
			NasDevice known = old.get(d.deviceUUID);
			if (known != null) {
				known.orderNumber = d.orderNumber;
				d = known;
			} else {
				// Only a device seen for the first time gets a database manager: technolegyType 1
				// takes the Orion manager, and any other value takes the Mionet one.
				d.setDeviceDatabase(d.technolegyType == 1 ? new DeviceDBManagerForOrion(d)
						: new DeviceDBManagerForMionet(d));
			}
			// Devices no longer in the cache DB are not put back, so they leave the list here.
			devices.put(d.deviceUUID, d);
		}
		loaded = true;
	}

	private synchronized void ensureLoaded() {
		if (!loaded) {
			loadDevices();
		}
	}

	/**
	 * Gets the devices.
	 */
	public synchronized Collection<NasDevice> getDevices() {
		ensureLoaded();
		// Returns a copy, so callers can iterate over it while another thread reloads the map.
		return new ArrayList<NasDevice>(devices.values());
	}

	/**
	 * Gets the device with the given name, or null.
	 */
	public synchronized NasDevice getNasDevice(String deviceName) {
		ensureLoaded();
		// Scans in list order, so when two devices share a name the first one is returned, and an
		// Orion device comes before an account device.
		for (NasDevice d : devices.values()) {
			if (StringUtils.isEquals(deviceName, d.deviceName)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Parses the device types list of the server (deviceList?format=csv). The first line is a
	 * header; each other line holds device name, technology type, help link, icon link, tip and
	 * technology version, split by MionetServerAgent.CSV_SPLIT_CHAR.
	 */
	public Collection<DeviceType> getDeviceTypes(String deviceTypesCsv) throws IOException {
		List<DeviceType> types = new ArrayList<DeviceType>();
		if (StringUtils.isEmpty(deviceTypesCsv)) {
			return types;
		}
		CsvParser parser = new CsvParser(deviceTypesCsv, MionetServerAgent.CSV_SPLIT_CHAR);
		try {
			// Skips the header line.
			parser.readLine();
			String[] items;
			while ((items = parser.readLine()) != null) {
				// Lines with fewer than six fields are skipped, and any extra fields are ignored.
				if (items.length < 6) {
					continue;
				}
				DeviceType type = new DeviceType(items[0].trim(), items[1].trim(), items[2].trim(),
						items[3].trim(), items[4].trim(), items[5].trim());
				// Duplicates, as judged by DeviceType.equals, keep only their first occurrence.
				if (!types.contains(type)) {
					types.add(type);
				}
			}
		} finally {
			// The parser is closed even when a read throws, and the IOException still reaches the
			// caller.
			parser.close();
		}
		return types;
	}

	/**
	 * Reads the status of the device from the server.
	 * 
	 * @return true if the status differs from the status of the device database
	 */
	public boolean updateStatus(NasDevice device, boolean isUIThread)
			throws MionetServerException, OrionServerException {
		Status status;
		// The lock is held across the whole read, retry included, so no download uses the shared
		// client meanwhile.
		synchronized (dbLock) {
			if (device.technolegyType == 1) {
				// The download session shares the cookies of the device login; it logs in by
				// itself only when the session has expired.
				try {
					status = OrionServerAgent.getInstance().getStatusInDBDownloadSession(false);
				} catch (OrionServerException e) {
					// Only a 401 gets a second try, this time asking for a fresh login. Any other
					// code, or a failing retry, is thrown to the caller.
					if (e.getErrorCode() != 401) {
						throw e;
					}
					status = OrionServerAgent.getInstance().getStatusInDBDownloadSession(true);
				}
			} else {
				status = MionetServerAgent.getInstance().getStatus(device.getRootPath(), isUIThread);
			}
		}
		// The comparison with the database status runs in NasDevice, outside the lock.
		return device.updateStatus(status);
	}

	/**
	 * Whether the app can read the database version of the device status. Only the major versions
	 * are compared; a status that cannot be compared counts as matched.
	 */
	public boolean isVersionMatched(NasDevice device) {
		Status status = device.getStatus();
		if (status == null) {
			// With no status yet there is nothing to compare, so a download is not held back.
			return true;
		}
		try {
			return DownloadMiocrawlerDatabase.isEqualsWithArray(
					PrineTorApplication.getInstance().getVersionCode(), status.version);
		} catch (Exception e) {
			Log.w(tag, "isVersionMatched", e);
			return true;
		}
	}

	/**
	 * Downloads the database of the device and swaps it in.
	 * 
	 * @param deviceAcitvity
	 *            - Shows the progress and may cancel the swap, or null
	 * @return true if the new database is in place
	 */
	public boolean updateDatabase(NasDevice device, DevicesActivity deviceAcitvity)
			throws MionetServerException, OrionServerException {
		DeviceDBManager dbm = device.getDeviceDatabase();
		// The download goes to a sibling file named after the database with .tmp appended, e.g.
		// photos.db becomes photos.db.tmp.
		File tempFile = new File(dbm.getDbFile().getPath() + ".tmp");
		boolean result = false;
		synchronized (dbLock) {
			try {
				// Checked inside the lock, so a stop set while this call waited on a status read
				// or another download takes effect here.
				if (updateDbStop) {
					return false;
				}
				File downloaded;
				if (device.technolegyType == 1) {
					downloaded = OrionServerAgent.getInstance().downloadDatabase(device, true,
							tempFile, deviceAcitvity);
				} else {
					downloaded = MionetServerAgent.getInstance().retryDownloadDatabase(
							device.getRootPath(), true, tempFile, deviceAcitvity, 0, 0);
				}
				// Checked again after the download, which can be long, so a stop or interrupt
				// arriving meanwhile keeps the old database.
				if (downloaded == null || updateDbStop || Thread.currentThread().isInterrupted()) {
					return false;
				}
				if (deviceAcitvity != null) {
					deviceAcitvity.progress(DevicesActivity.PROGRESS_02);
				}
				// Without an activity a fresh true flag is passed, so nothing outside can cancel
				// the swap.
				AtomicBoolean mark = (deviceAcitvity != null && deviceAcitvity.updatingDatabaseMark != null)
						? deviceAcitvity.updatingDatabaseMark : new AtomicBoolean(true);
				result = dbm.changeFile(downloaded, mark);
				if (deviceAcitvity != null) {
					deviceAcitvity.progress(DevicesActivity.PROGRESS_03);
				}
			} finally {
				// Runs on every exit, including the early returns and exceptions, so no .tmp file
				// is left behind.
				if (tempFile.exists()) {
					tempFile.delete();
				}
			}
		}
		// Reached only when the method neither returned early nor threw.
		Log.i(tag, "updateDatabase " + device.deviceName + " --> " + result);
		return result;
	}

	/**
	 * Sets the time to the next freshness check.
	 * 
	 * @param delay
	 *            - milliseconds from now, 0 checks at once
	 */
	public void setJustUpdateDB(long delay) {
		// Back-dates the last check so the next one falls delay ms from now. With delay 0 the
		// thread's computed wait is 0 and it checks at once; with delay 60000 it waits one minute.
		lastCheckTime = System.currentTimeMillis() - SYNC_DEVICE_DB_INTERVAL + delay;
	}

	/**
	 * Starts the thread checking the database of the current device, or wakes it so a new check
	 * time takes effect. Clears updateDbStop.
	 */
	public void scheduleNASFreshnessDBDownloading() {
		synchronized (scheduleLock) {
			// Scheduling always re-enables database updates.
			updateDbStop = false;
			// Only a missing or finished thread is replaced, so repeated calls never start a
			// second live thread.
			if (freshnessThread == null || !freshnessThread.isAlive()) {
				freshnessThread = new Thread(freshnessRunnable);
				freshnessThread.setName("DeviceSyncManager--> schedule database refresh thread");
				freshnessThread.setPriority(Thread.MIN_PRIORITY);
				freshnessThread.start();
			}
			// Wakes a waiting thread so that it recomputes its wait from the current
			// lastCheckTime.
			scheduleLock.notifyAll();
		}
	}

	private final Runnable freshnessRunnable = new Runnable() {
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					synchronized (scheduleLock) {
						// Time left of the interval; zero or less means a check is due.
						long waiting = lastCheckTime + SYNC_DEVICE_DB_INTERVAL - System.currentTimeMillis();
						if (waiting > 0) {
							scheduleLock.wait(waiting);
							// Loops back after any wake-up, whether timed out, notified or
							// spurious, so the wait is always recomputed.
							continue;
						}
					}
				} catch (InterruptedException e) {
					Log.w(tag, "freshness thread interrupted", e);
					// An interrupt while waiting ends the thread; the next schedule call starts a
					// new one.
					return;
				}
				// Stamped before the check, so the interval runs from the start of a check, not
				// its end.
				lastCheckTime = System.currentTimeMillis();
				checkCurrentDevice();
			}
		}
	};

	/**
	 * Downloads the database of the current device when its status changed. Only a device that is
	 * logged in and already has a database is checked.
	 */
	private void checkCurrentDevice() {
		try {
			NasDevice device = CacheAgentManager.getInstance().currentDevice();
			if (updateDbStop || device == null || !NetworkManager.isNetworkOk()) {
				return;
			}
			// Orion devices keep their own login flag, while account devices depend on the account
			// login.
			boolean loggedIn = device.technolegyType == 1 ? device.isLogin.get()
					: MionetAuthenticationManager.getInstance().loginned;
			DeviceDBManager dbm = device.getDeviceDatabase();
			// A device without a valid database is never downloaded here.
			if (!loggedIn || dbm == null || !dbm.isValid()) {
				return;
			}
			// Downloads only when the status changed, the app can read that version, and no stop
			// arrived during the status read.
			if (updateStatus(device, false) && isVersionMatched(device) && !updateDbStop) {
				updateDatabase(device, null);
			}
		} catch (MionetServerException e) {
			Log.w(tag, "checkCurrentDevice", e);
		} catch (OrionServerException e) {
			Log.w(tag, "checkCurrentDevice", e);
		} catch (Exception e) {
			// Every failure is only logged, so the freshness loop keeps running.
			Log.e(tag, "checkCurrentDevice", e);
		}
	}
}
