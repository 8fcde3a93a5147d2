package com.prinetor.ui;

import android.content.Context;

/**
 * Any Activity can show a What's New dialog by implementing this interface. Normally it should be
 * shown only after an update of the app.
 * 
 */
public interface WhatsNew {	
	/**
	 * Shared preferences file and key under which implementations keep the app version name. A
	 * version that differs from the stored one counts as not yet encountered.
	 */
	public static final String PREFS_WHATS_NEW = "WhatsNewPref";
	public static final String PREFS_WHATS_NEW_APP_VERSION = "WhatsNewAppVersion"; 
	/**
	 * Method to retrieve App version from shared preferences.
	 * 
	 * @param context
	 */
	public String getAppVersionNameFromPrefs(Context context);

	/**
	 * Stores the app version name into shared preferences to indicate that the version has been
	 * encountered before.
	 * 
	 * @param context
	 */
	public void setAppVersionNameInPrefs(Context context);

	/**
	 * Method to show What's new dialog showing one time only to first launch the app after it is
	 * updated.
	 * 
	 * @param context
	 */
	public void showWhatsNewDialog(Context context);

}
