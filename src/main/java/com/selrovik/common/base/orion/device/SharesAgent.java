/*
 * Reads the shares of a device from its REST shares endpoint and turns them into WdFile folder
 * entries or share path strings. getShares lists shares under an encoded root path.
 * getAllowedShares and getFilteredSharesList both fetch every share with show_all=true and keep
 * the public ones plus the private ones whose share_access lists the given username, the latter
 * also requiring rw access. Each method builds and authorizes the URL, GETs it, turns a
 * non-success status or empty body into OrionException, parses, and releases the response in
 * finally. filterInternalFolders post-processes the filtered list by dropping two internal shares
 * and stripping the leading slash.
 */
package com.selrovik.common.base.orion.device;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.WdFile;
import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the GET shares
 */
public class SharesAgent extends AbstractServerAgent {



    /**
     * The second %s takes the encoded root path, appended directly after shares with no separator
     * added here.
     */
    static String SHARES = "%s/api/1.0/rest/shares%s?format=${FORMAT}&show_all=false";
	/**
	 * Takes only the base URL; both permission-based methods use it to get the complete share
	 * list.
	 */
	static String ALL_SHARES = "%s/api/1.0/rest/shares/?format=${FORMAT}&show_all=true";

	private static final String tag =  Log.getTag(SharesAgent.class);

	/**
	 * Get shares folder for the device
	 * 
	 * @param mHttpClient
	 *            http client
	 * @return ArrayList of share folders, or null if device or path is missing
	 * @throws OrionException
	 */
	@SuppressWarnings("deprecation")
	public static ArrayList<WdFile> getShares(WdHttpClient mHttpClient, Device mDevice,
			boolean useLAN, String rootPath) throws OrionException {

		ArrayList<WdFile> lstWdFile = null;
		
		// A null device or empty root path returns null, which differs from the empty list
		// returned when the device reports no shares.
		if ( mDevice == null || TextUtils.isEmpty(rootPath) ) {
			return lstWdFile;
		}

		WdHttpResponse response = null;
		lstWdFile = new ArrayList<>();

		try {
			// GET THE JSON FOR shares
			String path = encodePath( rootPath );
			String url = format( SHARES, getBaseUrl(mDevice, useLAN), path );
			url = appendAuth( url, mDevice.deviceUserId, mDevice.deviceUserAuth );
			response = mHttpClient.executeGet(url);
			int statusCode = getAndCheckStatusCode(response,
					orionDeviceExceptionMsgMap);

			// HANDLE ERRORS
			if (!isSuccess(response)) {
				throw new OrionException(statusCode);
			}

			// GET THE JSON
			String jsonString = getSimpleString(response);
			if (TextUtils.isEmpty(jsonString)) {
				Log.w(tag, "JSON string is null!");
				throw new OrionException(0);
			}

			// PARSE THE JSON
			JSONObject json = JSONObjectInstrumentation.init(jsonString);
			// A missing shares object or share array raises JSONException, which is rethrown as
			// OrionException.
			JSONArray sharesArray = json.getJSONObject("shares")
					.getJSONArray("share");

			JSONObject jobj;
			WdFile wdFile = null;
			String share;
			for (int i = 0; i < sharesArray.length(); i++) {
				jobj = sharesArray.getJSONObject(i);
				wdFile = new WdFile();
				share = jobj.getString("share_name");
				wdFile.name = share;
				// Each entry is a folder whose full path is the root path joined with the share
				// name by FileUtils.appendFilePath.
				wdFile.fullPath = FileUtils.appendFilePath(rootPath, share);
				wdFile.isFolder = true;

				lstWdFile.add(wdFile);
			}

		} catch (IOException ie) {
			// MISC
			throw new OrionException(ie);
		} catch (JSONException je) {
			// JSON ERROR
			throw new OrionException(je);
		} catch (OrionException ce) {
			throw ce;
		} catch (Exception e) {
			// MISC
			throw new OrionException(e);
		} finally {
			if (null != response) {
				response.release();
			}
		}

		return lstWdFile;
	}

