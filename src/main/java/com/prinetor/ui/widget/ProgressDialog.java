/*
 * Adds nothing to the shared dialog; it only passes the context up under this package's name.
 */
package com.prinetor.ui.widget;

import android.content.Context;

/**
 * The progress dialog of the older screens: the shared one of com.selrovik.common.core.widget.
 */
public class ProgressDialog extends com.selrovik.common.core.widget.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
	}
}
