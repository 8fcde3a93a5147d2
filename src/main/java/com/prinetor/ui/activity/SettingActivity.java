/*
 * Builds and runs the settings screen: cache size and cache clearing, signing out of a linked
 * email account, and auto upload with one check box per non-demo device. onCreate assembles the
 * preferences from stored values and the device manager's device list. Most click listeners write
 * their toggle to preferences at once, but the device selection and the master auto-upload flag
 * are only saved in onPause through updateSetting. onResume re-reads each device's auto-upload
 * state from the shares model and records the cache value used to undo a rejected change. Clearing
 * the cache or unlinking the email account runs on a background thread that posts
 * HANDLER_TO_PHOTOSDISPLAY, and the handler then opens PhotosDisplayActivity and finishes this
 * screen.
 */
package com.prinetor.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;

import com.selrovik.common.base.cache.CacheSizeManager;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.core.device.DeviceManager;
import com.selrovik.common.core.notify.GlobalNotifyManager;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.prinetor.GlobalConstant;
import com.prinetor.R;
import com.prinetor.WDAnalytics;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.base.AbstractPreferenceActivity;
import com.prinetor.ui.fragment.WdFragmentManager;
import com.prinetor.ui.widget.WdCheckBoxMorePreference;
import com.prinetor.ui.widget.WdCheckBoxPreference;
import com.prinetor.ui.widget.WdListPreference;
import com.prinetor.ui.widget.WdTextPreference;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class SettingActivity extends AbstractPreferenceActivity {

    private final static String tag = "SettingActivity";
    /**
     * Message code sent by the background purge threads; handleMessage reacts to no other value.
     */
    private static final int HANDLER_TO_PHOTOSDISPLAY = 20;
    private PreferenceCategory cachePreference;
    private PreferenceCategory autoUploadPreference;
    private WdListPreference cacheSizePre;
    private WdTextPreference customPref;
    /**
     * Filled only in the fallback branch of setCacheList, when the total storage size is not
     * positive; initLabel reads both arrays.
     */
    private String[] cacheSizeArray;
    private String[] cacheSizeTitleArray;
    private String clearCacheText;
    private String clearCacheWarning;
    /**
     * Value restored into the cache list when a new size is rejected; onResume and a successful
     * change overwrite it.
     */
    private String oldCacheValue = "1073741824";
    private WdCheckBoxPreference chkAutoUpload;
    private WdCheckBoxPreference chkUploadPhotoOnly;
    private WdCheckBoxPreference chkWifiOnly;
    private WdCheckBoxPreference chkUploadNotification;
    private WdTextPreference clearEmailLinkPre;

    /**
     * One check box per non-demo device, in device-list order; the save, resume and enable loops
     * all walk this list.
     */
    private List<WdCheckBoxMorePreference> mDeviceChecks = new ArrayList<>();
    /**
     * Comma-split ids from the stored device selection, loaded in onCreate and replaced after each
     * save; isDeviceSaved compares against it.
     */
    private String[] checkedOrionDeviceIds;

    /**
     * Set by initSelectDevice when the device list contains a demo device.
     */
    private AtomicBoolean hasDemo = new AtomicBoolean(false);

    private boolean isWvga = false;

    /**
     * True when at least one device had auto upload on at the last check;
     * updateUploadStatusOnResume compares its fresh result against this to decide whether to
     * re-sync the master check box.
     */
    boolean currentUploadStatus = false;
    List<Device> deviceList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole build runs inside one try, so an exception at any step is logged and every
        // preference after that step is left out.
        try {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.preferences);
            setTitle(R.string.Settings);

            isWvga = PrineTorApplication.getInstance().isWVGA();
            cachePreference = (PreferenceCategory) this
                    .findPreference("cachePreference");

            cacheSizePre = new WdListPreference(this, isWvga);
            cacheSizePre.setKey("cacheSize");
            cacheSizePre.setTitle(R.string.CacheSize);
            cacheSizePre.setDialogTitle(R.string.CacheSize);
            // The current stored size is set before setCacheList, so setCacheList can check
            // whether that value is among the newly built entries.
            cacheSizePre.setValue(preferences.getCacheSize());
            cacheSizePre
                    .setOnPreferenceChangeListener(cacheSizePreferenceChangeListener);

            setCacheList();
            String entry = (String) cacheSizePre.getEntry();
            cacheSizePre.setSummary(entry);
            cachePreference.addPreference(cacheSizePre);

            customPref = new WdTextPreference(this, isWvga, true);
            customPref.setKey("clearCacheOnNextLaunch");
            customPref.setTitle(R.string.ClearCacheText);
            updateClearCacheSummary();
            customPref.setOnPreferenceClickListener(clearCacheOnClickListener);
            cachePreference.addPreference(customPref);

            clearCacheText = getString(R.string.ClearCacheText);
            clearCacheWarning = getString(R.string.ClearCacheWarning);

            // The sign-out entry appears when stored email-account device ids exist or a non-empty
            // email password is stored; otherwise the whole email category is removed from the
            // screen.
            boolean emailLinkEnable = (preferences.getEmailAccountDevices() != null || StringUtils.isNotEmpty(preferences.getEmailPassword()));
            PreferenceCategory emailCategory = (PreferenceCategory) this.findPreference("emailAccountPreference");
            if (emailLinkEnable) {
                clearEmailLinkPre = new WdTextPreference(this, isWvga);
                clearEmailLinkPre.setKey("clearEmailAccountLink");
                clearEmailLinkPre.setTitle(R.string.mycloud_signout);
                clearEmailLinkPre.setSummary(R.string.wd2go_acct_unlink);
                clearEmailLinkPre.setOnPreferenceClickListener(clearEmailLinkClickListener);
                emailCategory.addPreference(clearEmailLinkPre);
            } else {
                getPreferenceScreen().removePreference(emailCategory);
            }


            autoUploadPreference = (PreferenceCategory) this
                    .findPreference("autoUploadPreference");
            checkedOrionDeviceIds = preferences.getSelectStorageDevice();

            // Order 0 puts the master auto-upload box first; initSelectDevice then places the
            // device boxes at orders 1 to N.
            int autoDeviceOrder = 0;
            deviceList = PrineTorApplication.getInstance().getDeviceManager().getAllDevices(PrineTorApplication.serverAddress);

            // Counts only non-demo devices, because initSelectDevice skips demo ones. With 3
            // devices of which 1 is a demo, the count is 2, so the device boxes take orders 1 and
            // 2 and the next three options take 3, 4 and 5.
            int autoDeviceCount = deviceList.size();
            for (Device device : deviceList) {
                if (device.isDemo) {
                    autoDeviceCount--;
                }
            }

            chkAutoUpload = new WdCheckBoxPreference(this, false, isWvga);

            chkAutoUpload.setChecked( preferences.isAutoUploadFlag());
            chkAutoUpload.setOnPreferenceClickListener(mAutoUploadEnableListener);
            chkAutoUpload.setTitle(R.string.AutoUpload);
            chkAutoUpload.setSummary(R.string.AutomaticallyUpload);
            chkAutoUpload.setOrder(autoDeviceOrder);
            autoUploadPreference.addPreference(chkAutoUpload);

            // The pre-increments below start right after the last device box, keeping these
            // options below the device list.
            int autoOtherOrder = autoDeviceOrder + autoDeviceCount;
            // Auto Upload photo only
            chkUploadPhotoOnly = new WdCheckBoxPreference(this, false, isWvga);
            chkUploadPhotoOnly.setChecked(preferences.isUploadPhotoOnly());
            chkUploadPhotoOnly.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // For a check box the state is already toggled when the click listener runs,
                    // so isChecked gives the new value.
                    preferences.setUploadPhotoOnly(chkUploadPhotoOnly.isChecked());

                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("PhotosOnly", String.valueOf(chkUploadPhotoOnly.isChecked()));
                    WDAnalytics.logEvent("Auto Upload", parameters);

                    // Returning false lets the preference finish its normal click handling after
                    // this listener.
                    return false;
                }
            });
            chkUploadPhotoOnly.setTitle(R.string.OnlyPhotosAutoUploadTitle);
            chkUploadPhotoOnly.setSummary(R.string.OnlyPhotosAutoUploadSummary);
            chkUploadPhotoOnly.setOrder(++autoOtherOrder);
            autoUploadPreference.addPreference(chkUploadPhotoOnly);

            // Wifi only
            chkWifiOnly = new WdCheckBoxPreference(this, false, isWvga);
            chkWifiOnly.setChecked(preferences.isWiFiOnly());
            chkWifiOnly.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Unchecking only asks for confirmation: OK keeps it off, Cancel turns it back
                    // on and stores true. Checking it stores true at once.
                    if (!chkWifiOnly.isChecked()) {
                        new AlertDialog.Builder(SettingActivity.this)
                                .setTitle(R.string.PrineTor)
                                .setMessage(getString(R.string.autoupload_onlywifi_dialog_info))
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        chkWifiOnly.setChecked(false);
                                        preferences.setWiFiOnly(false);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        chkWifiOnly.setChecked(true);
                                        preferences.setWiFiOnly(true);
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        chkWifiOnly.setChecked(true);
                        preferences.setWiFiOnly(true);
                    }

                    // show() returns without waiting for an answer, so when unchecking, the logged
                    // value is the unchecked state before the user picks OK or Cancel.
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("WiFiOnly", String.valueOf(chkWifiOnly.isChecked()));
                    WDAnalytics.logEvent("Auto Upload", parameters);

                    return false;
                }
            });
            chkWifiOnly.setTitle(R.string.OnlyonWiFiTitle);
            chkWifiOnly.setSummary(R.string.UploadPhotosonWiFi);
            chkWifiOnly.setOrder(++autoOtherOrder);
            autoUploadPreference.addPreference(chkWifiOnly);

            // Upload notification
            chkUploadNotification = new WdCheckBoxPreference(this, false, isWvga);
            chkUploadNotification.setChecked(preferences.isUPloadNotification());
            chkUploadNotification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    preferences.setUPloadNotification(chkUploadNotification.isChecked());

                    return false;
                }
            });
            chkUploadNotification.setTitle(R.string.UploadNotificationTitle);
            chkUploadNotification.setSummary(R.string.NotifyCompletes);
            chkUploadNotification.setOrder(++autoOtherOrder);
            autoUploadPreference.addPreference(chkUploadNotification);

            // Disabling the category also disables every preference inside it, including the
            // device boxes added later.
            if (!PrineTorApplication.getInstance().isAutoUploadAllowed()) {
                autoUploadPreference.setEnabled(false);
            }

            // Runs last because it enables device boxes from chkAutoUpload's state and may disable
            // the three option boxes built above.
            initSelectDevice(autoDeviceOrder);

        } catch (Exception e) {
            Log.e(tag, "onCreate", e);
        }
    }

    /**
     * Toggling the master box only enables or disables the device boxes and logs the choice; the
     * flag is written to preferences later by saveAutoUploadFlag during onPause.
     */
    private Preference.OnPreferenceClickListener mAutoUploadEnableListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                if (chkAutoUpload.isChecked()) {
                    enableDevices(true, true);

                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("Auto Upload", "Accepted");
                    WDAnalytics.logEvent("Auto Upload", parameters);

                } else {
                    enableDevices(false, false);

                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("Auto Upload", "Rejected");
                    WDAnalytics.logEvent("Auto Upload", parameters);
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
            return false;
        }

    };

    /**
     * Shows used cache and remaining room, where remaining room is the smaller of free disk space
     * and the configured cache size minus what is used. With a cache size of "2" and 512 MB used,
     * cacheFree is 2147483648 - 536870912 bytes, shown as "1.5 GB" if the disk has more free space
     * than that.
     */
    private void updateClearCacheSummary() {
        if (customPref != null) {
            try {
                CacheSizeManager manager = PrineTorApplication.getInstance().getCacheSizeManager();

                long used = manager.sumCacheSize.get();
                long diskFree = manager.getFreeSpace();
                // The stored cache size is whole gigabytes as a string; parseLong makes the
                // product a long, so sizes of 2 GB and more do not overflow.
                long cacheFree = Long.parseLong(preferences.getCacheSize()) * 1024 * 1024 * 1024 - used;
                String usedSpace = getCacheSizeValueStr(manager.sumCacheSize.get());
                String freeSpace = getCacheSizeValueStr(Math.min(diskFree, cacheFree));

                customPref.setSummary(getString(R.string.ClearCacheSummary, usedSpace, freeSpace));
            } catch (Exception e) {
                Log.w(tag, "updateClearCacheSummary error >>" + e.getMessage());
                // A parse or manager failure falls back to a fixed instruction text instead of
                // sizes.
                customPref.setSummary(R.string.ClearCacheInstruction);
            }
        }
    }

    /**
     * Picks the largest unit the size is below and formats with up to two decimals: 1536 gives
     * "1.5 KB", 1572864 gives "1.5 MB". Sizes of 1024 GB and above match no branch and return an
     * empty string.
     */
    private static String getCacheSizeValueStr(long size) {
        String cacheSizeText = "";
        DecimalFormat df = new DecimalFormat("0.##");
        if (size < (1024 * 1024)) {
            float fVal = ((float) size) / 1024;
            cacheSizeText = df.format(fVal) + " KB";
        }
        // MB
        else if (size < (1024 * 1024 * 1024)) {
            float fVal = ((float) (size)) / (1024 * 1024);
            cacheSizeText = df.format(fVal) + " MB";
        }
        // GB
        else if (size < (1024 * 1024 * 1024) * 1024L) {
            float fVal = ((float) size) / ((1024 * 1024 * 1024));
            cacheSizeText = df.format(fVal) + " GB";
        }
        return cacheSizeText;
    }

    /**
     * Adds one check box per non-null, non-demo device, starting at order autoDeviceOrder + 1.
     * Each box is keyed by the device's orionDeviceId, which later code uses to find the device
     * again.
     */
    private void initSelectDevice(int autoDeviceOrder) {
        for (Device device : deviceList) {
            if (device == null) {
                continue;
            }
            if (device.isDemo) {
                hasDemo.set(true);
                continue;
            }

            WdCheckBoxMorePreference check_device = new WdCheckBoxMorePreference(this, true, isWvga);
            mDeviceChecks.add(check_device);
            check_device.setOnPreferenceClickListener(mDeviceCheckedListener);
            check_device.setTitle(device.deviceName);
            check_device.setKey(device.orionDeviceId);

            // The summary shows the selected shared folder from the shares model, or stays empty
            // when none is chosen.
            String location = PrineTorApplication.getInstance().getSharesModel().getSelectedSharedFolder(device.userName, device.deviceTypeId, this);
            if (TextUtils.isEmpty(location)) {
                check_device.setSummary("");
            } else {
                check_device.setSummary(getString(R.string.UploadTo) + ": " + location);
            }

            check_device.setOrder(++autoDeviceOrder);
            // Device boxes are only usable while the master auto-upload box is checked.
            check_device.setEnabled(chkAutoUpload.isChecked());
            autoUploadPreference.addPreference(check_device);

            // Any device with auto upload on marks currentUploadStatus true, giving the baseline
            // for the onResume comparison.
            boolean autoUploadState = PrineTorApplication.getInstance().getSharesModel().getAutoUpload(device.userName, device.orionDeviceId, this);
            if(autoUploadState){
                currentUploadStatus = true;
            }
            check_device.setChecked(autoUploadState);

        }

        // When the only device is the demo one, or the device manager reports no own devices for
        // this server, all auto-upload controls are disabled.
        if( (deviceList.size() == 1 && hasDemo.get()) ||
              !PrineTorApplication.deviceManager.hasMyDevices(PrineTorApplication.serverAddress) ) {
            chkAutoUpload.setEnabled(false);
            chkWifiOnly.setEnabled(false);
            chkUploadNotification.setEnabled(false);
            chkUploadPhotoOnly.setEnabled(false);
            enableDevices(false, false);
        }
    }

    /**
     * Every click on a device box leads to the shared-folder selection screen for that device.
     * When the click leaves no box checked, auto upload is first switched off and all device boxes
     * are disabled.
     */
    private Preference.OnPreferenceClickListener mDeviceCheckedListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                boolean canChooseSharedFolder = false;

                for (WdCheckBoxMorePreference box : mDeviceChecks) {
                    if (box.isChecked()) {
                        canChooseSharedFolder = true;
                        break;
                    }
                }

                if (!canChooseSharedFolder) {
                    // no device left checked
                    chkAutoUpload.setChecked(false);
                    enableDevices(false, false);
                } else {

                    // At least one device is still selected, so the master box is made usable
                    // again before leaving.
                    chkAutoUpload.setEnabled(true);

                    //move next activity
                    launchSharesSelectionActivity(preference);
                    return false;
                }

            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }

            // Reached after the no-device-left branch, or after an exception in the block above;
            // either way the shares screen is still opened.
            try {
                //move next activity
                launchSharesSelectionActivity(preference);
            } catch (OrionException e) {
                Log.e(tag, e.getMessage(), e);
            }

            return false;
        }
    };

    /**
     * Returns false for a null or empty saved list; otherwise an exact id match against the ids
     * from the last save.
     */
    private boolean isDeviceSaved(String orionId) {
        if (null == checkedOrionDeviceIds || checkedOrionDeviceIds.length == 0) {
            return false;
        }

        for (String id : checkedOrionDeviceIds) {
            if (id.equals(orionId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Joins the ids of the checked boxes with commas and compares them with the saved set. For
     * example, with A checked and saved, B checked and new, and C unchecked but saved, the result
     * is "A,B": B gets fresh upload timestamps, and both B and C mark the selection as changed.
     */
    private void saveSelectDevices() {
        if (mDeviceChecks.isEmpty()) {
            return;
        }

        StringBuilder deviceIdStrings = new StringBuilder();
        boolean hasDeviceChanged = false;
        long currentTime = System.currentTimeMillis();

        for (int i = 0; i < mDeviceChecks.size(); i++) {
            WdCheckBoxMorePreference box = mDeviceChecks.get(i);
            String orionId = box.getKey();

            if (box.isChecked()) {
                if (deviceIdStrings.length() != 0) {
                    deviceIdStrings.append(',');
                }

                // A newly selected device gets both upload timestamps set to now.
                if (!isDeviceSaved(orionId)) {
                    Log.d(tag, "Has new Device be selected: " + getItemDevice(orionId).deviceName);
                    hasDeviceChanged = true;
                    preferences.setUploadTimeStamp(orionId, currentTime);
                    preferences.setUploadExistingTimeStamp(orionId, currentTime);
                }

                deviceIdStrings.append(orionId);
            } else {
                if (isDeviceSaved(orionId)) {
                    Log.d(tag, "Has original Device be removed: " + getItemDevice(orionId).deviceName);
                    hasDeviceChanged = true;
                }
            }
        }

        String value = deviceIdStrings.toString();
        // No checked device, or the master box off, stores null and forces the master box off, so
        // the flag saved below is false.
        if ((value.trim().length() == 0) || !chkAutoUpload.isChecked()) {
            value = null;
            chkAutoUpload.setChecked(false);
        }

        // A changed selection cancels notification 2 and lets the upload manager reload its
        // storage devices.
        if(hasDeviceChanged){
            canceNotication();
            if(PrineTorApplication.uploadCameraManager !=null){
                PrineTorApplication.uploadCameraManager.setStorageDevices();
            }
        }

        preferences.setSelectStorageDevice(value);
        // Keeps the in-memory list in step with what was just stored, so the next save compares
        // against it.
        checkedOrionDeviceIds = (value == null) ? null : value.split(",");

        // saveAutoUploadFlag returns false only when it has just turned auto upload off.
        if (saveAutoUploadFlag()) {
            saveExistUploadFlag(hasDeviceChanged);
        }

    }

    private void saveExistUploadFlag(boolean hasDeviceChanged) {
    }


    /**
     * Brings the device boxes up to date with the shares model, whose state may have changed while
     * another screen was open. The master box and the boxes' enabled state change only when the
     * overall on/off result differs from currentUploadStatus.
     */
    private void updateUploadStatusOnResume(){

        boolean newUploadStatus = false;

        for (int i = 0; i < mDeviceChecks.size(); i++) {
            WdCheckBoxMorePreference box = mDeviceChecks.get(i);
            // demo devices have no check box, so look the device up by key instead of by index
            String orionId = box.getKey();
            Device device = getItemDevice(orionId);
            boolean singleAutoUploadState = PrineTorApplication.getInstance().
                    getSharesModel().getAutoUpload(device.userName, device.orionDeviceId, this);
            box.setChecked(singleAutoUploadState);


            if(singleAutoUploadState){
                newUploadStatus = true;

                // Only devices with auto upload on get their folder summary refreshed; summaries
                // of unchecked boxes keep their old text.
                String location = PrineTorApplication.getInstance().getSharesModel().getSelectedSharedFolder(device.userName, device.deviceTypeId, this);
                if (TextUtils.isEmpty(location)) {
                    box.setSummary("");
                } else {
                    box.setSummary(getString(R.string.UploadTo) + ": " + location);
                }

            }
        }

        if(newUploadStatus!= currentUploadStatus){
            chkAutoUpload.setChecked(newUploadStatus);
            for (int i = 0; i < mDeviceChecks.size(); i++) {
                WdCheckBoxMorePreference box = mDeviceChecks.get(i);
                box.setEnabled(newUploadStatus);
            }

            currentUploadStatus = newUploadStatus;

        }

    }

    /**
     * Cancels notification id 2 through GlobalNotifyManager; both the selection save and the
     * turn-off path call it.
     */
    private void canceNotication() {
        GlobalNotifyManager.cancelNotification(this, 2);
     }

    /**
     * XOR with the stored flag detects a change. Turning auto upload off also clears the
     * existing-photo and auto-upload-photo settings, stamps the last-ask time, cancels the
     * notification, clears pending camera uploads and stops the media-store observer service.
     * Returns false only in that turn-off case.
     */
    private boolean saveAutoUploadFlag() {
        boolean checked = chkAutoUpload.isChecked();
        boolean changed = checked ^ preferences.isAutoUploadFlag();
        boolean closeLastAskArrow = false;

        if (changed) {
            preferences.setAutoUploadFlag(checked);
            if (!checked) {
                preferences.setUploadExistingPhotos(false);
                preferences.setLastAskUploadTime(System.currentTimeMillis());
                preferences.setAutoUploadPhotos(0);
                closeLastAskArrow = true;
                canceNotication();
                if (PrineTorApplication.uploadCameraManager != null) {
                    PrineTorApplication.uploadCameraManager.clearAllNotUploadCamera();
                }
                stopService(new Intent(GlobalConstant.ACTION_MEDIA_STORE_OBSERVER_STOP).setPackage(getPackageName()));
            }
        }

        return !closeLastAskArrow;
    }

    /**
     * saveSelectDevices already calls saveAutoUploadFlag, so the second call usually finds no
     * change. It only matters when there are no device boxes, because saveSelectDevices then
     * returns early.
     */
    private void updateSetting() {
        try {
            saveSelectDevices();
            saveAutoUploadFlag();

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Uses the device's own type, or asks the device manager for it; returns null when no device
     * has this id.
     */
    private DeviceType getItemDeviceType(String orionId) {
        DeviceType type = null;
        Device device = getItemDevice(orionId);
        if (null != device) {
            type = device.deviceType;
            if (null == type) {
                type = PrineTorApplication.deviceManager.getDeviceType(device);
            }
            Log.d(tag, "Save select devcies type: " + type);
        }
        return type;
    }

    /**
     * Linear search by orionDeviceId; returns null when the list is empty or nothing matches.
     */
    private Device getItemDevice(String orionId) {
        Device result = null;
        if (!deviceList.isEmpty()) {
            for (Device device : deviceList) {
                if (device.orionDeviceId.equals(orionId)) {
                    result = device;
                    break;
                }
            }
        }
        return result;
    }

    private void launchSharesSelectionActivity(Preference preference) throws OrionException {
        startActivity(SharesFolderActivity.getIntent(this,  preference.getKey()));
    }


    /**
     * Sets only the enabled state of every device box; their checked state is left unchanged.
     */
    private void enableDevices(boolean enable, boolean check) {
        if (mDeviceChecks.isEmpty()) {
            return;
        }

        for (WdCheckBoxMorePreference check_device : mDeviceChecks) {
            check_device.setEnabled(enable);
        }

    }

    @Override
    protected void onResume() {

        try {

            super.onResume();

            // Runs after super.onResume so the boxes reflect any auto-upload change made on the
            // shares screen.
            updateUploadStatusOnResume();

            // Records the value currently shown, so a rejected change later can restore it.
            oldCacheValue = cacheSizePre.getValue();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

    }

    /**
     * Listeners
     */
    private Preference.OnPreferenceChangeListener cacheSizePreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        // The new value is whole gigabytes. For "4", the bytes are 4294967296; if that exceeds the
        // free space reported by the cache manager, a no-space dialog is shown, the old value is
        // restored and the change is rejected. Otherwise the size is stored, the cache maximum is
        // raised or lowered, and both summaries are refreshed.
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue != null) {
                try {
                    long lfreeSpace = PrineTorApplication.cacheSizeManager.getFreeSpace();
                    // A non-numeric value throws here; the catch logs it and the method returns
                    // false, so the change is refused.
                    Long lNewCacheValue = new Long(newValue.toString());
                    long nNewCacheValue = lNewCacheValue * 1024 * 1024 * 1024;
                    if (nNewCacheValue > lfreeSpace) {
                        showNoSpace(getString(R.string.NoEnoughSpace));
                        cacheSizePre.setValue(oldCacheValue);
                        return false;
                    } else {
                        preferences.setCacheSize(newValue.toString());
                        PrineTorApplication.cacheSizeManager.changeMaxCacheSize(nNewCacheValue);
                        cacheSizePre.setSummary(newValue + " GB");
                        oldCacheValue = (String) newValue;

                        //update the CLEAR CACHE summary
                        updateClearCacheSummary();
                        return true;
                    }
                } catch (Exception e) {
                    Log.e(tag, "cacheSizePreferenceChange", e);
                }
            }
            return false;
        }

    };

    /**
     * Searches the value array from the end and shows the title at the same index. If nothing
     * matches, i ends at -1 and the array access throws, which setCacheList's catch logs.
     */
    private void initLabel(String cacheSize) {
        int i = cacheSizeArray.length - 1;
        for (; i >= 0; i--) {
            if (cacheSize.equals(cacheSizeArray[i]))
                break;
        }

        String cacheSizeTitle = cacheSizeTitleArray[i];
        cacheSizePre.setSummary(cacheSizeTitle);
    }

    private Preference.OnPreferenceClickListener clearEmailLinkClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                // The confirm dialog is built once and reused on later clicks; onDestroy dismisses
                // it.
                if (emailDialog == null) {
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            try {
                                clearAllEmailLinkedDevice();
                            } catch (Exception e) {
                                Log.e(tag, "clearEmailLinkDialog->ok", e);
                            }
                        }
                    };

                    emailDialog = new AlertDialog.Builder(SettingActivity.this)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage(R.string.wd2go_acct_unlink_warning)
                            .setPositiveButton(android.R.string.ok, okListener)
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();

                    // Replaces the generic alert title set on the builder.
                    emailDialog.setTitle(R.string.setting_wd2go_com_title);
                }

                emailDialog.show();
                return true;
            } catch (Exception e) {
                Log.e(tag, "clearEmailLinkClickListener", e);
            }

            return false;
        }
    };

    private Preference.OnPreferenceClickListener clearCacheOnClickListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {

            try {
                // With no cached data the click is consumed and no dialog appears; if the check
                // itself throws, the dialog is still shown.
                if (!PrineTorApplication.getInstance().hasCachedData()) {
                    return true;
                }
            } catch (Exception e) {
                Log.w(tag, e.getMessage(), e);
            }

            try {
                if (dialog == null) {
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            try {
                                clearCacheAndReset();
                            } catch (Exception e) {
                                Log.e(tag, "clearCacheDialog->ok", e);
                            }
                        }
                    };

                    dialog = new AlertDialog.Builder(SettingActivity.this)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage(clearCacheWarning)
                            .setPositiveButton(android.R.string.ok, okListener)
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();

                    dialog.setTitle(clearCacheText);
                }

                dialog.show();
                return true;
            } catch (Exception e) {
                Log.e(tag, "clearCacheOnClick", e);
            }

            return false;
        }
    };
    private Dialog emailDialog;
    private Dialog dialog;

    /**
     * updateSetting runs before super.onPause so the device selection and auto-upload flag are
     * stored whenever the screen is left; reload then re-reads the preferences.
     */
    protected void onPause() {
        try {
            updateSetting();

            preferences.reload();

            super.onPause();
        } catch (Exception e) {
            Log.e(tag, "onPause", e);
        }

    }

    protected void onDestroy() {
        try {
            // Dismissing both dialogs before the activity is destroyed keeps their windows from
            // outliving it.
            mDeviceChecks.clear();

            if (emailDialog != null) {
                emailDialog.dismiss();
            }

            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        super.onDestroy();
    }

    /**
     * Created with the no-argument constructor while the activity is being built, so it handles
     * messages on the main thread. The purge threads use it to return there before starting
     * PhotosDisplayActivity.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                if (msg.what == HANDLER_TO_PHOTOSDISPLAY) {
                    PrineTorApplication.getInstance().closeChromecastScan();
                    Intent in = new Intent(SettingActivity.this, PhotosDisplayActivity.class);
                    // CLEAR_TOP brings an existing PhotosDisplayActivity forward and closes
                    // activities above it; finish() closes this screen as well.
                    in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                    finish();
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
    };

    /**
     * Resets view and notification preferences and the current photo, stops both download managers
     * if present, and then starts the purge thread.
     */
    public void clearCacheAndReset() {
        preferences.setViewType(2);
        preferences.setNotifyUploadFolderFlag(true);
        WdFragmentManager.getInstance().resetCurrentPhotoWhenBack();
        if (PrineTorApplication.downloadIconManager != null) {
            PrineTorApplication.downloadIconManager.stop();
        }
        if (PrineTorApplication.downloadImageTaskManager != null) {
            PrineTorApplication.downloadImageTaskManager.stop();
        }

        checkAndPurgeCache();
    }

    /**
     * Stops both downloaders, then removes every device of the linked email account on a
     * background thread. It also clears the stored list before moving to the photos screen.
     */
    public void clearAllEmailLinkedDevice() {
        WdFragmentManager.getInstance().resetCurrentPhotoWhenBack();
        if (PrineTorApplication.downloadIconManager != null) {
            PrineTorApplication.downloadIconManager.stop();
        }
        if (PrineTorApplication.downloadImageTaskManager != null) {
            PrineTorApplication.downloadImageTaskManager.stop();
        }

        try {
            Runnable purgeAccountRun = new Runnable() {

                @Override
                public void run() {
                    try {
                        DeviceManager dm = PrineTorApplication.getInstance().getDeviceManager();
                        String[] orionId = preferences.getEmailAccountDevices();
                        // For each id the device manager still knows: drop its auto-upload
                        // setting, delete its database file if valid, delete it locally and close
                        // it.
                        if (orionId != null) {
                            for(String id : orionId){
                                Device device = dm.getDeviceByOrionDeviceId(id);
                                if(device != null){
                                    PrineTorApplication.getInstance().deleteAutoUpdateDevice(device);
                                    if(PrineTorApplication.miocrawlerDBManager.isValidDatabase(device)){
                                        PrineTorApplication.miocrawlerDBManager.removeDBFile(device);
                                    }
                                    dm.deleteDeviceOnLocal(device);
                                    dm.closeDevice(device);
                                }
                            }
                        }
                        preferences.setEmailAccountDevices(null);

                        // Sent inside the try, so an exception earlier in the loop skips the move
                        // to the photos screen.
                        handler.sendEmptyMessage(HANDLER_TO_PHOTOSDISPLAY);
                    } catch (Exception e) {
                        Log.w(tag, e.getMessage(), e);
                    }
                }
            };

            Thread purgeAccountThread = new Thread(purgeAccountRun);
            purgeAccountThread.start();
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }
    }


    /**
     * Purges the whole cache and closes every device on a background thread. The message is sent
     * outside the inner try, so the screen moves to the photos view even when the purge fails.
     */
    private void checkAndPurgeCache() {
        try {
            Runnable cachePurgeRun = new Runnable() {

                @Override
                public void run() {
                    try {
                        PrineTorApplication.cacheSizeManager.fullCachePurge();
                        PrineTorApplication.deviceManager.closeAllDevice();
                    } catch (Exception e) {
                        Log.w(tag, e.getMessage(), e);
                    }
                    handler.sendEmptyMessage(HANDLER_TO_PHOTOSDISPLAY);
                }
            };

            Thread cachePurgeThreads = new Thread(cachePurgeRun);
            cachePurgeThreads.start();
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }

    }

    /**
     * Builds four or more size options from a quarter of total storage, in whole GB, always
     * including 1 GB. With 32 GB total, oneUnit is 8.5, and the loop adds 1, 9, 17 and 26, which
     * are shown as "1 GB" to "26 GB".
     */
    private void setCacheList() {
        try {
            long totalSize = PrineTorApplication.getInstance().getTotalSDSize();
            if (totalSize > 0) {
                long gbSize = 1024 * 1024 * 1024;
                // The added 0.5 keeps every multiple at 1 or more after rounding, so the while
                // loop always grows the set and ends.
                float oneUnit = totalSize / 4.0f / (float) gbSize + 0.5f;
                int i = 1;

                // use the treeSet to guarantee the list is ascending
                TreeSet<Integer> data = new TreeSet<>();
                ArrayList<String> dataLabel = new ArrayList<>(4);
                ArrayList<String> dataValue = new ArrayList<>(4);
                // 1 is added on every pass, but the set keeps only one copy. On a 2 GB card
                // oneUnit is 1.0 and the result is 1, 2, 3 and 4.
                while (data.size() < 4) {
                    data.add(1);
                    int result = Math.round(oneUnit * (i++));
                    if (result > 0) {
                        data.add(result);
                    }
                }

                Iterator<Integer> it = data.iterator();
                while (it.hasNext()) {
                    Integer result = it.next();
                    dataLabel.add(result + " GB");
                    dataValue.add(result.toString());
                }

                String[] cacheLabelList = dataLabel.toArray(new String[dataLabel.size()]);
                String[] cacheValueList = dataValue.toArray(new String[dataLabel.size()]);
                cacheSizePre.setEntries(cacheLabelList);
                cacheSizePre.setEntryValues(cacheValueList);
                // A stored size that is not among the new entries is replaced by the first entry,
                // 1 GB.
                if ((cacheSizePre.getEntry() == null) || (cacheSizePre.findIndexOfValue(cacheSizePre.getValue()) == -1)) {
                    cacheSizePre.setDefaultValue(cacheValueList[0]);
                    cacheSizePre.setValueIndex(0);
                }
            } else {
                // With no usable storage size, the fixed resource arrays supply only the summary
                // text; the entries stay as loaded from XML.
                cacheSizeTitleArray = getResources().getStringArray(R.array.cache_list_preference);
                cacheSizeArray = getResources().getStringArray(R.array.cachevalues_list_preference);
                initLabel(cacheSizePre.getValue());
            }

        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    /**
     * The button listener does nothing, so pressing it only closes the alert.
     */
    private synchronized void showNoSpace(String strMsg) {
        try {
            DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            };
            Dialog alert = DialogUtils.makeAlertDialogWithSpecifyTitle(this, getString(R.string.AppName), strMsg, noListener);
            alert.show();
        } catch (Exception e) {
            Log.e(tag, "showErrorAndClose()", e);
        }

    }
}
