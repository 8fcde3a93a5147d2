/*
 * Moves file data between the app and a device through the device's REST file_contents endpoint,
 * and builds signed links to that endpoint for other apps. Every network method builds its URL the
 * same way: it encodes the remote path, fills it into a URL template with the device's base URL,
 * and adds credentials, either appended directly or as a SHA digest over the request. Downloads
 * write into a local cache file and report through an OnFileCacheListenter, which can also stop a
 * download between blocks. Each method releases the response and closes its streams in a finally
 * block, logging close failures instead of throwing them.
 */
package com.selrovik.common.base.orion.device;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.upload.ByteArrayBody;
import com.selrovik.common.utils.BitmapUtil;
import com.selrovik.common.utils.CryptoUtils;
import com.selrovik.common.utils.FileUtils;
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
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.apache.james.mime4j.util.CharsetUtil;

public class FileContentsAgent extends AbstractServerAgent {

    private static final boolean DEBUG = true;
    private static final String tag = Log.getTag(FileContentsAgent.class);

    public static final String REST_METHOD = "rest_method";
    public static final String FILE_UPLOAD_KEY = "file";
    public static final String HTTP_RANGE = "http_range";

    /**
     * Template for data requests: the first %s takes the device base URL and the second the
     * encoded remote path, so the path must already start with a slash.
     */
    static String FILE_CONTENT = "%s/api/1.0/rest/file_contents%s?format=${FORMAT}";
    /**
     * Ends with a bare "?" so that the auth parameters appended later start the query string
     * directly; it has no format parameter, unlike FILE_CONTENT.
     */
    static String FILE_CONTENT_FOR_CC = "%s/api/1.0/rest/file_contents%s?";

    /**
     * Callbacks for a download in progress. totalSize is -1 when the size is unknown, as for
     * thumbnails. isIterrupted is polled after each written block, so a stop takes effect only
     * between blocks.
     */
    public interface OnFileCacheListenter {
        void onProgress(String filePath, long cached, long totalSize);

        void onCached(String filePath, long fileSize);

        boolean isIterrupted(String filePath);
    }

