/*
 * Acts as the app's HTTP client for one remote server. It handles authentication sessions, the
 * status record, directory listings, the device list, the demo account, database downloads and
 * images. Two HttpUtils clients are kept: the main one and a database-download one. Each has its
 * own lock, login flag and last-login timestamp, and a session is refreshed once 15 minutes pass
 * without a check. Most request methods take the client's lock, confirm or renew the session, send
 * the request, and turn status codes above 600 into MionetServerException. Colon-separated
 * response bodies are parsed with the header line skipped. retryDownloadDatabase wraps
 * downloadDatabase with relogin and retry rules keyed on server error codes.
 */
package com.prinetor.core;

import com.prinetor.PrineTorApplication;
import com.prinetor.model.Status;
import com.prinetor.ui.activity.DevicesActivity;
import com.prinetor.util.Converter;
import com.prinetor.util.CsvParser;
import com.prinetor.util.FileUtils;
import com.prinetor.util.HttpUtils;
import com.prinetor.util.Log;
import com.prinetor.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;

/**
 * A lazily created singleton. Most methods that use the main session are synchronized on the
 * instance. downloadDatabase, retryDownloadDatabase, both downloadImage overloads,
 * resetConnection, setBaseURL and refreshConnectionManager are not synchronized, and they guard
 * their requests only through the HttpUtils lock.
 */
public class MionetServerAgent {

    private static final String tag = "MionetServerAgent";

    // URI部分
    private static final String URL_AUTH = "authentication";
    /**
     * Each segment is appended straight to baseUrl with no separator, so baseUrl must already end
     * with the path separator.
     */
    private static final String URL_STATUS = "status";
    private static final String URL_DIRECTORY = "directory";
    private static final String URL_IMAGE = "image";
    private static final String URL_DEVICE_LIST = "deviceList";
    private static final String URL_DATABASE = "database";
    private static final String URL_DEMO_ACCOUNT = "demoAccount";

    /**
     * Sent as the format parameter when the device list is requested.
     */
    private static final String RETURN_TYPE_CSV = "csv";

    /**
     * The field delimiter that CsvParser uses for the status, directory and demo-account
     * responses.
     */
    public static final String CSV_SPLIT_CHAR = ":";
    public static final String CSV_SPLIT_1_CHAR = ";";
    public static final String CSV_SPLIT_2_CHAR = ",";

    /**
     * Epoch milliseconds of the last main login or the last successful 15-minute check. Zero makes
     * the next check log in.
     */
    private long lastLoginTime = 0L;
    /**
     * Set only by login (true when the body code is 600) and cleared by a failed login or a
     * successful logout; isLoginned reads it.
     */
    private boolean loginned = false;

    /**
     * The same timestamp as lastLoginTime, kept for the database-download session only.
     */
    private long lastDBDownloadLoginTime = 0L;
    private boolean loginnedDBDownload = false;

	private String baseUrl;

	/**
	 * Each client carries its own lock and its own server session. The download client is built
	 * with a 3-minute second timeout instead of 60 s.
	 */
	private HttpUtils mainHttpUtils;
    private HttpUtils dbDownloadHttpUtils;

    private static MionetServerAgent instance = null;

    /**
     * Both clients are created here with fixed timeouts; resetConnection rebuilds them with
     * identical arguments.
     */
    private MionetServerAgent(String baseURL) {
        this.baseUrl = baseURL;
        // 60s
        this.mainHttpUtils = new HttpUtils(60 * 1000, 60 * 1000, 0);
        // 3m
        this.dbDownloadHttpUtils = new HttpUtils(60 * 1000, 3 * 60 * 1000, 0);
    }

	/**
	 * The base URL is read once, on first creation; later changes must go through setBaseURL.
	 */
	public static synchronized MionetServerAgent getInstance() {
        if (null == instance) {
            instance = new MionetServerAgent(PrineTorApplication.getInstance().getBaseURL());
        }

        return instance;
    }

