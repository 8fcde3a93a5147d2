/*
 * Click handler for a camera dialog: it closes the dialog and then opens the photos display from
 * the fragment's activity.
 */
package com.prinetor.ui.fragment;

import android.content.DialogInterface;

import com.prinetor.ui.activity.PhotosDisplayActivity;

class CameraDialogClickListener implements DialogInterface.OnClickListener {
	final CameraPhotosFragment fragment;

	CameraDialogClickListener(CameraPhotosFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(DialogInterface dialog, int which) {

		if (dialog != null) {
			// A failed dismiss is ignored so that navigation still happens.
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
		PhotosDisplayActivity.goToPhotosDisplay(fragment.getMainActivity());
	}
}
