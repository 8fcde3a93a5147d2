/*
 * Downloads the device type list from the server as a JSON array and turns each entry into a
 * DeviceType, keeping only those whose technology_type is "orion" and whose orion_device_type_id
 * is not "10". A required field missing from any orion entry aborts the whole call with
 * OrionException. The response is released once it has been obtained.
 */
package com.selrovik.common.base.orion.server;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**  
 * get all the available devices in the supported list of current device vendor
 *
 */
public class DeviceTypeListAgent extends AbstractServerAgent {

	private static final String tag = Log.getTag(DeviceTypeListAgent.class);
	private static String URL_DEVICE_LIST = "https://%s/deviceList?format=${FORMAT}&local=en";

	public static ArrayList<DeviceType> getDeviceTypeList(WdHttpClient mHttpClient, String serverAddress, String keycode)
			throws OrionException {

		String url = format(URL_DEVICE_LIST, serverAddress);
		// keycode is appended as given after "&", with no encoding here.
		url+="&"+keycode;
		Log.i(tag, "getDeviceTypeList url: " + url);

		ArrayList<DeviceType> deviceTypes = null;

		WdHttpResponse response = null;
		try {
			response = mHttpClient.executeGet(url);
			int httpResponseCode = getAndCheckStatusCode(response, null);
			if (!isSuccess(response)) {
				throw new OrionException(httpResponseCode);
			}

			String string = getSimpleString(response);
			if (Log.DEBUG.get()) {
				Log.d(tag, "string: " + string);
			}

			deviceTypes = new ArrayList<DeviceType>();
			// The body must be a top-level JSON array; an object reply fails parsing and becomes
			// OrionException.
			JSONArray drivers = JSONArrayInstrumentation.init(string);

			for (int i = 0; i < drivers.length(); i++) {
				JSONObject driver = drivers.getJSONObject(i);
				// technology_type and technology_version are required on every entry, orion or
				// not, because getString throws when either is missing.
				String type = driver.getString("technology_type");
				String version = driver.getString("technology_version");

				if (StringUtils.isEquals("orion", type)) {
					Log.d(tag, type + "< -- >" + version);

					DeviceType devicetype = new DeviceType();
					String name = driver.getString("device_name");
					devicetype.typeName = name;
					devicetype.technologyType = driver
							.getString("technology_type");
					devicetype.technologyVersion = driver
							.getString("technology_version");
					// helpLink is HELP_LINK_PRE followed directly by the help_link value.
					devicetype.helpLink = (HELP_LINK_PRE + driver.getString("help_link"));
					devicetype.tips = driver.getString("tip");

					// The icon path is the tn128s4 value of the nested icon_link object.
					JSONObject iconLinkJson = driver.getJSONObject("icon_link");
					devicetype.iconPath = iconLinkJson
							.getString("tn128s4");

					devicetype.orionDeviceTypeId = driver
							.getString("orion_device_type_id");
					
					// Entries with type id "10" are parsed up to this point first, so a missing
					// field there still fails the call, but they are never added.
					if ( ! StringUtils.isEquals("10", devicetype.orionDeviceTypeId)) { //skip device type 10
						// optString gives an empty string when model_number is missing, unlike the
						// getString fields, which fail the call.
						devicetype.orionDlnaName = driver
								.optString("model_number");
						devicetype.releaseStatus = driver
								.getString("release_status");
						
						deviceTypes.add(devicetype);
					}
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

		return deviceTypes;
	}
	
	/**
	 * Prefix placed before every help_link value in getDeviceTypeList.
	 */
	public static final String HELP_LINK_PRE = "https://%s/";

}
