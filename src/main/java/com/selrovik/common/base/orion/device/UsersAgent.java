/*
 * Fetches the user list of a local device from its users endpoint and maps each JSON entry to a
 * LocalUser. getUsers builds the URL from the device host alone, with no auth parameters appended,
 * then checks the status and body like the other device agents and releases the response in
 * finally. getBoolean turns the string flags is_admin and is_password, read with getString, into
 * booleans.
 */
package com.selrovik.common.base.orion.device;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.localdevice.LocalDevice;
import com.selrovik.common.base.localdevice.LocalUser;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersAgent extends AbstractServerAgent {
	private static final String tag =  Log.getTag(SharesAgent.class);

	static String USERS = "%s/api/1.0/rest/users?format=${FORMAT}";

	/**
	 * Get User list
	 * 
	 * @param mHttpClient
	 *            http client
	 * @return ArrayList of users, or null if the device is missing
	 * @throws OrionException
	 */
	@SuppressWarnings("deprecation")
	public static ArrayList<LocalUser> getUsers(WdHttpClient mHttpClient,
			LocalDevice mDevice) throws OrionException {
		ArrayList<LocalUser> lstUsers = null;

		// A null device returns null; a reply with an empty user array gives an empty list.
		if (mDevice == null) {
			return lstUsers;
		}

		WdHttpResponse response = null;
		lstUsers = new ArrayList<LocalUser>();

		try {
			// GET THE JSON FOR users
			String url = format( USERS, mDevice.getHost() );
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

			if (Log.DEBUG.get()) {
				Log.d(tag, "JSON: " + jsonString);
			}

			JSONObject json = JSONObjectInstrumentation.init(jsonString);
			JSONArray usersArr = json.getJSONObject("users").getJSONArray(
					"user");
			JSONObject jobj;
			LocalUser user;
			for (int i = 0; i < usersArr.length(); i++) {
				jobj = usersArr.getJSONObject(i);
				user = new LocalUser();
				// All five keys are read with getString, so one user missing any of them throws
				// JSONException and the whole call fails with OrionException instead of returning
				// a partial list.
				user.user_id = jobj.getString("user_id");
				user.username = jobj.getString("username");
				user.fullname = jobj.getString("fullname");
				user.is_admin = getBoolean(jobj.getString("is_admin"));
				user.is_password = getBoolean(jobj
						.getString("is_password"));

				lstUsers.add(user);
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

		return lstUsers;
	}
	
	/**
	 * An empty value, "false" in any case, and "0" give false; anything else, for example "no" or
	 * "1", gives true.
	 */
	public static boolean getBoolean(String value) {
		return !StringUtils.isEmpty(value) && !value.equalsIgnoreCase("false")
				&& !value.equals("0");
	}
}
