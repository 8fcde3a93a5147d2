/*
 * Queries a server's device_user REST endpoint to refresh a Device's name, addresses, ports and
 * type, and checks a device's redirect endpoint for an error status. refreshDeviceInfo tries the
 * device's own server address first and the shared static orionServer second, copying fields from
 * the first successful answer into the Device and returning its type. refreshDeviceInfoInLan sends
 * the same request to the device's local address and only checks the reply's shape, while
 * checkDeviceDeleted lets only an OrionException escape. Every method releases its response in a
 * finally block.
 */
package com.selrovik.common.base.orion.server;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RedirectAgent extends AbstractServerAgent {

    private static final String tag = Log.getTag(RedirectAgent.class);

    /**
     * 
     * Device URIs ***********************************************************
     */
    static String DEVICEUSER = "https://%s/api/1.0/rest/device_user/%s?format=${FORMAT}&device_user_auth=%s";
    /**
     * Filled in order with the server address, device user id and device user auth.
     */
    static String DEVICE_REDIRECT = "https://%s/device?device_user_id=%s&device_user_auth=%s";

    /**
     * Shared static fallback server; refreshDeviceInfo tries it only when it is non-empty and
     * differs from the device's own server address.
     */
    public static String orionServer = null;

    public static final int UNAUTHORIZED = 401;

    public static int refreshDeviceInfo(WdHttpClient mHttpClient, Device device) throws OrionException {
        // Null arguments return -1 without a request, the same value returned when no attempt
        // succeeds.
        if (mHttpClient == null || device == null)
            return -1;

        int deviceType = -1;

        WdHttpResponse response = null;

        // count is the number of attempts: one for a non-empty device address plus one for a
        // non-empty orionServer that differs from it. For example address a with orionServer b
        // gives 2, address a with orionServer a gives 1, and both empty give 0, so the loop is
        // skipped and -1 is returned.
        int count = 0;
        if (!StringUtils.isEmpty(device.serverAddress))
            count += 1;
        Log.i(tag, "refreshDeviceInfo() ==>> orionServer == " + orionServer + "  device.serverAddress == " + device.serverAddress);
        if (!StringUtils.isEmpty(orionServer) && !StringUtils.isEquals(device.serverAddress, orionServer))
            count += 1;

        for (int i = 0; i < count; i++) {

            try {

                String url = "";

                // The first pass uses the device's own address when present; every other pass
                // targets orionServer.
                if (i == 0 && !StringUtils.isEmpty(device.serverAddress)) {

                    url = format(DEVICEUSER, device.serverAddress, device.deviceUserId, device.deviceUserAuth);

                } else {

                    url = format(DEVICEUSER, orionServer, device.deviceUserId, device.deviceUserAuth);

                    // Bumping i keeps the rethrow test and the serverAddress update consistent:
                    // with only orionServer usable, count is 1 and i becomes 1 here, so a failure
                    // is rethrown at once.
                    i += 1;
                }

                response = mHttpClient.executeGet(url);

                int statusCode = getAndCheckStatusCode(response, orionServerExceptionMsgMap);

                if (isSuccess(response)) {

                    String rawjson = getSimpleString(response);
                    if (Log.DEBUG.get())
                        Log.d(tag, rawjson);

                    
                    JSONObject json = JSONObjectInstrumentation.init(rawjson).getJSONObject("device_user");
                    
                    String status = json.getString("status");

                    // A status other than success skips this server without an exception; if that
                    // was the last attempt the loop ends and -1 is returned.
                    if (!"success".equalsIgnoreCase(status))
                        continue;

                    json = json.getJSONObject("device");

                    String deviceName = json.getString("name");
                    String domain = json.getString("user_sub_domain");
                    String server = json.getString("server_domain");
                    // Joins three JSON fields with dots, e.g. name n, sub domain d and server s
                    // give n.d.s.
                    String subDomain = deviceName + "." + domain + "." + server;

                    String localIP = json.getString("local_ip");
                    int httpPort = json.getInt("http_port");
                    int httpsPort = json.getInt("https_port");
                    deviceType = json.getInt("type");

                    device.deviceName = deviceName;
                    device.domainAddress = subDomain;
                    device.orionDeviceTypeID = deviceType;

                    // An empty local_ip keeps the previous local address, and a port of zero or
                    // less likewise leaves the stored port unchanged.
                    if (!TextUtils.isEmpty(localIP)) {
                        device.setLocalAddress(localIP);
                    } else {
                        Log.e(tag, "device.localAddress == localIp");
                    }

                    if (httpPort > 0) {
                        device.httpPort = httpPort;
                    }
                    if (httpsPort > 0) {
                        device.httpsPort = httpsPort;
                    }

                    // When the answer came from orionServer, or the device had no address, that
                    // server becomes the device's server address for later calls.
                    if (i > 0 || StringUtils.isEmpty(device.serverAddress))
                        device.serverAddress = orionServer;

                    if (Log.DEBUG.get()) {
                        Log.d(tag, String.format(">>> subdomain=%s, localIp=%s", subDomain, localIP));
                        Log.d(tag, String.format(">>> httpPort=%d, httpsPort=%d, type=%d", httpPort, httpsPort, deviceType));
                    }

                    break;

                } else {
                    throw new OrionException(statusCode);
                }
            } catch (OrionException e) {

                // An OrionException is rethrown only when i+1 reaches count; otherwise it is
                // dropped and the loop goes on. Any other exception is wrapped and ends the loop
                // at once.
                if ((i+1) >= count) {
                    throw e;
                }

            } catch (IOException e) {
                throw new OrionException(e);
            } catch (JSONException e) {
                throw new OrionException(e);
            } catch (Exception e) {
                throw new OrionException(e);
            } finally {
                // Runs once per attempt, including after continue and break, so each response is
                // released before the next request.
                if (response != null)
                    response.release();
            }
        }

        return deviceType;
    }

    public static int refreshDeviceInfoInLan(WdHttpClient mHttpClient, Device device) throws OrionException {
        if (mHttpClient == null || device == null)
            return -1;

        int deviceType = -1;

        WdHttpResponse response = null;
        try {
            // Same endpoint as refreshDeviceInfo but aimed at the device's local address, with no
            // fallback, and the Device is not modified.
            String url = format(DEVICEUSER, device.getLocalAddress(), device.deviceUserId, device.deviceUserAuth);
            response = mHttpClient.executeGet(url);

            int statusCode = getAndCheckStatusCode(response, orionServerExceptionMsgMap);

            if (isSuccess(response)) {

                String rawjson = getSimpleString(response);
                if (Log.DEBUG.get())
                    Log.d(tag, rawjson);

                // only checks that the response carries a device_user object
                JSONObjectInstrumentation.init(rawjson).getJSONObject("device_user");

            } else {

                throw new OrionException(statusCode);
            }

        } catch (OrionException e) {

            throw e;

        } catch (IOException e) {

            throw new OrionException(e);

        } catch (JSONException e) {

            throw new OrionException(e);

        } catch (Exception e) {

            throw new OrionException(e);

        } finally {
            if (response != null)
                response.release();
        }
        return deviceType;
    }

    public static void checkDeviceDeleted(WdHttpClient mHttpClient, String serverAddress, Device device)
            throws OrionException {

        // Missing arguments return quietly with no request.
        if (mHttpClient == null || serverAddress == null || device == null)
            return;

        WdHttpResponse response = null;
        try {
            String url = format(DEVICE_REDIRECT, serverAddress, device.deviceUserId, device.deviceUserAuth);

            response = mHttpClient.executeGet(url);
            response.getStatusCode();

            // An OrionException thrown here reaches the caller, while any other exception is only
            // logged and the method returns normally.
            getAndCheckStatusCode(response, orionServerExceptionMsgMap);
        } catch (OrionException oe) {
            throw oe;
        } catch (Exception e) {
            Log.i(tag, "checkDeviceDeleted", e);
        } finally {
            if (response != null)
                response.release();
        }
    }
}
