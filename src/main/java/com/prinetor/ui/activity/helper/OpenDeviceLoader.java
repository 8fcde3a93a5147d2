/*
 * Opens a device off the UI thread and then routes the outcome to whichever of three activities
 * started it. The background step stops the scheduled database update, opens the device, publishes
 * it as the application's current device and loads its firmware info. Errors are recorded in
 * fields instead of being thrown. onPostExecute reads those fields to choose between the
 * activity's success path and onProcessException. For the browse case it first rebuilds the global
 * image download manager for the opened device.
 */
package com.prinetor.ui.activity.helper;

import android.app.Activity;

import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.device.DeviceException;
import com.selrovik.common.core.download.DownloadImageTaskManager;
import com.selrovik.common.utils.AsyncLoader;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.WDAnalytics;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.CameraFolderListActivity;
import com.prinetor.ui.activity.CameraPhotosActivity;
import com.prinetor.ui.activity.PhotosDisplayActivity;

public class OpenDeviceLoader extends AsyncLoader<String, Integer, Device>{

 	private static final String tag="OpenDeviceLoader";
 	private Device device;
 	private DeviceException de;
 	private boolean failed;
 	/**
 	 * Either WHAT_BROWSER or WHAT_UPLOAD. It is passed through to the activity callbacks, and
 	 * WHAT_BROWSER also makes the download manager be rebuilt.
 	 */
 	private final int what;
 	public final static int WHAT_BROWSER=0x0;
 	public final static int WHAT_UPLOAD=0x1;
	
	public OpenDeviceLoader(Activity mActivity, String mMessage,
			boolean indeterminate, Device device, int what) {
		super(mActivity, mMessage, indeterminate);
		this.device=device;
		this.what=what;
	}

	@Override
	protected Device doInBackground(String... params) throws OrionException,
			DeviceException {
		// Starts from the device given to the constructor, so if openDevice throws, the unopened
		// device is what gets returned.
		Device device=this.device;
		try{
			PrineTorApplication.miocrawlerDBManager.scheduleUpdateDbStop.set(true);
			
			device=PrineTorApplication.deviceManager.openDevice(this.device);
			
			PrineTorApplication.currentDevice=device;
			
			PrineTorApplication.getInstance().initFirmwareInfo(device);
		}catch(DeviceException de)
		{
			// Only a DeviceException is kept. Any other exception leaves de null and sets failed,
			// which onPostExecute treats like a device error.
			this.de=de;
			Log.w(tag, "openDevice", de);
			String status;
			// A 401 is reported to analytics with a fixed account-removed text instead of the
			// exception text.
			if(de.getStatusCode() == 401) {
				// Special handle for 401
				status = "User account has been removed.(401)";
			} else {
				status = de.toString();
			}
			WDAnalytics.fireWDAnalyticsEventForAppError("ErrorLogin", status, de);
		}catch(Exception ex)
		{
			this.failed=true;
			Log.w(tag, "openDevice", ex);
			WDAnalytics.fireWDAnalyticsEventForAppError("ErrorLogin", ex.toString(), ex);
		}
		return device;
	}

	@Override
	protected void onPostExecute(Device device) {
		try{
			super.onPostExecute(device);
			// The photo display screen tolerates a failed or offline open when the local database
			// for the device is valid. For example, an offline device with a valid database still
			// succeeds, while a 401 always fails, whatever the database state.
			if(mActivity instanceof PhotosDisplayActivity) {
				if( (de!=null && de.getStatusCode()==401) || //Handle 401 first
						((de != null || failed || !PrineTorApplication.isOnline(device)) && !PrineTorApplication.miocrawlerDBManager.isValidDatabase(device))) {
					onProcessException();
				} else {
					initDownloadImageTaskManager(device);
					((PhotosDisplayActivity)mActivity).onOpenDeviceSuccess(device, this.what);
				}
			} else if(mActivity instanceof CameraPhotosActivity) {
				// Here a clean open and an online device are both required, with no fallback to
				// the database.
				if(de!=null || failed || !PrineTorApplication.isOnline(device)) {
					onProcessException();
					return;
				} else {
					((CameraPhotosActivity)mActivity).onOpenDeviceSuccess(device, this.what);
				}
			} else if(mActivity instanceof CameraFolderListActivity){
				if(de!=null || failed || !PrineTorApplication.isOnline(device)) {
					onProcessException();
					return;
				} else {
					((CameraFolderListActivity)mActivity).getWdFragmentManager().showUpload(device, this.what);
				}
			}
		}catch(Exception ex)
		{
			// An exception thrown by the success callbacks is treated the same as a failed open.
			onProcessException();
		}
	}
	
	private void onProcessException() {
		try
		{	
			// Clearing the current device and firmware version first keeps later code from using a
			// device that did not open.
			PrineTorApplication.currentDevice=null;
			//clear firmware information
			PrineTorApplication.getInstance().mFirmwareVersion = null;
			
			String msg;
			if(Preferences.getInstance().isDemoMode()==true)
			{
				msg=String.format(mActivity.getString(R.string.DemoFailed),"");
			}
			else
			{
				msg=String.format(mActivity.getString(R.string.LoginAuthenticateFailed),"");		
			}
			// While the account-removed error dialog is showing, no second message is raised.
			if(PrineTorApplication.warningDialogManager.errorDialogAccountRemoved!=null && PrineTorApplication.warningDialogManager.errorDialogAccountRemoved.isShowing()) {
				//do nothing
			} else {
				if(de != null && de.getStatusCode() == 401) {
					PrineTorApplication.globalNotifyManager.showOrion401Message(device, de.getMessage());
				} else {
			        // A device error whose description contains "(909)" replaces the generic login
			        // or demo failure text with its own message.
			        if(de!=null && de.getDescription()!=null && de.getDescription().contains("(909)"))
			        {
			        	msg=mActivity.getString(R.string.orionErrorCode909);
			        }
			        DialogUtils.makeAlertDialogWithSpecifyTitle(mActivity, mActivity.getString(R.string.AppName),msg,null).show();
				}
			}
		}catch(Exception ex)
		{
			Log.w(tag, ex.getMessage(), ex);
		}
	}
	
	private void initDownloadImageTaskManager(Device device)
	{
		// Only browsing rebuilds the image downloader; an upload leaves the existing manager
		// untouched.
		if(what==WHAT_BROWSER)
		{
			this.device=device;
			
			PrineTorApplication.cacheDirManager.createDeviceSubCacheDir(this.device);
			
			// The old manager is stopped and its listener detached before it is replaced, so it no
			// longer calls back for the previous device.
			if(PrineTorApplication.downloadImageTaskManager!=null)
			{
				//Stop the old task first.
				PrineTorApplication.downloadImageTaskManager.stop();
				PrineTorApplication.downloadImageTaskManager.statusChangeListener=null;			
			}
			
			PrineTorApplication.downloadImageTaskManager=new DownloadImageTaskManager(PrineTorApplication.getInstance(),
					PrineTorApplication.deviceManager.getDeviceWanLanState(this.device),
					this.device,
					PrineTorApplication.cacheDirManager, 
					PrineTorApplication.cacheSizeManager,null,
					PrineTorApplication.globalNotifyManager,
					PrineTorApplication.deviceManager);
			
			PrineTorApplication.miocrawlerDBManager.setCurrentDevice(this.device);
		}
	}
}
