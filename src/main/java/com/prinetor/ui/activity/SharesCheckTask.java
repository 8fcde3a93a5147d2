/*
 * Requests the device's share list with the device user's credentials, picks the LAN or WAN base
 * URL by isLan, and reports whether the status was a success.
 */
package com.prinetor.ui.activity;

import android.widget.RelativeLayout;

import com.selrovik.common.base.orion.model.Device;

class SharesCheckTask extends HealthCheckTask {
	
	private static String SHARES = "%s/api/1.0/rest/shares?device_user_id=%s&device_user_auth_code=%s";
			
	SharesCheckTask(HealthCheckActivity activity, Device device, RelativeLayout checkItemLayout){
		layout = checkItemLayout;
		mActivity = activity;
		mDevice = device;
	}
	
	@Override
	protected Boolean doInBackground(Void... arg0) {		
			
		try{
			String baseUrl = null;
			
			if (mActivity.isLan){
				baseUrl = mDevice.getLanUrl();
			}else{
				baseUrl = mDevice.getWanUrl();
			}
			
			String url = String.format(SHARES, baseUrl, mDevice.deviceUserId, mDevice.deviceUserAuth);	
			// This is the final step, and the monitor ends the run after it whatever the result;
			// exceptions leave isSuccess unchanged.
			if(checkStatusCodeIsSuccess(url, mActivity.httpClient)){
				isSuccess = true;
			}		
		}catch(Exception e){			
		}
		
		return isSuccess;
	}

}
