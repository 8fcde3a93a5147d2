/*
 * Logs a device user into the device with its stored user id and auth code, then saves the
 * client's current cookies. It returns true only when the reply's login.status reads success. A
 * missing client, or a non-success status that passes the check, gives false. Transport and
 * parsing failures are thrown as OrionException.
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

public class DeviceLoginAgent extends AbstractServerAgent {
	private static final String tag = Log.getTag(DeviceLoginAgent.class);

	private static final String LOGIN = "%s/api/1.0/rest/login?format=${FORMAT}";

	/**
	 * Device login with user id and user auth code
	 * @param httpClient
	 * @param device
	 * @param isLanMode
	 * @return<code>true</code> if success, otherwise will be <code>false</code>
	 * @throws OrionException
	 */
	public static boolean login(WdHttpClient httpClient, Device device, boolean isLanMode) throws OrionException {
		boolean result = false;

		WdHttpResponse response = null;
		try {
			// getBaseUrl and appendAuth run before the null-client check, so they need a non-null
			// device even when no request is sent.
			String url = format(LOGIN, getBaseUrl(device, isLanMode));
			url = appendAuth(url, device.deviceUserId, device.deviceUserAuth);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return result;
			} else {
				response = httpClient.executeGet(url);
				int statusCode = getAndCheckStatusCode(response, orionServerExceptionMsgMap);

				// Success is read from the response itself here, not from the inherited isSuccess
				// helper used by the other agents.
				if (response.isSuccess()) {
					String json = getSimpleString(response);
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						throw new OrionException(statusCode, orionServerExceptionMsgMap);
					}

					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + json);
					}

					if (TextUtils.isEmpty(json)) {
						Log.e(tag, "json string is NULL!", new Exception());
					} else {
						JSONObject jsonObject = new JSONObject(json);
						JSONObject account = jsonObject.getJSONObject("login");
						String status = account.getString("status");

						if ("success".equalsIgnoreCase(status)) {
							result = true;
						}
					}
					
					//save cookie
					httpClient.saveCurrentCookies();
				}
			}

		} catch (OrionException e) {
			throw e;
		}catch(IOException e){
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

		return result;
	}
}
