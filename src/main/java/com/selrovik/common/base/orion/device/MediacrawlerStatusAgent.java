/*
 * Fetches a device's media crawler status over the 2.1 REST API and totals its photo counts.
 * getPhotocrawlerCount calls getMediacrawlerStatus, which builds the URL from the device's base
 * address and user credentials, runs a GET and checks the status. It then parses the
 * mediacrawler_status JSON into one MediacrawlerStatus per volume, each with its category list,
 * and the counting method sums over those. Request, body and parse failures surface as
 * OrionException.
 */
package com.selrovik.common.base.orion.device;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.MediacrawlerStatus;
import com.selrovik.common.base.orion.model.category;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 2.1
 */
public class MediacrawlerStatusAgent extends AbstractServerAgent {
	private static final String tag = Log.getTag(MediacrawlerStatusAgent.class);

	/**
	 * The %s receives the base URL that getBaseUrl returns for the device and the LAN flag.
	 */
	static String MEDIACRAWLER_STATUS = "%s/api/2.1/rest/mediacrawler_status?format=${FORMAT}";

	/**
	 * Returns a two-element list: index 0 is the summed transcoded count and index 1 the summed
	 * total. For example, photos categories reporting 3 of 10 and 5 of 20 on two volumes give [8,
	 * 30]. Categories of any other type are skipped, and with no photos category the result is [0,
	 * 0].
	 */
	public static List<Integer> getPhotocrawlerCount(WdHttpClient mHttpClient, boolean isLan, Device device)
			throws OrionException {
		List<MediacrawlerStatus> _mcslst = getMediacrawlerStatus(mHttpClient, isLan, device);
		List<Integer> resultlst = new ArrayList<Integer>();
		int transcoded_count = 0;
		int total = 0;
		for (MediacrawlerStatus _mcs : _mcslst) {
			for (category _cg : _mcs.categoryList) {
				if (_cg.category_type.equals("photos")) {
					transcoded_count += _cg.transcoded_count;
					total += _cg.total;
				}
			}
		}
		resultlst.add(transcoded_count);
		resultlst.add(total);
		return resultlst;
	}

	private static List<MediacrawlerStatus> getMediacrawlerStatus(WdHttpClient mHttpClient, boolean isLan, Device device)
			throws OrionException {
		List<MediacrawlerStatus> mediacrawlerStatusList = null;

		// Returns null rather than an empty list when there is no device, or when a non-LAN call
		// has no domain address to reach the device through.
		if (device == null) {
			return null;
		}

		if (!isLan && StringUtils.isEmpty(device.domainAddress)) {
			return null;
		}

		mediacrawlerStatusList = new ArrayList<MediacrawlerStatus>();

		WdHttpResponse response = null;
		try {
			String url = format(MEDIACRAWLER_STATUS, getBaseUrl(device, isLan));

			url = appendAuth(url, device.deviceUserId, device.deviceUserAuth);
			response = mHttpClient.executeGet(url);

			int statusCode = getAndCheckStatusCode(response, orionDeviceExceptionMsgMap);
			if (!isSuccess(response)) {
				throw new OrionException(statusCode);
			}

			String string = getSimpleString(response);
			if (TextUtils.isEmpty(string)) {
				Log.w(tag, "JSON string is null!");
				throw new OrionException(0);
			}

			String jstr = string;
			JSONObject mediacrawler_status_object = null;
			try {
				// A failure on the retry below is not caught here, so it reaches the outer
				// handlers and becomes an OrionException.
				mediacrawler_status_object = JSONObjectInstrumentation.init(jstr).getJSONObject("mediacrawler_status");
			} catch (Exception e) {
				// retry with a closing brace appended, for truncated responses
				jstr = string + "}";
				mediacrawler_status_object = JSONObjectInstrumentation.init(jstr).getJSONObject("mediacrawler_status");
			}

			// Every volume needs volume_id, volume_state and a categories.category array, and
			// every category needs all five numeric and text fields. Any missing key throws
			// JSONException and fails the whole call instead of skipping the entry.
			JSONObject volume_object = mediacrawler_status_object.getJSONObject("volumes");
			JSONArray volume_Array = volume_object.getJSONArray("volume");

			for (int i = 0; i < volume_Array.length(); i++) {
				MediacrawlerStatus _ms = new MediacrawlerStatus();
				JSONObject _volume = volume_Array.getJSONObject(i);
				// volume_id
				_ms.volume_id = _volume.getString("volume_id");
				// state
				_ms.volume_state = _volume.getString("volume_state");

				JSONObject categories_object = _volume.getJSONObject("categories");
				JSONArray category_Array = categories_object.getJSONArray("category");
				for (int j = 0; j < category_Array.length(); j++) {
					JSONObject category_object = category_Array.getJSONObject(j);
					category _cg = new category();
					// category_type
					_cg.category_type = category_object.getString("category_type");
					// mdate
					_cg.mdate = category_object.getLong("mdate");
					// extracted_count
					_cg.extracted_count = category_object.getInt("extracted_count");
					// transcoded_count
					_cg.transcoded_count = category_object.getInt("transcoded_count");
					// total
					_cg.total = category_object.getInt("total");
					_ms.categoryList.add(_cg);
				}

				mediacrawlerStatusList.add(_ms);
			}

		} catch (IOException ioe) {
			throw new OrionException(ioe);
		} catch (JSONException je) {
			throw new OrionException(je);
		} catch (OrionException oe) {
			// Rethrown unchanged so the status code raised above is not wrapped by the generic
			// handler below.
			throw oe;
		} catch (Exception e) {
			throw new OrionException(e);
		} finally {
			if (response != null) {
				response.release();
			}
		}
		return mediacrawlerStatusList;
	}
}
