/*
 * Wraps one Apache HttpClient with fixed connect and read timeouts in GET, POST, PUT, DELETE and
 * multipart upload helpers, all of which funnel into the private execute method. execute attaches
 * the saved cookie context when there is one and shows, then hides, a network-status indicator
 * around each request. Query parameters are URL-encoded onto the URL by composeUrl, while POST
 * parameters go into a UTF-8 form body. SimpleResponse buffers a whole reply into memory, and
 * FileResponse streams a reply into a hidden temporary file that is renamed into place only on
 * success. trylock and unlock give callers a lock on the instance that they must pair themselves.
 */
package com.prinetor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prinetor.Preferences;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.NetworkManager;
import com.selrovik.common.utils.BitmapUtil;
import com.selrovik.common.utils.http.security.EasySSLSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.james.mime4j.util.CharsetUtil;

public class HttpUtils {

	private static final String tag = "HttpUtils";
	
	/**
	 * Read once when the class loads, so later changes to the debug preference do not affect URL
	 * logging.
	 */
	public static boolean DEBUG = Preferences.getInstance().isDebug();

	/**
	 * The single client that every request method uses, so they all share its connection manager
	 * and cookie store.
	 */
	private CustomHttpClient httpClient;
	
	/**
	 * Not taken by any request method; only trylock and unlock use it.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Epoch milliseconds of the last request that returned without throwing; set by the GET, POST,
	 * PUT and DELETE helpers but not by the upload helpers.
	 */
	public final AtomicLong lastAccessInternetTime = new AtomicLong();
	/**
	 * Stays null until saveCurrentCookies runs; from then on execute passes it with every request.
	 */
	private HttpContext localContext = null;
	
	private HttpParams httpParams = new BasicHttpParams();
	
	/**
	 * Timeouts are in milliseconds, as HttpConnectionParams uses them.
	 */
	public HttpUtils(int connectTimeout, int readTimeout, int devicetype){
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
		
		// Only device type 1 turns on redirect following and the browser-compatible cookie policy;
		// any other value keeps the client defaults.
		if (devicetype == 1) {
			HttpClientParams.setRedirecting(httpParams, true);
			HttpClientParams.setCookiePolicy(httpParams, CookiePolicy.BROWSER_COMPATIBILITY);
		}
		
		this.httpClient = new CustomHttpClient(httpParams);
		
		// Registers EasySSLSocketFactory for https on port 443; if this throws, the error is only
		// logged and the client keeps its existing scheme registry.
		try {
			SchemeRegistry reg = this.httpClient.getConnectionManager().getSchemeRegistry();
			
            reg.register(new Scheme("https", new EasySSLSocketFactory(), 443));

		} catch(Exception ex){
			Log.i(tag, "trustStore", ex);
		}
	}
	
    public HttpClient getHttpClient(){
		return this.httpClient;
	}
	
    /**
     * Shuts down the shared connection manager.
     */
    public void close(){
		httpClient.getConnectionManager().shutdown();
	}
    /**
     * Each call makes a new context bound to the client's current cookie store object, so later
     * requests read and write those same cookies.
     */
    public void saveCurrentCookies(){
    		CookieStore cookieStore = httpClient.getCookieStore();
    		localContext = new BasicHttpContext();
    		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }

    /**
     * Waits up to 120 seconds for the lock and returns false on timeout or interrupt; call unlock
     * only after this returns true.
     */
    public boolean trylock(){
    	boolean get_lock = false;
    	try {
			get_lock = lock.tryLock(120, TimeUnit.SECONDS);
			if (get_lock == false){
				Log.w(tag, "get lock failed", new Exception("http utils class has been locked"));
			}
		} catch (InterruptedException e) {
			Log.i(tag, "", e);
		}
		return get_lock;
    }
    
    /**
     * Exceptions from unlock, such as when the calling thread does not hold the lock, are logged
     * and not thrown.
     */
    public void unlock(){
    	try {
	    	if (lock.isLocked()){
	    		lock.unlock();
	    	}
    	} catch(Exception ex){
    		Log.i(tag, "unlock", ex);
    	}
    }
    