	/**
	 * 通信用HttpClientをリセットする。
	 *
	 */
	public void resetConnection() {
        // Replaces both clients and zeroes both sessions' flags and timestamps. The next
        // isLoginned or 15-minute check therefore performs a full login on the new client.
        Log.d(tag, "mainHttpUtils--->" + mainHttpUtils);
        // 通信用HttpClientを新規に作成する。
        mainHttpUtils = new HttpUtils(60 * 1000, 60 * 1000, 0);

        Log.d(tag, "dbDownloadHttpUtils--->" + dbDownloadHttpUtils);
        // Databaseダウンロード用通信用HttpClientを新規に作成する。
        dbDownloadHttpUtils = new HttpUtils(60 * 1000, 3 * 60 * 1000, 0);

        // 通信用HttpClientをリセットするとログイン情報をリセットする。
        this.lastLoginTime = 0L;
        this.loginned = false;

        this.lastDBDownloadLoginTime = 0L;
        this.loginnedDBDownload = false;
	}

    /**
     * サーバーログインをする
     *
     * @return
     * @throws MionetServerException
     */
    public synchronized boolean isLoginned(boolean isUIThread) throws MionetServerException {
        // Only when the flag is false does this run the 15-minute check, which logs in if
        // lastLoginTime is 0 or stale. The return value is the flag after that check, not the
        // check's own result, and login errors propagate.
        if (!this.loginned) {
            this.updateAndCheckAuth(isUIThread);
        }
        return this.loginned;
    }

    /**
     * サーバーベースURLを変更する
     *
     * @param baseURL
     */
    public void setBaseURL(String baseURL) {
    	// URLs are built per call, so the new base applies to the next request; the session state
    	// is left as it is.
    	this.baseUrl = baseURL;
    }

    /**
     * サーバーログインをする
     *
     * @return
     * @throws MionetServerException
     */
    public synchronized boolean login(String username, String password, String udid) throws MionetServerException {
        // The action "create" on the authentication endpoint opens a session; logout sends
        // "delete" to the same URL.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        params.put("UDID", udid);
        params.put("action", "create");
        Log.i(tag, "username=" + username + ",UDID=" + udid);
        // If the main client's lock cannot be taken, the call fails at once with code 604 and no
        // request is sent.
        if (!this.mainHttpUtils.trylock()) {
            throw new MionetServerException(604);
        }

        try {
            String loginURL = baseUrl + URL_AUTH;
            Log.i(tag, loginURL);
            HttpUtils.SimpleResponse result = this.mainHttpUtils.executePostSimpleResponse(loginURL, params);
            int statusCode = result.statusCode;
            byte[] b = result.content;
            Log.i(tag, "statusCode=" + statusCode);
            // HTTP status 200 or 600 is accepted; any other status is thrown as the error code
            // itself.
            if (statusCode != 600 && statusCode != 200) {
                this.loginned = false;
                throw new MionetServerException(statusCode);
            }

            // The body is converted to an integer result code, and only 600 counts as success. For
            // example, a body giving 601 clears the flag and is thrown, and updateAndCheckAuth
            // then reports it as an invalid password.
            int errorCode = Converter.toInt(b);
            this.loginned = errorCode == 600 ? true : false;
            if (!this.loginned) {
                throw new MionetServerException(errorCode);
            }
            // Stamped only on success, which starts the 15-minute window.
            this.lastLoginTime = System.currentTimeMillis();
        } catch (IOException e) {
            throw new MionetServerException(e);
        } finally {
            // The lock is released in finally, so a thrown error does not leave the client locked.
            this.mainHttpUtils.unlock();
        }

        return this.loginned;
    }
    
