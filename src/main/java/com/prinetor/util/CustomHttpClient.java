/*
 * Apache HTTP client whose constructors pass a connection manager and parameters, or nulls,
 * straight to DefaultHttpClient, plus one method that closes pooled idle connections so later
 * requests connect afresh.
 */
package com.prinetor.util;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

import java.util.concurrent.TimeUnit;

public class CustomHttpClient extends DefaultHttpClient {

    public CustomHttpClient(ClientConnectionManager conman, HttpParams params) {
        super(conman, params);
    }

    public CustomHttpClient(HttpParams params) {
        // A null connection manager lets DefaultHttpClient create its default one.
        super(null, params);
    }

    public CustomHttpClient() {
        super(null, null);
    }

    /**
     * Closes the idle connections of the ClientConnectionManager, so that the next requests open
     * new ones, and logs it.
     */
    public void refreshConnectionManager() {
        ClientConnectionManager localConnManager = getConnectionManager();
        if (localConnManager != null) {
        	// An idle time of zero closes every connection currently idle, however recently it was
        	// used.
        	localConnManager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
            Log.w("CustomHttpClient", "!!!!!!!Re-initialize connection manager::" + localConnManager.hashCode());
        }
    }

}
