/*
 * Downloads a device-type icon from a server into a cache file, or reports success at once when
 * that file already exists. getIcon streams the response body into a hidden dot-prefixed sibling
 * of the cache path through saveToFile, which also tries to decode the written file as a bitmap.
 * The temp file is then renamed onto the cache path on success or deleted on failure, so the cache
 * path only receives a file after saveToFile reports success.
 */
package com.selrovik.common.base.orion.server;

import android.graphics.Bitmap;

import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.utils.BitmapUtil;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IconAgent extends AbstractServerAgent {
	
	private static final String tag = Log.getTag(IconAgent.class);
	
	static String ICON = "https://%s/%s";
	
	public static boolean getIcon(WdHttpClient mHttpClient, String serverAddress, DeviceType deviceType, String cachePath, int showWidth, int showHeight) throws OrionException {
		
		boolean result = false;
		WdHttpResponse response = null;
		BufferedInputStream bufferedInputStream = null;
		File cacheFile = null;
		File tempFile = null;
		
		try {
			
			cacheFile = new File(cachePath);
			// An existing cache file returns true without any request, and its content is not
			// checked again.
			if (!cacheFile.exists()) {
				
				// The temp file sits in the same directory as the cache file, named with a leading
				// dot, so the final renameTo stays within that directory.
				tempFile = new File(cacheFile.getParent(), "." + cacheFile.getName());
				// clean old file
				if (tempFile.exists()) {
					tempFile.delete();
				}
				
				// touch
				try {
					// Creating the parent directories first lets the first download into a new
					// cache folder succeed; an IOException here is reported as an OrionException
					// before any request is made.
					if (!tempFile.getParentFile().exists()) {
						tempFile.getParentFile().mkdirs();
					}
					tempFile.createNewFile();
				} catch (IOException e) {
					throw new OrionException(e);
				}
				
				// The suffix is rewritten on the passed DeviceType itself, so the caller's object
				// keeps the changed iconPath after this call.
				if (deviceType.iconPath.endsWith("_tn128s2.png")) {
					deviceType.iconPath = deviceType.iconPath.replace("_tn128s2.png", "_tn128s4.png");
				}
				
				String path = encodePath(deviceType.iconPath);
				
				String url = format(ICON, serverAddress, path);
				
				response = mHttpClient.executeGet(url, null);
				int statusCode = getAndCheckStatusCode(response, orionDeviceExceptionMsgMap);
				
				// A non-success status raises an OrionException with that code, and the finally
				// block then deletes the temp file because result is still false.
				if (isSuccess(response)) {
					bufferedInputStream = new BufferedInputStream(response.getInputStream());
					result = saveToFile(bufferedInputStream, tempFile, showWidth, showHeight);
					
				} else {
					throw new OrionException(statusCode);
				}
				
			} else {
				result = true;
			}
			
		} catch (IOException e) {
			Log.e(tag, "getIcon", e);
			throw new OrionException(e);
		} catch (Exception e) {
			Log.e(tag, "getIcon", e);
			throw new OrionException(e);
		} finally {
			
			if (response != null) response.release();
			
			// tempFile stays null when the cache file already existed, so a cache hit renames or
			// deletes nothing here.
			if (tempFile != null) {
				if (result) {
					tempFile.renameTo(cacheFile);
				} else {
					tempFile.delete();
				}
			}
			
			if (bufferedInputStream != null) try {
				bufferedInputStream.close();
			} catch (Exception e) {
				Log.e(tag, "getFileContents", e);
			}
		}
		
		return result;
	}
	
    /**
     * Copies the stream into file in 8 KB chunks and returns true only when the copy completed and
     * the file then decodes through BitmapUtil.openBitmapByScale with showWidth and showHeight.
     */
    public static boolean saveToFile(InputStream in, File file, int showWidth, int showHeight) throws IOException {
    	
		boolean status = false;
		boolean isExce = false;

		byte[] bytes = new byte[8192];
		BufferedOutputStream  bo = null;

		try {
			// An interrupt before or during the copy returns false; the finally block still runs
			// and checks a partial file, but false comes back either way.
			if (Thread.currentThread().isInterrupted()) return status;

			bo = new BufferedOutputStream(new FileOutputStream(file));
			int read = 0;
			long current = 0;

			while ((read = in.read(bytes)) >= 0) {
				
				if (Thread.currentThread().isInterrupted()) return status;

				current += read;
				bo.write(bytes, 0, read);
			}
			
			status = true;
			
		} catch (FileNotFoundException e) {
			// isExce marks that an exception is propagating, which keeps the return in the finally
			// block from replacing it with false.
			isExce = true;
			Log.e(tag, "saveToFile", e);
			
			try {
				// The missing parent directories are created before rethrowing, so the caller
				// still sees the FileNotFoundException.
				file.getParentFile().mkdirs();
			} catch (Exception ex) {
				Log.e(tag, "== cannot create dir [" +file.getAbsolutePath() +"]");
			}
			throw e;
		} catch (IOException e) {
			isExce = true;
			Log.e(tag, "saveToFile", e);
			throw e;
		} catch (Exception e) {
			// Other exceptions are only logged: status stays false, and with isExce unset the
			// method returns false instead of throwing.
			Log.e(tag, "saveToFile", e);
		} finally {
			
			if (bo != null) {
				try {
					bo.close();
				} catch (IOException e) {
					Log.e(tag, e.getMessage(), e);
				}
				
				// a file that cannot be decoded as a bitmap counts as a failure
				Bitmap b = null;
				try {
					b = BitmapUtil.openBitmapByScale(file, showWidth, showHeight);
				} catch (Exception ex) {
					Log.w(tag, "saveToFile", ex);
				}
				if (b == null) {
					// Returning from finally would discard a propagating IOException, hence the
					// isExce guard; when no exception is pending, a failed decode turns a
					// completed copy into false.
					if (!isExce) return false;
				} else {
					b.recycle();
				}
				
			}
		}
		return status;
	}
}
