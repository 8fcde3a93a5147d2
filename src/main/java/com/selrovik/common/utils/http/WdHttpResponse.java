/*
 * Wraps one Apache HttpResponse together with the request that produced it, reading the status
 * code and two custom headers once in the constructor. The constructor also removes Set-Cookie
 * headers from the response when the last one lacks PHPSESSID. The body is read through
 * getSimpleString or getInputStream, and release() aborts the request if it has not already been
 * aborted.
 */
package com.selrovik.common.utils.http;

import android.text.TextUtils;

import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class WdHttpResponse {
	/**
	 * Header names are matched exactly as written, including the space.
	 */
	private static final String HEADER_ERROR_CODE = "Error code";
	private static final String HEADER_COMP_CODE = "Comp code";

	private static final String tag = "WdHttpResponse";

	protected final HttpClient mHttpClient;
	protected final HttpRequest mRequest;
	protected final HttpResponse mResponse;
	protected final int statusCode;
	protected final String errorCode;
	protected final String compCode;

	/**
	 * Create a simple response from http response.
	 * 
	 * @param mHttpClient
	 * @param request
	 * @param response
	 */
	public WdHttpResponse(HttpClient mHttpClient, HttpRequest request, HttpResponse response) {
		this.mHttpClient = mHttpClient;
		mRequest = request;
		mResponse = response;
		statusCode = mResponse.getStatusLine().getStatusCode();
		Header errorHeader = mResponse.getLastHeader(HEADER_ERROR_CODE);
		// A missing header yields an empty string, never null; if a header repeats, the last value
		// wins.
		errorCode = errorHeader == null ? "" : errorHeader.getValue();
		Header comp = mResponse.getLastHeader(HEADER_COMP_CODE);
		compCode = comp == null ? "" : comp.getValue();
		
		// Drop Set-Cookie headers that carry no PHPSESSID.
		Header  cookieHeader = mResponse.getLastHeader("Set-Cookie");
		
		if( cookieHeader != null){
			Log.i(tag, "Get response of cookie , name ==  " +cookieHeader.getName() );
			// Only the last Set-Cookie is checked, but removeHeaders drops all of them; for
			// "PHPSESSID=a" followed by "lang=en", both are removed.
			if( cookieHeader.getValue() != null  && cookieHeader.getValue().indexOf("PHPSESSID") == -1){
				mResponse.removeHeaders("Set-Cookie");
				Log.i(tag, "This cookie is incorrect, removed it, " + cookieHeader.getName() );
				
			}
		}
	}

	public void release() {
		abort();
	}

	/**
	 * Aborts the corresponding HTTP event
	 */
	public void abort() {
		// mRequest must be an HttpRequestBase; any other request type throws ClassCastException
		// here.
		HttpRequestBase req = ((HttpRequestBase) mRequest);

		if (req != null && !req.isAborted()) {
			req.abort();
		}

		URI uri = ((HttpRequestBase) mRequest).getURI();
		Log.d(tag, "RELEASE >>> " + uri);
	}

	public String getSimpleString() {
		String result = null;

		BufferedReader in = null;
		try {
			HttpEntity entity = mResponse.getEntity();
			// Defaults to UTF-8. A charset named in the Content-Type is used instead.
			String charset = HTTP.UTF_8;
			// Returns null when Content-Type has no charset parameter, which keeps the UTF-8
			// default.
			String contentCharset = EntityUtils.getContentCharSet(entity);
			if (!TextUtils.isEmpty(contentCharset)) {
				charset = contentCharset;
			}

			in = new BufferedReader(new InputStreamReader(entity.getContent(), charset));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				// Line endings are normalized and a trailing newline is always added; a body
				// "a\r\nb" becomes "a\nb\n".
				sb.append(line).append('\n');
			}
			result = sb.toString();

		} catch (IllegalStateException exception) {
			Log.e(tag, exception.getMessage(), exception);
		} catch (IOException exception) {
			Log.e(tag, exception.getMessage(), exception);
		} catch (Exception exception) {
			// Every failure, including a null entity, is logged and swallowed, so a null result
			// means the body could not be read.
			Log.e(tag, exception.getMessage(), exception);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException exception) {
					Log.e(tag, exception.getMessage(), exception);
				}
			}
		}
		return result;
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

	public HttpResponse getResponse() {
		return mResponse;
	}

	public Header[] getHeaders(String name) {
		// A null or empty name returns null instead of an empty array.
		return StringUtils.isEmpty(name) ? null : mResponse.getHeaders(name);
	}

	public InputStream getInputStream() throws IOException {
		return mResponse.getEntity().getContent();
	}

	@Override
	public String toString() {
		return statusCode + " " + errorCode + "." + compCode + " length:" + mResponse.getEntity().getContentLength();
	}

	public boolean isSuccess() {
		int statusCode = getStatusCode();
		// Codes 200 through 207 count as success; 3xx redirects do not.
		return statusCode >= HttpStatus.SC_OK && statusCode <= HttpStatus.SC_MULTI_STATUS;
	}

	public HttpRequest getRequest() {
		return mRequest;
	}
}
