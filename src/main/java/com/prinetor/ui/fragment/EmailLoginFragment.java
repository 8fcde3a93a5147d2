package com.prinetor.ui.fragment;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.prinetor.PrineTorApplication;

/**
 * Sign-in with an email account, whose linked devices can then be added.
 */
public class EmailLoginFragment extends Fragment {

	/**
	 * The cloud address listing the device users linked to the email account (answered as JSON
	 * device_users.device_user).
	 */
	public static String getStringUrl(String userName, String password) {
		return String.format("https://%s/api/1.0/rest/device_user?format=json&email=%s&password=%s",
				PrineTorApplication.serverAddress, Uri.encode(userName), Uri.encode(password));
	}
}
