/*
 * Holds the app's settings in one process-wide instance backed by the application's default
 * SharedPreferences. The constructor calls reload, which copies most keys into fields. Getters
 * return those fields, while most setters compare with them, persist through save and then update
 * the field. save commits synchronously, deletes the key on null, and then notifies any
 * ConfigListener registered for that key through addConfigListener. Per-device keys, the keycode,
 * cache size, username, password, udid and device name are read from the store on each call
 * instead, and slideshow values come from a separate preferences file.
 */
package com.prinetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.prinetor.util.CryptoUtils;
import com.selrovik.common.core.widget.photoslideshow.PhotoAutoAnimationManager;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The configuration of this application.
 */
public class Preferences {

    /**
     * Prepended by setEmailAccount and setEmailPassword to the hex text they store; the matching
     * getters strip it before decoding.
     */
    private static final String emailSKey = "25DA";//prefix marking hex-encoded values

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static Preferences instance = null;

    private static final String tag = "Preferences";

    /**
     * The application's default SharedPreferences, read by reload and by the getters that bypass
     * the cached fields.
     */
    SharedPreferences config;

    /**
     * Listeners per preference key, filled by addConfigListener and walked by save after every
     * commit of that key.
     */
    private Map<String, List<ConfigListener>> listeners;

    private boolean autoSignIn;

    private boolean demoMode;

    private boolean debug, showNetworkStatus;

    private boolean clearCacheOnNextLaunch;

    //If the version upgrade then clear image cache
    private boolean upgradeVersionClearImageCache;

    //Update check time stamp of ANS
    private long checkUploadNotifyDate = 0;

    //If cloud upgrades to version flag
    private boolean isNewUpgradeFlag = false;

    //Setting page check upload share file flag
    private boolean notifyUploadFolderFlag = false;

    private String dateIndexFilter;

    private int photoServerType;

    private String appWidgetIds;

    private int orionServerType;

    private int viewType;

    private int uploadFolderType;

    private int sortMode;

    private long lastUpdatedDate;

    private int autoUploadPhotos;

    private long photosTotalCount;

    //user choice for the param : thumbnail_style. 31 default thumbnail, 32 square thumbnail
    //the param is just for UI configuration.
    private int thumbnail_style = 0x1f;

    //user choice for the switch : autoUpload
    private boolean autoUploadFlag;

    //user choice for the switch : photoOnly
    private boolean uploadPhotoOnly;

    private boolean uploadExistingPhotos;

    //The most recent user input email account
    private String emailAccount;

    //The most recent password used
    private String emailPassword;

    //user choice for the switch : WifiOnly
    private boolean wiFiOnly;

    //user choice In the upload settings, receive notifications
    //upload_notification
    private boolean uploadNotification;

    private String selectStorageDevice;

    private boolean doNotAsk;
    private boolean doNotAskGoogleService;

    private long lastAskUploadTime;

    private String emailAccountDevices;

    private String uploadFolderName;

    //user choice for the param : thumbnail_style. 31 default thumbnail, 32 square thumbnail
    public void setThumbnailStyle( boolean square ){
        // 0x20 is 32 and 0x1f is 31. The choice is kept only in memory: reload never reads it and
        // no call to save writes it, so each new process starts at 31.
        thumbnail_style = square? 0x20 : 0x1f;
    }
    public int  getThumbnailStyle(){
        return thumbnail_style;
    }

