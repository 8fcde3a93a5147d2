/*
 * Downloads the full-size image for a FileCache and then opens it in an image viewer. doProcess
 * registers this helper as the cache's status listener and queues the download. It then polls
 * every 500 ms until the file exists, the thread is interrupted, or onCacheStatusChanged has
 * recorded an error. While polling it shows the size of the partial file. errorCode and
 * errorCodeStr are written by the status callback and read by the polling loop and by
 * onProcessFailed.
 */
package com.prinetor.ui.activity.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.prinetor.R;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.CacheStatusChangedListener;
import com.prinetor.core.NetworkManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FileCache;
import com.prinetor.ui.activity.base.AbstractProgressThreadHelper;
import com.prinetor.util.DialogUtils;
import com.prinetor.util.Log;

import java.io.File;
import java.text.DecimalFormat;

public class DownloadPrintImageDeviceHelper  extends AbstractProgressThreadHelper implements CacheStatusChangedListener{
	private Activity activity ;
	protected final static String tag = "AddDeviceHelper";
	/**
	 * -1 means no error so far; the status callback sets it to 1, which makes the polling loop
	 * give up.
	 */
	private int errorCode = -1;
	/**
	 * When non-empty, this text is shown instead of the generic message built from errorCode.
	 */
	private String errorCodeStr = null;

	Intent intent = null;
	FileCache fileCache = null;

	public DownloadPrintImageDeviceHelper(Activity activity,FileCache fileCache){
		this.activity = activity;
		this.fileCache = fileCache;
	}

	@Override
	protected boolean checkBeforeProgress() {
		return NetworkManager.isNetworkOk();
	}

	@Override
	protected boolean doProcess() {
		boolean ret = false;
		// The listener is registered before the task is queued, so any status change the task
		// reports reaches this helper.
		fileCache.setChangedListener(this);
		CacheAgentManager.getInstance().addImgDownloadTask(fileCache);
		File file = fileCache.getFile();
		// If the file is already on disk, the result is true at once and no polling happens.
		if(file.exists()){
			ret = true;
		}else{
			synchronized(this){
				try {
					while(true){
						Thread.sleep(500);
						if(Thread.currentThread().isInterrupted()){
							// Interruption returns true rather than false, so it is not reported
							// as a download failure.
							return true;
						}
						if(fileCache.getFile().exists()){
							return true;
						}
						// errorCode is set from onCacheStatusChanged, so the loop ends here once
						// the callback has reported a failure.
						if(errorCode != -1){
							return false;
						}
						// the partially downloaded data is kept in a hidden file next to the target
						File tmpFile = new File(file.getParent(),"."+file.getName());
						long size = tmpFile.length();
						String message = "Downloading original size image...";
						float displaySize = 0f;
						String unit = "";
						DecimalFormat    df   = new DecimalFormat("0.##");
						// The largest unit keeps the value below 1024. For example, 1,572,864
						// bytes is not under 1,048,576 but is under 1 GiB, so it shows as "1.5MB".
						// The "0.##" pattern drops trailing zeros, so 2.0 prints as "2". The long
						// literals keep the byte limits from overflowing int.
						if(size < 1024L*1024){
							displaySize = ((float)size)/1024;
							unit = "KB";
						}else if(size < 1024L*1024*1024){
							displaySize = ((float)size)/(1024L*1024);
							unit = "MB";
						}else if(size < 1024L*1024*1024*1024){
							displaySize = ((float)size)/(1024L*1024*1024);
							unit = "GB";
						}else{
							displaySize = ((float)size)/(1024L*1024*1024*1024);
							unit = "TB";
						}
						message += " (" + df.format(displaySize)+ unit + ")";
						updateMessage(message);

						// A break leaves the loop without returning, so the check after the
						// synchronized block decides the result.
						if(Thread.currentThread().isInterrupted())
							break;
						if(errorCode != -1)
							break;
					}
				}catch (InterruptedException e) {
					Log.w(tag, "doProcess-->wait", e);
					// Restores the interrupt flag cleared by the exception, so the check below
					// reports the interrupt as true.
					Thread.currentThread().interrupt();
				}
			}
			// An interrupt counts as success; otherwise the result is whether the target file now
			// exists.
			if(Thread.currentThread().isInterrupted())
				ret = true;
			else
				ret = file.exists();
		}
		return ret;
	}

	@Override
	protected void onCheckFailed() {
		DialogUtils.showNetWorkUnavailableDialog(activity);
	}

	@Override
	protected void onProcessException() {
	}

	@Override
	protected void onProcessFailed() {
		// With no recorded text, the message is formatted from the numeric code, for example 1
		// after a status failure.
		if(TextUtils.isEmpty(errorCodeStr)){
			String message = String.format(activity.getString(R.string.downloading_file_failed), errorCode);
			DialogUtils.showAlertDialogWithMessage(activity, message);
		}else
			DialogUtils.showAlertDialogWithMessage(activity, errorCodeStr);
	}

	@Override
	protected void onProcessSuccessAfter() {
		if(!Thread.currentThread().isInterrupted()){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(fileCache.getFile()), "image/*");
			activity.startActivity(intent);
		}
	}

	@Override
	public void onCacheStatusChanged(Cache cache) {
		// For statuses 1 and 2 a missing file still counts as failure. The message is chosen in
		// this order: no internet access, then not online, then the generic download failure.
		if(cache.getCacheStatus() == 1 || cache.getCacheStatus() == 2){
			if(!fileCache.getFile().exists()){
				errorCode = 1;
				if(!CacheAgentManager.getInstance().isInternetAccessable())
					errorCodeStr = String.format(activity.getString(R.string.errorCode1), errorCode);
				else if(!CacheAgentManager.getInstance().isOnline())
					errorCodeStr = String.format(activity.getString(R.string.errorCode668), errorCode);
				else
					errorCodeStr = String.format(activity.getString(R.string.downloading_file_failed), errorCode);
			}else{
				synchronized(this){
					// Wakes any thread waiting on this helper's monitor once the file is present.
					notifyAll();
				}
			}
		}else{
			// Any other status marks failure. The cache's own error text replaces errorCodeStr
			// only when it is non-empty.
			errorCode = 1;

			if(!TextUtils.isEmpty(cache.getErrorCodeString())){
				errorCodeStr = cache.getErrorCodeString();
			}
		}
	}

	@Override
	protected ProgressDialog getProgressDialog() {
		return DialogUtils.makeAccessDialog(activity, "Downloading original size image...", null);
	}

	@Override
	protected void onProcessSuccessBefore() {
	}
}
