/*
 * Base for response wrappers that register with the AbstractHttpClient that created them, so that
 * client's abortAllResponse can abort them. Construction adds the wrapper to the client's active
 * list and release removes it.
 */
package com.selrovik.common.utils.http;

import com.selrovik.common.utils.Log;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class AbstractHttpResponseImpl extends WdHttpResponse {
  private final static String tag = Log.getTag(AbstractHttpResponseImpl.class);
  protected final AbstractHttpClient mHttpClient;
  
  AbstractHttpResponseImpl(AbstractHttpClient httpClient, HttpRequest httpRequest, HttpResponse httpResponse) {
    super( httpClient.getHttpClient(), httpRequest, httpResponse );
    this.mHttpClient = httpClient;
    // Registration happens while the wrapper is being built, so the client can abort it before the
    // caller gets the wrapper back.
    mHttpClient.addWdResponse(this);
  }
  
	@Override
	public void release() {
		URI uri = ((HttpRequestBase) mRequest).getURI();
		Log.d(tag, "RELEASE >>> " + uri);
			super.release();
			// Unregisters after the parent release finishes; an abort has already removed it from
			// the list.
			mHttpClient.removeWdResponse(this);
	}
	
	

}
