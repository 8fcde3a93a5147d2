/*
 * Decides whether a stored NAS device can be reached over the local network or only through its
 * remote subdomain, logs in over whichever route answers first, and keeps the HTTP clients that
 * later requests use. One shared instance holds the login flag, the current LAN/WAN/offline status
 * and three HttpUtils clients: main, database download and upload. login refreshes the device's
 * addresses through a device-user lookup when needed, runs a LAN and a WAN login on two threads,
 * and keeps the client of the route that succeeded. After a successful login the upload and
 * download clients take the main client's cookie store, and logout, getBaseUrl, the timeout
 * setting and network-change handling all read the status chosen by login.
 */
package com.prinetor.core;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.model.NasDevice;
import com.prinetor.ui.activity.DevicesActivity;
import com.prinetor.util.CustomHttpClient;
import com.prinetor.util.HttpUtils;
import com.prinetor.util.Log;
import com.prinetor.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.params.CoreConnectionPNames;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 检测Orion服务是否可以LAN访问
 */
public class DetectOrionLanAccess {
    /**
     * Gates only the verbose log calls; setting it to false removes those log lines and changes
     * nothing else.
     */
    private static final boolean DEBUG = true;

    private final static String tag = "DetectOrionLanAccess";

    /**
     * Created lazily by getInstance under the class lock, so every caller shares one set of login
     * state and clients.
     */
    private static DetectOrionLanAccess instance = null;

    /**
     * Client for uploads, with 60 s connect and socket timeouts; after a successful login it is
     * given the main client's cookie store so its requests carry the same session.
     */
    private HttpUtils uploadHttpUtils = null;

    /**
     * Query parameter names: the id and auth code go with the login request, while
     * DEVICE_USER_AUTH goes with the device-user lookup in deviceRedirect and
     * getTechnologyVersion.
     */
    public static final String DEVICE_USER_ID = "device_user_id";
    public static final String DEVICE_USER_AUTH_CODE = "device_user_auth_code";
    public static final String DEVICE_USER_AUTH = "device_user_auth";

    /**
     * Set to the current time on a successful login and back to 0 when a login fails or on logout.
     */
    private long lastLoginTime = 0;
    /**
     * Public login flag: login returns true at once while it is set unless forced, login's finally
     * sets it to the outcome, and logout clears it.
     */
    public AtomicBoolean loginned = new AtomicBoolean(false);
    /**
     * Holds one of the three status constants and starts as WAN; getBaseUrl uses it to choose the
     * LAN address over the subdomain, and resetTimemout uses it to choose the socket timeout.
     */
    private int deviceStatus = ORION_DEVICE_STATUS_WAN;
    /**
     * OFFLINE (0) is the only value that setDeviceStatus treats as the device being offline; LAN
     * and WAN both count as online.
     */
    public static final int ORION_DEVICE_STATUS_OFFLINE = 0;

    public static final int ORION_DEVICE_STATUS_WAN = 1;
    public static final int ORION_DEVICE_STATUS_LAN = 2;
    /**
     * API root path that is placed after the host in every device URL built here, including login,
     * logout and getBaseUrl.
     */
    public static final String ORION_HTTP_API = "/api/1.0/rest";

    // api url and parameter
    public static String URL_REDIRECT = "/device?device_user_id=%s&device_user_auth=%s";
    /**
     * Login and logout paths are appended to the device API root; URL_UPDATE_DEVICE_USER is
     * instead appended to the configured server URL and followed by the device user id.
     */
    public static String URL_LOGIN = "/login";
    public static String URL_LOGOUT = "/logout";
    public static String URL_UPDATE_DEVICE_USER = "/device_user/";
    public static String URL_DEVICE = "/device";

    /**
     * Scheme prefix for device hosts; checkDeviceDeleted uses HTTPS_HEADER, which holds the same
     * prefix.
     */
    public static String ORION_HTTP_HEADER = "https://";
    public static String HTTPS_HEADER = "https://";
    /**
     * Query suffix asking for XML responses, which getRedirectResult and getTechnologyVersion read
     * with a pull parser.
     */
    public static String XML_FORMAT = "?format=xml";
    public static String XML_JSON = "?format=json";

    /**
     * Wi-Fi SSID recorded after each login request that returns without throwing;
     * changeNetworkStatus skips the re-login when the same non-null SSID is reported again.
     */
    public static String lastRouterSSID = "";

    /**
     * True only while login is running; login's finally always sets it back to false, even when
     * the login throws.
     */
    private AtomicBoolean checkingDeviceStatus = new AtomicBoolean(false);
    /**
     * Background re-login thread started by changeNetworkStatus; a new one is started only when
     * this one is null or finished, and logout interrupts it.
     */
    private Thread changeThread = null;

    /**
     * Makes sure a single login call runs deviceRedirect at most once, whether the lookup happens
     * in step 1 or in step 3.
     */
    boolean hasDoneDeviceRedirect = false;
    /**
     * Handshake between the two login threads and the thread waiting in DetectWanLanLogin: the
     * Finish flags mark a route as done whether it succeeded or not, and the Login flags mark
     * success. The threads write them while holding the instance monitor and then call notifyAll.
     */
    private boolean lanLogin = false;
    private boolean wanLogin = false;
    private boolean lanFinish = false;
    private boolean wanFinish = false;

    /**
     * Error from the WAN login thread, kept so that DetectWanLanLogin can rethrow it when neither
     * route logged in; errors from the LAN thread are never stored here.
     */
    private OrionServerException exception = null;

    /**
     * Clients built fresh by each login thread for every attempt; the client of the route that
     * succeeds becomes mainHttpUtils.
     */
    private HttpUtils lanHttpUtils = null;
    private HttpUtils wanHttpUtils = null;

    /**
     * Client for ordinary API calls; DetectWanLanLogin replaces it with the winning route's
     * client, and its cookie store is then shared with the other two clients.
     */
    private HttpUtils mainHttpUtils = new HttpUtils(60 * 1000, 60 * 1000, 1);
    /**
     * Same 60 s connect timeout but a 180 s socket timeout, which suits the long database
     * transfers; resetTimemout is never applied to this client.
     */
    private HttpUtils dbDownloadHttpUtils = new HttpUtils(60 * 1000, 180 * 1000, 1);

