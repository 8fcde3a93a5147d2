/*
 * Reads and changes device state over the device's REST API: the device user's name, the firmware
 * version, device details from the device and port_test endpoints, remote access, and the list of
 * devices returned by an account URL. Each method builds a URL from a template, sends one request
 * through a WdHttpClient, checks the status, parses the JSON body with org.json and releases the
 * response in finally. Methods taking a Device prefer the client that Device carries and fall back
 * to the argument. The LocalDevice methods write fields into the device passed in and return that
 * same object. Error handling differs by method: some return null, some swallow OrionException and
 * some rethrow it.
 */
package com.selrovik.common.base.orion.device;

import android.text.TextUtils;

import com.selrovik.common.base.localdevice.LocalDevice;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAgent extends AbstractServerAgent{
	private static final String tag = Log.getTag(DeviceAgent.class);
	
	static String DEVICE = "%s/api/1.0/rest/device?format=${FORMAT}";
	static String DEVICE_PORT_TEST = "%s/api/1.0/rest/port_test?format=${FORMAT}";
	static String FW_VERSION = "%s/api/1.0/rest/version?format=${FORMAT}";
	static String DEVICE_TURN_ON_REMOTE_ACCESS = "%s/api/1.0/rest/device?format=${FORMAT}&rest_method=put&remote_access=true";	
	/**
	 * Unlike the other templates, this one takes the auth code directly as a query parameter
	 * instead of adding it through appendAuth.
	 */
	static String LOCAL_USERS_INFO = "%s/api/1.0/rest/device_user/%s?format=${FORMAT}&device_user_auth_code=%s";
	
	
	/** 
	 * Gets the local user name of the device user from the device.
	 * @param httpClient
	 * @param device
	 * @param isLanMode
	 * @return the user name, or <code>null</code> if it could not be read
	 */
	public static String getLocalUserName(WdHttpClient httpClient, Device device, boolean isLanMode) {
		String userName = null;

		WdHttpResponse response = null;
		// The device must be non-null: it is dereferenced here, outside the try, so a null device
		// throws instead of returning null.
		WdHttpClient mWdHttpClient = device.getWdHttpClient();
		// Without both a user id and an auth code, no request is sent and null is returned.
		if (TextUtils.isEmpty(device.deviceUserId) || TextUtils.isEmpty(device.deviceUserAuth)) {
			return userName;
		}
		try {
			String url = format(LOCAL_USERS_INFO, getBaseUrl(device, isLanMode),device.deviceUserId, device.deviceUserAuth);
			if(null==mWdHttpClient){
				mWdHttpClient = httpClient;
			}
			response = mWdHttpClient.executeGet(url);
			int statusCode = getAndCheckStatusCode(response, orionServerExceptionMsgMap);

			if (response.isSuccess()) {
				String json = getSimpleString(response);
				if (TextUtils.isEmpty(json)) {
					Log.w(tag, "JSON string is null!");
					throw new OrionException(statusCode, orionServerExceptionMsgMap);
				}

				if (Log.DEBUG.get()) {
					Log.d(tag, "JSON: " + json);
				}
				JSONObject jsonObject = new JSONObject(json);
				JSONObject map_driver = jsonObject.getJSONObject("device_user");

				userName = map_driver.getString("username");
			}
		} catch (Exception e) {
			Log.e(tag, "getLocalUserName: ",e);
		} finally {
			if (response != null) {
				response.release();
			}
		}
		return userName;
	}
	
	public static boolean turnOnRemoteAccess(WdHttpClient mHttpClient, LocalDevice device)
		throws OrionException {
		boolean result = false;
		WdHttpResponse response = null;
	
		// OrionExceptions from the status check or the empty-body check are caught below and only
		// logged, so those cases return false; IO, JSON and other errors are wrapped and thrown.
		try {
			// The device's host is used directly as the base instead of getBaseUrl, and the
			// rest_method=put query goes with the PUT request.
			String url = format(DEVICE_TURN_ON_REMOTE_ACCESS, device.getHost());
			response = mHttpClient.executePut(url);
			getAndCheckStatusCode(response, orionDeviceExceptionMsgMap);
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
				} else {
					JSONObject jsonObject = new JSONObject(json);
					JSONObject account = jsonObject.getJSONObject("device");
					String status = account.getString("status");
	
					// Only a device.status of "success", in any letter case, yields true.
					if ("success".equalsIgnoreCase(status)) {
						result = true;
					}
	
				}
			}
		} catch (OrionException e) {
			//just ignore it
			Log.e(tag, "Turn on remote access failed, but just ignore it ");
		} catch(IOException e){
			throw new OrionException(e);
		} catch (JSONException e)
        {
            throw new OrionException(e);
        } catch (Exception e)
        {
            throw new OrionException(e);
        } finally {
			if (response != null) {
				response.release();
			}
		}
	
		return result;
	}

	public static List<Device> getDeviceListByEmailAccount(DefaultWdHttpClient mHttpClient, String url) throws OrionException {

		List<Device> deviceList = null;
		WdHttpResponse response = null;

		try {
			response = mHttpClient.executeGet(url);

			// A null response yields null rather than an exception, the same as an interrupt
			// during the loop below.
			if (response == null) {
				return null;
			}
			
			getAndCheckStatusCode(response, orionDeviceExceptionMsgMap);
			if (isSuccess(response)) {
				String json = getSimpleString(response);
				if (TextUtils.isEmpty(json)) {
					Log.w(tag, "xml string is null!");
					throw new OrionException(668);
				}

				JSONObject jsonObject = new JSONObject(json);
				JSONObject jsonAccount = jsonObject.getJSONObject("device_users");
				JSONArray jsonDeviceUserArray = jsonAccount.getJSONArray("device_user");
				// The list is created only after the body parses, so an empty device_user array
				// gives an empty list, while a non-success status that passes the check leaves
				// null.
				deviceList = new ArrayList<Device>();

				for (int i = 0; i < jsonDeviceUserArray.length(); i++) {
					// Checked once per entry so that a cancelled thread stops early; the partial
					// list is dropped and null is returned. isInterrupted leaves the flag set for
					// the caller.
					if (Thread.currentThread().isInterrupted()) {
						return null;
					}

					JSONObject object =jsonDeviceUserArray.getJSONObject(i);
					Device device = new Device();

					device.deviceUserId = object.getString("device_user_id");
					device.deviceUserAuth = object.getString("device_user_auth_code");
	
					JSONObject deviceJson = object.getJSONObject("device");
					device.deviceName = deviceJson.getString("name");
					// replaceFirst removes the first "device" from the sub-domain, so "device123"
					// becomes "123".
					device.orionDeviceId = deviceJson.getString("user_sub_domain").replaceFirst("device", "");
					// The address is rebuilt from its parts: name "nas", id "123" and server
					// domain S give "nas.device123.S".
					device.domainAddress = device.deviceName + ".device"+ device.orionDeviceId + "."+ deviceJson.getString("server_domain");
					device.httpPort = deviceJson.getInt("http_port");
					device.httpsPort = deviceJson.getInt("https_port");
					device.setLocalAddress(deviceJson.getString("local_ip"));
					device.deviceTypeId = deviceJson.getString("type_name");
					try
					{
						// When type is absent or not an int, the field keeps the value new
						// Device() gave it.
						device.orionDeviceTypeID = deviceJson.getInt("type");
					} catch (Exception e)
					{
						//type may be missing, ignore it
					}
					// The creation time is the moment of listing, not a value sent by the server.
					device.createdDate = new Date().getTime();
					device.registed=true;
					deviceList.add(device);
				}

			}
		} catch (OrionException e) {
			throw e;
		} catch(IOException e){
			throw new OrionException(e);
		} catch (Exception e)  {
			throw new OrionException(e);
		}  finally {
			if (response != null){
				response.release();
			}
			
			// The caller's client is closed after every call, whether it succeeded or failed.
			if(null !=mHttpClient){
				mHttpClient.close();
			}
		}

		return deviceList;
	}

	public static LocalDevice getDeviceInfo(WdHttpClient mHttpClient, LocalDevice device)
	throws OrionException {
		// result is the same object as device, so the fields set below change the caller's object
		// and that reference is returned.
		LocalDevice result = device;
		WdHttpResponse response = null;

		// An OrionException from the status check or the empty-body check is logged and swallowed,
		// and the device is returned unchanged.
		try {
			String url = format(DEVICE, device.getHost());
			response = mHttpClient.executeGet(url);
			getAndCheckStatusCode(response, orionDeviceExceptionMsgMap);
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
				} else {
					JSONObject jsonObject = new JSONObject(json);
					JSONObject account = jsonObject.getJSONObject("device");
					boolean remoteAccess = true;
					// A missing remote_access key is read as enabled.
					if(account.has("remote_access")){
						remoteAccess = account.getBoolean("remote_access");
					}
					// device_id and device_type are required. If device_type is missing, the
					// JSONException is wrapped and thrown after orionDeviceId and remoteAccess
					// have already been set.
					device.orionDeviceId = account.getString("device_id");
					device.remoteAccess = remoteAccess;
					device.deviceType =  account.getInt("device_type");
					try {
						if (account.has("communication_status")) {
							// Check device's connectoin state on server
							device.communication_status = account
									.getString("communication_status");
						}
						
					} catch (Exception e) {
						// communication_status is optional, ignore it
					}
				}
			}
		} catch (OrionException e){
			//don't throw the exception, just lower it
			Log.e(tag, "Ignore this orion exception");
		} catch(IOException e){
			throw new OrionException(e);
		} catch (JSONException e)
        {
            throw new OrionException(e);
        } catch (Exception e)
        {
            throw new OrionException(e);
        } finally {
			if (response != null) {
				response.release();
			}
		}

		return result;
	}
	
	/**
	 * Get the firmware version of the specified device
	 * @param httpClient
	 * @param device
	 * @param isLanMode
	 * @return the firmware version, or <code>null</code> if it could not be read
	 */
	public static String getFirmwareVersion(WdHttpClient httpClient, Device device, boolean isLanMode){	
		String version = null;

		WdHttpResponse response = null;
		// As in getLocalUserName, the Device's own client wins, and the device must be non-null
		// because this line runs outside the try.
		WdHttpClient mWdHttpClient = device.getWdHttpClient();
		try {
			String url = null;
			url = format(FW_VERSION, getBaseUrl(device, isLanMode));
			url = appendAuth(url, device.deviceUserId , device.deviceUserAuth);
			
			if(null == mWdHttpClient){
				mWdHttpClient = httpClient;
			}
			response =mWdHttpClient.executeGet(url);
			if (response == null) {
				return null;
			}

			int statusCode = getAndCheckStatusCode(response, orionServerExceptionMsgMap);

			if (response.isSuccess()) {
				String json = getSimpleString(response);
				if (TextUtils.isEmpty(json)) {
					Log.w(tag, "JSON string is null!");
					throw new OrionException(statusCode, orionServerExceptionMsgMap);
				}
				if (Log.DEBUG.get()) {
					Log.d(tag, "JSON: " + json);
				}
				JSONObject jsonObject = new JSONObject(json);
				JSONObject map_driver = jsonObject.getJSONObject("version");

				version = map_driver.getString("firmware");
			}

		}  catch (Exception e) {
			// Every error ends here and is logged at debug level, so version stays null.
			Log.d(tag, "Filed to get FW Version "+e.getMessage());
		} finally {
			if (response != null) {
				response.release();
			}
		}
		return version;
	}

	public static LocalDevice getDeviceInfoFromPortTest(WdHttpClient httpClient, LocalDevice device)
	throws OrionException {
		LocalDevice result = device;
		WdHttpResponse response = null;

		try {
			// A missing client is replaced by a new DefaultWdHttpClient that is held only in this
			// local parameter.
			if (null == httpClient) {
				httpClient = new DefaultWdHttpClient(30000,30000);
			}

			String url = format(DEVICE_PORT_TEST, device.getHost());
			response = httpClient.executeGet(url);
			getAndCheckStatusCode(response, orionDeviceExceptionMsgMap);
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
				} else {
					JSONObject account;
					// The id is read from port_test first. If that key or deviceid is missing, it
					// is read from porttest. If both fail, the error is only logged and
					// orionDeviceId keeps its old value.
					try {
						JSONObject jsonObject = new JSONObject(json);
						account = jsonObject.getJSONObject("port_test");
						device.orionDeviceId = account.getString("deviceid");
					} catch (JSONException e) {//fall back to the "porttest" key
						try{
							JSONObject jsonObject = new JSONObject(json);
							account = jsonObject.getJSONObject("porttest");
							device.orionDeviceId = account.getString("deviceid");
						} catch(JSONException e1) {
							Log.e(tag, e1.getMessage(), e1);
						}
					}
				}
			}
		} catch (OrionException e) {
			throw e;
		} catch(IOException e){
			throw new OrionException(e);
		} catch (Exception e) {
			throw new OrionException(e);
		} finally {
			if (response != null) {
				response.release();
			}
		}

		// Returns the same LocalDevice that was passed in, with orionDeviceId updated only when a
		// key was found.
		return result;
	}

}
