/*
 * Opens a NAS device through CacheAgentManager and hands the result to DevicesActivity or
 * CameraPhotosActivity. doProcess turns some failures into success with internet access flagged
 * off: an offline device whose open fails, and listed Orion or Mionet error codes. Other failures
 * keep errorCode and errorCodeString for onProcessFailed. That method shows a password prompt for
 * 601, a dedicated message for 401, or an alert otherwise. onProcessSuccessAfter falls back to
 * onProcessException when the current state cannot be used by the target activity.
 */
package com.prinetor.ui.activity.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.CacheDBManager;
import com.prinetor.core.DetectOrionLanAccess;
import com.prinetor.core.DeviceDBManagerForOrion;
import com.prinetor.core.DeviceSyncManager;
import com.prinetor.core.MionetServerException;
import com.prinetor.core.NetworkManager;
import com.prinetor.core.OrionServerException;
import com.prinetor.model.NasDevice;
import com.prinetor.ui.activity.CameraPhotosActivity;
import com.prinetor.ui.activity.DevicesActivity;
import com.prinetor.ui.activity.base.AbstractProgressThreadHelper;
import com.prinetor.util.DialogUtils;
import com.prinetor.util.Log;

public class OpenDeviceHelper extends AbstractProgressThreadHelper {

	private Activity activity;
	private NasDevice device;
	private boolean isAccountChanged;
	/**
	 * Either WHAT_BROWSER or WHAT_UPLOAD; it is passed unchanged to the activity's
	 * onOpenDeviceSuccess.
	 */
	private int what;

	public final static int WHAT_BROWSER = 0;
	public final static int WHAT_UPLOAD = 1;
	protected final static String tag = "OpenDeviceHelper";
	private int errorCode = -1;
	/**
	 * Kept so that show can act on an error dialog that is still on screen.
	 */
	private Dialog errorDialog;
	private String errorCodeString = null;
	Intent intent = null;

	public OpenDeviceHelper(Activity activity,NasDevice device,boolean isAccountChanged, int what) {
		this.activity = activity;
		this.device = device;
		this.isAccountChanged = isAccountChanged;
		this.what = what;
		this.errorDialog = null;
	}

	@Override
	protected boolean checkBeforeProgress() {
		boolean status = NetworkManager.isNetworkOk();
		return status;
	}

	@Override
	protected boolean doProcess() {
		boolean ret = false;
		try{
			if(isAccountChanged){
				DetectOrionLanAccess.getInstance().logout();
			}
			DeviceSyncManager.getInstance().updateDbStop = true;
			// For technolegyType 1 with an invalid device database, the open is forced down the
			// account-changed path after the HTTP utilities are reset.
			if(device.technolegyType == 1)
				if(!device.getDeviceDatabase().isValid()){
					isAccountChanged = true;
					DetectOrionLanAccess.getInstance().resetHttpUtils();
				}
			boolean success =  CacheAgentManager.getInstance().openDevice(device, isAccountChanged, activity);
			if(!success){
				// An open that fails while the device is online is a real failure. For an offline
				// device, it continues as success with internet access flagged off.
				if(device.isOnline){//open device fail when station device is online
					ret = false;
				}
				else{
					CacheAgentManager.getInstance().setInternetAccessable(false);
					ret = true;
				}
			}else{
				// Even a successful open reports false if the thread was interrupted.
				ret = !Thread.currentThread().isInterrupted();
			}
		}catch (OrionServerException e) {
			Log.e(tag, "openDevice error", e);
			errorCode = e.getErrorCode();

			// These Orion codes count as success with internet access flagged off. Any other code
			// keeps the server's error text for the failure dialog.
			if(errorCode == 400
					|| errorCode == 404
					|| errorCode == 904
					|| errorCode == 905
					|| errorCode == 907){
				CacheAgentManager.getInstance().setInternetAccessable(false);
				ret = true;
			}else{
				errorCodeString = e.getErrorCodeString();
				ret = false;
			}
		}catch (MionetServerException e) {
			Log.e(tag, "openDevice error", e);
			errorCode = e.getErrorCode();

			// These Mionet codes are handled the same way. Other Mionet errors leave only the
			// numeric code, so the dialog shows "(code)".
			if(errorCode == 1
					|| errorCode == 400
					|| errorCode == 404
					|| errorCode == 668){
				CacheAgentManager.getInstance().setInternetAccessable(false);
				ret = true;
			}else{
				ret = false;
			}
		}
		return ret;
	}

