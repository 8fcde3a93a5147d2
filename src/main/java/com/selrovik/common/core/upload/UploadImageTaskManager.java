/*
 * Uploads queued local camera media to a network storage device, one Camera task at a time, as the
 * base task manager hands them out. doProcess loads or builds the UploadFile record and gets a
 * per-device WanLanDetector from a static map shared by all instances. It then picks a LAN or WAN
 * HTTP client, creates the remote folder and calls doUploadFile, which calls handleUpload.
 * handleUpload picks a remote name that does not clash, calls fileUpload, and after a failure
 * waits for the network and retries. fileUpload sends the file in ranged chunks to a hidden temp
 * name, resumes a matching partial upload, tunes the shared static chunk size by measured time,
 * and renames the temp file when it is complete. A network change sets wanLanChanged so the next
 * task re-detects the device first.
 */
package com.selrovik.common.core.upload;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.selrovik.common.base.camera.Camera;
import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.network.NetworkState;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.DeviceLoginAgent;
import com.selrovik.common.base.orion.device.DirAgent;
import com.selrovik.common.base.orion.device.FileAgent;
import com.selrovik.common.base.orion.device.FileContentsAgent;
import com.selrovik.common.base.orion.device.LocalLoginAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.UploadFile;
import com.selrovik.common.base.orion.model.WdFile;
import com.selrovik.common.base.taskqueue.AbstractTaskManager;
import com.selrovik.common.core.device.DeviceException;
import com.selrovik.common.core.device.DeviceManager;
import com.selrovik.common.core.device.WanLanDetector;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.PhoneInfoUtils;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.params.CoreConnectionPNames;

/**
 * The task key from getTaskUUID is the MD5 of device id, parent path and full path. The same local
 * file queued for the same device therefore has one task identity.
 */
public class UploadImageTaskManager extends AbstractTaskManager<Camera> {
    private Context context;
    private static final String tag = UploadImageTaskManager.class.getSimpleName();

    /**
     * Overwritten by every doProcess run that reaches the upload, so it holds the root of the most
     * recent task of this instance.
     */
    public String ROOT_FOLDER = null;
    public static final String PREFS_SELECTED_SHARES_FOLDER = "SelectedSharesFolders";
    /**
     * Filled from getUploadFolderName on the first doProcess that needs it, then reused for every
     * later task of this instance.
     */
    public String UPLOAD_FOLDER = "";
    private static final String SHARED_PICTURES = "Shared Pictures";
    private static final String SHARED_VIDEOS = "Shared Videos";
    /**
     * Current chunk size in bytes. It is static, so all instances share it. doUploadFile and
     * handleUpload reset it to the LAN or WAN start size, and fileUpload raises or lowers it
     * between chunks, never below 1024.
     */
    private static int chunks = 256 * 1000;
    // Cache the device which is used to upload photos
    private static Map<String, WanLanDetector> cachedWanlanDetectDeviceMap = new HashMap<String, WanLanDetector>();
    private UploadCameraManager uploadCameraManager = null;
    private DeviceManager deviceManager = null;
    /**
     * Socket read timeouts in milliseconds, set on the client before each chunk is sent: 90 s on
     * WAN and 30 s on LAN.
     */
    public static final int SOCKET_TIMEOUT = 90 * 1000;
    public static final int CONNECT_TIMEOUT = 90 * 1000;
    public static final int LAN_CONNECT_TIMEOUT = 30 * 1000;
    public static final int LAN_SOCKET_TIMEOUT = 30 * 1000;
    /**
     * Start chunk sizes: 3 * 1024 * 1000 = 3,072,000 bytes on LAN and 256,000 bytes on WAN. A slow
     * chunk only shrinks the size while it is above the WAN start size.
     */
    private static final int CHUNK_SIZE_LAN = 3 * 1024 * 1000;
    private static final int CHUNK_SIZE_WAN = 256 * 1000;
    /**
     * Given to the base manager in the constructor as the queue limit.
     */
    private static final int MAX_TASK_COUNT = 10000;
    private UpgradeAppWidgetListener upgradeAppWidgetListener = null;
    /**
     * Set by every network type change and cleared by doProcess only after a detection that does
     * not throw. The first task after a change therefore re-detects the device before uploading.
     */
    private AtomicBoolean wanLanChanged = new AtomicBoolean(false);

    /**
     * Called by doProcess after each successful upload, with the Camera that was uploaded.
     */
    public interface UpgradeAppWidgetListener {
        void upgradeAppWidget(Camera camera);
    }

    /**
     * Registered in the constructor. Every change marks the LAN/WAN state as stale. When the new
     * state has connectivity, it also asks the UploadCameraManager to continue uploads.
     */
    private NetworkDetect.NetworkTypeChangeListener listener = new NetworkDetect.NetworkTypeChangeListener() {
        @Override
        public void onNetworkTypeChanged(NetworkState networkState) throws Exception {
            Log.d(tag, "onNetworkTypeChanged: " + (networkState == null ? networkState : networkState.hasConnectivity()));
            wanLanChanged.set(true);
            if (uploadCameraManager != null && networkState != null && networkState.hasConnectivity()) {
                uploadCameraManager.uploadCameraContinue();
            }
        }

    };

