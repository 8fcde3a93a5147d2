/*
 * Creates a device user on a device reached over https at its local address, and restarts the
 * device's connection manager with remote access on, using the given credentials. Both methods
 * send one request through the caller's WdHttpClient, check the status and release the response in
 * finally; a null client is only logged. createDeviceUserAccount writes the new user's id, auth
 * code and dac into the Device it was given and returns it. restartDeviceConnectionManager only
 * checks that the reply body is non-empty.
 */
package com.selrovik.common.base.orion.device;

import android.app.Application;
import android.text.TextUtils;

import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCreateUserAgent extends AbstractServerAgent {
	private static final String tag = Log.getTag(SharesAgent.class);
	
	static String DEVICE_USER_CREATE ="%s/api/1.0/rest/device_user/?format=${FORMAT}&rest_method=%s";
	static String DEVICE_CM_RESTART ="%s/api/1.0/rest/device/?rest_method=%s&remote_access=true&auth_username=%s&auth_password=%s";
	
	public static Device createDeviceUserAccount(WdHttpClient mHttpClient, Device device, Application app, String user, String password) throws OrionException {
		WdHttpResponse response = null;
		try {
			// The local address is always reached over https, and the rest_method=POST query
			// parameter goes with the POST request.
			String localURL = "https://"+device.getLocalAddress(true);
			String url = format(DEVICE_USER_CREATE,localURL, "POST");

			if (mHttpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				// With no client, the method returns null instead of the device.
				device = null;
			} else {
				response = mHttpClient.executePost(url);
				int statusCode = DeviceCreateUserAgent.getAndCheckStatusCode(response, orionDeviceExceptionMsgMap);
				if (isSuccess(response)) {
					String json = getSimpleString(response);
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						throw new OrionException(668);
					}

					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + json);
					}
					if (TextUtils.isEmpty(json)) {
						Log.e(tag, "json string is NULL!", new Exception());
					}else{
						JSONObject jsonObject = new JSONObject(json);
						JSONObject object = jsonObject.getJSONObject("device_user");
						device.deviceUserId = object.getString("device_user_id");
						// The auth code is read from device_user_auth here, while device listings
						// read device_user_auth_code.
						device.deviceUserAuth = object.getString("device_user_auth");
						device.dac = object.getString("dac");
						device.createdDate = new Date().getTime();
					}
				} else {
					// Only status 500 is thrown. Any other non-success status returns the device
					// without new credentials.
					switch (statusCode) {
					case 500:
						throw new OrionException(statusCode);
					}
				}
			}

		} catch (OrionException e) {
			throw e;
		} catch(IOException e){
			throw new OrionException(e);
		}  catch (JSONException e) {
			throw new OrionException(e);
		} catch (Exception e) {
			throw new OrionException(e);
		} finally {
			if (response != null) {
				response.release();
			}
		}

		return device;
	}
	
	public static void restartDeviceConnectionManager(WdHttpClient mHttpClient, Device device, Application app, String user, String password) throws OrionException {
		WdHttpResponse response = null;
		try {
			String localURL = "https://"+device.getLocalAddress(true);
			// The slots take, in order, the local base URL, the method name put, and then user and
			// password as auth_username and auth_password.
			String url = format(DEVICE_CM_RESTART,localURL, "put", user, password);

			if (mHttpClient == null) {
				// the url carries credentials, so it is not logged
				Log.w(tag, "httpClient is NULL!!!");
			} else {
				response = mHttpClient.executePut(url);
				int statusCode = DeviceCreateUserAgent.getAndCheckStatusCode(response, orionDeviceExceptionMsgMap);
				if (isSuccess(response)) {
					String json = getSimpleString(response);
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						throw new OrionException(668);
					}

					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + json);
					}

				} else {
					// Only status 400 is thrown. Other non-success statuses end silently, as does
					// a missing client.
					switch (statusCode) {
					case 400:
						throw new OrionException(statusCode);
					}
				}
			}

		} catch (OrionException e) {
			throw e;
		} catch(IOException e){
			throw new OrionException(e);
		}  catch (Exception e) {
			throw new OrionException(e);
		} finally {
			if (response != null) {
				response.release();
			}
		}

	}
}
