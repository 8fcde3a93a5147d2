/*
 * Talks to a networked storage device over its REST API. It handles login refresh, crawler status,
 * database download, thumbnail and file transfer, file and directory create, rename, delete and
 * list, and device-user activation, update, deletion and validation. One lazily created instance
 * holds the current device, a share-folder prefix picked from that device's technology version,
 * and login timestamps. Most request methods run the same steps. Each tries to lock one of the
 * HttpUtils clients kept by DetectOrionLanAccess (main, upload or database-download), refreshes
 * login through updateAndCheckAuth, builds the URL from getBaseUrl plus an endpoint and the
 * encoded path, and sends the request. A 200 or 201 counts as success; other codes go through
 * checkErrorCode and are thrown as OrionServerException. Finally the method releases the response
 * and unlocks. The device-user methods instead open a private HttpUtils per call, log in on it and
 * close it when done.
 */
package com.prinetor.core;

import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.prinetor.Preferences;
import com.prinetor.model.Camera;
import com.prinetor.model.NasDevice;
import com.prinetor.model.OrionCameraPhoto;
import com.prinetor.model.Status;
import com.prinetor.ui.activity.DevicesActivity;
import com.prinetor.ui.activity.helper.ActivateOrionDeviceHelper;
import com.prinetor.util.FileUtils;
import com.prinetor.util.HttpUtils;
import com.prinetor.util.Log;
import com.prinetor.util.PullParseService;
import com.prinetor.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Path-based methods read shareFolder and currentDevice, so setCurrentDevice must run first. Until
 * it does, shareFolder is null and string concatenation puts the text "null" into the path.
 */
public class OrionServerAgent {
	private static final String tag = "OrionServerAgent";

	private static final boolean DEBUG = false;

	/**
	 * Created on first use by getInstance, which synchronizes on the class so only one instance is
	 * ever built.
	 */
	private static OrionServerAgent instance;

	/**
	 * setDeviceStatus treats only OFFLINE as offline, so WAN and LAN both count as online.
	 */
	public static final int ORION_DEVICE_STATUS_OFFLINE = 0;
	public static final int ORION_DEVICE_STATUS_WAN = 1;
	public static final int ORION_DEVICE_STATUS_LAN = 2;
	
	/**
	 * Sent as the "type" parameter when updateDeviceUser registers this handset with the device.
	 */
	public static final int TYPE_ANDROIDPHONE = 4;
	public static final int TYPE_ANDROIDTABLET = 5;
	
	public static final String TYPE_ANDROIDPHONE_NAME = "Android Phone";
	public static final String TYPE_ANDROIDTABLET_NAME = "Android Tablet";

	/**
	 * Request parameter keys. HTTP_RANGE is used by compareLast512ByteData, and
	 * FILE_RENAME_NEW_PATH by renameFile and moveDirectory.
	 */
	public static final String TYPE = "type";
	public static final String ORIONNAME = "name";
	public static final String TYPE_NAME = "type_name";
	public static final String HTTP_RANGE = "http_range";
	public static final String MIONET_TRANSCODE = "transcode";
	public static final String ORION_TNTYPE = "tn_type";
	public static final String FILE_UPLOAD_KEY = "file";
	public static final String FILE_RENAME_NEW_PATH = "new_path";
	public static final String REST_METHOD = "rest_method";
	
	public static final String EMAIL = "email";
	public static final String DEVICE_USER_ID = "device_user_id";
	public static final String DEVICE_USER_AUTH_CODE = "device_user_auth_code";
	public static final String ORIONNAME_VALUE = "WDTVLiveHub";
	
	public static final String APPLICATION = "application";
	/**
	 * updateDeviceUser sends the 1.0 name only when technologyVersion is "1.0", and the 1.1 name
	 * for every other version.
	 */
	public static final String APPLICATION_NAME_ORION_1_0 = "PrineTor";
	public static final String APPLICATION_NAME_ORION_1_1 = "WD Photos";
	
	/**
	 * Appended after the HTTPS header and subdomain in the device-user methods, which bypass
	 * getBaseUrl.
	 */
	public static final String ORION_HTTP_API = "/api/1.0/rest";

	public static String URL_REDIRECT = "/device?device_user_id=%s&device_user_auth=%s";
	public static String URL_DAC_ACTIVIATION = "/device_user_activation/";
	public static String URL_STATUS = "/miocrawler_status";
	public static String URL_DB_DOWNLOAD = "/miodb";
	/**
	 * The thumbnail and upload endpoints share one path. Downloads use GET on it and uploads go
	 * through HttpUtils upload calls.
	 */
	public static String URL_THUMBNAIL = "/file_contents";
	public static String URL_UPLOAD = "/file_contents";
	public static String URL_FILEINFO = "/file";
	public static String URL_DIRECTORY = "/dir";
	public static String URL_LOGIN = "/login";
	public static String URL_LOGOUT = "/logout";
	public static String URL_UPDATE_DEVICE_USER = "/device_user/";
	public static String URL_DEVICE = "/device";
	public static String URL_PORT_TEST = "/port_test";

	/**
	 * Appended after the encoded path. getDirectory uses the JSON suffix because readRemoteDir
	 * parses JSON; every other call here asks for XML.
	 */
	public static final String XML_FORMAT = "?format=xml";
	public static final String XML_JSON = "?format=json";

	/**
	 * lastLoginTime drives the 15-minute re-login window in updateAndCheckAuth, and checkErrorCode
	 * zeroes it on a 401. orionLogout calls logout only while loginned is set.
	 */
	private long lastLoginTime = 0;
	private boolean loginned = false;
	private long lastDBDownloadLoginTime = 0;
	private boolean loginnedDBDownload = false;

	/**
	 * When false, updateAndCheckAuth skips all login work and returns true.
	 */
	private boolean needReAuthentication = true;

	/**
	 * Replaced only when setCurrentDevice receives a device with a different UUID. It is read
	 * without null checks by downloadImage and by getStatusInDBDownloadSession when isTimeOut is
	 * set.
	 */
	private NasDevice currentDevice;

	/**
	 * Starts as WAN, so the first setDeviceStatus call with WAN does nothing, while the first call
	 * with OFFLINE or LAN takes effect and notifies.
	 */
	private int deviceStatus = ORION_DEVICE_STATUS_WAN;

	private AtomicBoolean checkingDeviceStatus = new AtomicBoolean(false);
	/**
	 * Interrupted by setCurrentDevice whenever the current device changes.
	 */
	private Thread checkDevicekStatusThread = null;
	
	/**
	 * Prefix placed before every relative path; both values set here end with "/". It is assigned
	 * only in setCurrentDevice and keeps its previous value for versions other than empty, "1.0"
	 * and "1.1".
	 */
	private String shareFolder = null;

	private Set<Integer> lastNetworkTypes;
	/**
	 * Takes a snapshot of the network types available when the singleton is first built.
	 */
	private OrionServerAgent() {
		this.lastNetworkTypes = NetworkManager.getNetworkTypes();
	}

