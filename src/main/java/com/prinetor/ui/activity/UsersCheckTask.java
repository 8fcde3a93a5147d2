/*
 * Health-check task that builds the device's users REST URL from its stored user id and auth code,
 * picking the LAN or WAN base by the activity's isLan flag, and reports true when the request's
 * status code counts as success; exceptions are swallowed.
 */
package com.prinetor.ui.activity;

import android.widget.RelativeLayout;

import com.selrovik.common.base.orion.model.Device;

class UsersCheckTask extends HealthCheckTask {
	private static String USERS = "%s/api/1.0/rest/users?device_user_id=%s&device_user_auth_code=%s";
	UsersCheckTask(HealthCheckActivity activity, Device device, RelativeLayout layout) {
		this.layout = layout;
		this.mActivity = activity;
		this.mDevice = device;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			String url = String.format(USERS, mActivity.isLan ? mDevice.getLanUrl() : mDevice.getWanUrl(), mDevice.deviceUserId, mDevice.deviceUserAuth);
			if (super.checkStatusCodeIsSuccess(url, mActivity.httpClient)) {
				isSuccess=true;
			}
		} catch (Exception e) {
		}
		return isSuccess;
	}
}
