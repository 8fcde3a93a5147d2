/*
 * Swallows touches while the WebFragment's progress bar is visible.
 */
package com.prinetor.ui.fragment;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes touch events while the progress bar is showing.
 */
class ProgressBlockingTouchListener implements View.OnTouchListener {
	
	final WebFragment webFragment;	
	
	ProgressBlockingTouchListener(WebFragment webFragment) {
		this.webFragment = webFragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the event, so INVISIBLE and GONE both let touches through.
		return webFragment.progressBar.getVisibility() == View.VISIBLE;
	}
}