	public synchronized static OrionServerAgent getInstance() {
		if (null == instance) {
			instance = new OrionServerAgent();
		}
		return instance;
	}

	/**
	 * Switches the current device, makes sure the handset is registered as a device user, and
	 * picks the share folder. If the passed device has the same UUID as the current one, the
	 * existing object is kept. In that case the share folder is still chosen from the old object's
	 * technologyVersion, not from the argument's. A null device is only logged.
	 */
	public synchronized void setCurrentDevice(NasDevice device) {
		if (null != device) {
			// Example: current UUID "a" and passed UUID "b", or no current device, or a current
			// device without a UUID. Each case stops any status thread and adopts the new device.
			// Passing UUID "a" again leaves currentDevice untouched.
			if (null == currentDevice
					|| null == currentDevice.deviceUUID
					|| !currentDevice.deviceUUID.equals(device.deviceUUID)) {
				try {
					if(null != checkDevicekStatusThread 
							&& !checkDevicekStatusThread.isInterrupted()) {
						checkDevicekStatusThread.interrupt();
					}
				} catch (Exception e) {
					Log.i(tag, e.getMessage());
				}
				currentDevice = device;
			}

			try {
				// The cache lookup uses the passed device's identifiers. A missing
				// registerPhoneName means the earlier device-user update never finished, so it is
				// run again; otherwise any pending update runnable is cleared. Failures here are
				// logged and do not stop the share-folder choice below.
				NasDevice updateDevice = CacheDBManager.getInstance().findOrionDeviceByUserId(device.userName, device.serverType, 
						device.deviceID, device.deviceUserID);
				if (null != updateDevice && null == updateDevice.registerPhoneName) {
					Log.i(tag,"if update device user was not done. Do it here");
					ActivateOrionDeviceHelper.updateDeviceUser(device);
				} else {
					ActivateOrionDeviceHelper.clearUpdateDeviceUserRunnable(device);
				}
			} catch (Exception e) {
				Log.w(tag, "setCurrentDevice --> updateDeviceUser", e);
			}
			
			// An empty or "1.0" version selects the first folder, "1.1" selects "/Public/", and
			// any other version leaves shareFolder as it was.
			if (StringUtils.isEmpty(currentDevice.technologyVersion)
					|| "1.0".equals(currentDevice.technologyVersion)) {
				shareFolder = "/WDTVLiveHub/";
			} else if ("1.1".equals(currentDevice.technologyVersion)) {
				shareFolder =  "/Public/";
			}
			
		} else {
			Log.w(tag, "OrionServerAgent setCurrentDevice is null");
		}
	}

	/**
	 * Every shared-client request builds its URL from this, so a failure to get the base URL
	 * surfaces as OrionServerException before anything is sent.
	 */
	private String getBaseUrl() throws OrionServerException {
		return DetectOrionLanAccess.getInstance().getBaseUrl();
	}
	
	/**
	 * Registers or updates this handset as a device user on a dedicated client. The steps are: log
	 * in on the subdomain, save the session cookies, send the PUT through the overload below, then
	 * log out. All exceptions are caught and logged, so callers get false rather than an
	 * exception. The client is always closed in the finally block.
	 */
	public boolean updateDeviceUser(String subdonmain, String deviceUserID,
			String authToken, int typeid, String typeName, String orionName, String email, String technologyVersion)
			throws OrionServerException { 
		boolean update = false;

		HttpUtils http4activa;
		Set<Integer> networkTypes = NetworkManager.getNetworkTypes();
		if (networkTypes.contains(ConnectivityManager.TYPE_WIFI)) {
			http4activa = new HttpUtils(60000, 60000, 1);
		} else {
			http4activa = new HttpUtils(60000, 60000, 1);
		}

		try {
			// Example: subdomain "abc" gives HTTPS_HEADER + "abc/api/1.0/rest". The overload then
			// adds the device_user path to this.
			String url = DetectOrionLanAccess.HTTPS_HEADER + subdonmain
					+ ORION_HTTP_API;
			
			DetectOrionLanAccess.getInstance().login(http4activa,
					DetectOrionLanAccess.HTTPS_HEADER,
					subdonmain, deviceUserID, authToken);
			// save the cookies
			http4activa.saveCurrentCookies();
			
			updateDeviceUser(http4activa, url, deviceUserID, authToken, typeid, typeName, orionName, email, technologyVersion);
						
			// Set before logout, so a logout failure is logged but the method still returns true.
			update = true;
			
			DetectOrionLanAccess.getInstance().logout(http4activa, url);
			
		} catch (OrionServerException e) {
			Log.e(tag, "updateDeviceUser : " + e.getErrorMessage(), e);
		} catch (Exception e) {
			Log.e(tag, "updateDeviceUser", e);
		} finally {
			try {
				http4activa.close();
			} catch (Exception e) {
				Log.e(tag, "updateDeviceUser", e);
			}
		}

		return update;
	}

	/**
	 * Sends the device-user PUT on a client that is already logged in. The caller owns that client
	 * and must close it. Any status other than 200 or 201 is thrown with its code rather than
	 * returned as false. IOExceptions are wrapped as well.
	 */
	public boolean updateDeviceUser(HttpUtils http4activa, String url, String deviceUserID,
			String authToken, int typeid, String typeName, String orionName, String email, String technologyVersion)
			throws OrionServerException { 
		boolean update = false;
		HttpResponse response = null;
		try {
			// Example: url ".../api/1.0/rest" and id "42" become
			// ".../api/1.0/rest/device_user/42?format=xml".
			url += URL_UPDATE_DEVICE_USER + deviceUserID + XML_FORMAT;
			Map<String, String> params = new HashMap<String, String>();

			params.put(DEVICE_USER_ID, deviceUserID);
			params.put(DEVICE_USER_AUTH_CODE, authToken);
			params.put(TYPE, String.valueOf(typeid));			   
			
			// Only version "1.0" sends email and the "PrineTor" application name. All other
			// versions send "WD Photos" and no email.
			if ("1.0".equals(technologyVersion)) {
				params.put(TYPE_NAME, typeName);
				params.put(ORIONNAME, orionName);				
				params.put(EMAIL, email);
				params.put(APPLICATION, APPLICATION_NAME_ORION_1_0);
			} else {
				params.put(TYPE_NAME, typeName);
				params.put(ORIONNAME, orionName);
				params.put(APPLICATION, APPLICATION_NAME_ORION_1_1);
			}

			response = http4activa.executePut(url, params);

			int code = response.getStatusLine().getStatusCode();

			Log.i(tag, url + "-----updateDeviceUser:::::" + code);

			update = (code == 200) || (code == 201);

			if (!update) {
				throw new OrionServerException(code, response);
			}
		} catch (IOException e) {
			throw new OrionServerException(e);
		} finally {
			HttpUtils.releaseResponse(response);
		}

		return update;
	}

