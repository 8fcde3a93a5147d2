/*
 * Health-check task that requests the device's version REST endpoint over its WAN URL and reports
 * true when the status code counts as success; exceptions are swallowed and the current isSuccess
 * is returned.
 */
package com.prinetor.ui.activity;

import android.widget.RelativeLayout;

import com.selrovik.common.base.orion.model.Device;

class WanConnectCheckTask extends HealthCheckTask {
	private static String WAN_VERSION = "%s/api/1.0/rest/version";
	WanConnectCheckTask(HealthCheckActivity activity, Device device, RelativeLayout layout) {
		this.layout = layout;
		this.mActivity = activity;
		this.mDevice = device;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			String url = String.format(WAN_VERSION, mDevice.getWanUrl());
			if (super.checkStatusCodeIsSuccess(url, mActivity.httpClient)) {
				isSuccess=true;
			}
		} catch (Exception e) {
		}
		return isSuccess;
	}
}
