/*
 * Exception carrying a numeric status code and an optional description. Its message is the
 * description, or text looked up for the code, followed by the code in parentheses. Lookup tries a
 * map supplied by the caller, then the shared defaultMsgMap, then a generic fallback.
 */
package com.selrovik.common.base.cache;

import android.text.TextUtils;

import java.util.Map;

/**
 * Exception raised by the cache handling, carrying a status code and an optional description
 */
public class CacheException extends Exception {
	private static final long serialVersionUID = 1L;
	public static final int STATUS_CODE_NO_SDCARD = 667;

	private int statusCode;
	private String description;

	/**
	 * support outside messages dictionary
	 */
	public static Map<Integer, String> defaultMsgMap = null;

	public CacheException( int statusCode, String description ) {
		super( getDetailMessage( statusCode, description ) );
		this.statusCode = statusCode;
		this.description = description;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * With an empty description and no defaultMsgMap entry, code 667 gives "667 orion
	 * exception!(667)".
	 */
	private static String getDetailMessage( int statusCode, String description ) {
		StringBuilder msg = new StringBuilder();
		if( !TextUtils.isEmpty( description ) ) {
			msg.append( description );
		} else {
			// The null map means only defaultMsgMap can change the text of a new exception's
			// message.
			msg.append( getDescription( statusCode, null ) );
		}
		msg.append( "(" );
		msg.append( statusCode );
		msg.append( ")" );
		return msg.toString();
	}

	public static String getDescription( int statusCode, Map<Integer, String> msgMap ) {
		if( msgMap != null && msgMap.containsKey( statusCode ) ) {
			return msgMap.get( statusCode );
		}
		if( defaultMsgMap != null && defaultMsgMap.containsKey( statusCode ) ) {
			return defaultMsgMap.get( statusCode );
		}
		return statusCode + " orion exception!";
	}
}
