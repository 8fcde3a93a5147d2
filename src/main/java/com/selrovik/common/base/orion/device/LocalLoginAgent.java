/*
 * Logs in to a device over its local address by sending the user name and password as query
 * parameters, then keeps the session cookies the client received. The result follows the status
 * field in the JSON reply, not only the HTTP status.
 */
package com.selrovik.common.base.orion.device;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.orion.AbstractServerAgent;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalLoginAgent extends AbstractServerAgent {
    private static final String tag = Log.getTag(SharesAgent.class);
    static String LOCAL_LOGIN = "%s/api/1.0/rest/local_login?format=${FORMAT}&username=%s&password=%s";
    /**
     * Synchronized on the class, so only one local login runs at a time across all threads.
     * Returns false without sending a request when localBaseUrl is null.
     */
    public static synchronized boolean localLogin(WdHttpClient mHttpClient, String localBaseUrl, String name, String pswd) throws OrionException {
        boolean isDone = false;
        if(localBaseUrl != null) {
            WdHttpResponse wdResponse = null;
            try {
                // The reassignments happen only after both encodings succeed, so if either
                // encoding fails, name and pswd both keep their raw values.
                try {
                	String _name = URLEncoder.encode(name, "UTF-8");
                    String _pswd= URLEncoder.encode(pswd, "UTF-8");
                	name = _name;
                    pswd = _pswd;
                } catch (Exception ub){
                    Log.w(tag, "encode uname or pswd error, use original characters. error:" + ub.getMessage());
                }
                String url = format(LOCAL_LOGIN, localBaseUrl, name, pswd);
                wdResponse = mHttpClient.executeGet(url);
                int errCode = getAndCheckStatusCode(wdResponse, orionDeviceExceptionMsgMap);
                if(isSuccess(wdResponse)) {
                    String jsonStr = getSimpleString(wdResponse);
                    if(TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        throw new OrionException(0);
                    }
                    JSONObject respJson = JSONObjectInstrumentation.init(jsonStr);
                    JSONObject loginResult = respJson.getJSONObject("local_login");
                    String status = loginResult.getString("status");
                    // Any status other than success, compared ignoring case, gives false instead
                    // of an exception.
                    if("success".equalsIgnoreCase(status)) {
                        isDone = true;
                    } else {
                        isDone = false;
                    }
                    // Cookies are saved whenever the HTTP status is successful, even when the
                    // login status is not success.
                    mHttpClient.saveCurrentCookies();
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
        return isDone;
    }
}