    /**
     * Network types recorded at construction and replaced by changeNetworkStatus; login and the
     * lookups read this copy rather than asking NetworkManager again. Type 1 is what the logs
     * label wifi, and only with it is a LAN login tried.
     */
    private Set<Integer> lastNetworkTypes;

    /**
     * Private so that the only way to get an instance is getInstance.
     */
    private DetectOrionLanAccess() {
        uploadHttpUtils = new HttpUtils(60 * 1000, 60 * 1000, 1);
        lastNetworkTypes = NetworkManager.getNetworkTypes();
    }

    /**
     * 创建类唯一实例
     * 
     * @return
     */
    public synchronized static DetectOrionLanAccess getInstance() {
        // The method is synchronized on the class, so two threads calling at the same time still
        // get the same single instance.
        if (instance == null) {
            instance = new DetectOrionLanAccess();
        }
        return instance;
    }

    /**
     * Refreshes the connection managers but keeps the same three HttpUtils objects, unlike
     * resetHttpUtils, which replaces them.
     */
    public void resetConnection() {
        if (mainHttpUtils != null) {
            mainHttpUtils.refreshConnectionManager();
        }
        if (dbDownloadHttpUtils != null) {
            dbDownloadHttpUtils.refreshConnectionManager();
        }
        if (uploadHttpUtils != null) {
            uploadHttpUtils.refreshConnectionManager();
        }
    }

    /**
     * The new clients do not share the cookie store that login copied between the old clients, and
     * mainHttpUtils no longer holds the winning login client.
     */
    public void resetHttpUtils() {
        mainHttpUtils = new HttpUtils(60 * 1000, 60 * 1000, 1);
        dbDownloadHttpUtils = new HttpUtils(60 * 1000, 180 * 1000, 1);
        uploadHttpUtils = new HttpUtils(60 * 1000, 60 * 1000, 1);
    }

    /**
     * Runs on the instance monitor, the same lock that login holds, so it never overlaps a login.
     * It pauses NetworkManager, forces a re-login of the current device, and restarts
     * NetworkManager in finally even when the login throws.
     */
    public synchronized boolean resetNetwork() {
        Log.w(tag, "downloadStop = true");
        NetworkManager.getInstance().stop();
        try {
            // isForce true skips the shortcut in login that returns true at once while already
            // logged in.
            boolean isSuccess = login(CacheAgentManager.getInstance().currentDevice(), true);
            if (isSuccess) {
                CacheAgentManager.getInstance().notifyConnectivityChanged(false, true);
            }
        } catch (Exception e) {
            if (DEBUG) {
                Log.w(tag, "resetNetwork", e);
            }
            return false;
        } finally {
            Log.w(tag, "downloadStop = false");
            NetworkManager.getInstance().start();
        }
        return false;
    }

    /**
     * 把数据库中数据传入，查看LAN方式是否可以登录
     * 
     * @param device 数据库中保存的设备
     * @return
     * @throws OrionServerException
     */
    public synchronized boolean detectLanAccessByReLogin(NasDevice device) throws OrionServerException {
        // Forces a fresh login for a device read from the database; login already sends the
        // connectivity notice on success, and this call sends it once more.
        boolean isSuccess = login(device, true);
        if (isSuccess) {
            CacheAgentManager.getInstance().notifyConnectivityChanged(false, true);
        }
        return isSuccess;
    }