	/**
	 * get all allowed shares
	 * 
	 * @param mHttpClient
	 * @param mDevice
	 * @param username
	 * @param useLAN
	 * @return share paths the user may access, or null if the device has no credentials
	 * @throws OrionException
	 */
	public static ArrayList<String> getAllowedShares(WdHttpClient mHttpClient,
			Device mDevice, String username, boolean useLAN)
			throws OrionException {
		ArrayList<String> sharesList = null;

		// A missing device user id or auth code returns null before any request; mDevice itself
		// must be non-null because it is dereferenced here.
		if (TextUtils.isEmpty(mDevice.deviceUserId)
				|| TextUtils.isEmpty(mDevice.deviceUserAuth)) {
			return sharesList;
		}

		WdHttpResponse response = null;
		sharesList = new ArrayList<String>();

		try {
			// GET THE JSON FOR shares
			String url = format( ALL_SHARES, getBaseUrl(mDevice, useLAN));
			url = appendAuth( url, mDevice.deviceUserId, mDevice.deviceUserAuth );
			response = mHttpClient.executeGet(url);

			int statusCode = getAndCheckStatusCode(response,
					orionDeviceExceptionMsgMap);

			// HANDLE ERRORS
			if (!isSuccess(response)) {
				throw new OrionException(statusCode);
			}

			String jsonString = getSimpleString(response);
			if (TextUtils.isEmpty(jsonString)) {
				Log.w(tag, "JSON string is null!");
				throw new OrionException(0);
			}
			JSONObject json = JSONObjectInstrumentation.init(jsonString);
			json = json.getJSONObject("shares");
			// optJSONArray yields null for a missing or non-array share value, so such a reply
			// gives an empty list rather than an exception.
			JSONArray arrayJson = json.optJSONArray("share");
			if (arrayJson == null || arrayJson.length() <= 0){
				return sharesList;
			}
			
			for (int i = 0; i < arrayJson.length(); i++) {
				json = arrayJson.getJSONObject(i);
				String share = json.getString("share_name");

				// skip internal shares
				if (share.equalsIgnoreCase("SmartWare")
						|| share.equalsIgnoreCase("TimeMachineBackup") ) {
					continue;
				}

				// Shares without a public_access key are left out entirely.
				if ( json.has( "public_access") ) {
					boolean isPublic = json.getBoolean( "public_access");
					if (isPublic) {
						// Paths get a leading slash, e.g. share Public becomes /Public.
						sharesList.add("/" + share);
					} else {
						//for private shares
						if ( json.has( "share_access") ) {
							JSONArray shareArr = json
									.getJSONArray( "share_access");
							// With an empty username no private share can match, so only public
							// shares are returned.
							if (shareArr != null && !TextUtils.isEmpty(username)) {
								for (int k = 0; k < shareArr.length(); k++) {
									JSONObject robj = shareArr
											.getJSONObject(k);
									if (robj != null && robj.has( "username")) {
										String uName = robj
												.optString( "username");
										if (!TextUtils.isEmpty(uName)
												&& TextUtils.equals(uName,
														username)) {
												sharesList.add("/" + share);
												// break stops at the first matching entry, so a
												// share is added at most once even when the username
												// is listed twice.
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (IOException ie) {
			// MISC
			throw new OrionException(ie);
		} catch (JSONException je) {
			// JSON ERROR
			throw new OrionException(je);
		} catch (OrionException ce) {
			throw ce;
		} catch (Exception e) {
			// MISC
			throw new OrionException(e);
		} finally {
			if (null != response) {
				response.release();
			}
		}

		return sharesList;
	}

	/**
	 * get filtered shares
	 * 
	 * @param mHttpClient
	 * @param mDevice
	 * @param username
	 * @param useLAN
	 * @return writable share names without leading slash, or null if the device has no credentials
	 * @throws OrionException
	 */
	public static ArrayList<String> getFilteredSharesList(WdHttpClient mHttpClient,
			Device mDevice, String username, boolean useLAN)
			throws OrionException {
		ArrayList<String> allSharesList = null;

		if (TextUtils.isEmpty(mDevice.deviceUserId)
				|| TextUtils.isEmpty(mDevice.deviceUserAuth)) {
			return allSharesList;
		}

		WdHttpResponse response = null;
		allSharesList = new ArrayList<String>();

		try {
			// GET THE JSON FOR shares
			String url = format( ALL_SHARES, getBaseUrl(mDevice, useLAN));
			url = appendAuth( url, mDevice.deviceUserId, mDevice.deviceUserAuth );
			response = mHttpClient.executeGet(url);

			int statusCode = getAndCheckStatusCode(response,
					orionDeviceExceptionMsgMap);

			// HANDLE ERRORS
			if (!isSuccess(response)) {
				throw new OrionException(statusCode);
			}

			String jsonString = getSimpleString(response);
			if (TextUtils.isEmpty(jsonString)) {
				Log.w(tag, "JSON string is null!");
				throw new OrionException(0);
			}
			JSONObject json = JSONObjectInstrumentation.init(jsonString);
			json = json.getJSONObject("shares");
			// getJSONArray throws when the share array is missing, so here that case ends in
			// OrionException rather than in an empty list.
			JSONArray arrayJson = json.getJSONArray("share");
			for (int i = 0; i < arrayJson.length(); i++) {
				json = arrayJson.getJSONObject(i);
				String share = json.getString("share_name");
				// Same public/private rules as getAllowedShares, except the internal shares are
				// not skipped in this loop; filterInternalFolders removes them afterwards.
				if ( json.has("public_access") ) {
					boolean isPublic = json.getBoolean("public_access");
					if (isPublic) {
						allSharesList.add("/" + share);
					} else {
						//for private shares
						if ( json.has("share_access") ) {
							JSONArray shareArr = json
									.getJSONArray("share_access");
							if (shareArr != null && !TextUtils.isEmpty(username)) {
								for (int k = 0; k < shareArr.length(); k++) {
									JSONObject robj = shareArr
											.getJSONObject(k);
									// A private share is kept only through an entry for this user
									// whose access equals rw ignoring case; entries with other
									// access values are passed over and the loop continues.
									if (robj != null && robj.has( "username")
											&& robj.has( "access")
											&& robj.optString( "access")
													.equalsIgnoreCase(
															"rw")) {
										String uName = robj
												.optString("username");
										if (!TextUtils.isEmpty(uName)
												&& TextUtils.equals(uName,
														username)) {
											allSharesList.add("/" + share);
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (IOException ie) {
			// MISC
			throw new OrionException(ie);
		} catch (JSONException je) {
			// JSON ERROR
			throw new OrionException(je);
		} catch (OrionException ce) {
			throw ce;
		} catch (Exception e) {
			// MISC
			throw new OrionException(e);
		} finally {
			if (null != response) {
				response.release();
			}
		}
		// Post-processing strips the leading slashes, so this method returns bare names such as
		// Public, unlike getAllowedShares.
		return filterInternalFolders(allSharesList);
	}

	/**
	 * filter smartware and timemachine shares
	 * @param allSharesList
	 * @return share names without internal shares and leading slash
	 */
	private static ArrayList<String> filterInternalFolders(
			ArrayList<String> allSharesList) {
		// Matching here is exact and case-sensitive, and remove drops one occurrence, so for
		// example /smartware stays in the list.
		if (allSharesList.contains("/SmartWare")) {
			allSharesList.remove("/SmartWare");
		}
		if (allSharesList.contains("/TimeMachineBackup")) {
			allSharesList.remove("/TimeMachineBackup");
		}
		ArrayList<String> updatedList = new ArrayList<String>();
		String path;
		for (String folder : allSharesList) {
			path = folder;
			// Only one leading slash is removed, e.g. /Public becomes Public.
			if (path.startsWith("/") )
				path = path.substring(1);
			updatedList.add(path);
		}
		return updatedList;
	}
}