	/**
	 * Synchronized on the singleton, so it cannot overlap setCurrentDevice, setDeviceStatus or
	 * getStatusInDBDownloadSession.
	 */
	public synchronized boolean logout() throws OrionServerException {
		return DetectOrionLanAccess.getInstance().logout();
	}

	/**
	 * Re-logs in through DetectOrionLanAccess when needReAuthentication is set and 900000 ms (15
	 * minutes) have passed since lastLoginTime, or when lastLoginTime is 0. It returns false
	 * without logging in when there is no current device or DetectOrionLanAccess already reports a
	 * login. That early return leaves the timestamp unchanged.
	 */
	protected boolean updateAndCheckAuth() throws OrionServerException {
		boolean re = true;
		if (needReAuthentication) {
			long current = System.currentTimeMillis();
			if (this.lastLoginTime == 0
					|| (current - this.lastLoginTime) >= 900000L) {
				NasDevice device = CacheAgentManager.getInstance()
						.currentDevice();
				if (device == null || DetectOrionLanAccess.getInstance().loginned.get()) {
					return false;
				}
				re = DetectOrionLanAccess.getInstance().login(device, false);
			}
			// Refreshed on every call that gets here, whether or not a login happened, so the
			// window counts from the last call. Example: last 1,000,000 and now 1,500,000 gives a
			// difference under 900,000, so there is no login and the stored time becomes
			// 1,500,000.
			this.lastLoginTime = current;
		}
		return re;
	}
	
	/**
	 * Reads the crawler status on the database-download client. Returns null when that client is
	 * busy. When isTimeOut is set, it first logs in again on that client with currentDevice's
	 * subdomain and credentials, so currentDevice must be set. Parse and stream errors are
	 * rethrown as OrionServerException.
	 */
	public synchronized Status getStatusInDBDownloadSession(boolean isTimeOut) throws OrionServerException {

		Status status = null;
		
		if (DetectOrionLanAccess.getInstance().getdbDownloadHttpUtils().trylock()) {		

			HttpResponse response = null;

			try {

				if (isTimeOut) {
					DetectOrionLanAccess.getInstance().login(
							DetectOrionLanAccess.getInstance().getdbDownloadHttpUtils(),
							DetectOrionLanAccess.HTTPS_HEADER, 
							currentDevice.subdomain,
							currentDevice.deviceUserID,
							currentDevice.deviceUserAuth);
				}

				Map<String, String> params = new HashMap<String, String>();

				// The format goes into the query parameters here instead of the XML_FORMAT suffix
				// the other calls append.
				params.put("format", "xml");

				String url = getBaseUrl() + URL_STATUS;

				response = DetectOrionLanAccess.getInstance().getdbDownloadHttpUtils().executeGet(url, params);

				int code = response.getStatusLine().getStatusCode();

				if (code == 200 || code == 201) {
					status = PullParseService.getStatusResult(response
							.getEntity().getContent());
				} else {
					// Called before throwing so that a 401 zeroes the login timestamps. The next
					// updateAndCheckAuth then logs in again.
					checkErrorCode(code);
					throw new OrionServerException(code, response);
				}

			} catch (IOException e) {
				throw new OrionServerException(e);
			} catch (IllegalStateException e) {
				throw new OrionServerException(e);
			} catch (XmlPullParserException e) {
				throw new OrionServerException(e);
			} finally {
				HttpUtils.releaseResponse(response);
				// Unlocked in finally so a failed status read never leaves the database-download
				// client locked for downloadDatabase.
				DetectOrionLanAccess.getInstance().getdbDownloadHttpUtils().unlock();
			}
		}

		return status;
	}

