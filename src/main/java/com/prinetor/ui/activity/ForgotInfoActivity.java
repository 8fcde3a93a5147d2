/*
 * Shows the forgot-login page in the WebActivity base class, using the application's base URL
 * followed by the configured forgot-info path, with zoom disabled and a simple options menu.
 */
package com.prinetor.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.helper.AppSimpleMenuHelper;
import com.prinetor.util.Log;

public class ForgotInfoActivity extends WebActivity {
	
	private	static final String tag = "ForgotInfoActivity"; 
	
	private	String URL_FORGOTINFO = "";
	
	private AppSimpleMenuHelper menuHelper;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		try{		
		
	        // Assigned before super.onCreate so getUrl already returns the full address while the
	        // base class is being created.
	        URL_FORGOTINFO = PrineTorApplication.getInstance().getBaseURL() + getString(R.string.cfg_forgot_url);
	        super.onCreate(savedInstanceState);
	        Log.d(tag, "ForgotInfo URL -> " + URL_FORGOTINFO);
	        
	        menuHelper = new AppSimpleMenuHelper(this);
	        
	        ((TextView) findViewById(R.id.title)).setText(R.string.Login_title);
			setTitle(R.string.Login_title);
			
		}catch (Exception e) {			
			Log.e(tag, "onCreate", e);
			// Any failure during creation sends the user back to the device list.
			DevicesActivity.gobackDevices(this);
		}        
	}
	
	@Override
	protected String getUrl() {
		return URL_FORGOTINFO;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		boolean result = false;
		
		try{		
			
			result = menuHelper.onCreateOptionsMenu(menu);
			
		}catch (Exception e) {
			Log.e(tag, "onCreateOptionsMenu", e);			
		}
		
		return result;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		// Stays false if the menu helper throws, so the item is reported as unhandled.
		boolean result = false;
		
		try{		
			
			result = menuHelper.onOptionsItemSelected(item);
			
		}catch (Exception e) {
			Log.e(tag, "onOptionsItemSelected", e);			
		}
		
		return result;
    }
    
	@Override
	protected boolean isZoomEnabled() {
		return false;
	}
}
