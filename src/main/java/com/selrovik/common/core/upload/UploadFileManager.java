package com.selrovik.common.core.upload;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.selrovik.common.base.camera.Camera;
import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.DeviceLoginAgent;
import com.selrovik.common.base.orion.device.DirAgent;
import com.selrovik.common.base.orion.device.FileAgent;
import com.selrovik.common.base.orion.device.FileContentsAgent;
import com.selrovik.common.base.orion.device.LocalLoginAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.WdFile;
import com.selrovik.common.core.device.DeviceException;
import com.selrovik.common.core.device.WanLanDetector;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.PhoneInfoUtils;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParserException;

/**
 * File upload manager
 */
public class UploadFileManager {
    private static final String tag = "UploadFileManager";

    public String ROOT_FOLDER = null;

    public String DEFAULT_UPLOAD_FOLDER = "";

    /** request time out */
    public static final int CONNECT_TIMEOUT = 1000*90;

    /** when more than  time(90s) data not upload, disconnect */
    public static final int SOCKET_TIMEOUT = 1000*90;

    /** request time out for lan connection*/
    public static final int LAN_CONNECT_TIMEOUT = 1000*30;

    /** when more than  time(30s) data not upload, disconnect for lan connection*/
    public static final int LAN_SOCKET_TIMEOUT = 1000*30;

    /** (byte) 1M, individual transfer not more than 1M(1024000 is 1M) for lan connection*/
    private static final int CHUNK_SIZE_LAN = 1024000;

    /** (byte) 250K, individual transfer not more than 256K(256000 is about 250k) for wan connection*/
    private static final int CHUNK_SIZE_WAN = 256000;

    /**
     * Static, so every manager shares the current chunk size. doUploadFile and the reconnect path
     * reset it to the LAN or WAN start value, and fileUpload adapts it between chunks.
     */
    private static int chunks = CHUNK_SIZE_WAN;

    private static final String SHARED_PICTURES = "Shared Pictures";
    private static final String SHARED_VIDEOS = "Shared Videos";

    public static final int UPLOAD_PROGRESS = 1;
    public static final int UPLOAD_FAILED = 2;
    public static final int UPLOAD_ERROR = 3;
    public static final int UPLOAD_STOP = 4;
    /**
     * It is also required to handle the error "401" as a special one.
     * So creating new code here, to cover this.
     */
    public static final int UPLOAD_ERROR_401 = 5;
    /** Upload Success */
    public static final int UPLOAD_SUCCESS = 6;

    /** files which failed to upload */
    private List<Camera> unuploadList = null;

    /** upload folder name under the root folder */
    private String mUploadFolderName;

    /** handle upload time */
    private short handleUploadTime = 0;

    /** total file size */
    public Long totalFileSize = 0L;
    /**
     * Bytes of the files finished in this run, including those skipped as already on the server.
     * The current file's offset is added only when progress is reported.
     */
    public Long totalUploadedFileSize = 0L;

    public int uploadFileCount = 0;
    public int uploadFileTotal = 0;

    private UploadProgressBean bean = new UploadProgressBean();

    private Activity activity = null;

    /** current device */
    public Device currentDevice;

    public UploadProgress progressDialog = null;
    public Dialog msgDialog = null;

    public UploadStatusListener uploadStatusListener = null;
    public DisplayTextInterface displayTextInterface = null;

    final WanLanDetector wanLanDetector;

    /** using for pausing the upload task*/
    private boolean isPauseUpload = false;

    /** upload success photo file counts. */
    private int uploadPhotosCount = 0;

    /** upload success video file counts. */
    private int uploadVideosCount = 0;

    /** target folder of the uploaded photos. */
    private String uploadPhotosFolder = null;

    /** target folder of the uploaded videos. */
    private String uploadVideosFolder = null;

    /** current process sequence NO. */
    private String currentProcessSequenceNo = null;

    /**
     * Called from uploadHandler and from the confirm dialog's buttons.
     */
    public interface UploadStatusListener{

        /**
         * call back, when the upload failed
         *
         * @param retryDialog failure message dialog
         * @param errorMsg    error message(user friendly). Both are null, when the
         *                    failure message dialog has been closed
         */
        void onUploadFileFailed(Dialog retryDialog, String errorMsg);

        /**
         * only when upload file is failed with 401 errpr
         * the method will be called back.
         *
         * @param errorMsg error message(user friendly)
         */
        void onUploadFileFailedWith401Error(String errorMsg);

        /**
         * call back, when users cancel the upload
         */
        void onUploadFileStop(List<Camera> unUploadList);
    }

    /**
     * some interface for changing the display texts
     */
    public interface DisplayTextInterface{

        /**
         * The title of upload cancel confirm dialog.
         *
         * <ul>
         * <li> In English, default is "Upload Cancel",</li>
         * </ul>
         *
         * @return the text
         */
        String getUploadCancelConfirmTitle();

        /**
         * The ok button text of upload cancel confirm dialog.
         *
         * @return the text
         */
        String getCancelConfirmYesBtnText();

        /**
         * The cancel button text of upload cancel confirm dialog.
         *
         * @return the text
         */
        String getCancelConfirmNoBtnText();

        /**
         * The message of upload cancel confirm dialog.
         *
         * <ul>
         * <li> In English, default is "Are you sure you want to cancel uploading?",</li>
         * </ul>
         *
         * @return the text
         */
        String getCancelConfirmMsg();

        /**
         * The photo upload progress dialog title
         */
        String getProgressDialogTitle();

        /**
         * The photo upload failed title
         */
        String getUploadFailedTitle();

        /**
         * The photo upload failed message
         */
        String getUploadFailMsg();

        /**
         * The photo unupload confirm message
         *
         * @param unuploadFileCount un uploadFileCount
         */
        String getUnUploadConfirmMsg(int unuploadFileCount);

        /**
         * The photo upload percent dialog's file count suffix text.
         * e.g. : 12files.
         *
         * @param count the photo upload count
         * @return the count text
         */
        String getUploadFileCountSuffixText(int count);

        /**
         * The photo upload percent dialog's file size suffix text.
         * e.g. : 12M, 56K, etc
         *
         * @return the photo size text
         */
        String getUploadFileSizeSuffixText();

        /**
         * The succeed photo/video count text suffix.
         *
         * @param isVideo whether videos or photos
         * @param count photo/video upload count
         * @param distRootPath Distination root path, prefixed with the device name.
         * @return the formated text
         */
        String getUploadPhotosSuccessMsg(boolean isVideo,int count, String distRootPath);
    }

    /**
     * @param activity
     * @param wanLanState
     * @param device
     * @param uploadListener
     * @param displayTextInterface
     */
    public UploadFileManager(Activity activity, final WanLanDetector wanLanState, Device device, UploadStatusListener uploadListener, DisplayTextInterface displayTextInterface){

        this.wanLanDetector = wanLanState;
        this.currentDevice = device;

        // activity must be set before getRootFolder, which reads its shared preferences.
        this.activity = activity;

        ROOT_FOLDER = getRootFolder();

        // DEFAULT_UPLOAD_FOLDER is "" in every new instance, so it is always derived from the
        // phone here.
        if (TextUtils.isEmpty(DEFAULT_UPLOAD_FOLDER)){
            DEFAULT_UPLOAD_FOLDER = getUploadFolderName(activity);
        }

        uploadStatusListener = uploadListener;
        this.displayTextInterface = displayTextInterface;
    }

