/*
 * Lists the directories and files recorded in a device's metadb under a given path, using the 1.0
 * REST API. getMetadbInfo builds the URL from the base address, encoded path and device
 * credentials, then runs a GET and checks the status. It parses metadb_info into WdFile entries
 * and returns them with the server's generated_time in a MetadbInfoResultSet. Errors surface as
 * OrionException, and the response is released in the finally block.
 */
package com.selrovik.common.base.orion.device;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.MetadbInfoResultSet;
import com.selrovik.common.base.orion.model.WdFile;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 1.0
 */
public class MetadbInfoAgent extends AbstractServerAgent {

	private static final String tag = Log.getTag(MetadbInfoAgent.class);

	static String METADB_INFO = "%s/api/1.0/rest/metadb_info%s?format=${FORMAT}";

	public static MetadbInfoResultSet getMetadbInfo(WdHttpClient mHttpClient, boolean isLan, Device device, String fullPath)
			throws OrionException {
		MetadbInfoResultSet result = null;
		// A null device or an empty path returns null before any request is made.
		if (device == null || TextUtils.isEmpty(fullPath)) {
			return null;
		}
		WdHttpResponse response = null;
		List<WdFile> wdFileList = new ArrayList<WdFile>();
		try {
			String url = format(METADB_INFO, getBaseUrl(device, isLan), encodePath(fullPath));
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

			final JSONObject metadb_info_object = JSONObjectInstrumentation.init(string).getJSONObject("metadb_info");
			long generatedTime = metadb_info_object.getLong("generated_time");
			JSONArray dirs = metadb_info_object.getJSONArray("dirs");
			// Directories are added before files, so the list holds every dirs entry first, in
			// server order. Each full path joins path and name with a slash: path /shares/a and
			// name b give /shares/a/b.
			for (int i = 0; i < dirs.length(); i++) {
				JSONObject dirObject = dirs.getJSONObject(i);
				String pathStr = dirObject.getString("path");
				String nameStr = dirObject.getString("name");
				WdFile wdFile = new WdFile();
				// Folder entries get only name, full path and deleted flag; size and modified date
				// are not set for them.
				wdFile.isFolder = true;
				wdFile.fullPath = pathStr + "/" + nameStr;
				wdFile.name = nameStr;
				wdFile.deleted = dirObject.getBoolean("deleted");
				wdFileList.add(wdFile);
			}

			// The files array and each listed field are required. A missing key throws
			// JSONException and fails the call rather than skipping that entry.
			JSONArray files = metadb_info_object.getJSONArray("files");
			for (int i = 0; i < files.length(); i++) {
				JSONObject fileObject = files.getJSONObject(i);
				String pathStr = fileObject.getString("path");
				String nameStr = fileObject.getString("name");
				WdFile wdFile = new WdFile();
				wdFile.isFolder = false;
				wdFile.fullPath = pathStr + "/" + nameStr;
				wdFile.name = nameStr;
				wdFile.size = fileObject.getLong("size");
				wdFile.modifiedDate = fileObject.getLong("modified");
				wdFile.deleted = fileObject.getBoolean("deleted");
				wdFileList.add(wdFile);
			}

			// result is assigned only here, so apart from the early return the method either
			// returns a result or throws.
			result = new MetadbInfoResultSet(wdFileList, generatedTime);

		} catch (OrionException oe) {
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
