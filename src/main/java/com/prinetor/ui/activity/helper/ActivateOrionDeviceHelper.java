/*
 * Activates a device from a DAC code in a background step and then records it locally. doProcess
 * asks the Orion server agent to activate the code. On success it writes the returned device into
 * the local cache database, renaming it if the name is taken, and starts a per-device thread that
 * updates the device user. On failure it keeps the server's error code, or 1 for other exceptions,
 * for onProcessFailed to turn into a 401, 403 or generic message; a missing network shows the
 * unavailable dialog instead. The success hooks build an intent for DevicesActivity with CLEAR_TOP
 * and then finish the current activity.
 */
package com.prinetor.ui.activity.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.prinetor.R;
import com.prinetor.core.CacheDBManager;
import com.prinetor.core.DetectOrionLanAccess;
import com.prinetor.core.NetworkManager;
import com.prinetor.core.OrionServerAgent;
import com.prinetor.core.OrionServerException;
import com.prinetor.model.NasDevice;
import com.prinetor.ui.activity.DevicesActivity;
import com.prinetor.ui.activity.base.AbstractProgressThreadHelper;
import com.prinetor.util.DialogUtils;
import com.prinetor.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 封装了添加用户设备/系列/用户至服务器后，更新本地设备信息的操作.
 * 
 */
public class ActivateOrionDeviceHelper extends AbstractProgressThreadHelper {
	protected static final String tag = "ActivateOrionDeviceHelper";
	private Activity activity;
	private String dacCode = null;
	private String helpLink = null;
	private String technologyVersion = null;
	private String deviceType = null;
	private String iconPath = null;
	/**
	 * -1 until doProcess fails; then the server's code from OrionServerException, or 1 for any
	 * other exception.
	 */
	private int errorCode = -1;
	private String errorCodeString = null;
	/**
	 * Built in onProcessSuccessBefore and started by onProcessSuccessAfter; null until then.
	 */
	Intent intent = null;
	/** Thread对象的的集合 */
	private static Map<String, Thread> updateDeviceUserThreadMap = new HashMap<String, Thread>();
	/** Runnable对象的的集合 */
	private static Map<String, UpdateDateUserRunnable> updateDeviceUserRnnableMap = new HashMap<String, UpdateDateUserRunnable>();

	/**
	 * 根据指定的参数构造本对象,每次添加设备时需要创建新的对象.
	 * 
	 * @param activity
	 * @param dacCode
	 *            用户输入的DAC号码
	 * @param helpLink
	 * @param technologyVersion
	 * @param deviceType
	 * @param iconPath
	 */
	public ActivateOrionDeviceHelper(Activity activity, String dacCode,
			String helpLink, String technologyVersion, String deviceType,
			String iconPath) {
		super();
		this.activity = activity;
		this.dacCode = dacCode;
		this.helpLink = helpLink;
		this.technologyVersion = technologyVersion;
		this.deviceType = deviceType;
		this.iconPath = iconPath;
	}

	@Override
	protected boolean checkBeforeProgress() {
		return NetworkManager.isNetworkOk();
	}