    /**
     * Hands the request on to CustomHttpClient.
     */
    public void refreshConnectionManager(){
    	Log.d(tag, "refreshConnectionManager" + httpClient);
    	httpClient.refreshConnectionManager();
    }
    
	
	/**
	 * Passes true as isImageCall, which that executeGet overload never reads. The boolean from
	 * getFileResponse is not returned, so callers judge the outcome by statusCode and by whether
	 * the file exists.
	 */
	public FileResponse executeGetFileResponse(String url, Map<String, String> params, File file, int devicetype) throws ClientProtocolException,IOException{

		HttpResponse response = null;
		
		response = executeGet(url, params, true);
		FileResponse fileResponse = new FileResponse();
		fileResponse.getFileResponse(response, file, params, devicetype, url);
		return fileResponse;
	}
	/**
	 * Saves a response the caller already has, such as one from the Range overload of executeGet,
	 * using the same temp-file-and-rename steps.
	 */
	public void downloadFileResponse(HttpResponse response, File file, Map<String, String> params, int deviceType, String url) throws IOException {
		FileResponse fileResponse = new FileResponse();
		fileResponse.getFileResponse(response, file, params, deviceType, url);
	}
	/**
	 * Plain GET with params added to the query string.
	 */
	public HttpResponse executeGet(String url, Map<String, String> params) throws ClientProtocolException,IOException{
		
		return executeGet(url, params, false);
	}
	
	// GET with a Range header, for downloading a file with resume support
	public HttpResponse executeGet(String url, Map<String, String> params, String httpRange) throws ClientProtocolException,IOException{
		String requestURL = composeUrl(url, params);
		if (DEBUG){
			Log.i(tag, "url="+ requestURL);
		}
		HttpGet httpGet = new HttpGet(requestURL);
	
		// The header value is sent exactly as given, for example "bytes=1000-" to resume from byte
		// 1000.
		httpGet.setHeader("Range", httpRange);
		
		HttpResponse httpResponse = execute(httpGet);
		
		// Both the timestamp and the reachability flag are updated only when execute returns; a
		// thrown IOException skips them.
		lastAccessInternetTime.set(System.currentTimeMillis());
		CacheAgentManager.getInstance().setInternetAccessable(true);
		
		return httpResponse;
	}
	
	/**
	 * isImageCall does not change the request; the result matches the two-argument overload.
	 */
	public HttpResponse executeGet(String url, Map<String, String> params, boolean isImageCall) throws ClientProtocolException,IOException{
		
		String requestURL = composeUrl(url, params);
		if (DEBUG){
			Log.i(tag, "url="+ requestURL);
		}
		
		HttpGet httpGet = new HttpGet(requestURL);
		HttpResponse httpResponse = execute(httpGet);
		
		lastAccessInternetTime.set(System.currentTimeMillis());
		CacheAgentManager.getInstance().setInternetAccessable(true);
		return httpResponse;
	}
	
	/**
	 * Reads the whole response body into memory and closes its stream, so the connection is freed
	 * without calling releaseResponse.
	 */
	public SimpleResponse executePostSimpleResponse(String url, Map<String, String> params) throws ClientProtocolException,IOException{
		HttpResponse response = executePost(url, params);
		return new SimpleResponse(response,  url);
	}
	
	/**
	 * Unlike the other helpers, params go in a UTF-8 form body, and the URL is sent unchanged.
	 */
	public HttpResponse executePost(String url, Map<String, String> params) throws ClientProtocolException,IOException{
		
		if (DEBUG){
			Log.i(tag, "url="+ url);
		}
		
		HttpPost httpPost = new HttpPost(url);
		// A null or empty map sends a POST with no body.
		if (params != null && !params.isEmpty()){
			// 生成params
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				qparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			httpPost.setEntity(new UrlEncodedFormEntity(qparams, HTTP.UTF_8));
		}
		HttpResponse httpResponse = execute(httpPost);
		
		lastAccessInternetTime.set(System.currentTimeMillis());
		CacheAgentManager.getInstance().setInternetAccessable(true);
		return httpResponse;
	}
	
	/**
	 * Fills the whole array, or as much of it as the stream holds.
	 */
	public void readFully(InputStream input, byte[] b) throws IOException {
		readFully(input, b, 0, b.length);
	}
	