    /**
     * @return eg. Public/ or Public/media/
     */
    private String getRootFolder(){
        String root = "";

        // eg. TVLiveHub
        if ("1".equals(currentDevice.deviceType.orionDeviceTypeId))
        {
            root = currentDevice.deviceType.getUploadRootPath();
        }
        else if (Integer.valueOf(currentDevice.deviceType.orionDeviceTypeId) >= Integer.valueOf("6"))
        {
            String share = activity.getSharedPreferences("com.prinetor_preferences", 0).getString("sharePath_" + currentDevice.orionDeviceId, "Public");

            root = share + "/";
        }
        else
        {
            root = "Public/";
        }
        return root;
    }

    /**
     * upload photo and video
     *
     * @param cameras list photo and video
     * @param client
     * @param folderName
     * @param foldertype
     */
    public synchronized boolean start(final List<Camera> cameras, final WdHttpClient client, final String folderName, final int foldertype){

        // Returns false without starting when there is nothing to upload, no client, or a previous
        // upload thread is still running and has not been interrupted.
        if(cameras == null || cameras.size() == 0)
        {
            return false;
        }

        if(client == null)
        {
            return false;
        }

        if( uploadThread != null )
        {
            if(uploadThread.isAlive() && !uploadThread.isInterrupted())
            {
                // if it is working now -> return
                return false;
            }
            // if it is stopped now
            // -> skip
        }

        // the user entered folder name is only used for folder type 12 with a non-empty name.
        if(foldertype == 12 && (foldertype != 12 || folderName != null && !StringUtils.isEmpty(folderName.trim()))){
            mUploadFolderName = folderName;
        }else{
            mUploadFolderName = DEFAULT_UPLOAD_FOLDER;
        }

        this.currentDevice.setWdHttpClient(client);

        // Counters are reset before getAllFileSize, which increments uploadFileTotal for each
        // selected item.
        totalFileSize = 0L;
        totalUploadedFileSize = 0L;
        uploadFileCount = 0;
        uploadFileTotal = 0;

        totalFileSize = getAllFileSize(cameras);
        bean.setByteSizeTotal(totalFileSize);
        bean.setFileTotal(uploadFileTotal);

        uploadPhotosCount = 0;
        uploadVideosCount = 0;
        uploadPhotosFolder = null;
        uploadVideosFolder = null;
        // Ties this run to the current progress dialog instance, and stop() acts only while that
        // same dialog is present. With no dialog at start this stays null, and stop() then acts on
        // whatever dialog is present.
        currentProcessSequenceNo = (progressDialog == null ? null:progressDialog.toString());// new sequence no.

        // Runs on uploadThread. Cancellation is by interrupt only: each "stop here" check returns
        // quietly, and no result is reported.
        final Runnable uploadRunnable = new Runnable() {
            String errorMessage = null;

            public void run() {
                try{
                    // stop here ----------------->>
                    if(Thread.currentThread().isInterrupted()){
                        return;
                    }
                    // Folders are created before the first file so that their listings in
                    // orionPhotos and orionVideos can serve the duplicate check. Type 13 creates
                    // its date folders per file instead.
                    if(currentDevice.deviceType.isSpecifyDeviceType())
                    {
                        boolean alreadyHasPhotos  = false;
                        boolean alreadyHasVideos = false;

                        // check which media type is existed, then create folder.
                        for(Camera item: cameras){
                            if(alreadyHasPhotos && alreadyHasVideos ){
                                break;
                            }

                            if(item.isVideo){
                                alreadyHasVideos = true;
                            }

                            if(!item.isVideo){
                                alreadyHasPhotos = true;
                            }
                        }

                        // create Shared Pictures/folder
                        if(alreadyHasPhotos)
                        {
                            uploadPhotosFolder = ROOT_FOLDER + SHARED_PICTURES +"/"+ mUploadFolderName;

                            // folder type 13 uses a folder per date, created while uploading
                            if(foldertype != 13)
                            {
                                orionPhotos = DirAgent.createAndGetDirectory(ROOT_FOLDER + SHARED_PICTURES +"/"+ mUploadFolderName, currentDevice, wanLanDetector, activity);
                            }
                        }

                        // create Shared Videos/folder
                        if(alreadyHasVideos)
                        {
                            uploadVideosFolder = ROOT_FOLDER + SHARED_VIDEOS +"/"+ mUploadFolderName;

                            if(foldertype != 13)
                            {
                                orionVideos = DirAgent.createAndGetDirectory(ROOT_FOLDER + SHARED_VIDEOS +"/"+ mUploadFolderName, currentDevice, wanLanDetector, activity);
                            }
                        }
                    }else{
                        // normal device
                        uploadPhotosFolder = ROOT_FOLDER + mUploadFolderName;
                        uploadVideosFolder = ROOT_FOLDER + mUploadFolderName;

                        if(foldertype != 13)
                        {
                            // create folder
                            orionPhotos = DirAgent.createAndGetDirectory(ROOT_FOLDER + mUploadFolderName, currentDevice, wanLanDetector, activity);
                        }
                    }

                    // stop here ----------------->>
                    if(Thread.currentThread().isInterrupted()){
                        return;
                    }

                    doUploadFile(cameras, foldertype);

                    // stop here ----------------->>
                    if(Thread.currentThread().isInterrupted()){
                        return;
                    }
                }catch (OrionException ex) {
                    Log.e(tag, "OrionException: uploadfile fail,error code:" + ex.getStatusCode(), ex);
                    // A 401 goes to its own message and leaves errorMessage null, so the failure
                    // dialog is not shown for it.
                    if (ex.getStatusCode() == 401) {
                        notifyUploadFilaiedWith401(ex.getDescription());
                    }else{
                        this.errorMessage = ex.getDescription();
                    }

                }catch (Exception e) {
                    Log.e(tag, "uploadfile fail", e);

                    if (displayTextInterface != null) {
                        this.errorMessage = displayTextInterface.getUploadFailMsg();
                    } else {
                        this.errorMessage = "Upload failed.";
                    }

                }finally {
                    if(orionPhotos!=null){
                        orionPhotos.clear();
                        orionPhotos = null;
                    }
                    orionVideos = null;
                    // No failure dialog and no stop() after an interruption, since the
                    // interrupting stop() already ended the run.
                    if (errorMessage != null) {
                        if (!Thread.currentThread().isInterrupted()) {
                            notifyUploadFilaied(errorMessage);
                            stop();
                        }
                    }
                }
            }
        };

        if( uploadThread != null && !uploadThread.isInterrupted()){ uploadThread.interrupt(); }

        uploadThread = new Thread(uploadRunnable);
        uploadThread.setName("UploadFileManager--> upload file thread");
        uploadThread.start();

        // notify start upload
        notifyUploadProgress(totalUploadedFileSize, uploadFileCount);

        return true;
    }

    /**
     * Appends "/" when missing so folder names can be concatenated directly, e.g. "Public" becomes
     * "Public/". null is kept as it is.
     */
    public void setUploadRootFolder(String rootFolder){
        if(rootFolder == null){
            ROOT_FOLDER = rootFolder;
        }else if(!rootFolder.endsWith("/")){
            ROOT_FOLDER = rootFolder + "/";
        }else{
            ROOT_FOLDER = rootFolder;
        }
    }

