/*
 * Health check that requests a device's REST endpoint on its LAN or WAN base URL, chosen by the
 * activity's isLan flag. The device user id and auth code go in as query parameters. The check
 * passes when checkStatusCodeIsSuccess reports success.
 */
package com.prinetor.ui.activity;

import android.widget.RelativeLayout;

import com.selrovik.common.base.orion.model.Device;

class DeviceCheckTask extends HealthCheckTask {
    /**
     * Filled in order with the base URL, the device user id and the auth code.
     */
    private static String DEVICE = "%s/api/1.0/rest/device?device_user_id=%s&device_user_auth_code=%s";

    DeviceCheckTask(HealthCheckActivity activity, Device device, RelativeLayout checkItemLayout) {
        this.layout = checkItemLayout;
        mActivity = activity;
        mDevice = device;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String url = String.format(DEVICE, mActivity.isLan ? mDevice.getLanUrl() : mDevice.getWanUrl(),
                    mDevice.deviceUserId, mDevice.deviceUserAuth);
            if (checkStatusCodeIsSuccess(url,mActivity.httpClient)) {
                // isSuccess is only ever set to true here, never cleared.
                isSuccess = true;
            }
        } catch (Exception ex) {
            // a failed check leaves isSuccess unchanged
        }
        return isSuccess;
    }

}
