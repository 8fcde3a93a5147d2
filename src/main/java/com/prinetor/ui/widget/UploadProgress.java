/*
 * Copies the app's UploadProgressBean field by field into the shared library's bean (file count,
 * file total, byte count, byte total) and hands it to the inherited setProgress.
 */
package com.prinetor.ui.widget;

import android.content.Context;

import com.prinetor.model.UploadProgressBean;

/**
 * Upload progress of the older UploadFileManager: the newer upload dialog, fed from the older bean
 * (its sizes are in units of 1024 bytes too).
 */
public class UploadProgress extends com.selrovik.common.core.upload.UploadProgress {

	public UploadProgress(Context context) {
		// The second argument of the shared constructor is passed as null.
		super(context, null);
	}

	public void setProgress(UploadProgressBean bean) {
		setProgress(new com.selrovik.common.core.upload.UploadProgressBean(bean.getFileCount(), bean.getFileTotal(),
				bean.getByteSizeCount(), bean.getByteSizeTotal()));
	}
}