    /**
     * Stops current upload task
     */
    public synchronized void stop(){
        // stop may be called several times for one process; only the process owning
        // the current progress dialog may stop it.
        if (progressDialog != null
                && (!StringUtils.isNotEmpty(currentProcessSequenceNo) || StringUtils.isEquals(currentProcessSequenceNo, progressDialog.toString()))) {
            // Interrupting is the only cancellation signal. The field is cleared so start() can
            // launch a new thread.
            if (uploadThread != null) {
                if (!uploadThread.isInterrupted()) {
                    uploadThread.interrupt();
                }
                uploadThread = null;
            }
            Message msg = new Message();
            msg.arg1 = UPLOAD_STOP;
            uploadHandler.sendMessage(msg);
        } else {
            Log.d(tag, ">>>> stop() return directly, because current process has been called it at before. >>> ");
        }
    }

    public Map<String, WdFile> orionPhotos;
    public Map<String, WdFile> orionVideos;
    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * creates the manager. Construct the manager on the main thread, since dialogs and toasts are
     * made in handleMessage.
     */
    public Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (activity != null) {
                    switch (msg.arg1) {
                        case UPLOAD_PROGRESS:
                            if (progressDialog != null) {
                                // Every progress message carries the same bean instance, so the
                                // dialog shows the values current when the message is handled.
                                UploadProgressBean u = (UploadProgressBean) msg.obj;
                                progressDialog.setProgress(u);
                            }
                            break;
                        case UPLOAD_FAILED:
                            {
                                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            if (msgDialog != null) {
                                                msgDialog.dismiss();
                                                msgDialog = null;
                                            }
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                            if(uploadStatusListener != null){
                                                uploadStatusListener.onUploadFileFailed(null, null);
                                            }
                                        } catch (Exception e) {
                                            //ignore exception here
                                        }
                                    }
                                };

                                String errMsg = (String)msg.obj;
                                Log.i(tag, "fail uplaod,  errorMesgeage:"+errMsg);

                                String uploadFailedTitle = "Upload Fail";
                                if(displayTextInterface != null){
                                    uploadFailedTitle = displayTextInterface.getUploadFailedTitle();
                                }

                                msgDialog = DialogUtils.makeAlertDialogWithSpecifyTitle(activity, uploadFailedTitle, errMsg, okListener);

                                // The listener receives the dialog before show(). When OK closes
                                // it, the listener is called again with null, null.
                                if(uploadStatusListener != null){
                                    uploadStatusListener.onUploadFileFailed(msgDialog, errMsg);
                                }

