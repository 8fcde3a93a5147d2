/*
 * Fetches the status of a device's miocrawler service over HTTP and maps the reply into a
 * MiocrawlerStatus. The single static method builds the URL from the device's base address plus
 * credentials, issues a GET, and turns a non-success status or an empty body into an
 * OrionException. It then reads four fields from the nested miocrawler_status object, each with
 * its own fallback. The response is released in finally on every exit path.
 */
package com.selrovik.common.base.orion.device;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.MiocrawlerStatus;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MiocrawlerStatusAgent extends AbstractServerAgent {
	private static final String tag =  Log.getTag(MiocrawlerStatusAgent.class);

    /**
     * The %s is filled with the base URL returned by getBaseUrl for the chosen LAN or remote
     * route.
     */
    static String MIOCRAWLER_STATUS = "%s/api/1.0/rest/miocrawler_status?format=${FORMAT}";

	/**
	 * Get miocrawler_status
	 * 
	 * @param mHttpClient
	 *            http client
	 * @return MiocrawlerStatus - the status, or null if the device is not reachable
	 * @throws OrionException
	 */
	public static MiocrawlerStatus getMiocrawlerStatus( WdHttpClient mHttpClient, boolean isLan,
			Device mDevice) throws OrionException {
		MiocrawlerStatus miocrawlerStatus = null;
		// Returns null without any request when there is no device, or when a remote (non-LAN)
		// call is asked for but the device has no domain address.
		if (mDevice == null
				|| (!isLan && StringUtils.isEmpty(mDevice.domainAddress))) {
			return miocrawlerStatus;
		}

		miocrawlerStatus = new MiocrawlerStatus();

		WdHttpResponse response = null;
		try {
			// GET THE JSON FOR miocrawler status
			String url = format( MIOCRAWLER_STATUS, getBaseUrl(mDevice, isLan));
			url = appendAuth(url, mDevice.deviceUserId, mDevice.deviceUserAuth);
			response = mHttpClient.executeGet(url);

			int statusCode = getAndCheckStatusCode(response,
					orionDeviceExceptionMsgMap);

			// HANDLE ERRORS
			if (!isSuccess(response)) {
				throw new OrionException(statusCode);
			}

			String jsonString = getSimpleString(response);
			Log.d(tag, "Got miocrawler status successful!  200 = "
					+ jsonString);
			if (TextUtils.isEmpty(jsonString)) {
				Log.w(tag, "JSON string is null!");
				// An empty body is treated as an error with code 0 rather than producing a status
				// with default fields.
				throw new OrionException(0);
			}


			JSONObject json = JSONObjectInstrumentation.init(jsonString);
			JSONObject mcObj = json
					.getJSONObject("miocrawler_status");

			// Each field is read in its own try, so a missing or mistyped key only resets that
			// field (mdate to 0, strings to null) and the rest still load; only a missing
			// miocrawler_status object aborts the call, as a JSONException.
			try {
				miocrawlerStatus.mdate = mcObj.getInt("mdate");
			} catch (Exception ex) {
				miocrawlerStatus.mdate = 0;
				Log.w(tag, "get miocrawler_status mdate exception --> "
						+ ex.getMessage());
			}

			try {
				miocrawlerStatus.desc = mcObj.getString("desc");
			} catch (Exception ex) {
				miocrawlerStatus.desc = null;
				Log.w(tag, "get miocrawler_status desc exception --> "
						+ ex.getMessage());
			}

			try {
				miocrawlerStatus.etype = mcObj.getString("etype");
			} catch (Exception ex) {
				miocrawlerStatus.etype = null;
				Log.w(tag, "get miocrawler_status etype exception --> "
						+ ex.getMessage());
			}

			try {
				miocrawlerStatus.version = mcObj.getString("mc_version");
			} catch (Exception ex) {
				miocrawlerStatus.version = null;
				Log.w(tag, "get miocrawler_status mc_version exception --> "
						+ ex.getMessage());
			}

		} catch (IOException ie) {
			// MISC
			throw new OrionException(ie);
		} catch (JSONException je) {
			// JSON ERROR
			throw new OrionException(je);
		} catch (OrionException ce) {
			// Rethrown unchanged so the status-code exceptions raised above are not rewrapped by
			// the generic Exception handler below.
			throw ce;
		} catch (Exception e) {
			// MISC
			throw new OrionException(e);
		} finally {
			if (null != response) {
				response.release();
			}
		}
		return miocrawlerStatus;
	}
}
