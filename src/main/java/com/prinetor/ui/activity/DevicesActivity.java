/*
 * Lists the stored devices and lets the user open one, log out of it, delete it, or upload gallery
 * or camera items to it. Tapping a row goes through the private onListItemClick. That method
 * either starts the login screen, hands the device to an OpenDeviceHelper, or, in demo mode, calls
 * onOpenDeviceSuccess directly. onOpenDeviceSuccess moves on to the folder or thumbnail screen
 * when the device database is valid, or runs firstSetup to fetch it on a WorkDistributor thread.
 * Worker code reaches the UI only by posting Messages whose arg1 picks a case in handler, which
 * drives the shared progressDialog. Setup runs are coordinated through isCancelButtonClicked,
 * setupDeviceSerialId and updatingDatabaseMark, and the static deviceType set by the context menu
 * decides how deleteDevice works.
 */
package com.prinetor.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.CacheDBManager;
import com.prinetor.core.DeviceSyncManager;
import com.prinetor.core.MemoryManager;
import com.prinetor.core.MionetServerException;
import com.prinetor.core.NetworkManager;
import com.prinetor.core.OrionServerAgent;
import com.prinetor.core.OrionServerException;
import com.prinetor.core.UploadFileManager;
import com.prinetor.model.Cache;
import com.prinetor.model.Camera;
import com.prinetor.model.DeviceCache;
import com.prinetor.model.FolderCache;
import com.prinetor.model.NasDevice;
import com.prinetor.pagerecord.CameraRecord;
import com.prinetor.ui.activity.base.AbstractListActivity;
import com.prinetor.ui.activity.helper.AddDeviceHelper;
import com.prinetor.ui.activity.helper.AppSimpleMenuHelper;
import com.prinetor.ui.activity.helper.OpenDeviceHelper;
import com.prinetor.ui.adapter.DevicesAdapter;
import com.prinetor.ui.adapter.FolderListAdapter;
import com.prinetor.ui.adapter.ThumbnailAdapter;
import com.prinetor.ui.widget.ListViewHelper;
import com.prinetor.ui.widget.ProgressDialog;
import com.prinetor.ui.widget.UploadProgress;
import com.prinetor.util.DialogUtils;
import com.prinetor.util.Log;
import com.prinetor.util.StopWatch;
import com.prinetor.util.StringUtils;
import com.prinetor.util.WorkDistributor;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class AbstractListActivity supplies the list view and adapter plumbing and declares
 * notifyNetworkConnectivity, which is overridden near the end.
 */
public class DevicesActivity extends AbstractListActivity {
    private static final String tag = "DevicesActivity";

    /**
     * Message codes travel in msg.arg1, not msg.what, and handler switches on arg1.
     */
    private static final int FIRST_SETUP_FAILED = 0;
    private static final int FIRST_SETUP_OK = 1;
    private static final int SHOW_MSG = 2;
    private static final int CANCEL_SETUP = 3;
    private static final int PROGRESS_UPDATE = 4;
    private static final int OPEN_DEVICE = 5;
    private static final int PASSWORD_INVLAID = 6;
    /**
     * REFRESH_DEVICE_LIST is public; its case redraws the rows and recomputes the padding rows.
     */
    public static final int REFRESH_DEVICE_LIST = 7;
    private static final int UPLOAD_SHOW = 8;

    public static final String INTENT_TYPE = "type";
    public static final String INTENT_TYPE_NO_DEVICES_ACCOUNT = "NO_DEVICES_ACCOUNT";

    /**
     * Request code for the camera launch; onActivityResult does not compare against it.
     */
    private static final int RESULT_CAMERA = 17125;

    public static final String ORION_DEVICE_NAME = "DeviceName";
    public static final String CAMERAPHOTOS = "cameraphotos";
    public static final String UPLOADSTATUS = "uploadStatus";

    /**
     * Context menu item ids; DELETE_DEVICE_ID and LOGOUT_ID are also passed to
     * showConfirmationDialog to choose the message and the action.
     */
    public static final int UPLOAD_DEVICE_ID = 2;
    public static final int LOGOUT_ID = 1;
    public static final int DELETE_DEVICE_ID = 0;
    public static final int TAKE_PHOTOS_VIDEOS_UPLOAD = 5;
    /**
     * Static, so it is shared by every instance. onCreateContextMenu sets it from the long-pressed
     * device's technolegyType, and the switch in deleteDevice reads it back.
     */
    public static int deviceType;

    /**
     * Percent points for the setup bar, whose max is 100. The PROGRESS_UPDATE case animates from
     * 15 toward 30, locks cancel at 30, and animates from 40 toward 85. firstSetupDevice posts 95
     * near the end; 31 to 39 are not referenced in this class.
     */
    public static final int PROGRESS_01 = 15; // 15%
    public static final int PROGRESS_01_1 = 30; // 30%
    public static final int PROGRESS_01_1_1 = 31; // 31%
    public static final int PROGRESS_01_1_2 = 32; // 32%
    public static final int PROGRESS_01_1_3 = 33;
    public static final int PROGRESS_01_1_4 = 34;
    public static final int PROGRESS_01_1_5 = 35;
    public static final int PROGRESS_01_1_6 = 36;
    public static final int PROGRESS_01_1_7 = 37;
    public static final int PROGRESS_01_1_8 = 38;
    public static final int PROGRESS_01_1_9 = 39;

