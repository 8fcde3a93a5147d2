package com.prinetor.ui.activity;

import android.os.Bundle;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.util.Log;

/**
 * Activity for special offer
 */
public class SpecialOfferActivity extends WebActivity {
	
	private	static final String tag = "SpecialOfferActivity"; 
	
	private String url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try{
			
			// Built from the application's base URL, as in ForgotInfoActivity. It stays null if
			// onCreate fails before this line.
			url = PrineTorApplication.getInstance().getBaseURL()	+ getString(R.string.cfg_store_url);
			
			super.onCreate(savedInstanceState);
			
		} catch (Exception e){
			
			Log.e(tag, "onCreate()",e);
			DevicesActivity.gobackDevices(this);
		}
	}	
	
	@Override
	protected String getUrl() {
		return url;
	}
	
	@Override
	protected boolean isZoomEnabled() {
		return false;
	}
}
