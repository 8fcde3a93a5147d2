/*
 * Shows a static explanation of auto upload, with the back button as its only action.
 */
package com.prinetor.ui.activity;

import android.os.Bundle;

import com.prinetor.R;
import com.prinetor.ui.activity.base.AbstractActivity;

/**
 * Tells what auto upload does. Its back button (BackOnClickListener) closes it.
 */
public class AutoUploadInfoActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_upload_info);
		findViewById(R.id.auto_upload_info_back).setOnClickListener(new BackOnClickListener(this));
	}

	/**
	 * Just finishes, which returns to the activity that opened this screen.
	 */
	void doBack() {
		finish();
	}
}