	// reads until len bytes are read or the stream ends
	public void readFully(InputStream input, byte[] b, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int count = input.read(b, off + n, len - n);
			// End of stream stops the loop quietly, so the caller cannot tell how many bytes were
			// actually read.
			if (count < 0) {
				break;
			}
			n += count;
		}
	}
	
	public static String composeUrl(String url, Map<String, String> params){
		if (params != null && !params.isEmpty()){
			String quote = "&";
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				try{
					String key = entry.getKey();
					String value = entry.getValue();
					// Only values are encoded; keys are appended as given.
					value = URLEncoder.encode(value,HTTP.UTF_8);
					if (sb.length() > 0){
						sb.append(quote);
					}
					sb.append(key).append("=").append(value);
				} catch(UnsupportedEncodingException ex){
					Log.e(tag, "", ex);
				}
			}
			if (url.contains("?")){
				url += "&";
				url += sb.toString();
			} else {
				url += "?";
				url += sb.toString();
			}
		}
		return url;
	}
	
	/**
	 * params travel in the query string and the PUT has no body; the reachability flag is not set
	 * here.
	 */
	public HttpResponse executePut(String url, Map<String, String> params) throws ClientProtocolException, IOException {
		String requestURL = composeUrl(url, params);
		if (DEBUG){
			Log.i(tag, "url="+ requestURL);
		}
		
		HttpPut httpPut = new HttpPut(requestURL);

		HttpResponse httpResponse = execute(httpPut);
		
		lastAccessInternetTime.set(System.currentTimeMillis());
		return httpResponse;
	}
	
	
	/**
	 * Executes a DELETE request to the given URL with the params appended.
	 * 
	 * @param url
	 *            the url
	 * @param params
	 *            the query params
	 * @return the response
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	public HttpResponse executeDelete(String url, Map<String, String> params) throws ClientProtocolException, IOException{
		String requestURL = composeUrl(url, params);
		if (DEBUG){
			Log.i(tag, "url="+ requestURL);
		}
		
		HttpDelete httpDelete = new HttpDelete(requestURL);
		
		HttpResponse httpResponse = execute(httpDelete);
		
		// Only the timestamp is updated; the reachability flag is left as it is.
		lastAccessInternetTime.set(System.currentTimeMillis());
		return httpResponse;
	}
	

	public HttpResponse fileUpload(String url, String filePath) throws ClientProtocolException,IOException {
		FileBody bin = new FileBody(new File(filePath));	
		return fileUploadPost( url, bin);
	}
	
	/**
	 * Sends UploadFileBody, built with the extra targetPath, in place of a plain FileBody.
	 */
	public HttpResponse fileUpload(String url, String filePath, String targetPath) throws ClientProtocolException,IOException {
		UploadFileBody bin = new UploadFileBody(new File(filePath), targetPath);	
		return fileUploadPost( url, bin);
	}
	
	public HttpResponse fileUploadPost(String url, FileBody bin) throws ClientProtocolException,IOException {
		
		Map<String, String> params = new HashMap<String, String>();
		if (DEBUG) {
			Log.i(tag, "url=" + url);
		}

		// params is always empty here, so composeUrl returns url unchanged.
		url = composeUrl(url, params);
		HttpPost httppost = new HttpPost(url);
		
		MultipartEntity reqEntity = new MultipartEntity();
		// The server receives the file under the multipart field name "file".
		reqEntity.addPart("file", bin);
		reqEntity.getContentEncoding(); 
		httppost.setEntity(reqEntity);
		Log.i(tag, "executing request " + httppost.getRequestLine());
		
		HttpResponse response = execute(httppost);
		  
        // The entity is only inspected for logging; the caller still owns the response and must
        // consume it, for example with releaseResponse.
        HttpEntity resEntity = response.getEntity();
        
        Log.d(tag, "status:" + response.getStatusLine());
        
        if (resEntity != null) {

          Log.d(tag, "Response content length: " + resEntity.getContentLength());
          Log.d(tag, "Chunked?: " + resEntity.isChunked());
        } 
		return response;	
		
	}
	
	// uploads one chunk as a multipart request with rest_method PUT and the given http_range
	public HttpResponse fileUploadInChunks(String url, String offset, ContentBody bin ) throws ClientProtocolException,IOException {
		

		if (DEBUG) {
			Log.i(tag, "url=" + url);
		}

		// The URL is used as given, without composeUrl.
		HttpPost httppost = new HttpPost(url);
		
		MultipartEntity reqEntity = new MultipartEntity();
		// offset is sent unchanged as the http_range text field, next to rest_method=PUT and the
		// file part.
		reqEntity.addPart("rest_method", new StringBody("PUT", CharsetUtil.getCharset("UTF-8")));        
		reqEntity.addPart("http_range", new StringBody(offset, CharsetUtil.getCharset("UTF-8")));        
		reqEntity.addPart("file", bin);
	
		reqEntity.getContentEncoding(); 

		httppost.setEntity(reqEntity);
		Log.i(tag, "executing request " + httppost.getRequestLine());
		
		HttpResponse response = execute(httppost);
		  
        HttpEntity resEntity = response.getEntity();
        
        Log.d(tag, "status:" + response.getStatusLine());
        
        if (resEntity != null) {

          Log.d(tag, "Response content length: " + resEntity.getContentLength());
          Log.d(tag, "Chunked?: " + resEntity.isChunked());
        } 
		return response;	
		
	}
	
	/**
	 * Every public request method goes through here, so both the indicator and the cookie context
	 * apply to all of them.
	 */
	private HttpResponse execute(HttpUriRequest httpRequest)throws ClientProtocolException, IOException{
		
		try {
			// Indicator 1 means the host looks like an IP address according to isLanIP, and 2
			// means any other host. Failures here are logged so that they never stop the request.
			if (Preferences.getInstance().isShowNetworkStatus()) {
				if (isLanIP(httpRequest.getURI().getHost())) {
					CacheAgentManager.getInstance().showTitleNetworkStatus(1); 
				} else {
					CacheAgentManager.getInstance().showTitleNetworkStatus(2); 
				}
			}
		} catch (Exception e) {
			Log.w(tag, "execute --> ShowNetworkStatus", e);
		}
		
		HttpResponse httpResponse = null;
		try {
			if(localContext == null){
				httpResponse = httpClient.execute(httpRequest);
			} else {
				httpResponse = httpClient.execute(httpRequest, localContext);
			}
		} finally {
			// Runs even when the request throws, but hides the indicator (-1) only while
			// NetworkManager reports the network as usable.
			try {
				if (Preferences.getInstance().isShowNetworkStatus() && NetworkManager.isNetworkOk()) {
					CacheAgentManager.getInstance().showTitleNetworkStatus(-1);
				}
			} catch (Exception e) {
				Log.w(tag, "execute --> GoneNetworkStatus", e);
			}
		}
		
		return httpResponse;
	}

	
	/**
	 * Consuming the entity lets the shared connection manager reuse the connection; a null
	 * response or entity is ignored.
	 */
	public static final void releaseResponse(HttpResponse response) {
		if (response != null) {
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity != null) {
				try {
					httpEntity.consumeContent();
				} catch (IOException e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
		}
	}
	
	
	/**
	 * Checks whether the part after the last dot of the host is numeric,
	 * i.e. whether the host looks like an IP address.
	 * 
	 * @param address the host
	 * @return true if the host looks like an IP address
	 */
	public static boolean isLanIP(String address){
		if (!StringUtils.isEmpty(address)){
			try {
				int startPost = address.lastIndexOf(".") + 1;
				try {
					Integer.parseInt(address.substring(startPost));
					return true;
				} catch (NumberFormatException ex){
				}
			} catch (Exception e) {
				Log.e(tag, "isLanIP", e);
			}
		}
		return false;
	}
	
	/**
	 * Holds the status code and the full body of a response in memory.
	 */
	public static class SimpleResponse {
		/** the http status code */
		public int statusCode;

		/** the response content */
		public byte[] content;

		@Override
		public String toString() {
			try {
				return new String(content, HTTP.UTF_8);
			} catch (UnsupportedEncodingException e) {
				Log.e(tag, e.getMessage(), e);
				return "";
			}
		}

		/**
		 * statusCode is set before the body is read, so it is kept even if reading throws.
		 */
		private SimpleResponse(HttpResponse httpResponse, final String url) throws IOException {
			
			this.statusCode = httpResponse.getStatusLine().getStatusCode();
			
			HttpEntity httpEntity = httpResponse.getEntity();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream input = null;
			try {
				input = httpEntity.getContent();
				byte[] buf = new byte[1024];
				int n;
				// Reads in 1 KB blocks until end of stream; a body of 3000 bytes takes three reads
				// before read returns -1.
				while ((n = input.read(buf)) >= 0) {
					try {
						// The indicator is shown again on every block, with the host parsed from
						// url each time.
						if (Preferences.getInstance().isShowNetworkStatus()) {
							if (isLanIP(new URI(url).getHost())) {
								CacheAgentManager.getInstance().showTitleNetworkStatus(1); 
							} else {
								CacheAgentManager.getInstance().showTitleNetworkStatus(2); 
							}
						}
					} catch (Exception e) {
						Log.w(tag, "SimpleResponse --> ShowNetworkStatus", e);
					}
					bos.write(buf, 0, n);
				}
				this.content = bos.toByteArray();
			} finally {
				// The stream is closed and the indicator hidden whether or not reading finished.
				if (input != null) {
					input.close();
				}
				
				try {
					if (Preferences.getInstance().isShowNetworkStatus() && NetworkManager.isNetworkOk()) {
						CacheAgentManager.getInstance().showTitleNetworkStatus(-1); 
					}
				} catch (Exception e) {
					Log.w(tag, "SimpleResponse --> GoneNetworkStatus", e);
				}
			}
		}
		
		public void addCookie(){
		}
		
	}
	
	/**
	 * statusCode is set by getFileResponse.
	 */
	public static class FileResponse {

		/** the http status code */
		public int statusCode;

		/** the file path */
		public File file;

		/**
		 * Returns false at once for any status other than 200, leaving both the entity and the
		 * files untouched. For dstFile /sd/a.jpg the data first goes to /sd/.a.jpg.
		 */
		public boolean getFileResponse(HttpResponse httpResponse, final File dstFile,
				Map<String, String> params, int devicetype, String url) throws IOException {
			
			this.statusCode = httpResponse.getStatusLine().getStatusCode();
			if (this.statusCode != HttpStatus.SC_OK) {
				return false;
			}
			boolean isSuccess = false;
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream input = null;
			// download into a hidden temp file that is renamed to dstFile on success
			File tmpFile = new File(dstFile.getParent(), "." + dstFile.getName());
			try {
				input = httpEntity.getContent();
				String tn_type = null;
				// Which parameter selects the image treatment depends on the device type:
				// "transcode" for 0, "tn_type" for 1, and none for any other type.
				if(params != null){
					if(devicetype == 0){
						tn_type = params.get("transcode");
					} else if(devicetype == 1){
						tn_type = params.get("tn_type");
					}
				}
				try {
					if (Preferences.getInstance().isShowNetworkStatus()) {
						if (isLanIP(new URI(url).getHost())) {
							CacheAgentManager.getInstance().showTitleNetworkStatus(1); 
						} else {
							CacheAgentManager.getInstance().showTitleNetworkStatus(2); 
						}
					}
				} catch (Exception e) {
					Log.w(tag, "FileResponse --> ShowNetworkStatus", e);
				}
				
		    	// For "tn96s1", the image is decoded, given rounded corners with BitmapUtil and
		    	// written out again as PNG; every other case copies the bytes unchanged.
		    	if("tn96s1".equals(tn_type)){
		    		Bitmap srcBM = null;
		    		FileOutputStream output = null;
		    		Bitmap roundBM = null;
		    		try {
		    			srcBM = BitmapFactory.decodeStream(input);
		    		} catch (OutOfMemoryError ex){
						Log.e(tag, ex.getMessage(), ex);
						return false;
		    		}
		 		
		    		roundBM = BitmapUtil.toRoundedCornerBitmap(srcBM, true);
		    		try {
		    			output =  new FileOutputStream(tmpFile);
		    			if(output!=null && roundBM!=null){
		    				// PNG ignores the quality value, so 100 does not change the output.
		    				roundBM.compress(Bitmap.CompressFormat.PNG, 100, output);
		    			}
		    		} catch (FileNotFoundException e) {
		    			Log.w(tag,"FileNotFoundException -> " + tmpFile.getAbsolutePath());
		    			throw e;
		    		} finally{
			    		// The rounded bitmap is recycled once written, even if writing failed.
			    		if(output != null){
			    			try {
								output.close();
							} catch (IOException e) {
								Log.e(tag, e.getMessage(), e);
							}	   
			    		}	    		
			    		if(roundBM != null && !roundBM.isRecycled()){
			    			roundBM.recycle();
			    		}
			    		
		    		}
		    		isSuccess = true;
		    		
		    	} else {
		    		// FileUtils.saveToFile decides success for the plain copy.
		    		isSuccess = FileUtils.saveToFile(input, tmpFile);
		    	}

			} finally {
				if (input != null) {
					input.close();
				}
				// dstFile only ever receives a finished temp file, so a failed or partial download
				// never replaces it.
				if (tmpFile != null){
					if (!isSuccess){
						tmpFile.delete();
					} else {
						tmpFile.renameTo(dstFile);
					}
				}
				
				try {
					// The indicator is hidden here, as in execute, only when the network is
					// usable.
					if (Preferences.getInstance().isShowNetworkStatus() && NetworkManager.isNetworkOk()) {
						CacheAgentManager.getInstance().showTitleNetworkStatus(-1); 
					}
				} catch (Exception e) {
					Log.w(tag, "FileResponse --> GoneNetworkStatus", e);
				}
			}
			return isSuccess;
		}
		
	}

}