    /**
     * 登录Orion服务
     * 
     * @param device
     * @param isForce
     * @return
     * @throws OrionServerException
     */
    public synchronized boolean login(NasDevice device, boolean isForce) throws OrionServerException {

        // A null device returns false before any state changes, so the login flag and the device
        // status stay as they were.
        if (device == null) {
            Log.w(tag, "device is empty!");
            return false;
        }
        // An empty or missing set of network types means there is no network, so the device is
        // marked offline and no request is made.
        final Set<Integer> types = lastNetworkTypes;
        if (types == null || types.isEmpty()) {
            Log.w(tag, "types is empty and set device offline!");
            setDeviceStatus(device, ORION_DEVICE_STATUS_OFFLINE);
            return false;
        }

        // Returns true at once while already logged in, so an unforced call makes no request;
        // callers pass isForce true to always re-check the routes.
        if (loginned.get() && !isForce) {
            return true;
        }

        boolean tmpLoginned = false;

        // The flag is set before any network work and is cleared in finally on every exit.
        checkingDeviceStatus.set(true);
        hasDoneDeviceRedirect = false;
        try {
            // 1. 如果本地IP地址为空，则进行域名重定向，获取到新的本地IP地址

            if (TextUtils.isEmpty(device.lanAddress)) {
                // Interrupt checks between steps let an interrupted re-login thread, such as one
                // stopped by logout, leave early and return false.
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                Log.i(tag, "login1. local IP is null, try to fetch local IP");

                // Set before the lookup so that step 3 does not run a second lookup during the
                // same call.
                hasDoneDeviceRedirect = true;

                deviceRedirect(device);
            }

            // 2. 对LAN方式和WAN方式均尝试连接，如果有接口连接成功，则认为登录成功
            if (DEBUG) {
                Log.d(tag,
                        "wifi=" + types.contains(1) + "; lanAddress="
                                + device.lanAddress + "; subdomain=" + device.subdomain);
            }
            // First attempt: LAN only when network type 1 is present (DetectWanLanLogin also
            // requires a non-empty LAN address), and WAN always.
            tmpLoginned = DetectWanLanLogin(device, types.contains(1), true);

            // 3. 如果LAN方式和WAN方式登录都失败了，重新尝试进行域名重定向，获取更新本地IP地址，使用新的IP地址再登录
            if (!tmpLoginned) {
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                // Keeps the addresses from before the second lookup, so that step 3 retries only
                // the routes whose address changed.
                String oldLanAddress = device.lanAddress;
                String oldWanAddress = device.subdomain;

                if (!hasDoneDeviceRedirect) {
                    Log.i(tag, "login3. try to re-fetch LAN IP");

                    hasDoneDeviceRedirect = true;

                    deviceRedirect(device);
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    if (DEBUG) {
                        Log.d(tag,
                                "wifi=" + types.contains(1) + "; lanAddress="
                                        + device.lanAddress + "; subdomain=" + device.subdomain);
                    }
                }

                // A LAN retry needs a changed, non-empty LAN address and network type 1. If step 1
                // already ran the lookup, no new lookup happens, the old and new addresses match,
                // both flags are false, and DetectWanLanLogin returns false at once.
                boolean needLanLogin = !StringUtils.isEquals(oldLanAddress, device.lanAddress)
                        && types.contains(1)
                        && !TextUtils.isEmpty(device.lanAddress);
                boolean needWanLogin = !StringUtils.isEquals(oldWanAddress, device.subdomain);

                tmpLoginned = DetectWanLanLogin(device, needLanLogin, needWanLogin);
            }

            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            // On success the internet is marked reachable and the time is recorded. On failure the
            // time is reset and offline is reported, then false is returned, and finally still
            // stores false in loginned.
            if (tmpLoginned) {
                NetworkManager.getInstance().setInternetAccessable(true);
                CacheAgentManager.getInstance().notifyConnectivityChanged(false, true);
                lastLoginTime = System.currentTimeMillis();
            } else {
                lastLoginTime = 0;
                NetworkManager.getInstance().setInternetAccessable(false);
                CacheAgentManager.getInstance().notifyConnectivityChanged(false, false);
                return false;
            }

            // mainHttpUtils is now the client of the winning route, so the cookies saved here are
            // that login's session.
            mainHttpUtils.saveCurrentCookies();

            // 同步Cookie
            CustomHttpClient httpMainClient = (CustomHttpClient) mainHttpUtils.getHttpClient();
            // Both casts assume that every HttpUtils here builds a CustomHttpClient. The upload
            // and download clients take the main client's cookie store so that their requests
            // carry the same login session.
            CookieStore cookieStore = httpMainClient.getCookieStore();

            CustomHttpClient httpDownloadClient = (CustomHttpClient) dbDownloadHttpUtils.getHttpClient();
            httpDownloadClient.setCookieStore(cookieStore);

            CustomHttpClient httpUploadClient = (CustomHttpClient) uploadHttpUtils.getHttpClient();
            httpUploadClient.setCookieStore(cookieStore);

            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            // Only a successful login that was not interrupted makes this device the current one
            // and marks it online and logged in.
            CacheAgentManager.getInstance().setCurrentDevice(device);
            CacheAgentManager.getInstance().currentDevice().isOnline = true;
            CacheAgentManager.getInstance().currentDevice().isLogin.set(true);
            // Restarts NetworkManager, which resetNetwork and changeNetworkStatus stop before a
            // re-login.
            NetworkManager.getInstance().start();
        } catch (OrionServerException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception is wrapped, so callers only ever need to handle
            // OrionServerException.
            throw new OrionServerException(e);
        } finally {
            // loginned takes tmpLoginned, which is already true once a route has logged in, even
            // if a later step such as the cookie copy throws.
            checkingDeviceStatus.set(false);
            loginned.set(tmpLoginned);
            // an interrupted login is abandoned silently
            if (Thread.currentThread().isInterrupted()) {
                // Returning from finally discards any exception from the try block, so an
                // interrupted caller gets false instead of the exception.
                return false;
            }
        }
        // Returns the value just stored by finally, which is the outcome of this attempt.
        return loginned.get();
    }