    public static final int PROGRESS_02 = 40; // 40%
    public static final int PROGRESS_03 = 85; // 85%
    public static final int PROGRESS_04 = 95; // 95%

    /**
     * Written by the long-click listener, which is installed only outside demo mode, and read by
     * both context menu callbacks to find the row.
     */
    private int longSelectedPosition;

    private String deviceTitle;

    private Preferences preference = Preferences.getInstance();

    public DevicesAdapter adapter;

    /**
     * firstSetup's worker increments this before each run, and firstSetupDevice takes a snapshot
     * of it. A run only reports its outcome while the counter still equals its snapshot, so a run
     * overtaken by a newer one stays silent.
     */
    private AtomicInteger setupDeviceSerialId = new AtomicInteger(0);

    // user click the cancel button to interrupt the background job.
    public AtomicBoolean isCancelButtonClicked = new AtomicBoolean(false);

    private AddDeviceHelper addDeviceHelper = null;
    private OpenDeviceHelper openDeviceHelper = null;

    private boolean menuRet = false;

    public Dialog dialogErrorMsg = null;

    private AppSimpleMenuHelper menuHelper;
    private TextView title;
    private List<Camera> uploadCameras = null;
    private UploadProgress uploadProgressDialog;

    /**
     * firstSetupDevice creates a new flag set to true at the start of each run and clears it in
     * its finally block. firstSetup's worker also clears it when cancel was pressed.
     */
    public AtomicBoolean updatingDatabaseMark;

    private ProgressDialog progressDialog;

    private AlertDialog alert;