	@Override
	protected void onCheckFailed() {
		// When the network check fails, DevicesActivity still opens the device with internet
		// access flagged off. CameraPhotosActivity instead gets an alert and no current device.
		CacheAgentManager.getInstance().setInternetAccessable(false);
		CacheAgentManager.getInstance().setCurrentDevice(device);
		if(activity instanceof DevicesActivity)
			((DevicesActivity)activity).onOpenDeviceSuccess(device, what);
		else if(activity instanceof CameraPhotosActivity){
			CacheAgentManager.getInstance().setCurrentDevice(null);
			// The format argument is the server text when present, otherwise the numeric code; it
			// is -1 if nothing set it earlier.
			String message = String.format(activity.getString(R.string.LoginAuthenticateFailed), errorCodeString == null ? errorCode:errorCodeString);
			errorDialog = DialogUtils.showAlertDialogWithMessage(activity, message);
		}
	}

	@Override
	protected void onProcessException() {
		CacheAgentManager.getInstance().setCurrentDevice(null);
		String message = String.format(activity.getString(R.string.LoginAuthenticateFailed), errorCodeString == null ? errorCode:errorCodeString);
		errorDialog = DialogUtils.showAlertDialogWithMessage(activity, message);
	}

	@Override
	protected void onProcessFailed() {
		CacheAgentManager.getInstance().setCurrentDevice(null);

		if(errorCode == 601){
			CacheAgentManager.getInstance().notifyPasswordInvaid(false, true);
			return;
		}else if(errorCode == 401){
			PrineTorApplication.getInstance().showOrion401Message(errorCodeString, activity);
			return;
		}

		// Example: code 500 with no server text gives the base message followed by "(500)".
		String message = activity.getString(R.string.LoginAuthenticateFailed)
			+ (errorCodeString == null? "(" + errorCode + ")": errorCodeString);

		errorDialog = DialogUtils.showAlertDialogWithMessage(activity, message);
	}

	@Override
	protected void onProcessSuccessAfter() {
		if(activity instanceof DevicesActivity){
			// Without internet access, DevicesActivity can proceed only if the device database is
			// valid; otherwise the error path runs.
			if(!CacheAgentManager.getInstance().isInternetAccessable() &&
					device.getDeviceDatabase().isValid() == false){
				onProcessException();
			}else{
				((DevicesActivity)activity).onOpenDeviceSuccess(CacheAgentManager.getInstance().currentDevice(), what);
			}
		}else if(activity instanceof CameraPhotosActivity){
			// CameraPhotosActivity requires internet access and receives
			// PrineTorApplication.currentDevice, not the manager's current device.
			if(!CacheAgentManager.getInstance().isInternetAccessable()){
				onProcessException();
			}else{
				((CameraPhotosActivity)activity).onOpenDeviceSuccess(PrineTorApplication.currentDevice, what);
			}
		}
	}

	@Override
	protected void onProcessSuccessBefore() {
		// fill in a missing root folder name from the device database
		NasDevice device = CacheAgentManager.getInstance().currentDevice();
		// The cast to DeviceDBManagerForOrion relies on technolegyType being 1.
		if(device != null && device.technolegyType == 1){
			DeviceDBManagerForOrion db = (DeviceDBManagerForOrion) device.getDeviceDatabase();
			if(device.rootFolder == null && db.isValid()){
				device.rootFolder = db.getRootFolderName();
				// Persists the root folder name, keyed by user name, server type and device ID, so
				// the lookup is not repeated.
				CacheDBManager.getInstance().updateRootFoler(device.rootFolder, device.userName, device.serverType, device.deviceID);
			}
		}
	}

	@Override
	protected ProgressDialog getProgressDialog() {
		return DialogUtils.makeAccessDialog(activity, activity.getString(R.string.ConnectingInfo), null);
	}
	@Override
	public void show(){
		super.show();
		// After the progress dialog is shown, show is called again on an error dialog that is
		// still visible.
		if(errorDialog != null && errorDialog.isShowing())
			errorDialog.show();
	}
}
