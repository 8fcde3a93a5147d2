/*
 * Fetches the list of device types from the Mionet server in a background step and opens
 * ChooseDeviceTypeActivity with the response. doProcess makes one attempt plus up to
 * MAX_ACCESS_TIMES retries, resetting the connection before each, and stops at the first success
 * or on interrupt. The raw response travels to the next screen in the bundle under the key data.
 * On failure the last attempt's error code is shown in a formatted message.
 */
package com.prinetor.ui.activity.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.prinetor.R;
import com.prinetor.core.MionetServerAgent;
import com.prinetor.core.MionetServerException;
import com.prinetor.core.NetworkManager;
import com.prinetor.ui.activity.ChooseDeviceTypeActivity;
import com.prinetor.ui.activity.base.AbstractProgressThreadHelper;
import com.prinetor.util.DialogUtils;
import com.prinetor.util.Log;

/**
 * 封装了添加用户设备/系列/用户至服务器的操作.
 * 
 */
public class AddDeviceHelper extends AbstractProgressThreadHelper {
	protected static final String tag = "AddDeviceHelper";
	private Activity activity;
	private final int MAX_ACCESS_TIMES = 3; // 最多重试次数
	private String devicesTypeCsvString = null;// 设备类型列表的回应的字符串
	/**
	 * Set only when the final attempt fails: the server's code for MionetServerException,
	 * otherwise -1.
	 */
	private int errorCode = -1;
	Intent intent = null;

	/**
	 * 构造
	 * 
	 * @param activity
	 */
	public AddDeviceHelper(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected boolean checkBeforeProgress() {
		return NetworkManager.isNetworkOk();
	}

	@Override
	protected boolean doProcess() {
		boolean isGetDevicesTypeSuccessed = false;
		int completeNumber = 1;
		MionetServerAgent mionetServerAgent;
		// 首次访问加上最多MAX_ACCESS_TIMES次重试
		while (completeNumber <= MAX_ACCESS_TIMES + 1) {
			// An interrupt is checked before every attempt and ends the loop with false.
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}
			try {
				mionetServerAgent = MionetServerAgent.getInstance();
				// The connection is reset before every attempt, the first one included.
				mionetServerAgent.resetConnection();
				Log.i(tag, "try to get DeviceType list at " + completeNumber
						+ " times");
				devicesTypeCsvString = mionetServerAgent.getDeviceTypesString();
				isGetDevicesTypeSuccessed = true;
				break;
			} catch (MionetServerException e) {
				if (completeNumber <= MAX_ACCESS_TIMES) {
					Log.w(tag, "error happen when to get DeviceType list at the "
							+ completeNumber + " times retry", e);
				} else {
					Log.e(tag, "error happen when to get DeviceType list at the "
							+ completeNumber + " times retry", e);
					errorCode = e.getErrorCode();
				}
			} catch (Exception e) {
				if (completeNumber <= MAX_ACCESS_TIMES) {
					Log.w(tag, "error happen when to get DeviceType list at the "
							+ completeNumber + " times retry", e);
					Log.w(tag, "get DeviceType list error", e);
				} else {
					Log.e(tag, "error happen when to get DeviceType list at the "
							+ completeNumber + " times retry", e);
					errorCode = -1;
				}
			}
			completeNumber++;
		}
		return isGetDevicesTypeSuccessed;
	}

	@Override
	protected ProgressDialog getProgressDialog() {
		String message = this.activity.getString(R.string.ConnectingInfo);
		return DialogUtils.makeAccessDialog(this.activity, message, null);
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
		String failedMsg = String.format(activity
				.getString(R.string.GetDevicesTypeAccessFailed), errorCode);
		DialogUtils.showAlertDialogWithMessage(activity, failedMsg);
	}

	@Override
	protected void onProcessSuccessAfter() {
		// intent is null unless onProcessSuccessBefore ran, in which case nothing is started.
		if (intent != null) {
			activity.startActivity(intent);
		}
	}

	@Override
	protected void onProcessSuccessBefore() {
		// 成功后，跳转到新的Activity
		intent = new Intent(activity, ChooseDeviceTypeActivity.class);
		Bundle bundle = new Bundle();
		// The CSV response is passed unparsed; the next screen reads it under the key data.
		bundle.putString("data", devicesTypeCsvString);
		intent.putExtras(bundle);
	}

}
