/*
 * Fetches a metadb summary for a path on a device over the 1.0 REST API and returns its file count
 * and total size. The first %s takes the base URL and the second the encoded path, and the device
 * credentials are appended before the GET. Non-success statuses, empty bodies and parse errors are
 * raised as OrionException, and the response is released in the finally block.
 */
package com.selrovik.common.base.orion.device;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.MetaDBSummaryResultSet;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaDBSummaryAgent extends AbstractServerAgent {
	private static final String tag = Log.getTag(MetaDBSummaryAgent.class);

	static String METADB_SUMMARY = "%s/api/1.0/rest/metadb_summary%s?format=${FORMAT}";

	public static MetaDBSummaryResultSet getMetaDBSummary(WdHttpClient httpClient, Device device, boolean isLan,
														  String fullPath) throws OrionException {

		MetaDBSummaryResultSet result = null;

		// Returns null when the device or client is missing, and also when executeGet gives back
		// no response.
		if (device == null || httpClient == null) {
			return null;
		}
		result = new MetaDBSummaryResultSet();

		WdHttpResponse response = null;
		try {

			String url = format(METADB_SUMMARY, getBaseUrl(device, isLan), encodePath(fullPath));

			url = appendAuth(url, device.deviceUserId, device.deviceUserAuth);

			response = httpClient.executeGet(url);

			if (response == null) {
				return null;
			}

			int statusCode = getAndCheckStatusCode(response, orionDeviceExceptionMsgMap);
			if (!isSuccess(response)) {
				throw new OrionException(statusCode);
			}

			String string = getSimpleString(response);
			if (TextUtils.isEmpty(string)) {
				Log.w(tag, "JSON string is null!");
				throw new OrionException(0);
			}

			if (Log.DEBUG.get()) {
				Log.d(tag, "JSON: " + string);
			}

			final JSONObject metaDBSummaryObject = JSONObjectInstrumentation.init(string)
					.getJSONObject("metadb_summary");

			// file_count and size are read in separate blocks, so a missing or non-numeric field
			// becomes 0 with a warning while the other is still read. Only a missing
			// metadb_summary object fails the call.
			try {

				result.fileCount = metaDBSummaryObject.getInt("file_count");

			} catch (Exception e) {

				result.fileCount = 0;
				Log.w(tag, "get metadb_summeary file_count exception --> " + e.getMessage());
			}

			try {

				result.size = metaDBSummaryObject.getLong("size");

			} catch (Exception e) {

				result.size = 0;
				Log.w(tag, "get metadb_summeary size exception --> " + e.getMessage());
			}

		} catch (OrionException oe) {
			// Kept unwrapped so the status code from the check above survives.
			throw oe;

		} catch (IOException ioe) {
			throw new OrionException(ioe);

		} catch (JSONException je) {
			throw new OrionException(je);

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
