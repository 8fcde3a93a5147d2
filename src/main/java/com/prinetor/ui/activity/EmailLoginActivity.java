/*
 * Hosts EmailLoginFragment in a container layout and adds it only on a fresh start.
 */
package com.prinetor.ui.activity;

import android.os.Bundle;

import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.fragment.EmailLoginFragment;

/**
 * Email account sign-in, opened from the web device panel of AddDeviceActivity when no email
 * account is linked. The sign-in itself is EmailLoginFragment.
 */
public class EmailLoginActivity extends AbstractActivity {
	private static final String tag = "EmailLoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.act_email_login);
			// A recreated activity gets its fragment back from the saved state.
			if (savedInstanceState == null) {
				// replace keeps a single fragment in the container.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.email_login_container, new EmailLoginFragment()).commit();
			}
		} catch (Exception e) {
			// A failure while building the screen is logged and the activity closes, so no empty
			// screen is left open.
			Log.e(tag, "onCreate", e);
			finish();
		}
	}
}
