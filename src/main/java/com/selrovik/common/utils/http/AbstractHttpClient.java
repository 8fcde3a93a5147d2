/*
 * Runs HTTP requests through an Apache HttpClient and exposes them as WdHttpClient calls. Each
 * public executeX overload hands off to executeSimpleMethod, which puts params into the URL query,
 * or to executeMultMethod, which sends them as a form body. Both build a request and pass it to
 * execute, which adds headers, attaches the cookie context when setCookies has created one, runs
 * the request and has the subclass's createWdHttpResponse wrap the result. Subclasses supply the
 * client through getHttpClient. A static in-flight counter and listener list are shared by every
 * instance and driven by fireConnecting. Each instance also tracks its own open responses so
 * abortAllResponse can cancel them.
 */
package com.selrovik.common.utils.http;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.selrovik.common.utils.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public abstract class AbstractHttpClient implements WdHttpClient {

	 private final static String tag = Log.getTag(AbstractHttpClient.class);
	 private static final String DEFAULT_ENCODE = "UTF-8";
	 
	 /**
	  * Codes that pick the request class in executeSimpleMethod and executeMultMethod; a code a
	  * switch does not handle falls to its default branch, which is GET or POST.
	  */
	 @SuppressWarnings("unused")
	private static final int METHOD_OPTIONS = 0;
		@SuppressWarnings("unused")
	private static final int METHOD_GET = 1;
		@SuppressWarnings("unused")
	private static final int METHOD_HEAD = 2;
		@SuppressWarnings("unused")
	private static final int METHOD_DELETE = 3;
		@SuppressWarnings("unused")
	private static final int METHOD_TRACE = 4;
		@SuppressWarnings("unused")
	private static final int METHOD_PUT = 5;
		@SuppressWarnings("unused")
	private static final int METHOD_POST = 6;
	
	/**
	 * Shared by all instances and changed only in fireConnecting; a value above zero means at
	 * least one fireConnecting(true) has not yet been matched by a false call.
	 */
	protected final static AtomicInteger mInConnectionCounter = new AtomicInteger(0);
	/**
	 * Static, so listeners hear about every instance; add and remove synchronize on this list.
	 */
	private final static List<WdHttpConnectionListener> mHttpConnectionListeners = new ArrayList<WdHttpConnectionListener>();

	/**
	 * Responses still open for this instance, added and removed through
	 * addWdResponse/removeWdResponse and emptied by abortAllResponse.
	 */
	@SuppressWarnings("unused")
	protected final List<AbstractHttpResponseImpl> mActivedResponses = new ArrayList<AbstractHttpResponseImpl>();
  
	protected HttpParams params;
	/**
	 * Stays null until setCookies runs; while null, execute sends requests without a context.
	 */
	protected HttpContext localContext;
	/**
	 * Hold the constructor values only; setConnectionTimeout and setSoTimeout change the live
	 * client's params and leave these fields as they were.
	 */
	protected int mConnectionTimeout;
	protected int mSocketTimeout;
	

	public AbstractHttpClient(int connectionTimeout, int socketTimeout) {
		this.mConnectionTimeout = connectionTimeout;
		this.mSocketTimeout = socketTimeout;
        params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(this.params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(this.params, socketTimeout);
        // Redirects are followed automatically, and cookies are parsed with the browser-compatible
        // policy.
        HttpClientParams.setRedirecting(this.params, true);    
        HttpClientParams.setCookiePolicy(this.params, CookiePolicy.BROWSER_COMPATIBILITY);
    }
    
    @Override
	public boolean inConnection() {
	    return mInConnectionCounter.get() > 0;
    }
    
    @Override
	public void close() {
	    Log.d(tag, " shutdown ConnectionManager >>> ");
	    // Shuts down the connection manager of the client that getHttpClient returns, releasing
	    // its pooled connections.
	    getHttpClient().getConnectionManager().shutdown();
    }
    
    /**
	 * httpRequest执行http请求
	 * @param httpRequest 
	 */
	protected WdHttpResponse execute(
		HttpRequestBase httpRequest,
		Map<String, String> headers) throws IOException {

		// Declared outside the try so the finally block can tell whether a response arrived.
		HttpResponse httpResponse = null;
		
		URI uri = httpRequest.getURI();
		String host = uri.getHost();
		int port = uri.getPort();
		String hostPort = new StringBuilder().append(uri.getScheme()).append("://").append(host).toString();
		if ( port > 0 ) {
			hostPort = new StringBuilder().append(hostPort).append(":").append( port ).toString();
		}
		if ( Log.DEBUG.get() ) {
			  Log.d(tag, new StringBuilder().append(httpRequest.getMethod()).append(" >>> ").append(uri).toString());
		}
		WdHttpResponse httpResponseResponse = null;
		try {
			// Each entry is added with addHeader, so headers with the same name already on the
			// request are kept; the entries are also joined into one debug line.
			if ( headers != null ) {
				StringBuilder sb = new StringBuilder();
				Set<Entry<String, String>> sHeaders = headers.entrySet();
				String key, value;
				for ( Entry<String, String> headerNode : sHeaders ) {
					key = headerNode.getKey();
					value = headerNode.getValue();
					if ( Log.DEBUG.get() ) {
					  Log.d(tag, new StringBuilder().append("HTTP Header ").append(key).append(":").append(value).toString());
					}

					httpRequest.addHeader(key, value);
					if ( sb.length() > 0 ) {
						sb.append(", ");
					}
					sb.append(key).append(":").append(value);
				}
        if ( Log.DEBUG.get() ) {
				  Log.d(tag, new StringBuilder().append("headers >>> ").append(sb).toString());
        }
			}
			final HttpClient httpClient = getHttpClient();
			if ( httpClient ==	null ) {
				throw new IOException(new StringBuilder().append("httpClient is NULL! ").append(uri).toString());
			}
			
			
			// Expired pooled connections are purged only when scheme, host or port differ from the
			// last successful request on this instance; lastDomain starts as null, so the first
			// call always purges.
			if (!hostPort.equals(lastDomain)) {
				httpClient.getConnectionManager().closeExpiredConnections();
			}
			
			
			if(localContext == null){
				Log.i(tag, "HttpClient execute with no cookie =======no====== ");
				// Both branches run the same request; the second goes through the instrumentation
				// library's static execute wrapper.
				if(!(httpClient instanceof HttpClient)){
					httpResponse = httpClient.execute(httpRequest);
				} else {
					httpResponse = HttpInstrumentation.execute(((HttpClient)httpClient), httpRequest);
				}
			} else {
				// The cookie store is read only to log cookie names; the context itself is passed
				// on unchanged, and the client sends its cookies.
				CookieStore cookies = (CookieStore) localContext.getAttribute(ClientContext.COOKIE_STORE);
				if(cookies != null ) {
					for(Cookie cookie : cookies.getCookies()){
						Log.i(tag, "HttpClient execute with cookie ============= " + cookie.getName());
					}
				}
				// Both branches run the request with the shared context, so cookies set by
				// responses land in the same store.
				HttpContext localContext1 = localContext;
				if(!(httpClient instanceof HttpClient)){
					httpResponse = httpClient.execute(httpRequest,localContext1);
				} else {
					httpResponse = HttpInstrumentation.execute(((HttpClient)httpClient), httpRequest,localContext1);
				}
			}


			if ( httpResponse != null ) {
				httpResponseResponse = createWdHttpResponse(httpClient, httpRequest, httpResponse); 
			}
			// Reached only when no exception was thrown, so a failed request leaves lastDomain
			// pointing at the previous domain.
			lastDomain = hostPort;
		} catch(IOException e) {
			// URIs containing "device_user_auth_code" after position 0 are logged at debug level,
			// all others at error level; the exception is rethrown either way.
			int cloudPath = uri.toString().indexOf("device_user_auth_code");
			if ( cloudPath > 0 ) { // Reduce some NOT important exception log
				Log.d(tag, new StringBuilder().append("Connect failed: ").append(uri).toString());
			} else {
				Log.e(tag, new StringBuilder().append("Connect failed: ").append(uri).toString());
			}
			
			throw e;
		} finally {
	        // If a response arrived but no wrapper was made, because createWdHttpResponse returned
	        // null or threw, the request is aborted so its connection is not left held.
	        if (httpResponseResponse == null && httpResponse != null) {
				httpRequest.abort();
	        }
		}
		// Null when createWdHttpResponse returned null.
		return httpResponseResponse;
	}

	 /**
	* 执行具有较多请求参数的方法的实现方法
		 * @param path
		 * @param params
		 * @param headers
		 * @param methodMode
		 * @throws IOException
		 */
	private WdHttpResponse executeMultMethod(
	    String path,
	    Map<String, String> params,
	    Map<String, String> headers,
	    int methodMode) throws IOException {
		
		// No params are passed here because they go into the request body, not the query.
		String url = composeUrl(path, null);
		
		HttpRequestBase method;
        // Only METHOD_PUT yields HttpPut; METHOD_POST and any other code yield HttpPost.
        switch(methodMode){
            case METHOD_PUT : {
            	method = new HttpPut(url);
	    		break;
            }
            case METHOD_POST :
            default : {
            	method = new HttpPost(url);
            }
        }
		
		// With null or empty params no entity is set, and the request goes out with no body.
		if( params != null && !params.isEmpty() ) {
			List<NameValuePair> bodys = new ArrayList<NameValuePair>();
			for (Entry<String, String> entry : params.entrySet() ) {
					String key = entry.getKey();

					String value = entry.getValue();
					bodys.add(new BasicNameValuePair(key, value));
					if ( Log.DEBUG.get() ) {
						Log.d(tag, new StringBuilder().append(key).append(" = ").append(value).toString());
					}
			}
			
			((HttpEntityEnclosingRequestBase) method).setEntity(new UrlEncodedFormEntity(bodys, DEFAULT_ENCODE));
		}

	
		return execute(method, headers);
	}

		
	/**
	* 执行简单请求参数的方法的实现方法
		 * @param path
		 * @param params
		 * @param headers
		 * @param methodMode
		 * @throws IOException
		 */
	private WdHttpResponse executeSimpleMethod(
	        String path,
	        Map<String, String> params,
	        Map<String, String> headers,
	        int methodMode
	    ) throws IOException {
		
		// Params are appended to the URL as a query string, and no body is ever set on these
		// requests.
		String url = composeUrl(path, params);
		
		HttpRequestBase method;
	    // METHOD_GET, METHOD_POST and any other code not listed fall to the default branch and
	    // build an HttpGet.
	    switch(methodMode){
	        case METHOD_OPTIONS : {
	            method = new HttpOptions(url);
	            break;
	        }
	        case METHOD_HEAD : {
	            method = new HttpHead(url);
	            break;
	        }
	        case METHOD_DELETE:{
	            method = new HttpDelete(url);
	            break;
	        }
	        case METHOD_TRACE:{
	            method = new HttpTrace(url);
	            break;
	        }
	        case METHOD_PUT:{
	            method = new HttpPut(url);
	            break;
	        }
	        case METHOD_GET :
	        default : {
	            method = new HttpGet(url);
	        }
	    }
	
	    return execute(method, headers);
	}
	
	/**
	 * Appends the URL-encoded query parameters to the given path.
	 * @param path
	 * @param params
	 */
	private String composeUrl(
	        String path,
	        Map<String, String> params
	    ) {
		
		// Trace: path "/api?x=1" with params {q:"a b", e:""} becomes "/api?x=1&q=a+b&e=", with
		// pairs in the map's iteration order; only values are encoded, keys are copied as they
		// are.
		StringBuilder urlSb = new StringBuilder(path);
		if( params != null && !params.isEmpty() ) {
			Set<Entry<String, String>> sParams = params.entrySet();
			String key, value;
			// Is false until the first pair is written, so "&" goes only between pairs and never
			// right after the "?" or "&" separator.
			boolean bj = false;
			if ( path.contains("?") ) {
				urlSb.append("&");
			} else {
				urlSb.append("?");
			}
			for (Entry<String, String> entry : sParams ) {
				try {
					key = entry.getKey();
					value = entry.getValue();
					// A null or empty value still emits "key=" with nothing after the equals sign.
					if( !TextUtils.isEmpty(value) ){
						value = URLEncoder.encode(value, DEFAULT_ENCODE);
					} else {
						value = "";
					}
					
					if ( bj ) {
						urlSb.append("&");
					} else {
						bj = true;
					}
					
					urlSb.append(key).append("=").append(value);
				} catch (UnsupportedEncodingException e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
		}
		
		return urlSb.toString();
	}
    
    
	/**
	 * Builds a new store from the list on every call, replacing any cookies set before; the list
	 * must not be null because the for-each loop would throw. The context is created once and
	 * reused.
	 */
	public void setCookies(List<Cookie> cookies){
    	//cookie store
    	CookieStore cookieStore = new BasicCookieStore();
    	for(Cookie cookie : cookies) { 
    		cookieStore.addCookie(cookie);
		}

    	//local context
    	if(localContext == null ){
    		localContext = new BasicHttpContext();
    	}
    	
    	//set the cookie store to the local context
    	localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }
    
	/**************************************
	*	get/delete/optinos/trace
	 * 
	 * @param path
	 * @param params
	 * @throws IOException
	 ******************************************/ 
	@Override
	public WdHttpResponse executeGet(
	        String path,
	        Map<String, String> params,
	        Map<String, String> headers
	    ) throws IOException {
	
	    // Each GET, DELETE, OPTIONS and TRACE overload passes null for any params or headers it
	    // does not take.
	    return executeSimpleMethod(path, params, headers,METHOD_GET);
	}
	
	@Override
	public WdHttpResponse executeGet(
	        String path,
	        Map<String, String> params
	    ) throws IOException {
	
	    return executeSimpleMethod(path, params, null, METHOD_GET);
	}
	
	@Override
	public WdHttpResponse executeGet(
	        String path
	    ) throws IOException {
	
	    return executeSimpleMethod(path, null, null, METHOD_GET);
	}
	
	@Override
	public WdHttpResponse executeDelete(
	        String path,
	        Map<String, String> params,
	        Map<String, String> headers
	    ) throws IOException {
	
	    return executeSimpleMethod(path, params, headers, METHOD_DELETE);
	}
	
	@Override
	public WdHttpResponse executeDelete(
	        String path,
	        Map<String, String> params
	    ) throws IOException {
	
	    return executeSimpleMethod(path, params, null, METHOD_DELETE);
	}
	
	@Override
	public WdHttpResponse executeDelete(
	        String path
	    ) throws IOException {
	
	    return executeSimpleMethod(path, null, null, METHOD_DELETE);
	}
	
	@Override
	public WdHttpResponse executeOptions(
	    String path,
	    Map<String, String> params,
	    Map<String, String> headers
	    ) throws IOException {
	
	    return executeSimpleMethod(path, params, headers, METHOD_OPTIONS);
	}
	
	@Override
	public WdHttpResponse executeOptions(
	        String path,
	        Map<String, String> params
	    ) throws IOException {
	
	    return executeSimpleMethod(path, params, null, METHOD_OPTIONS);
	}
	
	@Override
	public WdHttpResponse executeOptions(
	        String path
	    ) throws IOException {
	
	    return executeSimpleMethod(path, null, null, METHOD_OPTIONS);
	}
	
	@Override
	public WdHttpResponse executeTrace(
	        String path,
	        Map<String, String> params,
	        Map<String, String> headers
	    ) throws IOException {
	
	    return executeSimpleMethod(path, params, headers, METHOD_TRACE);
	}
	
	@Override
	public WdHttpResponse executeTrace(
	        String path,
	        Map<String, String> params
	    ) throws IOException {
	
	    return executeSimpleMethod(path, params, null, METHOD_TRACE);
	}
	
	@Override
	public WdHttpResponse executeTrace(
	        String path
	    ) throws IOException {
	
	    return executeSimpleMethod(path, null, null, METHOD_TRACE);
	}
	 
	/**************************************
	*	post/put
	 * 
	 * @return
	 * @throws IOException
	 ******************************************/ 
	@Override
	public WdHttpResponse executePost(
	        String path,
	        Map<String, String> params,
	        Map<String, String> headers
	    ) throws IOException {
	    // POST overloads send params as a UTF-8 form body through executeMultMethod.
	    return executeMultMethod(path, params, headers, METHOD_POST);
	}
	
	@Override
	public WdHttpResponse executePost(
	        String path,
	        Map<String, String> params
	    ) throws IOException {
	
	    return executeMultMethod(path, params, null, METHOD_POST);
	}
	
	@Override
	public WdHttpResponse executePost(
	        String path
	    ) throws IOException {
	
	    return executeMultMethod(path, null, null, METHOD_POST);
	}

	@Override
	public WdHttpResponse executePut(
	        String path,
	        Map<String, String> params,
	        Map<String, String> headers
	    ) throws IOException {
	
	    // PUT overloads go through executeSimpleMethod, so params end up in the URL query and the
	    // request has no body.
	    return executeSimpleMethod(path, params, headers, METHOD_PUT);
	
	}
	
	@Override
	public WdHttpResponse executePut(
	        String path,
	        Map<String, String> params
	    ) throws IOException {
	
	    return executeSimpleMethod(path, params, null, METHOD_PUT);
	}
	
	@Override
	public WdHttpResponse executePut(
	        String path
	    ) throws IOException {
	
	    return executeSimpleMethod(path, null, null, METHOD_PUT);
	}
	
	/**
     * 设置连接超时时间
     * @param timeout
     */
	@Override
	public void setConnectionTimeout(int timeout) {

    	// Changes the params of the client that getHttpClient returns; the mConnectionTimeout
    	// field is not updated.
    	HttpConnectionParams.setConnectionTimeout(getHttpClient().getParams(), timeout);
    }
	
	/**
	 * 设置读取超时时间
	 * @param timeout
	 */
	@Override
	public void setSoTimeout(int timeout) {

    	HttpConnectionParams.setSoTimeout(getHttpClient().getParams(), timeout);
	}

    /**
	 * 注册一个监听器, 将连接状态即时让外面侦听到
	 * @param httpConnectionListener
	 * @param isLocalNetwork : 是否局域网 <code>true</code> : 是局域网
	 * <code>false</code> : 否局域网, 是互联网
	 */
	public static void addHttpConnectionListener(
	    WdHttpConnectionListener httpConnectionListener,
	    boolean isLocalNetwork
	) {
		// The listener is told the current state at once, true if any instance has a connection in
		// flight; isLocalNetwork is used only for this first call and is not stored.
		if(httpConnectionListener!=null){
			synchronized(mHttpConnectionListeners) {
				mHttpConnectionListeners.add(httpConnectionListener);
			}
			httpConnectionListener.onHttpConnecting(mInConnectionCounter.get() > 0, isLocalNetwork);
		}
	}
	
	/**
	 * 跟<code>#addHttpConnectionListener(WdHttpConnectionListener, boolean)</code>对应
	 * @param httpConnectionListener
	 */
	public static void removeHttpConnectionListener(WdHttpConnectionListener httpConnectionListener) {
		// ArrayList.remove takes out only the first equal entry, so a listener added twice must be
		// removed twice.
		if(httpConnectionListener!=null){
			synchronized(mHttpConnectionListeners){
				mHttpConnectionListeners.remove(httpConnectionListener);
			}
		}
	}
    
  /**
   * Callers must pair each true call with a false one; e.g. two true calls and one false leave the
   * count at 1, so listeners still get onHttpConnecting(true, ...).
   */
  public static void fireConnecting(final HttpClient mHttpClient, boolean inConnecting, boolean isLAN) {
    try {
			int connectionCount;
			if(inConnecting){
				connectionCount = mInConnectionCounter.incrementAndGet();
			}else{
				connectionCount = mInConnectionCounter.decrementAndGet();
			}
			if ( Log.DEBUG.get() ) {
      		Log.d(tag, String.format("fireConnecting(inConnecting[%b], isLAN[%b]), connectionCount-->> %d", inConnecting, isLAN, connectionCount));
			}

			// Locks the class object, not the list that add and remove lock; each listener gets
			// two callbacks, one for the overall busy state and one for this client's own event.
			synchronized(AbstractHttpClient.class){
					for(WdHttpConnectionListener httpConnectionListener : mHttpConnectionListeners){
						httpConnectionListener.onHttpConnecting(connectionCount > 0, isLAN);
						httpConnectionListener.onHttpConnecting(mHttpClient, inConnecting, isLAN);
					}
				}
    } catch (Exception exception) {
			// An exception from any listener is caught and logged here, so listeners after it in
			// the list miss this event, but the counter has already changed.
			Log.e(tag, "fireConnecting", exception);
    }
  }
        
        private String lastDomain;
	
	/**
	 * Wraps a raw response; returning null makes execute abort the request and return null to its
	 * caller.
	 */
	abstract protected WdHttpResponse createWdHttpResponse(HttpClient hbc, HttpRequest httpRequest, HttpResponse httpResponse);
        	
  @Override
  public abstract AbstractHttpClient clone();
  
  void addWdResponse(AbstractHttpResponseImpl response) {
    synchronized(mActivedResponses) {
      mActivedResponses.add(response);
    }
  }
  
  void removeWdResponse(AbstractHttpResponseImpl response) {
    synchronized(mActivedResponses) {
      mActivedResponses.remove(response);
    }
  }
  
   /* 
    * Simply aborts all current active WdHttpResponse(s)
   */
	@Override
  public void abortAllResponse() {
    // Each active response is aborted and removed while the lock is held, so the list is empty
    // when this returns.
    synchronized(mActivedResponses) {
      if ( !mActivedResponses.isEmpty() ) {
    	  Log.w(tag, "Abort All Request! " + mActivedResponses.size());
      }
      for (Iterator<AbstractHttpResponseImpl> iter = mActivedResponses.iterator(); iter.hasNext();) {
        AbstractHttpResponseImpl response = iter.next();
        response.abort();
      	iter.remove();
      }
    }
  } /* End of abortAllResponse */
	
}