    /**
     * Downloads fullPath into cachePath, resuming at byte offset start of a file expected to be
     * expectedLength bytes. Returns the bytes written by this call, 0 for a null device, an empty
     * path or an already complete file. If the listener stops it, it instead returns the total
     * local length including start.
     */
    public static long getFileContents(WdHttpClient mHttpClient, Device device, boolean isLocal, String fullPath,
                                       String cachePath, long start, long expectedLength, OnFileCacheListenter listener) throws OrionException {
        long length = 0;
        if (device == null || TextUtils.isEmpty(fullPath)) {
            return 0;
        }

        long localLength = 0;

        WdHttpResponse entity = null;
        InputStream is = null;
        RandomAccessFile raf = null;
        try {
            File localFile = new File(cachePath);

            // An offset past the expected size cannot be a valid partial file, so the download
            // restarts from the beginning.
            if (start > expectedLength) {
                start = 0;
            } else if (start == expectedLength) {
                // A zero-length remote file still needs a local file, so an empty one is created
                // to mark it as cached.
                if (expectedLength == 0 && !localFile.exists()) {
                    try {
                        if (!localFile.getParentFile().exists()) {
                            localFile.getParentFile().mkdirs();
                        }
                        localFile.createNewFile();
                    } catch (IOException e) {
                        throw new OrionException(e);
                    }

                }
                if (listener != null && localFile.exists()) {
                    listener.onProgress(fullPath, start, expectedLength);
                    listener.onCached(fullPath, start);
                }
                return length;
            }

            String encodePath = encodePath(fullPath);

            String requestUrl = format(FILE_CONTENT, getBaseUrl(device, isLocal), encodePath);
            requestUrl = appendAuth(requestUrl, device.deviceUserId, device.deviceUserAuth);

            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Ranges", "bytes");
            // The Range end is inclusive, so start 1000 with expectedLength 5000 sends
            // "bytes=1000-4999", the last 4000 bytes. At start 0 the header is left out and the
            // whole file is requested.
            if (start > 0) {
                headers.put("Range", "bytes=" + start + "-" + (expectedLength - 1));
            }

            entity = mHttpClient.executeGet(requestUrl, null, headers);

            int httpResponseCode = getAndCheckStatusCode(entity, orionDeviceExceptionMsgMap);
            // localLength counts the whole local file, starting from the resume offset, while
            // length counts only what this call adds.
            localLength = start;
            if (!isSuccess(entity)) {
                throw new OrionException(httpResponseCode);
            }

            is = new BufferedInputStream(entity.getInputStream());

            raf = new RandomAccessFile(localFile, "rw");
            // Truncating to start drops any bytes left past the resume point by an earlier
            // attempt, so the new data follows the kept prefix exactly.
            raf.seek(start);
            raf.setLength(start);
            byte[] block = new byte[1024 * 8];

            while (true) {
                int blen = is.read(block);
                if (blen < 0) {
                    break; // EOF
                }

                if (blen == 0) {
                    continue;
                }

                raf.write(block, 0, blen);

                length += blen;

                localLength += blen;
                Log.i(tag, "......" + localLength);
                if (listener != null) {
                    // The check runs after each block is written, so the file already holds that
                    // block when the method returns early; onCached is not called in this case.
                    if (listener.isIterrupted(fullPath)) {
                        Log.format(tag, ">> Cancelled[%s] downloading! <<", fullPath);

                        return localLength;
                    } else {
                        listener.onProgress(fullPath, localLength, expectedLength);
                    }
                }
            }

            if (listener != null) {
                listener.onCached(fullPath, localLength);
            }

            return length;

        } catch (IOException e) {
            throw new OrionException(e);
        } catch (Exception e) {
            throw new OrionException(e);
        } finally {
            if (entity != null) {
                entity.release();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.e(tag, "getFileContents", e);
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    Log.e(tag, "getFileContents", e);
                }
            }
        }
    }



    /**
     * Checks whether the last 512 bytes of the remote file remoteDir + fileName match the same
     * range of the local file, using lenth as the file size. Returns true only when the two
     * 512-byte buffers compare equal.
     */
    public static boolean compareLast512ByteData(WdHttpClient mHttpClient, Device device, boolean isLocal,
                                                 String remoteDir, String localfilePath,long lenth,
                                                 String fileName) throws OrionException {

        String requestUrl;
        String fullPath;
        WdHttpResponse entity=null;
        InputStream serverfis=null;
        RandomAccessFile localfis = null;
        boolean isEqe=false;

        try {
            fullPath=remoteDir + fileName ;
            String encodePath = encodePath(fullPath);

            requestUrl = format(FILE_CONTENT, getBaseUrl(device, isLocal), encodePath);
            requestUrl = appendAuth(requestUrl, device.deviceUserId, device.deviceUserAuth);

            Map<String, String> headers = new HashMap<>();
            // For lenth 2048 this is 1536, so the request asks for bytes 1536 onward and the local
            // file is read from the same offset.
            final long start=lenth-512;
            final byte[] serverBytes=new byte[512];
            final byte[] localBytes=new byte[512];
            headers.put("Accept-Ranges", "bytes");
            headers.put("Range", "bytes=" + start + "-" + lenth);
            entity = mHttpClient.executeGet(requestUrl, null, headers);

            int httpResponseCode = getAndCheckStatusCode(entity, orionDeviceExceptionMsgMap);
            if (!isSuccess(entity)) {
                throw new OrionException(httpResponseCode);
            }
            localfis=new RandomAccessFile(localfilePath,"r");
            serverfis= entity.getInputStream();
            int serverRead = 0;
            // A single read may return fewer bytes than asked for, so reading repeats until 512
            // bytes arrive or the stream ends. If it ends early, the rest of serverBytes stays
            // zero and takes part in the comparison.
            while (serverRead < 512) {
                int n = serverfis.read(serverBytes, serverRead, 512 - serverRead);
                if (n < 0) {
                    break;
                }
                serverRead += n;
            }
            localfis.seek(lenth-512);
            // The local file is read with one call and its count is not checked, so any bytes it
            // does not fill stay zero.
            localfis.read(localBytes,0,512);
            isEqe= FileUtils.compareByteArray(serverBytes, localBytes);

        } catch (IOException e) {
            throw new OrionException(e);
        } catch (OrionException e) {
            throw e;
        } catch (Exception e) {
            throw new OrionException(e);
        } finally {
            if (entity != null) {
                entity.release();
            }
            if (serverfis != null) {
                try {
                    serverfis.close();
                } catch (Exception e) {
                    Log.e(tag, "compareLast512ByteData", e);
                }
            }
            if (localfis != null) {
                try {
                    localfis.close();
                } catch (Exception e) {
                    Log.e(tag, "compareLast512ByteData", e);
                }
            }
        }
        return isEqe;
    }

    /**
     * Sends one chunk of a file to remoteDir + fileName as a multipart POST. The server is told to
     * treat it as a PUT and where the chunk belongs through the offset string. Unlike the other
     * methods, it throws protocol and IO errors as they are instead of wrapping them in
     * OrionException.
     */
    public static HttpResponse fileUploadInChunks(WdHttpClient mHttpClient, Device device, boolean isLocal,
                                                  String remoteDir, String fileName, String offset, ByteArrayBody byteArrayBody) throws ClientProtocolException, IOException {
        String requestUrl;
        String fullPath;
        fullPath=remoteDir + fileName ;
        String encodePath = encodePath(fullPath);


        requestUrl = format(FILE_CONTENT, getBaseUrl(device, isLocal), encodePath);
        // The URL is logged before the auth parameters are added, so the credentials do not appear
        // in this log line.
        Log.i(tag,"url="+requestUrl);
        requestUrl = appendAuth(requestUrl, device.deviceUserId, device.deviceUserAuth);

        HttpPost httppost = new HttpPost(requestUrl+"");
        MultipartEntity reqEntity = new MultipartEntity();

        // The multipart fields carry the real method and the byte range, which the server reads in
        // place of a plain PUT with a Range header.
        reqEntity.addPart(REST_METHOD, new StringBody("PUT", CharsetUtil.getCharset("UTF-8")));
        reqEntity.addPart(HTTP_RANGE,new StringBody(offset,CharsetUtil.getCharset("UTF-8")));
        reqEntity.addPart(FILE_UPLOAD_KEY, byteArrayBody);
        reqEntity.getContentEncoding();

        httppost.setEntity(reqEntity);

        Log.i(tag, "fileUploadInChunks() >> executing request == " + httppost.getMethod());
        HttpResponse response;
        HttpClient httpClient = mHttpClient.getHttpClient();

        if(!(httpClient instanceof HttpClient)){
            response=httpClient.execute(httppost);
        }else{
            response = HttpInstrumentation.execute(httpClient, httppost);
        }

        HttpEntity resEntity = response.getEntity();
        Log.d(tag, "status: == " + response.getStatusLine());
        if (resEntity != null) {
            Log.d(tag, "Response content length: " + resEntity.getContentLength());
            Log.d(tag, "Chunked?: " + resEntity.isChunked());
            // callers read the status only; the connection is freed for the next chunk
            EntityUtils.consume(resEntity);
        }

        return response;
    }

    /**
     * Downloads the thumbnail of the file into cachePath.
     *
     * @return the length of an already cached file, otherwise the number of bytes cached
     */
    public static long getImageThumbnail(WdHttpClient mHttpClient, Device device, boolean isLocal, String fullPath,
                                         String cachePath, String transcodeType, OnFileCacheListenter listener) throws OrionException {
        long fileSize = 0;
        long cachedSize = 0;
        if (device == null || TextUtils.isEmpty(fullPath)) {
            return fileSize;
        }

        WdHttpResponse entity = null;
        InputStream is = null;
        BufferedOutputStream bos = null;

        try {
            File localFile = new File(cachePath);

            // A non-empty cache file counts as a finished thumbnail. The file is created empty
            // before the download, so a failed attempt leaves a zero-length file that the next
            // call downloads again instead of returning it.
            if (localFile.exists() && localFile.length() > 0) {
                fileSize = localFile.length();
                return fileSize;
            } else {
                try {
                    if (!localFile.getParentFile().exists()) {
                        localFile.getParentFile().mkdirs();
                    }
                    localFile.createNewFile();
                } catch (IOException e) {
                    throw new OrionException(e);
                }
            }

            String encodePath = encodePath(fullPath);
            String requestUrl = format(FILE_CONTENT, getBaseUrl(device, isLocal), encodePath);
            requestUrl = appendAuth(requestUrl, device.deviceUserId, device.deviceUserAuth);

            Map<String, String> headers = new HashMap<>();
            // tn_type selects the transcoded thumbnail variant; the value is passed through from
            // the caller unchanged.
            headers.put("tn_type", transcodeType);

            entity = mHttpClient.executeGet(requestUrl, headers);
            if (listener != null) {
                // Progress starts with total -1, because the thumbnail's size is not known in
                // advance.
                listener.onProgress(fullPath, 0, -1);
            }

            int httpResponseCode = getAndCheckStatusCode(entity, orionDeviceExceptionMsgMap);
            if (!isSuccess(entity)) {
                throw new OrionException(httpResponseCode);
            }

            is = entity.getInputStream();
            File imageSFile;

            final boolean forceS_M = true;
            if(!forceS_M){
                imageSFile = localFile;
                Bitmap bm = null;
                try {
                    bm = BitmapFactoryInstrumentation.decodeStream(is);
                } catch (OutOfMemoryError err) {
                    Log.e(tag, "BitmapFactory.decodeStream", err);
                    return fileSize;
                }

                bm = BitmapUtil.toRoundedCornerBitmap(bm, true);

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(imageSFile);
                    if (out != null && bm != null) {
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                } catch (FileNotFoundException e) {
                    Log.w(tag, "FileNotFoundException -> " + imageSFile.getAbsolutePath());
                    throw e;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Log.e(tag, e.getMessage(), e);
                        }
                    }
                    if (bm != null && !bm.isRecycled()) {
                        bm.recycle();
                    }
                }
            }else{

                // save transcoded image
                imageSFile = localFile;
                byte[] buffer = new byte[1024 * 8];
                if (listener != null) {
                    listener.onProgress(fullPath, cachedSize, -1);
                }

                try {
                    // If the output cannot be opened, mkdirs is tried on the file path itself for
                    // logging only; the exception is still rethrown and becomes an OrionException
                    // in the outer handler.
                    bos = new BufferedOutputStream(new FileOutputStream(imageSFile));
                } catch (FileNotFoundException e) {
                    Log.e(tag, "save to file", e);
                    try {
                        imageSFile.mkdirs();
                    } catch (Exception ex) {
                        Log.e(tag, "Cannot create dir [" + imageSFile.getAbsolutePath() + "]");
                    }
                    throw e;
                }

                while (true) {
                    int readLen = is.read(buffer);
                    if (readLen < 0) {
                        // End of stream
                        break;
                    }

                    // Progress is reported after every read with total -1, so listeners get a
                    // growing byte count but cannot compute a percentage.
                    cachedSize += readLen;

                    bos.write(buffer, 0, readLen);

                    Log.i(tag, "......" + cachedSize);
                    if (listener != null) {
                        listener.onProgress(fullPath, cachedSize, -1);
                    }
                }

                if (listener != null) {
                    listener.onCached(fullPath, cachedSize);
                }
            }

        } catch (IOException e) {
            throw new OrionException(e);

        } catch (OrionException e) {
            // Kept separate so the status-code OrionException thrown above is rethrown as it is.
            throw e;
        } catch (Exception e) {
            throw new OrionException(e);
        } finally {
            if (entity != null) {
                entity.release();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.e(tag, "getImageThumbnail", e);
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    Log.e(tag, "getImageThumbnail", e);
                }
            }
        }
        // Reached only after a download, so the result is the number of bytes written into the
        // cache file.
        return cachedSize;
    }

    /**
     * Builds a signed LAN-independent link to a file, with the path prefixed by the device type's
     * crawler root path. The plain auth value is never put into the URL; only a SHA digest over it
     * and the request is appended.
     */
    public static String getEmailUrl(Device device, String fullPath) throws UnsupportedEncodingException {

        String encodePath = encodePath(device.deviceType.getMiocrawlerRootPath() + fullPath);
        String requestUrl = format(FILE_CONTENT, getBaseUrl(device, false),
                encodePath);
        String partURL = requestUrl;
        // The digest is computed over the decoded URL, so the device can check it against the path
        // it decodes from the request rather than the percent-encoded form.
        partURL = URLDecoder.decode(requestUrl, "UTF-8");
        // The signed string is deviceUserAuth, then the decoded URL from "/api/" onward, then
        // "&device_user_id=" and the id. For a path "/a b" this gives the auth value followed by
        // ".../file_contents/a b?format=...&device_user_id=" and the id.
        StringBuffer partRequestUrl = new StringBuffer(device.deviceUserAuth);
        int startPos = partURL.indexOf("/api/");
        partRequestUrl.append(partURL.substring(startPos));
        partRequestUrl.append("&");
        partRequestUrl.append("device_user_id=");
        partRequestUrl.append(device.deviceUserId);
        String requestHashAuthcode = CryptoUtils.getSHADigestString(partRequestUrl.toString());
        requestUrl = appendRequestAuth(requestUrl, device.deviceUserId, requestHashAuthcode);
        if (DEBUG) {
            Log.d(tag, "getEmailUrl -> " + requestUrl);
        }
        return requestUrl;

    }

    /**
     * Builds a signed link, for players outside the app, to the device's third-party LAN URL. It
     * is signed in the same way as getEmailUrl but uses the template without a format parameter.
     */
    public static String getExternalPlayerUrl(Device device, String fullPath) throws UnsupportedEncodingException {
        if (DEBUG) {
            Log.d(tag, "getExternalPlayerUrl fullPath-> " + fullPath);
        }

        String encodePath = encodePath(device.deviceType.getMiocrawlerRootPath() + fullPath);
        String requestUrl = format(FILE_CONTENT_FOR_CC,
                device.getLanUrlForThirdparty(true), encodePath);
        String partURL = requestUrl;
        partURL = URLDecoder.decode(requestUrl, "UTF-8");
        StringBuffer partRequestUrl = new StringBuffer(device.deviceUserAuth);
        int startPos = partURL.indexOf("/api/");
        // With FILE_CONTENT_FOR_CC ending in "?", the signed string holds
        // "...file_contents/path?&device_user_id=" and the id.
        partRequestUrl.append(partURL.substring(startPos));
        partRequestUrl.append("&");
        partRequestUrl.append("device_user_id=");
        partRequestUrl.append(device.deviceUserId);
        // Only the part after the auth prefix is logged, so the auth value itself stays out of the
        // log.
        Log.d(tag, "SHADigestString -> " + partRequestUrl.substring(device.deviceUserAuth.length()));
        String requestHashAuthcode = CryptoUtils.getSHADigestString(partRequestUrl.toString());
        requestUrl = appendRequestAuth(requestUrl, device.deviceUserId, requestHashAuthcode);
        // Added after signing, so the tn_type parameter is not covered by the digest.
        requestUrl += "&tn_type=i1024s1";
        if (DEBUG) {
            Log.d(tag, "getExternalPlayerUrl -> " + requestUrl);
        }
        return requestUrl;

    }

}