    /**
     * Created during activity construction on the main thread, so handleMessage runs on that
     * thread's looper. Worker threads post here instead of touching views. Any exception is logged
     * and swallowed, so one bad message cannot stop later ones.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.arg1) {
                    case UPLOAD_SHOW:
                        // uploadCameras comes from onActivityResult. The upload dialog appears
                        // only when UploadFileManager accepts the list.
                        if (UploadFileManager.getInstance().start(uploadCameras)) {
                            uploadProgressDialog.show();
                        }
                        break;
                }
                // Every other code needs a live progress dialog. After dismissProgressDialog
                // clears the field, late setup messages, including REFRESH_DEVICE_LIST, are
                // ignored.
                if (progressDialog != null) {
                    switch (msg.arg1) {
                        // The failure text comes in msg.obj. The bar drops to 0 and the alert is
                        // shown before the progress dialog closes.
                        case FIRST_SETUP_FAILED:
                            progressDialog.setProgressAndStopAuto(0);
                            showError((String) msg.obj);
                            dismissProgressDialog();
                            break;
                        // Success: the bar fills to 100, the dialog closes, and nextActivity opens
                        // the folder or thumbnail screen.
                        case FIRST_SETUP_OK:
                            progressDialog.setProgressAndStopAuto(100);
                            dismissProgressDialog();
                            nextActivity();
                            break;
                        case SHOW_MSG:
                            progressDialog.setMessage((String) msg.obj);
                            break;
                        case CANCEL_SETUP:
                            progressDialog.setProgressAndStopAuto(0);
                            dismissProgressDialog();
                            break;
                        // If the device is offline, the errorCode668 text is shown as a toast.
                        case OPEN_DEVICE:
                            NasDevice onlineDevice = (NasDevice) msg.obj;
                            progressDialog.autoProgressAndDismiss(5, 1000L);
                            dismissProgressDialog();
                            if (!onlineDevice.isOnline) {
                                Toast.makeText(DevicesActivity.this, R.string.errorCode668, 2000).show();
                            }
                            nextActivity();
                        // firstSetupDevice posts this for Mionet error 601. It closes the dialog
                        // and has CacheAgentManager signal the invalid password.
                        case PASSWORD_INVLAID:
                            dismissProgressDialog();
                            CacheAgentManager.getInstance().notifyPasswordInvaid(true, true);
                            break;
                        case PROGRESS_UPDATE:
                            // progress() puts the percent in arg2. For example, progress(15) sets
                            // the bar to 15 and then starts the automatic 15-to-30 range; after
                            // cancel it starts the descending 30-to-15 range instead.
                            int point = msg.arg2;
                            progressDialog.setProgressAndStopAuto(point);
                            if (point == PROGRESS_01) {
                                if (isCancelButtonClicked.get()) {
                                    progressDialog.showAutoPregressRangeDesc(PROGRESS_01_1, PROGRESS_01, 1,
                                                    1000L);
                                } else {
                                    progressDialog.showAutoPregressRange(PROGRESS_01, PROGRESS_01_1, 1,
                                                    1000L);
                                }
                            } else if (point == PROGRESS_01_1) {
                                // firstSetupDevice posts 30 just before updateDatabase starts, and
                                // from that point the dialog stays non-cancelable.
                                progressDialog.setCancelable(false);
                            } else if (point == PROGRESS_02) {
                                if (isCancelButtonClicked.get()) {
                                    progressDialog.showAutoPregressRangeDesc(PROGRESS_01_1, PROGRESS_01, 1,
                                                    1000L);
                                } else {
                                    progressDialog.showAutoPregressRange(PROGRESS_02, PROGRESS_03, 1,
                                                    1000L);
                                }
                            }
                            break;
                        case REFRESH_DEVICE_LIST:
                            adapter.notifyDataSetChanged();
                            setListViewCount();
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "handler", e);
            }
        }
    };

    private ListViewHelper listViewHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            CacheAgentManager.getInstance().cancelDownloadImageRequests();
            setContentView(R.layout.devices);
            listViewHelper = (ListViewHelper) findViewById(R.id.list_view_helper);
            menuHelper = new AppSimpleMenuHelper(this);
            title = (TextView) findViewById(R.id.title);
            title.setText(R.string.Devices);

            if (!preference.isDemoMode()) {
                // The context menu and position tracking are set up only outside demo mode, so
                // demo users cannot log out of or delete devices.
                registerForContextMenu(getListView());
                getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // Returning false leaves the long press unconsumed, so the registered
                            // context menu still opens and can read this position.
                            longSelectedPosition = position;
                        } catch (Exception e) {
                            Log.e(tag, "onCreate", e);
                        }
                        return false;
                    }
                });
            }

            // An intent extra "type" equal to NO_DEVICES_ACCOUNT forces the no-device dialog even
            // when the list has rows.
            boolean showErrorDialog = false;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String type = bundle.getString(INTENT_TYPE);
                if (INTENT_TYPE_NO_DEVICES_ACCOUNT.equals(type)) {
                    showErrorDialog = true;
                }
            }

            PrineTorApplication.getInstance().checkSDCardInBlockingMode();
            // The device list is loaded before the adapter is built and counted, so the empty
            // check below sees the stored devices.
            CacheAgentManager.getInstance().initDevicesList(false, true);
            adapter = new DevicesAdapter(this);
            setListAdapter(adapter);
            setListViewCount();

            // With no rows, or when the intent asks for it, the no-device dialog is shown and
            // logoutDevice removes the Mionet device and reloads the list.
            if (adapter.getCount() == 0 || showErrorDialog) {
                DialogUtils.showDeviceNoFoundDialog(this);
                logoutDevice(true);
            }
            
            // Registered in the application's activity list; onDestroy removes it again.
            PrineTorApplication.getInstance().activityList.add(this);
            
        } catch (Exception e) {
            Log.e(tag, "onCreate", e);
            try {
                if (preference.isDemoMode()) {
                    PrineTorApplication.toWelcomePage(this);
                }
            } catch (Exception ex) {
                Log.e(tag, "onCreate --> toWelcomePage for exception", e);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Looks up the row saved by the long-click listener. A null item restarts this screen and
        // clears MemoryManager. Otherwise it stores deviceType and deviceTitle. Type 0 gets a
        // single logout item, type 1 gets gallery upload, camera upload and delete items, and
        // other types or demo mode get no items.
        try {
            DeviceCache menuObj = (DeviceCache) (Object) adapter.getItem(longSelectedPosition);
            if (menuObj == null) {
                DevicesActivity.gobackDevices(this);
                MemoryManager.getInstance().clear();
            } else {
                deviceType = menuObj.device.technolegyType;
                deviceTitle = menuObj.getTitle();
                if (!preference.isDemoMode()) {
                    if (deviceType == 0) {
                        menu.setHeaderTitle(R.string.Mionet_device_edit_menu);
                        menu.add(0, LOGOUT_ID, 0, R.string.Logout_device);
                    } else if (deviceType == 1) {
                        menu.setHeaderTitle(R.string.Orion_device_edit_menu);
                        menu.add(0, UPLOAD_DEVICE_ID, 0, R.string.UploadFromGallery);
                        menu.add(0, TAKE_PHOTOS_VIDEOS_UPLOAD, 3, R.string.TakePhotosVideosUpload);
                        menu.add(0, DELETE_DEVICE_ID, 4, R.string.Delete_device);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "onCreateContextMenu", e);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            DeviceCache menuObj = (DeviceCache) (Object) adapter.getItem(longSelectedPosition);
            if (menuObj == null) {
                DevicesActivity.gobackDevices(this);
                MemoryManager.getInstance().clear();
            } else {
                final String deviceName = menuObj.getTitle();
                final int itemId = item.getItemId();
                switch (itemId) {
                    case DELETE_DEVICE_ID:
                        showConfirmationDialog(menuObj, item.getItemId());
                        break;
                    case LOGOUT_ID:
                        showConfirmationDialog(menuObj, item.getItemId());
                        break;
                    case UPLOAD_DEVICE_ID:
                        adapter.notifyDataSetChanged();
                        UploadFileManager.getInstance().currentDevice = menuObj.device;
                        // CLEAR_TOP with the device name as an extra; the gallery flow continues
                        // in CameraFolderListActivity.
                        final Intent intent = new Intent(this, CameraFolderListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle extras = new Bundle();
                        extras.putString(ORION_DEVICE_NAME, deviceName);
                        intent.putExtras(extras);
                        startActivity(intent);
                        break;
                    case TAKE_PHOTOS_VIDEOS_UPLOAD:
                        adapter.notifyDataSetChanged();
                        UploadFileManager.getInstance().currentDevice = menuObj.device;
                        // CameraRecord.getLatestAddDate runs before the camera starts.
                        // onActivityResult later collects the new items through
                        // CameraRecord.getCameraGridTakeData.
                        CameraRecord.getLatestAddDate(this);
                        Intent cameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                        startActivityForResult(cameraIntent, RESULT_CAMERA);
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(tag, "onContextItemSelected", e);
        }
        return false;
    }

    /**
     * Removes the Mionet device, reloads the list with the caller's thread flag, pushes the new
     * list into the adapter and recomputes the padding rows.
     */
    private void logoutDevice(boolean isUIThread) {
        CacheAgentManager.getInstance().deleteMionetDevice();
        CacheAgentManager.getInstance().initDevicesList(false, isUIThread);
        adapter.notifyDataChanged((List) CacheAgentManager.getInstance().getDevices());
        setListViewCount();
    }

