/*
 * Registers the running Android app as a device user on a device by PUTting a form map built from
 * phone information. The client type is phone (4) or tablet (5), chosen by PhoneInfoUtils.isPhone
 * on the display metrics; getType makes the same choice on its own for callers that only need the
 * number. registDevice sends the type, model, app label, device name, an optional email and the
 * device user id and auth code, retrying the PUT once after an exception. It returns true only
 * when the JSON reply's device_user status is "success".
 */
package com.selrovik.common.base.orion.device;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.PhoneInfoUtils;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Register agent
 */
public class RegisterAgent extends AbstractServerAgent {
	private static final String tag = Log.getTag(RegisterAgent.class);

	/**
	 * The first %s is the base URL and the second the device user id, so the id appears both in
	 * the path and in the form body.
	 */
	static String DEVICE_USER = "%s/api/1.0/rest/device_user/%s?format=${FORMAT}";
	/**
	 * Numeric client type codes sent as the type field; this class only ever picks the two Android
	 * values.
	 */
	static int ORION_CLIENT_TYPE_IPHONE = 1;
	static int ORION_CLIENT_TYPE_IPOD_TOUCH = 2;
	static int ORION_CLIENT_TYPE_IPAD = 3;
	static int ORION_CLIENT_TYPE_ANDROID_PHONE = 4;
	static int ORION_CLIENT_TYPE_ANDROID_TABLET = 5;

	/**
	 * get device type
	 * 
	 * @param application
	 * @return phone or tablet client type
	 */
	public static int getType(Application application) {
		DisplayMetrics displayMetrics = PhoneInfoUtils
				.getDisplayMetrics(application);
		if (PhoneInfoUtils.isPhone(displayMetrics)) {
			return ORION_CLIENT_TYPE_ANDROID_PHONE;
		} else {
			return ORION_CLIENT_TYPE_ANDROID_TABLET;
		}
	}

	/**
	 * regist device
	 * 
	 * @param httpClient
	 * @param mDevice
	 * @param useLan
	 * @param application
	 * @return true if the device user was registered successfully
	 * @throws OrionException
	 */
	public static boolean registDevice(final WdHttpClient httpClient, Device mDevice,
                                       boolean useLan, Application application) throws OrionException {
		boolean result = false;
		if (mDevice == null) {
			return result;
		}

		String deviceName = PhoneInfoUtils.getMobileDeviceName(application);
		DisplayMetrics displayMetrics = PhoneInfoUtils
				.getDisplayMetrics(application);
		int type;
		if (PhoneInfoUtils.isPhone(displayMetrics)) {
			type = ORION_CLIENT_TYPE_ANDROID_PHONE;
		} else {
			type = ORION_CLIENT_TYPE_ANDROID_TABLET;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", type + "");
		map.put("type_name", Build.MODEL);
		String packageName;
		try {
			// Prefers the human-readable application label; if that lookup throws, the package
			// name is sent instead so the application field is still filled.
			packageName = application
					.getPackageManager()
					.getApplicationLabel(application.getApplicationInfo())
					.toString();
		} catch (Exception ex) {
			Log.e(tag, "Getting application name " + ex.getMessage());
			packageName = application.getPackageName();
		}
		map.put("application", packageName);
		map.put("name", deviceName);
		// The email field is added only when a non-empty mail address is found; the address is
		// looked up a second time for the put.
		if (!TextUtils.isEmpty(PhoneInfoUtils.getMailAddress(application))) {
			map.put("email", PhoneInfoUtils.getMailAddress(application));
		}

		WdHttpResponse response = null;
		try {
			String url = format( DEVICE_USER, getBaseUrl(mDevice, useLan),
					mDevice.deviceUserId );
			// Credentials travel in the form body here; unlike the GET agents, no appendAuth is
			// applied to the URL.
			map.put("device_user_id", mDevice.deviceUserId);
			map.put( "device_user_auth_code", mDevice.deviceUserAuth );

			// On any exception from the first PUT a second one is made: if the first used the
			// remote address the retry switches to the LAN base URL, otherwise it repeats the same
			// URL. An exception from the retry propagates to the outer handlers.
			try {
				response = httpClient.executePut(url, map);
			} catch (Exception ex) {
				// retry, falling back to the LAN address
				if (!useLan) {
					url = format( DEVICE_USER, getBaseUrl(mDevice, true),
							mDevice.deviceUserId );
				}
				response = httpClient.executePut(url, map);
				if (response == null){
					throw new OrionException(0);
				}
			}

			int statusCode = getAndCheckStatusCode(response,
					orionDeviceExceptionMsgMap);

			// HANDLE ERRORS
			if (!isSuccess(response)) {
				// A non-success status returns false instead of throwing; the finally block still
				// releases the response.
				result = false;
				return result;
			}

			String JSON_STRING = getSimpleString(response);
			if (TextUtils.isEmpty(JSON_STRING)) {
				Log.w(tag, "JSON string is null!");
				throw new OrionException(0);
			}
			if (Log.DEBUG.get()) {
				Log.d(tag, statusCode + " >>> JSON:" + JSON_STRING);
			}

			JSONObject json = JSONObjectInstrumentation.init(JSON_STRING);
			json = json.getJSONObject("device_user");
			String status = json.getString("status");
			// Compared ignoring case, so "Success" also counts; any other status leaves the result
			// false.
			if ("success".equalsIgnoreCase(status)) {
				result = true;
			}
		} catch (IOException ie) {
			// MISC
			throw new OrionException(ie);
		} catch (JSONException jse) {
			// JSON ERROR
			throw new OrionException(jse);
		} catch (OrionException jse) {
			throw jse;
		} catch (Exception e) {
			// MISC
			throw new OrionException(e);
		} finally {
			if (null != response) {
				response.release();
			}
		}

		return result;
	}
}
