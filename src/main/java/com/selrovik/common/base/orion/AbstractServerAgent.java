/*
 * Static helpers for agents that call a device's HTTP API. They choose a LAN or WAN base URL,
 * expand path patterns by putting in the response format and adding user credentials as query
 * parameters, and percent-encode path segments. Responses are then checked with isSuccess or
 * getAndCheckStatusCode and read as text with getSimpleString. getAndCheckStatusCode raises
 * OrionException using a message map chosen by the caller. No instance state exists, and the two
 * public message maps are static fields that start as null.
 */
package com.selrovik.common.base.orion;

import android.text.TextUtils;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

public abstract class AbstractServerAgent {
    private static final String tag = AbstractServerAgent.class.getSimpleName();

    protected static final String HTTP_PREFIX = "http://";
    protected static final String HTTPS_PREFIX = "https://";
    protected static final String FORMAT_JSON = "json";
    protected static final String FORMAT_XML = "xml";
    /**
     * Every format helper except orionDeviceXmlFormat puts this value in place of the ${FORMAT}
     * mark, so URLs built through them end up asking for JSON.
     */
    protected static final String FORMAT = FORMAT_JSON;

    private static final String FORMAT_MARK = "${FORMAT}";

    /**
     * Takes two %s arguments, user id then auth code, and starts with '&', so the URL it follows
     * must already have a query string.
     */
    private static String AUTH_TAIL = "&device_user_id=%s&device_user_auth_code=%s";
    private static String REQUEST_AUTH_TAIL = "&device_user_id=%s&request_auth_code=%s";

    public static final String RESULT_STATUS_KEY = "status";
    public static final String RESULT_STATUS_SUCCESS = "success";

    /**
     * Null until assigned elsewhere; a caller can pass it to getAndCheckStatusCode, and
     * OrionException.getDescription then falls back to its default map or generic text.
     */
    public static Map<Integer, String> orionServerExceptionMsgMap = null;
    public static Map<Integer, String> orionDeviceExceptionMsgMap = null;

    protected static String getBaseUrl(Device device, final boolean isLan) {
        return (isLan) ? device.getLanUrl() : device.getWanUrl();
    }

    /**
     * With defaultPattern "json", the pattern "/api/list.${FORMAT}?id=%s" and argument 7, the
     * result is "/api/list.json?id=7". A null or empty pattern is returned as it is, without
     * formatting.
     */
    protected static String formatWithSelfPattern(String defaultPattern, String pattern, Object... params) {
        if (!TextUtils.isEmpty(pattern)) {
            if (pattern.contains(FORMAT_MARK)) {
                pattern = pattern.replace(FORMAT_MARK, defaultPattern);
            }

            return String.format(pattern, params);
        } else {
            return pattern;
        }
    }
    
    protected static String format(String pattern, Object... params) {
        return formatWithSelfPattern(FORMAT, pattern, params);
    }

    /**
     * When the pattern has no auth code parameter, AUTH_TAIL is added, so callers must put the
     * user id and auth code last in params. The pattern must not be null, because indexOf is
     * called on it before any check.
     */
    protected static String formatWithAuth(String pattern, Object... params) {
        if (pattern.indexOf("device_user_auth_code=") < 0) {
            pattern = pattern + AUTH_TAIL;
        }
        return formatWithSelfPattern(FORMAT, pattern, params);
    }

    protected static String orionDeviceFormat(String pattern, Object... params) {
        return formatWithSelfPattern(FORMAT, pattern, params);
    }
    
    protected static String orionDeviceXmlFormat(String pattern, Object... params) {
        return formatWithSelfPattern(FORMAT_XML, pattern, params);
    }
    
    /**
     * With no user id the URL is left unchanged, so requests without a login carry no credential
     * parameters.
     */
    protected static String appendAuth(final String url, final String userId, final String userAuth) {
        if (TextUtils.isEmpty(userId)) {
            return url;
        } else {
            return url + String.format(AUTH_TAIL, userId, userAuth);
        }
    }

    protected static String appendRequestAuth(final String url, final String userId, final String requestAuth) {
        if (TextUtils.isEmpty(userId)) {
            return url;
        } else {
            return url + String.format(REQUEST_AUTH_TAIL, userId, requestAuth);
        }
    }

