/*
 * Requests the device's version endpoint on its LAN URL. When that fails or throws, it clears the
 * activity's isLan flag, so later steps use the WAN URL.
 */
package com.prinetor.ui.activity;

import android.widget.RelativeLayout;

import com.selrovik.common.base.orion.model.Device;

class LanConnectCheckTask extends HealthCheckTask {

	private static String LAN_VERSION = "%s/api/1.0/rest/version";
			
	LanConnectCheckTask(HealthCheckActivity activity, Device device, RelativeLayout checkItemLayout){
		layout = checkItemLayout;
		mActivity = activity;
		mDevice = device;
	}
	
	@Override
	protected Boolean doInBackground(Void... arg0) {	
		try{
			// The pattern adds no scheme, so getLanUrl must supply one.
			String url = String.format(LAN_VERSION, mDevice.getLanUrl());	
			if(checkStatusCodeIsSuccess(url, mActivity.httpClient)){
				isSuccess = true;
			}else{
				mActivity.isLan = false;
			}		
		}catch(Exception e){
			mActivity.isLan = false;
		}
		
		return isSuccess;
	}

}
