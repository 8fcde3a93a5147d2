/*
 * Asks whether to turn on auto upload for one device, identified by the id placed in the intent by
 * the static getIntent. onCreate resolves that id through the device manager and finishes at once
 * if no device is found. Allow enables auto upload for the device's user and opens the shares
 * folder screen. Cancel logs a rejection and stores its time. Either button also records the
 * device in the auto-upload preferences.
 */
package com.prinetor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.WDAnalytics;
import com.prinetor.PrineTorApplication;
import com.prinetor.model.ISharesModel;
import com.prinetor.ui.activity.base.AbstractActivity;

import java.util.HashMap;
import java.util.Map;

public class AutoBackupActivity extends AbstractActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "AutoBackupActivity";
	private static final String ORION_DEVICE_ID = "OrionDeviceId";

	private String mOrionDeviceId;
	private ISharesModel mSharesFolderModel;
	private Preferences mPreference;
	private CheckBox mUploadExisitingCheckBox;
	private Button mAllowButton;
	private Button mCancelButton;
	private Device mDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getIntent() here is Activity's no-argument method, not the static builder below.
		if(getIntent() != null){
			mOrionDeviceId = getIntent().getStringExtra(ORION_DEVICE_ID);
		}
		
		mSharesFolderModel = PrineTorApplication.getInstance().getSharesModel();
		mPreference = Preferences.getInstance();
		// A lookup failure only prints the stack trace and leaves mDevice null, which the next
		// check handles.
		try {
			mDevice = PrineTorApplication.getInstance().getDeviceManager().getDeviceByOrionDeviceId(mOrionDeviceId);
		} catch (OrionException e) {
			e.printStackTrace();
		}
		// Finishing before setContentView means no view is touched when the device is unknown.
		if (mDevice == null) {
			finish();
			return;
		}
		
		setContentView(R.layout.auto_upload);
		setTitle(R.string.AutoUpload);
		
		mUploadExisitingCheckBox = (CheckBox)findViewById(R.id.uploadExisitingCheckBox);
		mAllowButton = (Button)findViewById(R.id.allowButton);
		mCancelButton = (Button)findViewById(R.id.cancelButton);
		mAllowButton.setEnabled(true);
		mCancelButton.setEnabled(true);
		mUploadExisitingCheckBox.setOnCheckedChangeListener(this);
		mAllowButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
        // This is set after the listener is attached, so a state change writes the stored value
        // back through onCheckedChanged.
        mUploadExisitingCheckBox.setChecked(mPreference.isUploadExistingPhotos());
	}

	/*********************************************************************************************
	 * Activity methods
	 */

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == mAllowButton.getId()) {
			mSharesFolderModel.setDevice(mDevice);
			mSharesFolderModel.setAutoUpload(mDevice.userName, true, this);		
			Intent intent = SharesFolderActivity.getIntent(this,mOrionDeviceId);
			startActivity(intent);
			finish();
		}
		if (view.getId() == mCancelButton.getId()) {
			cancelAutoUpload();
			finish();
		}
		// This runs after either branch, so every click on Allow or Cancel records the device.
		// These two buttons are the only views using this listener.
		PrineTorApplication.getInstance().getAutoUploadPrefs().addDeviceToAutoUploadPrefs(this, mOrionDeviceId);
		
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (compoundButton.getId() == mUploadExisitingCheckBox.getId()) {
			mPreference.setUploadExistingPhotos(isChecked);
		}
	}

	public static Intent getIntent(Activity activity, String orionDeviceId) {
		Intent intent = new Intent(activity, AutoBackupActivity.class);
		intent.putExtra(ORION_DEVICE_ID, orionDeviceId);
		return intent;
	}

	private void cancelAutoUpload() {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Auto Upload", "Rejected");
		WDAnalytics.logEvent("Auto Upload", parameters);
		// The rejection time is stored as the last time the user was asked.
		mPreference.setLastAskUploadTime(System.currentTimeMillis());
		
	}
}
