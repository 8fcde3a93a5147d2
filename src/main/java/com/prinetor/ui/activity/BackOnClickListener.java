/*
 * Forwards each click on its view to the owning AutoUploadInfoActivity's doBack.
 */
package com.prinetor.ui.activity;

import android.view.View;

class BackOnClickListener implements View.OnClickListener {
	final AutoUploadInfoActivity activity;

	BackOnClickListener(AutoUploadInfoActivity owner) {
		activity = owner;
	}

	@Override
	public void onClick(View v) {
		activity.doBack();
	}
}