    /**
     * Removes the local record by user name, server type and title first. It then branches on the
     * static deviceType from the last context menu, and always reloads the list at the end.
     */
    protected void deleteDevice(final DeviceCache deviceCache, boolean isUIThread) {
        CacheDBManager.getInstance().deleteDevice(deviceCache.device.userName, deviceCache.device.serverType,
                        deviceCache.getTitle());
        switch (deviceType) {
            case 1:
                // Type 1: removes the device user on the server in the background. Each attempt
                // tries the subdomain first. If that fails, Wi-Fi is among the network types and a
                // LAN address exists, it retries on the LAN address. Failed attempts wait 20 s
                // before the next one, with no wait after the last. Three failures therefore give
                // up after about 40 s of waiting, and an OrionServerException stops at once.
                Runnable deleteDeviceUserRunable = new Runnable() {
                    private static final int MAX_RETRY = 3;

                    @Override
                    public void run() {
                        for (int retryTime = 0; retryTime < MAX_RETRY; retryTime++) {
                            try {
                                boolean isSuccess = OrionServerAgent.getInstance().deleteDeviceUser(deviceCache.device,
                                                deviceCache.device.subdomain);
                                if (!isSuccess && NetworkManager.getNetworkTypes().contains(ConnectivityManager.TYPE_WIFI)
                                                && !StringUtils.isEmpty(deviceCache.device.lanAddress)) {
                                    isSuccess = OrionServerAgent.getInstance().deleteDeviceUser(deviceCache.device,
                                                    deviceCache.device.lanAddress);
                                }
                                if (!isSuccess) {
                                    if (retryTime + 1 < MAX_RETRY) {
                                        try {
                                            Thread.sleep(20 * 1000);
                                        } catch (InterruptedException e) {
                                            Log.w(tag, "deleteDevice --> deleteDeviceUserRunable", e);
                                        }
                                    }
                                } else {
                                    return;
                                }
                            } catch (OrionServerException e) {
                                Log.e(tag, "deleteDevice --> deleteDeviceUserThread", e);
                                return;
                            }
                        }

                    }
                };
                Thread deleteDeviceUserThread = new Thread(deleteDeviceUserRunable);
                deleteDeviceUserThread.setName("DevicesActivity--> delete device user thread");
                // A named, lowest-priority thread keeps the retries and sleeps off the main
                // thread.
                deleteDeviceUserThread.setPriority(Thread.MIN_PRIORITY);
                deleteDeviceUserThread.start();

                // The list is checked before it is reloaded below, so a size of 1 means the
                // deleted device was the last one, and the app goes to the welcome page.
                if (CacheAgentManager.getInstance().getDevices().size() == 1) {
                    PrineTorApplication.toWelcomePage(this);
                }
                break;
            case 0:
                // Type 0: deletes the cached file. When no Mionet devices remain for the stored
                // user and server type, it clears demo mode, user name and password.
                deviceCache.getFile().delete();
                Preferences preferences = Preferences.getInstance();
                String userNameMionet = preferences.getUsername();
                int mionetServerType = preferences.getPhotoServerType();
                List<NasDevice> mionetDevices = CacheDBManager.getInstance().findDevices(userNameMionet,
                                mionetServerType);
                if (mionetDevices == null || mionetDevices.isEmpty()) {
                    preferences.setDemoMode(false);
                    preferences.setUsername(null);
                    preferences.setPassword(null);
                }
                break;
        }
        CacheAgentManager.getInstance().initDevicesList(false, isUIThread);
        adapter.notifyDataChanged((List) CacheAgentManager.getInstance().getDevices());
        setListViewCount();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // The superclass handles the click first, then the private overload picks the row.
            super.onListItemClick(l, v, position, id);
            onListItemClick(position);
        } catch (Exception e) {
            Log.e(tag, "onBackPressed()", e);
        }
    }

    /**
     * Records network status and the current device, then acts on what. 0 opens the device and 1
     * posts UPLOAD_SHOW so the upload starts on the main thread.
     */
    public void onOpenDeviceSuccess(NasDevice device, int what) {
        CacheAgentManager.getInstance().refreshNetworkStatus();
        CacheAgentManager.getInstance().setCurrentDevice(device);
        switch (what) {
            case 0:
                try {
                    // A valid database, or no network at all, goes straight to the next screen.
                    // Otherwise a first setup starts, but only when no progress dialog is up, so a
                    // second tap cannot start a parallel setup.
                    if (device.getDeviceDatabase().isValid()) {
                        nextActivity();
                    } else {
                        if (!NetworkManager.isNetworkOk()) {
                            nextActivity();
                        } else {
                            if (progressDialog == null) {
                                firstSetup(device);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(tag, "onListItemClick", e);
                }
                break;
            case 1:
                Message msg = new Message();
                msg.arg1 = UPLOAD_SHOW;
                handler.sendMessage(msg);
                break;
        }
    }

    private void firstSetup(final NasDevice device) {
        // A null device is logged and ignored.
        if (device == null) {
            Log.e(tag, "firstSetup:  device = NULL !");
            return;
        }
        Log.i(tag, "firstSetup:" + device.deviceName);

        Runnable work = new Runnable() {
            // Runs on a WorkDistributor thread. It stops early with a failure message when the
            // network check fails. It runs firstSetupDevice synchronously, and afterwards, if
            // cancel was pressed, resets the cancel flag and the update mark and posts
            // CANCEL_SETUP in place of the result.
            public void run() {
                try {
                    Log.d(tag, "=== will setup device [" + device.deviceName + "] at first time.");
                    setupDeviceSerialId.incrementAndGet();
                    StopWatch stopWatchFisetDBSetup = null;
                    // Timing is only measured when StopWatch.appStopWatch is "true".
                    if ("true".equals(StopWatch.appStopWatch)) {
                        stopWatchFisetDBSetup = new StopWatch("First_DB_setup");
                        stopWatchFisetDBSetup.begin();
                    }
                    if (!CacheAgentManager.getInstance().refreshNetworkStatus()) {
                        Message msg = new Message();
                        msg.obj = getString(R.string.UnableToConnectToInternet);
                        msg.arg1 = FIRST_SETUP_FAILED;
                        handler.sendMessage(msg);
                        return;
                    }
                    firstSetupDevice(device, false);
                    if (stopWatchFisetDBSetup != null) {
                        stopWatchFisetDBSetup.end(device.deviceName);
                    }
                    if (isCancelButtonClicked.get()) {
                        isCancelButtonClicked.set(false);
                        if (updatingDatabaseMark != null) {
                            updatingDatabaseMark.set(false);
                        }
                        Message msg = new Message();
                        msg.arg1 = CANCEL_SETUP;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Log.e(tag, "firstSetup", e);
                    try {
                        Message msg = new Message();
                        msg.arg1 = FIRST_SETUP_FAILED;
                        handler.sendMessage(msg);
                    } catch (Exception ex) {
                        Log.w(tag, "FIRST_SETUP_FAILED", ex);
                    }
                }
            }
        };

        // The dialog must exist before the work is queued, because firstSetupDevice does nothing
        // while progressDialog is null.
        showProgressDialog(getString(R.string.Downloading_Catalog));
        WorkDistributor.getSingleton().doWork(work);

    }


    /**
     * Clearing the field makes handler ignore late setup messages and lets onOpenDeviceSuccess
     * start a new setup. Callers in handler check for null first. It is synchronized with
     * showProgressDialog.
     */
    private synchronized void dismissProgressDialog() {
        progressDialog.dismiss();
        progressDialog = null;
    }

    private void showConfirmationDialog(final DeviceCache deviceCache, final int itemId) {
        // OK runs the delete or logout on the UI thread. If no rows are left afterwards, the app
        // returns to the welcome screen.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    if (itemId == DELETE_DEVICE_ID) {
                        deleteDevice(deviceCache, true);
                    } else if (itemId == LOGOUT_ID) {
                        logoutDevice(true);
                    }

                    if (adapter.getCount() == 0) {
                        WelcomeActivity.goBackWelcome(DevicesActivity.this);
                    }
                } catch (Exception ex) {
                    Log.w(tag, "showConfirmation->ok", ex);
                }
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    Log.w(tag, "showConfirmation->cancel", ex);
                }
            }
        };
        String warnMsg = null;
        Resources res = PrineTorApplication.getInstance().getResources();
        // The message follows itemId; any id other than delete or logout gets no message and no
        // dialog.
        if (itemId == DELETE_DEVICE_ID) {
            warnMsg = res.getString(R.string.Confirm_Delete_device);
        } else if (itemId == LOGOUT_ID) {
            warnMsg = res.getString(R.string.Confirm_Logout_device);
        }
        if (warnMsg != null) {
            Dialog dialog = DialogUtils.makeConfirmDialog(DevicesActivity.this, warnMsg, okListener,
                            cancelListener);
            dialog.show();
        }
    }

    /**
     * Builds the dialog only once and reuses it while the field is set. Max 100 makes every point
     * a percent.
     */
    private synchronized void showProgressDialog(String message) {
        if (progressDialog == null) {
            DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    try {
                        // Cancel does not stop the work directly. It sets the flag, which the
                        // setup worker and the PROGRESS_UPDATE case read, and compareAndSet makes
                        // repeated presses harmless. The button is then disabled.
                        isCancelButtonClicked.compareAndSet(false, true);
                        if (progressDialog != null) {
                            Button btn = progressDialog.getButton(Dialog.BUTTON_NEGATIVE);
                            if (btn != null) {
                                btn.setEnabled(false);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(tag, "showProgress->cancel", ex);
                    }
                }
            };

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setActivity(this);
            progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), cancelClickListener);
            progressDialog.setProgressStyle(1);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
        }
        progressDialog.show();
    }
    
    /**
     * Posts SHOW_MSG so the text changes on the main thread, even when called from the setup
     * worker.
     */
    private void showProgressMessage(String message) {
        Message msg = new Message();
        msg.arg1 = SHOW_MSG;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    /**
     * View type 3 goes to ThumbnailsActivity, and any other type goes to FolderListActivity. The
     * matching adapter preloads the root folder only when that folder has a named photo file.
     * Before the screen starts, justUpdateDB is reset to 0 and the freshness download is
     * scheduled.
     */
    private void nextActivity() {
        int viewType = CacheAgentManager.getInstance().getViewType();

        FolderCache folderCache = CacheAgentManager.getInstance().getCurrentRootFolder();
        Intent intent;
        if (3 == viewType) {
            if (!parentIsNull(folderCache)) {
                ThumbnailAdapter.preloadData(folderCache, viewType);
            }
            intent = new Intent(this, ThumbnailsActivity.class);
        } else {
            if (!parentIsNull(folderCache)) {
                FolderListAdapter.preloadData(folderCache, viewType);
            }
            intent = new Intent(this, FolderListActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        DeviceSyncManager.getInstance().setJustUpdateDB(0);
        DeviceSyncManager.getInstance().scheduleNASFreshnessDBDownloading();
        startActivity(intent);
    }

    /**
     * Public and only posts a PROGRESS_UPDATE message with the percent in arg2, so worker threads
     * can call it.
     */
    public void progress(int point) {
        Message progressMsg = new Message();
        progressMsg.arg1 = PROGRESS_UPDATE;
        progressMsg.arg2 = point;
        handler.sendMessage(progressMsg);

    }

    /**
     * Runs on the setup worker and does nothing without a progress dialog. It snapshots the serial
     * id and creates a new update mark. It shows 15%, then lets checkDeviceDatabase return error
     * text, where null means no error; any error text fails the setup at once.
     */
    private void firstSetupDevice(NasDevice device, boolean isUIThread) {
        if (progressDialog != null) {
            DeviceSyncManager.getInstance().updateDbStop = false;

            int serialId = setupDeviceSerialId.get();

            Message msg = new Message();
            CacheAgentManager agentManager = CacheAgentManager.getInstance();
            updatingDatabaseMark = new AtomicBoolean(true);

            try {
                showProgressMessage(getString(R.string.Downloading_Catalog));
                progress(PROGRESS_01);

                String errMsg = agentManager.checkDeviceDatabase(device, isUIThread);
                if (errMsg != null) {
                    msg.obj = errMsg;
                    msg.arg1 = FIRST_SETUP_FAILED;
                    handler.sendMessage(msg);
                    return;
                }
                // Downloads only while the mark is still set, the device is online and no newer
                // run has started. A valid database skips the download. Otherwise the bar jumps to
                // 95.
                if (updatingDatabaseMark != null && updatingDatabaseMark.get() && device.isOnline && serialId == setupDeviceSerialId.get()) {
                    if (!device.getDeviceDatabase().isValid()) {
                        progress(PROGRESS_01_1);
                        agentManager.updateDatabase(device, this);
                    }
                } else {
                    progress(PROGRESS_04);
                }
                // The result depends only on whether the database is valid afterwards: OK if
                // valid, otherwise a failure with the errorCode668 text. A superseded run leaves
                // msg unset.
                if (serialId == setupDeviceSerialId.get()) {
                    if (device.getDeviceDatabase().isValid()) {
                        msg.arg1 = FIRST_SETUP_OK;
                    } else {
                        msg.obj = getString(R.string.errorCode668);
                        msg.arg1 = FIRST_SETUP_FAILED;
                    }
                }
            } catch (MionetServerException e) {
                Log.e(tag, e.getMessage(), e);
                if (serialId == setupDeviceSerialId.get()) {
                    int errorCode = e.getErrorCode();
                    // 601 posts PASSWORD_INVLAID at once. 668 and 606 get their own texts plus the
                    // code. Any other code above 600 gets the login failure text, for example 603
                    // becomes the LoginAuthenticateFailed text plus " (603)". Codes of 600 or
                    // below get the plain connection text with no code.
                    if (errorCode == 601) {
                        msg.arg1 = PASSWORD_INVLAID;
                        handler.sendMessage(msg);
                        return;
                    }
                    String obj;
                    if (errorCode == 668) {
                        obj = getString(R.string.errorCode668) + " (" + 668 + ")";
                    } else if (errorCode == 606) {
                        obj = getString(R.string.ErrorProcessingPhotoDatabase) + " (" + 606 + ")";
                    } else if (errorCode > 600) {
                        obj = getString(R.string.LoginAuthenticateFailed)
                                        + " (" + errorCode + ")";
                    } else {
                        obj = getString(R.string.Unable_to_connect_to_server);
                    }
                    msg.obj = obj;
                    msg.arg1 = FIRST_SETUP_FAILED;
                }
            } catch (OrionServerException e) {
                Log.e(tag, "firstSetupDevice --> " + e.getErrorMessage(), e);
                if (serialId == setupDeviceSerialId.get()) {
                    // The Orion error code string is appended after a space only when present.
                    String errorCodeString = e.getErrorCodeString();
                    msg.obj = getString(R.string.Unable_to_connect_to_orion_device)
                                    + (errorCodeString == null ? "" : " " + errorCodeString);
                    msg.arg1 = FIRST_SETUP_FAILED;
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
                if (serialId == setupDeviceSerialId.get()) {
                    msg.obj = getString(R.string.Unable_to_connect_to_server);
                    msg.arg1 = FIRST_SETUP_FAILED;
                }
            } finally {
                // The mark is always cleared here, whether the run succeeded or failed.
                if (updatingDatabaseMark != null) {
                    updatingDatabaseMark.set(false);
                }
            }

            // Only the current run reports. It moves the bar to 95, then posts the prepared result
            // unless cancel was pressed; in that case the firstSetup worker posts CANCEL_SETUP
            // instead.
            if (serialId == setupDeviceSerialId.get()) {
                if (progressDialog != null) {
                    progress(PROGRESS_04);
                }

                if (!isCancelButtonClicked.get()) {
                    handler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns false when the helper throws, so no options menu is shown.
        boolean ret = false;
        try {
            ret = menuHelper.onCreateOptionsMenu(menu);
        } catch (Exception e) {
            Log.e(tag, "onCreateOptionsMenu", e);
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // menuRet is reset before each selection, so a failing helper call reports the item as
            // not handled.
            menuRet = false;
            memuOption(item);
        } catch (Exception e) {
            Log.e(tag, "onOptionsItemSelected", e);
        }
        return menuRet;
    }

    @Override
    public void onBackPressed() {
        try {
            // Back goes to the welcome page instead of the default back action.
            PrineTorApplication.toWelcomePage(this);
        } catch (Exception e) {
            Log.e(tag, "onBackPressed()", e);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Exception e) {
            Log.e(tag, "onPause", e);
        }
    }

    /**
     * A single alert is reused; later errors only replace its message.
     */
    private synchronized void showError(String text) {
        if (alert == null) {
            alert = (AlertDialog) DialogUtils.makeAlertDialog(this, text, null);
        } else {
            alert.setMessage(text);
        }
        alert.show();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false suppresses the search key on this screen.
        return false;
    }

    /**
     * Static entry point for another activity. It opens this screen with CLEAR_TOP and a slide-in
     * animation, then finishes the calling activity. This class also calls it on itself when a row
     * lookup returns null.
     */
    public static void gobackDevices(Activity activity) {
        Intent intent = new Intent(activity, DevicesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        activity.finish();
    }

    public void goAddDevice() {
        // A new helper is made on each call, and its progress thread is named for logs.
        addDeviceHelper = new AddDeviceHelper(this);
        addDeviceHelper.startProgressThread("DevicesActivity --> get device type list ");
    }

    /**
     * True when the folder, its photo file or that file's name is null; nextActivity then skips
     * preloading.
     */
    private boolean parentIsNull(Cache parent) {
        if (parent == null || parent.photoFile == null || parent.photoFile.getName() == null) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        try {
            // Adapter data is cleared and the activity leaves the application's list before
            // super.onDestroy.
            if (adapter != null) {
                adapter.clearData();
            }
            PrineTorApplication.getInstance().activityList.remove(this);
            super.onDestroy();
        } catch (Exception e) {
            Log.e(tag, "onDestroy", e);
        }
    }

    /**
     * Pads the list to 8 visible rows with helper rows. For example, 3 devices give 8 - 3 = 5
     * helper rows, and 10 devices give -2, which is clamped to 0.
     */
    private void setListViewCount() {
        int listHelperCount = 0;
        int max_count = 8;
        listHelperCount = max_count - adapter.getCount();
        if (listHelperCount < 0) {
            listHelperCount = 0;
        }

        listViewHelper.setItemCount(listHelperCount);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Internet access is only ever set to true here, never false. Pending image downloads are
        // then cancelled, the detection thread starts, and the freshness download is scheduled.
        if (NetworkManager.isNetworkOk()) {
            CacheAgentManager.getInstance().setInternetAccessable(true);
        }
        CacheAgentManager.getInstance().cancelDownloadImageRequests();
        CacheAgentManager.getInstance().startDetectionThread();
        DeviceSyncManager.getInstance().scheduleNASFreshnessDBDownloading();
    }

    @Override
    public void notifyNetworkConnectivity() {
        Log.d(tag, "adapter notify DataSet Changed for getting network conectivity notify!");
        // The adapter is null until onCreate creates it, so the notification is ignored before
        // that.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onUserLeaveHint() {
    }

    private void onListItemClick(int selectedPosition) {
        try {
            // A null row restarts this screen and clears MemoryManager. A row with a null device
            // does nothing.
            DeviceCache cache = (DeviceCache) (Object) adapter.getItem(selectedPosition);
            if (cache == null) {
                Log.d(tag, "selected device =====> null");
                DevicesActivity.gobackDevices(this);
                MemoryManager.getInstance().clear();
            } else {
                Log.d(tag, "selected device =====>" + cache.getTitle());
                NasDevice nasDevice = cache.device;
                if (nasDevice != null) {
                    // A type 0 device that needs manual Mionet login opens LoginActivity with the
                    // help link and validate "true" instead of opening the device.
                    if (nasDevice.technolegyType == 0
                                    && (CacheAgentManager.getInstance().needManualLoginMionet())) {
                        final Intent intent = new Intent();
                        intent.putExtra("url_help", nasDevice.helpLink);
                        intent.putExtra("validate", "true");
                        intent.setClass(this, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        if (!preference.isDemoMode()) {
                            boolean isAccountChanged = CacheAgentManager.getInstance().isUserAccountChanged(nasDevice);
                            if (NetworkManager.isNetworkOk()) {
                                CacheAgentManager.getInstance().setInternetAccessable(true);
                            }
                            // Any earlier open attempt is interrupted first, so only the newest
                            // OpenDeviceHelper runs. Mode 0 means open rather than upload.
                            if (openDeviceHelper != null) {
                                openDeviceHelper.interruptProgress();
                            }
                            openDeviceHelper = new OpenDeviceHelper(this, nasDevice, isAccountChanged, 0);
                            openDeviceHelper.startProgressThread("DevicesActivity --> open device " + nasDevice);

                        } else {
                            // Demo mode skips the helper and goes straight to onOpenDeviceSuccess
                            // in open mode.
                            CacheAgentManager.getInstance().setCurrentDevice(nasDevice);
                            onOpenDeviceSuccess(nasDevice, 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "onListItemClick", e);
        }
    }

    private void memuOption(MenuItem item) {
        try {
            // Stores the helper's answer for onOptionsItemSelected to return; an exception leaves
            // it false.
            menuRet = menuHelper.onOptionsItemSelected(item);
        } catch (Exception e) {
            Log.e(tag, "memuOption", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Request and result codes are not checked. The items taken are uploaded to the
            // long-pressed device once it is opened (onOpenDeviceSuccess with what 1).
            List<Camera> photos = CameraRecord.getCameraGridTakeData(this);
            // Only a non-empty result is used. Every item is marked selected, kept in
            // uploadCameras for the UPLOAD_SHOW case, and passed to UploadFileManager together
            // with this activity and the current openDeviceHelper to build the upload dialog.
            if (photos != null && photos.size() > 0) {
                for (Camera photo : photos) {
                    photo.setSeleted(true);
                }
                uploadCameras = photos;
                UploadFileManager.getInstance().setActivity(this);
                uploadProgressDialog = UploadFileManager.getInstance().uploadDialog(uploadCameras, openDeviceHelper);
            }
        } catch (Exception e) {
            Log.e(tag, "take photos and videos for upload", e);
        }
    }

}
