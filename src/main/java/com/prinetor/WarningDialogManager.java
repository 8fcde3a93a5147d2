/*
 * Manages app-level alert dialogs. The field warning holds one general warning dialog, shared by
 * showWarningDialog, showWarningAndClose, forceCloseWarningDialog and onResume. Each show call
 * replaces that reference, and each OK listener dismisses the dialog and clears the reference. The
 * 401, account-removed and no-space dialogs each have their own field and are not rebuilt while
 * one is showing. closeDialog dismisses and clears those three, but not warning.
 */
package com.prinetor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class WarningDialogManager {

	private static final String tag = "WarningDialogManager";
	/**
	 * Public; both OK listeners reset it to false, and nothing in this class sets it to true.
	 */
	public AtomicBoolean dialogOkClicked = new AtomicBoolean(false);
	private Dialog errorDialog401 = null;
	public Dialog errorDialogAccountRemoved = null;

	public void showWarningDialog(String title, String message, final Activity ac) {
		
		// Does nothing when the activity is gone or finishing, or when the application's
		// isUserLeaveHint flag is set.
		if(ac == null || ac.isFinishing()|| PrineTorApplication.getInstance().isUserLeaveHint){
			return;
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {

					dialogOkClicked.set(false);
					warning.dismiss();
					// Clearing the reference stops onResume from showing this dialog again.
					warning = null;

				} catch (Exception ex) {
					Log.w(tag, ex.getMessage(), ex);
				}

			}
		};

		try {
			warning = DialogUtils.makeAlertDialogWithSpecifyTitle(ac, title,
					message, listener, false);
			warning.show();
		} catch (Exception ex) {
			warning.dismiss();
			warning = null;
			Log.w(tag, ex.getMessage(), ex);
		}
	}

	/**
	 * Package-private; holds the dialog most recently built by either show method, and is null
	 * once it has been dismissed.
	 */
	Dialog warning;

	public Dialog showWarningAndClose(String title, String message,
			final Activity ac) {
		
		if(ac == null || ac.isFinishing()){
			// Returns whatever warning already holds, which may be an earlier dialog or null, not
			// a new one.
			return warning;
		}
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialogOkClicked.set(false);
					if (warning != null) {
						warning.dismiss();
						warning = null;
					}

					// Runs after the dialog is dismissed, so OK on this dialog always ends in the
					// application's exit call unless an earlier step throws.
					PrineTorApplication.getInstance().exit();
					
				} catch (Exception ex) {
					Log.w(tag, ex.getMessage(), ex);
				}

			}
		};

		try {
			warning = DialogUtils.makeAlertDialogWithSpecifyTitle(ac, title,
					message, listener, false);
			// The dialog is still stored in warning when the activity lacks focus, so onResume can
			// show it later.
			if (ac.hasWindowFocus()) { // show only if it has focus
				warning.show();
			}
		} catch (Exception ex) {
			if (warning != null) {
				warning.dismiss();
				warning = null;
			}
			Log.w(tag, ex.getMessage(), ex);
		}
		return warning;
	}

	public void forceCloseWarningDialog(Activity act) {
		if (warning == null) {
			return;
		}
		// Dismisses only when no activity is given or the given one is the application's current
		// activity; a call from any other activity leaves the dialog up.
		if (act == null || act == PrineTorApplication.getInstance().activity) {
			try {
				warning.dismiss();
				warning = null;
			} catch (Exception e) {
				Log.e(tag, "forceCloseWarningDialog", e);
			}
		}
	}

	public void showOrion401Message(String errorCodeString, Activity act,
			DialogInterface.OnClickListener listener) {
		String failedMsg = act.getString(R.string.orionErrorCode401) + " "
				+ errorCodeString;
		// Avoids stacking dialogs: while one is showing, later calls are ignored, even calls with
		// a different error code.
		if (errorDialog401 == null || !errorDialog401.isShowing()) {
			errorDialog401 = DialogUtils.makeAlertDialogWithSpecifyTitle(act,
					act.getString(R.string.AppName), failedMsg, listener);
			errorDialog401.show();
		}
	}
	
	public void showOrionAccountRemovedMessage(String deviceName, Activity act, DialogInterface.OnClickListener listener, boolean isCancelable) {
		String failedMsg = act.getString(R.string.User_account_has_been_removen, deviceName); // string formatted with device name
		if (errorDialogAccountRemoved != null) { 
			Log.i(tag, "AccountRemovedDialog showing? " + errorDialogAccountRemoved.isShowing());
		} else {
			Log.i(tag, "AccountRemovedDialog instance NULL!");
		}
		// Same rule as the 401 dialog: it is rebuilt only when it is absent or no longer showing.
		if (errorDialogAccountRemoved == null || !errorDialogAccountRemoved.isShowing()) {
			errorDialogAccountRemoved = DialogUtils.makeAlertDialogWithSpecifyTitle(act,
					act.getString(R.string.AppName), failedMsg, listener, isCancelable);
			errorDialogAccountRemoved.show();
		}
	}

	/**
	 * 
	 * Show warning dialog instance again.
	 * 
	 */
	public void onResume() {
		try {
			// Non-null means no listener or forceCloseWarningDialog has dismissed it, which
			// includes a dialog from showWarningAndClose that was never shown because the activity
			// lacked focus.
			if (warning != null) {
				warning.show();
			}
		} catch (Exception e) {
			Log.e(tag, "onResume", e);
		}
	}
	
	private Dialog alertCacheSize;
	
	/**
	 * Synchronized; built once with the application context and a listener that does nothing.
	 * Later calls show the same dialog again with its first message and ignore the new one until
	 * closeDialog clears it. Returns null if building or showing throws.
	 */
	public synchronized Dialog showNoSpace(final String message) {
		try {
			if (alertCacheSize == null) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				};
				alertCacheSize = DialogUtils.makeAlertDialogWithSpecifyTitle(
						PrineTorApplication.getInstance(),
						PrineTorApplication.getInstance().getString(R.string.AppName),
						message, listener);
			}
			alertCacheSize.show();
			return alertCacheSize;
		} catch (Exception e) {
			Log.e(tag, "showErrorAndClose()", e);
			return null;
		}
	}

	/**
	 * If one dismiss throws, the fields after it are left set.
	 */
	public void closeDialog() {
		try {
			if (alertCacheSize != null) {
				alertCacheSize.dismiss();
				alertCacheSize = null;
			}
			if(errorDialog401 != null) {
				errorDialog401.dismiss();
				errorDialog401 = null;
			}
			if(errorDialogAccountRemoved != null) {
				errorDialogAccountRemoved.dismiss();
				errorDialogAccountRemoved = null;
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
}
