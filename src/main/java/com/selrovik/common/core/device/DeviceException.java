/*
 * Checked exception that carries a numeric status code and an optional description; its detail
 * message is the description, or a looked-up text when that is empty, with the code appended in
 * parentheses.
 */
package com.selrovik.common.core.device;

import android.text.TextUtils;

import java.util.Map;

public class DeviceException extends Exception{
	
	private static final long serialVersionUID = 1L;
	
	public static final int NETWORK_NOT_ACCESS		= 900;
	public static final int OFFLINE					= 1000;
	public static final int DB_EXCEPTION			= 1001;
	public static final int FIRST_TIME_404			= 1002;
	
	private int statusCode = -1;
	private String description;
	
	/**
	 * Shared fallback table of code-to-text entries, consulted after any per-call map; while null,
	 * lookups fall through to the generic text.
	 */
	public static Map<Integer, String> defaultMsgMap = null;
	
	public DeviceException(int _statusCode, String _description) {
		super( getDetailMessage(_statusCode, _description));
		this.statusCode = _statusCode;
		this.description = _description;
	}
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Example: code 1000 with a null description and no map entry gives "1000 orion
	 * exception!(1000)".
	 */
	private static String getDetailMessage(int _statusCode, String _description) {
		StringBuilder msg = new StringBuilder();
		if( !TextUtils.isEmpty(_description)) {
			msg.append(_description);
		} else {
			msg.append(getDescription(_statusCode, null));
		}
		msg.append("(").append(_statusCode).append(")");
		
		return msg.toString();
	}
	
	/**
	 * Lookup order is the caller's map, then defaultMsgMap, then a generated string; containsKey
	 * is tested, so a key mapped to null yields null.
	 */
	public static String getDescription(int _statusCode, Map<Integer, String> msgMap) {
		String description = null;
		if( msgMap != null && msgMap.containsKey(_statusCode)) {
			description = msgMap.get(_statusCode);
		} else if( defaultMsgMap != null && defaultMsgMap.containsKey(_statusCode)) {
			description = defaultMsgMap.get(_statusCode);
		} else {
			description = _statusCode + " orion exception!";
		}
		return description;
	}

}
