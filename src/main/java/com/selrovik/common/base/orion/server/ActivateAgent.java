/*
 * Sends an activation request for a code to the server and, when the JSON reply reports success,
 * fills a Device with the returned ids, credentials, ports and addresses. activate formats the
 * URL, checks the HTTP status, parses the reply and releases any response it obtained.
 * getBaseDomainFromServerAddress supplies the last two labels of the server address for the
 * device's domain address.
 */
package com.selrovik.common.base.orion.server;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * to connect to the server and to activate, will return the device information
 *
 */
public class ActivateAgent extends AbstractServerAgent {
	private static final String tag = Log.getTag(ActivateAgent.class);
	
	/**
	 * format fills the first %s with the server address and the second with the activation code.
	 */
	static String ACTIVATE = "https://%s/api/1.0/rest/device_user_activation/%s?format=${FORMAT}";

	/**
	 * Returns null at once for a null client. When status is not "success", the passed device
	 * comes back unchanged, which is null if none was passed. Failures of any kind surface as
	 * OrionException.
	 */
	public static Device activate(WdHttpClient mHttpClient,
			String serverAddress, String dac, Device device) throws OrionException {
		if (mHttpClient == null) {
			return null;
		}

		String url = format(ACTIVATE, serverAddress, dac);

		WdHttpResponse response = null;
		try {
			response = mHttpClient.executeGet(url);

			int httpResponseCode = getAndCheckStatusCode(response, orionServerExceptionMsgMap);
			if (!isSuccess(response)) {
				throw new OrionException(httpResponseCode, orionServerExceptionMsgMap);
			}

			String string = getSimpleString(response);
			// the response carries the device user credentials, so only its size is logged
			Log.d(tag, "string length = " + (string == null ? 0 : string.length()));

			JSONObject objRoot = JSONObjectInstrumentation.init(string);
			JSONObject jsonActivate = objRoot.getJSONObject("device_user_activation");
			String status = jsonActivate.getString("status");
			if ("success".equalsIgnoreCase(status)) {
				String domain = jsonActivate.getString("device_subdomain");
				// The device name is the first label of the subdomain, so "box1.dev" gives "box1".
				// A subdomain with no dot makes indexOf return -1 and substring throw, which the
				// last catch wraps as OrionException.
				int index = domain.indexOf('.');
				String name = domain.substring(0, index);
				
				if (device == null) {
					device = new Device();
				}
				
				device.orionDeviceId = jsonActivate.getString("device_id");
				device.deviceUserId = jsonActivate.getString("device_user_id");
				device.deviceUserAuth = jsonActivate.getString("device_user_auth");

				// optInt yields 0 when the key is missing, so a zero keeps the device's current
				// port.
				int httpsPort = jsonActivate.optInt("https_port");
				if (0 != httpsPort) {
					device.httpsPort = httpsPort;
				}
				
				int lHttpsPort = jsonActivate.optInt("local_https_port");
				if (0 != lHttpsPort) {
					device.localHttpsPort = lHttpsPort;
				}				
				
				// Example: subdomain "box1.dev" with server address "api.service.net" gives
				// "box1.dev.service.net".
				device.domainAddress = (domain + "." + getBaseDomainFromServerAddress(serverAddress));
				device.deviceName = name;
				device.createdDate = (new Date().getTime());
				
				//keep the server address on the device
				device.serverAddress = serverAddress;
			}
		} catch (OrionException e) {
			// Rethrown as is, so the status code and message map from the check above are kept;
			// the other catches wrap their cause.
			throw e;
		} catch (IOException e) {
			throw new OrionException(e);
		} catch (JSONException e) {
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

	/**
	 * Joins the last two dot-separated parts, so "api.service.net" gives "service.net"; null input
	 * or fewer than two parts gives null.
	 */
	private static String getBaseDomainFromServerAddress(String serverAddress) {
		String base = null;

		if (serverAddress != null) {
			String[] parts = StringUtils.split(serverAddress, ".");
			int length = parts.length;

			if (length >= 2) {
				base = parts[length - 2] + "." + parts[length - 1];
			}
		}

		return base;
	}
	
}