    private boolean DetectWanLanLogin(final NasDevice device, final boolean needLanLogin, final boolean needWanLogin)
            throws OrionServerException {
        // With neither route requested it returns false without clearing the results of the
        // previous attempt.
        boolean success = false;
        if (!needWanLogin && !needLanLogin) {
            return false;
        }
        // Clears the results of any earlier attempt before new threads start writing them.
        lanLogin = false;
        wanLogin = false;
        lanFinish = false;
        wanFinish = false;
        exception = null;

        Thread lanLoginThread = null;
        Thread wanLoginThread = null;

        // login by LAN address
        if (needLanLogin && !TextUtils.isEmpty(device.lanAddress)) {
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            // The LAN client uses a 30 s connect and 20 s socket timeout, shorter than the WAN
            // client's 60 s and 60 s, so an unreachable local address gives up sooner.
            lanLoginThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stays at -1 when the request throws, and -1 counts as a failed LAN login in
                    // finally.
                    int statusCode = -1;
                    try {
                        lanHttpUtils = changeHttpClient(null, 30, 20);
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        Log.i(tag, "try to login with local IP : " + device.lanAddress);
                        statusCode = login(lanHttpUtils, ORION_HTTP_HEADER, device.lanAddress, device.deviceUserID,
                                device.deviceUserAuth);
                    } catch (Exception e) {
                        // LAN errors are only logged and never stored in exception, so a LAN
                        // failure on its own never reaches the caller as an exception.
                        if (DEBUG) {
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            Log.w(tag, "login --> " + device.lanAddress, e);
                        }
                    } finally {
                        // An interrupted thread returns here without setting its Finish flag or
                        // calling notify, so a route that lost the race and was interrupted leaves
                        // the chosen result unchanged.
                        synchronized (DetectOrionLanAccess.this) {
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            lanFinish = true;
                            // Only status 200 or 201 counts as success; the login overload has
                            // already turned a non-2xx response whose body contains "Success" into
                            // 200.
                            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED) {
                                lanLogin = true;
                            }
                            // Wakes the caller, which waits on this same monitor in
                            // DetectWanLanLogin.
                            DetectOrionLanAccess.this.notifyAll();
                        }
                    }
                }
            });
            lanLoginThread.start();
        } else {
            // Marked finished at once so that the caller waits only for the WAN thread.
            lanFinish = true;
        }

        // login by WAN subdomain
        if (needWanLogin) {
            // The WAN route logs in through the device subdomain.
            wanLoginThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int statusCode = -1;
                    try {
                        // Both branches build the same client with 60 s connect and socket
                        // timeouts.
                        if (needLanLogin) {
                            wanHttpUtils = changeHttpClient(null, 60, 60);
                        } else {
                            wanHttpUtils = changeHttpClient(null, 60, 60);
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        Log.i(tag, "try to login with subDomain : " + device.subdomain);
                        statusCode = login(wanHttpUtils, ORION_HTTP_HEADER, device.subdomain, device.deviceUserID,
                                device.deviceUserAuth);
                    } catch (OrionServerException e) {
                        // Stored under the monitor so that the caller reads a complete value after
                        // it wakes; it is rethrown only when neither route logged in.
                        synchronized (DetectOrionLanAccess.this) {
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            exception = e;
                        }
                        if (DEBUG) {
                            Log.w(tag, "login --> " + device.subdomain, e);
                        }
                    } catch (Exception e) {
                        if (DEBUG) {
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            Log.w(tag, "login --> " + device.subdomain, e);
                        }
                    } finally {
                        synchronized (DetectOrionLanAccess.this) {
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            // Status 0 comes from the login overload when the request hits an
                            // IOException on a non-LAN host and checkDeviceDeleted does not throw:
                            // statusCode keeps its initial 0, so the device is marked offline.
                            wanFinish = true;
                            switch (statusCode) {
                            case HttpStatus.SC_OK:
                            case HttpStatus.SC_CREATED:
                                wanLogin = true;
                                break;
                            // Any status other than 200, 201 or 0 is only logged; wanLogin stays
                            // false.
                            case 0:
                                if (DEBUG) {
                                    Log.i(tag, "wan login response statusCode --> " + statusCode);
                                }
                                setDeviceStatus(device, ORION_DEVICE_STATUS_OFFLINE);
                                break;
                            default:
                                if (DEBUG) {
                                    Log.i(tag, "wan login response statusCode --> " + statusCode);
                                }
                                break;
                            }
                            // Wakes the caller after the WAN result is stored, whether it
                            // succeeded or not.
                            DetectOrionLanAccess.this.notifyAll();
                        }
                    }
                }
            });
            wanLoginThread.start();
        } else {
            // Marked finished at once so that the caller waits only for the LAN thread.
            wanFinish = true;
        }

        if (DEBUG) {
            Log.d(tag, "lanFinish = " + lanFinish + " : lanLogin = " + lanLogin);
            Log.d(tag, "wanFinish = " + wanFinish + " : wanLogin = " + wanLogin);
        }

        // Holding the monitor while checking the flags and calling wait means a thread that
        // finishes after the check cannot notify before the caller is waiting.
        synchronized (DetectOrionLanAccess.this) {
            if (!lanFinish || !wanFinish) {
                try {
                    // The first wake-up comes from whichever route finishes first; if either route
                    // has logged in by then, the attempt counts as a success.
                    DetectOrionLanAccess.this.wait();
                } catch (InterruptedException e1) {
                    return false;
                }
                // For example, if the LAN route fails first after its 20 s socket timeout while
                // WAN is still running, lanFinish is true, both Login flags are false, and the
                // caller waits a second time for the WAN result.
                if (lanLogin || wanLogin) {
                    success = true;
                } else if (!lanFinish || !wanFinish) {
                    // the first finished login failed, wait for the other one
                    try {
                        // A second wake-up can only come from the route that was still running.
                        DetectOrionLanAccess.this.wait();
                    } catch (InterruptedException e1) {
                        return false;
                    }
                    if (lanLogin || wanLogin) {
                        success = true;
                    }
                }

                // The routes that are still running are interrupted, so their finally blocks
                // return without touching the flags or the chosen client.
                if (lanLoginThread != null && lanLoginThread.isAlive()) {
                    lanLoginThread.interrupt();
                }
                if (wanLoginThread != null && wanLoginThread.isAlive()) {
                    wanLoginThread.interrupt();
                }

                try {
                    // LAN wins when both routes succeeded, and the chosen route sets both the
                    // device status and which client becomes mainHttpUtils.
                    if (lanLogin) {
                        setDeviceStatus(device, ORION_DEVICE_STATUS_LAN);
                        mainHttpUtils = lanHttpUtils;
                    } else if (wanLogin) {
                        setDeviceStatus(device, ORION_DEVICE_STATUS_WAN);
                        mainHttpUtils = wanHttpUtils;
                    } else if (exception != null) {
                        throw exception;
                    }
                } finally {
                    if (DEBUG) {
                        Log.d(tag, "lanFinish = " + lanFinish + " : lanLogin = " + lanLogin);
                        Log.d(tag, "wanFinish = " + wanFinish + " : wanLogin = " + wanLogin);
                    }
                }
            }

            // Returns whether either route logged in during this attempt.
            return success;
        }
    }

    public int login(HttpUtils httpUtils, String httpHeader, String subDomain, String deviceUserId,
            String deviceUserAuthCode) throws OrionServerException {
        // Stays 0 only when the request throws an IOException on a non-LAN host and
        // checkDeviceDeleted returns normally; in that case 0 is what gets returned.
        int statusCode = 0;
        try {
            // URL is header + host + API root + login path + XML suffix, and the host may be a LAN
            // address or a subdomain with an optional port.
            String url = httpHeader + subDomain + ORION_HTTP_API + URL_LOGIN + XML_FORMAT;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(DEVICE_USER_ID, deviceUserId);
            params.put(DEVICE_USER_AUTH_CODE, deviceUserAuthCode);

            Log.d(tag, getDeviceStatus() + " -----> login url: " + url);

            HttpResponse response = httpUtils.executeGet(url, params);

            statusCode = response.getStatusLine().getStatusCode();

            Log.i(tag, getDeviceStatus() + " -----> login: " + statusCode);

            // The whole body is read before the status checks. A non-2xx response whose body
            // contains "Success" is treated as 200, and this check runs before the 401 branch.
            String result = getInputStreamData(response.getEntity().getContent());
            if (statusCode != 200 && statusCode != 201 && result != null && result.contains("Success")) {
                statusCode = 200;
            } else if (statusCode == 401) {
                // For a remote host a 401 first re-checks the device through checkDeviceDeleted,
                // which may delete the stored device and throw on its own; otherwise code 1 is
                // thrown.
                if (!isLanIp(subDomain)) {
                    checkDeviceDeleted(httpUtils, deviceUserId, deviceUserAuthCode);
                }
                throw new OrionServerException(1, null);
            } else if (statusCode != 200 && statusCode != 201) {
                // Any remaining status other than 200 or 201 is thrown together with the response.
                throw new OrionServerException(statusCode, response);
            }
        } catch (IOException e) {
            // A network failure on a LAN address is thrown as an error; on a remote host it
            // triggers the deleted-device check instead and, if that returns, the method returns
            // 0.
            if (isLanIp(subDomain)) {
                throw new OrionServerException(e);
            } else {
                checkDeviceDeleted(httpUtils, deviceUserId, deviceUserAuthCode);
            }
        }
        // Records the current SSID on every path that returns without throwing, whatever the
        // status code.
        lastRouterSSID = PrineTorApplication.getInstance().getWifiSSID();
        return statusCode;
    }

    /**
     * Returns a new client with both timeouts converted from seconds to milliseconds; a given old
     * client is closed on a separate thread so the caller does not wait for the close. Every call
     * in this class passes null.
     */
    private HttpUtils changeHttpClient(final HttpUtils httpUtilsOld, final int timeOutSceConn,
            final int timeOutSecSocket) {
        if (httpUtilsOld != null) {
            final HttpUtils httpUtilsColse = httpUtilsOld;
            Thread changeHttpClientThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (httpUtilsColse != null) {
                            httpUtilsColse.close();
                        }
                    } catch (Exception e) {
                        Log.e(tag, "changeHttpClient -> close old http client", e);
                    }
                }
            });
            changeHttpClientThread
                    .setName(tag + "--> close Http Client for change time out seconds Thread");
            changeHttpClientThread.start();
        }
        return new HttpUtils(timeOutSceConn * 1000, timeOutSecSocket * 1000, 1);
    }

    /**
     * Refreshes the current device's addresses, then repeats the login against its refreshed
     * subdomain with the given client; a 401 there deletes the stored device record and throws.
     */
    public void checkDeviceDeleted(HttpUtils httpUtils, String deviceUserId, String deviceUserAuthCode)
            throws OrionServerException {
        HttpResponse response = null;
        try {
            NasDevice device = CacheAgentManager.getInstance().currentDevice();
            // Without a current device there is nothing to check, so it returns quietly.
            if (device == null) {
                return;
            }

            // The lookup may rewrite the current device's subdomain, so the subdomain is read only
            // after it.
            deviceRedirect(device);

            String subDomain = CacheAgentManager.getInstance().currentDevice().subdomain;
            String url = HTTPS_HEADER + subDomain + ORION_HTTP_API + URL_LOGIN + XML_FORMAT;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(DEVICE_USER_ID, deviceUserId);
            params.put(DEVICE_USER_AUTH_CODE, deviceUserAuthCode);

            Log.d(tag, getDeviceStatus() + " -----> login url: " + url);

            // IOExceptions from this request are only logged, so a network failure here never
            // deletes anything.
            response = httpUtils.executeGet(url, params);

            int statusCode = response.getStatusLine().getStatusCode();

            // Only a second 401 after the address refresh removes the stored record, which is
            // matched by the current device's id and device user id.
            if (statusCode == 401) {
                int orionServerType = Preferences.getInstance().getOrionServerType();
                CacheDBManager.getInstance().deleteOrionDeviceById("[WDTV]", orionServerType,
                        CacheAgentManager.getInstance().currentDevice().deviceID,
                        CacheAgentManager.getInstance().currentDevice().deviceUserID);
                throw new OrionServerException(statusCode, response);
            }

        } catch (IOException e) {
            Log.i(tag, "checkDeviceDeleted", e);
        }
    }

    /**
     * Asks the configured server for the device user's record; on 200 or 201 getRedirectResult
     * parses it and rewrites the device's LAN address and subdomain.
     */
    public boolean deviceRedirect(NasDevice device) throws OrionServerException {
        HttpResponse response = null;
        String subDomain = null;
        boolean result = false;
        final Set<Integer> types = lastNetworkTypes;
        // Without any network types the device is marked offline and no request is made.
        if (types != null && !types.isEmpty()) {
            String oldSubDomain = device.subdomain;
            HttpUtils httpUtils = null;
            String deviceUserId = device.deviceUserID;
            String deviceUserAuthCode = device.deviceUserAuth;
            try {
                String server = Preferences.getInstance().getOrionURL();
                // An empty server URL is first filled in from the stored server type and then read
                // again.
                if (StringUtils.isEmpty(server)) {
                    PrineTorApplication.getInstance().setOrionBaseURL(Preferences.getInstance().getOrionServerType());
                    server = Preferences.getInstance().getOrionURL();
                }
                String url = server + URL_UPDATE_DEVICE_USER + deviceUserId + XML_FORMAT;
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(DEVICE_USER_AUTH, deviceUserAuthCode);

                if (DEBUG) {
                    Log.d(tag, "deviceRedirect's url: " + url);
                }

                if (types.contains(1)) {
                    // Both branches build the same dedicated 60 s client, which finally closes, so
                    // the lookup never uses the main client's session.
                    httpUtils = changeHttpClient(null, 60, 60);
                } else {
                    httpUtils = changeHttpClient(null, 60, 60);
                }
                response = httpUtils.executeGet(url, params);

                int statusCode = response.getStatusLine().getStatusCode();

                if (DEBUG) {
                    Log.d(tag, "deviceRedirect statusCode = " + statusCode);
                }

                // Returns the parser's result for 200 or 201; other status codes fall through to
                // the code after the try block.
                switch (statusCode) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    result = getRedirectResult(response.getEntity().getContent(), device);
                    return result;
                }

            } catch (ClientProtocolException e) {
                Log.e(tag, "deviceRedirect", e);
            } catch (IOException e) {
                Log.e(tag, "deviceRedirect", e);
            } catch (XmlPullParserException e) {
                Log.e(tag, "deviceRedirect", e);
            } catch (IllegalStateException e) {
                Log.e(tag, "deviceRedirect", e);
            } finally {
                // The finally block runs on the early return as well, so the response is always
                // released and the lookup client always closed.
                HttpUtils.releaseResponse(response);
                if (httpUtils != null) {
                    httpUtils.close();
                }
            }
            result = subDomain != null && !subDomain.equals(oldSubDomain);
        } else {
            // Marking the device offline also reports the change through setDeviceStatus when the
            // device was online.
            setDeviceStatus(device, ORION_DEVICE_STATUS_OFFLINE);
        }
        return result;

    }

    /**
     * Applies the status to whatever device is current.
     */
    public void setDeviceStatus(int newStatus) {
        setDeviceStatus(CacheAgentManager.getInstance().currentDevice(), newStatus);
    }

    /**
     * Synchronized so that it reads the value under the same lock setDeviceStatus writes it with.
     */
    public synchronized int getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * The status is always stored, but a connectivity notice is sent only when the device crosses
     * between offline and online.
     */
    public synchronized void setDeviceStatus(NasDevice device, int newStatus) {
        deviceStatus = newStatus;
        // For example, an online device moving from WAN to LAN sends no notice, while LAN to
        // OFFLINE clears isOnline and reports it.
        if (device.isOnline && newStatus == ORION_DEVICE_STATUS_OFFLINE) {
            device.isOnline = false;
            CacheAgentManager.getInstance().notifyConnectivityChanged(false, false);
        } else if (!device.isOnline && newStatus != ORION_DEVICE_STATUS_OFFLINE) {
            device.isOnline = true;
            CacheAgentManager.getInstance().notifyConnectivityChanged(false, true);
        }
    }

    /**
     * Reads every line, trims it and joins the lines with no separator, so a multi-line body
     * becomes one string that is good enough for the "Success" check.
     */
    private String getInputStreamData(InputStream inputStream) throws IOException {
        StringBuffer sb = new StringBuffer();

        BufferedReader read = new BufferedReader(new InputStreamReader(inputStream));

        while (true) {
            String str = read.readLine();
            if (str == null) {
                break;
            }
            sb.append(str.trim());
        }
        return sb.toString();
    }

    /**
     * Needs a current device with technolegyType 1, and otherwise throws code 1.
     */
    public String getBaseUrl() throws OrionServerException {
        if (CacheAgentManager.getInstance().currentDevice() == null
                || CacheAgentManager.getInstance().currentDevice().technolegyType != 1) {
            if (DEBUG) {
                Log.w(tag, "getBaseUrl --> currentDevice=" + CacheAgentManager.getInstance().currentDevice());
            }
            throw new OrionServerException(1, null);
        }
        String lanAddress = CacheAgentManager.getInstance().currentDevice().lanAddress;
        String subDomain = CacheAgentManager.getInstance().currentDevice().subdomain;
        String newDeviceIp = null;
        // A LAN status with an empty LAN address falls back to the subdomain, and an empty
        // subdomain there throws code 1.
        if (deviceStatus == ORION_DEVICE_STATUS_LAN && !StringUtils.isEmpty(lanAddress)) {
            newDeviceIp = lanAddress;
        } else if (StringUtils.isEmpty(subDomain)) {
            if (DEBUG) {
                Log.w(tag, "getBaseUrl --> currentDevice=" + CacheAgentManager.getInstance().currentDevice());
            }
            throw new OrionServerException(1, null);
        } else {
            newDeviceIp = CacheAgentManager.getInstance().currentDevice().subdomain;
        }
        return getBaseUrl(newDeviceIp);
    }

    /**
     * Reads the live network types instead of the stored copy.
     */
    public synchronized void switchNetworkType() {
        final int oldDeviceStatus = deviceStatus;
        Set<Integer> types = NetworkManager.getNetworkTypes();
        // Only WAN with network type 1 present moves to LAN; every other case, including LAN while
        // on network type 1, becomes WAN.
        if (types.contains(1) && deviceStatus == ORION_DEVICE_STATUS_WAN) {
            deviceStatus = ORION_DEVICE_STATUS_LAN;
        } else {
            deviceStatus = ORION_DEVICE_STATUS_WAN;
        }
        if (deviceStatus != oldDeviceStatus) {
        }
    }

    /**
     * Joins header, host and API root; request paths such as the logout path are appended later.
     */
    public String getBaseUrl(String subDomain) {
        return ORION_HTTP_HEADER + subDomain + ORION_HTTP_API;
    }

    /**
     * Acts only for a current device with technolegyType 1.
     */
    public void changeNetworkStatus(Set<Integer> networkTypes) {
        CacheAgentManager cacheAgent = CacheAgentManager.getInstance();
        NasDevice device = cacheAgent.currentDevice();
        if (device != null && device.technolegyType == 1) {
            String newRouterSSID = PrineTorApplication.getInstance().getWifiSSID();
            // A non-null SSID equal to the one from the last login means the same network, so the
            // re-login is skipped; a null SSID always goes on.
            if (newRouterSSID != null && StringUtils.isEquals(lastRouterSSID, newRouterSSID)) {
                return;
            }
            // Stores the SSID and types before starting the thread so that the re-login reads the
            // new types.
            lastRouterSSID = newRouterSSID;
            lastNetworkTypes = networkTypes;

            if (NetworkManager.isNetworkOk()) {
                if (DEBUG) {
                    Log.d(tag, "changeNetworkStatus for network ok");
                }
                // Starts a re-login thread only when none is still running, so repeated network
                // events do not pile up logins.
                if (changeThread == null || !changeThread.isAlive()) {
                    changeThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // resetNetwork stops NetworkManager again and restarts it in its own
                            // finally block.
                            NetworkManager.getInstance().stop();
                            if (resetNetwork()) {
                                CacheAgentManager.getInstance().notifyConnectivityChanged(false, true);
                            }
                            // Cleared when the run ends so that the next network change can start
                            // a new thread.
                            changeThread = null;
                        }
                    });
                    changeThread.setName(tag + "--> change network status thread");
                    changeThread.start();
                }
            }
        }

    }

    /**
     * Treats a missing device, a missing main client or not being logged in as already logged out,
     * and returns true.
     */
    public synchronized boolean logout() {
        boolean result = false;
        NasDevice device = CacheAgentManager.getInstance().currentDevice();
        if (device == null || mainHttpUtils == null || !loginned.get()) {
            return true;
        }
        // tryLock does not block; if the main client is busy, it returns false and local login
        // state is left untouched.
        if (mainHttpUtils.trylock()) {
            try {
                result = logout(mainHttpUtils, getBaseUrl());
            } catch (Exception e) {
                Log.i(tag, "logout", e);
            } finally {
                // Local state is cleared whether or not the server accepted the logout:
                // NetworkManager is stopped, any re-login thread is interrupted, and the login
                // flag and time are reset.
                NetworkManager.getInstance().stop();
                if (changeThread != null && changeThread.isAlive() && !changeThread.isInterrupted()) {
                    changeThread.interrupt();
                    changeThread = null;
                }
                loginned.set(false);
                lastLoginTime = 0;
                // Clears the current device only if it is still the one that was logged out, so a
                // device switched in meanwhile is kept.
                if (device.equals(CacheAgentManager.getInstance().currentDevice())) {
                    CacheAgentManager.getInstance().setCurrentDevice(null);
                }
                // Runs in finally, so the lock taken by tryLock is released on every path.
                mainHttpUtils.unlock();
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Sends the logout request with no parameters and returns true only for status 200 or 201.
     */
    public boolean logout(HttpUtils httpUtils, String baseUrl) throws OrionServerException {
        HttpResponse response = null;
        try {
            String url = baseUrl + URL_LOGOUT + XML_FORMAT;

            response = httpUtils.executeGet(url, null);

            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200 || statusCode == 201) {

            } else {
                // This exception is caught just below and wrapped again, so callers receive it
                // nested inside another OrionServerException.
                throw new OrionServerException(statusCode, response);
            }

            return true;
        } catch (Exception e) {
            // Every failure, including a network error, reaches the caller as
            // OrionServerException.
            throw new OrionServerException(e);
        } finally {
            HttpUtils.releaseResponse(response);
        }
    }

    /**
     * The socket timeout is reset on each call, so the client handed out follows the current LAN
     * or WAN status.
     */
    public HttpUtils getMainHttpUtils() {
        resetTimemout(mainHttpUtils);
        return mainHttpUtils;
    }

    public HttpUtils getUploadHttpUtils() {
        resetTimemout(uploadHttpUtils);
        return uploadHttpUtils;
    }

    /**
     * Reads the live network types; the two non-LAN branches set the same value.
     */
    private void resetTimemout(HttpUtils httpUtils) {
        Set<Integer> types = NetworkManager.getNetworkTypes();
        // LAN status gives a 20 s socket timeout and anything else 60 s.
        if (deviceStatus == ORION_DEVICE_STATUS_LAN) {
            httpUtils.getHttpClient().getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(20 * 1000));
        } else if (types.contains(1)) {
            httpUtils.getHttpClient().getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(60 * 1000));
        } else {
            httpUtils.getHttpClient().getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(60 * 1000));
        }
    }

    /**
     * Returned without a timeout reset, so it keeps its 180 s socket timeout.
     */
    public HttpUtils getdbDownloadHttpUtils() {
        return dbDownloadHttpUtils;
    }

    /**
     * Reads the device-user lookup response and rewrites the device's LAN address and subdomain.
     * It returns false without changing the device when the status tag is not "Success", and true
     * otherwise.
     */
    private boolean getRedirectResult(InputStream inputStream, NasDevice device) throws IOException,
            XmlPullParserException {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(inputStream, "UTF-8");
        String user_sub_domain = null;
        String server_domain = null;
        String https_port = null;
        String local_ip = null;
        String device_name = null;
        for (int event = xmlPullParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlPullParser.next()) {
            switch (event) {
            case XmlPullParser.START_TAG:
                String name = xmlPullParser.getName();
                // A status tag other than "Success", compared without case, stops parsing before
                // the device is touched.
                if ("status".equals(name)) {
                    String status = xmlPullParser.nextText();
                    if (!status.equalsIgnoreCase("Success")) {
                        return false;
                    }
                } else if ("name".equals(name)) {
                    device_name = xmlPullParser.nextText();
                } else if ("user_sub_domain".equals(name)) {
                    user_sub_domain = xmlPullParser.nextText();
                } else if ("status".equals(name)) {
                    xmlPullParser.nextText();
                } else if ("server_domain".equals(name)) {
                    server_domain = xmlPullParser.nextText();
                } else if ("http_port".equals(name)) {
                    xmlPullParser.nextText();
                } else if ("https_port".equals(name)) {
                    https_port = xmlPullParser.nextText();
                } else if ("local_ip".equals(name)) {
                    local_ip = xmlPullParser.nextText();
                }

                break;
            }
        }

        // The old values are kept so the database is updated only when something changed.
        String oldLanAddress = device.lanAddress;
        String oldSubDomain = device.subdomain;
        String oldDeviceName = device.deviceName;

        // The LAN address becomes whatever local_ip held, or null when the response had no
        // local_ip tag.
        device.lanAddress = local_ip;

        // The subdomain is built as name.user_sub_domain.server_domain.
        StringBuffer buff = new StringBuffer(device_name);

        buff.append(".");

        buff.append(user_sub_domain);

        buff.append(".");

        buff.append(server_domain);

        // A port other than 443 is appended. For example name "nas", user_sub_domain "u1",
        // server_domain "srv" and https_port "8443" give "nas.u1.srv:8443", while port "443" gives
        // "nas.u1.srv".
        if (!https_port.equals("443")) {
            buff.append(":");
            buff.append(https_port);

            device.subdomain = buff.toString();
        } else {
            device.subdomain = buff.toString();
        }

        // Stored devices are updated only if the name, subdomain or LAN address differs from
        // before.
        if (!StringUtils.isEquals(oldDeviceName, device_name) || !StringUtils.isEquals(oldSubDomain, device.subdomain)
                || !StringUtils.isEquals(oldLanAddress, device.lanAddress)) {
            // The map returned here is looked up by device name in the loop below.
            Map<String, NasDevice> deviceNames =
                    CacheDBManager.getInstance().findAllOrionDevice(device.userName, device.serverType);
            Map<String, NasDevice> newDeviceNames = new HashMap<String, NasDevice>();
            for (NasDevice updateNameNasDevice : deviceNames.values()) {
                // Only stored entries with the same deviceID as this device are renamed and
                // updated.
                if (StringUtils.isEquals(device.deviceID, updateNameNasDevice.deviceID)) {
                    String new_deviceName = device_name;
                    // A name held by another device gets "-index" appended to the current name.
                    // For example, if "nas" is taken, it becomes "nas-1"; if "nas-1" is also
                    // taken, it becomes "nas-1-2".
                    int index = 1;
                    while (deviceNames.containsKey(new_deviceName)
                            && !deviceNames.get(new_deviceName).equals(updateNameNasDevice)) {
                        new_deviceName = new_deviceName + "-" + index++;
                    }
                    // Also avoids names already given out earlier in this same pass, keeping the
                    // same counter.
                    while (newDeviceNames.containsKey(new_deviceName)
                            && !newDeviceNames.get(new_deviceName).equals(updateNameNasDevice)) {
                        new_deviceName = new_deviceName + "-" + index++;
                    }
                    if (!StringUtils.isEquals(new_deviceName, updateNameNasDevice.deviceName)) {
                        updateNameNasDevice.deviceName = new_deviceName;
                        newDeviceNames.put(updateNameNasDevice.deviceName, updateNameNasDevice);
                    }
                    // Every matching stored entry takes the new addresses and is saved, even when
                    // its name did not change.
                    updateNameNasDevice.subdomain = device.subdomain;
                    updateNameNasDevice.lanAddress = device.lanAddress;
                    CacheDBManager.getInstance().updateDevice(updateNameNasDevice);

                    // If the devices screen is showing, the list is reloaded and message 7 is sent
                    // to that screen's handler.
                    Activity currentActivity = PrineTorApplication.getInstance().getActivity();
                    if (currentActivity instanceof DevicesActivity) {
                        CacheAgentManager.getInstance().initDevicesList(true, false);
                        Message msg = new Message();
                        msg.arg1 = 7;
                        ((DevicesActivity) currentActivity).handler.sendMessage(msg);
                    }
                }
            }
        }

        // Returns true once the status was not a failure, whether or not anything was stored.
        return true;
    }

    /**
     * 获取指定设备的协议版本
     * 
     * @param device
     * @return
     */
    public String getTechnologyVersion(NasDevice device) {
        String technologyVersion = null;
        String type = null;
        final Set<Integer> types = lastNetworkTypes;
        // Without network types no request is made, and the stored version is returned.
        if (types != null && !types.isEmpty()) {
            HttpUtils httpUtils = null;
            HttpResponse response = null;
            String deviceUserId = device.deviceUserID;
            String deviceUserAuthCode = device.deviceUserAuth;
            try {
                String server = Preferences.getInstance().getOrionURL();
                if (StringUtils.isEmpty(server)) {
                    PrineTorApplication.getInstance().setOrionBaseURL(Preferences.getInstance().getOrionServerType());
                    server = Preferences.getInstance().getOrionURL();
                }
                String url = server + URL_UPDATE_DEVICE_USER + deviceUserId + XML_FORMAT;
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(DEVICE_USER_AUTH, deviceUserAuthCode);

                if (DEBUG) {
                    Log.d(tag, "deviceRedirect's url: " + url);
                }

                // Both branches build the same dedicated 60 s client, which finally closes.
                if (types.contains(1)) {
                    httpUtils = changeHttpClient(null, 60, 60);
                } else {
                    httpUtils = changeHttpClient(null, 60, 60);
                }
                response = httpUtils.executeGet(url, params);

                int statusCode = response.getStatusLine().getStatusCode();

                if (DEBUG) {
                    Log.d(tag, "deviceRedirect statusCode = " + statusCode);
                }

                // Only 200 or 201 is parsed; other codes fall through and return the stored
                // version.
                switch (statusCode) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    XmlPullParser xmlPullParser = Xml.newPullParser();
                    xmlPullParser.setInput(response.getEntity().getContent(), "UTF-8");
                    for (int event = xmlPullParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlPullParser.next()) {
                        switch (event) {
                        case XmlPullParser.START_TAG:
                            String name = xmlPullParser.getName();
                            if ("status".equals(name)) {
                                String status = xmlPullParser.nextText();
                                if (!status.equalsIgnoreCase("Success")) {
                                    return device.technologyVersion;
                                }
                            } else if ("type".equals(name)) {
                                type = xmlPullParser.nextText();
                            }

                            break;
                        }
                    }
                    // Type "1" maps to "1.0" and type "2" to "1.1", but only when the stored
                    // version differs. For example, type "2" with stored "1.0" gives "1.1"; with
                    // stored "1.1" the variable stays null and the stored "1.1" is returned.
                    if (type.equalsIgnoreCase("1") && !device.technologyVersion.equalsIgnoreCase("1.0")) {
                        technologyVersion = "1.0";
                    } else if (type.equalsIgnoreCase("2") && !device.technologyVersion.equalsIgnoreCase("1.1")) {
                        technologyVersion = "1.1";
                    }
                    // Any other type value keeps the stored version.
                    return technologyVersion != null ? technologyVersion : device.technologyVersion;
                }

            } catch (Exception e) {
                Log.e(tag, "getTechnologyVersion", e);
            } finally {
                // The response is released and the lookup client closed on every path, including
                // the early returns.
                HttpUtils.releaseResponse(response);
                if (httpUtils != null) {
                    httpUtils.close();
                }
            }
            // Reached after an exception or a non-2xx status, and falls back to the stored
            // version.
            technologyVersion = device.technologyVersion;
        } else {
            technologyVersion = device.technologyVersion;
        }
        return technologyVersion;
    }

    /**
     * Treats the host as a LAN address when every dot-separated part is an integer from 0 to 255.
     * Any host name part makes parseInt throw, and that gives false.
     */
    public static boolean isLanIp(String ip) {
        try {
            // A port after the first colon is cut off before parsing, so a numeric address with a
            // port still counts as LAN.
            int index = ip.indexOf(":");
            if (index > 0) {
                ip = ip.substring(0, index);
            }
            // The number of parts is not checked, so any count of in-range numeric parts passes.
            String[] ipPart = ip.split("\\.");
            for (String part : ipPart) {
                // A negative part such as "-1" parses but fails the range check and gives false.
                int iPart = Integer.parseInt(part);
                if (iPart < 0 || iPart > 255) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
