/*
 * Deletes the device user stored in a Device by sending an HTTP DELETE to the device's device_user
 * endpoint, authenticated with that user's id and auth code. The reply's device_user.status
 * decides the boolean result. Transport, parsing and other failures reach the caller as
 * OrionException, and the response is released on every path.
 */
package com.selrovik.common.base.orion.device;

import android.text.TextUtils;

import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteDeviceUserAgent extends AbstractServerAgent {
	private static final String tag = Log
	.getTag(DeleteDeviceUserAgent.class);
	static String DEVICE_USER="%s/api/1.0/rest/device_user/%s?format=${FORMAT}";

	/**
	 * Delete a device user on the device
	 * 
	 * @param httpClient
	 * @param device
	 * @param isLanMode
	 * @return <code>true</code> if the device reports success
	 * @throws OrionException
	 */
	public static boolean deleteDeviceUser(WdHttpClient httpClient, Device device,
			boolean isLanMode) throws OrionException {
		// False is also the answer for the early exits below, where no request is sent at all.
		boolean result = false;
		if (device == null){
			return result;
		}		
		//sanity check - nothing to delete without a domain address
		if(device.domainAddress==null || device.domainAddress.equals("") ){
			return result;
		}

		WdHttpResponse response = null;
		try {
			// The base URL and the device user id fill the template's two %s slots in that order,
			// so the id in the path selects the user to delete.
			String url = format(DEVICE_USER, getBaseUrl(device, isLanMode),device.deviceUserId);
			url = appendAuth(url, device.deviceUserId,  device.deviceUserAuth);
			response = httpClient.executeDelete(url);
			// A null response is turned into OrionException(0) rather than being reported as
			// false.
			if (response == null) {
				throw new OrionException(0);
			}

			int statusCode = getAndCheckStatusCode(response, orionDeviceExceptionMsgMap);

			// A non-success response that gets past the status check leaves result false instead
			// of throwing.
			if (isSuccess(response)) {
				String json = getSimpleString(response);
				if (TextUtils.isEmpty(json)) {
					Log.w(tag, "JSON string is null!");
					throw new OrionException(0);
				}
				
				if (Log.DEBUG.get()) {
					Log.d(tag, statusCode + " >>> JSON:" + json);
				}

				JSONObject jsonObject = new JSONObject(json);
				
				JSONObject account = jsonObject.getJSONObject("device_user");
				String status = account.getString("status");

				if ("success".equalsIgnoreCase(status)) {
					result  = true;
				}
			}

		} catch (IOException e) {
			throw new OrionException(e);
		} catch (JSONException e) {
			throw new OrionException(e);
		} catch (OrionException e) {
			throw e;
		} catch (Exception e) {
			throw new OrionException(e);
		} finally {
			if (response != null) {
				response.release();
			}
		}

		return result;
	}
}
