/*
 * Touch handler for the folder list header: on finger-up with no search filter applied, it opens
 * the tips screen.
 */
package com.prinetor.ui.fragment;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.TipsActivity;

class FolderTouchListener implements View.OnTouchListener {
	final FolderListFragment fragment;

	FolderTouchListener(FolderListFragment fragment) {
		this.fragment = fragment;
	}
	
	public boolean onTouch(View arg0, MotionEvent event) {
		// click header button in no search filter applied status.
		if (!PrineTorApplication.searchFilterHelper.isSearchFilterApplied()) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Intent intent = new Intent(fragment.getMainActivity(), TipsActivity.class);
				fragment.startActivity(intent);
			}
		}
		// Every touch is consumed, even with a filter on or on non-up actions, so the view
		// receives no further touch handling.
		return true;
	}
}
