/*
 * Concrete client backed by a DefaultHttpClient, which getHttpClient builds once on demand from
 * the inherited params, with a custom User-Agent and an https scheme on port 443. clone builds a
 * sibling with the same constructor timeouts and passes this client's cookie store to it. Cookies
 * can be moved into the shared context used by execute. Responses come back as plain
 * WdHttpResponse objects, so abortAllResponse does not track them. A static helper returns a
 * device's existing client or a new one with LAN or internet timeouts.
 */
package com.selrovik.common.utils.http;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.security.EasySSLSocketFactory;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.AllClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

/**   
 * @Description: default http client
 */
public class DefaultWdHttpClient extends AbstractHttpClient {
    private final static String tag = "DefaultWdHttpClient";
    /**
     * Timeouts in milliseconds: 90 seconds for internet use, 30 seconds for LAN, chosen by the
     * static getHttpClient.
     */
    public static final int SOCKET_TIMEOUT = 90 * 1000;
    public static final int CONNECT_TIMEOUT = 90 * 1000;
    public static final int LAN_SOCKET_TIMEOUT = 30 * 1000;
    public static final int LAN_CONNECT_TIMEOUT = 30 * 1000;
	private DefaultHttpClient mHttpClient;
    
    public DefaultWdHttpClient(int connectionTimeout, int socketTimeout) {
            super(connectionTimeout, socketTimeout);
    }
    
    @Override
	public synchronized HttpClient getHttpClient() {
            if ( mHttpClient == null ) {
    				SchemeRegistry schreg = new SchemeRegistry();
                    schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    schreg.register(new Scheme("https", new EasySSLSocketFactory(), 443));
                    mHttpClient = new DefaultHttpClient(params);            
                    try {
                      mHttpClient.getParams().setParameter(AllClientPNames.USER_AGENT, "WD Photos: 2.5.0, " + System.getProperty("http.agent"));
                    } catch (Exception exception) {
                    	Log.w(tag, "USER_AGENT exception", exception);
                    }
					try {
						// Registers the https scheme on the client's own connection manager
						// registry, the one its requests actually use; a failure is only logged.
						SchemeRegistry schemeRegistry = mHttpClient.getConnectionManager().getSchemeRegistry();
						schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
					} catch (Exception e) {
						Log.i(tag, "trustStore", e);
					}
            	
            }
            return mHttpClient;
    }
    
    @Override
    public DefaultWdHttpClient clone() {
        DefaultWdHttpClient brother = new DefaultWdHttpClient(mConnectionTimeout, mSocketTimeout);
        // Only a client that has already been built has cookies to pass on; otherwise the clone
        // starts with a fresh client of its own.
        if ( mHttpClient != null ) {
            CookieStore cookieStore = mHttpClient.getCookieStore();
            DefaultHttpClient cloneHttpClient = (DefaultHttpClient)brother.getHttpClient();
            cloneHttpClient.setCookieStore(cookieStore);
        }
        return brother;
    }

	@Override
	public void saveCurrentCookies() {
		// Puts the client's current cookie store into a new context, so every later request in
		// execute sends it explicitly.
		CookieStore cookies = mHttpClient.getCookieStore();
		localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookies);
	}

	@Override
	public String printCookie() {
		if(localContext != null){
			CookieStore cookies = (CookieStore) localContext.getAttribute(ClientContext.COOKIE_STORE);
			if(cookies != null){
				// Returns the value of the first cookie in the store and ignores any others; an
				// absent context, store or cookie gives an empty string.
				for (Cookie cke : cookies.getCookies()) {
					Log.i(tag,"printCookie() >> current cookie is ============= "+cke.getName());
					return cke.getValue();
				}
			}
		} 
		Log.i(tag,"printCookie() >> current cookie is empty============= ");
		return "";
		
	}

	@Override
	protected WdHttpResponse createWdHttpResponse(HttpClient hbc,
			HttpRequest httpRequest, HttpResponse httpResponse) {
		
	// Returns a plain WdHttpResponse rather than an AbstractHttpResponseImpl, so these responses
	// are not added to the active list.
	return new WdHttpResponse(hbc, httpRequest, httpResponse);
	}          
    
	public static WdHttpClient getHttpClient(Device device,boolean isLan){
		// Get http client from device first
		WdHttpClient wdHttpClient = null; 
		// A client already stored on the device is reused whatever isLan says; a new one is not
		// saved back to the device.
		if(device.getWdHttpClient() == null){
			if(isLan){
				wdHttpClient = new DefaultWdHttpClient(DefaultWdHttpClient.LAN_CONNECT_TIMEOUT, DefaultWdHttpClient.LAN_SOCKET_TIMEOUT);
			} else {
				wdHttpClient = new DefaultWdHttpClient(DefaultWdHttpClient.CONNECT_TIMEOUT, DefaultWdHttpClient.SOCKET_TIMEOUT);
			}
			Log.i(tag,"Create a new httpClient ================= ");
		} else {
			 wdHttpClient = device.getWdHttpClient();
			Log.i(tag,"Get the old httpClient ================= ");
		}
		return wdHttpClient;
	}

}