    /**
     * サーバーログインをする（DB download用）
     *
     * @return
     * @throws MionetServerException
     */
    public synchronized boolean loginDBDownloadSession(String username, String password, String udid) throws MionetServerException {
        // Mirrors login on the download client and its own flag and timestamp, using the same
        // credentials and UDID as the main session.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        params.put("UDID", udid);
        params.put("action", "create");
        Log.i(tag, "username=" + username + ",UDID=" + udid);
        if (!this.dbDownloadHttpUtils.trylock()) {
            throw new MionetServerException(604);
        }

        try {
            String loginURL = baseUrl + URL_AUTH;
            Log.i(tag, loginURL);
            HttpUtils.SimpleResponse result = this.dbDownloadHttpUtils.executePostSimpleResponse(loginURL, params);
            int statusCode = result.statusCode;
            byte[] b = result.content;
            Log.i(tag, "statusCode=" + statusCode);
            if (statusCode != 600 && statusCode != 200) {
            	this.loginnedDBDownload = false;
                throw new MionetServerException(statusCode);
            }

            int errorCode = Converter.toInt(b);
            this.loginnedDBDownload = errorCode == 600 ? true : false;
            if (!this.loginnedDBDownload) {
                throw new MionetServerException(errorCode);
            }
            this.lastDBDownloadLoginTime = System.currentTimeMillis();
        } catch (IOException e) {
            throw new MionetServerException(e);
        } finally {
        	this.dbDownloadHttpUtils.unlock();
        }

        return this.loginnedDBDownload;
    }
    
    /**
     * サーバーログアウトをする（DB download用）
     *
     * @return
     * @throws MionetServerException
     */
    public synchronized boolean logoutDBDownloadSession(String username, String password, String udid) throws MionetServerException {
        // Closes the download session with action "delete". Unlike login, a busy lock returns
        // false instead of throwing.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        params.put("UDID", udid);
        params.put("action", "delete");

        boolean result = false;
        if (!dbDownloadHttpUtils.trylock()) {
            return result;
        }

        try {
            String loginUrl = baseUrl + URL_AUTH;
            HttpUtils.SimpleResponse response = dbDownloadHttpUtils.executePostSimpleResponse(loginUrl, params);
            int statusCode = response.statusCode;
            Log.i(tag, "=== logout with username=" + username + "; udid=" + udid + "; statusCode=" + statusCode);
            // Only statuses above 600 throw. Anything else, such as 404, still has its body
            // parsed, and the result is true only if that code is 600.
            if (statusCode > 600) {
                throw new MionetServerException(statusCode);
            }

            byte[] buffer = response.content;

            int errorCode = Converter.toInt(buffer);
            if (errorCode == 600) {
                result = true;
                this.loginnedDBDownload = false;
            }
        } catch (IOException e) {
            throw new MionetServerException(e);
        } finally {
            // Zeroed in finally whatever the outcome, so the next download-session check always
            // logs in again.
            this.lastDBDownloadLoginTime = 0;
            dbDownloadHttpUtils.unlock();
        }

        return result;
    }

    /**
     * Closes the main session, with the same rules as logoutDBDownloadSession but on the main
     * client and its flag and timestamp.
     */
    public synchronized boolean logout(String username, String password, String udid) throws MionetServerException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        params.put("UDID", udid);
        params.put("action", "delete");

        boolean result = false;
        if (!mainHttpUtils.trylock()) {
            return result;
        }

        try {
            String loginUrl = baseUrl + URL_AUTH;
            HttpUtils.SimpleResponse response = mainHttpUtils.executePostSimpleResponse(loginUrl, params);
            int statusCode = response.statusCode;
            Log.i(tag, "=== logout with username=" + username + "; udid=" + udid + "; statusCode=" + statusCode);
            if (statusCode > 600) {
                throw new MionetServerException(statusCode);
            }

            byte[] buffer = response.content;

            int errorCode = Converter.toInt(buffer);
            if (errorCode == 600) {
                result = true;
                this.loginned = false;
            }
        } catch (IOException e) {
            throw new MionetServerException(e);
        } finally {
            this.lastLoginTime = 0;
            mainHttpUtils.unlock();
        }

