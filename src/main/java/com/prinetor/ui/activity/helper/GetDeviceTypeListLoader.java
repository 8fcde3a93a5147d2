package com.prinetor.ui.activity.helper;

import android.app.Activity;
import android.os.AsyncTask;

import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.utils.Log;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;

import java.util.List;

/**
 * Loads the device types from the cloud (GET /deviceList?format=json&local=en&keycode=..), which
 * also stores them in the database. The list goes to onDeviceTypeRefresh; when it cannot be had,
 * showWarningOnDeviceType gets the message. Both are called on the UI thread.
 */
public class GetDeviceTypeListLoader extends AsyncTask<Integer, Integer, List<DeviceType>> {
	private static final String tag = Log.getTag(GetDeviceTypeListLoader.class);

	public interface DeviceTypeResultListener {
		void onDeviceTypeRefresh(List<DeviceType> deviceTypeList);

		void showWarningOnDeviceType(String message);
	}

	private Activity mActivity;
	private DeviceTypeResultListener mListener;

	public GetDeviceTypeListLoader(Activity activity, DeviceTypeResultListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	@Override
	protected List<DeviceType> doInBackground(Integer... params) {
		try {
			return PrineTorApplication.getInstance().getDeviceManager()
					.getDeviceTypesFromServer(PrineTorApplication.serverAddress, Preferences.getInstance().getKeycCode());
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(List<DeviceType> deviceTypeList) {
		if (deviceTypeList == null) {
			mListener.showWarningOnDeviceType(mActivity.getString(R.string.GetDevicesTypeAccessFailed));
		} else {
			mListener.onDeviceTypeRefresh(deviceTypeList);
		}
	}
}
