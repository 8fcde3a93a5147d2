/*
 * Contract for a client that sends HTTP requests by URL and returns WdHttpResponse wrappers. GET,
 * POST, PUT, DELETE, OPTIONS and TRACE each come in three overloads: the URL alone, the URL with
 * request headers, and the URL with headers and parameters. Beyond requests it covers timeouts,
 * cookie handling, cloning, aborting open responses and closing.
 */
package com.selrovik.common.utils.http;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.HttpClient;

public interface WdHttpClient {
	
	
	/**
	 * Network status values ranging from -1 to 2; no member of this interface takes or returns
	 * them.
	 */
	public static final int NETWORK_STATUS_NONE = -1;
	public static final int NETWORK_STATUS_NO_NETWORK = 0;
	public static final int NETWORK_STATUS_LAN = 1;
	public static final int NETWORK_STATUS_WAN = 2;

	public HttpClient getHttpClient();

	public void close();

	public void abortAllResponse();

	/**
	 * Declared public without a throws clause, so implementations cannot throw the checked
	 * CloneNotSupportedException from clone().
	 */
	public WdHttpClient clone();

	public void setSoTimeout(int socketTimeout);

	public void setConnectionTimeout(int connectionTimeout);
	
	public WdHttpResponse executeGet(String url) throws IOException;

	public WdHttpResponse executePost(String url) throws IOException;

	public WdHttpResponse executePut(String url) throws IOException;

	public WdHttpResponse executeDelete(String url) throws IOException;
	
	public WdHttpResponse executeOptions(String url) throws IOException;
	
	public WdHttpResponse executeTrace(String url) throws IOException;

	public WdHttpResponse executeGet(String url, Map<String, String> headers) throws IOException;

	public WdHttpResponse executePost(String url, Map<String, String> headers) throws IOException;

	public WdHttpResponse executePut(String url, Map<String, String> headers) throws IOException;

	public WdHttpResponse executeDelete(String url, Map<String, String> headers) throws IOException;
	
	public WdHttpResponse executeOptions(String url, Map<String, String> headers) throws IOException;
	
	public WdHttpResponse executeTrace(String url, Map<String, String> headers) throws IOException;

	/**
	 * The params map is given alongside the headers; how it is encoded into the request depends on
	 * the implementation.
	 */
	public WdHttpResponse executeGet(String url, Map<String, String> headers, Map<String, String> params) throws IOException;

	public WdHttpResponse executePost(String url, Map<String, String> headers, Map<String, String> params) throws IOException;

	public WdHttpResponse executePut(String url, Map<String, String> headers, Map<String, String> params) throws IOException;

	public WdHttpResponse executeDelete(String url, Map<String, String> headers, Map<String, String> params) throws IOException;

	public WdHttpResponse executeOptions(String url, Map<String, String> headers, Map<String, String> params) throws IOException;
	
	public WdHttpResponse executeTrace(String url, Map<String, String> headers, Map<String, String> params) throws IOException;
	
	public void saveCurrentCookies();
	
	public String printCookie();

	public boolean inConnection();
	

}
