/*
 * Checks that the cloud server accepts the device's user credentials by requesting its device_user
 * resource and reporting whether checkStatusCodeIsSuccess passed.
 */
package com.prinetor.ui.activity;

import android.widget.RelativeLayout;

import com.prinetor.PrineTorApplication;
import com.selrovik.common.base.orion.model.Device;

class DeviceUserServerCheckTask extends HealthCheckTask {

	private static String DEVICEUSER = "https://%s/api/1.0/rest/device_user/%s?device_user_auth=%s";
			
	DeviceUserServerCheckTask(HealthCheckActivity activity, Device device, RelativeLayout checkItemLayout){
		layout = checkItemLayout;
		mActivity = activity;
		mDevice = device;
	}
	
	@Override
	protected Boolean doInBackground(Void... arg0) {		
		
		try{
			String url = String.format(DEVICEUSER, PrineTorApplication.serverAddress, mDevice.deviceUserId, mDevice.deviceUserAuth);	
			if(checkStatusCodeIsSuccess(url, mActivity.httpClient)){
				isSuccess = true;
			}		
		}catch(Exception e){			
		}
		
		return isSuccess;
	}

}
