/*
 * Decides whether a device's media database needs attention and downloads a fresh copy when it
 * does. checkDeviceDatabase compares the device's reported status and version with the app
 * version. It returns a user message when the app's major version is behind or the device firmware
 * is older than 1.9, and otherwise passes a changed status to updateDeviceStatus. updateDatabase
 * downloads the database to a temporary file next to the local copy and hands it to
 * MiocrawlerDatabase.changeFile, checking a shared stop flag and thread interruption between
 * steps. While it runs, the status check interval is raised, and a finally block restores it.
 */
package com.selrovik.common.core.miocrawlerdb;

import android.text.TextUtils;

import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.MioDBAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.MiocrawlerStatus;
import com.selrovik.common.base.orion.server.RedirectAgent;
import com.selrovik.common.core.device.DeviceException;
import com.selrovik.common.core.device.DeviceManager;
import com.selrovik.common.core.device.MediacrawlerManager;
import com.selrovik.common.core.device.WanLanDetector;
import com.selrovik.common.core.notify.GlobalNotifyManager;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StopWatch;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadMiocrawlerDatabase {
    private static final String tag = "DownloadMiocrawlerDatabase";

    /**
     * 60 seconds; updateDatabase multiplies it by 6 and 1000, giving a 360000 ms status check
     * interval while a download runs.
     */
    static final int DB_SYNC_TIME_OUT_SEC_CONN = 1 * 60;

    static final int DB_SYNC_TIME_OUT_SEC_SO = 3 * 60;

    /**
     * Returns null when nothing needs to be shown. s.version is read in the first branch only
     * after s is known to be non-null, because downloadDatabase is set only when s exists. When
     * the status changed but the versions match and the firmware is not old, the status is passed
     * on to updateDeviceStatus.
     */
    public static String checkDeviceDatabase(String currentVersion, Device device,
                                             FirstSetupProgressDialog.DisplayTextInterface displayTextInterface, MiocrawlerDBManager miocrawlerDBManager,
                                             GlobalNotifyManager globalNotifyManager) throws OrionException {
        MiocrawlerStatus s = miocrawlerDBManager.getDeviceStatus(device);

        boolean downloadDatabase = false;
        String msg = null;
        if (s != null) {
            // If the device already matches this status, no download is needed.
            downloadDatabase = !device.checkMiocrawlerStatus(s);
        }

        // isVersionMatched can also raise an upgrade notification as a side effect.
        if (downloadDatabase && !isVersionMatched(currentVersion, s.version, globalNotifyManager)) {
            String newVersion = s.version;
            if (displayTextInterface != null) {
                msg = displayTextInterface.getMioDbUpgradeMsg(currentVersion, newVersion);
            } else {
                // Used when no text provider is given: the placeholders (1) and (2) are replaced
                // with the app version and the device version, each kept in parentheses.
                msg = "WD Photos version (1) is not compatible with your (2) network device. Please update the application.";
                msg = msg.replace("(1)", "(" + currentVersion + ")");
                msg = msg.replace("(2)", "(" + newVersion + ")");
            }
        } else if (s != null && s.version != null && isOlderVersion(s.version)) {
            // firmware older than 1.9 is not supported
            if (displayTextInterface != null) {
                msg = displayTextInterface.getMioDbOldVersionMsg();
            } else {
                msg = "NAS firmware update required to support this version of WD Photos. Go to wdc.com support for information.";
            }
        } else if (downloadDatabase) {
            miocrawlerDBManager.updateDeviceStatus(s, device, null);
        }
        return msg;
    }

    /**
     * Needs at least two dot-separated numeric parts; otherwise the array access or
     * Integer.valueOf throws. Example: "1.8.2" gives 1 and 8, so true; "1.10" gives 1 and 10, so
     * false; "2.0" is false whatever the minor part.
     */
    public static boolean isOlderVersion(String version) {
        String[] array = version.split("\\.");
        int oldValue0 = Integer.valueOf(array[0].trim());
        int oldValue1 = Integer.valueOf(array[1].trim());
        return oldValue0 == 1 && oldValue1 < 9;
    }

    /**
     * Returns true on any exception from the comparison, such as a non-numeric major part, so a
     * version that cannot be parsed counts as matching. When the result is false and a notifier is
     * given, an upgrade notification is raised.
     */
    public static boolean isVersionMatched(String currentVersion, String newVersion, GlobalNotifyManager globalNotifyManager) {
        boolean b = true;
        try {
            b = DownloadMiocrawlerDatabase.isEqualsWithArray(currentVersion, newVersion);
            if (!b && globalNotifyManager != null) {
                globalNotifyManager.upgradeNotification();
                Log.w(tag, "===== currentVersion =" + currentVersion + "; newVersion =" + newVersion);
            }
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }
        return b;
    }

    /**
     * Empty or equal strings count as matching. Otherwise only the major parts are compared, and
     * the result is false only when the current major is lower: "2.5" against "3.0" gives false,
     * while "3.0" against "2.9" or "2.1" against "2.9" gives true.
     */
    public static boolean isEqualsWithArray(String currentVersion, String newVersion) {
        boolean b = true;
        if (TextUtils.isEmpty(currentVersion) || TextUtils.isEmpty(newVersion) || StringUtils.isEquals(currentVersion, newVersion)) {
            b = true;
        } else {
            String[] curArray = currentVersion.split("\\.");
            String[] newArray = newVersion.split("\\.");
            int length = Math.min(curArray.length, newArray.length);
            // only the major version is compared
            if (length > 0) {
                int oldValue = Integer.valueOf(curArray[0].trim());
                int newValue = Integer.valueOf(newArray[0].trim());
                if (oldValue < newValue) {
                    Log.d(tag, "oldValue =" + oldValue + ", newValue =" + newValue);
                    b = false;
                }
            }
        }
        return b;
    }

    /**
     * Returns false without an error when stopped or interrupted at any checkpoint, or when the
     * downloaded file is absent. It returns true only after changeFile succeeds. Authentication
     * and replacement failures surface as exceptions.
     */
    public static boolean updateDatabase(String newMiodbMdate, Device device,
                                         String mioDBPath, DeviceManager deviceManager,
                                         AtomicBoolean updateDBStop, MioDBAgent.OnDBDownloadListenter onDBDownloadListenter,
                                         GlobalNotifyManager globalNotifyManager,
                                         OnDBUpdateProgressListener onDBUpdateProgressListener) throws OrionException, DeviceException {
        // Checked before the try, so the status interval is left untouched when the update is
        // already stopped.
        if (updateDBStop.get() || Thread.currentThread().isInterrupted()) {
            return false;
        }
        try {
            WanLanDetector connInfo = deviceManager.getDeviceWanLanState(device);

            // 6 × 60 × 1000 = 360000 ms, used for the length of the download; the finally block
            // sets it back to 180000 ms on every exit.
            MediacrawlerManager.setStatusCheckInterval(
                    6 * DownloadMiocrawlerDatabase.DB_SYNC_TIME_OUT_SEC_CONN * 1000L);
            Log.d(tag, "1) updateDatabase::::::::::::::::" + device.deviceName);

            if (null != onDBUpdateProgressListener) {
                onDBUpdateProgressListener.onDownloadDBProgress();
            }

            if (updateDBStop.get() || Thread.currentThread().isInterrupted()) {
                return false;
            }

            boolean isProcessed = false;

            MiocrawlerDatabase extraDB = new MiocrawlerDatabase(device, mioDBPath);
            if (updateDBStop.get() || Thread.currentThread().isInterrupted()) {
                return false;
            }
            // The temporary file sits in the same directory as the local database and is named
            // after the new modification date; a date string d gives nas_d.db.
            String temp_db_name = "nas_" + newMiodbMdate + ".db";
            File mioDBFile = new File(mioDBPath);

            File dir = mioDBFile.getParentFile();
            File tempDBFile = new File(dir, temp_db_name);

            Log.d(tag, "2) updateDatabase::::::::::::::::tempFile ::::::::::::::::" + tempDBFile.getAbsolutePath());

            if (null != onDBUpdateProgressListener) {
                onDBUpdateProgressListener.onDownloadDBProgress();
            }

            if (updateDBStop.get() || Thread.currentThread().isInterrupted()) {
                return false;
            }
            StopWatch stopWatchDownLoadDB = null;
            if ("true".equals(StopWatch.appStopWatch)) {
                stopWatchDownLoadDB = new StopWatch("DB_downLoad");
                stopWatchDownLoadDB.begin();
            }

            if (updateDBStop.get() || Thread.currentThread().isInterrupted()) {
                return false;
            }
            // The LAN or WAN client is chosen from the detected connection state, which is also
            // passed to the download.
            WdHttpClient httpclient = DefaultWdHttpClient.getHttpClient(device, connInfo.isLan());
            try {
                MioDBAgent.downloadDatabase(httpclient, device, connInfo.isLan(), true, tempDBFile.getAbsolutePath(), onDBDownloadListenter);
            } catch (OrionException e) {
                // On 401 the device info is refreshed and the original 401 is rethrown. That
                // rethrow happens inside the inner try, so it is caught there and passed on by the
                // 401 branch. Only a refresh that fails with another status becomes
                // DeviceException 1000.
                if (e.getStatusCode() == 401) {
                    try {
                        RedirectAgent.refreshDeviceInfo(httpclient, device);
                        throw e;
                    } catch (OrionException e1) {
                        if (e1.getStatusCode() == 401) {
                            throw e1;
                        } else {
                            throw new DeviceException(1000, null);
                        }
                    }

                } else {
                    throw e;
                }
            }
            if (stopWatchDownLoadDB != null) {
                stopWatchDownLoadDB.end(device.deviceName);
            }

            Log.i(tag, "precess downloaded nas database " + tempDBFile.getAbsolutePath());

            if (null != onDBUpdateProgressListener) {
                onDBUpdateProgressListener.onDownloadDBProgress();
            }

            if (updateDBStop.get() || Thread.currentThread().isInterrupted()) {
                return false;
            }
            // If the temporary file is missing, isProcessed stays false, so the method returns
            // false without an exception.
            if (tempDBFile.exists()) {
                isProcessed = extraDB.changeFile(deviceManager, device, connInfo, tempDBFile, updateDBStop);
                // When changeFile reports failure, it becomes DeviceException 1001.
                if (!isProcessed)
                    throw new DeviceException(1001, null);
            }
            // onDBUpdateFinished fires only after a successful replacement.
            if (null != onDBUpdateProgressListener) {
                onDBUpdateProgressListener.onDownloadDBProgress();
                if (isProcessed) {
                    onDBUpdateProgressListener.onDBUpdateFinished(device);
                }
            }
            return isProcessed;
        } finally {
            // Restores the normal interval even after an early return or an exception.
            MediacrawlerManager.setStatusCheckInterval(180000L);
        }
    }

    /**
     * Progress callbacks: onDownloadDBProgress fires at up to four stages of updateDatabase, and
     * onDBUpdateFinished fires once after success.
     */
    public interface OnDBUpdateProgressListener {
        void onDownloadDBProgress();

        void onDBUpdateFinished(Device device);
    }

}
