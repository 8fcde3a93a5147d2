/*
 * Shows a zoomable web page whose address comes from the intent's url_help extra, and falls back
 * to the add-device screen if creation fails.
 */
package com.prinetor.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.selrovik.common.utils.Log;

public class HelpActivity extends WebActivity {
	private static final String tag = "HelpActivity";

	public static final String INTENT_PARAM_LINK = "url_help";
	
	public String url;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			this.url = getIntent().getStringExtra(INTENT_PARAM_LINK);
		} catch (Exception ex) {
			Log.e(tag, "onCreate", ex);
			// Opens AddOrionDeviceActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities
			// above it when it is already in the stack, then finishes this one.
			goAddOrionDevice();
		}
	}

	public void goAddOrionDevice() {
		Intent intent = new Intent(this, AddOrionDeviceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected String getUrl() {
		return this.url;
	}

	@Override
	protected boolean isZoomEnabled() {
		return true;
	}
}
