/*
 * Callback for the start of an HTTP connection, with local and WAN flags and optionally the client
 * in use.
 */
package com.selrovik.common.utils.http;

import org.apache.http.client.HttpClient;

public interface WdHttpConnectionListener {

	public void onHttpConnecting(HttpClient httpClient, boolean isLocal, boolean isWan);

	public void onHttpConnecting(boolean isLocal, boolean isWan);

}