	/**
	 * Downloads the device database into path and returns path, or returns null when the
	 * database-download client is busy. Progress 33 is reported before the lock attempt, so a busy
	 * client still shows 33. Success then reports 34, 36 and 38. OrionServerException passes
	 * through unchanged; any other exception is wrapped.
	 */
	public File downloadDatabase(NasDevice device, boolean iszip, File path, DevicesActivity callback)
			throws OrionServerException {

		if (null != callback) {
			callback.progress(33);
		}
		
		File f = null;

		if(DetectOrionLanAccess.getInstance().getdbDownloadHttpUtils().trylock()) {
			InputStream is = null;
			HttpResponse response = null;
			try {

				updateAndCheckAuth();

				Map<String, String> params = new HashMap<String, String>();

				// The device is asked for a compressed body. Only when iszip is set is the stream
				// gunzipped while it is saved; otherwise the bytes are written as received.
				params.put("compress", "true");

				String url = getBaseUrl() + URL_DB_DOWNLOAD;
				
				response = DetectOrionLanAccess.getInstance().getdbDownloadHttpUtils().executeGet(url, params);
				
				if (null != callback) {
					callback.progress(34);
				}
				
				int code = response.getStatusLine().getStatusCode();

				if (code == 200 || code == 201) {

					is = response.getEntity().getContent();

					if (iszip) {
						GZIPInputStream gzipInputStream = new GZIPInputStream(
								is);
						is = gzipInputStream;
					}

					if (null != callback) {
						callback.progress(36);
					}
					
					FileUtils.saveToFile(is, path);

					if (null != callback) {
						callback.progress(38);
					}
					
					f = path;

				} else {
					checkErrorCode(code);
					throw new OrionServerException(code, response);
				}
			} catch (OrionServerException e) {
				throw e;
			} catch (Exception e) {
				throw new OrionServerException(e);
			} finally {
				// Closing the outer stream also closes the response stream it wraps when the gzip
				// wrapper is in use.
				if (null != is) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(tag, e.getMessage(), e);
					}
				}
				HttpUtils.releaseResponse(response);
				DetectOrionLanAccess.getInstance().getdbDownloadHttpUtils().unlock();
			}
		}
		return f;
	}
	

	/**
	 * Downloads a photo or one of its thumbnails into oFile. "original" sends no tn_type
	 * parameter; any other transcode value is sent as tn_type. If the main client is busy the
	 * method returns silently and writes nothing.
	 */
	public void downloadImage(String fullPathName, String transcode, File oFile) throws OrionServerException {
		if(DetectOrionLanAccess.getInstance().getMainHttpUtils().trylock()) {
			long startTime = 0;
			HttpResponse response = null;
			try {
				boolean re = updateAndCheckAuth();
				startTime = System.currentTimeMillis();

				Map<String, String> params = new HashMap<String, String>();

				if (!"original".equals(transcode)) {
					params.put(ORION_TNTYPE, transcode);
				}

				String url = getBaseUrl() + URL_THUMBNAIL;
				
				String fullPath = fullPathName;
				
				// For version 1.1 the path gets "/Public" without a trailing slash, so
				// fullPathName must start with "/". This method does not use shareFolder.
				if ("1.1".equals(currentDevice.technologyVersion)) {
					fullPath = "/Public" + fullPathName;
				} 
				
				url = encodeParams(url, fullPath);
				
				response = DetectOrionLanAccess.getInstance().getMainHttpUtils().executeGet(url, params, true);

				int code = response.getStatusLine().getStatusCode();

				if (code == 200 || code == 201) {
					// Only 200 or 201 write the file. Any other code resets login state through
					// checkErrorCode, is logged with the full URL, and is thrown.
					DetectOrionLanAccess.getInstance().getMainHttpUtils().downloadFileResponse(response, oFile, params,
							1, url);
				} else {
					checkErrorCode(code);
					OrionServerException ose = new OrionServerException(code, response);
					Log.e(tag, "["+code+"]"+HttpUtils.composeUrl(url, params), ose);
					
					throw ose;
				}
			} catch (IOException e) {
				long startTime1 = System.currentTimeMillis();
				Log.w("downloadImage", "execution time:" + (startTime1 - startTime));
				throw new OrionServerException(e);
				
			} finally {
				HttpUtils.releaseResponse(response);
				DetectOrionLanAccess.getInstance().getMainHttpUtils().unlock();
			}
		}
	}
	
	/**
	 * Tells whether the last 512 bytes of the local file match the remote hidden copy named "." +
	 * the local file name, placed under shareFolder + filePath. Returns false when the main client
	 * is busy. Length must be at least 512: a negative seek throws IOException, which is rethrown
	 * as OrionServerException.
	 */
	public boolean compareLast512ByteData (String filePath,
			String fullFileName, long Length) throws OrionServerException,
			IllegalStateException, XmlPullParserException {

		boolean re = false;

		if (DetectOrionLanAccess.getInstance().getMainHttpUtils().trylock()) {

			long startTime = 0;

			HttpResponse response = null;

			try {

				// Example: fullFileName "/sdcard/DCIM/a.jpg" gives ".a.jpg", the temporary name
				// that uploads also use.
				String orginalFileName = "."
						+ fullFileName.substring(
								fullFileName.lastIndexOf("/") + 1,
								fullFileName.length());

				updateAndCheckAuth();

				startTime = System.currentTimeMillis();

				Map<String, String> params = new HashMap<String, String>();

				// Example: Length 2048 sends the range 1536-2048 both as the http_range parameter
				// and as the Range header value "bytes= 1536-2048".
				params.put(HTTP_RANGE, "" + (Length - 512) + "-" + Length);

				String url = getBaseUrl() + URL_THUMBNAIL;
				String front = shareFolder
						+ filePath + orginalFileName;

				// URL-encode each segment of the full path
				url = encodeParams(url, front);
				url += XML_FORMAT;

				String range = "bytes= " + (Length - 512) + "-" + Length;

				response = DetectOrionLanAccess.getInstance().getMainHttpUtils().executeGet(url, 
						params, range);

				int code = response.getStatusLine().getStatusCode();

				// 206 is accepted because a ranged GET normally answers with partial content.
				if (code == 200 || code == 201 || code == 206) {

					RandomAccessFile raf = new RandomAccessFile(fullFileName,
							"r");
					try {
						byte[] b = new byte[512];
						byte[] c = new byte[512];

						InputStream ins = response.getEntity().getContent();
						// The remote bytes fill b and the local bytes read from offset Length-512
						// fill c. The result is true only if the two arrays compare equal.
						DetectOrionLanAccess.getInstance().getMainHttpUtils().readFully(ins, b);

						raf.seek(Length - 512);
						raf.read(c, 0, 512);

						re = FileUtils.compareByteArray(b, c);
					} finally {
						raf.close();
					}
				} else {

					checkErrorCode(code);

					OrionServerException ose = new OrionServerException(code,
							response);

					Log.e(tag, "[" + code + "]"
							+ HttpUtils.composeUrl(url, params), ose);

					throw ose;
				}
			} catch (IOException e) {
				e.printStackTrace();
				long startTime1 = System.currentTimeMillis();
				Log.w("downloadImage", "execution time:"
						+ (startTime1 - startTime));
				throw new OrionServerException(e);

			} finally {
				HttpUtils.releaseResponse(response);
				DetectOrionLanAccess.getInstance().getMainHttpUtils().unlock();
			}
		}

		return re;
	}
	
	/**
	 * Activates a device from a code by calling the URL stored in Preferences rather than the
	 * device base URL, and without any login. The XML reply is parsed into a NasDevice together
	 * with the supplied version, download URL, type and icon. Returns null when the main client is
	 * busy. Error codes are thrown without calling checkErrorCode.
	 */
	public NasDevice activateDACCode(String dac, String technologyVersion, String prinetorDownloadUrl, String deviceType, String deviceIcon)
			throws OrionServerException {
		HttpResponse response = null;
		NasDevice device = null;

		if (DetectOrionLanAccess.getInstance().getMainHttpUtils().trylock()) {
			try {
				String url = Preferences.getInstance().getOrionURL() + URL_DAC_ACTIVIATION + dac 
						+ XML_FORMAT;
				
				response = DetectOrionLanAccess.getInstance().getMainHttpUtils().executeGet(url, null);
				int code = response.getStatusLine().getStatusCode();

				if (code == 200 || code == 201) {
					device = PullParseService.getActivationResult(response
							.getEntity().getContent(), technologyVersion,
							prinetorDownloadUrl, deviceType, deviceIcon);
				} else {
					throw new OrionServerException(code, response);
				}
			} catch (IOException e) {
				throw new OrionServerException(e);
			} catch (IllegalStateException e) {
				throw new OrionServerException(e);
			} catch (XmlPullParserException e) {
				throw new OrionServerException(e);
			} finally {
				HttpUtils.releaseResponse(response);
				DetectOrionLanAccess.getInstance().getMainHttpUtils().unlock();
			}
		}

		return device;
	}

	/**
	 * Returns the remote file's size from the XML file info, using the upload client. Returns 0
	 * when the file is missing (404) and also when the client is busy, so 0 does not prove the
	 * file is absent. Size text that is not a number propagates as NumberFormatException.
	 */
	public long getFileSize(String filePath, String fullFileName)
			throws OrionServerException, IllegalStateException,
			XmlPullParserException {
		long size = 0;

		HttpUtils hfu = DetectOrionLanAccess.getInstance().getUploadHttpUtils();
		if (!hfu.trylock()) {
			return size;
		}

		HttpResponse response = null;
		try {
			
			boolean re = updateAndCheckAuth();
			
			String orginalFileName = fullFileName;

			String url = getBaseUrl() + URL_FILEINFO;

			String front = shareFolder + filePath
					+ orginalFileName;

			// URL-encode each segment of the full path
			url = encodeParams(url, front);
			url += XML_FORMAT;

			response = hfu.executeGet(url, null);

			int code = response.getStatusLine().getStatusCode();

			if (code == 200 || code == 201) {
				String s = PullParseService.getFileSize(response.getEntity()
						.getContent());
				size = Long.parseLong(s);
			} else if (code == 404) {
				size = 0;
			} else {
				checkErrorCode(code);
				throw new OrionServerException(code, response);
			}
		} catch (IOException e) {
			throw new OrionServerException(e);
		} finally {
			HttpUtils.releaseResponse(response);
			hfu.unlock();
		}

		return size;
	}

	/**
	 * Returns the file-info body with each line trimmed and joined without separators. Here the
	 * path is appended as is, not encoded per segment, so it must already be valid in a URL.
	 * Returns null when the main client is busy.
	 */
	public String getFile(String filePath, String fullFileName)
			throws OrionServerException {

		String re = null;

		if (!DetectOrionLanAccess.getInstance().getMainHttpUtils().trylock()) {
			return re;
		}

		HttpResponse response = null;
		try {
			boolean re1 = updateAndCheckAuth();

			String url = getBaseUrl() + URL_FILEINFO;

			String front = shareFolder + filePath
					+ fullFileName;

			url += front;
			url += XML_FORMAT;

			response = DetectOrionLanAccess.getInstance().getMainHttpUtils().executeGet(url, null);

			int code = response.getStatusLine().getStatusCode();

			if (code == 200 || code == 201) {
				re = getInputStreamData(response.getEntity().getContent());
			} else {
				checkErrorCode(code);
				throw new OrionServerException(code, response);
			}
		} catch (IOException e) {
			throw new OrionServerException(e);
		} finally {
			HttpUtils.releaseResponse(response);
			DetectOrionLanAccess.getInstance().getMainHttpUtils().unlock();
		}

		return re;
	}

	/**
	 * Deletes the remote file with a DELETE on the same unencoded file-info path as getFile.
	 * Returns false only when the main client is busy; failures are thrown.
	 */
	public boolean deleteFile(String filePath, String fullFileName)
			throws OrionServerException {

		boolean re = false;

		if (!DetectOrionLanAccess.getInstance().getMainHttpUtils().trylock()) {
			return re;
		}

		HttpResponse response = null;
		try {
			boolean re1 = updateAndCheckAuth();

			String url = getBaseUrl() + URL_FILEINFO;

			String front = shareFolder + filePath
					+ fullFileName;

			url += front;
			url += XML_FORMAT;

			response = DetectOrionLanAccess.getInstance().getMainHttpUtils().executeDelete(url, null);

			int code = response.getStatusLine().getStatusCode();

			if (code == 200 || code == 201) {
				re = true;
			} else {
				checkErrorCode(code);
				throw new OrionServerException(code, response);
			}
		} catch (IOException e) {
			throw new OrionServerException(e);
		} finally {
			HttpUtils.releaseResponse(response);
			DetectOrionLanAccess.getInstance().getMainHttpUtils().unlock();
		}

		return re;
	}
	
	/**
	 * Renames within one directory. A PUT on the old path carries new_path set to shareFolder +
	 * filePath + newFilePath. Example: filePath "Cam/", old ".a.jpg" and new "a.jpg" move
	 * "/Public/Cam/.a.jpg" to "/Public/Cam/a.jpg". Uses the upload client, so it can run while
	 * fileUploadPost holds the main client.
	 */
	public boolean renameFile(String filePath, String oldFileName, 
			String newFilePath) throws OrionServerException {
		
		boolean re = false;

		HttpUtils hfu = DetectOrionLanAccess.getInstance().getUploadHttpUtils();
		if (!hfu.trylock()) {
			return re;
		}

		HttpResponse response = null;
		try {
			boolean re1 = updateAndCheckAuth();

			String url = getBaseUrl() + URL_FILEINFO;

			String front = shareFolder + filePath
					+ oldFileName;

			// URL-encode each segment of the full path
			url = encodeParams(url, front);
			url += XML_FORMAT;
			
			Map<String, String> params = new HashMap<String, String>();			
			
			params.put(FILE_RENAME_NEW_PATH, shareFolder + filePath + newFilePath);
			
			response = hfu.executePut(url, params);

			int code = response.getStatusLine().getStatusCode();

			if (code == 200 || code == 201) {
				re = true;
			} else {
				checkErrorCode(code);
				throw new OrionServerException(code, response);
			}
		} catch (IOException e) {
			throw new OrionServerException(e);
		} finally {
			HttpUtils.releaseResponse(response);
			hfu.unlock();
		}

		return re;
	}

	/**
	 * Creates shareFolder + filePath with a POST to the directory endpoint on the upload client.
	 * Returns false only when that client is busy.
	 */
	public boolean createDirectory(String filePath) throws OrionServerException {
																					
		boolean re = false;

		HttpUtils hfu = DetectOrionLanAccess.getInstance().getUploadHttpUtils();
		if (!hfu.trylock()) {
			return re;
		}

		HttpResponse response = null;
		try {
			boolean re1 = updateAndCheckAuth();

			String url = getBaseUrl() + URL_DIRECTORY;

			String front = shareFolder + filePath;

			// URL-encode each segment of the full path
			url = encodeParams(url, front);
			url += XML_FORMAT;

			response = hfu.executePost(url, null);

			int code = response.getStatusLine().getStatusCode();

			if (code == 200 || code == 201) {
				re = true;
			} else {
				checkErrorCode(code);
				throw new OrionServerException(code, response);
			}
		} catch (IOException e) {
			throw new OrionServerException(e);
		} finally {
			HttpUtils.releaseResponse(response);
			hfu.unlock();
		}

		return re;
	}

	/**
	 * Answers true on 200 or 201. Any other code is thrown rather than returned as false, so false
	 * means only that the main client was busy.
	 */
	public boolean isDirectoryExists(String filePath)
			throws OrionServerException {

		boolean re = false;

		if (!DetectOrionLanAccess.getInstance().getMainHttpUtils().trylock()) {
			return re;
		}

		HttpResponse response = null;

		try {
			boolean re1 = updateAndCheckAuth();

			String url = getBaseUrl() + URL_DIRECTORY;

			String front = shareFolder + filePath;

			// URL-encode each segment of the full path
			url = encodeParams(url, front);
			url += XML_FORMAT;

			response = DetectOrionLanAccess.getInstance().getMainHttpUtils().executeGet(url, null);

			int code = response.getStatusLine().getStatusCode();

			if (code == 200 || code == 201) {
				re = true;
			} else {
				checkErrorCode(code);
				throw new OrionServerException(code, response);
			}
		} catch (IOException e) {
			throw new OrionServerException(e);
		} finally {
			HttpUtils.releaseResponse(response);
			DetectOrionLanAccess.getInstance().getMainHttpUtils().unlock();
		}

		return re;
	}

	/**
	 * Lists a remote directory as a map keyed by entry name, requesting JSON on the upload client.
	 * Returns null when the client is busy or when the device answers 403, which is logged as a
	 * missing folder. A parse failure of the body is reported as OrionServerException with code
	 * 903.
	 */
	public Map<String, OrionCameraPhoto> getDirectory(String filePath)
			throws OrionServerException {

		HttpUtils hfu = DetectOrionLanAccess.getInstance().getUploadHttpUtils();
		if (!hfu.trylock()) {
			return null;
		}

		HttpResponse response = null;

		try {
			boolean re = updateAndCheckAuth();

			String url = getBaseUrl() + URL_DIRECTORY;

			String front = shareFolder + filePath;

            // URL-encode each segment of the full path
			url = encodeParams(url, front);			
			url += XML_JSON;

			response = hfu.executeGet(url, null);

			int code = response.getStatusLine().getStatusCode();

			if (code == 200 || code == 201) {
				Map<String, OrionCameraPhoto> photos = null;
				try {
					photos = getRemoteFiles(response);
				} catch (Exception ex) {
					Log.w(tag, "getDirectory", ex);
					throw new OrionServerException(903, response);
				}
				return photos;
			} else if (code == 403) {
				Log.d(tag, "the folder does not exist : " + front);
			} else {
				checkErrorCode(code);
				throw new OrionServerException(code, response);
			}
		} catch (IOException e) {
			throw new OrionServerException(e);
		} catch (IllegalStateException e) {
			throw new OrionServerException(e);
		} finally {
			HttpUtils.releaseResponse(response);
			hfu.unlock();
		}

		return null;
	}

	/**
	 * Deletes shareFolder + dir with the path appended unencoded. Returns false only when the main
	 * client is busy.
	 */
	public boolean deleteDirectory(String dir) throws OrionServerException {
		boolean re = false;

		if (!DetectOrionLanAccess.getInstance().getMainHttpUtils().trylock()) {
			return re;
		}

		HttpResponse response = null;

		try {
			boolean re1 = updateAndCheckAuth();

			String url = getBaseUrl() + URL_DIRECTORY;

			url += shareFolder + dir;
			url += XML_FORMAT;

			response = DetectOrionLanAccess.getInstance().getMainHttpUtils().executeDelete(url, null);

			int code = response.getStatusLine().getStatusCode();

			if (code == 200 || code == 201) {
				re = true;
			} else {
				checkErrorCode(code);
				throw new OrionServerException(code, response);
			}
		} catch (IOException e) {
			throw new OrionServerException(e);
		} finally {
			HttpUtils.releaseResponse(response);
			DetectOrionLanAccess.getInstance().getMainHttpUtils().unlock();
		}

		return re;
	}
	
	/**
	 * Moves a directory with a PUT on the old unencoded path. new_path is shareFolder +
	 * newDirectory, so both arguments are relative to the share folder.
	 */
	public boolean moveDirectory(String oldDirectory, String newDirectory)
			throws OrionServerException {
		boolean re = false;

		if (!DetectOrionLanAccess.getInstance().getMainHttpUtils().trylock()) {
			return re;
		}

		HttpResponse response = null;

		try {
			boolean re1 = updateAndCheckAuth();

			String url = getBaseUrl() + URL_DIRECTORY;

			url += shareFolder + oldDirectory;
			url += XML_FORMAT;

			Map<String, String> params = new HashMap<String, String>();

			params.put(FILE_RENAME_NEW_PATH, shareFolder + newDirectory);

			response = DetectOrionLanAccess.getInstance().getMainHttpUtils().executePut(url, params);

			int code = response.getStatusLine().getStatusCode();

			if (code == 200 || code == 201) {
				re = true;
			} else {
				checkErrorCode(code);
				throw new OrionServerException(code, response);
			}
		} catch (IOException e) {
			throw new OrionServerException(e);
		} finally {
			HttpUtils.releaseResponse(response);
			DetectOrionLanAccess.getInstance().getMainHttpUtils().unlock();
		}

		return re;
	}

	/**
	 * Only 401 changes state. Clearing the flags and zeroing lastLoginTime makes the next
	 * updateAndCheckAuth call log in again regardless of the 15-minute window. 611 and all other
	 * codes leave state untouched.
	 */
	private void checkErrorCode(int code) {
		switch(code) {
		case 401:
			this.loginned = false;
			this.lastLoginTime = 0;
			this.lastDBDownloadLoginTime = 0;
			this.loginnedDBDownload = false;
			break;
		case 611:
			break;
		default:
			break;
		}
	}

	/**
	 * Reads with the platform default charset, trims each line and drops the line breaks. Example:
	 * "  <a>\n  <b/>\n" becomes "<a><b/>".
	 */
	private String getInputStreamData(InputStream is) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String s;
		while ((s = br.readLine()) != null) {
			sb.append(s.trim());
		}

		return sb.toString();
	}

	/**
	 * Logout errors are logged, never thrown, so this can be called during teardown without a try
	 * block.
	 */
	public void orionLogout() {	
		Log.d(tag, "orion device logout");
		try {
			if (this.loginned) {
				logout();				
			}
		} catch (OrionServerException e) {
			Log.e(tag, "orionLogout", e);
		}
	}

	/**
	 * Splits front on "/", skips empty segments, UTF-8 encodes each segment and adds it after "/".
	 * URLEncoder uses form encoding, so "+" (an encoded space) is replaced by "%20", while a
	 * literal plus has already become "%2B" and is left alone. Example: url "B/file" and front
	 * "/Public/My Photos/a+b.jpg" give "B/file/Public/My%20Photos/a%2Bb.jpg"; leading and trailing
	 * slashes of front vanish.
	 */
	public String encodeParams(String url, String front) throws UnsupportedEncodingException {
        String[] splits = front.split("/");
		if (null != splits && splits.length > 0) {
            for (String s : splits) {
				if (null != s && !"".equals(s)) {
					s = URLEncoder.encode(s, "UTF-8");					
					StringBuffer encodedString = new StringBuffer();
					for (int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);
						if (c == '+') {
							encodedString.append("%20");
						} else {
							encodedString.append(c);
						}
					}
					url += "/" + encodedString.toString();
				}					
			}
		}
		return url;
	}

	/**
	 * Sends one chunk of an upload on the upload client and returns the response, or null if the
	 * client is busy. The socket timeout is set to 2000 ms for the chunk and put back to 60000 ms
	 * in finally. The restore is needed because the timeout lives on the shared client and would
	 * otherwise affect every later upload-client call.
	 */
	public HttpResponse fileUploadPutInchunks(String path, 
			String content_range, ContentBody cb) throws OrionServerException,
			IllegalStateException, XmlPullParserException, InterruptedException, IOException {
		 
		HttpResponse response = null;
		
		HttpUtils hfu = DetectOrionLanAccess.getInstance().getUploadHttpUtils();
		if (!hfu.trylock()) {
			return response;
		}
		
		try {	
			boolean re = updateAndCheckAuth();
			
			hfu.getHttpClient().getParams().setParameter("http.socket.timeout", new Integer(2000));
			
			response = hfu.fileUploadInChunks(path, content_range, cb);
			
		} finally {
			HttpUtils.releaseResponse(response);
			hfu.unlock();
			Set<Integer> networkTypes = NetworkManager.getNetworkTypes();
			if (networkTypes.contains(ConnectivityManager.TYPE_WIFI)) {
				hfu.getHttpClient().getParams().setParameter("http.socket.timeout",
						new Integer(60000));
			} else {
				hfu.getHttpClient().getParams().setParameter("http.socket.timeout", 
						new Integer(60000));
			}
		}
		return response;
	}
	
	/**
	 * Builds the encoded XML URL of the hidden temporary upload target "." + local file name under
	 * shareFolder + filePath. Example: filePath "Cam/" and "/sdcard/a.jpg" give base +
	 * "/file_contents/Public/Cam/.a.jpg?format=xml" for a 1.1 device.
	 */
	public String getFileUplaodUrl(String filePath, String fullFileName) throws UnsupportedEncodingException, OrionServerException {	
		
		String orginalFileName = "."
				+ fullFileName.substring(fullFileName.lastIndexOf("/") + 1,
						fullFileName.length());
		
		String url = getBaseUrl() + URL_UPLOAD;

		String templateUrl = shareFolder
				+ filePath + orginalFileName;

        // URL-encode each segment of the full path
		url = encodeParams(url, templateUrl);		
		url += XML_FORMAT;
		return url;
	}
	
	/**
	 * A null remote name means the file keeps its display name on the device.
	 */
	public boolean fileUploadPost(String destDirectory, Camera photo) throws OrionServerException,
		IllegalStateException, XmlPullParserException, InterruptedException {
		return fileUploadPost(destDirectory, photo, null);
	}
	
	/**
	 * Uploads a photo to a hidden "." + local name and then renames it to remoteName, or to the
	 * display name when remoteName is null. It returns false without a request when
	 * DetectOrionLanAccess reports status 0 or the main client is busy. The rename runs on the
	 * upload client while the main client is still held. A rename that returns false because that
	 * client is busy still leaves this method returning true.
	 */
	public boolean fileUploadPost(String destDirectory, Camera photo, String remoteName) throws OrionServerException,
			IllegalStateException, XmlPullParserException, InterruptedException {
	
		// Device is offline
	
		if (0 == DetectOrionLanAccess.getInstance().getDeviceStatus()) {
			return false;
		}
		
		String fullFileName = photo.fullPath;
		// destDirectory must not end with "/", or the path gets a doubled separator before the
		// file name.
		String filePath = destDirectory + "/";
		
		String targetName = remoteName != null ? remoteName : photo.display_name;
		
		if (!DetectOrionLanAccess.getInstance().getMainHttpUtils().trylock()) {
			return false;
		}
	
		boolean re = false;
	
		HttpResponse response = null;
		try {
			boolean re1 = updateAndCheckAuth();
	
			String orginalFileName = "."
					+ fullFileName.substring(
							fullFileName.lastIndexOf("/") + 1,
							fullFileName.length());
	
			String url = getBaseUrl() + URL_UPLOAD;
	
			String templateUrl = shareFolder
					+ filePath + orginalFileName;
	
			// URL-encode each segment of the full path, as getFileUplaodUrl does
			url = encodeParams(url, templateUrl);
			url += XML_FORMAT;
	
			// An empty remote name picks the two-argument upload; otherwise the remote name is
			// passed to HttpUtils as well.
			if (StringUtils.isEmpty(remoteName)) {
				response = DetectOrionLanAccess.getInstance().getMainHttpUtils().fileUpload(url, fullFileName);
			} else {
				response = DetectOrionLanAccess.getInstance().getMainHttpUtils().fileUpload(url, fullFileName, remoteName);
			}
	
			int code = response.getStatusLine().getStatusCode();
	
			switch(code) {
			case 200:
			case 201: {
					re = true;
					Log.i(tag, "fileUploadInchunks: statusCode= " + code);
					renameFile(filePath, orginalFileName, targetName);
				}
				break;
			// 611 gets no special handling and is thrown like any other failure code.
			case 611:
			default:
				checkErrorCode(code);
				throw new OrionServerException(code, response);
			}
		} catch (IOException e) {
			throw new OrionServerException(e);
		} finally {
			HttpUtils.releaseResponse(response);
			DetectOrionLanAccess.getInstance().getMainHttpUtils().unlock();
		}
	
		return re;
	}
	
	/**
	 * Acts only when status differs from the stored value. Anything but OFFLINE counts as online.
	 * When given, the device's isOnline is updated, and CacheAgentManager is always notified.
	 * Example: WAN to LAN stores LAN and notifies with online true again; LAN to LAN does nothing.
	 */
	public synchronized void setDeviceStatus(final NasDevice currentDevice,
			final int status) {
		if (deviceStatus != status) {
			this.deviceStatus = status;
			boolean online = true;
			if (status == ORION_DEVICE_STATUS_OFFLINE) {
				online = false;
			} else {
				online = true;
			}
			if(null != currentDevice) {
				currentDevice.isOnline = online;
				if (online) {
					Log.d(tag, "the divice is on line : " + currentDevice.deviceUUID);
				} else {
					Log.d(tag, "the divice is off line : " + currentDevice.deviceUUID);
				}
			} else {
				if (online) {
					Log.d(tag, "the network is on line!");							
				} else {
					Log.d(tag, "the network is off line!");
				}
			}
			
			CacheAgentManager.getInstance().notifyConnectivityChanged(false, online);
		}
	}
	
	/**
	 * Removes this handset's device user on a dedicated client: log in on the subdomain, save
	 * cookies, then delete through the overload below. Every failure is logged and turns into
	 * false. The client is closed in finally, and no logout is sent.
	 */
	public boolean deleteDeviceUser(NasDevice device, String subdonmain)
					throws OrionServerException {
		boolean isDeleteDeviceUserSuccess = false;
		HttpUtils http4DeleteDevice = null;
		Set<Integer> networkTypes = NetworkManager.getNetworkTypes();
		if (networkTypes.contains(ConnectivityManager.TYPE_WIFI)) {
			http4DeleteDevice = new HttpUtils(60000, 60000, 1);
		} else {
			http4DeleteDevice = new HttpUtils(60000, 60000, 1);
		}

		try {
			String url = DetectOrionLanAccess.HTTPS_HEADER + subdonmain
					+ ORION_HTTP_API;
			
			DetectOrionLanAccess.getInstance().login(http4DeleteDevice,
					DetectOrionLanAccess.HTTPS_HEADER,
					subdonmain, device.deviceUserID, device.deviceUserAuth);
			// save the cookies
			http4DeleteDevice.saveCurrentCookies();

			isDeleteDeviceUserSuccess = deleteDeviceUser(http4DeleteDevice, device, url);

			Log.d(tag,
					"delete device user success ... " + device);
			
		} catch (OrionServerException e) {
			Log.e(tag, "deleteDeviceUser : " + e.getErrorMessage(), e);
		} catch (Exception e) {
			Log.e(tag, "deleteDeviceUser", e);
		} finally {
			try {
				http4DeleteDevice.close();
			} catch (Exception e) {
				Log.e(tag, "deleteDeviceUser", e);
			}
		}

		return isDeleteDeviceUserSuccess;
	}
	
	/**
	 * Checks the stored credentials by logging in and out on a dedicated client. On success it
	 * marks internet access available and the device online. It returns false only for an
	 * OrionServerException with code 401. Network or other failures still return true, so callers
	 * do not drop a user just because the device is unreachable.
	 */
	public boolean checkDeviceUserVaild(NasDevice device) {
		Log.i(tag,
				"check whether device user is vaild : " + device);
		HttpUtils http4CheckDeviceUser = null;
		Set<Integer> networkTypes = NetworkManager.getNetworkTypes();
		if (networkTypes.contains(ConnectivityManager.TYPE_WIFI)) {
			http4CheckDeviceUser = new HttpUtils(60000, 60000, 1);
		} else {
			http4CheckDeviceUser = new HttpUtils(60000, 60000, 1);
		}
		
		try {
			String url = DetectOrionLanAccess.HTTPS_HEADER + device.subdomain
					+ ORION_HTTP_API;
			
			DetectOrionLanAccess.getInstance().login(http4CheckDeviceUser,
					DetectOrionLanAccess.HTTPS_HEADER,
					device.subdomain, device.deviceUserID, device.deviceUserAuth);

			DetectOrionLanAccess.getInstance().logout(http4CheckDeviceUser, url);
			// assume the device is online while user can login
			CacheAgentManager.getInstance().setInternetAccessable(true);
							
			device.isOnline = true;
		} catch (OrionServerException e) {
			Log.e(tag, "checkDeviceUserVaild : " + e.getErrorMessage(), e);
			if (e.getErrorCode() == 401) {				
				return false;
			}
		} catch (Exception e) {
			Log.e(tag, "checkDeviceUserVaild", e);
		} finally {
			try {
				http4CheckDeviceUser.close();
			} catch (Exception e) {
				Log.e(tag, "checkDeviceUserVaild", e);
			}
		}

		return true;
	}

	
	/**
	 * Sends DELETE to "/device_user/<id>?format=xml" with the id and auth code as parameters on a
	 * client that is already logged in. A 200 or 201 returns true; any other code goes through
	 * checkErrorCode and is thrown.
	 */
	public boolean deleteDeviceUser(HttpUtils http4DeleteDevice,
			NasDevice device, String url) throws OrionServerException { 
		boolean isDeleteDeviceUserSuccess = false;
		HttpResponse response = null;
		try {
			Map<String, String> params = new HashMap<String, String>();
			String deviceUserID = device.deviceUserID;
			params.put(DEVICE_USER_ID, deviceUserID);
			params.put(DEVICE_USER_AUTH_CODE, device.deviceUserAuth);
			url += URL_UPDATE_DEVICE_USER + deviceUserID + XML_FORMAT;
			response = http4DeleteDevice.executeDelete(url, params);
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode == 200 || statusCode == 201) {
				isDeleteDeviceUserSuccess = true;
			} else {
				checkErrorCode(statusCode);
				throw new OrionServerException(statusCode, response);
			}
		} catch (IOException e) {
			throw new OrionServerException(e);
		} finally {
			HttpUtils.releaseResponse(response);
		}
		return isDeleteDeviceUserSuccess;
	}

	/**
	 * Returns a new map filled by readRemoteDir. JSON errors are logged there and not thrown, so a
	 * malformed body gives an empty or partly filled map rather than an exception. Only
	 * IllegalStateException and IOException reach the caller.
	 */
	public Map<String, OrionCameraPhoto> getRemoteFiles(HttpResponse response) throws IOException {

		Map<String, OrionCameraPhoto> remoteFiles = null;

		BufferedReader br = null;

		try {
			remoteFiles = new HashMap<String, OrionCameraPhoto>();

			readRemoteDir(response, remoteFiles);

		} catch (IllegalStateException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
		}

		return remoteFiles;

	}

	/**
	 * Expects {"dir":{"entry":[...]}} where each entry has path, name, is_dir and mtime, and files
	 * also carry size. Size is read only for files, so directories keep whatever size
	 * OrionCameraPhoto starts with. Entries are keyed by name, so a later duplicate replaces an
	 * earlier one. Returns true only when every entry parsed.
	 */
	private boolean readRemoteDir(HttpResponse response,
			Map<String, OrionCameraPhoto> remoteFiles) throws IOException {

		boolean re = false;

		JSONArray photos;
		JSONObject json;
		String s = getSimpleString(response);
		OrionCameraPhoto op;

		try {
			json = new JSONObject(s);

			json = json.getJSONObject("dir");
			photos = json.getJSONArray("entry");
			for (int i = 0; i < photos.length(); i++) {
				json = photos.getJSONObject(i);
				String path = json.getString("path");
				String name = json.getString("name");
				
				op = new OrionCameraPhoto();
				boolean isDir = json.getBoolean("is_dir");
				op.setDir(isDir);
				if(!isDir) {
					long size = json.getLong("size");
					op.setSize(size);
				}
				op.setPath(path);
				op.setName(name);
				// mtime is read as an int and stored unchanged through setMdate.
				int modyfyDate = json
						.getInt("mtime");
				op.setMdate(modyfyDate);
				remoteFiles.put(name, op);
			}
			re = true;
		} catch (JSONException e) {
			Log.e(tag, e.getMessage(), e);
		}

		return re;
	}

	/**
	 * Returns the body as text with a "\n" after every line, including the last, or null when
	 * reading fails. Those failures are logged, not thrown. The reader is closed in finally, which
	 * also closes the entity stream.
	 */
	public String getSimpleString(HttpResponse httpResponse) {
		HttpEntity entity = httpResponse.getEntity();
		BufferedReader bufferedReader = null;
		String response = null;
		try {
			String contentEncoding = "UTF-8";
			// The charset is taken from the Content-Type when it names one, otherwise UTF-8.
			String charset = EntityUtils.getContentCharSet(entity);
			if (!TextUtils.isEmpty(charset)) {
				contentEncoding = charset;
			}

			bufferedReader = new BufferedReader(new InputStreamReader(
					entity.getContent(), contentEncoding));
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line).append('\n');
			}
			response = stringBuilder.toString();
		} catch (IllegalStateException error) {
			Log.e(tag, error.getMessage(), error);
		} catch (IOException error) {
			Log.e(tag, error.getMessage(), error);
		} finally {
			if (null != bufferedReader) {
				try {
					bufferedReader.close();
				} catch (IOException error) {
					Log.e(tag, error.getMessage(), error);
				}
			}
		}
		return response;
	}
}
