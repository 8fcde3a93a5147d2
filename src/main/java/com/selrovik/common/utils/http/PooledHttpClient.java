/*
 * Shares a fixed set of cloned clients among callers by moving each client between a free queue
 * and a used queue. execute borrows a client, runs the request on it and wraps the result in a
 * PooledClientHttpResponse, which keeps the client borrowed until its release() puts it back in
 * the free queue. When the request path contains the login endpoint, the cookie store of the
 * client that ran it is set on every other pooled client, so all of them send the same session
 * cookies afterwards. Both queues are changed only while holding the pool's monitor.
 */
package com.selrovik.common.utils.http;

import com.selrovik.common.utils.Log;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.BasicHttpContext;

public class PooledHttpClient extends AbstractHttpClient {

	private static final String tag = Log.getTag(PooledHttpClient.class);
	/**
	 * Clients ready to lend; they are taken from the head and returned to the tail, so they rotate
	 * in FIFO order.
	 */
	final private Queue<AbstractHttpClient> mFreeQueue;
	/**
	 * Clients lent out and not yet returned; read when the login cookie store is spread.
	 */
	final private Queue<AbstractHttpClient> mUsedQueue;
	private int mPoolSize;

	/**
	 * Creates poolSize clones of the template up front and never adds more, so with poolSize 0
	 * every execute throws IOException; the template itself only supplies the timeouts.
	 */
	public PooledHttpClient(DefaultWdHttpClient httpClient, int poolSize) {
		super(httpClient.mConnectionTimeout, httpClient.mSocketTimeout);
		mPoolSize = poolSize;
		mFreeQueue = new LinkedList<AbstractHttpClient>();
		mUsedQueue = new LinkedList<AbstractHttpClient>();

		for (int i = 0; i < mPoolSize; i++) {
			DefaultWdHttpClient brother = httpClient.clone();
			mFreeQueue.add(brother);
		}
	}

	@Override
	public HttpClient getHttpClient() {
		Log.e(tag, "can not invoke getHttpClient() method!");
		// The borrowed client stays in the used queue until releaseWdHttpClient is called with it.
		AbstractHttpClient wdClient = getWdHttpClient();
		return wdClient == null ? null : wdClient.getHttpClient();
	}

	/**
	 * Returns null instead of waiting when all clients are lent; with a pool of 3 and 3 unreleased
	 * responses, the fourth call gets null.
	 */
	public synchronized AbstractHttpClient getWdHttpClient() {
		AbstractHttpClient wdClient = null;
		if (mFreeQueue.size() > 0) {
			wdClient = mFreeQueue.remove();
			mUsedQueue.add(wdClient);
			Log.d(tag, "PoolHttpClient getWdHttpClient");
		}
		return wdClient;
	}

	/**
	 * The response wrapper calls this at most once per response, guarded by its mReleased flag.
	 */
	public synchronized void releaseWdHttpClient(AbstractHttpClient wdClient) {
		mUsedQueue.remove(wdClient);
		mFreeQueue.add(wdClient);
		if (Log.DEBUG.get()) {
			Log.d(tag, "----------> PooledClientHttpResponse release, free(" + mFreeQueue.size() + ") <--used(" + mUsedQueue.size() + ")--->");
		}
	}

	@Override
	protected WdHttpResponse execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
		Log.d(tag, "execute");
		URI uri = request.getURI();
		AbstractHttpClient wdClient = getWdHttpClient();
		if (wdClient == null)
			throw new IOException("httpClient is NULL! All httpclient are busy!!!");

		try {
			String path = uri.getPath();
			WdHttpResponse wdResponse = wdClient.execute(request, headers);

			// This is a substring match, so any path that contains the login segment triggers
			// sharing.
			if (path.contains("/api/1.0/rest/login")) {
				// The cast needs the Apache implementation class, which has get/setCookieStore;
				// any other type throws ClassCastException, which the generic catch turns into
				// IOException.
				org.apache.http.impl.client.AbstractHttpClient httpClient = (org.apache.http.impl.client.AbstractHttpClient) wdClient.getHttpClient();
				CookieStore cookieStore = httpClient.getCookieStore();

				// share the login cookie store with all other pooled clients
				synchronized (this) {
					for (AbstractHttpClient usedHttpClient : mUsedQueue) {
						// The client that logged in already owns this store.
						if (usedHttpClient != wdClient) {
							httpClient = (org.apache.http.impl.client.AbstractHttpClient) usedHttpClient.getHttpClient();
							httpClient.setCookieStore(cookieStore);
						}
					}
					for (AbstractHttpClient usedHttpClient:mFreeQueue){						
						httpClient =(org.apache.http.impl.client.AbstractHttpClient) usedHttpClient.getHttpClient();
						httpClient.setCookieStore(cookieStore);
					}
				}
			}

			// On success the client is not returned to the pool here; the wrapper holds it until
			// release().
			return new PooledClientHttpResponse(wdClient, request, wdResponse);

		} catch (IOException exception) {
			Log.e(tag, "execute error IOException >> " + exception.getMessage());
			// No wrapper exists on failure, so the client must go back to the pool here or it
			// would stay lent.
			releaseWdHttpClient(wdClient);
			throw exception;
		} catch (Exception exception) {
			Log.e(tag, "execute error Exception >> " + exception.getMessage());
			releaseWdHttpClient(wdClient);
			// Only the message is kept; the original exception is not attached as the cause.
			throw new IOException(exception.getMessage());
		}
	}

	@Override
	protected WdHttpResponse createWdHttpResponse(HttpClient httpClient, HttpRequest request, HttpResponse response) {
		// Responses for this pool are built in execute instead.
		Log.e(tag, "can not invoke createWdHttpResponse() method!");
		return null;
	}

	@Override
	public PooledHttpClient clone() {
		// Returns the same instance, so every clone shares one pool and its queues.
		return this;
	}

	@Override
	public void saveCurrentCookies() {
		// Replaces the inherited context with an empty one; the pooled clients' cookie stores are
		// not touched.
		localContext = new BasicHttpContext();

	}

	@Override
	public String printCookie() {

		return null;
	}

	public class PooledClientHttpResponse extends AbstractHttpResponseImpl {

		private WdHttpResponse mWdHttpResponse;
		private final AtomicBoolean mReleased = new AtomicBoolean(false);

		private PooledClientHttpResponse(AbstractHttpClient httpClient, HttpRequest request, WdHttpResponse wdHttpResponse) {
			super(httpClient, request, wdHttpResponse.mResponse);
			mWdHttpResponse = wdHttpResponse;
		}

		@Override
		public void release() {
			mWdHttpResponse.release();
			// compareAndSet returns the client to the pool only once, even if release() runs
			// repeatedly or on several threads, while the inner response and super release run on
			// every call.
			if (mReleased.compareAndSet(false, true)) {
				releaseWdHttpClient(mHttpClient);
			}
			super.release();
		}
	}
}
