package com.prinetor.ui.activity.helper;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.prinetor.R;
import com.prinetor.ui.activity.SettingActivity;
import com.prinetor.ui.activity.SingleImgViewActivity;

/**
 * Builds and handles the options menu of the single photo screen: start the slide show, or open
 * the settings.
 */
public class AppSinglePhotoMenuHelper {
	private SingleImgViewActivity activity;

	public AppSinglePhotoMenuHelper(SingleImgViewActivity activity) {
		this.activity = activity;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		activity.getMenuInflater().inflate(R.menu.older_single_photo_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.older_single_menu_slideshow:
			// Same as the slide show button.
			activity.hideMessageView();
			activity.initMode(true, SingleImgViewActivity.SLIDE_MODE_AUTO, false);
			return true;
		case R.id.older_single_menu_setting:
			activity.startActivity(new Intent(activity, SettingActivity.class));
			return true;
		default:
			return false;
		}
	}
}
