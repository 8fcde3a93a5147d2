/*
 * Reads, renames and deletes single files on a device through its file REST endpoint. Each call
 * builds its URL from FILE with the base URL and the encoded path, always appends credentials,
 * checks the status and releases the response in finally. A server failure surfaces as an
 * OrionException carrying the status code, while I/O and JSON errors are wrapped into one.
 */
package com.selrovik.common.base.orion.device;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.WdFile;
import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FileAgent extends AbstractServerAgent{
    private static final String tag = Log.getTag(FileAgent.class);
    
    /**
     * Form key that carries the target path in a rename PUT.
     */
    public static final String FILE_RENAME_NEW_PATH = "new_path";
    public static final String FILE_MODIFICATION_TIME = "mtime";
    
    /**
     * The first %s is the base URL and the second is the encoded file path.
     */
    static String FILE = "%s/api/1.0/rest/file%s?format=${FORMAT}";
    
    /**
     * Returns null without sending a request when the device is null or the path is empty.
     * Otherwise it returns the parsed entry or throws.
     */
    public static WdFile getFile(WdHttpClient mHttpClient, Device device, boolean isLan, String fullPath) throws OrionException{
        WdFile f = null;
        if(device != null && !TextUtils.isEmpty(fullPath)) {
            WdHttpResponse wdResponse = null;
            try {
                String enPath = encodePath(fullPath);
                String url = format(FILE, getBaseUrl(device, isLan), enPath);
                url = appendAuth(url, device.deviceUserId, device.deviceUserAuth);
                wdResponse = mHttpClient.executeGet(url);
                int errCode = getAndCheckStatusCode(wdResponse, orionDeviceExceptionMsgMap);
                if(isSuccess(wdResponse)) {
                    f = new WdFile();
                    String jsonStr = getSimpleString(wdResponse);
                    if(TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        throw new OrionException(0);
                    }
                    JSONObject fileJson = JSONObjectInstrumentation.init(jsonStr);
                    // Expects a body of the shape {"file":{...}}. is_dir, path and mtime are
                    // required, and size is read only for files.
                    fileJson = fileJson.getJSONObject("file");
                    f.isFolder = fileJson.getBoolean("is_dir");
                    if(!f.isFolder) {
                        long size = fileJson.getLong("size");
                        f.size = size;
                    }
                    f.fullPath = FileUtils.fix(fileJson.getString("path"));
                    if(f.fullPath != null) {
                        // name is the text after the last '/', so /Public/a.txt gives a.txt. A
                        // path with no '/' gives lastIndexOf -1, which turns into index 0, so the
                        // whole path becomes the name.
                        f.name = f.fullPath.substring(f.fullPath.lastIndexOf("/")+1);
                    }
                    f.modifiedDate = fileJson.getLong("mtime");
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
        return f;
    }
    
    /**
     * Moves path+oldName to path+newName with a PUT whose new_path parameter holds the target. The
     * names are concatenated directly, so path must end with its separator: /Public/ and a.txt
     * give /Public/a.txt. Returns false, with nothing sent, only when an argument is null or
     * empty; otherwise it returns true or throws.
     */
    public static boolean renameFile(WdHttpClient mHttpClient, Device device, 
            boolean isLan, String path, 
            String oldName, String newName, long modifiedDate) throws OrionException{
        boolean isDone = false;
        if(device != null && !TextUtils.isEmpty(path)
                && !TextUtils.isEmpty(oldName) && !TextUtils.isEmpty(newName)) {
            WdHttpResponse wdResponse = null;
            try {
                String oldPath = path+oldName;
                String enPath = encodePath(oldPath);
                String url = format(FILE, getBaseUrl(device, isLan), enPath);
                url = appendAuth(url, device.deviceUserId, device.deviceUserAuth);
                HashMap<String, String> params = new HashMap<String, String> ();
                String newPath = path + newName;
                params.put(FILE_RENAME_NEW_PATH, newPath);
                wdResponse = mHttpClient.executePut(url, params);
                int errCode = getAndCheckStatusCode(wdResponse, orionDeviceExceptionMsgMap);
                if(isSuccess(wdResponse)) {
                    isDone = true;
                } else {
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
        return isDone;
    }
    
    /**
     * Deletes the item at path with an HTTP DELETE. Returns false only when the device is null or
     * the path is empty; otherwise it returns true or throws an OrionException.
     */
    public static boolean deleteFile(WdHttpClient mHttpClient, Device device, boolean isLan, String path) throws OrionException{
        boolean isDone = false;
        if(device != null && !TextUtils.isEmpty(path)) {
            WdHttpResponse wdResponse = null;
            try {
                String enPath = encodePath(path);
                String url = format(FILE, getBaseUrl(device,isLan), enPath);
                url = appendAuth(url, device.deviceUserId, device.deviceUserAuth);
                wdResponse = mHttpClient.executeDelete(url);
                int errCode = getAndCheckStatusCode(wdResponse, orionDeviceExceptionMsgMap);
                if(isSuccess(wdResponse)) {
                    isDone = true;
                } else {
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
        return isDone;
    }
}