        return result;
    }

    // 15分経過していれば再ログインする
    private boolean updateAndCheckAuth(boolean isUIThread) throws MionetServerException {
        // Returns true when no login was needed; otherwise it returns login's result.
        boolean r = true;
        try {
            long currentTime = System.currentTimeMillis();
            // The window is 15 * 60 * 1000 = 900000 ms. With the last stamp at t, a check at t +
            // 899999 skips login and a check at t + 900000 logs in.
            if (this.lastLoginTime == 0 || currentTime - this.lastLoginTime >= 15 * 60 * 1000) {
            	MionetAuthenticationManager authMg = MionetAuthenticationManager.getInstance();
                r = this.login(authMg.username, authMg.password, authMg.udid);
            }
            // Restamped after every check that does not throw, so the 15 minutes count from the
            // last check, not from the last login.
            this.lastLoginTime = currentTime;

            return r;
        } catch (MionetServerException e) {
            // Code 601 also fires the password-invalid notice, with isUIThread passed on, before
            // the exception is rethrown.
            if (e.getErrorCode() == 601) {
                CacheAgentManager.getInstance().notifyPasswordInvaid(isUIThread, true);
            }
            throw e;
        }
    }

    // 15分経過していれば再ログインする（DB download用）
    private boolean updateAndCheckDBDownloadAuth(boolean isUIThread) throws MionetServerException {
        // The same sliding 15-minute rule as updateAndCheckAuth, applied to the download session's
        // timestamp and login.
        boolean r = true;
        try {
            long currentTime = System.currentTimeMillis();
            if (this.lastDBDownloadLoginTime == 0 || currentTime - this.lastDBDownloadLoginTime >= 15 * 60 * 1000) {
            	MionetAuthenticationManager authMg = MionetAuthenticationManager.getInstance();
                r = this.loginDBDownloadSession(authMg.username, authMg.password, authMg.udid);
            }
            this.lastDBDownloadLoginTime = currentTime;

            return r;
        } catch (MionetServerException e) {
            if (e.getErrorCode() == 601) {
                CacheAgentManager.getInstance().notifyPasswordInvaid(isUIThread, true);
            }
            throw e;
        }
    }

    // ログアウト後、新しいUDIDで再ログインする
    boolean relogin() throws MionetServerException {
    	// Errors from logout are only logged. The finally block always refreshes the UUID and logs
    	// in with the new UDID, and an exception from that login propagates.
    	MionetAuthenticationManager authMg = MionetAuthenticationManager.getInstance();
        String username = authMg.username;
        String password = authMg.password;
        String uuid = authMg.udid;
        boolean isLoginned = false;
        try {
            this.logout(username, password, uuid);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
        	authMg.refreshUUID();
            uuid = authMg.udid;
            isLoginned = this.login(username, password, uuid);
        }

        return isLoginned;
    }

    /**
     * WDMioNetサーバーステータス情報を取得する
     *
     * @param resourcePath - String
     */
    public synchronized Status getStatus(String resourcePath, boolean isUIThread) throws MionetServerException {
        // Returns null when not logged in or when the main lock is busy.
        Status status = null;
        if (this.isLoginned(isUIThread)) {
            if (this.mainHttpUtils.trylock()) {
                try {
                    // 毎回の「状態」取得でログインチェックき
                    this.updateAndCheckAuth(isUIThread);
                    // HTTP URL PARAMS
                    final Map<String, String> params = new HashMap<String, String>();
                    params.put("resource_path", resourcePath);
                    
                    // 最低限必要なbase URL変数の使用
                    String loginURL = baseUrl + URL_STATUS;

                    // HTTP GET
                    HttpResponse response = mainHttpUtils.executeGet(loginURL, params);
                    int statusCode = response.getStatusLine().getStatusCode();
                    Log.i(tag, "getStatusItem statusCode = " + statusCode);

                    // Statuses above 600 are server error codes. Lower statuses, including HTTP
                    // errors, go on to parsing.
                    if (statusCode > 600) {
                        throw new MionetServerException(statusCode);
                    }

                    CsvParser cvsParser = null;
                    try {
                        // The body is read as plain, uncompressed colon-separated text.
                        cvsParser = new CsvParser(response.getEntity().getContent(), false, CSV_SPLIT_CHAR);
                        int i = 0;
                        while (true) {
                            String[] items = cvsParser.readLine();
                            if (items == null) {
                                break;
                            }
                            // skip first line
                            if (i++ != 0) {
                                if (items.length < 4) {
                                    continue;
                                }
                                // A non-numeric date or size throws NumberFormatException, which
                                // is not caught here and propagates after the lock is released.
                                int lastModify = Integer.parseInt(items[0]);
                                String fileTypes = items[1];
                                String version = items[2];
                                int databaseSize = Integer.parseInt(items[3]);
                                final Status s = new Status(lastModify, fileTypes, version, databaseSize);
                                status = s;
                            }
                        }
                    } finally {
                        if (cvsParser != null) {
                            cvsParser.close();
                        }
                    }
                } catch (IOException e) {
                    throw new MionetServerException(e);
                } finally {
                    this.mainHttpUtils.unlock();
                }
            }
        }

        return status;
    }

    /**
     * Needs no session and no 15-minute check. It returns null only when the main lock is busy.
     */
    public synchronized String[] getDemoAccount() throws MionetServerException {
        String[] demoAccount = null;
        if (this.mainHttpUtils.trylock()) {
            try {
                String loginURL = baseUrl + URL_DEMO_ACCOUNT;
                // HTTP GET
                HttpResponse response = mainHttpUtils.executeGet(loginURL, null);
                int statusCode = response.getStatusLine().getStatusCode();
                // Only exactly 200 is accepted here, unlike the above-600 rule of the session
                // requests.
                if (statusCode != 200) {
                    throw new MionetServerException(statusCode);
                }
                CsvParser cvsParser = null;
                try {
                    cvsParser = new CsvParser(response.getEntity().getContent(), false, CSV_SPLIT_CHAR);
                    // first line ignore
                    cvsParser.readLine();
                    // second line: account
                    demoAccount = cvsParser.readLine();
                } finally {
                    if (cvsParser != null) {
                        cvsParser.close();
                    }
                }

                // The second line must hold at least two non-empty fields, such as a user name and
                // a password; otherwise error 717 is thrown.
                if (demoAccount == null || demoAccount.length < 2
                        || StringUtils.isEmpty(demoAccount[0]) || StringUtils.isEmpty(demoAccount[1])) {
                    throw new MionetServerException(717);
                }
            } catch (IOException e) {
                throw new MionetServerException(e);
            } finally {
                this.mainHttpUtils.unlock();
            }
        }

        return demoAccount;
    }

    /**
     * WDMioNetサーバーから指定されたディレクトリ配下にあるファイル一覧を取得する。
     *
     * @param pathName - String
     * @param recurse - boolean
     * @param zipFile - boolean
     * @param isUIThread
     */
    public synchronized List<String> getDircetory(String pathName, boolean recurse, boolean zipFile, boolean isUIThread) throws MionetServerException {
        // Returns null when not logged in or when the lock is busy. A successful call returns a
        // list, which may be empty.
        List<String> result = null;
        if (this.isLoginned(isUIThread)) {
            if (this.mainHttpUtils.trylock()) {
                try {
                    // 毎回の「ディレクトリ」取得でログインチェックき
                    this.updateAndCheckAuth(isUIThread);
                    // HTTP URL PARAMS
                    final Map<String, String> params = new HashMap<String, String>();
                    // The booleans are sent as "true" or "false".
                    params.put("path_name", pathName);
                    params.put("recurse", Boolean.toString(recurse));
                    params.put("zip_file", Boolean.toString(zipFile));
                    
                    // 最低限必要なbase URL変数の使用
                    String loginURL = baseUrl + URL_DIRECTORY;

                    // HTTP GET
                    HttpResponse response = this.mainHttpUtils.executeGet(loginURL, params);
                    int statusCode = response.getStatusLine().getStatusCode();
                    Log.i(tag, "getDircetory statusCode = " + statusCode);

                    if (statusCode > 600) {
                        throw new MionetServerException(statusCode);
                    }

                    CsvParser cvsParser = null;
                    result = new ArrayList<String>();
                    try {
                        // zipFile is passed to CsvParser as well as sent to the server.
                        cvsParser = new CsvParser(response.getEntity().getContent(), zipFile, CSV_SPLIT_CHAR);
                        int i = 0;
                        while (true) {
                            String[] items = cvsParser.readLine();
                            if (items == null) {
                                break;
                            }
                            // skip first line
                            if (i++ != 0) {
                                // Only the first field of each row after the header is kept.
                                if (items.length < 1) {
                                    continue;
                                }
                                result.add(items[0]);
                            }
                        }
                    } finally {
                        if (cvsParser != null) {
                            cvsParser.close();
                        }
                    }
                } catch (IOException e) {
                    throw new MionetServerException(e);
                } finally {
                    mainHttpUtils.unlock();
                }
            }
        }

        return result;
    }

    /**
     * WDMionetからデバイス一覧を取得する。（getDeviceList）
     *
     * @return - デバイス一覧の文字列。
     * @throws MionetServerException 
     */
    public synchronized String getDeviceTypesString() throws MionetServerException {
        // Needs no session. It returns null when the main lock is busy and throws unless the
        // status is exactly 200.
        String str = null;

        if (!mainHttpUtils.trylock()) {
            return str;
        }

        try {
            Map<String, String> params = new HashMap<String, String>();
            String baseURL = baseUrl + URL_DEVICE_LIST;

            params.put("format", RETURN_TYPE_CSV);
            // The locale parameter is fixed to English.
            params.put("local", "en");
            HttpResponse response = mainHttpUtils.executeGet(baseURL, params);

            int statusCode = response.getStatusLine().getStatusCode();
            Log.i(tag, "getDeviceList statusCode = " + statusCode);
            if (statusCode != 200) {
                throw new MionetServerException(statusCode);
            }

            BufferedReader in = null;
            StringBuffer buffer = new StringBuffer();
            // Each line is re-terminated with "\n". A read error is only logged, so whatever was
            // read before the error is still returned.
            try {
                in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line = in.readLine()) != null) {
                    buffer.append(line + "\n");
                }
            } catch (Exception e) {
                Log.e(tag, "", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(tag, "", e);
                    }
                }
            }
            str = buffer.toString();

        } catch (IOException e) {
            throw new MionetServerException(e);
        } finally {
            mainHttpUtils.unlock();
        }

        return str;
    }

    /**
     * WDMioNetサーバーからDBファイルをダウンロードする。
     *
     * @param pathName - String
     * @param zipFile - boolean
     */
    public File retryDownloadDatabase(String pathName, boolean zipFile, File download, DevicesActivity da, int loginTimes, int donwloadDBTimes)
            throws MionetServerException {
        // loginTimes and donwloadDBTimes count retries independently and should both start at 0.
        // The retry paths call relogin, which renews only the main session; the download session
        // is renewed inside downloadDatabase.
        File targetDir = null;
        // DBダウンロードをする。
        try {
            targetDir = this.downloadDatabase(pathName, zipFile, download, da);
        } catch (MionetServerException e) {
            // サーバエーラーの場合はリトライ
            if (e.getErrorCode() == 661
                    || e.getErrorCode() == 668) {
                // 再ログイン
                boolean isLoginned = this.relogin();
                if (isLoginned && loginTimes < 2) {
                	targetDir = this.retryDownloadDatabase(pathName, zipFile, download, da, loginTimes + 1, donwloadDBTimes);
                }
            } else if (e.getErrorCode() == 660) {
                // デバイスから正常なDatabaseが取得できなかった場合
                if (donwloadDBTimes < 3) {
                    // 10秒待ち
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException e1) {
                        Log.w(tag, "wait for retry donwnload database", e1);
                    }
                    // 再ログイン
                	MionetAuthenticationManager authMg = MionetAuthenticationManager.getInstance();
                    String username = authMg.username;
                    String password = authMg.password;
                    String uuid = authMg.udid;
                    boolean isLoginned = false;
                    try {
                        this.logout(username, password, uuid);
                    } catch (Exception e2) {
                        Log.e(tag, "logout", e2);
                    } finally {
                    	// Resetting before login sends that login over the new main client and
                    	// also clears the download session, so downloadDatabase logs that session
                    	// in again.
                    	this.resetConnection();
                    	authMg.refreshUUID();
                        uuid = authMg.udid;
                        isLoginned = this.login(username, password, uuid);
                    }

                    if (isLoginned) {
                        // 再ダウンロード
                    	targetDir = this.retryDownloadDatabase(pathName, zipFile, download, da, loginTimes, donwloadDBTimes + 1);
                    }
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        } catch (IOException e) {
            // 再ログイン
            boolean isLoginned = this.relogin();
            // An I/O failure has the same relogin budget as 661 or 668, but when the budget is
            // spent the error is thrown wrapped instead of returning null.
            if (isLoginned && loginTimes < 2) {
                // 再ダウンロード
            	targetDir = this.retryDownloadDatabase(pathName, zipFile, download, da, loginTimes + 1, donwloadDBTimes);
            } else {
                throw new MionetServerException(e);
            }
        }
        
        return targetDir;
    }

    /**
     * WDMioNetサーバーからDBファイルをダウンロードする。
     *
     * @param pathName - String
     * @param zipFile - boolean
     */
    public File downloadDatabase(String pathName, boolean zipFile, File download, DevicesActivity da) throws MionetServerException, IOException {
        // A null return means nothing was saved: the main session is not logged in, the download
        // lock is busy, or the thread's interrupt flag was seen at one of the checkpoints. The
        // flag is read without being cleared.
        File targetDir = null;
        if (!this.isLoginned(false)) {
            return targetDir;
        }
        
        if (da != null) {
            // Reports progress steps of 33, 34, 36 and 38 to the activity when one is supplied.
            da.progress(33);
        }
        
        InputStream is = null;
        
        if (!this.dbDownloadHttpUtils.trylock()) {
            return targetDir;
        }

        try {
            // スレッド中止時点をチェックする。
            if (Thread.currentThread().isInterrupted()) {
                return targetDir;
            }
            
            // 毎回の「DBダウンロード」前でログインチェックき
            this.updateAndCheckDBDownloadAuth(false);

            // スレッド中止時点をチェックする。
            if (Thread.currentThread().isInterrupted()) {
                return targetDir;
            }
            
            // HTTP URL PARAMS
            final Map<String, String> params = new HashMap<String, String>();
            params.put("path_name", pathName);
            params.put("zip_file", Boolean.toString(zipFile));
            
            // 最低限必要なbase URL変数の使用
            String loginURL = baseUrl + URL_DATABASE;

            // HTTP GET
            HttpResponse response = this.dbDownloadHttpUtils.executeGet(loginURL, params);

            // スレッド中止時点をチェックする。
            if (Thread.currentThread().isInterrupted()) {
                return targetDir;
            }
            
            // ダウンロードを開始する。
            if (da != null) {
                da.progress(34);
            }
            
            int statusCode = response.getStatusLine().getStatusCode();

            // Statuses above 600 are thrown as codes such as 660 or 661, which
            // retryDownloadDatabase handles.
            if (statusCode > 600) {
                throw new MionetServerException(statusCode);
            }
            is = response.getEntity().getContent();

            // スレッド中止時点をチェックする。
            if (Thread.currentThread().isInterrupted()) {
                return targetDir;
            }
            
            // zipファイルの場合。
            if (zipFile) {
                // GZIP解凍を行う。
                is = new GZIPInputStream(is);
            }
            
            // DBダウンロードが完成。
            if (da != null) {
                da.progress(36);
            }
            
            // スレッド中止時点をチェックする。
            if (Thread.currentThread().isInterrupted()) {
                return targetDir;
            }
            
            // targetDir
            targetDir = download;
            // DBファイルで内容を更新する。
            FileUtils.saveToFile(is, targetDir);
            
            // DBファイル保存が完成。
            if (da != null) {
                da.progress(38);
            }
        } catch (IOException ioe) {
            // 通信エラーの場合にはこのまま投げる。
            throw ioe;
        } catch (MionetServerException mse) {
            Log.e(tag, "downloadDatabase", mse);
            throw mse;
        } catch (Exception e) {
            Log.e(tag, "downloadDatabase", e);
            throw new MionetServerException(e);
        } finally {
            if (is != null) {
                try {
                    // Closing a GZIPInputStream also closes the response stream it wraps.
                    is.close();
                } catch (IOException e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }

            // Released after the stream is closed.
            this.dbDownloadHttpUtils.unlock();
        }

        return targetDir;
    }

    /**
     * 指定されたFilePathの変換済みのｊｐｅｇをダウンロードする。
     *
     * @param pathName - String
     * @param transcode - String
     * @param destinationFile
     */
    public File downloadImage(String pathName, String transcode, File destinationFile) throws MionetServerException  {
        // Returns null without a request when not logged in or when the main lock is busy; a
        // session older than 15 minutes is renewed first.
        if (!this.isLoginned(false)) {
            return null;
        }
        if (!this.mainHttpUtils.trylock()) {
            return null;
        }

        try {
            long startTime = 0;
            try {
                startTime = System.currentTimeMillis();
                // 毎回の「会話」取得でログインチェックき
                this.updateAndCheckAuth(false);
                // HTTP URL PARAMS
                final Map<String, String> params = new HashMap<String, String>();
                params.put("path_name", pathName);
                params.put("transcode", transcode);
                
                // 最低限必要なbase URL変数の使用
                String url = baseUrl + URL_IMAGE;

                // HTTP GET
                HttpUtils.FileResponse response = this.mainHttpUtils.executeGetFileResponse(url, params, destinationFile, 0);
                int statusCode = response.statusCode;

                // On a server error the full request URL, with parameters, is logged before the
                // exception is thrown.
                if (statusCode > 600) {
                    MionetServerException e = new MionetServerException(statusCode);
                    Log.e(tag, "[" + statusCode + "]" + HttpUtils.composeUrl(url, params), e);
                    throw e;
                }

                return response.file;
            } catch (IOException e) {
                // The elapsed time is logged only when the transfer fails with an I/O error.
                long execTime = System.currentTimeMillis() - startTime;
                Log.w("downloadImage", "execution time:" + execTime);
                throw new MionetServerException(e);
            }
        } finally {
            this.mainHttpUtils.unlock();
        }
    }

    /**
     * 指定されたFilePathの変換済みのｊｐｅｇをダウンロードする。
     *
     * @param imagePath - String
     * @param destinationFile
     */
    public File downloadImage(String imagePath, File destinationFile) throws MionetServerException  {
        // This overload does no login check and no 15-minute renewal. imagePath is appended to
        // baseUrl as is and the request is sent with no parameters.
        if (!this.mainHttpUtils.trylock()) {
            return null;
        }

        try {
            long startTime = 0;
            try {
                startTime = System.currentTimeMillis();
                // HTTP URL PARAMS
                final Map<String, String> params = null;
                // 最低限必要なbase URL変数の使用
                String url = baseUrl + imagePath;

                // HTTP GET
                HttpUtils.FileResponse response = this.mainHttpUtils.executeGetFileResponse(url, params, destinationFile, 0);
                int statusCode = response.statusCode;
                if (statusCode > 600) {
                    Log.e(tag, "[" + statusCode + "]" + url);
                    throw new MionetServerException(statusCode);
                }
                return response.file;
            } catch (IOException e) {
                long execTime = System.currentTimeMillis() - startTime;
                Log.w("downloadImage", "execution time:" + execTime);
                throw new MionetServerException(e);
            }
        } finally {
            this.mainHttpUtils.unlock();
        }
    }

    /**
     * Refreshes both connection managers but zeroes only the main timestamp, so the next main
     * check logs in again. The login flags and the download-session timestamp are kept, and errors
     * are only logged.
     */
    public void refreshConnectionManager() {
        try {
            this.mainHttpUtils.refreshConnectionManager();
            this.dbDownloadHttpUtils.refreshConnectionManager();
            this.lastLoginTime = 0;
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
        }
    }

}
