/*
 * Shared options menu for activities: it inflates one menu resource, shows or hides groups by
 * activity type and demo mode, and turns item taps into navigation.
 */
package com.prinetor.ui.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.ui.activity.DevicesActivity;
import com.prinetor.ui.activity.SearchActivity;
import com.prinetor.ui.activity.SettingActivity;
import com.prinetor.ui.activity.TipsActivity;

public class AppSimpleMenuHelper {
	private Activity activity;

	public AppSimpleMenuHelper(Activity activity) {
		this.activity = activity;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		activity.getMenuInflater().inflate(R.menu.app_simple_menu, menu);
		// On DevicesActivity the edit group is shown outside demo mode and hidden in it; the tips
		// group is only made visible outside demo mode, otherwise it keeps the visibility set in
		// the menu resource.
		if (this.activity instanceof DevicesActivity) {
			if (!Preferences.getInstance().isDemoMode()) {
				menu.setGroupVisible(R.id.group_edit, true);
				menu.setGroupVisible(R.id.group_tips, true);
			} else {
				menu.setGroupVisible(R.id.group_edit, false);
			}
		} else if (this.activity instanceof SearchActivity) {

		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {
		case R.id.simple_menu_setting:
			intent = new Intent(activity, SettingActivity.class);
			break;
		case R.id.simple_menu_add_device:
			// The add-device item must only be reachable from a DevicesActivity, since this cast
			// throws for any other activity; it starts nothing itself and leaves the work to
			// goAddDevice.
			DevicesActivity devicesAct = (DevicesActivity) activity;
			devicesAct.goAddDevice();
			break;
		case R.id.simple_menu_tips:
			intent = new Intent(activity, TipsActivity.class);
			break;
		default:
			break;
		}
		if (intent != null) {
			activity.startActivity(intent);
		}
		// Every item, known or not, is reported as handled.
		return true;
	}
}
