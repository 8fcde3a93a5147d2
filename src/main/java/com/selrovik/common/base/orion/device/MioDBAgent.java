/*
 * Downloads a device's media database from the 1.0 REST miodb endpoint into a local cache file,
 * optionally through gzip decompression. downloadDatabase streams the body in 4096-byte reads to
 * cachePath and reports the running byte count to an optional OnDBDownloadListenter. It polls the
 * listener for interruption after the request, before the file is opened and after each read. The
 * return value counts bytes written, which are decompressed bytes when zipped is true.
 */
package com.selrovik.common.base.orion.device;

import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class MioDBAgent extends AbstractServerAgent {

	private static final String tag = Log.getTag(MioDBAgent.class);
	private static final boolean DEBUG = true;
	static String MIO_DB = "%s/api/1.0/rest/miodb?format=${FORMAT}&compress=true";

	/**
	 * Callbacks for a download in progress. A true result from isIterrupted makes downloadDatabase
	 * stop at its next check and return.
	 */
	public interface OnDBDownloadListenter {
		/**
		 * @param bytesRead
		 *            When download db to local path, reading bytes from remote
		 *            server.
		 */
		void onProgress(long bytesRead);

		/**
		 * Called after downloading db from server and while saving to local
		 * path.
		 */
		void onCached(Device roboDevice);

		boolean isIterrupted(Device roboDevice);
	}

	public static long downloadDatabase(WdHttpClient mHttpClient, Device device, boolean isLan, boolean zipped,
			String cachePath, OnDBDownloadListenter downloadListener) throws OrionException {
		// With no device the method returns 0 without calling the listener.
		if (device == null) {
			return 0;
		}

		WdHttpResponse response = null;
		InputStream inputStream = null;
		long sum = 0;
		BufferedOutputStream fileOut = null;

		if (downloadListener != null) {
			downloadListener.onProgress(0);
		}
		try {
			String url = format(MIO_DB, getBaseUrl(device, isLan));
			url = appendAuth(url, device.deviceUserId, device.deviceUserAuth);
			response = mHttpClient.executeGet(url, null);

			if (downloadListener != null) {
				// Stopping before the file is opened returns 0 and writes nothing. Stopping inside
				// the read loop returns the bytes written so far. In both cases the finally block
				// still releases the response and closes both streams.
				if (downloadListener.isIterrupted(device)) {
					return 0;
				}
				downloadListener.onProgress(0);
			}

			int statusCode = getAndCheckStatusCode(response, orionDeviceExceptionMsgMap);
			if (!isSuccess(response)) {
				throw new OrionException(statusCode);
			}

			inputStream = response.getInputStream();
			// zipped must match the body: with true, a body that is not gzip makes GZIPInputStream
			// throw, and that becomes an OrionException.
			if (zipped) {
				inputStream = new GZIPInputStream(inputStream);
			}
			byte buf[] = new byte[4096];
			File saveFile = new File(cachePath);

			if (downloadListener != null) {
				if (downloadListener.isIterrupted(device)) {
					return 0;
				}
				downloadListener.onProgress(sum);
			}

			try {
				fileOut = new BufferedOutputStream(new FileOutputStream(saveFile));
				do {
					int numread = inputStream.read(buf);
					if (numread < 0) {
						if (downloadListener != null) {
							if (downloadListener.isIterrupted(device)) {
								return sum;
							}
							// onCached runs once, only after end of stream is reached without an
							// interruption.
							downloadListener.onCached(device);
						}
						break;
					}
					sum += numread;
					fileOut.write(buf, 0, numread);
					Log.i(tag, "......" + sum);

					if (downloadListener != null) {
						if (downloadListener.isIterrupted(device)) {
							return sum;
						}
						downloadListener.onProgress(sum);
					}
				} while (true);
			} catch (FileNotFoundException e) {
				Log.e(tag, "save to file", e);
				// The parent directories are created, but the exception is still rethrown, so this
				// call fails as an OrionException. Only a later call can find the directory
				// present.
				try {
					// create the missing parent directory of the target file
					File parentDir = saveFile.getParentFile();
					if (parentDir != null) {
						parentDir.mkdirs();
					}
				} catch (Exception mkErr) {
					Log.e(tag, "Cannot create dir [" + saveFile.getAbsolutePath() + "]");
				}
				throw e;
			}

		} catch (OrionException oe) {
			throw oe;
		} catch (IOException ioe) {
			throw new OrionException(ioe);
		} catch (Exception e) {
			throw new OrionException(e);
		} finally {
			if (response != null) {
				response.release();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ce) {
					Log.e(tag, "downloadDatabase", ce);
				}
			}
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (Exception ce) {
					Log.e(tag, "downloadDatabase", ce);
				}
			}
		}

		return sum;
	}
}
