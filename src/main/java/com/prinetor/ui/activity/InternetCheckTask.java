/*
 * Tests Internet reachability. It first asks the system for an active, connected network, then
 * requests a detection host and, if that fails, a second host; it succeeds on the first success
 * status.
 */
package com.prinetor.ui.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.RelativeLayout;

import com.prinetor.PrineTorApplication;

import java.util.Locale;

class InternetCheckTask extends HealthCheckTask {

	InternetCheckTask(HealthCheckActivity activity, RelativeLayout checkItemLayout){
		layout = checkItemLayout;
		mActivity = activity;
	}
	
	@Override
	protected Boolean doInBackground(Void... arg0) {		
		
		try
        {
            //check net connection
            ConnectivityManager connManager = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
            // With no active network, or one that is not connected, no request is made and
            // isSuccess is returned unchanged.
            if(activeInfo != null && activeInfo.isConnected())
            {
            	// All three lookups read the same networkDetectionHost key, so a stored value
            	// replaces every default and the retry requests that same host.
            	String url = PrineTorApplication.getInstance().getDefaultSharedPreferences().getString("networkDetectionHost", "http://www.google.com");
            	boolean isInChina = false;
        		Locale currLocale = Locale.getDefault();
        		if (currLocale != null) {
        			// Locale.equals compares language, country and variant, so only zh_CN and
        			// zh_TW match; a zh_HK locale keeps the first default.
        			isInChina= currLocale.equals(Locale.SIMPLIFIED_CHINESE) || currLocale.equals(Locale.TRADITIONAL_CHINESE);
        		}
        		
        		if (isInChina) {
        			url = PrineTorApplication.getInstance().getDefaultSharedPreferences().getString("networkDetectionHost", "http://www.baidu.com");
        		}
        		
        		//check the search site
        		if(checkStatusCodeIsSuccess(url, mActivity.httpClient)){
        			isSuccess = true;
        		}else{
        			//check the vendor site
        			url = PrineTorApplication.getInstance().getDefaultSharedPreferences().getString("networkDetectionHost", "http://www.vendorsite.example/en/");
        			if(checkStatusCodeIsSuccess(url, mActivity.httpClient)){
        				isSuccess = true;
        			}
        		}
            }
        }catch(Exception e){
        	Log.e(HealthCheckActivity.tag, e.getMessage(), e);
        }
		
		return isSuccess;
	}

}
