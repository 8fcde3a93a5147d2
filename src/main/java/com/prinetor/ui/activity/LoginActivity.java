/*
 * Login screen for either a local device or a cloud account. onCreate shows a spinner of cached
 * local usernames when any exist, otherwise a text field prefilled with the admin extra. The Enter
 * key or the login button reads both fields and calls login. login either writes the credentials
 * onto the passed LocalDevice and starts SelectLocalDeviceLoader, or signs in through
 * CacheAgentManager on a new thread and opens DevicesActivity. The soft keyboard is shown or
 * hidden through delayed messages to handler.
 */
package com.prinetor.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.selrovik.common.base.localdevice.LocalDevice;
import com.selrovik.common.base.localdevice.LocalUser;
import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.MionetServerException;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.activity.helper.SelectLocalDeviceLoader;
import com.prinetor.ui.widget.LabelEditText;
import com.prinetor.util.DialogUtils;
import com.prinetor.ui.widget.font.RobotoRegularEditText;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoginActivity extends AbstractActivity {

	private static final String tag = "LoginActivity";

	private LabelEditText usernameEdit;

	private RobotoRegularEditText passwordEdit;

	private Button btnLogin;

	private String localDeviceUUID;

	private String username;

	private String password;

	private InputMethodManager inputMgr;

	private LocalDevice localDevice;

	private String adminAccount;

	private Spinner usernameSpinner;

	private AtomicBoolean isPause = new AtomicBoolean(false);
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
		try {
			initDialogTheme();
			super.onCreate(savedInstanceState);

			// The LocalDevice parcel is keyed by the uuid string itself; if either is missing,
			// localDevice stays null and login takes the cloud path.
			localDeviceUUID = getIntent().getStringExtra("uuid");
			adminAccount = getIntent().getStringExtra("admin");
			localDevice = getIntent().getParcelableExtra(localDeviceUUID);

			setContentView(R.layout.login);
			String title = this.getString(R.string.local_login_title);
			setTitle(title);

			usernameEdit = (LabelEditText) findViewById(R.id.login_username);
			passwordEdit = (RobotoRegularEditText) findViewById(R.id.login_password);
			usernameSpinner = (Spinner) findViewById(R.id.user_list);
			btnLogin = (Button) findViewById(R.id.login_btn_login);

			// A null or empty mLocalUsers means free-text entry. Otherwise names are copied in
			// list order, so spinner positions match mLocalUsers indexes.
			if (PrineTorApplication.mLocalUsers == null || PrineTorApplication.mLocalUsers.size() <= 0) {
				usernameSpinner.setVisibility(View.GONE);
				usernameEdit.setVisibility(View.VISIBLE);

				usernameEdit.setText(adminAccount);
				usernameSpinner.setEnabled(true);
			} else {
				usernameEdit.setVisibility(View.GONE);
				usernameSpinner.setVisibility(View.VISIBLE);

				List<LocalUser> users = PrineTorApplication.mLocalUsers;
				String[] usernames = new String[users.size()];
				for (int i = 0; i < users.size(); i++) {
					usernames[i] = users.get(i).username;
				}
				ArrayAdapter<String> usernameAdapter = new ArrayAdapter<String>(this, R.layout.spinner_textview_item, usernames);
				usernameSpinner.setAdapter(usernameAdapter);
				usernameSpinner.setEnabled(true);
				usernameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						 // Clear password
						 passwordEdit.setText(new String());
					 }
					 
					 public void onNothingSelected(AdapterView<?> parent) {
						 Log.d(tag, "onNothingSelected >> parent: " + parent);
					 }
				});
				usernameSpinner.requestFocus();
			}

			// password is null on a fresh create, and setText(null) leaves the field empty.
			passwordEdit.setText(password);
			passwordEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
			// Only Enter is handled. Both its down and up events are consumed, but only ACTION_UP
			// submits, so one press logs in once. This path trims the password; the button path
			// does not.
			final View.OnKeyListener loginOnKeyListener = new View.OnKeyListener() {
				 public boolean onKey(View view, int keyCode, KeyEvent event) {
					 boolean consumed = false;
					 switch (keyCode) {
						 case KeyEvent.KEYCODE_ENTER:
							 if (event.getAction() == KeyEvent.ACTION_UP) {
								 username = getUserName();
								 password = passwordEdit.getText().toString().trim();
								 // An empty username moves focus to the username control and keeps
								 // the typed password.
								 if (TextUtils.isEmpty(username)) {
									 requestFocusUsername();
								 } else {
									 login(username, password, false);
									 passwordEdit.setText(new String());
								 }
							 }
							 consumed = true;
							 break;
					 }

					 return consumed;
				 }
			};
			passwordEdit.setOnKeyListener(loginOnKeyListener);

			final View.OnClickListener loginOnClickListener = new View.OnClickListener() {
				 public void onClick(View v) {
					 username = getUserName();
					 password = passwordEdit.getText().toString();
					 if(TextUtils.isEmpty(username)){
						 requestFocusUsername();
					 } else {
						 login(username, password, false);
						 // Clear password
						 passwordEdit.setText(new String());
					 }
				 }
				
			};

			btnLogin.setOnClickListener(loginOnClickListener);

		} catch (Exception ex) {
			Log.e(tag, "onCreate() >> got failed ", ex);
			// Any failure while building the screen sends the user back through
			// AddDeviceActivity.gobackAddDevices.
			AddDeviceActivity.gobackAddDevices(this);
		}
	}

	@Override
	 protected void onResume() {
		try {
			super.onResume();
			// Each return to the foreground empties the password field; handler depends on
			// inputMgr, which is assigned only here.
			password = null;
			passwordEdit.setText(password);
			inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		} catch (Exception ex) {
			Log.w(tag, ex.getMessage(), ex);
		}
	}

	@Override
	 protected void onPause() {
		try {
			isPause.set(true);
			hideSoftInput();
			String uname = getUserName();
			String pswd = passwordEdit.getText().toString().trim();
			if (TextUtils.isEmpty(uname) && TextUtils.isEmpty(pswd)) {
				username = uname;
				password = pswd;
			}
			super.onPause();
		} catch (Exception ex) {
			Log.w(tag, ex.getMessage(), ex);
		}
	}

	/**
	 * arg1 0 toggles the soft keyboard and 1 hides it from the focused view's window; other values
	 * do nothing. A null focus or inputMgr throws inside the try and is only logged.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.arg1) {
					case 0:
						inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						break;
					case 1:
						inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						break;
				}
			} catch (Exception ex) {
				Log.e(tag, "handler", ex);
			}
		}

	};

	 /**
	  * Skipped on API 11 to 13 (Honeycomb); elsewhere the hide is posted 10 ms later as an arg1 1
	  * message.
	  */
	 public void hideSoftInput() {
		try {
			boolean isHoneycomb = android.os.Build.VERSION.SDK_INT >= 11 && android.os.Build.VERSION.SDK_INT <= 13;
			if (!isHoneycomb) {
				android.os.Message msg = new android.os.Message();
				msg.arg1 = 1;
				handler.sendMessageDelayed(msg, 10);
			}
		} catch (Exception ex) {
			Log.e(tag, ex.getStackTrace()[0].getMethodName(), ex);
		}
	}

	 /**
	  * Clears adminAccount, then takes one of two paths depending on whether a LocalDevice was
	  * passed in.
	  */
	 private void login(String username, String password, boolean realAutoLogin) {
		try {
			hideSoftInput();
			adminAccount = null;

			if (localDevice != null) {
				// The credentials travel on the LocalDevice object itself, and the username is
				// also saved to preferences before the loader runs.
				localDevice.localUserName = username;
				localDevice.localPassword = password;
				PrineTorApplication.saveCurrentUserNameToPrefs(username, this);
				new SelectLocalDeviceLoader(this, getString(R.string.ActivateInfo), true, this.localDevice).execute();
			} else {
				// The older cloud account (from ChooseDeviceTypeActivity or DevicesActivity): sign in,
				// then list its devices; a refused password gets the service's own message.
				final String user = username, pwd = password, helpLink = getIntent().getStringExtra("url_help");
				new Thread(new Runnable() {
					public void run() {
						try {
							// The device list is loaded only after loginMionet returns true; if
							// either call returns false, the thread ends with no navigation and no
							// message.
							if (CacheAgentManager.getInstance().loginMionet(user, pwd, false) && CacheAgentManager.getInstance()
									.initDevicesList(true, helpLink, false, getIntent().getStringExtra("technology_version"))) {
								startActivity(new Intent(LoginActivity.this, DevicesActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
								finish();
							}
						} catch (final MionetServerException e) {
							Log.w(tag, "Login got failed.", e);
							// Dialogs must be shown on the UI thread, so this is posted there;
							// error code 601 goes to notifyPasswordInvaid and any other code to
							// the connect alert.
							runOnUiThread(new Runnable() {
								public void run() {
									if (e.getErrorCode() == 601) {
										PrineTorApplication.notifyPasswordInvaid(helpLink);
									} else {
										DialogUtils.showAlertDialogWithMessage(LoginActivity.this, getString(R.string.Unable_to_connect_to_server));
									}
								}
							});
						}
					}
				}).start();
			}
		} catch (Exception ex) {
			// Covers only the work done before the thread starts; inside the thread, only
			// MionetServerException is caught.
			Log.w(tag, "Login got failed.", ex);
		}
	}

	/**
	 * Returns true without adding items; item selections are reported as handled, and the search
	 * key starts no search.
	 */
	@Override
	 public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return true;
	}

	@Override
	 public boolean onOptionsItemSelected(android.view.MenuItem item) {
		return true;
	}

	@Override
	 public boolean onSearchRequested() {
		return false;
	}

	 /**
	  * force overrides the Honeycomb skip; the toggle is posted 400 ms later as an arg1 0 message.
	  */
	 public void showSoftInput(boolean force) {
		boolean isHoneycomb = android.os.Build.VERSION.SDK_INT >= 11 && android.os.Build.VERSION.SDK_INT <= 13;
		if (!isHoneycomb || force) {
			android.os.Message msg = new android.os.Message();
			msg.arg1 = 0;
			handler.sendMessageDelayed(msg, 400);
		}

	}

	@Override
	 public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage(), ex);
		}
	}

	 /**
	  * Uses the same test as getUserName, so focus lands on whichever control supplies the name.
	  */
	 public void requestFocusUsername() {
		if (usernameSpinner != null && usernameSpinner.getCount() > 0) {
			usernameSpinner.requestFocus();
		} else {
			usernameEdit.requestFocus();
		}
	}

	 /**
	  * A non-empty spinner supplies its selected item, which may be null; otherwise the text
	  * field's contents are returned untrimmed.
	  */
	 public String getUserName() {
		String ret = null;
		if (usernameSpinner != null && usernameSpinner.getCount() > 0) {
			ret = (String) usernameSpinner.getSelectedItem();
		} else {
			ret = usernameEdit.getText().toString();
		}

		return ret;
	}

}
