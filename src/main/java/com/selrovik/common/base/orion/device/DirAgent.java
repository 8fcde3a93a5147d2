/*
 * Lists, creates and prepares directories on a device through its dir REST endpoint. Each request
 * builds its URL from DIR with the device base URL and the encoded path, and adds credentials
 * unless the device type id is "1". It then checks the status and always releases the response in
 * finally. Listings come back either as JSON, collected into a list or a name-keyed map, or as XML
 * read with a pull parser that can pass each entry to a listener as it closes.
 * createAndGetDirectory ties these together: it lists a folder and creates it on a 404, and on
 * other failures it waits for the network and re-detects the device before trying again.
 */
package com.selrovik.common.base.orion.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.WdFile;
import com.selrovik.common.core.device.DeviceException;
import com.selrovik.common.core.device.WanLanDetector;
import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class DirAgent extends AbstractServerAgent{
    private static final String tag = Log.getTag(DirAgent.class);
    
    /**
     * The first %s takes the base URL from getBaseUrl and the second takes the encoded path. For
     * example, base <base> and path /Public give <base>/api/1.0/rest/dir/Public followed by the
     * ${FORMAT} query suffix.
     */
    static String DIR = "%s/api/1.0/rest/dir%s?format=${FORMAT}";
    
    /**
     * Entries are keyed by name, so if two entries share a name only the last one is kept. An
     * empty map means a null device, an empty path or an empty listing.
     */
    public static Map<String, WdFile> getFileMapWithJSon(WdHttpClient httpClient, Device device, boolean isLan, String path) throws OrionException{
        Map<String, WdFile> fileMap = new HashMap<String, WdFile> ();
        getFileListWithJSon(httpClient, device, isLan, path, null, fileMap);
        return fileMap;
    }
    
    /**
     * Sends the same request as the map variant, but the entries keep the order the server sent
     * them in.
     */
    public static ArrayList<WdFile> getFileListWithJSon(WdHttpClient httpClient, Device device, boolean isLan, String path) throws OrionException{
        ArrayList<WdFile> fileList = new ArrayList<WdFile> ();
        getFileListWithJSon(httpClient, device, isLan, path, fileList, null);
        return fileList;
    }
    
    /**
     * Shared JSON listing. When fileList is non-null it is filled and fileMap is ignored. One of
     * the two must be non-null, otherwise the first entry fails and surfaces as an OrionException.
     * Any failure aborts the whole listing, and entries already added stay in the caller's
     * collection.
     */
    public static void getFileListWithJSon(WdHttpClient httpClient, Device device, boolean isLan, String path, ArrayList<WdFile> fileList, Map<String, WdFile> fileMap) throws OrionException{
        if(device != null && !TextUtils.isEmpty(path)) {
            WdHttpResponse wdResponse = null;
            try {
                String url = format(DIR, getBaseUrl(device, isLan), encodePath(path));
                // Devices whose orionDeviceTypeId is "1" are queried without credentials; all
                // other devices get the user id and auth appended.
                if (!"1".equals(device.deviceType.orionDeviceTypeId)) {
                    url = appendAuth(url, device.deviceUserId, device.deviceUserAuth);
                }
                wdResponse = httpClient.executeGet(url);
                // The error code is read before the success test so that a failing status can be
                // thrown with its own code in the else branch.
                int errCode = getAndCheckStatusCode(wdResponse, orionDeviceExceptionMsgMap);
                if(isSuccess(wdResponse)) {
                    String jsonStr = getSimpleString(wdResponse);
                    if(TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        // A successful status with an empty body is treated as an error, not as an
                        // empty folder.
                        throw new OrionException(0);
                    }
                    JSONObject fileJson = JSONObjectInstrumentation.init(jsonStr);
                    JSONObject dir = fileJson.getJSONObject("dir");
                    // The body must have the shape {"dir":{"entry":[...]}}. A missing key throws
                    // JSONException, which is wrapped into an OrionException below.
                    JSONArray items = dir.getJSONArray("entry");
                    int len = items.length();
                    for(int i = 0; i < len; i++) {
                        JSONObject item = items.getJSONObject(i);
                        String dirpath = item.getString("path");
                        String name = item.getString("name");
                        boolean isDir = item.getBoolean("is_dir");
                        
                        WdFile f = new WdFile();
                        
                        f.isFolder = isDir;
                        // fullPath comes from the entry's parent path and its own name, joined by
                        // FileUtils.appendFilePath.
                        f.fullPath = FileUtils.appendFilePath(dirpath, name);
                        f.name = name;
                        // Only files carry a size; folders keep the WdFile default.
                        if(!f.isFolder) {
                            long size = item.getLong("size");
                            f.size = size;
                        }
                        
                        // Every entry must have an mtime; a single missing value fails the whole
                        // listing.
                        long modifiedDate = item.getLong("mtime");
                        f.modifiedDate = modifiedDate;
                        
                        if(fileList != null) {
                            fileList.add(f);
                        } else {
                            fileMap.put(f.name, f);
                        }
                    }
                } else {
                    throw new OrionException(errCode);
                }
            } catch (IOException e) {
                throw new OrionException(e);
            } catch (JSONException e) {
                throw new OrionException(e);
            } catch (OrionException e) {
                throw e;
            } catch (Exception e) {
                throw new OrionException(e);
            }finally {
                if(wdResponse != null) {
                    wdResponse.release();
                }
            }
        }
    }
    
    /**
     * Passes no listener, so the shared reader collects the entries into the returned list.
     */
    public static ArrayList<WdFile> getFileListWithXml(WdHttpClient httpClient, Device device, boolean isLan, String path) throws OrionException{
        return readFileListWithXml(httpClient, device, isLan, path, null);
    }
    
    /**
     * Streams entries to the listener one at a time instead of building a list. A null listener
     * makes this a no-op and no request is sent.
     */
    public static void readFileListItemsWithXml(WdHttpClient httpClient, Device device, boolean isLan, String path, OnReadWdFileItemListener listener) throws OrionException{
        if(listener != null) {
            readFileListWithXml(httpClient, device, isLan, path, listener);
        }
    }
    /**
     * Receives each WdFile on the calling thread as soon as its closing entry tag is parsed.
     */
    public interface OnReadWdFileItemListener {
        public void onReadWdFileItem(WdFile wdFile);
    }
    
    /**
     * Returns null when a listener is given or when the device or path is missing; otherwise it
     * returns the collected list. A thread interrupt stops parsing early and returns the entries
     * read so far. A malformed number is logged and also ends the read with a partial result
     * instead of an exception.
     */
    private static ArrayList<WdFile> readFileListWithXml(WdHttpClient httpClient, Device device, boolean isLan, String path, OnReadWdFileItemListener listener) throws OrionException{
        ArrayList<WdFile> fileList = null;
        if(device != null && !TextUtils.isEmpty(path)) {
            WdHttpResponse wdResponse = null;
            if(listener == null) {
                fileList = new ArrayList<WdFile>();
            }
            try {
                String url = format(DIR, getBaseUrl(device, isLan), encodePath(path));
                if (!"1".equals(device.deviceType.orionDeviceTypeId)) {
                    url = appendAuth(url, device.deviceUserId, device.deviceUserAuth);
                }
                url = appendAuth(url, device.deviceUserId, device.deviceUserAuth);
                wdResponse = httpClient.executeGet(url);
                int errCode = getAndCheckStatusCode(wdResponse, orionDeviceExceptionMsgMap);
                if(isSuccess(wdResponse)) {
                    String xmlStr = getSimpleString(wdResponse);
                    if(TextUtils.isEmpty(xmlStr)) {
                        Log.w(tag, "JSON string is null!");
                        throw new OrionException(0);
                    }
                    InputStream istream = wdResponse.getInputStream();
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(istream, "UTF-8");
                    WdFile fileItem = null;
                    // The interrupt flag is checked before each event, so interrupting the thread
                    // ends the parse without an exception.
                    for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT && !Thread.currentThread().isInterrupted(); eventType = parser.next()) {
                        String tagName = parser.getName();
                        switch(eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            Log.d(tag, " > START_DOCUMENT >");
                            break;
                        case XmlPullParser.START_TAG:
                            // Each entry tag starts a fresh fileItem. Child tags seen outside an
                            // entry are ignored because fileItem is null at that point.
                            if("entry".equals(tagName)) {
                                Log.d(tag, tagName + " > END_TAG >" );
                                fileItem = new WdFile();
                            } 
                            if(fileItem != null) {
                                if("name".equals(tagName)) {
                                    fileItem.name = parser.nextText();
                                    // fullPath is built from path and name in document order. The
                                    // path tag must come before the name tag, because a later path
                                    // tag overwrites the joined value.
                                    fileItem.fullPath = FileUtils.appendFilePath(fileItem.fullPath, fileItem.name);
                                } else if("is_dir".equals(tagName)) {
                                    fileItem.isFolder = Boolean.parseBoolean(parser.nextText());
                                } else if("path".equals(tagName)) {
                                    fileItem.fullPath = parser.nextText();
                                } else if("mtime".equals(tagName)) {
                                    fileItem.modifiedDate = Long.parseLong(parser.nextText());
                                } else if("size".equals(tagName)) {
                                    fileItem.size = Long.parseLong(parser.nextText());
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Each finished entry goes either to the list or to the listener,
                            // never both. fileItem is then cleared so stray child tags before the
                            // next entry are dropped.
                            if("entry".equals(tagName) && fileItem != null) {
                                Log.d(tag, tagName + " > END_TAG >" );
                                if(listener == null ) {
                                    fileList.add(fileItem);
                                } else {
                                    listener.onReadWdFileItem(fileItem);
                                }
                                fileItem = null;
                            }
                            break;
                        }
                    }
                     
                } else {
                    throw new OrionException(errCode);
                }
            } catch (IOException e) {
                throw new OrionException(e);
            }  catch (NumberFormatException e) {
                Log.e(tag, e.getMessage(), e);
            } catch (OrionException e) {
                throw e;
            } catch (Exception e) {
                throw new OrionException(e);
            } finally {
                if(wdResponse != null) {
                    wdResponse.release();
                }
            }
        }
        return fileList;
    }
    
    /**
     * Creates the folder with a POST to the same dir URL. Returns normally on success and throws
     * an OrionException with the status code otherwise. A null device or an empty path does
     * nothing.
     */
    public static void createDir(WdHttpClient httpClient, Device device, boolean isLan, String path) throws OrionException{
        if(device != null && !TextUtils.isEmpty(path)) {
            WdHttpResponse wdResponse = null;
            try {
                String url = format(DIR, getBaseUrl(device, isLan), encodePath(path));
                if (!"1".equals(device.deviceType.orionDeviceTypeId)) {
                    url = appendAuth(url, device.deviceUserId, device.deviceUserAuth);
                }
                url = appendAuth(url, device.deviceUserId, device.deviceUserAuth);
                wdResponse = httpClient.executePost(url);
                // log the URL without the appended credentials
                Log.w(tag, "createDir URL IS " + format(DIR, getBaseUrl(device, isLan), encodePath(path)));
                int errCode = getAndCheckStatusCode(wdResponse, orionDeviceExceptionMsgMap);
                if(!isSuccess(wdResponse)) {
                    throw new OrionException(errCode);
                }
            } catch (IOException e) {
                throw new OrionException(e);
            } catch (OrionException e) {
                throw e;
            } catch (Exception e) {
                throw new OrionException(e);
            }finally {
                if(wdResponse != null) {
                    wdResponse.release();
                }
            }
        }
    }
    
    /**
     * Returns the folder's contents, creating the folder first when the listing answers 404. Any
     * failure other than 404 or 416 starts a recovery round: wait up to about 35 s for the
     * network, re-detect the device, and if it is online loop again with it. Rounds are not
     * capped; i only numbers them in the log. An interrupt at any check returns the map as it
     * stands, which may be null.
     */
    public static Map<String, WdFile> createAndGetDirectory(String uploadFolder,
            Device device, WanLanDetector deviceDetector, Context context) throws OrionException {
        Map<String, WdFile> uploadFileMap = null;
        Device current = device;
        boolean isFirst = true;
        int i = 0;
        // isFirst is cleared on entry and set again only by a successful recovery, so each pass
        // through the body is one attempt.
        while(isFirst) {
            try {
                isFirst = false;
                WdHttpClient httpClient = DefaultWdHttpClient.getHttpClient(current, deviceDetector.isLan());
                if (!Thread.currentThread().isInterrupted()) {
                    try {
                        uploadFileMap = DirAgent.getFileMapWithJSon(httpClient, current, deviceDetector.isLan(), uploadFolder);
                    } catch (OrionException e) {
                        // Only a 404 means the folder is missing. The map stays null so the create
                        // step below runs.
                        if (e.getStatusCode() == 404) {// 404, the directory is not exist
                            Log.d(tag, "createAndGetDirectory >> getFileMapWithJSon " + e);
                            Log.i(tag, "createAndGetDirectory >> The upload directory does not exist, will create a directory. errorCode:"
                                            + e.getDescription());
                        } else {
                            throw e;
                        }
                    }
                    // The map can only be null here after a 404, because a normal return from the
                    // listing always yields a map.
                    if (!Thread.currentThread().isInterrupted() && uploadFileMap == null) {
                        DirAgent.createDir(httpClient, current, deviceDetector.isLan(), uploadFolder);
                        if (!Thread.currentThread().isInterrupted()) {
                            uploadFileMap = DirAgent.getFileMapWithJSon(httpClient, current, deviceDetector.isLan(), uploadFolder);
                            Thread.currentThread().isInterrupted();
                        }
                    }
                }
            } catch (OrionException e) {
                // A 404 or 416 from the create call or the second listing is final and is not
                // retried.
                if (e.getStatusCode() == 404 ||
                        e.getStatusCode() == 416) {
                    Log.d(tag,"createAndGetDirectory >> createDir error:", e);
                    throw e;
                }
                // The network is polled every 5 s. The time check runs before each sleep, so with
                // no network the loop sleeps at 0, 5, and so on up to 30 s, then exits after about
                // 35 s.
                final int TIME_LIMIT = 30000;
                long startTime = System.currentTimeMillis();
                while(true) {
                    if (System.currentTimeMillis() - startTime > TIME_LIMIT) {
                        Log.d(tag, "createAndGetDirectory >> wait newtwork connection time out (" + TIME_LIMIT + "ms) for " + current);
                        break;
                    } else {
                        try {
                            if (Thread.currentThread().isInterrupted()) {
                                return uploadFileMap;
                            }
                            Log.d(tag, "createAndGetDirectory >> wait newtwork connection on 5000ms for " + current);
                            Thread.sleep(5000);      //wait 5 sec to check whether the network is connected
                        } catch (Exception ex) {
                            Log.e(tag, "createAndGetDirectory >> sleep(5000)", e);
                            // The sleep's InterruptedException clears the interrupt flag. Setting
                            // the flag again lets the check below return.
                            Thread.currentThread().interrupt();
                        }
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return uploadFileMap;
                    }
                    if (NetworkDetect.isNetworkOk(context)) {
                        break;
                    }
                }
                
                // A null device cannot be re-detected, so the attempt ends with
                // OrionException(668).
                if (current == null) {
                    throw new OrionException(668, null);
                }
                if(NetworkDetect.isNetworkOk(context)) {
                    if (Thread.currentThread().isInterrupted()) {
                        return uploadFileMap;
                    }
                    Log.i(tag,"createAndGetDirectory >> retry login at " + (++i) +" times for the device of " + current);
                    try {
                        // If detection throws, current keeps the previous device and the online
                        // check below decides what happens next.
                        current = deviceDetector.detectDevice();
                    } catch (DeviceException de) {
                        Log.e(tag, "createAndGetDirectory >> Detect device was failed for " + current, de);
                    }
                    
                    // If the device is still offline after detection, the original error is
                    // rethrown.
                    if (!deviceDetector.isOnLine()) {
                        Log.d(tag, "createAndGetDirectory >> after detectDevice but still not online for " + current);
                        throw e;
                    }
                    // The device is online again, so the whole list-or-create sequence runs once
                    // more with the detected device.
                    isFirst = true;
                } else {
                    throw e;
                }
            }
        }
        return uploadFileMap;
    }
}