	@Override
	protected boolean doProcess() {
		boolean isActivateSuccessed = false;
		NasDevice newDevice = null;
		try {
			// An interrupt before the request returns false; the finally block then does nothing
			// since the success flag is still false.
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}
			OrionServerAgent orionAgent = OrionServerAgent.getInstance();

			// 发送添加设备请求,成功后再更新界面
			newDevice = orionAgent.activateDACCode(dacCode, technologyVersion,
					helpLink, deviceType, iconPath);
			// A null device from the agent counts as failure but leaves errorCode at -1, so
			// onProcessFailed shows the generic message.
			if (newDevice != null) {
				// 保存了本地Device的对象
				isActivateSuccessed = true;
			} else {
				// 保存本地Device回应失败
				isActivateSuccessed = false;
			}
		} catch (OrionServerException e) {
			// 保存本地Device回应异常
			Log.e(tag, "ActivateOrionDeviceHelper -> doProcess", e);
			errorCode = e.getErrorCode();
			errorCodeString = e.getErrorCodeString();
			isActivateSuccessed = false;
		} catch (Exception e) {
			Log.e(tag, "ActivateOrionDeviceHelper -> doProcess", e);
			// Any non-server exception is reported with code 1, which falls through to the generic
			// message in onProcessFailed.
			errorCode = 1;
			isActivateSuccessed = false;
		} finally {
			// The database write and the user-update thread run only on success; an exception from
			// updateDeviceUser is only logged and does not change the value returned.
			if (isActivateSuccessed) {
				addNewDevice(newDevice);
				try {
					updateDeviceUser(newDevice);
				} catch (Exception e) {
					Log.w(tag, "updateDeviceUser ---> " + newDevice, e);
				}
			}
		}
		return isActivateSuccessed;
	}

	/**
	 * 添加新Nas设备至本地数据库
	 * 
	 * @param newDevice
	 */
	public static void addNewDevice(NasDevice newDevice) {
		CacheDBManager cacheDBManager = CacheDBManager.getInstance();
		// 判断是否存在相同的设备,根据deviceID，如果存在则删除原来的，再把新的添加进去
		NasDevice oldDevice = cacheDBManager.findOrionDeviceByUserId(
				newDevice.userName, newDevice.serverType, newDevice.deviceID,
				newDevice.deviceUserID);
		// Stays null when the device's own name can be stored unchanged: either the same device is
		// being replaced or no other device has this name.
		String new_deviceName = null;
		// An existing record with the same user, server type, device ID and device user ID is
		// deleted, so the insert below replaces it under the new device's name.
		if (oldDevice != null) {
			// 删除原来的设备
			cacheDBManager.deleteOrionDeviceById(newDevice.userName,
					newDevice.serverType, oldDevice.deviceID,
					newDevice.deviceUserID);
			new_deviceName = null;
		} else {
			// 如果有同名的device,则需要改名
			Map<String, NasDevice> deviceNames = cacheDBManager
					.findAllOrionDevice(newDevice.userName,
							newDevice.serverType);
			if (deviceNames != null
					&& deviceNames.containsKey(newDevice.deviceName)) {
				new_deviceName = newDevice.deviceName;
				// Tries suffixes -1 up to -n, n being the number of devices found, and keeps the
				// first one not in use; for example with TV and TV-1 stored, n is 2, TV-1 is taken
				// and TV-2 is chosen. Because the map holds the base name too, at most n-1
				// suffixed names can be taken, so one of these is always free.
				for (int i = 0; i < deviceNames.size(); i++) {
					new_deviceName = newDevice.deviceName + "-"
							+ (i + 1);
					if (deviceNames.containsKey(new_deviceName)) {
						continue;
					} else {
						break;
					}
				}
			} else {
				new_deviceName = null;
			}
		}
		// The technology version stored is the one DetectOrionLanAccess derives for the device,
		// not the value passed to the constructor.
		String technologyVersion = DetectOrionLanAccess.getInstance()
				.getTechnologyVersion(newDevice);
		int serverType = newDevice.serverType;
		cacheDBManager.insertWDTVDevice(serverType,
				new_deviceName == null ? newDevice.deviceName : new_deviceName,
				newDevice.deviceID, newDevice.deviceUserID,
				newDevice.deviceUserAuth, newDevice.subdomain,
				newDevice.lanAddress, newDevice.helpLink,
				newDevice.registerPhoneName, "1.3.1", technologyVersion,
				newDevice.deviceType, newDevice.iconPath);
	}

	/**
	 * 更新deviceUser至数据库
	 * 
	 * @param newDevice
	 */
	public static void updateDeviceUser(NasDevice newDevice) {
		Runnable updateDeviceUserRunnable;
		Thread updateDeviceUserThread;
		// All lookups and inserts for both maps happen under the thread map's lock, so two
		// concurrent calls here for one deviceUUID cannot both create a runnable.
		synchronized (updateDeviceUserThreadMap) {
			if (updateDeviceUserRnnableMap.containsKey(newDevice.deviceUUID)) {
				// 已经存在DeviceUserRunnable
				updateDeviceUserRunnable = updateDeviceUserRnnableMap
						.get(newDevice.deviceUUID);
				updateDeviceUserThread = updateDeviceUserThreadMap
						.get(newDevice.deviceUUID);
				// While the recorded thread is still alive nothing is started; otherwise the
				// stored runnable is rerun on a fresh thread, since a finished Thread cannot be
				// restarted.
				if (updateDeviceUserThread != null
						&& updateDeviceUserThread.isAlive()) {
					;
				} else {
					updateDeviceUserThread = new Thread(
							updateDeviceUserRunnable);
					updateDeviceUserThread
							.setName("ActivateOrionDeviceHelper--> update Device User Thread");
					updateDeviceUserThread.start();
					updateDeviceUserThreadMap.put(newDevice.deviceUUID,
							updateDeviceUserThread);
				}
			} else {
				// 尚未存在DeviceUserRunnable，初始化
				updateDeviceUserRunnable = new UpdateDateUserRunnable(newDevice);
				updateDeviceUserRnnableMap.put(newDevice.deviceUUID,
						(UpdateDateUserRunnable) updateDeviceUserRunnable);
				updateDeviceUserThread = new Thread(updateDeviceUserRunnable);
				updateDeviceUserThread
						.setName("ActivateOrionDeviceHelper--> update Device User Thread");
				updateDeviceUserThread.start();
				updateDeviceUserThreadMap.put(newDevice.deviceUUID,
						updateDeviceUserThread);
			}
		}

	}

	@Override
	protected ProgressDialog getProgressDialog() {
		String title = activity.getResources()
				.getString(R.string.Activation);
		String message = activity.getResources().getString(
				R.string.ActivateInfo);
		// The anonymous subclass returns false from onSearchRequested so the search key does not
		// open search while the dialog shows.
		ProgressDialog progressDialog = new ProgressDialog(activity) {
			@Override
			public boolean onSearchRequested() {
				// consume the search
				return false;
			}
		};
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.setCancelable(false);// Now, it cannot cancel
		return progressDialog;
	}

	@Override
	protected void onCheckFailed() {
		DialogUtils.showNetWorkUnavailableDialog(activity);
	}

	@Override
	protected void onProcessException() {
	}

	@Override
	protected void onProcessFailed() {
		String failedMsg = null;
		// 401 and 403 format their message with the DAC code and the server's error text; any
		// other code, including 1 and -1, uses the generic text, with the error text appended
		// after a space when present.
		if (errorCode == 401) {
			failedMsg = String
					.format(activity.getString(R.string.Error401),
							dacCode, errorCodeString);
		} else if (errorCode == 403) {
			failedMsg = String
					.format(activity.getString(R.string.Error403),
							dacCode, errorCodeString);
		} else {
			failedMsg = activity.getString(R.string.errorCode1)
					+ (errorCodeString == null ? "" : " " + errorCodeString);
		}
		DialogUtils.showAlertDialogWithMessage(activity, failedMsg);
	}

	@Override
	protected void onProcessSuccessAfter() {
		// Uses the intent built in onProcessSuccessBefore, then finishes this activity.
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	protected void onProcessSuccessBefore() {
		intent = new Intent(activity, DevicesActivity.class);
		// CLEAR_TOP brings an existing DevicesActivity to the top and removes the activities above
		// it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/**
	 * 清除设备对应的更新Runnable和Thread记录
	 * 
	 * @param device
	 */
	public static void clearUpdateDeviceUserRunnable(NasDevice device) {
		// Removes both entries for the device's UUID so the next updateDeviceUser call creates a
		// new runnable.
		if (updateDeviceUserRnnableMap != null
				&& updateDeviceUserRnnableMap.containsKey(device.deviceUUID)) {
			updateDeviceUserRnnableMap.remove(device.deviceUUID);
		}
		if (updateDeviceUserThreadMap != null
				&& updateDeviceUserThreadMap.containsKey(device.deviceUUID)) {
			updateDeviceUserThreadMap.remove(device.deviceUUID);
		}
	}

}
