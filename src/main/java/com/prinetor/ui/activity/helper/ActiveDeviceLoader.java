/*
 * Activates a device in the background from the given address and a second value, then on the UI
 * thread either shows the failure in an alert or opens the photos screen for the new device.
 * doInBackground never throws. Every failure is stored in activeResponseException, and
 * onPostExecute branches on that field rather than on the returned device. On success it also logs
 * an event when the activated device's type differs from the requested one. It also reports the
 * connection, with the firmware version, from a separate thread.
 */
package com.prinetor.ui.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.DeviceAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.utils.AsyncLoader;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.WDAnalytics;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.AddOrionDeviceActivity;
import com.prinetor.ui.activity.PhotosDisplayActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActiveDeviceLoader extends AsyncLoader<String, Integer, Device> {

	private static final String tag = "ActiveDeviceLoader";

	private final DeviceType deviceType;
	/**
	 * Written by doInBackground and read by onPostExecute. It is reset to null at the start of
	 * each run, so a failure from an earlier run cannot carry over into this one.
	 */
	private OrionException activeResponseException;

	public ActiveDeviceLoader(Activity activity, String msg, boolean hasAnimation, final DeviceType deviceType) {
		super(activity, msg, hasAnimation);
		this.deviceType = deviceType;
	}

	@Override
	protected Device doInBackground(String... params) throws OrionException {
		Device device = null;
		activeResponseException = null;
		try {
			// params[0] is the server address and params[1] is passed straight to activeDevice.
			// Fewer than two values throws inside the try, so the generic handler reports it as an
			// OrionException.
			String inputServerAddress = params[0];
			String originalDeviceType = null;
			if (this.deviceType != null) {
				originalDeviceType = String.valueOf(this.deviceType.typeName);
			}
			// active the user entered device with the selected device type
			device = PrineTorApplication.deviceManager.activeDevice(this.deviceType, inputServerAddress, params[1], mActivity.getApplication());
			String resultDeviceType = null;
			if (device.deviceType != null) {
				resultDeviceType = device.deviceType.typeName;
			}

			// Logged only when both types are known and differ. For example, requesting type "A"
			// and getting back "B" logs Correct=B and Wrong=A.
			if (originalDeviceType != null && resultDeviceType != null
					&& !StringUtils.isEquals(originalDeviceType, String.valueOf(resultDeviceType))) {
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("Correct", resultDeviceType);
				parameters.put("Wrong", originalDeviceType);
				WDAnalytics.logEvent("WrongDevice", parameters);
			}
			// Runs on its own thread so the firmware requests, with timeouts of up to 90 seconds,
			// do not hold back the result delivered to onPostExecute.
			fireWDAnalyticsConnect(device);
		} catch (OrionException e) {
			activeResponseException = e;
			Log.w(tag, e.getMessage(), e);
			WDAnalytics.fireWDAnalyticsEventForAppError("ErrorManualActivation", e.toString(), e);
		} catch (Exception e) {
			// Any other exception is wrapped, so onPostExecute only ever has an OrionException
			// message to show.
			activeResponseException = new OrionException(e);
			Log.w(tag, e.getMessage(), e);
			WDAnalytics.fireWDAnalyticsEventForAppError("ErrorManualActivation", e.toString(), e);
		}
		return device;
	}

	@Override
	protected void onPostExecute(Device device) {
		try {
			// All UI work is skipped, including super.onPostExecute, when the activity is gone,
			// finishing, or no longer the application's current activity. This keeps a stale
			// loader from opening a dialog or a screen.
			if (mActivity == null || mActivity.isFinishing() || PrineTorApplication.getInstance().getActivity() != mActivity) {
				return;
			}
			super.onPostExecute(device);
			if (activeResponseException != null) {
				// Shows the exception message. Pressing OK re-opens the soft keyboard when the
				// host is AddOrionDeviceActivity, so the user can correct the input.
				DialogUtils.alert(mActivity, mActivity.getString(R.string.app_name), activeResponseException.getMessage(),
						mActivity.getString(R.string.OK), new Runnable() {
							@Override
							public void run() {
								try {
									if (mActivity == null || mActivity.isFinishing()) {
										return;
									}
									if (mActivity instanceof AddOrionDeviceActivity)
										((AddOrionDeviceActivity) mActivity).showSoftInput(true);
								} catch (Exception e) {
									Log.w(tag, e.getMessage(), e);
								}
							}
						});
				return;
			}
			// Success path: hide the keyboard and drop this device id from the email-linked list.
			// Then open PhotosDisplayActivity with the device as the "device" parcelable, clear
			// the activities above it, and finish the current screen.
			PrineTorApplication.getInstance().hideSoftInput();
			Preferences.getInstance().deleteFromEmailLinkedList(device.orionDeviceId);
			Intent intent = new Intent(mActivity, PhotosDisplayActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putParcelable("device", device);
			intent.putExtras(mBundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			mActivity.finish();
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}

	private void fireWDAnalyticsConnect(final Device device) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (device != null) {
							String fwVer = null;
							try {
								WdHttpClient client = new DefaultWdHttpClient(90 * 1000, 90 * 1000);
								// Asks with true first and falls back to false when the answer is
								// empty; both calls share one client. A failure leaves fwVer null,
								// which is reported as "Unavailable".
								fwVer = DeviceAgent.getFirmwareVersion(client, device, true);
								if (StringUtils.isEmpty(fwVer)) {
									fwVer = DeviceAgent.getFirmwareVersion(client, device, false);
								}
							} catch (Exception e) {
								Log.w(tag, e.getMessage(), e);
							}

							String deviceType = null;
							if (device.deviceType != null) {
								deviceType = device.deviceType.typeName;
							}
							Map<String, String> postMap = new HashMap<String, String>();
							postMap.put("Device Type", StringUtils.isEmpty(deviceType) ? "Unavailable" : deviceType);
							postMap.put("FW Version", StringUtils.isEmpty(fwVer) ? "Unavailable" : fwVer);
							postMap.put("Connection Type", "DAC");
							postMap.put("Language", Locale.getDefault().getDisplayName());
							WDAnalytics.logEvent("Add Device", postMap);
						}
					} catch (Exception e) {
						Log.w(tag, e.getMessage(), e);
					}
				}
			}).start();
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}
	}
}
