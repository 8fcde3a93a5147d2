/*
 * Fetches the share list of a device over HTTP GET, using the device's user id and auth code, and
 * returns the non-empty share names in reply order. isLan chooses the base URL. HTTP failures and
 * parse errors become OrionException, and the response is released whenever one was obtained.
 */
package com.selrovik.common.base.orion.server;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * get the share names of the connected device, via http GET
 *
 */
public class DeviceDrivesList extends AbstractServerAgent {
	private static final String tag = Log.getTag(DeviceDrivesList.class);
	static String DRIVES_URL = "%s/api/1.0/rest/shares/?format=${FORMAT}&show_all=false&device_user_id=%s&device_user_auth_code=%s";
	public static ArrayList<String> getDeviceDrives(WdHttpClient mHttpClient,
			Device device, boolean isLan)
			throws OrionException {

		// device must be non-null, since its fields are read before the request is sent.
		String url = format(DRIVES_URL, getBaseUrl(device, isLan), device.deviceUserId,device.deviceUserAuth);
		
		ArrayList<String> drivers = null;
		WdHttpResponse response = null;
		try {
			response = mHttpClient.executeGet(url);
			// With no message map, a failing status yields an OrionException that carries only the
			// code.
			int httpResponseCode = getAndCheckStatusCode(response, null);
			if (!isSuccess(response)) {
				throw new OrionException(httpResponseCode);
			}

			String string = getSimpleString(response);
			if (Log.DEBUG.get()) {
				Log.d(tag, "string: " + string);
			}

			// The list is created only after a successful status, so a normal return is never null
			// and an empty share array gives an empty list.
			drivers = new ArrayList<String>();
			JSONObject root = JSONObjectInstrumentation.init(string);
			JSONObject shares = root.getJSONObject("shares");
			JSONArray jsonArray = shares.getJSONArray("share");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// getString throws when share_name is missing, which aborts the whole call; empty
				// names are skipped instead.
				String driver = jsonObject.getString("share_name");
				if (driver != null && driver.length() > 0) {
					drivers.add(driver);
				}
			}
		} catch (OrionException e) {
			throw e;
		} catch (IOException e) {
			throw new OrionException(e);
		} catch (Exception e) {
			throw new OrionException(e);
		} finally {
			if (response != null) {
				response.release();
			}
		}

		return drivers;
	}		

}
