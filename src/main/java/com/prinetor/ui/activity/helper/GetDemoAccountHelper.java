/*
 * Signs in with a demo account. It fetches demo credentials from MionetServerAgent, closes the
 * current device, and logs in through CacheAgentManager. On success it turns on demo mode and
 * loads the device list. A MionetServerException triggers a retry, and interrupt checks between
 * the blocking steps abandon the attempt. onProcessSuccessBefore builds a CLEAR_TOP intent for
 * DevicesActivity, which onProcessSuccessAfter starts before finishing the current activity.
 */
package com.prinetor.ui.activity.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.MionetServerAgent;
import com.prinetor.core.MionetServerException;
import com.prinetor.core.NetworkManager;
import com.prinetor.ui.activity.DevicesActivity;
import com.prinetor.ui.activity.base.AbstractProgressThreadHelper;
import com.prinetor.util.DialogUtils;
import com.prinetor.util.Log;

public class GetDemoAccountHelper extends AbstractProgressThreadHelper{

	/**
	 * Number of retries after the first attempt, so at most three attempts are made.
	 */
	private final int MAX_ACCESS_TIMES = 2;

	private Activity activity ;
	protected final static String tag = "GetDemoAccountHelper";
	/**
	 * Stays -1 unless the final attempt throws, so failures without an exception show -1.
	 */
	private int errorCode = -1;
	Intent intent = null;

	public GetDemoAccountHelper(Activity activity){
		this.activity = activity;
	}

	@Override
	protected boolean checkBeforeProgress() {
		return NetworkManager.isNetworkOk();
	}

	@Override
	protected boolean doProcess() {
		int retryTimes = 0;
		boolean isSuccess = false;
		while(true){
			if(retryTimes > MAX_ACCESS_TIMES){
				isSuccess = false;
				break;
			}

			if(Thread.currentThread().isInterrupted()){
				isSuccess = false;
				break;
			}

			try
			{
				// Each attempt starts from a reset connection, so a retry does not reuse a failed
				// one.
				MionetServerAgent.getInstance().resetConnection();
				Log.i(tag, "try to get demo account at " + (retryTimes+1) + " times");
				String[] account = MionetServerAgent.getInstance().getDemoAccount();
				// The server reply must hold at least the user name and the password in that
				// order.
				String userName = account[0];
				String pwd = account[1];


				if(Thread.currentThread().isInterrupted()){
					isSuccess = false;
					break;
				}

				// close currentDevice
				CacheAgentManager.getInstance().closeDevice();

				if(Thread.currentThread().isInterrupted()){
					isSuccess = false;
					break;
				}

				Log.i(tag, "try to get demo login at " + (retryTimes+1) + " times");

				boolean suc = CacheAgentManager.getInstance().loginMionet(userName, pwd, true);
				if(Thread.currentThread().isInterrupted()){
					isSuccess = false;
					break;
				}

				// A rejected login ends the loop without a retry; only server exceptions are
				// retried.
				if(!suc){
					isSuccess = false;
					break;
				}

				// Demo mode is set only after a successful login, before the device list is
				// loaded.
				Preferences.getInstance().setDemoMode(true);
				CacheAgentManager.getInstance().initDevicesList(true, false);
				isSuccess = true;
				break;
			}
			catch (MionetServerException me)
			{
				// Trace: an exception at retryTimes 0 or 1 logs a warning and tries again. At
				// retryTimes 2 the error code is kept and the loop stops.
				if(retryTimes < MAX_ACCESS_TIMES){
					Log.w(tag, "error happen when to get demo account and demo login at the " + (retryTimes+1) + " times retry", me);
					retryTimes ++;
					continue;
				}else{
					Log.e(tag, "error happen when to get demo account and demo login at the " + (retryTimes+1) + " times retry", me);
					errorCode = me.getErrorCode();
					isSuccess = false;
					break;
				}
			}
		}

		return isSuccess;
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
		String message = String.format(activity.getString(R.string.DemoAccessFailed), errorCode);
		DialogUtils.showAlertDialogWithMessage(activity, message);
	}

	@Override
	protected void onProcessSuccessAfter() {
		// The intent is null unless onProcessSuccessBefore has already run.
		if(intent != null){
			activity.startActivity(intent);
			activity.finish();
		}
	}

	@Override
	protected void onProcessSuccessBefore() {
		intent = new Intent(activity, DevicesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.overridePendingTransition(R.anim.splash_in,R.anim.splash_out);
	}

	@Override
	protected ProgressDialog getProgressDialog() {
		return DialogUtils.makeAccessDialog(activity, activity.getString(R.string.DemoAccessing), null);
	}

}
