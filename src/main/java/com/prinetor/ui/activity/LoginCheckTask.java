/*
 * Checks that the device accepts a login with the device user's ID and auth code, over the LAN URL
 * while isLan is true and over the WAN URL otherwise.
 */
package com.prinetor.ui.activity;

import android.widget.RelativeLayout;

import com.selrovik.common.base.orion.model.Device;

class LoginCheckTask extends HealthCheckTask {
	
	private static String LOGIN = "%s/api/1.0/rest/login?device_user_id=%s&device_user_auth_code=%s";
			
	LoginCheckTask(HealthCheckActivity activity, Device device, RelativeLayout checkItemLayout){
		layout = checkItemLayout;
		mActivity = activity;
		mDevice = device;
	}
	
	@Override
	protected Boolean doInBackground(Void... arg0) {	
		
		try{
			
			String baseUrl = null;
			
			// isLan reflects the LAN result only after the LAN step has run, and the monitor
			// orders that step before this one.
			if (mActivity.isLan){
				baseUrl = mDevice.getLanUrl();
			}else{
				baseUrl = mDevice.getWanUrl();
			}
			
			String url = String.format(LOGIN, baseUrl, mDevice.deviceUserId, mDevice.deviceUserAuth);	
			if(checkStatusCodeIsSuccess(url, mActivity.httpClient)){
				isSuccess = true;
			}
		}catch(Exception e){			
		}
		
		return isSuccess;
	}

}
