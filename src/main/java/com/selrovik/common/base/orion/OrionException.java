/*
 * An exception that carries a numeric status and, optionally, an error code, a component code and
 * a readable description. It is built either from an HTTP status, using HTTP codes for server
 * errors, or from a caught Exception, which exceptionToStatusCode maps to a local 9xx code.
 * Descriptions are resolved by getDescription: first a caller-supplied map, then the static
 * defaultMsgMap, then generic text. The message is the description followed by "(status
 * error.comp)", and getMessage rebuilds it from the current fields.
 */
package com.selrovik.common.base.orion;

import android.text.TextUtils;

import com.selrovik.common.utils.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class OrionException extends Exception {
    private static final long serialVersionUID = 1L;
    private static final String tag = "OrionException";
    private static final boolean DEBUG = true;
    
    public static final int UNKNOWN_EXCEPTION = 0;
    public static final int INVAILD_REQUEST = HttpStatus.SC_BAD_REQUEST;
    public static final int UNAUTHORIZED = HttpStatus.SC_UNAUTHORIZED;
    public static final int RENAME_FAILURE = HttpStatus.SC_FORBIDDEN;
    public static final int NOT_FOUND = HttpStatus.SC_NOT_FOUND;
    public static final int OUT_OF_HTTP_RANGE = HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE;
    public static final int NO_NETWORK_TO_ACTIVATION_500 = HttpStatus.SC_INTERNAL_SERVER_ERROR;
    /**
     * Codes in the 900s sit outside the HTTP range and mark failures on the client side, such as
     * network, parsing or TLS errors, rather than replies from the server.
     */
    public static final int NETWORK_NOT_ACCESS = 900;
    public static final int PARSE_ERROR = 903;
    public static final int SOCKET_EXCEPTION = 904;
    public static final int SOCKET_TIMEOUT_EXCEPTION = 905;
    public static final int IO_EXCEPTION = 906;
    public static final int UNKNOWN_HOST = 907;
    public static final int ILLEGAL_STATE = 908;
    public static final int CERTIFICATE_ERROR = 909;
    public static final int DEVICE_OFFLINE = 668;
    
    private int statusCode;
    private String errorCode;
    private String compCode;
    private String description;
    
    /**
     * A shared fallback lookup, checked after any per-call map. It stays null until assigned, and
     * then getDescription produces generic text.
     */
    public static Map<Integer, String> defaultMsgMap = null;
    
    public OrionException(int statusCode, String errorCode, String compCode) {
        // The empty description makes getDetailMessage fall back to getDescription(statusCode,
        // null) for the message, while getDescription() on this object still returns "".
        this(statusCode, errorCode, compCode, "");
    }

    public OrionException(int statusCode, String errorCode, String compCode, Map<Integer, String> msgMap) {
        this(statusCode, errorCode, compCode, getDescription(statusCode, msgMap));
    }
    
    public OrionException(int statusCode, String errorCode, String compCode, String description) {
        super(getDetailMessage(statusCode, errorCode, compCode, description));
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.compCode = compCode;
        this.description = description;
        if (OrionException.DEBUG) Log.d(tag, "OrionException(int statusCode, String errorCode, String compCode, String description)", this);
    }
    
    public OrionException(Exception e) {
        this(e, null);
    }
    
    public OrionException(Exception e, Map<Integer, String> msgMap) {
        // The status is worked out inside the super call because no instance field can be set
        // before super() runs. The same mapping is then repeated for the fields.
        super(getDetailMessage(exceptionToStatusCode(e), null, null, getDescription(exceptionToStatusCode(e), msgMap)), e);
        this.statusCode = exceptionToStatusCode(e);
        this.errorCode = null;
        this.compCode = null;
        this.description = getDescription(statusCode, msgMap);
        if (DEBUG) Log.d(tag, "OrionException(Exception e, Map<Integer, String> msgMap)", this);
    }
    
    public OrionException(int statusCode) {
        this(statusCode, null);
    }
    
    public OrionException(int statusCode, Map<Integer, String> msgMap) {
        super(getDetailMessage(statusCode, null, null, getDescription(statusCode, msgMap)));
        this.statusCode = statusCode;
        this.errorCode = null;
        this.compCode = null;
        this.description = getDescription(statusCode, msgMap);
    }
    
    /**
     * Order matters because UnknownHostException, SocketException, UnsupportedEncodingException,
     * SSLHandshakeException and both timeout types are all IOExceptions. They must be tested
     * before the IOException branch, or they would all map to IO_EXCEPTION. Anything not matched
     * stays UNKNOWN_EXCEPTION, which is 0.
     */
    protected static int exceptionToStatusCode(Exception e) {
        int code = UNKNOWN_EXCEPTION;
        if (e instanceof UnknownHostException) {
            code = OrionException.UNKNOWN_HOST;
        } else if (e instanceof IllegalStateException) {
            code = OrionException.ILLEGAL_STATE;
        } else if (e instanceof SocketTimeoutException) {
            code = OrionException.SOCKET_TIMEOUT_EXCEPTION;
        } else if (e instanceof ConnectTimeoutException) {
            code = OrionException.SOCKET_TIMEOUT_EXCEPTION;
        } else if (e instanceof SocketException) {
            code = OrionException.SOCKET_EXCEPTION;
        } else if (e instanceof JSONException) {
            code = OrionException.PARSE_ERROR;
        } else if (e instanceof XmlPullParserException) {
            code = OrionException.PARSE_ERROR;
        } else if (e instanceof UnsupportedEncodingException) {
            code = OrionException.PARSE_ERROR;
        } else if (e instanceof SSLHandshakeException) {
            code = OrionException.CERTIFICATE_ERROR;
        } else if (e instanceof IOException) {
            code = OrionException.IO_EXCEPTION;
        }
        
        return code;
    }
    
    public int getStatusCode() {
        return statusCode;
    }
    
    public String getErrorCode() {
        return errorCode;
    }
    
    public String getCompCode() {
        return compCode;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getStatusErrorCompCode() {
        return getStatusErrorCompCode(statusCode, errorCode, compCode);
    }
    
    @Override
    public String getMessage() {
        String message = getDetailMessage(statusCode, errorCode, compCode, description);
        if (message == null) {
            message = super.getMessage();
        }
        return message;
    }
    
    private static String getDetailMessage(int statusCode, String errorCode, String compCode, String description) {
        StringBuilder sb = new StringBuilder();
        // For example, description "Not found" with status 404, errorCode "E1" and compCode "C2"
        // gives "Not found(404 E1.C2)".
        if (!TextUtils.isEmpty(description)) {
            sb.append(description);
        } else {
            sb.append(getDescription(statusCode, null));
        }
        
        sb.append(getStatusErrorCompCode(statusCode, errorCode, compCode));
        
        return sb.toString();
    }
    
    private static String getStatusErrorCompCode(int statusCode, String errorCode, String compCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(statusCode);
        // The space is added only when there is a code to follow it. With only a compCode of "C2",
        // status 404 is shown as "(404 .C2)".
        if (!TextUtils.isEmpty(errorCode) || !TextUtils.isEmpty(compCode)) { 
            sb.append(" ");
            if (!TextUtils.isEmpty(errorCode)) {
                sb.append(errorCode);
            }
            if (!TextUtils.isEmpty(compCode)) {
                sb.append(".");
                sb.append(compCode);
            }
        }
        
        sb.append(")");
        
        return sb.toString();
    }
    
    public static String getDescription(int statusCode, Map<Integer, String> msgMap) {
        // A key mapped to null still counts as present, so it returns null instead of trying the
        // default map.
        if (msgMap != null && msgMap.containsKey(statusCode)) {
            return msgMap.get(statusCode);
        } else {
            if (defaultMsgMap != null && defaultMsgMap.containsKey(statusCode)) {
                return defaultMsgMap.get(statusCode);
            } else {
                // With no map holding the code, status 907 gives "907 orion exception!".
                return statusCode + " orion exception!";
            }
        }
    }
    
}