    /**
     * Singleton Mode
     * If you want to allow other activities to share Preferences information, use the singleton pattern
     */
    public static synchronized Preferences getInstance() {
        // Synchronized so two threads arriving before the first construction cannot build two
        // instances with separate listener maps.
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    /**
     * Constructor
     */
    private Preferences() {
        listeners = new HashMap<String, List<ConfigListener>>();
        // config must be assigned before reload, because reload fills every cached field from it
        // and the setters' change checks then compare against stored values.
        config = PrineTorApplication.getInstance().getDefaultSharedPreferences();
        reload();
    }

    /**
     * Save the user chosen configuration
     */
    private void save(String key, Object value) {
        try {
            // Writes through a new editor on the same default preferences that config points at,
            // so the next reload or direct config read sees the value.
            SharedPreferences.Editor editor = PrineTorApplication.getInstance().getDefaultSharedPreferences().edit();

            // A null value deletes the key, so later reads fall back to each getter's default; for
            // example, setGetDateIndexFilter(null) makes reload return null again.
            if (value == null) {
                editor.remove(key);
            } else {
                if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else {
                    // Any other type, including String, is stored as its toString() text and can
                    // only be read back through getString.
                    editor.putString(key, value.toString());
                }
            }

            // commit writes synchronously and reports success; on false the value is only logged,
            // and the listeners below still run.
            boolean result = editor.commit();

            // Password values are never written to the log
            Object logValue = "email01".equals(key) || "password".equals(key) ? "***" : value;
            if (!result) {
                Log.e(tag, "save failed! key[" + key + "]=" + logValue);
            } else {
                Log.d(tag, "== save key=" + key + ", value=" + logValue);
            }

            // Listeners run on the caller's thread after the commit, with the value as passed to
            // save, such as the hex form for email keys or null for a removal. Most setters assign
            // their field only after save returns, so a getter called inside onChanged can still
            // return the old value.
            if (listeners.containsKey(key)) {
                List<ConfigListener> listenerList = listeners.get(key);
                for (ConfigListener listener : listenerList) {
                    listener.onChanged(key, value);
                }
            }
        } catch (Exception e) {
            // Any failure ends here, including one thrown by a listener. The caller gets no
            // signal, and listeners after a throwing one are skipped.
            Log.e(tag, e.getMessage());
        }
    }

    /**
     * Prefixes the stored keycode with "keycode="; with no stored value the result is "keycode="
     * alone.
     */
    public String getKeycCode() {
        String defaultValue = "";
        String keycode = "keycode=" + config.getString("keycode", defaultValue);
        return keycode;
    }

    //returns the original keycode without the "keycode=" prefix
    public String getDebugKeyCode() {
        String defaultValue = "";
        return config.getString("keycode", defaultValue);
    }

    /**
     * The keycode is not cached, so there is no change check: every call commits and notifies the
     * listeners of "keycode".
     */
    public void setKeyCode(String value) {
        save("keycode", value);
    }

    /**
     * Stored as a string; getCacheSize returns "1" when nothing was saved.
     */
    public void setCacheSize(String value) {
        save("cacheSize", value);
    }

    public String getCacheSize() {
        String defaultValue = "1";
        String cacheSize = config.getString("cacheSize", defaultValue);
        return cacheSize;
    }


    /**
     * Listeners are grouped per key. Adding the same listener twice for one key, as judged by
     * equals, leaves a single entry, so it is notified once per save.
     */
    public synchronized void addConfigListener(String key, ConfigListener listener) {
        List<ConfigListener> listenerList;
        if (listeners.containsKey(key)) {
            listenerList = listeners.get(key);
        } else {
            listenerList = new LinkedList<ConfigListener>();
            listeners.put(key, listenerList);
        }

        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    /**
     * Returns the result of List.remove when the key has a list, and true when no listener was
     * ever registered for the key.
     */
    public synchronized boolean removeConfigListener(String key, ConfigListener listener) {
        if (listeners.containsKey(key)) {
            List<ConfigListener> listenerList = listeners.get(key);
            if (listenerList != null) {
                return listenerList.remove(listener);
            }
        }

        return true;
    }

    /**
     * Reload user selection configuration
     */
    public void reload() {
        // Each read gives the default shown when the key is absent.
        viewType = config.getInt("viewType", 1);
        sortMode = config.getInt("sortMode", 3);
        uploadFolderType = config.getInt("uploadFolderType", 13);
        clearCacheOnNextLaunch = config.getBoolean("clearCacheOnNextLaunch", false);
        upgradeVersionClearImageCache = config.getBoolean("upgradeVersionClearImageCache", false);
        autoSignIn = config.getBoolean("autoSignIn", true);
        demoMode = config.getBoolean("demoMode", false);
        debug = config.getBoolean("debug", false);
        // Applies the debug level at once, so logging matches the stored flag right after loading.
        Log.initDebugLevel(debug);
        showNetworkStatus = config.getBoolean("showNetworkStatus", false);
        dateIndexFilter = config.getString("dateIndexFilter", null);

        photoServerType = config.getInt("photoServerType", 0);
        orionServerType = config.getInt("orionServerType", 3);

        appWidgetIds = config.getString("appWidgetIds", null);

        // With no stored value this defaults to the current time, so an install that never set it
        // reports the moment of loading.
        lastUpdatedDate = config.getLong("lastUpdatedDate", System.currentTimeMillis());
        photosTotalCount = config.getLong("photosTotalCount", 0);


        autoUploadFlag = config.getBoolean("autoUploadFlag", false);
        uploadPhotoOnly = config.getBoolean("uploadPhotoOnly", false);
        // email02 holds the account and email01 the password, both in the prefixed hex form
        // written by their setters; the getters decode them.
        emailAccount = config.getString("email02", "");
        emailPassword = config.getString("email01", "");

        wiFiOnly = config.getBoolean("wiFiOnly", true);
        uploadNotification = config.getBoolean("uploadNotification", true);
        uploadExistingPhotos = config.getBoolean("uploadExistingPhotos", false);
        selectStorageDevice = config.getString("selectStorageDevice", null);
        emailAccountDevices = config.getString("emailAccountDevices", null);

        doNotAsk = config.getBoolean("doNotAsk", false);
        doNotAskGoogleService = config.getBoolean("doNotAskGoogleService", false);

        lastAskUploadTime = config.getLong("lastAskUploadTime", 0);

        uploadFolderName = config.getString("uploadFolderName", null);

        autoUploadPhotos = config.getInt("autoUploadPhotos", 0);
        isNewUpgradeFlag = config.getBoolean("isNewUpgradeFlag", false);
        notifyUploadFolderFlag = config.getBoolean("notifyUploadFolderFlag", true);
    }


    public int getViewType() {
        return viewType;
    }

    /**
     * Setters of this shape write only when the value differs from the cached field, so repeated
     * calls with the same value neither commit nor notify listeners.
     */
    public void setViewType(int viewType) {
        if (this.viewType != viewType) {
            save("viewType", viewType);
            this.viewType = viewType;
        }
    }

    public int getUploadFolderType() {
        return uploadFolderType;
    }

    public void setUploadFolderType(int type) {
        if (uploadFolderType != type) {
            save("uploadFolderType", type);
            uploadFolderType = type;
        }
    }


    public int getSortMode() {
        return sortMode;
    }


    /**
     * Returns true only when the mode differed and was handed to save.
     */
    public boolean setSortMode(int mode) {
        boolean updated = false;

        if (sortMode != mode) {
            save("sortMode", mode);
            sortMode = mode;
            updated = true;
        }

        return updated;
    }


    public int getPhotoServerType() {
        return photoServerType;
    }

    public void setPhotoServerType(int photoServerType) {
        if (this.photoServerType != photoServerType) {
            save("photoServerType", photoServerType);
            this.photoServerType = photoServerType;
        }
    }


    public int getOrionServerType() {
        return orionServerType;
    }

    public void setOrionServerType(int orionServerType) {
        if (this.orionServerType != orionServerType) {
            save("orionServerType", orionServerType);
            this.orionServerType = orionServerType;
        }
    }

    public boolean isAutoSignIn() {
        return autoSignIn;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public void setAutoSignIn(boolean autoSignIn) {
        if (this.autoSignIn != autoSignIn) {
            save("autoSignIn", autoSignIn);
            this.autoSignIn = autoSignIn;
        }
    }

    /**
     * Assigns the field before save, so a listener reading isDemoMode sees the new value;
     * setAutoUploadPhotos does the same.
     */
    public void setDemoMode(boolean demoMode) {
        if (this.demoMode != demoMode) {
            this.demoMode = demoMode;
            save("demoMode", demoMode);
        }
    }

    public int getAutoUploadPhotos() {
        return autoUploadPhotos;
    }

    public void setAutoUploadPhotos(int autoUploadPhotos) {
        if (this.autoUploadPhotos != autoUploadPhotos) {
            this.autoUploadPhotos = autoUploadPhotos;
            save("autoUploadPhotos", autoUploadPhotos);
        }
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Besides storing the flag, this switches the log level and tells the application, so debug
     * output changes without a reload.
     */
    public void setDebug(boolean debug) {
        if (this.debug != debug) {
            save("debug", debug);
            this.debug = debug;

            Log.initDebugLevel(debug);

            PrineTorApplication.getInstance().setDebugEnable(debug);
        }
    }


    public boolean isShowNetworkStatus() {
        return showNetworkStatus;
    }

    public void setShowNetworkStatus(boolean showNetworkStatus) {
        if (this.showNetworkStatus != showNetworkStatus) {
            save("showNetworkStatus", showNetworkStatus);
            this.showNetworkStatus = showNetworkStatus;

            Log.initDebugLevel(debug);
        }
    }

    public boolean isClearCacheOnNextLaunch() {
        return clearCacheOnNextLaunch;
    }

    public void setClearCacheOnNextLaunch(boolean clearCacheOnNextLaunch) {
        if (this.clearCacheOnNextLaunch != clearCacheOnNextLaunch) {
            save("clearCacheOnNextLaunch", clearCacheOnNextLaunch);
            this.clearCacheOnNextLaunch = clearCacheOnNextLaunch;
        }
    }


    public boolean isUpgradeVersionClearImageCache() {
        return upgradeVersionClearImageCache;
    }

    public void setUpgradeVersionClearImageCache(boolean upgradeVersionClearImageCache) {
        if (this.upgradeVersionClearImageCache != upgradeVersionClearImageCache) {
            save("upgradeVersionClearImageCache", upgradeVersionClearImageCache);
            this.upgradeVersionClearImageCache = upgradeVersionClearImageCache;
        }
    }

    public String getGetDateIndexFilter() {
        return dateIndexFilter;
    }

    /**
     * Compared with StringUtils.isEquals, so passing the current value again does not commit;
     * passing null removes the key.
     */
    public void setGetDateIndexFilter(String getDateIndexFilter) {
        if (!StringUtils.isEquals(dateIndexFilter, getDateIndexFilter)) {
            save("dateIndexFilter", getDateIndexFilter);
            dateIndexFilter = getDateIndexFilter;
        }
    }

    public String getUploadFolderName() {
        return uploadFolderName;
    }

    /**
     * Automatic upload: Custom Upload Folder
     */
    public void addUploadFolderName(String newFolderName) {
        // Skips a name equal to the whole stored string or blank after trimming; the name itself
        // is stored untrimmed. Only the whole string is compared, so adding "a" to "a/b" gives
        // "a/b/a".
        if (!StringUtils.isEquals(uploadFolderName, newFolderName) && !StringUtils.isEmpty(newFolderName.trim())) {
            if (StringUtils.isEmpty(uploadFolderName)) {
                uploadFolderName = newFolderName;
            } else {
                // Keeps at most four names. With "a/b/c/d" stored, adding "e" drops "a/" and
                // stores "b/c/d/e"; with "a/b" stored, adding "c" gives "a/b/c".
                if (uploadFolderName.split("/").length == 4) {
                    uploadFolderName = uploadFolderName.substring(uploadFolderName.indexOf("/") + 1);
                }
                uploadFolderName = uploadFolderName + "/" + newFolderName;
            }
            // The field is assigned before save, and listeners receive the joined path, not the
            // new name.
            save("uploadFolderName", uploadFolderName);
        }
    }


    /**
     * Held only in memory: reload never reads it and setOrionURL never saves it, so an override
     * lasts only for the process.
     */
    private String orionURL;

    public String getOrionURL() {
        String s;
        // With no override, either null or empty, the URL is the three string resources joined in
        // order: header, base URL, then REST path.
        if (TextUtils.isEmpty(orionURL)) {
            Resources resources = PrineTorApplication.getInstance().getResources();
            s = resources.getString(R.string.orion_base_url_header) +
                    resources.getString(R.string.orion_base_url) +
                    resources.getString(R.string.orion_rest_api_path);

        } else {
            s = orionURL;
        }

        return s;

    }

    public void setOrionURL(String orionURL) {
        this.orionURL = orionURL;
    }

    public void setPhotosTotalCount(long photosTotalCount) {
        if (this.photosTotalCount != photosTotalCount) {
            save("photosTotalCount", photosTotalCount);
            this.photosTotalCount = photosTotalCount;
        }
    }

    public long getPhotosTotalCount() {
        return photosTotalCount;
    }


    public void setLastUpdatedDate(long lastUpdatedDate) {
        if (this.lastUpdatedDate != lastUpdatedDate) {
            save("lastUpdatedDate", lastUpdatedDate);
            this.lastUpdatedDate = lastUpdatedDate;
        }
    }

    public void setCheckUploadNotifyDate(long checkUploadNotifyDate) {
        if (this.checkUploadNotifyDate != checkUploadNotifyDate) {
            save("checkUploadNotifyDate", checkUploadNotifyDate);
            this.checkUploadNotifyDate = checkUploadNotifyDate;
        }
    }

    public long getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    /**
     * Get: The timestamp of the last upload notification update
     */
    public long getCheckUploadNotifyDate() {
        // reload does not load this value. The getter reads the store while the field is 0, so a
        // saved value of 0 is read again on every call.
        if (checkUploadNotifyDate == 0) {
            checkUploadNotifyDate = config.getLong("checkUploadNotifyDate", 0);
        }
        return checkUploadNotifyDate;
    }


    public void setAppWidgetIds(String appWidgetIds) {
        if (!StringUtils.isEquals(this.appWidgetIds, appWidgetIds)) {
            save("appWidgetIds", appWidgetIds);
            this.appWidgetIds = appWidgetIds;
        }
    }

    public String getAppWidgetIds() {
        return appWidgetIds;
    }

    /**
     * Get Account
     */
    public String getEmailAccount() {
        // Strips the prefix when present, then reads the rest as hex bytes and builds a String
        // with the platform default charset, the charset setEmailAccount also uses. If decoding
        // throws, the stored text is returned unchanged, and empty stays empty.
        try {
            if (StringUtils.isNotEmpty(emailAccount)) {
                String tmpStr = emailAccount;
                if (tmpStr.startsWith(emailSKey)) {
                    tmpStr = tmpStr.substring(emailSKey.length());
                }
                return new String(StringUtils.hexToBytes(tmpStr));
            }
        } catch (Exception e) {
        }
        return emailAccount;
    }

    /**
     * Set the account number to the configuration table
     *
     * @param emailAccount
     */
    public void setEmailAccount(String emailAccount) {
        if (StringUtils.isNotEmpty(emailAccount)) {
            // For "ab", the bytes 0x61 0x62 give "6162", which is stored after the prefix. Null or
            // empty input is stored as given, and null removes the key.
            emailAccount = emailSKey + StringUtils.toHex(emailAccount.getBytes());
        }

        // The comparison is on the encoded form, which the same input always produces, so setting
        // the same account again does not commit.
        if (!StringUtils.isEquals(this.emailAccount, emailAccount)) {
            save("email02", emailAccount);
            this.emailAccount = emailAccount;
        }
    }

    public String getEmailPassword() {
        try {
            if (StringUtils.isNotEmpty(emailPassword)) {

                String tmpStr = emailPassword;
                if (tmpStr.startsWith(emailSKey)) {
                    tmpStr = tmpStr.substring(emailSKey.length());
                }
                // Decoded exactly as in getEmailAccount, falling back to the stored text on any
                // exception.
                return new String(StringUtils.hexToBytes(tmpStr));
            }
        } catch (Exception e) {
        }
        return emailPassword;
    }

    public void setEmailPassword(String emailPassword) {
        // Encoded the same way as the account; save masks key email01 in its log line.
        if (StringUtils.isNotEmpty(emailPassword)) {
            emailPassword = emailSKey + StringUtils.toHex(emailPassword.getBytes());
        }
        if (!StringUtils.isEquals(this.emailPassword, emailPassword)) {
            save("email01", emailPassword);
            this.emailPassword = emailPassword;
        }
    }

    /**
     * Public so callers can register a ConfigListener on this key.
     */
    public static final String KEY_AUTO_UPLOAD_FLAG = "autoUploadFlag";
    public boolean isAutoUploadFlag() {
        return autoUploadFlag;
    }

    public void setAutoUploadFlag(boolean autoUploadFlag) {
        if (this.autoUploadFlag != autoUploadFlag) {
            save(KEY_AUTO_UPLOAD_FLAG, autoUploadFlag);
            this.autoUploadFlag = autoUploadFlag;
        }
    }

    public boolean isUploadPhotoOnly() {
        return uploadPhotoOnly;
    }

    public void setUploadPhotoOnly(boolean uploadPhotoOnly) {
        if (this.uploadPhotoOnly != uploadPhotoOnly) {
            save("uploadPhotoOnly", uploadPhotoOnly);
            this.uploadPhotoOnly = uploadPhotoOnly;
        }
    }

    public boolean isUploadExistingPhotos() {
        return uploadExistingPhotos;
    }

    public void setUploadExistingPhotos(boolean uploadExistingPhotos) {
        if (this.uploadExistingPhotos != uploadExistingPhotos) {
            save("uploadExistingPhotos", uploadExistingPhotos);
            this.uploadExistingPhotos = uploadExistingPhotos;
        }
    }

    public boolean isWiFiOnly() {
        return wiFiOnly;
    }

    public void setWiFiOnly(boolean wiFiOnly) {
        if (this.wiFiOnly != wiFiOnly) {
            save("wiFiOnly", wiFiOnly);
            this.wiFiOnly = wiFiOnly;
        }
    }


    public boolean isUPloadNotification() {
        return uploadNotification;
    }

    public void setUPloadNotification(boolean uploadNotification) {
        if (this.uploadNotification != uploadNotification) {
            save("uploadNotification", uploadNotification);
            this.uploadNotification = uploadNotification;
        }
    }

    public String[] getSelectStorageDevice() {
        String[] deviceArray = null;
        // Returns null when the value is unset or blank; otherwise it returns the comma-split
        // entries, untrimmed. A value of only commas, such as ",,", splits to an empty array
        // because trailing empty strings are dropped, and also gives null.
        if (selectStorageDevice != null && !StringUtils.isEmpty(selectStorageDevice.trim())) {
            deviceArray = selectStorageDevice.split(",");
            if (deviceArray.length == 0)
                deviceArray = null;
        }
        return deviceArray;
    }

    public void setSelectStorageDevice(String selectStorageDevice) {
        if (!StringUtils.isEquals(this.selectStorageDevice, selectStorageDevice)) {
            save("selectStorageDevice", selectStorageDevice);
            this.selectStorageDevice = selectStorageDevice;
        }
    }

    public String[] getEmailAccountDevices() {
        String[] deviceArray = null;
        // Same splitting rules as getSelectStorageDevice.
        if (emailAccountDevices != null && !StringUtils.isEmpty(emailAccountDevices.trim())) {
            deviceArray = emailAccountDevices.split(",");
            if (deviceArray.length == 0)
                deviceArray = null;
        }
        return deviceArray;
    }

    /**
     * To determine whether the device is in the remember password list
     */
    public boolean isEmailLinkedDevice(String orionId) {
        // Checks with String.contains on the comma-joined text rather than on the split entries.
        return emailAccountDevices != null ? emailAccountDevices.contains(orionId) : false;
    }

    public void addToEmailLinkedList(String orionId) {
        // Starts the list when it is null or empty, otherwise appends after a comma, and commits
        // on every call.
        if (emailAccountDevices == null || emailAccountDevices.length() == 0)
            emailAccountDevices = orionId;
        else
            emailAccountDevices = emailAccountDevices + "," + orionId;
        save("emailAccountDevices", emailAccountDevices);
    }

    public void deleteFromEmailLinkedList(String orionId) {
        // Rebuilds the list from every entry whose trimmed value differs from orionId, and kept
        // entries keep their spacing. For "a,b,a", removing "a" gives "b".
        if (isEmailLinkedDevice(orionId)) {
            StringBuilder sb = new StringBuilder();
            String[] deviceArray = emailAccountDevices.split(",");
            for (String deviceId : deviceArray) {
                if (!deviceId.trim().equals(orionId)) {
                    if (sb.length() != 0)
                        sb.append(",");
                    sb.append(deviceId);
                }
            }

            // An emptied list becomes null so save removes the key. Unlike setEmailAccountDevices,
            // this leaves the stored email password in place.
            if (sb.length() == 0)
                emailAccountDevices = null;
            else
                emailAccountDevices = sb.toString();
            save("emailAccountDevices", emailAccountDevices);
        }
    }

    public void setEmailAccountDevices(String emailAccountDevices) {
        if (!StringUtils.isEquals(this.emailAccountDevices, emailAccountDevices)) {
            save("emailAccountDevices", emailAccountDevices);
            this.emailAccountDevices = emailAccountDevices;
        }
        //Clearing password at the same time
        if (emailAccountDevices == null) {
            // Runs whenever null is passed, even if the list was already null; setEmailPassword's
            // own change check decides whether anything is written.
            setEmailPassword(null);
        }
    }

    /**
     * Get: Shared access path
     */
    public String getSharePath(String deviceId) {
        // Per-device keys are read from the store on each call and not cached; a null deviceId
        // gives null without touching the store.
        return deviceId != null ? config.getString("sharePath_" + deviceId, null) : null;
    }

    public void setSharePath(String deviceId, String sharePath) {
        // A null deviceId or path is ignored, so this method never removes a stored share path.
        if (deviceId != null && sharePath != null)
            save("sharePath_" + deviceId, sharePath);
    }

    public boolean isDoNotAsk() {
        return doNotAsk;
    }

    public void setDoNotAsk(boolean doNotAsk) {
        if (this.doNotAsk != doNotAsk) {
            save("doNotAsk", doNotAsk);
            this.doNotAsk = doNotAsk;
        }
    }

    public boolean isDoNotAskGoogleService() {
        return doNotAskGoogleService;
    }

    public void setDoNotAskGoogleService(boolean doNotAskGoogleService) {
        if (this.doNotAskGoogleService != doNotAskGoogleService) {
            save("doNotAskGoogleService", doNotAskGoogleService);
            this.doNotAskGoogleService = doNotAskGoogleService;
        }
    }

    /**
     * Upload Latest Timestamp
     */
    public long getUploadTimeStamp(String deviceId) {
        // Gives 0 when no time was stored for the device or when deviceId is null.
        return deviceId != null ? config.getLong("deviceUploadTime_" + deviceId, 0) : 0;
    }

    public void setUploadTimeStamp(String deviceId, long timeStamp) {
        if (deviceId != null)
            save("deviceUploadTime_" + deviceId, timeStamp);
    }

    /**
     * Upload existing timestamp
     */
    public long getUploadExistingTimeStamp(String deviceId) {
        long existingTime;
        // A null deviceId gets the current time, which is not saved.
        if (deviceId == null) {
            existingTime = System.currentTimeMillis();
        } else {
            existingTime = config.getLong("deviceUploadExistTime_" + deviceId, 0);

            // The first call for a device records the current time and saves it, so later calls
            // return that same moment; a stored 0 counts as unset.
            if (existingTime == 0) {
                existingTime = System.currentTimeMillis();
                setUploadExistingTimeStamp(deviceId, existingTime);
            }
        }

        return existingTime;
    }

    public void setUploadExistingTimeStamp(String deviceId, long timeStamp) {
        if (deviceId != null)
            save("deviceUploadExistTime_" + deviceId, timeStamp);
    }

    /**
     * The latest request to upload authentication or Google authorization.
     */
    public long getLastAskUploadTime() {
        return lastAskUploadTime;
    }

    public void setLastAskUploadTime(long lastAskUploadTime) {
        if (this.lastAskUploadTime != lastAskUploadTime) {
            save("lastAskUploadTime", lastAskUploadTime);
            this.lastAskUploadTime = lastAskUploadTime;
        }
    }

    @Override
    public String toString() {
        // Covers only some of the cached fields, and prints config through its own toString.
        String info = "Preferences [autoSignIn=" + autoSignIn + ", demoMode=" + demoMode + ", clearCacheOnNextLaunch=" + clearCacheOnNextLaunch
                + ", config=" + config + ", dateIndexFilter=" + dateIndexFilter + ", debug=" + debug
                + ", showNetworkStatus=" + showNetworkStatus + ", listeners.size=" + listeners.size()
                + ", photoServerType=" + photoServerType + ", orionServerType=" + orionServerType + ", viewType=" + viewType + ", sortMode=" + sortMode
                + ", appWidgetIds=" + appWidgetIds + ", lastUpdatedDate=" + lastUpdatedDate + ", photosTotalCount=" + photosTotalCount + "]";

        // Every call also writes the text to the debug log.
        Log.d(tag, info);

        return info;

    }

    // The older cloud account in use, the device shown last, this phone's id for the older cloud
    // and the bytes held in the image cache.
    public String getUsername() {
        // These values have no cached field and no change check: the getters read the store
        // directly, and each setter commits and notifies even when the value is unchanged.
        return config.getString("username", null);
    }

    public void setUsername(String username) {
        save("username", username);
    }

    public String getPassword() {
        String password = config.getString("password", null);
        try {
            // Reverses the CryptoUtils.encryption applied in setPassword.
            return CryptoUtils.decryption(password);
        } catch (Exception e) {
            // a password saved before it was encrypted is not hex, and is read as it was saved
            return password;
        }
    }

    public void setPassword(String password) {
        // Only the encrypted form is stored, and save masks the key "password" in its log line.
        save("password", CryptoUtils.encryption(password));
    }

    public String getUdid() {
        return config.getString("udid", null);
    }

    public void setUdid(String udid) {
        save("udid", udid);
    }

    public String getCurrentDeviceName() {
        return config.getString("currentDeviceName", null);
    }

    public void setCurrentDeviceName(String currentDeviceName) {
        save("currentDeviceName", currentDeviceName);
    }

    /**
     * Written only; no getter in this class reads sumCacheSize.
     */
    public void setSumCacheSize(long sumCacheSize) {
        save("sumCacheSize", sumCacheSize);
    }

    // The slideshow settings live in the file that SlideshowSettingActivity writes.
    private SharedPreferences slideshowConfig() {
        // Opened on each call rather than cached. This class only reads it, so changes written
        // elsewhere show up at once.
        return PrineTorApplication.getInstance().getSharedPreferences(
                PhotoAutoAnimationManager.SLIDE_SHOW_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public String getAnimationMode() {
        // Falls back to GlobalConstant.DEFAULT_SLIDESHOW_EFFECT when the slideshow file has no
        // mode.
        return slideshowConfig().getString("animationMode", GlobalConstant.DEFAULT_SLIDESHOW_EFFECT);
    }

    public boolean isLockScreen() {
        return slideshowConfig().getBoolean("isLockScreen", false);
    }

    public int getSlideshowDuration() {
        // Defaults to 4 when the slideshow file has no duration.
        return slideshowConfig().getInt("slideshowDuration", 4);
    }

    /**
     * Set up monitoring interface
     */
    public interface ConfigListener {
        /**
         * Called from save after the commit, for each key the listener was added to, with the
         * value save received; that value is null when the key was removed.
         */
        void onChanged(String key, Object newValue);
    }


    public boolean isNewUpgradeFlag() {
        return isNewUpgradeFlag;
    }

    public void setNewUpgradeFlag(boolean isNewUpgradeFlag) {
        if (this.isNewUpgradeFlag != isNewUpgradeFlag) {
            save("isNewUpgradeFlag", isNewUpgradeFlag);
            this.isNewUpgradeFlag = isNewUpgradeFlag;
        }
    }

    public boolean isNotifyUploadFolderFlag() {
        return notifyUploadFolderFlag;
    }

    public void setNotifyUploadFolderFlag(boolean notifyUploadFolderFlag) {
        if (this.notifyUploadFolderFlag != notifyUploadFolderFlag) {
            save("notifyUploadFolderFlag", notifyUploadFolderFlag);
            this.notifyUploadFolderFlag = notifyUploadFolderFlag;
        }
    }

}
