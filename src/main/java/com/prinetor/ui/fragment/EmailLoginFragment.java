/*
 * Reads an email and password, rejects blanks with an alert, and otherwise runs EmailLoginLoader.
 * The loader fetches the account's devices from the address built by getStringUrl on a background
 * thread. A non-null result saves the email and password in Preferences and returns to the
 * add-device screen. A null result shows the caught exception's message, or a no-connection text
 * when none was caught. The saved email fills the field the next time the view is built.
 */
package com.prinetor.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.AsyncLoader;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;
import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.ui.activity.AddDeviceActivity;

import java.util.List;

/**
 * Sign-in with an email account, whose linked devices can then be added. The account is checked
 * by asking the cloud for its devices; once it answers, the account is stored and the add-device
 * screen lists those devices.
 */
public class EmailLoginFragment extends Fragment {
	private static final String tag = "EmailLoginFragment";

	private EditText emailEdit;
	private EditText passwordEdit;

	/**
	 * The cloud address listing the device users linked to the email account (answered as JSON
	 * device_users.device_user).
	 */
	public static String getStringUrl(String userName, String password) {
		return String.format("https://%s/api/1.0/rest/device_user?format=json&email=%s&password=%s",
				PrineTorApplication.serverAddress, Uri.encode(userName), Uri.encode(password));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_email_login, container, false);
		emailEdit = (EditText) view.findViewById(R.id.email_login_email);
		passwordEdit = (EditText) view.findViewById(R.id.email_login_password);
		emailEdit.setText(Preferences.getInstance().getEmailAccount());
		((Button) view.findViewById(R.id.email_login_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email is trimmed, but the password is used exactly as typed, so leading or
				// trailing spaces stay part of it.
				String email = emailEdit.getText().toString().trim();
				String password = passwordEdit.getText().toString();
				// If either field is empty (the email after trimming), an alert is shown and no
				// request is sent.
				if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
					DialogUtils.alert(getActivity(), getString(R.string.app_name), getString(R.string.email_login_empty),
							getString(R.string.OK), null);
				} else {
					new EmailLoginLoader(email, password).execute();
				}
			}
		});
		return view;
	}

	/**
	 * Asks the cloud for the account's devices; an error shows its message.
	 */
	private class EmailLoginLoader extends AsyncLoader<Void, Integer, List<Device>> {
		private final String email;
		private final String password;
		/**
		 * Set in doInBackground and read in onPostExecute. A null result with no error is reported
		 * as having no internet connection.
		 */
		private Exception error;

		EmailLoginLoader(String email, String password) {
			// The activity and connecting message are taken from the fragment here, so the loader
			// must be built while the fragment is attached.
			super(EmailLoginFragment.this.getActivity(), EmailLoginFragment.this.getString(R.string.ConnectingInfo), true);
			this.email = email;
			this.password = password;
		}

		@Override
		protected List<Device> doInBackground(Void... params) {
			try {
				// Any exception becomes a null result, so failures reach onPostExecute instead of
				// ending the background thread.
				return PrineTorApplication.getInstance().getDeviceManager().getEmailDevices(mActivity,
						getStringUrl(email, password), false, PrineTorApplication.serverAddress,
						Preferences.getInstance().getKeycCode());
			} catch (Exception e) {
				Log.w(tag, "sign in", e);
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Device> devices) {
			super.onPostExecute(devices);
			try {
				// If the activity was closed during the request, nothing is shown or saved.
				if (mActivity.isFinishing()) {
					return;
				}
				if (devices == null) {
					DialogUtils.alert(mActivity, mActivity.getString(R.string.app_name), error != null ? error.getMessage()
							: mActivity.getString(R.string.NoInternetConnection), mActivity.getString(R.string.OK), null);
					return;
				}
				// Credentials are stored only after a device list arrives, so a failed sign-in
				// leaves the previous account unchanged.
				Preferences.getInstance().setEmailAccount(email);
				Preferences.getInstance().setEmailPassword(password);
				AddDeviceActivity.gobackAddDevices(mActivity);
			} catch (Exception e) {
				// Errors while alerting or navigating are logged, not rethrown.
				Log.e(tag, "onPostExecute", e);
			}
		}
	}
}