                                msgDialog.show();
                            }
                            break;
                        case UPLOAD_STOP:
                            // The listener gets the live list, which is cleared right after it
                            // returns; copy it to keep it.
                            if(uploadStatusListener != null){
                                uploadStatusListener.onUploadFileStop(unuploadList);
                            }

                            if (unuploadList != null) {
                                unuploadList.clear();
                            }
                            if (progressDialog != null) {
                                Log.w(tag, "stop progress ... ");

                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            break;
                        case UPLOAD_ERROR_401:
                            // the 401 error is handled by the listener.
                            if (progressDialog != null) {
                                Log.w(tag, "stop progress ... ");
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            final String errorMsg = (String)msg.obj;
                            if(uploadStatusListener != null){
                                uploadStatusListener.onUploadFileFailedWith401Error(errorMsg);
                            }
                            break;
                        case UPLOAD_SUCCESS:
                            String successMsg = (String)msg.obj;
                            Toast.makeText(activity, successMsg, Toast.LENGTH_LONG).show();

                            break;
                    }
                }
            }catch (Exception ex){
                Log.e(tag, "uploadHandler", ex);
            }
        }
    };

    private Thread uploadThread = null;

    /**
     * @param lastErrorCode the last fatal upload error code.
     *         1. "-1" means no fatal error; failed files are kept in unuploadList;
     *         2. "668" means failed with 668 error;
     *         3. "401" means failed with 401 error.
     */
    private void handleUnUploadNotify(int lastErrorCode)
    {
        try {
            String failureMsg = null;

            // A 668 while the network is down is reported with the description of code 906
            // instead.
            if(lastErrorCode == 668){
                int errCode = lastErrorCode;
                if(!NetworkDetect.isNetworkOk(activity)){
                    errCode = 906;
                }

                // get the right user friendly error msg.
                failureMsg = OrionException.getDescription(errCode, null);

            }else if(lastErrorCode == 401){
                // @see handler case.it need to handle the case with 401 on the special dialog.not in here.
            }else if(this.unuploadList != null && this.unuploadList.size() > 0){
                // -1 or other code
                if (displayTextInterface != null) {
                    failureMsg = displayTextInterface.getUnUploadConfirmMsg(this.unuploadList.size());
                } else {
                    failureMsg = String.format("%1$d uploads failed.", this.unuploadList.size());
                }

                // add the error detail message into unupload message.
                int fialedCount = 0;
                String errorDetailMsg = "";
                // Lists up to five distinct error codes after the failure count, then " ...". E.g.
                // codes 12, 34 and 12 on three files give "3 uploads failed. [Error:12, 34]" with
                // the default text.
                for(int index=0; index<this.unuploadList.size(); ++index){
                    String errCode = this.unuploadList.get(index).errorCodeString;

                    if(TextUtils.isEmpty(errCode) || errorDetailMsg.indexOf(errCode) >= 0){
                        continue;
                    }

                    if( fialedCount >= 5){
                        errorDetailMsg += " ...";// there are many failed, add "...", then ignore the other errors.
                        break;
                    }

                    if(!TextUtils.isEmpty(errorDetailMsg)){
                        errorDetailMsg += ", ";
                    } else{
                        errorDetailMsg += "[Error:";
                    }

                    errorDetailMsg += errCode;

                    fialedCount++;
                }
                if(!TextUtils.isEmpty(errorDetailMsg)){
                    failureMsg += " "+ errorDetailMsg +"]";
                }
            } else {
                // here, no file failed. unuploadList.size() == 0.
                // so, check the upload successes results to notify user.
                String successMsg = "";
                // The photo folder gets a leading "/" and then the device name. E.g.
                // "Public/Shared Pictures/abc" on device "D" becomes "D/Public/Shared
                // Pictures/abc".
                if(uploadPhotosCount > 0 && StringUtils.isNotEmpty(uploadPhotosFolder)){
                    if(!uploadPhotosFolder.startsWith("/")){
                        uploadPhotosFolder = "/"+uploadPhotosFolder;
                    }
                    uploadPhotosFolder = currentDevice.deviceName + uploadPhotosFolder;

                    // get photos count success msg
                    if (displayTextInterface != null) {
                        successMsg = displayTextInterface.getUploadPhotosSuccessMsg(false, uploadPhotosCount, uploadPhotosFolder);
                    } else {
                        successMsg = String.format("%1$d %2$s uploaded to %3$s", uploadPhotosCount, "Photos", uploadPhotosFolder);
                    }
                }

                if(uploadVideosCount > 0 && StringUtils.isNotEmpty(uploadVideosFolder)){
                    uploadVideosFolder = currentDevice.deviceName + uploadVideosFolder;

                    // get videos count success msg
                    if(StringUtils.isNotEmpty(successMsg)){
                        successMsg += "\n";
                    }
                    if (displayTextInterface != null) {
                        successMsg += displayTextInterface.getUploadPhotosSuccessMsg(true, uploadVideosCount, uploadVideosFolder);
                    } else {
                        successMsg += String.format("%1$d %2$s uploaded to %3$s", uploadVideosCount, "Videos", uploadVideosFolder);
                    }
                }

                // Nothing is shown when no file was counted as uploaded.
                if(!StringUtils.isNotEmpty(successMsg)){
                    return;// that's all files are not selected. so no need to show success msg.
                }

                // here, says all succeed.
                notifyUploadSuccess(successMsg);
            }

            // here. says that only show failed message.
            if(!TextUtils.isEmpty(failureMsg)){
                notifyUploadFilaied(failureMsg);
            }
        }catch (Exception e){
            Log.w(tag, "handleUnUploadNotify error >> "+ e.getMessage());
        }
    }

    private void doUploadFile(List<Camera> photos, int foldertype) throws OrionException {
        if(photos == null || photos.size() == 0){
            return;
        }

        Log.i(tag, "start upload files. fileCount:" + (photos.size()));

        // -1 means no fatal error. 401 and 668 are stored here so the finally block picks the
        // matching final message.
        int lastErrorCode = -1;
        Camera p = null;
        unuploadList = new ArrayList<Camera>();
        try {
            if (wanLanDetector.isLan()) {
                chunks = CHUNK_SIZE_LAN;
            } else {
                chunks = CHUNK_SIZE_WAN;
            }

            for (int i = 0; i < photos.size(); i ++)
            {
                if(Thread.currentThread().isInterrupted()){
                    break;
                }

                try {
                    p = photos.get(i);
                    if(!p.isSeleted())
                    {
                        continue;
                    }

                    // Counts upload attempts of this file for the log; it starts again at 0 for
                    // each file.
                    handleUploadTime = 0;

                    String upload_dir = "";
                    // folder type 13 uses a folder per date of the file
                    if ( foldertype == 13 ) {
                        // For folder type 13 the target folder is recomputed for each file from
                        // its date, under DEFAULT_UPLOAD_FOLDER; start() does not create these
                        // folders.
                        String dateString = StringUtils.getDateString(p.mdate, 12);
                        mUploadFolderName = DEFAULT_UPLOAD_FOLDER+"/"+dateString;
                    }

                    Map<String, WdFile> photo = null;
                    if(currentDevice.deviceType.isSpecifyDeviceType()){
                        if (p.isVideo)
                        {
                            upload_dir = ROOT_FOLDER + SHARED_VIDEOS +"/"+ mUploadFolderName;
                            if(orionVideos == null)
                            {
                                photo = DirAgent.createAndGetDirectory(upload_dir, currentDevice, wanLanDetector, activity);
                            } else
                            {
                                photo = orionVideos;
                            }
                        }else
                        {
                            upload_dir = ROOT_FOLDER + SHARED_PICTURES +"/"+ mUploadFolderName;
                            if(orionPhotos == null)
                            {
                                photo = DirAgent.createAndGetDirectory(upload_dir, currentDevice, wanLanDetector, activity);
                            } else
                            {
                                photo = orionPhotos;
                            }
                        }
                    }else {
                        upload_dir = ROOT_FOLDER + mUploadFolderName;
                        if(orionPhotos == null)
                        {
                            photo = DirAgent.createAndGetDirectory(upload_dir, currentDevice, wanLanDetector, activity);
                        } else
                        {
                            photo = orionPhotos;
                        }
                    }

                    // false means the network could not be recovered.
                    // when exception occur, it shouldn't stop upload other file.
                    boolean canContinue = handleUpload(upload_dir, p, photo);

                    if(Thread.currentThread().isInterrupted()){
                        break;
                    }

                    // An unrecoverable network ends the whole batch. The per-file failures are
                    // dropped, and the 668 thrown here is caught below, stored as lastErrorCode
                    // and thrown on.
                    if (!canContinue)
                    {
                        unuploadList.clear();
                        throw new OrionException(668);
                    }
                    else
                    {// only the file is uploaded, within file counter
                        if(p.isVideo){
                            uploadVideosCount++;
                        }else{
                            uploadPhotosCount++;
                        }
                    }
                } catch(OrionException ex) {
                    Log.e(tag, "upload file failed, fileName:" + (photos.get(i).display_name)  + ") failed! error code : " + ex.getStatusErrorCompCode(), ex);

                    // 401 and 668 abort the remaining files. 404, 400 and any other code only mark
                    // this file as failed with its error code, and the loop goes on.
                    if(ex.getStatusCode() == 401){
                        // Access denied, user is not logged-in (Session is expired or invalid)
                        Log.d(tag, "user is not logged-in : " + ex.getStatusErrorCompCode());
                        lastErrorCode = ex.getStatusCode();
                        throw ex;// for manager the process.
                    }
                    else if(ex.getStatusCode() == 404){
                        Log.d(tag, "file exists : " + ex.getStatusErrorCompCode());
                    }
                    else if(ex.getStatusCode() == 400){
                        Log.d(tag, " request is invalid or share name is missing in the file_path : " + ex.getStatusErrorCompCode());
                    }
                    else if(ex.getStatusCode() == 668){
                        // it probably has some other network issues to block the upload process.
                        lastErrorCode = ex.getStatusCode();
                        throw ex;// for manager the process.
                    }

                    // Unexpected error.
                    p.errorCodeString = ex.getStatusErrorCompCode();// The un upload items, will have a error code string to show on un upload confirm UI message.
                    unuploadList.add(p);
                } catch (Exception e) {
                    unuploadList.add(p);
                    Log.e(tag, "upload file failed, fileName:"+ (photos.get(i).display_name), e);
                }finally{
                    // A pause set by the back key takes effect here, after the current file has
                    // finished. The thread waits on its own monitor until a button of the confirm
                    // dialog calls notifyAll.
                    if(isPauseUpload){

                        synchronized(uploadThread){
                            try{
                                uploadThread.wait();
                                Log.d(tag, "uploadThread wait.....");
                            }catch(InterruptedException ex){
                                Thread.currentThread().interrupt();
                            }
                        }
                    }

                    // uploadFileCount counts successes and failures.
                    uploadFileCount ++;
                    // notify current upload file info for progress.
                    notifyUploadProgress(totalUploadedFileSize, uploadFileCount);
                }
            }
        } finally {
            // stop here ----------------->>
            if(!Thread.currentThread().isInterrupted()){
                // An interrupted run shows no summary. stop() runs in every case to close the
                // dialog and report the unuploaded files.
                handleUnUploadNotify(lastErrorCode);
            }

            stop();// notify stop and clean cache.
        }
    }

    /**
     * @param upload_dir upload file base dir.
     * @param photo current upload file.
     * @param photoList current folder exisit file
     * @return false: stopped, or the network could not be recovered.
     * @throws OrionException
     * @throws IllegalStateException
     * @throws XmlPullParserException
     * @throws InterruptedException
     */
    private boolean handleUpload(String upload_dir, Camera photo, Map<String, WdFile> photoList) throws OrionException, IllegalStateException, XmlPullParserException, InterruptedException
    {
        boolean ret = true;
        boolean needCheckNewWorkConnection = true;
        // The loop only ends by return or throw, since needCheckNewWorkConnection is never
        // cleared.
        while(needCheckNewWorkConnection){
            try {
                // stop here ----------------->>
                if(Thread.currentThread().isInterrupted()){
                    return false;
                }
                // stop here ----------------->>

                // a file with the same name and a different size gets a new name.
                // current upload file name
                String uploadFileName = new File(photo.fullPath).getName();
                int configNum = 1;
                // get position where extension separate from file name
                String endWith = ".";
                int videoIndex = uploadFileName.lastIndexOf(endWith);
                String newUploadFileName = uploadFileName.substring(0, videoIndex);
                String newUploadEndName = uploadFileName.substring(videoIndex, uploadFileName.length());
                if (photo != null) {
                    if (photoList != null) {

                        // A server file with the same name and size counts as already uploaded and
                        // is skipped. A different size tries "name-1.ext", "name-2.ext" and so on,
                        // until a name is free or matches by size.
                        while (photoList.containsKey(uploadFileName)) {
                            WdFile wdPhoto = photoList.get(uploadFileName);
                            // Entries put with a null value by the rename retry count as size 0,
                            // so a file of non-zero size treats those names as taken.
                            long uploadSize = (wdPhoto == null ? 0 : wdPhoto.size);
                            if (photo.size == uploadSize)
                            {
                                Log.i(tag, uploadFileName + " have been uploaded!");
                                // add size of the uploaded file
                                totalUploadedFileSize += uploadSize;
                                return true;
                            }
                            else
                            {
                                Log.i(tag, uploadFileName + " has same name file with different size. cameraPhoto.size = " + photo.size + "; photo.size=" + uploadSize);
                                uploadFileName = newUploadFileName + "-" + configNum + newUploadEndName;
                                configNum++;
                            }
                        }
                    }
                }

                // stop here ----------------->>
                if(Thread.currentThread().isInterrupted()){
                    return false;
                }
                // stop here ----------------->>

                handleUploadTime ++ ;
                Log.i(tag, uploadFileName + " is uploaded at " + handleUploadTime + " times");
                // Also false when the thread was interrupted during the upload, so the caller does
                // not count the file.
                ret = fileUpload(upload_dir, photo, uploadFileName, photoList) && !Thread.currentThread().isInterrupted();// == false means be stopped.

                return ret;

            }catch (OrionException ex){
                // A status that the device sent, such as 404, 416 or 500, is passed on unchanged;
                // 401 goes on to the device's detection below. Every other OrionException is
                // treated as a network problem: the network is polled every 5 s for up to 30 s,
                // and false is returned if it does not come back.
                if(ex.getStatusCode() >= 400 && ex.getStatusCode() < 600 && ex.getStatusCode() != 401)
                {
                    Log.d(tag, "fileUpload", ex);
                    throw ex;
                }else{// network problem
                    long sleep_time = 30 * 1000;
                    // wait for the network to come back.
                    long currentTime = System.currentTimeMillis();
                    while(true){
                        // complete with time out, then alert network problem message.
                        if( System.currentTimeMillis() - currentTime > sleep_time){
                            Log.d(tag, "wait newtwork connection time out ("+ sleep_time +"ms) for "+ photo.fullPath);
                            return false;
                        }else{
                            try{
                                if(Thread.currentThread().isInterrupted()){
                                    return false;
                                }
                                Log.d(tag, "wait newtwork connection on 5000ms for "+ photo.fullPath);
                                Thread.sleep(5000);
                            }catch (Exception err){
                                Log.e(tag, "sleep(5000)", ex);
                                Thread.currentThread().interrupt();
                            }
                        }

                        if(Thread.currentThread().isInterrupted()){
                            return false;
                        }

                        if(NetworkDetect.isNetworkOk(activity)){
                            break;// for exit the sleep() method.
                        }
                    }

                    if(currentDevice == null){
                        throw new OrionException(668, null);// check networker. request time out.
                    }

                    // try login with device.
                    if(NetworkDetect.isNetworkOk(activity)){
                        // stop here ----------------->>
                        if(Thread.currentThread().isInterrupted()){
                            return false;
                        }

                        Log.i(tag, "retry login at "+ handleUploadTime +" times for the device of "+ currentDevice);

                        // detect the device again, e.g. after a lan & wan switch.
                        try {
                            // Once the network is back, the device is detected again and the chunk
                            // size is reset for LAN or WAN, then the loop retries the same file. A
                            // 401 from detection ends the upload; other detection errors are only
                            // logged.
                            currentDevice = wanLanDetector.detectDevice();
                        }catch (DeviceException error){
                            Log.d(tag, "handleUpload() >> Detect device was failed. "+ error.getStatusCode(), error);
                            if(error.getStatusCode() == 401){
                                throw new OrionException(error.getStatusCode());
                            }
                        }

                        // stop here ----------------->>
                        if(!wanLanDetector.isOnLine()){
                            throw ex;// request time out.
                        }

                        // stop here ----------------->>
                        if(Thread.currentThread().isInterrupted()){
                            return false;
                        }

                        if(wanLanDetector.isLan()){
                            chunks =  CHUNK_SIZE_LAN;
                        }else{
                            chunks =  CHUNK_SIZE_WAN;
                        }

                        // repeat the loop, if network is connected.
                        needCheckNewWorkConnection = true;
                    }else {
                        throw ex; // alert unexcepted error, then request user to re-upload the file manual.
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns the first "name-n.ext", with n from 1 up to the map size, that is not in photoList,
     * or the last one tried if all are taken. An empty or null map gives "name-1.ext". E.g.
     * "a.jpg" with a.jpg and a-1.jpg present gives "a-2.jpg".
     */
    private String renameUploadFileName(String localMediaFileName, Map<String, WdFile> photoList)
    {
        // get position where extension separate from file name
        String endWith = ".";
        int videoIndex = localMediaFileName.lastIndexOf(endWith);

        // get existing file counts
        int size = (photoList == null ? 0 : photoList.size());

        String newUploadFileName = localMediaFileName.substring(0, videoIndex);
        String newUploadendName = localMediaFileName.substring(videoIndex, localMediaFileName.length());

        String newName = localMediaFileName;

        // loop and check if uploading file name is available
        if (size != 0)
        {
            for (int j = 0; j < size; j++)
            {
                newName = newUploadFileName + "-" + (j + 1) + newUploadendName;
                if (!photoList.containsKey(newName))
                {
                    break;
                }
            }
        } else
        {
            newName = newUploadFileName + "-1" + newUploadendName;
        }

        return newName;
    }

    /**
     * get total size of the selected files, and count them into uploadFileTotal.
     * @param photos
     * @return total size
     */
    private Long getAllFileSize(List<Camera> photos){
        // Sums only selected items and counts them into uploadFileTotal, which start() has reset.
        Long size = 0L;
        if(photos != null){
            for(int i=0; i<photos.size(); i++){
                if(photos.get(i).isSeleted())
                {// count of upload files
                    uploadFileTotal ++;// all upload file, no only photo file.

                    size += photos.get(i).size;
                }
            }
        }
        return size;
    }

    /**
     * file upload begin
     *
     * @param uploadDir
     * @param photo
     * @param fileName
     * @param photoList
     *
     * @return false: stopped.
     *
     * @throws OrionException
     * @throws IllegalStateException
     * @throws XmlPullParserException
     * @throws InterruptedException
     */
    private boolean fileUpload(String uploadDir, Camera photo, String fileName, Map<String, WdFile> photoList)
            throws OrionException, IllegalStateException, XmlPullParserException, InterruptedException
    {
        RandomAccessFile file = null;
        byte[] data = null;

        //status of httpPUTrequest
        int statusCode = -1;

        // temp file name in server
        String serverTempFileName = "";

        String filePath = photo.fullPath;

        Long photoSize = -1l;// photo fact size
        try{

            File localPhotoFile = new File(photo.fullPath);
            // File.length() returns 0 for a missing file, so photoSize stays -1 only when the call
            // throws. In that case the media store size is used below.
            photoSize = localPhotoFile.length();// it's the local media photo file fact size.

        }catch (Exception e){
            // if occuring error, it shall continue to upload process. NOT TO BE EXCEPTION.
            Log.w(tag, "get photo file fact length", e);
        }

        if(photoSize.longValue() != photo.size){// compare with the media store current photo size.
            Log.w(tag, "the size("+ photo.size +") of media store is different with the size of photo fact size("+ photoSize +")!");
        }

        Long fileLength = (photoSize == -1l ? photo.size : photoSize);// the fact size is used first, the media store size if it's unknown.

        // get separator position which separate file name from folder path
        if (uploadDir.lastIndexOf("/") != uploadDir.length() - 1)
        {
            uploadDir = uploadDir + "/";
        }

        // default start from 0 if resume file error
        long offset = 0;

        WdHttpClient httpClient = DefaultWdHttpClient.getHttpClient(currentDevice, wanLanDetector.isLan());

        try
        {
            // stop here ----------------->>
            if(Thread.currentThread().isInterrupted()){
                return false;
            }

            // temp file name in server
            serverTempFileName = "._M_" + filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
            String uploadDestinationPath = uploadDir + serverTempFileName;

            // check the rest of upload file is resume.
            long transferSize = 0;
            try {
                // if it is resumed ->return size
                // if is is not resumed -> return 404
                WdFile wdFileHead = FileAgent.getFile(httpClient,currentDevice,wanLanDetector.isLan(),uploadDestinationPath);

                transferSize = wdFileHead.size;
            }catch (OrionException error){
                if(error.getStatusCode() == 404){// new file
                    Log.d(tag, "fileUpload -> FileAgent.getFile "+ serverTempFileName +" is the new file.");
                }else{// get file information error, like network, session is out, or other issues.
                    throw error;
                }
            }

            Log.d(tag, uploadDir + serverTempFileName +" size is "+ transferSize);

            // stop here ----------------->>
            if(Thread.currentThread().isInterrupted()){
                return false;
            }

            if(transferSize !=0)
            {
                if(currentDevice.deviceType != null && "1".equals(currentDevice.deviceType.orionDeviceTypeId))
                {
                    // if the device is TVLiveHub ,don't need compare with the last 512 Byte Data, just do resume directly
                    offset = transferSize;
                    Log.d(tag, serverTempFileName + " doesn't need to compare with the last 512 Byte Data, because it is TVLiveHub.");
                    // if the photo has been uploaded before ,display it's size
                    notifyUploadProgress((totalUploadedFileSize+offset),uploadFileCount);
                }
                else
                {
                    Log.d(tag, serverTempFileName + " compare with the last 512 Byte Data.");
                    // compare the end of the server's temp file with the local file to check whether the upload can be resumed.
                    boolean responseHashCode = FileContentsAgent.compareLast512ByteData(
                            httpClient,
                            currentDevice,
                            wanLanDetector.isLan(),
                            uploadDir,
                            filePath,
                            transferSize,
                            serverTempFileName
                    );

                    Log.d(tag, serverTempFileName + " file compare with server file was ==== " + responseHashCode);
                    // The resume offset is used only when the server's last 512 bytes match the
                    // local file; otherwise the file is sent from 0.
                    if (responseHashCode)
                    {
                        Log.d(tag, transferSize + " of " + serverTempFileName + " has been uploaded!");
                        offset = transferSize;
                        // if the photo has been uploaded before ,display it's size
                        notifyUploadProgress((totalUploadedFileSize+offset),uploadFileCount);
                    }
                    else
                    {
                        Log.d(tag, offset + " of " + serverTempFileName + " has been uploaded!");
                    }
                }
                if (offset == fileLength)
                {
                    Log.d(tag, serverTempFileName + " has finished to upload!");

                    return true;
                }
            }

            // stop here ----------------->>
            if(Thread.currentThread().isInterrupted()){
                return false;
            }

            // open file for reading once
            file = new RandomAccessFile(filePath, "r");

            // stop here ----------------->>
            if(Thread.currentThread().isInterrupted()){
                return false;
            }

            while(offset < fileLength)
            {
                // stop here ----------------->>
                if(Thread.currentThread().isInterrupted()){
                    return false;
                }

                // The buffer is reallocated only when the chunk size has changed since the last
                // read, and never above CHUNK_SIZE_LAN. One array therefore serves every chunk of
                // the same size.
                if(data == null || data.length != chunks){// reuse the buffer to avoid [OutOfMemry].
                    if(chunks >  CHUNK_SIZE_LAN)
                        chunks = CHUNK_SIZE_LAN;
                    data = new byte[chunks];
                }
                Log.d(tag, "upload chunk size is == "+ chunks);

                int readData = 0;

                if(file == null){
                    try{
                        Log.d(tag, "open a local file of "+ filePath);
                        file = new RandomAccessFile(filePath, "r");

                    }catch(IOException fileReadError){
                        Log.e(tag, "read file error", fileReadError);
                    }catch (Exception fileException) {
                        Log.e(tag, "read file error", fileException);
                    }
                }

                if(file != null){
                    try{
                        // Set offset to the end of last uploaded file piece
                        file.seek(offset);
                        readData = file.read(data, 0, chunks);
                        Log.d(tag, String.format("read offset=%d, readData=%d of %s", offset, readData, filePath));
                    }catch(IOException fileReadError){
                        Log.e(tag, "read file error", fileReadError);
                        throw fileReadError;
                    }catch (Exception fileException) {
                        Log.e(tag, "read file error", fileException);
                        throw fileException;
                    }
                    if(readData == -1){
                        break;// end of file
                    }
                }

                // stop here ----------------->>
                if(Thread.currentThread().isInterrupted()){
                    return false;
                }
                // the last chunk only holds the read bytes
                ByteArrayBody dataBody;
                // A short read, which is the last piece of the file, is copied into an array of
                // exactly readData bytes. data is then dropped so the next pass allocates a full
                // buffer again. E.g. a 600000-byte file at 256000 per chunk is sent as 256000,
                // 256000 and 88000 bytes.
                if(readData < chunks){
                    byte[] uploadData = new byte[readData];
                    System.arraycopy(data, 0, uploadData, 0, readData);
                    data = null;
                    dataBody = new ByteArrayBody(uploadData, serverTempFileName);
                }else{
                    dataBody = new ByteArrayBody(data, serverTempFileName);
                }

                // Range of this chunk as "offset-(offset+readData)". For the last chunk of the
                // example above it is "512000-600000".
                String contRang = offset + "-" + (offset + readData);

                // stop here ----------------->>
                if(Thread.currentThread().isInterrupted()){
                    return false;
                }

                // The socket timeout is set on the client before every chunk, since the LAN or WAN
                // state can change during a file.
                if(wanLanDetector.isLan()  ){
                    httpClient.getHttpClient().getParams().setParameter("http.socket.timeout", LAN_SOCKET_TIMEOUT);
                }else{
                    httpClient.getHttpClient().getParams().setParameter("http.socket.timeout", SOCKET_TIMEOUT);
                }

                // Start transmitting this chunk
                HttpResponse r;

                statusCode = -1;
                long startUploadDataTime = System.currentTimeMillis();

                try
                {
                    //resume from fileOffset
                    r = FileContentsAgent.fileUploadInChunks(
                            httpClient,
                            currentDevice,
                            wanLanDetector.isLan(),
                            uploadDir,
                            serverTempFileName,
                            contRang,
                            dataBody);
                }catch(SocketTimeoutException socketTimeoutException)
                {
                    Log.e(tag, "fileUploadPutInchunks", socketTimeoutException);
                    // On a socket timeout the same offset is retried with a smaller chunk. A short
                    // chunk first drops to its read size, then getChunksChangeSize is subtracted
                    // and the result is clamped to 1024..CHUNK_SIZE_LAN. E.g. 256000 becomes
                    // 245760.
                    if (readData < chunks) {
                        chunks = readData;
                    }
                    // reduce the chunk size, then retry the chunk
                    int changeSize = getChunksChangeSize(chunks);
                    chunks -= changeSize;
                    if(chunks<1024){
                        chunks=1024 ;
                    }
                    // if the current  chunks >1024000 then set chunks 1024000
                    if(chunks>CHUNK_SIZE_LAN)
                    {
                        chunks = CHUNK_SIZE_LAN;
                    }
                    continue;
                }

                // stop here ----------------->>
                if(Thread.currentThread().isInterrupted()){
                    return false;
                }

                if(r == null)
                {
                    throw new OrionException(0);
                }
                statusCode = r.getStatusLine().getStatusCode();
                Log.d(tag, String.format("statusCode %d; fileSize %s; httpRange %s; readCount %d; tempFileName %s", statusCode, fileLength, contRang, readData, serverTempFileName));

                if(statusCode == 200 || statusCode == 201)
                {
                    offset += readData;
                    // The chunk size only adapts after a full chunk. A chunk sent within 1 s grows
                    // by getChunksChangeSize, so 256000 becomes 266240. One taking over 2 s
                    // shrinks, but only while above 256000, so a slow link never pushes it below
                    // that value by this path.
                    if(readData >= chunks)
                    {
                        // according to upload chunks dynamic
                        if(( System.currentTimeMillis()-startUploadDataTime)<=1000)
                        {
                            // the last time upload size is fast ,chunks add increaseSize
                            int increaseSize = getChunksChangeSize(chunks);
                            chunks += increaseSize;
                        }
                        else if(chunks>256000 && (System.currentTimeMillis()-startUploadDataTime)>2000)
                        {
                            // the last upload size is slow,chunks subtract increaseSize
                            int reducedSize = getChunksChangeSize(chunks);
                            chunks -= reducedSize;
                        }
                        if(chunks<1024){
                            chunks=1024 ;
                        }
                        // if the current  chunks >1024000 then set chunks 1024000
                        if(chunks>CHUNK_SIZE_LAN)
                        {
                            chunks = CHUNK_SIZE_LAN;
                        }
                    }

                    // stop here ----------------->>
                    if(Thread.currentThread().isInterrupted()){
                        return false;
                    }

                    // The final progress for the file is sent after the rename.
                    if( offset != fileLength ){// the last part is notified after the rename.
                        // notify current upload file info for progress.
                        notifyUploadProgress(totalUploadedFileSize+offset, uploadFileCount);
                    }
                }
                else
                {
                    // Bytes already sent of this file stay counted in the overall progress before
                    // the status code is raised as an OrionException.
                    totalUploadedFileSize += offset;
                    throw new OrionException(statusCode);
                }
            }

        }
        catch (OrionException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw new OrionException(e);
        }
        catch (Exception e)
        {
            throw new OrionException(e);
        }
        finally
        {
            if(file != null){
                try
                {
                    file.close();
                    Log.d(tag, "close the file of "+ photo.display_name);
                    file = null;
                    data = null;
                }
                catch (IOException e) {
                    Log.e(tag, "fileUpload()", e);
                    throw new OrionException(e);
                }
            }

            // The rename runs only when the whole file has been sent and no chunk failed. -1 means
            // no chunk request was made in this call.
            if((statusCode == -1 || statusCode == 200 || statusCode == 201) && offset == fileLength)
            {
                // change file name form temp file name to local photo file name
                String newFileName = fileName;

                // stop here ----------------->>
                if(Thread.currentThread().isInterrupted()){
                    return false;
                }

                // Up to 20 rename attempts, each preceded by a fresh login and saved cookies. A
                // 403 marks the name as taken in photoList and retries with the next free "-n"
                // name from renameUploadFileName. Any other error aborts. The loop ends after the
                // first attempt that does not continue.
                int trylength=20;
                for(int i=0;i<trylength;i++){
                    try {
                        Log.d(tag,"rename the temp file to destination file name : "+ newFileName);
                        if (TextUtils.isEmpty(currentDevice.domainAddress)){
                            LocalLoginAgent.localLogin(httpClient, currentDevice.getLanUrl(), currentDevice.userName, currentDevice.password);
                        } else{
                            DeviceLoginAgent.login(httpClient, currentDevice, wanLanDetector.isLan());
                        }
                        httpClient.saveCurrentCookies();

                        FileAgent.renameFile(
                                httpClient,
                                currentDevice,
                                wanLanDetector.isLan(),
                                uploadDir,
                                serverTempFileName,
                                newFileName,
                                photo.date);// it should be save with photo's original time.

                        notifyUploadProgress(totalUploadedFileSize+offset, uploadFileCount);
                        // modify the client GUI displays upload progress physically.
                        totalUploadedFileSize += offset;
                        i =  trylength;
                    } catch (OrionException e) {
                        if(e.getStatusCode() == 403){
                            photoList.put(newFileName, null);
                            newFileName = renameUploadFileName(newFileName, photoList);
                            Log.d(tag,"rename the temp file to new destination file name : "+ newFileName);

                            if(!StringUtils.isEquals(newFileName, fileName)){
                                fileName = newFileName;
                                continue;
                            }else{
                                Log.e(tag, "can't rename the temp file. destination: "+ fileName +", newdestination: "+ newFileName);
                            }
                        }else{
                            Log.d(tag, "renameFile failure --> "+e.getDescription());
                            throw e;
                        }
                    } catch (Exception e){
                        Log.e(tag, "renameFile()", e);
                        throw new OrionException(e);
                    }

                    break;
                }

                if(Thread.currentThread().isInterrupted())
                {
                    return false;
                }
            }

            notifyUploadProgress(totalUploadedFileSize + offset, uploadFileCount);
        }
        return true;
    }

    /**
     * get change chunks size from chunks.
     * @param chunks
     * @return
     */
    private int getChunksChangeSize(int chunks)
    {
        // Step by size band: up to 5120 bytes gives 1024, up to 10240 gives 2048, anything larger
        // gives 10240. Callers clamp the result into 1024..CHUNK_SIZE_LAN.
        int changeSize = 1024 ;
        if(chunks<=5*1024)
        {
            changeSize=1024;
        }
        else if(chunks<=10*1024)
        {
            changeSize=2*1024;
        }
        else
        {
            changeSize=10*1024;
        }
        return changeSize;
    }

    private void notifyUploadProgress(Long fileSize, int fileCount){

        bean.setByteSizeCount( fileSize);
        bean.setFileCount(fileCount);
        onCacheUploadStateChanged(bean);
    }

    public void onCacheUploadStateChanged(UploadProgressBean bean) {
        Message msg = new Message();
        msg.arg1 = UPLOAD_PROGRESS;
        msg.obj = bean;
        uploadHandler.sendMessage(msg);
    }

    public void notifyUploadFilaied(String errMsg) {
        Message msg = new Message();
        msg.arg1 = UPLOAD_FAILED;
        msg.obj = errMsg;
        uploadHandler.sendMessage(msg);
    }

    public void notifyUploadFilaiedWith401(String errMsg){
        Message msg = new Message();
        msg.arg1 = UPLOAD_ERROR_401;
        msg.obj = errMsg;
        uploadHandler.sendMessage(msg);
    }

    public void notifyUploadSuccess(String successMsg) {
        Message msg = new Message();
        msg.arg1 = UPLOAD_SUCCESS;
        msg.obj = successMsg;
        uploadHandler.sendMessage(msg);
    }

    /**
     * @param photos upload photo arrays.
     */
    public UploadProgress uploadDialog(List<Camera> photos){

        try{
            // The dialog is built once and reused until UPLOAD_STOP or a 401 message clears the
            // field.
            if (progressDialog == null) {
                progressDialog = new UploadProgress(activity, displayTextInterface);
                final UploadFileManager manager = this;

                // Local copy, so the key listener keeps this instance after the field is reset.
                final UploadProgress progressDialog = this.progressDialog;
                String title = "Uploading";
                if(displayTextInterface != null){
                    title = displayTextInterface.getProgressDialogTitle();
                }

                progressDialog.setTitle(title);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setActivity(activity);
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event != null
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            try {
                                showConfirmDialog(progressDialog, manager);

                                // Back pauses the upload after the current file and hides the
                                // progress. The confirm dialog then decides whether to stop or
                                // resume.
                                isPauseUpload = true;
                                dialog.dismiss();
                                return true;
                            } catch (Exception e) {
                                Log.e(tag, "showProgress->cancel", e);
                            }
                        }
                        return false;
                    }
                });
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
            }

            // With no photos null is returned, but the dialog is still created and kept.
            if(photos == null || photos.size() <= 0){
                return null;
            }

            return progressDialog;

        } catch (Exception e) {
            Log.e(tag, "uploadDialog()", e);
            return progressDialog;
        }
    }

    /**
     * alert confirm dialog .
     *
     * @param progressDialog
     * @param uploader
     */
    private void showConfirmDialog(final UploadProgress progressDialog, final UploadFileManager uploader) {

        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {

                    // Both buttons wake the thread waiting in doUploadFile. OK then stops the
                    // upload; Cancel lets it go on with the next file.
                    if(isPauseUpload){
                        isPauseUpload = false;
                        synchronized(uploadThread){
                            uploadThread.notifyAll();
                            Log.e(tag, "uploadThread continue........");
                        }
                    }

                    if(uploadStatusListener != null){
                        uploadStatusListener.onUploadFileStop(unuploadList);
                    }

                    if (progressDialog != null) {
                        uploader.stop();
                    }
                } catch (Exception e) {
                    Log.e(tag, "showConfirmDialog --> ok", e);
                }
            }
        };

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {

                    if(isPauseUpload){
                        isPauseUpload = false;
                        synchronized(uploadThread){
                            uploadThread.notifyAll();
                            Log.e(tag, "uploadThread continue........");
                        }
                    }

                    // Reshown only while files remain.
                    if (!isUploadFinished()) {
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    Log.e(tag, "showConfirmDialog --> cancel", e);
                }
            }
        };

        String uploadCancelConfirmTitle = "Upload Cancel";
        if(displayTextInterface != null){
            uploadCancelConfirmTitle = displayTextInterface.getUploadCancelConfirmTitle();
        }
        String cancelConfirmMsg = "Are you sure you want to cancel uploading?";
        if(displayTextInterface != null){
            cancelConfirmMsg = displayTextInterface.getCancelConfirmMsg();
        }
        String cancelConfirmYesBtnText = "Are you sure you want to cancel uploading?";
        if(displayTextInterface != null){
            cancelConfirmYesBtnText = displayTextInterface.getCancelConfirmYesBtnText();
        }
        String cancelConfirmNoBtnText = "Are you sure you want to cancel uploading?";
        if(displayTextInterface != null){
            cancelConfirmNoBtnText = displayTextInterface.getCancelConfirmNoBtnText();
        }

        DialogUtils.makeConfirmDialogYes(uploader.activity, uploadCancelConfirmTitle, cancelConfirmMsg,
                cancelConfirmYesBtnText, cancelConfirmNoBtnText, ok, cancel).show();
    }

    /**
     * current device default folder name.
     * the name is taken in this order:
     * 1. the first account name, without the part from "@";
     * 2. "Android" + the Wi-Fi MAC address;
     * 3. "Android" + the IMEI;
     * 4. "Android".
     * Only the characters a..z, A..Z and 0..9 are kept.
     *
     * @param activity current activity
     * @return folder name
     */
    public static String getUploadFolderName(Context activity){
        String name = null;
        try {
            Account[] accounts = PhoneInfoUtils.getAccounts(activity);
            if(accounts != null && accounts.length>0 && !TextUtils.isEmpty(accounts[0].name)){
                name = accounts[0].name;
                int atPos = name.indexOf("@");
                // A name that starts with "@" is kept whole.
                if (atPos > 0) {
                    name = name.substring(0, atPos);
                }
            }
        } catch (Exception e) {
            Log.w(tag, "getUploadFolderName-->getAccounts", e);
        }

        try {
            if (TextUtils.isEmpty(name)) {
                name = "Android"+ PhoneInfoUtils.getWifiLanMac(activity);
            }
        } catch (Exception e) {
            Log.w(tag, "getUploadFolderName-->getWifiLanMac", e);
        }

        try {
            if (TextUtils.isEmpty(name)) {
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                String szImei = tm.getDeviceId();
                name = "Android"+szImei;
            }
        } catch (Exception e) {
            Log.w(tag, "getUploadFolderName-->getDeviceId", e);
        }

        if (TextUtils.isEmpty(name)) {
            name = "Android";
        }


        // remove no a..z A..Z 0..9
        StringBuffer referName = new StringBuffer();
        // E.g. account "first.last@mail" gives "first.last", then "firstlast". The result is empty
        // when no character passes.
        for(int index=0; index<name.length(); ++index){
            char value = name.charAt(index);
            if(((value>='a' && value<='z') || (value>='A' && value<='Z') || (value>='0' && value<='9') )){
                referName.append(value);
            }
        }

        return referName.toString();
    }

    /**
     * @return true: upload progress is not existed. maybe current is in process to notify user.
     *         or upload all files are finished. include "normal finished upload", "notify upload file msg", "handle upload file unexpected errors"
     */
    public boolean isUploadFinished(){
        // True when no progress dialog exists, or when every counted file has been handled.
        return progressDialog == null || uploadFileCount == uploadFileTotal;
    }
}
