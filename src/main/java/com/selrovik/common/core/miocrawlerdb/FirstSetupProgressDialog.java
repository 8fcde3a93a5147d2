/*
 * Runs a device's first-time database setup on a worker thread while a progress dialog reports its
 * stages. firstSetup builds the dialog, then starts a thread that checks the network and calls
 * firstSetupDevice, which validates the cached database and downloads it when needed. The worker
 * never touches the dialog's progress directly: it posts Messages whose arg1 selects an action,
 * and the handler applies them on the looper thread it was created on, then tells the listener.
 * Cancellation is shared through isCancelButtonClicked and thread interruption, and every stage
 * checks them.
 */
package com.selrovik.common.core.miocrawlerdb;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.selrovik.common.R;
import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.MioDBAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.device.DeviceException;
import com.selrovik.common.core.device.DeviceManager;
import com.selrovik.common.core.download.CacheDirManager;
import com.selrovik.common.core.notify.GlobalNotifyManager;
import com.selrovik.common.core.widget.ProgressDialog;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StopWatch;

import java.util.concurrent.atomic.AtomicBoolean;

public class FirstSetupProgressDialog implements MioDBAgent.OnDBDownloadListenter, DownloadMiocrawlerDatabase.OnDBUpdateProgressListener {
    protected static final String tag = "FirstSetupMiocrawlerDatabase";
    /**
     * Action codes carried in Message.arg1; the handler switches on them.
     */
    private static final int FIRST_SETUP_OK = 1;
    private static final int FIRST_SETUP_FAILED = 0;
    private static final int SHOW_MSG = 2;
    private static final int CANCEL_SETUP = 3;
    private static final int PROGRESS_UPDATE = 4;
    private static final int OPEN_DEVICE = 5;
    private final Activity activity;
    private final Device device;
    private final DeviceManager deviceManager;
    private final MiocrawlerDBManager miocrawlerDBManager;
    public ProgressDialog progressDialog = null;
    /**
     * Progress percentages for the setup stages. A full run goes 15, then 30 if a download is
     * needed, 40, 85, 90, 95 and finally 100.
     */
    public static final int PROGRESS_01 = 15;
    public static final int PROGRESS_01_1 = 30;
    public static final int PROGRESS_02 = 40;
    public static final int PROGRESS_03 = 85;
    public static final int PROGRESS_04 = 90;
    public static final int PROGRESS_05 = 95;
    private final OnDownloadMiocrawlerDbListener listener;
    /**
     * Set by the cancel listener and the back key and read by the worker, the handler and the
     * download code, so it is atomic across threads.
     */
    private final AtomicBoolean isCancelButtonClicked = new AtomicBoolean(false);
    /**
     * Kept so the cancel listener and back key can check or interrupt the worker.
     */
    private Thread databaseSetupThread = null;
    private CacheDirManager cacheDirManager;
    private DisplayTextInterface displayTextInterface;
    private GlobalNotifyManager globalNotifyManager;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * messages posted from the worker are applied on that thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Once dismissProgressDialog has nulled the dialog, any later message is ignored.
                if (progressDialog != null) {
                    switch (msg.arg1) {
                        // Success fills the bar, closes the dialog and only then reports
                        // onFinished.
                        case FIRST_SETUP_OK:
                            progressDialog.setProgressAndStopAuto(100);
                            dismissProgressDialog();
                            if (listener != null) {
                                listener.onFinished();
                            }
                            break;
                        case FIRST_SETUP_FAILED:
                            progressDialog.setProgressAndStopAuto(0);
                            final String firstSetupFailedTitle;
                            if (displayTextInterface != null) {
                                firstSetupFailedTitle = displayTextInterface.getFirstSetupFailedTitle();
                            } else {
                                firstSetupFailedTitle = "First Setup Fail";
                            }
                            final String firstSetupFailedOkBtnText;
                            if (displayTextInterface != null) {
                                firstSetupFailedOkBtnText = displayTextInterface.getFirstSetupFailedOkBtnText();
                            } else {
                                firstSetupFailedOkBtnText = "Ok";
                            }
                            // Every shown sender of FIRST_SETUP_FAILED sets obj to this holder; a
                            // different obj would fail the cast and only be logged by the catch
                            // below.
                            MessageHandlerMultipleContent setupFailedMsg = (MessageHandlerMultipleContent) msg.obj;
                            String failedMsg = setupFailedMsg.message;
                            // A 401 is handed to the global notifier instead of an info dialog,
                            // and the listener gets a fixed text in place of the server message.
                            if (msg.arg2 == 401 && device != null && globalNotifyManager != null) {
                                globalNotifyManager.showOrion401Message(device, failedMsg);
                                failedMsg = "User account has been removed.(401)";
                            } else {
                                DialogUtils.info(activity, firstSetupFailedTitle, failedMsg, firstSetupFailedOkBtnText, null);
                            }
                            dismissProgressDialog();
                            if (listener != null) {
                                listener.onFailed(failedMsg, setupFailedMsg.additionalMessage);
                            }
                            break;
                        case SHOW_MSG:
                            showProgressDialog((String) msg.obj);
                            break;
                        case CANCEL_SETUP:
                            progressDialog.setProgressAndStopAuto(0);
                            dismissProgressDialog();
                            break;
                        case PROGRESS_UPDATE:
                            // arg2 holds the percentage. Reaching 15 starts an automatic climb
                            // toward 30 and reaching 40 one toward 85; once cancel is clicked,
                            // either point instead runs the range back down from 30 to 15.
                            int progress = msg.arg2;
                            progressDialog.setProgressAndStopAuto(progress);
                            if (progress == PROGRESS_01) {
                                if (isCancelButtonClicked.get()) {
                                    progressDialog.showAutoPregressRangeDesc(PROGRESS_01_1, PROGRESS_01, 1, 1000);
                                } else {
                                    progressDialog.showAutoPregressRange(PROGRESS_01, PROGRESS_01_1, 1, 1000);
                                }
                            } else if (progress == PROGRESS_02) {
                                if (isCancelButtonClicked.get()) {
                                    progressDialog.showAutoPregressRangeDesc(PROGRESS_01_1, PROGRESS_01, 1, 1000);
                                } else {
                                    progressDialog.showAutoPregressRange(PROGRESS_02, PROGRESS_03, 1, 1000);
                                }
                            }
                            break;
                        case OPEN_DEVICE:
                            // obj must be a Boolean here; false shows a toast with the description
                            // for code 1000 before onFinished is still called.
                            Boolean isDeviceOnline = (Boolean) msg.obj;
                            progressDialog.autoProgressAndDismiss(5, 1000);
                            dismissProgressDialog();
                            if (!isDeviceOnline) {
                                Toast.makeText(activity, DeviceException.getDescription(1000, DeviceException.defaultMsgMap), 2000).show();
                            }
                            if (listener != null) {
                                listener.onFinished();
                            }
                            break;
                    }//end switch
                }
            } catch (Exception e) {
                Log.e(tag, "handler", e);
            }
        }
    };

    public FirstSetupProgressDialog(Activity activity, OnDownloadMiocrawlerDbListener listener,
                                    Device device, MiocrawlerDBManager miocrawlerDBManager,
                                    CacheDirManager cacheDirManager, DeviceManager deviceManager,
                                    DisplayTextInterface displayTextInterface, GlobalNotifyManager globalNotifyManager) {
        super();
        this.activity = activity;
        this.listener = listener;
        this.device = device;
        this.deviceManager = deviceManager;
        this.cacheDirManager = cacheDirManager;
        this.miocrawlerDBManager = miocrawlerDBManager;
        this.displayTextInterface = displayTextInterface;
        this.globalNotifyManager = globalNotifyManager;
    }

    /**
     * Nulling the field makes the handler drop later messages and makes firstSetupDevice exit
     * early, so callers must not use the dialog after this.
     */
    private void dismissProgressDialog() {
        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Does nothing but log when no device is set. The dialog is created on the calling thread
     * before the worker starts, so firstSetupDevice finds it non-null.
     */
    public void firstSetup() {
        if (device == null) {
            Log.e(tag, "firstSetup:  device = NULL !");
            return;
        }
        // Clears any cancel left from an earlier run of the same instance.
        isCancelButtonClicked.set(false);
        Log.i(tag, "firstSetup:" + device.deviceName);
        final Runnable work = new Runnable() {
            @Override
            public void run() {
                StopWatch fisetDBSetup = null;
                try {
                    Log.d(tag, "=== will setup device [" + device.deviceName + "] at first time.");
                    // Each interruption check posts CANCEL_SETUP so the handler resets and closes
                    // the dialog before the worker exits.
                    if (Thread.currentThread().isInterrupted()) {
                        cancelSetupMessage();
                        return;
                    }

                    // Timing is only recorded when the StopWatch switch holds exactly "true".
                    if ("true".equals(StopWatch.appStopWatch)) {
                        fisetDBSetup = new StopWatch("First_DB_setup");
                        fisetDBSetup.begin();
                    }

                    // Without a network, setup fails at once with the description for code 900 and
                    // the network status as the extra detail for the listener.
                    if (!NetworkDetect.isNetworkOk(activity)) {
                        Message msg = handler.obtainMessage();
                        msg.obj = new MessageHandlerMultipleContent(DeviceException.getDescription(900, DeviceException.defaultMsgMap), String.valueOf(NetworkDetect.getNetworkStatus(activity)));
                        msg.arg1 = FIRST_SETUP_FAILED;
                        handler.sendMessage(msg);
                        return;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        cancelSetupMessage();
                        return;
                    }
                    firstSetupDevice(device, false);
                    // The device type is only saved when setup left it non-null.
                    if (device.deviceType != null) {
                        deviceManager.updateDeviceType(device.deviceType);
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        cancelSetupMessage();
                        return;
                    }
                    if (fisetDBSetup != null) {
                        fisetDBSetup.end(device.deviceName);
                    }
                    // firstSetupDevice drops its result when cancel was clicked, so the cancel
                    // message is posted here instead.
                    if (isCancelButtonClicked.get()) {
                        cancelSetupMessage();
                        return;
                    }

                } catch (Exception e) {
                    Log.e(tag, "firstSetup", e);
                    try {
                        Message message = new Message();
                        message.arg1 = FIRST_SETUP_FAILED;
                        message.obj = new MessageHandlerMultipleContent(getFirstSetupFailedMsg(), "firstSetup() " + e.getMessage());
                        handler.sendMessage(message);
                    } catch (Exception e2) {
                        Log.w(tag, "FIRST_SETUP_FAILED", e2);
                    }
                } finally {
                    if (fisetDBSetup != null) {
                        fisetDBSetup.end(device.deviceName);
                    }
                    // The field is read once into a local because the handler thread may null it
                    // between the check and the calls.
                    final ProgressDialog dialog = progressDialog;
                    if (dialog != null) {
                        // Resets the dialog's own cancel flag before it is dismissed from the
                        // worker side.
                        dialog.isCancelButtonClicked.set(false);
                        dialog.dismiss();
                    }
                }
            }
        };
        String firstSetupMsg;
        if (displayTextInterface != null) {
            firstSetupMsg = displayTextInterface.getFirstSetupMsg();
        } else {
            firstSetupMsg = "First Time Setup";
        }
        progressDialog = new ProgressDialog(activity, R.style.Theme_Dialog_Alert);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.onProgressCancelListener = new ProgressDialog.OnProgressCancelListener() {


            @Override
            public void OnCancel() {
                if (!isCancelButtonClicked.get()) {
                    isCancelButtonClicked.set(true);
                }
                if (!databaseSetupThread.isAlive()) {
                    if (progressDialog != null) {
                        progressDialog.isCancelButtonClicked.set(false);
                    }
                    cancelSetupMessage();
                }
            }
        };

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed: it marks cancel, interrupts a live worker that is not already
                // interrupted, then cancels the dialog. Other keys return false so normal handling
                // goes on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    try {
                        isCancelButtonClicked.compareAndSet(false, true);
                        if (databaseSetupThread != null && databaseSetupThread.isAlive() && !databaseSetupThread.isInterrupted()) {
                            databaseSetupThread.interrupt();
                        }
                    } catch (Exception e) {
                        Log.e(tag, "showProgress->cancel", e);
                    }
                    dialog.cancel();
                } else {
                    return false;
                }
                return true;
            }
        });
        // horizontal progress bar
        progressDialog.setProgressStyle(1);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        // Showing goes through the handler, so the dialog appears when the looper gets the
        // message, not before the worker starts.
        showProgressMessage(firstSetupMsg);
        databaseSetupThread = new Thread(work);
        databaseSetupThread.start();
    }//end method

    /**
     * Only reached from the handler, so title and show run on the looper thread.
     */
    private void showProgressDialog(String message) {
        progressDialog.setTitle(message);
        progressDialog.show();
    }

    /**
     * Any thread may call this; the percentage travels in arg2 and the dialog is updated only in
     * the handler.
     */
    public void progress(int point) {
        Message message = new Message();
        message.arg1 = PROGRESS_UPDATE;
        message.arg2 = point;
        handler.sendMessage(message);
    }

    private void showProgressMessage(String message) {
        Message msg = new Message();
        msg.arg1 = SHOW_MSG;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    private void cancelSetupMessage() {
        Message cancelMsg = handler.obtainMessage();
        cancelMsg.arg1 = CANCEL_SETUP;
        handler.sendMessage(cancelMsg);
    }

    /**
     * The result message is obtained first, filled in by whichever branch ends the work, and sent
     * once at the end. Some failures and cancellations return early instead. isUIThread does not
     * affect what this method does.
     */
    private void firstSetupDevice(Device device, boolean isUIThread) {
        if (progressDialog == null) {
            Log.d(tag, "exit first setup for progressDialog == null");
            return;
        }
        Message msg = handler.obtainMessage();
        try {
            Log.d(tag, "start first setup the device of " + device.deviceName);
            final String firstSetupMsg;
            if (displayTextInterface != null) {
                firstSetupMsg = displayTextInterface.getFirstSetupMsg();
            } else {
                firstSetupMsg = "First Time Setup";
            }
            showProgressMessage(firstSetupMsg);
            progress(PROGRESS_01);
            if (Thread.currentThread().isInterrupted()) {
                cancelSetupMessage();
                return;
            }
            // check the database of the device
            String errMsg = DownloadMiocrawlerDatabase.checkDeviceDatabase("2.0.0.0", device, displayTextInterface, miocrawlerDBManager, globalNotifyManager);
            if (Thread.currentThread().isInterrupted()) {
                cancelSetupMessage();
                return;
            }
            if (errMsg != null) {
                msg.obj = new MessageHandlerMultipleContent(errMsg, "checkDeviceDatabase error");
                msg.arg1 = FIRST_SETUP_FAILED;
                handler.sendMessage(msg);
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                cancelSetupMessage();
                return;
            }
            // Downloads only when the cached database is not valid. This object serves as both
            // listeners and the shared flag lets the download stop when cancel is clicked.
            if (!MiocrawlerDBManager.isValidDatabase(cacheDirManager, device)) {
                progress(PROGRESS_01_1);
                Log.i(tag, "update database for " + device);
                DownloadMiocrawlerDatabase.updateDatabase(String.valueOf(device.miodbMdate), device, cacheDirManager.getMioDBFilePath(device), deviceManager, isCancelButtonClicked, this, globalNotifyManager, this);
            }
            if (Thread.currentThread().isInterrupted()) {
                cancelSetupMessage();
                return;
            }
            // Validity is checked again after any update, and that alone decides between success
            // and failure.
            if (MiocrawlerDBManager.isValidDatabase(cacheDirManager, device)) {
                msg.arg1 = FIRST_SETUP_OK;
            } else {
                msg.obj = new MessageHandlerMultipleContent(DeviceException.getDescription(1000, DeviceException.defaultMsgMap), "isValidDatabase");
                msg.arg1 = FIRST_SETUP_FAILED;
            }
        } catch (OrionException e) {
            Log.e(tag, "firstSetupDevice", e);
            if (Thread.currentThread().isInterrupted()) {
                cancelSetupMessage();
                return;
            }
            // 401: unauthorized user
            if (e.getStatusCode() == 401) {
                msg.obj = new MessageHandlerMultipleContent(e.getDescription(), e.getMessage());
                msg.arg1 = FIRST_SETUP_FAILED;
                msg.arg2 = 401;
            } else if (e.getStatusCode() == 404) {
                msg.obj = new MessageHandlerMultipleContent(DeviceException.getDescription(1002, DeviceException.defaultMsgMap), e.getMessage());
                msg.arg1 = FIRST_SETUP_FAILED;
            } else if (e.getStatusCode() == 909) {
                msg.obj = new MessageHandlerMultipleContent(e.getDescription(), e.getMessage());
                msg.arg1 = FIRST_SETUP_FAILED;
            } else {
                msg.obj = new MessageHandlerMultipleContent(getFirstSetupFailedMsg(), "firstSetupDevice() " + e.getMessage());
                msg.arg1 = FIRST_SETUP_FAILED;
            }
        } catch (Exception e) {
            Log.e(tag, "firstSetupDevice", e);
            if (Thread.currentThread().isInterrupted()) {
                cancelSetupMessage();
                return;
            }
            msg.obj = new MessageHandlerMultipleContent(getFirstSetupFailedMsg(), e.getMessage());
            msg.arg1 = FIRST_SETUP_FAILED;
        }
        // An interruption here returns without any message; the worker's finally block still
        // dismisses the dialog.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        if (progressDialog != null) {
            progress(PROGRESS_05);
        }
        // With cancel clicked the result is dropped; run() then posts CANCEL_SETUP for it.
        if (!isCancelButtonClicked.get()) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Falls back to fixed text when no display text interface was given.
     */
    private String getFirstSetupFailedMsg() {
        if (displayTextInterface != null) {
            return displayTextInterface.getFirstSetupFailedMsg();
        }
        return "Unable to connect to WD server.";
    }

    /**
     * message is shown to the user, and additionalMessage only goes to listener.onFailed as
     * detail.
     */
    class MessageHandlerMultipleContent {

        String message;
        String additionalMessage;

        MessageHandlerMultipleContent(String message, String additionalMessage) {
            this.message = message;
            this.additionalMessage = additionalMessage;
        }
    }

    /**
     * Supplies the texts shown during the first setup and the error
     * messages returned when the database update fails.
     * <p/>
     * If the database is too old to upgrade, the function
     * {@link FirstSetupProgressDialog.DisplayTextInterface#getMioDbOldVersionMsg()}
     * is called.
     * <p/>
     * To find new version database, use function {@link FirstSetupProgressDialog.DisplayTextInterface#getMioDbUpgradeMsg(String, String)}.
     * @see DownloadMiocrawlerDatabase
     */
    public interface DisplayTextInterface {
        /**
         * If the database is too old to update, call the function.
         *
         * @return error message
         */
        String getMioDbOldVersionMsg();

        /**
         * To find new version database, call the function.
         *
         * @param requiredVersion
         * @param errorMsg
         * @return error message
         */
        String getMioDbUpgradeMsg(String requiredVersion, String errorMsg);

        /**
         * Title shown while setup runs; without an interface "First Time Setup" is used.
         */
        String getFirstSetupMsg();

        /**
         * Text used for generic failures and for any exception not matched to a status code.
         */
        String getFirstSetupFailedMsg();

        /**
         * Title of the failure info dialog, shown for every failure except a 401.
         */
        String getFirstSetupFailedTitle();

        /**
         * Button label of the failure info dialog; "Ok" when no interface is given.
         */
        String getFirstSetupFailedOkBtnText();

    }

    public interface OnDownloadMiocrawlerDbListener {
        /**
         * Called on the handler thread after the dialog has closed, with the shown text and a
         * detail string.
         */
        void onFailed(String failedMsg, String additionalMessage);

        /**
         * Called on the handler thread after a successful setup.
         */
        void onFinished();

        void onDownloadDBProgress(int currentSize);
    }

    @Override
    public void onDownloadDBProgress() {
        // Moves the bar up by one point per callback. From 40 it sends 41, which starts no
        // automatic climb, since only 15 and 40 do.
        progress(progressDialog.getProgress() + 1);
    }

    @Override
    public void onDBUpdateFinished(Device device) {
        // The update has finished, so the bar moves to 90.
        progress(PROGRESS_04);
    }

    @Override
    public boolean isIterrupted(Device device) {
        // The download stops when either cancel was clicked or the calling thread was interrupted.
        return isCancelButtonClicked.get() || Thread.currentThread().isInterrupted();
    }


    @Override
    public void onProgress(long size) {
        // Only raises the bar when it is below 40. The first call, made at 30, sends 40 and starts
        // the climb toward 85; later calls leave it alone.
        if (progressDialog.getProgress() < PROGRESS_02) {
            progress(PROGRESS_02);
        }
    }

    @Override
    public void onCached(Device device) {
        // The database is cached, so the bar moves to 85.
        progress(PROGRESS_03);
    }
}//end class