    /**
     * this string is like /path1/path2/path34 
     * @throws UnsupportedEncodingException 
     */
    protected static String encodePath(String path) throws UnsupportedEncodingException {
        // Each non-empty segment gets a leading '/' of its own, so empty segments add nothing and
        // repeated slashes collapse. For example, "/my docs/a b" becomes "/my%20docs/a%20b".
        if (!TextUtils.isEmpty(path)) {
            StringBuilder sb = new StringBuilder();
            String[] ps = StringUtils.split(path, "/");
            if (ps != null && ps.length > 0) {
                for (String p : ps) {
                    if (!TextUtils.isEmpty(p)) {
                        p = URLEncoder.encode(p, "UTF-8");
                        // for every encoded path content
                        sb.append("/");
                        for (int i=0; i<p.length(); i++) {
                            char c = p.charAt(i);
                            // URLEncoder uses form encoding, which turns a space into '+', but in
                            // a path '+' stays a literal plus. A real '+' in the input was already
                            // encoded as %2B, so every '+' here stands for a space and is
                            // rewritten as %20.
                            if (c == '+') {
                                sb.append("%20");
                            } else {
                                sb.append(c);
                            }
                        }
                    }
                }
            } else {
                // If the split gives nothing usable, the raw path is kept rather than being
                // replaced with an empty string.
                sb.append(path);
            }
            path = sb.toString();
        }
        
        return path;
    }
    
    /**
     * get status code and it may throw exception with different exception msg map
     * @throws OrionException
     */
    protected static int getAndCheckStatusCode(WdHttpResponse response, Map<Integer, String> map) throws OrionException {
        int statusCode = response.getStatusCode();
        // Only 4xx and 5xx throw. A 3xx or 1xx code is returned to the caller, so a return does
        // not mean the request succeeded.
        if (statusCode >= 400) {
            throw new OrionException(statusCode, response.getErrorCode(), response.getCompCode(), map);
        }
        return statusCode;
    }
    
    /**
     * Whether the status code is between 200(OK) and 207(Multi-Status)
     */
    protected static boolean isSuccess(WdHttpResponse response) {
        int statusCode = response.getStatusCode();
        
        if (Log.DEBUG.get()) {
            String result = (statusCode == HttpStatus.SC_OK) ? "Ok" : statusCode + "";
            Log.d(tag, "statusCode: " + statusCode + "/" + result);
        }
        
        // The range 200 to 207 includes 204 No Content, so success does not promise a body for
        // getSimpleString.
        return (statusCode >= HttpStatus.SC_OK && statusCode <= HttpStatus.SC_MULTI_STATUS);
    }

    /**
     * Get Simple String Result
     */
    protected static String getSimpleString(WdHttpResponse response) {
        String result = null;
        
        BufferedReader reader = null;
        InputStream is = null;
        StringBuilder sb = null;
        
        try {
            HttpEntity entry = response.getResponse().getEntity();
            
            // Uses the charset the entity declares and falls back to UTF-8 when there is none.
            String encoding = "UTF-8";
            String charset = EntityUtils.getContentCharSet(entry);
            if (!TextUtils.isEmpty(charset))
                encoding = charset;
            is = entry.getContent();
            reader = new BufferedReader(new InputStreamReader(is, encoding));
            String line = null;
            sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // readLine drops the line ends, so '\n' is added back after every line. CRLF
                // bodies come out as LF, and the result always ends with a newline.
                sb.append(line).append('\n');
            }
            // On IllegalStateException or IOException, which includes an unsupported declared
            // charset, the method logs the error and returns null, not a partial body.
            result = sb.toString();
        } catch (IllegalStateException e) {
            Log.e(tag, "getSimpleString", e);
        } catch (IOException e) {
            Log.e(tag, "getSimpleString", e);
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the entity's content stream that it wraps.
                    reader.close();
                } catch (IOException e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Get Lan URL
     * @param hostIp
     */
    public static String getLanBaseUrl(String hostIp) {
        // LAN URLs always use HTTPS, whatever the device's own LAN URL says.
        return HTTPS_PREFIX + hostIp;
    }
    
}