    /**
     * Limits the queue to MAX_TASK_COUNT and registers the network listener, so network changes
     * reach this instance from the moment it is built.
     */
    public UploadImageTaskManager(Context context, DeviceManager deviceManager, UploadCameraManager uploadCameraManager) {
        this.context = context;
        this.uploadCameraManager = uploadCameraManager;
        this.deviceManager = deviceManager;
        setmMaxTaskCount(MAX_TASK_COUNT);
        NetworkDetect.addNetworkTypeChangeListener(listener);
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected boolean isRunTask() {
        // Tasks run only while NetworkDetect reports the network as usable.
        return NetworkDetect.isNetworkOk(context);
    }

    @Override
    protected boolean needIgnore(Camera object) {
        return false;
    }

    @Override
    protected boolean onAddRunningTask(Camera object, Camera runningObject) {
        return false;
    }

    @Override
    protected void onBeforeRun(Camera object) {
    }

    /**
     * Returns the cached WanLanDetector of the device, creating one if it is not cached yet.
     *
     * @param newDevice
     */
    private WanLanDetector getCachedDeviceWanLanStateByDevice(Device newDevice) {
        WanLanDetector wanLanDetector = null;

        // Lookup and insert happen under the map's lock, so two threads asking for the same device
        // UUID get the same detector. Because the map is static, a detector created by one
        // instance is also reused by every other instance.
        synchronized (cachedWanlanDetectDeviceMap) {
            if (cachedWanlanDetectDeviceMap.containsKey(newDevice.getUUID())) {
                wanLanDetector = cachedWanlanDetectDeviceMap.get(newDevice.getUUID());
            } else {
                // The new detector gets the device, the DeviceManager and this manager's
                // hashCode(). The cache key is the device UUID alone.
                wanLanDetector = new WanLanDetector(deviceManager, newDevice, null, this.hashCode());

                // cache all login status
                cachedWanlanDetectDeviceMap.put(newDevice.getUUID(), wanLanDetector);
                wanLanDetector = cachedWanlanDetectDeviceMap.get(newDevice.getUUID());
            }

            return wanLanDetector;
        }
    }

    /**
     * Close the Device on the Cached device
     *
     * @param device
     */
    public void closeDevice(Device device) {
        // Takes the device's detector out of the cache under the map lock, stops both of its
        // processes, unregisters it as a network listener and clears its device. An unknown UUID
        // does nothing, and any exception is logged, not thrown.
        try {
            synchronized (cachedWanlanDetectDeviceMap) {
                if (cachedWanlanDetectDeviceMap.containsKey(device.getUUID())) {
                    WanLanDetector wanLanDetector = cachedWanlanDetectDeviceMap.remove(device.getUUID());

                    wanLanDetector.breakProcessOne();
                    wanLanDetector.breakProcessTwo();

                    NetworkDetect.removeNetworkTypeChangeListener(wanLanDetector);
                    wanLanDetector.device = null;
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Close all the Devices
     */
    public void closeAllDevice() {
        // Closes every cached detector in the same way. Each entry is removed through the
        // iterator, so the map is not changed behind the loop. A failing stop or unregister call
        // is logged and the loop goes on, and clear() empties the map even if the loop ended
        // early.
        if (cachedWanlanDetectDeviceMap != null) {
            synchronized (cachedWanlanDetectDeviceMap) {
                try {
                    Set<Map.Entry<String, WanLanDetector>> set = cachedWanlanDetectDeviceMap.entrySet();
                    for (Iterator<Map.Entry<String, WanLanDetector>> it = set.iterator(); it.hasNext(); ) {
                        Map.Entry<String, WanLanDetector> entry = it.next();
                        String keyUUID = entry.getKey();
                        WanLanDetector wanLanDetector = entry.getValue();
                        if (cachedWanlanDetectDeviceMap.containsKey(keyUUID)) {
                            try {
                                wanLanDetector.breakProcessOne();
                                wanLanDetector.breakProcessTwo();

                                NetworkDetect.removeNetworkTypeChangeListener(wanLanDetector);
                            } catch (Exception e) {
                                Log.w(tag, e.getMessage(), e);
                            }

                            wanLanDetector.device = null;
                            it.remove();
                        }
                    }
                } catch (Exception e) {
                    Log.w(tag, e.getMessage(), e);
                }

                cachedWanlanDetectDeviceMap.clear();
            }
        }
    }

    /**
     * Chooses the remote root from the device's orionDeviceTypeId string. "1" uses the type's
     * upload root path. A numeric id of 6 or more uses the share saved in SelectedSharesFolders
     * under userName plus deviceTypeId, defaulting to "Public", with "/" appended. Any other id
     * gets "Public/". Example: id "7" with no saved key gives "Public/". An id that is neither "1"
     * nor numeric makes Integer.valueOf throw NumberFormatException.
     */
    private String getRootFolder(UploadFile uploadFile) throws OrionException {
        String root_folder = "";
        Device tmpDevice = deviceManager.getDeviceByOrionDeviceId(uploadFile.deviceId);

        if ("1".equals(tmpDevice.deviceType.orionDeviceTypeId)) {
            root_folder = tmpDevice.deviceType.getUploadRootPath();
        } else if (Integer.valueOf(tmpDevice.deviceType.orionDeviceTypeId) >= Integer.valueOf("6")) {
            String key = tmpDevice.userName + tmpDevice.deviceTypeId;
            root_folder = context.getSharedPreferences(PREFS_SELECTED_SHARES_FOLDER, Context.MODE_PRIVATE).getString(key, "Public") + "/";
        } else {
            root_folder = "Public/";
        }
        return root_folder;
    }

    /**
     * Runs one task in this order: record, local file check, device and detector, Wi-Fi-only rule,
     * detection, client, remote path, folder creation, upload, then bookkeeping and a 3 s pause.
     * Each early return leaves the record unchanged.
     */
    @Override
    protected void doProcess(Camera object) throws OrionException {
        if (object == null) {
            return;
        }
        boolean isUploadSuccess = false;
        Log.d(tag, "upload begin, photos fullPath= " + object.fullPath);
        // Reuses the stored UploadFile for this media id and device. Otherwise it builds a new one
        // from the Camera's fields, and updateUploadFile is called for it only after a successful
        // upload.
        UploadFile uploadFile = uploadCameraManager.findUploadFileById(object.id, object.deviceId);
        if (uploadFile == null) {
            uploadFile = new UploadFile();
            uploadFile.id = "" + object.id;
            uploadFile.imageId = object.id;
            uploadFile.deviceId = object.deviceId;
            uploadFile.fileName = object.display_name;
            uploadFile.fileLocation = object.fullPath;
            uploadFile.fileSize = object.size;
            uploadFile.date = object.date;
            uploadFile.fileType = object.mimeType;
            uploadFile.fullPath = object.virtualParentPath;
        }

        File srcFile = null;

        try {
            srcFile = new File(uploadFile.fileLocation);

            // A missing local file deletes its upload record and ends the task. An exception while
            // checking is only logged, and processing goes on.
            if (!srcFile.exists()) {
                uploadCameraManager.deleteUploadFile(uploadFile);
                Log.d(tag, ">> auto upload >> one file does not found on local storage, probably user has deleted it already. remove it from auto upload queue.");
                return;
            }
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }

        Device device = deviceManager.getDeviceByOrionDeviceId(uploadFile.deviceId);
        WanLanDetector wanLanDetector = getCachedDeviceWanLanStateByDevice(device);
        // From here on, the detector's own device is used, because detectDevice may replace it. A
        // cached detector can carry a device object from an earlier task with the same UUID.
        device = wanLanDetector.device;

        // In Wi-Fi-only mode, a task returns without uploading when no active network is of Wi-Fi
        // type.
        if (uploadCameraManager.wifiOnly()) {
            Set<Integer> curNetworkTypes = PhoneInfoUtils.getActiveNetworkTypes(context);
            if (!curNetworkTypes.contains(ConnectivityManager.TYPE_WIFI)) {
                return;
            }
        }

        try {
            // After a network change, detection runs once and the flag is cleared. If detectDevice
            // throws a DeviceException, the flag stays set and the device keeps its previous
            // value, so the next task tries again.
            if (wanLanChanged.get()) {
                device = wanLanDetector.detectDevice();
                wanLanChanged.set(false);
                Log.d(tag, "doProcess()  >> after detectDevice:: wanLanChanged = " + wanLanChanged.get());
            }

        } catch (DeviceException e) {
            Log.e(tag, "deviceException ...", e);
        }

        Log.d(tag, "doProcess()  >> wanLanDetector.isOnLine() = " + wanLanDetector.isOnLine() + ", getWdHttpClient =" + device.getWdHttpClient());

        // A second detection runs when the detector is offline or the device has no HTTP client.
        // If the detector is still offline afterwards, the task ends without uploading.
        if (!wanLanDetector.isOnLine() || device.getWdHttpClient() == null) {
            try {
                device = wanLanDetector.detectDevice();
            } catch (DeviceException e) {
                Log.e(tag, "doProcess()  >> detectDevice got failed ...", e);
            }

            if (!wanLanDetector.isOnLine()) {
                Log.w(tag, "doProcess()  >> wanLanDetector.detectDevice() got failed  return...");
                return;
            }
        }

        // The client matches the detector's current LAN or WAN state. A null client skips the
        // whole upload without logging.
        WdHttpClient httpClient = DefaultWdHttpClient.getHttpClient(device, wanLanDetector.isLan());

        String serverSubPath = "";

        if (object != null && httpClient != null) {
            ROOT_FOLDER = device.deviceType.getUploadRootPath();

            // The path uses getRootFolder's result. Note that getRootFolder looks the device up
            // again by its id.
            ROOT_FOLDER = getRootFolder(uploadFile);

            Log.e(tag, "*********** root folder ****************" + ROOT_FOLDER);

            if (TextUtils.isEmpty(UPLOAD_FOLDER)) {
                UPLOAD_FOLDER = getUploadFolderName(context);
            }
            String uploadFolder = UPLOAD_FOLDER;

            // The folder comes from the media's virtual parent path when set. Otherwise, for
            // upload folder type 13, a date subfolder is appended to the account-based name,
            // giving for example "abc/" followed by getDateString(date, 12).
            if (StringUtils.isNotEmpty(object.virtualParentPath)) {
                uploadFolder = object.virtualParentPath;
            } else if (uploadCameraManager.getUploadFolderType() == 13) {
                // sub folder named by the date taken
                uploadFolder = uploadFolder + "/";
                long date_taken = object.date;
                // A date whose decimal form has more than 12 digits is divided by 1000. For
                // example, 1,500,000,000,000 has 13 digits and becomes 1,500,000,000, while a
                // 10-digit value is used as it is.
                if (String.valueOf(date_taken).length() > 12) {
                    date_taken = date_taken / 1000;
                }

                uploadFolder = uploadFolder + StringUtils.getDateString(date_taken, 12);
            }

            // Example: root "Public/" and folder "abc" give "Public/abc". For a device type where
            // isSpecifyDeviceType is true, a video instead goes to "Public/Shared Videos/abc" and
            // a picture to "Public/Shared Pictures/abc".
            serverSubPath = ROOT_FOLDER + uploadFolder;

            if (device.deviceType.isSpecifyDeviceType()) {
                if (object.isVideo) {
                    serverSubPath = ROOT_FOLDER + SHARED_VIDEOS + "/" + uploadFolder;
                } else {
                    serverSubPath = ROOT_FOLDER + SHARED_PICTURES + "/" + uploadFolder;
                }
            }

            Log.e(tag, "*********** serverSubPath ****************" + serverSubPath);
            // 创建目录
            Map<String, WdFile> orionMediaMap = DirAgent.createAndGetDirectory(serverSubPath, device, wanLanDetector, context);
            // 开始上传文件数据
            if (!Thread.currentThread().isInterrupted()) {
                // orionMediaMap is the folder listing returned after the folder is created, keyed
                // by file name. handleUpload uses it to skip a remote file with the same name and
                // size, and fileUpload adds names that the rename step refused.
                isUploadSuccess = doUploadFile(serverSubPath, object, device, wanLanDetector, orionMediaMap);

                if (isUploadSuccess) {
                    // Only a successful upload sets status 1 and saves the record. It is also the
                    // only case that can delete the local file and notify the widget listener.
                    uploadFile.uploadStatus = 1;
                    uploadCameraManager.updateUploadFile(uploadFile);
                    // delete photo on the device after upload
                    if (object.deleteOnceUploadSuccess) {
                        File file = new File(object.fullPath);
                        if (file.exists()) {
                            file.delete();
                        }
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    }

                    if (upgradeAppWidgetListener != null) {
                        upgradeAppWidgetListener.upgradeAppWidget(object);
                    }
                }

                try {
                    // Pauses 3 s after every attempt that got this far, whether it succeeded or
                    // not. An interrupt ends the pause early, and catching the
                    // InterruptedException clears the thread's interrupt status.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Log.d(tag, " InterruptedException >> upload sucess:" + isUploadSuccess);
                }

                Log.d(tag, "upload sucess:" + isUploadSuccess);
            }

        }
    }

    /**
     * http put upload file and detect network for process.return boolean whether success to upload file
     *
     * @param serverSubPath 文件相对本地协议服务器的路径
     * @param photo         要上传的文件
     * @return boolean  whether success to upload file
     */
    @SuppressWarnings("unchecked")
	private boolean doUploadFile(
            String serverSubPath,
            Camera photo,
            Device newDevice,
            WanLanDetector wanLanDetector,
            Map<String, WdFile> photos) throws OrionException {
        // Sets the start chunk size from the detector's current state, then runs handleUpload. An
        // OrionException is logged by status and its error code string is stored on the Camera.
        // Status 668, which handleUpload throws when it has no device, is instead rethrown to
        // doProcess before the code is stored. Any other exception is logged, and the result stays
        // false.
        boolean result = false;
        if (photo != null) {
            if (wanLanDetector.isLan()) {
                chunks = CHUNK_SIZE_LAN;
            } else {
                chunks = CHUNK_SIZE_WAN;
            }
            try {
                result = handleUpload(serverSubPath, photo, newDevice, wanLanDetector, photos);
            } catch (OrionException e) {
                Log.e(tag, "upload file failed, fileName:" + photo.display_name + ") failed! error code : " + e.getStatusErrorCompCode(), e);
                if (e.getStatusCode() == HTTP_UNAUTHORIZED) {
                    Log.d(tag, "user is not logged-in : " + e.getStatusErrorCompCode());
                } else if (e.getStatusCode() == HTTP_NOT_FOUND) {
                    Log.d(tag, "file exists : " + e.getStatusErrorCompCode());
                } else if (e.getStatusCode() == HTTP_BAD_REQUEST) {
                    Log.d(tag, " request is invalid or share name is missing in the file_path : " + e.getStatusErrorCompCode());
                } else if (e.getStatusCode() == 668) {
                    throw e;
                }
                photo.errorCodeString = e.getStatusErrorCompCode();
            } catch (Exception e) {
                Log.e(tag, "upload file failed, fileName:" + photo.display_name, e);
            }
        }
        return result;
    }

    /**
     * Picks a remote name and calls fileUpload once per pass of the loop. The loop only repeats
     * after an OrionException whose status is 401 or outside 400–599, once the network is back and
     * the device is detected online again. It returns true when a same-name, same-size remote file
     * already exists or fileUpload succeeds. It returns false when interrupted or when the network
     * stays down for more than 30 s.
     */
    private boolean handleUpload(String serverSubPath, Camera photo, Device newDevice, WanLanDetector wanLanDetector, Map<String, WdFile> photos) throws OrionException {
        // The count of uploading
        int count = 0;

        // 处理重名的块文件
        boolean isContinue = true;
        while (isContinue) {
            try {
                // the current thread is interrupted maybe when the upload process of one file is completed
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                // The upload file name
                String destination = new File(photo.fullPath).getName();
                if (StringUtils.isNotEmpty(photo.virtualFileName)) {
                    destination = photo.virtualFileName;
                }

                int i = 1;
                // 得到文件名称
                String fileName = destination;
                // The name needs a dot. With none, lastIndexOf gives -1 and substring throws
                // StringIndexOutOfBoundsException, which is not an OrionException and reaches
                // doUploadFile's general catch.
                int index = fileName.lastIndexOf(".");
                String baseName = fileName.substring(0, index);
                String extensionName = fileName.substring(index, fileName.length());
                // Skip file exist if file with same name is existing in the remote folder
                if (photo != null && photos != null) {
                    // Example: the folder holds "IMG.jpg" of 100 bytes and the local file has 200
                    // bytes, so the name moves to "IMG-1.jpg", then "IMG-2.jpg", and so on. It
                    // stops at a free name, or at a listed name whose size equals the local size,
                    // which counts as already uploaded. A listed entry with a null value counts as
                    // size 0.
                    while (photos.containsKey(destination)) {
                        WdFile photo2 = photos.get(destination);
                        long photo2Size = photo2 == null ? 0 : photo2.size;

                        if (photo.size == photo2Size) {
                            Log.i(tag, destination + " have been uploaded!");
                            return true;
                        }
                        Log.i(tag, destination + " has same name file with different size. cameraPhoto.size = " + photo.size + "; photo.size=" + photo2Size);
                        destination = baseName + "-" + (i++) + extensionName;
                    }
                }

                // the current thread is interrupted maybe when the upload process of one file is completed
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                // Counts passes for the log lines, not for any limit.
                count++;

                Log.i(tag, photo.display_name + " is uploaded at " + count + " times");
                // upload the data and rename the temp file
                boolean rename = fileUpload(serverSubPath, photo, destination, newDevice, wanLanDetector, photos);

                return rename;

            } catch (OrionException ex) {
                // 服务器文件状态（服务器拒绝请求），上传响应状态
                // a status that the device sent, other than 401, is passed on; 401 goes on to the
                // device's detection below
                if (ex.getStatusCode() >= 400 && ex.getStatusCode() < 600 && ex.getStatusCode() != HTTP_UNAUTHORIZED) {
                    Log.d(tag, "fileUpload", ex);
                    throw ex;
                }
                // wait for the network: check every 5 seconds, give up after 30 seconds
                long lastTime = System.currentTimeMillis();
                while (true) {
                    // The deadline counts from when the wait began. Between checks of the elapsed
                    // time, the thread sleeps 5 s and then asks NetworkDetect whether the network
                    // is usable.
                    if (System.currentTimeMillis() - lastTime > 30000) {
                        Log.d(tag, "wait newtwork connection time out (30000ms) for " + photo.fullPath);
                        return false;
                    } else {
                        try {
                            if (Thread.currentThread().isInterrupted()) {
                                return false;
                            } else {
                                Log.d(tag, "wait newtwork connection on 5000ms for " + photo.fullPath);
                                Thread.sleep(5000);
                            }
                        } catch (Exception e) {
                            Log.e(tag, "sleep(5000)", ex);
                            if (e instanceof InterruptedException) {
                                // Restoring the interrupt status lets the check right after this
                                // return false, instead of waiting out the deadline.
                                Thread.currentThread().interrupt();
                            }
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            return false;
                        }

                        if (NetworkDetect.isNetworkOk(context)) {
                            break;
                        }
                    }
                }

                // With no device there is nothing to re-detect. Status 668 makes doUploadFile
                // rethrow instead of only logging.
                if (newDevice == null) {
                    throw new OrionException(668, null);
                }

                // 网络连接成功，则继续上传
                if (!NetworkDetect.isNetworkOk(context)) {
                    throw ex;
                }

                // the current thread is interrupted maybe when the upload process of one file is completed
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                Log.i(tag, "retry login at " + count + " times for the device of " + newDevice);
                //判断是LAN or WAN
                try {
                    // Re-detection may switch between LAN and WAN and gives the device used by the
                    // next pass. If it throws, the previous device is kept, and only the
                    // detector's online state decides whether the loop retries.
                    newDevice = wanLanDetector.detectDevice();
                } catch (DeviceException de) {
                    Log.e(tag, "handleUpload() >> Detect device was failed. ", de);
                }

                // detect device failed and get out from this method with exception
                if (!wanLanDetector.isOnLine()) {
                    // An offline detector ends the retry with the exception that started it.
                    throw ex;
                }
                // the current thread is interrupted maybe when the upload process of one file is completed
                else if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                // The chunk size restarts at the start value for the state that was just detected,
                // dropping any tuning from the failed attempt.
                if (wanLanDetector.isLan()) {
                    chunks = CHUNK_SIZE_LAN;
                } else {
                    chunks = CHUNK_SIZE_WAN;
                }
            }
        }

        return true;
    }

    /**
     * Returns the first "base-N.ext" that is not in photos, trying N from 1 up to the map's size.
     * A null or empty map gives "base-1.ext". Example: with "a.jpg" and "a-1.jpg" in the map, N=1
     * is taken and N=2 gives "a-2.jpg". An input of "a-1.jpg" yields names like "a-1-1.jpg",
     * because only the last dot splits the name.
     */
    private String renameUploadFileName(String srcFileName, Map<String, WdFile> photos) {
        int index = srcFileName.lastIndexOf(".");
        int len = photos == null ? 0 : photos.size();
        String baseName = srcFileName.substring(0, index);
        String extensionName = srcFileName.substring(index, srcFileName.length());
        String destination = srcFileName;
        if (len != 0) {
            for (int i = 0; i < len; i++) {
                destination = baseName + "-" + (i + 1) + extensionName;

                if (!photos.containsKey(destination)) {
                    break;
                }
            }
        }// 重新设置文件基础名称
        else {
            int i = 1;
            destination = baseName + "-" + i + extensionName;
        }

        return destination;
    }

    /**
     * @param serverSubPath 服务器存储远程文件的相对路径
     * @param cameraPhoto   本地照相文件的实体类
     * @param destination   服务器存储本地照相文件的名称
     * @return boolean 是否成功上传远程照相文件
     * @throws OrionException
     */
    @SuppressWarnings("resource")
    private boolean fileUpload(String serverSubPath, Camera cameraPhoto, String destination, Device newDevice, WanLanDetector wanLanDetector, Map<String, WdFile> photos) throws OrionException {
        // 文件都前面是"."表示隐藏文件
        String tempFileName = "";
        // 文件上载开始位置
        long offset = 0;
        // 文件输入流
        RandomAccessFile raf = null;

        // 初始化返回文件类
        WdFile orionFile = null;

        // Sends the file to a hidden temp name, "._A_" plus destination, in serverSubPath. It
        // first asks for the temp file's size. If that size is non-zero and the last 512 bytes
        // match the local file, the upload resumes there. Chunks are then sent with a range from
        // offset to offset + readCount. In finally, when the whole file has been sent and the last
        // status was success or none, it logs in again and renames the temp file to destination.
        String localFilePath = cameraPhoto.fullPath;

        long fileFactSize = 0;
        try {
            fileFactSize = new File(cameraPhoto.fullPath).length();
        } catch (Exception e) {
            Log.w(tag, "get photo file fact length", e);
        }
        // A mismatch between the media store size and the real file size is only logged. The real
        // length wins unless it is 0.
        if (fileFactSize != cameraPhoto.size) {
            Log.w(tag, "the size(" + cameraPhoto.size + ") of media store is different with the size of photo fact size(" + fileFactSize + ")!");
        }

        // prefer the actual file length, fall back to the media store size
        long fileSize = fileFactSize == 0 ? cameraPhoto.size : fileFactSize;

        //make sure directory ends with slash
        if (serverSubPath.lastIndexOf("/") != serverSubPath.length() - 1) {
            // Example: "Public/abc" becomes "Public/abc/". An empty path is left as it is, because
            // lastIndexOf and length - 1 are both -1.
            serverSubPath = serverSubPath + "/";
        }

        WdHttpClient httpClient = DefaultWdHttpClient.getHttpClient(newDevice, wanLanDetector.isLan());
        int statusCode = -1;
        try {
            // The body of this loop runs once. Every path in it returns or throws, and the
            // continue after a socket timeout belongs to the inner while loop.
            for (; ; ) {
                // the current thread is interrupted maybe when the upload process of one file is completed
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                tempFileName = "._A_" + destination;

                // 查询文件是否已经存在服务器上
                long size = 0;
                try {
                    String fullPath = serverSubPath + tempFileName;
                    orionFile = FileAgent.getFile(httpClient, newDevice, wanLanDetector.isLan(), fullPath);
                    // A size of 0 means there is no partial upload to resume.
                    size = orionFile.size;
                } catch (OrionException ex) {
                    // 认为文件是新上传的
                    if (ex.getStatusCode() == HTTP_NOT_FOUND) {
                        Log.d(tag, "fileUpload -> FileAgent.getFile " + tempFileName + " is the new file.");
                    } else {
                        // Any status other than 404 from the temp file lookup goes up unchanged.
                        // handleUpload rethrows it if it lies in 400–599 and is not 401, and
                        // otherwise waits for the network and retries.
                        throw ex;
                    }
                }
                Log.d(tag, serverSubPath + tempFileName + " size is " + size);

                // the current thread is interrupted maybe when the upload process of one file is completed
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                if (size != 0) {
                    // 检查数据是否已经上载
                    Log.d(tag, tempFileName + " compare with the last " + 1024 * 2 / 4 + " Byte Data.");
                    // Example: the temp file holds 3,072,000 matching bytes of a 5,000,000-byte
                    // file, so sending resumes at 3,072,000. On a mismatch, offset stays 0 and the
                    // whole file is sent again to the same temp name.
                    boolean isSame = FileContentsAgent.compareLast512ByteData(httpClient, newDevice, wanLanDetector.isLan(), serverSubPath, localFilePath, size, tempFileName);
                    if (isSame) {
                        offset = size;
                        Log.d(tag, size + " of " + tempFileName + " has been uploaded!");
                    } else {
                        Log.d(tag, offset + " of " + tempFileName + " has been uploaded!");
                        // 服务器文件损坏，从头进行上载
                    }
                    // 文件都已经上载完成
                    if (isSame && size == fileSize) {
                        Log.d(tag, tempFileName + " has finished to upload!");
                        return true;
                    }
                }

                // the current thread is interrupted maybe when the upload process of one file is completed
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                try {
                    // A local file that cannot be opened becomes status 404, which handleUpload
                    // rethrows because it lies in 400–599.
                    raf = new RandomAccessFile(localFilePath, "r");
                } catch (IOException e) {
                    statusCode = HTTP_NOT_FOUND;
                    // 文件打开失败本地被删除
                    throw new OrionException(HTTP_NOT_FOUND);
                }

                // the current thread is interrupted maybe when the upload process of one file is completed
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                // 本地照片数据
                int readCount = 0;
                // The buffer follows the current chunk size and is reallocated at the top of the
                // loop whenever a timeout or the tuning has changed that size.
                byte[] readData = new byte[chunks];
                // 上传文件到服务器
                while (offset < fileSize) {
                    if (readData.length != chunks) {
                        readData = new byte[chunks];
                    }

                    Log.d(tag, "upload chunk size is == " + chunks);

                    // the current thread is interrupted maybe when the upload process of one file is completed
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }

                    if (raf == null) {
                        try {
                            Log.d(tag, "open a local file of " + localFilePath);
                            raf = new RandomAccessFile(localFilePath, "r");
                        } catch (Exception e) {
                            statusCode = HTTP_NOT_FOUND;
                            Log.e(tag, "read file error", e);
                            throw new OrionException(HTTP_NOT_FOUND);
                        }
                    }
                    if (raf != null) {
                        try {
                            raf.seek(offset);
                            // A read can return fewer bytes than chunks, as it does for the last
                            // piece of the file. -1 leaves the loop.
                            readCount = raf.read(readData, 0, chunks);

                            Log.d(tag, String.format("read offset=%d, readData=%d of %s", offset, readCount, localFilePath));

                            if (readCount == -1) {
                                break;
                            }
                        } catch (Exception e) {
                            statusCode = HTTP_NOT_FOUND;
                            Log.e(tag, "read file error", e);
                            throw new OrionException(HTTP_NOT_FOUND);
                        }
                    }

                    // the current thread is interrupted maybe when the upload process of one file is completed
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }

                    // 照相文件数据封装成文件，以ByteArrayBody方式进行上传
                    ByteArrayBody byteArrayBody = null;

                    // A short read is copied into an array of exactly readCount bytes, so the body
                    // carries only the bytes read. The range string that follows is offset and
                    // offset + readCount, for example "0-256000" for a first full WAN chunk.
                    if (readCount < chunks) {
                        byte[] readDataTemp = new byte[readCount];
                        System.arraycopy(readData, 0, readDataTemp, 0, readCount);
                        byteArrayBody = new ByteArrayBody(readDataTemp, tempFileName);
                    } else {
                        byteArrayBody = new ByteArrayBody(readData, tempFileName);
                    }
                    // 设置上载文件的Content-Range值
                    String httpRange = offset + "-" + (offset + readCount);

                    // the current thread is interrupted maybe when the upload process of one file is completed
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }

                    // 上传照片文件数据至服务器上(返回httpResponse对象)
                    // reset http socket read timeout
                    if (wanLanDetector.isLan()) {
                        // The read timeout is set again before every chunk on the client's shared
                        // parameters, because the LAN or WAN state may differ from the previous
                        // task.
                        httpClient.getHttpClient().getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, LAN_SOCKET_TIMEOUT);
                    } else {
                        httpClient.getHttpClient().getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
                    }
                    HttpResponse httpResponse = null;
                    long startUploadDataTime = System.currentTimeMillis();
                    statusCode = -1;

                    try {
                        httpResponse = FileContentsAgent.fileUploadInChunks(httpClient, newDevice, wanLanDetector.isLan(), serverSubPath, tempFileName, httpRange, byteArrayBody);
                    } catch (SocketTimeoutException e) {
                        Log.e(tag, "fileUploadPutInchunks", e);
                        // On a read timeout, the same offset is sent again with a smaller chunk.
                        // chunks first drops to the bytes just read if that is fewer, then loses
                        // the step from getChunksChangeSize, with a floor of 1024. Examples:
                        // 256,000 becomes 245,760; 6,000 becomes 3,952; and 1,500 becomes 476,
                        // which is raised to 1,024.
                        chunks = readCount < chunks ? readCount : chunks;
                        chunks = chunks - getChunksChangeSize(chunks);

                        chunks = (chunks < 1024) ? 1024 : chunks;

                        continue;
                    }

                    // the current thread is interrupted maybe when the upload process of one file is completed
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }

                    if (httpResponse == null) {
                        // A null response throws status 0. Since that is outside 400–599,
                        // handleUpload waits for the network and retries.
                        throw new OrionException(0);
                    }

                    // 获取上载文件的状态码
                    statusCode = httpResponse.getStatusLine().getStatusCode();
                    Log.d(tag, String.format("statusCode %d; fileSize %s; httpRange %s; readCount %d; tempFileName %s", statusCode, fileSize, httpRange, readCount, tempFileName));
                    // Only 200 or 201 advance offset. Any other status throws. handleUpload
                    // rethrows it, except 401, for which it waits for the network and retries.
                    if (statusCode == HTTP_OK || statusCode == HTTP_CREATED) {
                        offset += readCount;

                        // Only a full chunk tunes the size. A chunk sent within 1 s grows it by
                        // one step. A chunk that took over 2 s shrinks it by one step while it is
                        // above the WAN start size. Example on LAN: 3,072,000 sent in 0.8 s
                        // becomes 3,082,240.
                        if (readCount >= chunks) {
                            if ((System.currentTimeMillis() - startUploadDataTime) <= 1000) {
                                chunks += getChunksChangeSize(chunks);
                            } else if (chunks > CHUNK_SIZE_WAN && (System.currentTimeMillis() - startUploadDataTime) > 2000) {
                                chunks -= getChunksChangeSize(chunks);
                            }
                            chunks = (chunks < 1024) ? 1024 : chunks;
                        }
                    } else {
                        throw new OrionException(statusCode);
                    }

                    // the current thread is interrupted maybe when the upload process of one file is completed
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                }

                return true;
            }
        } catch (OrionException ex) {
            // OrionExceptions pass through with their status. Any other exception is wrapped,
            // losing the status distinction that handleUpload relies on.
            throw ex;
        } catch (Exception e) {
            throw new OrionException(e);
        } finally {
            // A failure to close the file throws status 404 from finally, which replaces whatever
            // result or exception the try produced.
            if (raf != null) {
                try {
                    raf.close();
                    Log.d(tag, "close the file of " + cameraPhoto.display_name);
                } catch (IOException ex) {
                    Log.e(tag, "fileUpload()", ex);
                    throw new OrionException(HTTP_NOT_FOUND);
                }
            }

            // The rename runs only when offset equals fileSize and the last status was 200, 201 or
            // unset (-1). Unset covers a temp file that was already complete and matched, where
            // offset was set from its size. Because this is in finally, it also runs after the try
            // returned true, and a failed rename then becomes an exception. An interrupted thread
            // returns false here, which overrides the try's true.
            if ((statusCode == -1 || statusCode == HTTP_OK || statusCode == HTTP_CREATED) && (offset == fileSize)) {
                if (!Thread.currentThread().isInterrupted()) {
                    /////////////////////////////////////////////
                    // If the file upload is completely successful
                    // then remove “._A_” from the name
                    /////////////////////////////////////////////
                    // 把文件名称修改为服务器相应的文件名称
                    boolean isContinue = true;
                    // Each attempt logs in again: a local login when the device has no domain
                    // address, otherwise a device login. It then saves the cookies and renames the
                    // temp file, also passing the Camera's date. A 403 marks the name as taken in
                    // photos and retries with renameUploadFileName's next name: with only
                    // "IMG.jpg" marked, "IMG.jpg" becomes "IMG-1.jpg". Any other failure is
                    // thrown.
                    while (isContinue) {
                        try {
                            Log.d(tag, "rename the temp file to destination file name : " + destination);

                            if (TextUtils.isEmpty(newDevice.domainAddress)) {
                                LocalLoginAgent.localLogin(httpClient, newDevice.getLanUrl(), newDevice.userName, newDevice.password);
                            } else {
                                DeviceLoginAgent.login(httpClient, newDevice, wanLanDetector.isLan());
                            }

                            httpClient.saveCurrentCookies();

                            FileAgent.renameFile(httpClient, newDevice, wanLanDetector.isLan(), serverSubPath, tempFileName, destination, cameraPhoto.date);
                            isContinue = false;
                        } catch (OrionException ex) {
                            if (ex.getStatusCode() == HTTP_FORBIDDEN) {
                                photos.put(destination, null);
                                String newdestination = renameUploadFileName(destination, photos);
                                Log.d(tag, "rename the temp file to new destination file name : " + newdestination);
                                if (!StringUtils.isEquals(newdestination, destination)) {
                                    destination = newdestination;
                                } else {
                                    Log.e(tag, "can't rename the temp file. destination: " + destination + ", newdestination: " + newdestination);
                                    break;
                                }

                            } else {
                                Log.d(tag, "renameFile failure --> " + ex.getDescription());
                                throw ex;
                            }
                        } catch (Exception e) {
                            Log.e(tag, "renameFile()", e);
                            throw new OrionException(e);
                        }
                    }

                    // An interrupt arriving during the rename turns the result into false, even
                    // though the file is already renamed.
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }

                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Builds a folder name from the first account's name, cut before any "@". Failing that, it
     * uses "Android" plus the Wi-Fi MAC, then "Android" plus the telephony device id, and finally
     * "Android" alone. Each lookup's exception is logged and the next fallback is tried. Once the
     * MAC step runs without throwing, the name is non-empty, so the later steps act only when an
     * earlier call threw.
     */
    public static String getUploadFolderName(Context activity) {
        String uploadFolderName = null;
        // get sign account  firstly
        try {
            final Account account[] = PhoneInfoUtils.getAccounts(activity);
            if (account != null && account.length > 0 && !TextUtils.isEmpty(account[0].name)) {
                String name = account[0].name;

                int index = name.indexOf("@");
                // An "@" at position 0 keeps the whole account name.
                if (index > 0) {
                    name = name.substring(0, index);
                }

                uploadFolderName = name;
            }
        } catch (Exception ex) {
            Log.w(tag, "getUploadFolderName-->getAccounts", ex);
        }

        try {
            // couldn't get email then get WIFI mac address
            if (TextUtils.isEmpty(uploadFolderName)) {
                uploadFolderName = "Android" + PhoneInfoUtils.getWifiLanMac(activity);
            }
        } catch (Exception ex) {
            Log.w(tag, "getUploadFolderName-->getWifiLanMac", ex);
        }

        try {
            // couldn't get mac address then get deviceID
            if (TextUtils.isEmpty(uploadFolderName)) {
                TelephonyManager tm = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
                String gsmDeviceId = tm.getDeviceId();

                uploadFolderName = "Android" + gsmDeviceId;
            }
        } catch (Exception ex) {
            Log.w(tag, "getUploadFolderName-->getDeviceId", ex);
        }

        // finally get a default folder name
        if (TextUtils.isEmpty(uploadFolderName)) {
            uploadFolderName = "Android";
        }
        // format folder name which may includes symbols
        StringBuffer tmp = new StringBuffer();

        // Only ASCII letters and digits survive, for example "ab.cd-9@host" becomes "abcd9". The
        // result can be empty, such as for an account name made only of symbols.
        for (int i = 0; i < uploadFolderName.length(); i++) {
            char tmpChar = uploadFolderName.charAt(i);

            if ((tmpChar >= 'a' && tmpChar <= 'z') || (tmpChar >= 'A' && tmpChar <= 'Z') || (tmpChar >= '0' && tmpChar <= '9')) {
                tmp.append(tmpChar);
            }
        }

        return tmp.toString();
    }

    /**
     * Step for growing or shrinking chunks: 1024 bytes for sizes up to 5120, 2048 up to 10240, and
     * 10240 above that.
     */
    private int getChunksChangeSize(int chunks) {
        int result = 0;
        if (chunks <= 1024 * 5) {
            result = 1024;
        } else if (chunks <= 1024 * 10) {
            result = 1024 * 2;
        } else {
            result = 1024 * 10;
        }

        return result;
    }

    @Override
    protected void onAfterRun(Camera object) {
    }

    @Override
    protected boolean onException(Camera object, Exception e) {
        return false;
    }

    @Override
    protected void onOverRetryTimes(Camera object) {
    }

    @Override
    protected void onTaskFailure(Camera object) {
    }

    @Override
    protected void onInterrupt(Camera object) {
    }

    @Override
    protected void onTaskSuccess(Camera object) {
    }

    @Override
    protected String getTaskThreadName() {
        return "UploadImageTaskManager";
    }

    @Override
    protected String getTaskUUID(Camera t) {
        return StringUtils.getMD5HashCode(t.deviceId + "_" + t.getParentPath() + "_" + t.fullPath);
    }

    /**
     * Fixed values given to the base manager for each task: 3 retries, a 120 s timeout, a 20 s
     * interval and thread priority 1.
     */
    @Override
    protected int getRetryTimes() {
        return 3;
    }

    @Override
    protected int getTimeoutSeconds() {
        return 120;
    }

    @Override
    protected int getIntervalSeconds() {
        return 20;
    }

    @Override
    protected int getThreadPriority() {
        return 1;
    }

    public UpgradeAppWidgetListener getUpgradeAppWidgetListener() {
        return upgradeAppWidgetListener;
    }

    /**
     * doProcess reads this listener after each successful upload on the task thread. Null means no
     * notification.
     */
    public void setUpgradeAppWidgetListener(UpgradeAppWidgetListener upgradeAppWidgetListener) {
        this.upgradeAppWidgetListener = upgradeAppWidgetListener;
    }
}
