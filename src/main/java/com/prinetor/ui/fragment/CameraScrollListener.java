/*
 * Scroll listener for the camera fragment: it pauses the fragment's image worker while the list
 * flings and resumes it on every other scroll state.
 */
package com.prinetor.ui.fragment;

import android.widget.AbsListView;

class CameraScrollListener implements AbsListView.OnScrollListener {
	final CameraPhotosFragment fragment;

	CameraScrollListener(CameraPhotosFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			fragment.worker.setPauseWork(true);
		} else {
			fragment.worker.setPauseWork(false);
		}

	}

	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
