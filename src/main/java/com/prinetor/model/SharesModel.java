/*
 * Lists a device's shares on a worker thread and keeps the upload choices in preferences.
 * querySharedFolders remembers the device and works out whether it is reached over LAN. It looks
 * up the user name when the device has none, then reports the shares or the error to a snapshot of
 * the listeners. The setters act on the remembered device and return silently when none was set.
 */
package com.prinetor.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selrovik.common.base.orion.device.DeviceAgent;
import com.selrovik.common.base.orion.device.SharesAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.device.WanLanDetector;
import com.selrovik.common.core.upload.UploadCameraManager;
import com.selrovik.common.core.upload.UploadImageTaskManager;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;
import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ISharesModel over the Orion agents. The shares are the writable ones of the device user, read
 * with SharesAgent. The chosen folder is kept under userName + deviceTypeId in
 * UploadImageTaskManager.PREFS_SELECTED_SHARES_FOLDER (read by auto upload) and as the device's
 * share path in Preferences (read by manual upload). Auto upload of a device means its id is in
 * Preferences' selected storage devices.
 */
public class SharesModel implements ISharesModel {
	private static final String tag = Log.getTag(SharesModel.class);

	private final List<ISharesModelListener> listeners = new ArrayList<ISharesModelListener>();
	private Device device;

	@Override
	public synchronized void setDevice(Device device) {
		this.device = device;
	}

	private synchronized Device getDevice() {
		return device;
	}

	@Override
	public void setSharedFolderModelListener(ISharesModelListener listener) {
		synchronized (listeners) {
			// Registering the same listener twice keeps one entry, so it is notified once.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	@Override
	public void removeSharedFolderModelListener(ISharesModelListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private List<ISharesModelListener> getListeners() {
		synchronized (listeners) {
			// Listeners are notified from a copy, so one can unregister during a callback without
			// disturbing the loop.
			return new ArrayList<ISharesModelListener>(listeners);
		}
	}

	@Override
	public void querySharedFolders(final Device device) {
		// Set before the thread starts, so the setters see this device while the query runs.
		setDevice(device);
		Thread queryThread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> shares;
				try {
					WanLanDetector detector = PrineTorApplication.getInstance().getDeviceManager()
							.getDeviceWanLanState(device);
					// Detection runs only when the device is not known to be online, so a state
					// already detected is reused.
					if (!detector.isOnLine()) {
						detector.detectDevice();
					}
					boolean isLan = detector.isLan();
					WdHttpClient httpClient = DefaultWdHttpClient.getHttpClient(device, isLan);
					String userName = device.userName;
					if (TextUtils.isEmpty(userName)) {
						// An empty user name is replaced by the device's local user name, fetched
						// over the same client.
						userName = DeviceAgent.getLocalUserName(httpClient, device, isLan);
					}
					shares = SharesAgent.getFilteredSharesList(httpClient, device, userName, isLan);
				} catch (Exception e) {
					Log.w(tag, "querySharedFolders", e);
					for (ISharesModelListener listener : getListeners()) {
						listener.onSharesFailed(e.getMessage());
					}
					return;
				}
				// Listeners get onSharesReady on this worker thread, not the UI thread.
				for (ISharesModelListener listener : getListeners()) {
					listener.onSharesReady(shares);
				}
			}
		});
		queryThread.setName("SharesModel--> query shares thread");
		queryThread.start();
	}

	/**
	 * userName is not part of the key: the selection is kept per device id.
	 */
	@Override
	public boolean getAutoUpload(String userName, String orionDeviceId, Context context) {
		String[] ids = Preferences.getInstance().getSelectStorageDevice();
		return ids != null && Arrays.asList(ids).contains(orionDeviceId);
	}

	@Override
	public void setAutoUpload(String userName, boolean autoUpload, Context context) {
		Device device = getDevice();
		if (device == null) {
			return;
		}
		Preferences preferences = Preferences.getInstance();
		String[] ids = preferences.getSelectStorageDevice();
		List<String> selected = new ArrayList<String>();
		if (ids != null) {
			selected.addAll(Arrays.asList(ids));
		}
		// changed is true only when the list really changes; adding an id already there, or
		// removing one that is absent, writes nothing. For example, enabling b on [a, b] leaves
		// changed false.
		boolean changed = autoUpload ? !selected.contains(device.orionDeviceId) && selected.add(device.orionDeviceId)
				: selected.remove(device.orionDeviceId);
		if (changed) {
			// The ids are stored comma-joined, e.g. "a,b". Removing the last id stores null
			// instead of an empty string, and the upload manager then reloads its devices.
			preferences.setSelectStorageDevice(selected.isEmpty() ? null : TextUtils.join(",", selected));
			UploadCameraManager uploadCameraManager = UploadCameraManager.getInstance();
			if (uploadCameraManager != null) {
				uploadCameraManager.setStorageDevices();
			}
		}
	}

	@Override
	public String getSelectedSharedFolder(String userName, String deviceTypeId, Context context) {
		// The key joins userName and deviceTypeId with no separator, so "bob" with "7" reads
		// "bob7".
		return getSelectedFolderPrefs(context).getString(userName + deviceTypeId, null);
	}

	@Override
	public void setSelectedSharedFolder(String userName, String sharedFolder, Context context) {
		Device device = getDevice();
		if (device == null) {
			return;
		}
		// commit writes synchronously, so the folder is stored before the share path for manual
		// upload is set by device id.
		getSelectedFolderPrefs(context).edit().putString(userName + device.deviceTypeId, sharedFolder).commit();
		Preferences.getInstance().setSharePath(device.orionDeviceId, sharedFolder);
	}

	private SharedPreferences getSelectedFolderPrefs(Context context) {
		return context.getSharedPreferences(UploadImageTaskManager.PREFS_SELECTED_SHARES_FOLDER,
				Context.MODE_PRIVATE);
	}
}
