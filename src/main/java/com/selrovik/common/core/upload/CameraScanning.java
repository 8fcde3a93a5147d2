/*
 * Finds camera photos and videos in the Android MediaStore that lie under the DCIM folder of each
 * storage root it can detect, and records them per device through UploadCameraManager. The
 * constructor builds SQL LIKE filters on the file path column for images and videos. The scan and
 * count methods append a DATE_TAKEN comparison to those filters and query the image and video
 * tables. A row is inserted only when the manager has no record with the same media id and device
 * id. Loops stop early when the thread is interrupted or the manager's flags turn off, and the
 * synchronized methods keep scans on one instance from running at the same time.
 */
package com.selrovik.common.core.upload;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.UploadFile;
import com.selrovik.common.utils.ExternalStorageStateUtil;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraScanning {

    private static final String tag = CameraScanning.class.getSimpleName();

    /**
     * Set by the constructor and setDevcies and returned by getDevices; the scan methods take
     * their device list from uploadCameraManager.getDevices() instead.
     */
    private List<Device> devices;
    
    /**
     * Created lazily by setTimeStamp. For each device it holds the lower bound used by the last
     * scanning call that found media. Keys are matched through Device's equals and hashCode.
     */
    private Map<Device, Long> cacheBeforeInsertTimeStamp;

    private Context context;
    public static final AtomicBoolean FIRST = new AtomicBoolean(true);
    public static final AtomicBoolean UPLOADEXIST = new AtomicBoolean(false);
    private UploadCameraManager uploadCameraManager;
    /**
     * Both filters are null until reBuildMediaPathFilterString reaches its reset step. After that
     * each is either "" or "(clause OR clause ...) AND ", ready for one more condition to be
     * appended.
     */
    private String cameraImagePathFilter = null;
    private String cameraVideoPathFilter = null;
    /**
     * Projection shared by the image and video queries. Images.Media and Video.Media use the same
     * names for these media columns, including DATE_TAKEN, so one array serves both tables.
     */
    private String[] imagesColumns = {
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.TITLE,
        MediaStore.Images.Media.DATE_ADDED,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DATE_TAKEN
    };

    /**
     * Extra directory names tried for secondary storage. The first two are appended to the parent
     * of the primary storage path, the other two to the primary path itself (see the example at
     * the path-building step).
     */
    private static final String suffixExtSdCardPathSamsungS3 = "extSdCard/";
    private static final String suffixExtSdCardPathHTC = "emmc/";
    private static final String suffixExtSdCardPathMOTO = "-ext/";
    private static final String suffixExtSdCardPathOTHER = "external_sd/";

    /**
     * Builds the path filters at once, so the context must already be usable for
     * getExternalFilesDirs on API 19 and higher.
     */
    public CameraScanning(UploadCameraManager uploadCameraManager, Context Context, List<Device> devices) {
        this.uploadCameraManager = uploadCameraManager;
        this.context = Context;
        this.devices = devices;
        reBuildMediaPathFilterString();
    }

    /**
     * Gathers candidate storage roots, removes exact duplicates, adds DCIM to each root and joins
     * one LIKE clause per root with OR. Calling it again replaces both filters.
     */
    public void reBuildMediaPathFilterString() {
        try {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null) {
                List<String> allExtPaths = new ArrayList<String>();
                String sdCardPath = dir.getAbsolutePath().trim();
                String extSdCardPathS3 = new String();
                String extSdCardPathHTC = new String();

                // With primary path "/storage/emulated/0", the last '/' is at index 17, so the
                // parent is "/storage/emulated/". That gives "/storage/emulated/extSdCard/" and
                // "/storage/emulated/emmc/". If the path has no '/', both stay empty and are
                // skipped later.
                if (sdCardPath.lastIndexOf('/') > -1) {
                    String S3suffix = sdCardPath.substring(0, sdCardPath.lastIndexOf('/') + 1);
                    extSdCardPathS3 = S3suffix + CameraScanning.suffixExtSdCardPathSamsungS3;
                    extSdCardPathHTC = S3suffix + CameraScanning.suffixExtSdCardPathHTC;
                }
                String extSdCardPathMOTO = new String();
                // For "/storage/emulated/0" this gives "/storage/emulated/0-ext/", and the primary
                // path becomes "/storage/emulated/0/". The other candidate is then
                // "/storage/emulated/0/external_sd/".
                if (!sdCardPath.endsWith("/")) {
                    extSdCardPathMOTO = sdCardPath + CameraScanning.suffixExtSdCardPathMOTO;

                    sdCardPath = sdCardPath + "/";
                } else {
                    // Drops the trailing slash first, so that "-ext/" attaches to the folder name
                    // instead of forming a child folder.
                    extSdCardPathMOTO = sdCardPath.substring(0, sdCardPath.length() - 1) + CameraScanning.suffixExtSdCardPathMOTO;

                }
                String extSdCardPathOther = sdCardPath + CameraScanning.suffixExtSdCardPathOTHER;

                // List order becomes the order of the OR terms. Empty candidates are kept here but
                // filtered out when the clauses are built.
                allExtPaths.add(sdCardPath);
                allExtPaths.add(extSdCardPathS3);
                allExtPaths.add(extSdCardPathHTC);
                allExtPaths.add(extSdCardPathMOTO);
                allExtPaths.add(extSdCardPathOther);

                List<String> extPathList = ExternalStorageStateUtil.getAllExternalStorages();

                if (extPathList != null) {
                    // Adds a trailing slash before comparing, because contains() checks exact
                    // strings and the entries above all end in '/'.
                    for (String path : extPathList) {
                        if (!path.endsWith("/")) {
                            path = path + "/";
                        }

                        if (!allExtPaths.contains(path)) {
                            allExtPaths.add(path);
                        }

                    }
                }

                /**
                 * Also collect the storage roots reported by getExternalFilesDirs (API 19 and higher).
                 */
                try {
                    if (Build.VERSION.SDK_INT >= 19) {

                        File paths[] = this.context.getExternalFilesDirs("");
                        if (paths != null && paths.length > 0) {
                            String matchString = "/Android/data/";
                            int extIndex = -1;
                            String extPath = null;
                            // Each app-specific directory is cut back to its volume root. For
                            // example, "/storage/sdcard1/Android/data/pkg/files" becomes
                            // "/storage/sdcard1/", keeping the slash before "Android". When the
                            // marker is absent, or sits at index 0, the full path is added as it
                            // is.
                            for (File f : paths) {
                                if (f != null) {
                                    extPath = f.getAbsolutePath();
                                    extIndex = extPath.indexOf(matchString);
                                    if (extIndex > 0) {
                                        extPath = extPath.substring(0, extIndex + 1).trim();
                                    }
                                    if (StringUtils.isNotEmpty(extPath) && !allExtPaths.contains(extPath)) {
                                        allExtPaths.add(extPath);
                                    }
                                }

                            }

                        }

                    }
                } catch (Exception ex) {
                    // A failure here only logs. Roots gathered before this step are still used for
                    // the filters.
                    Log.w(tag, ex.getMessage(), ex);
                }

                String dcimDir = null;
                // Falls back to the literal folder name when the platform constant is empty.
                if (StringUtils.isEmpty(Environment.DIRECTORY_DCIM)) {
                    dcimDir = "DCIM";
                } else {
                    dcimDir = Environment.DIRECTORY_DCIM;
                }
                // Reset before appending, so a rebuild never extends the previous filter.
                cameraImagePathFilter = "";
                cameraVideoPathFilter = "";
                for (String path : allExtPaths) {
                    if (!StringUtils.isEmpty(path)) {
                        if (!path.endsWith("/")) {
                            path = path + "/";
                        }
                        // For example, "/storage/emulated/0/" becomes "/storage/emulated/0/DCIM",
                        // which is then matched with a trailing "/%".
                        path = path + dcimDir;
                        // quotes in the path must not end the SQL string literal
                        String escapedPath = path.replace("'", "''");
                        if (!StringUtils.isEmpty(cameraImagePathFilter)) {
                            cameraImagePathFilter = cameraImagePathFilter + " OR ";
                        }
                        // The "/%" pattern matches files in DCIM and in any of its subfolders, but
                        // not a sibling folder whose name only starts with "DCIM".
                        cameraImagePathFilter += Images.ImageColumns.DATA + " LIKE '" + escapedPath + "/%'";

                        if (!StringUtils.isEmpty(cameraVideoPathFilter)) {
                            cameraVideoPathFilter = cameraVideoPathFilter + " OR ";
                        }
                        cameraVideoPathFilter += Video.VideoColumns.DATA + " LIKE '" + escapedPath + "/%'";
                    }
                }
                // The parentheses keep the OR group together before the appended condition, giving
                // "(A OR B) AND datetaken > ?". Without them the AND would bind only to the last
                // path clause.
                if (!StringUtils.isEmpty(cameraImagePathFilter)) {
                    cameraImagePathFilter = "(" + cameraImagePathFilter + ") AND ";
                }
                if (!StringUtils.isEmpty(cameraVideoPathFilter)) {
                    cameraVideoPathFilter = "(" + cameraVideoPathFilter + ") AND ";
                }
                if (Log.DEBUG.get()) {
                    Log.d(tag, ">> cameraImagePathFilter >> " + cameraImagePathFilter);
                    Log.d(tag, ">> cameraVideoPathFilter >> " + cameraVideoPathFilter);
                }
            }//close external storage not null
        } catch (Exception ex) {
            // Any exception is only logged. Each filter keeps whatever value it had reached at
            // that point.
            Log.w(tag, "get cameraPathFilter error: " + ex.getMessage());
        }
    }

    /**
     * Inserts media taken after each device's stored timestamp and returns the number of rows
     * actually inserted across all devices. Images come first, then videos unless photoOnly is
     * set. When a device yields any media, its stored timestamp is moved forward through
     * setTimeStamp.
     */
    public synchronized int scanning(boolean photoOnly) {
        int realCount = 0;

        List<Device> currentDevices = uploadCameraManager.getDevices();

        Log.d(tag, "== scanning>> currentDevices size = " + currentDevices.size());

        String imageQueryString = StringUtils.isEmpty(this.cameraImagePathFilter) ? "" : this.cameraImagePathFilter;
        String videoQueryString = StringUtils.isEmpty(this.cameraVideoPathFilter) ? "" : this.cameraVideoPathFilter;

        // DATE_TAKEN is in milliseconds since the epoch, and the bound is passed as a string
        // argument to the single '?' placeholder.
        imageQueryString = imageQueryString + Images.ImageColumns.DATE_TAKEN + " > ? ";
        videoQueryString = videoQueryString + Video.VideoColumns.DATE_TAKEN + " > ? ";

		for (Device device : currentDevices) {
			// Checked once per device. Either condition ends the whole scan, not just the current
			// device.
			if (Thread.currentThread().isInterrupted() || !this.uploadCameraManager.getAutoUpload()) {
				break;
			}

			List<UploadFile> newMediaList = null;
			long beforeInsertTimeStamp = this.uploadCameraManager.getTimeStamp(device);
		    // The images are sorted newest first, and the videos are appended after them, also
		    // newest first.
		    newMediaList = this.getLatestImagesFromMediaStore(imageQueryString, new String[] { String.valueOf(beforeInsertTimeStamp) }, device);
			
		    if (!photoOnly) {
			    newMediaList.addAll(this.getLatestVideosFromMediaStore(videoQueryString, new String[]{String.valueOf(beforeInsertTimeStamp)}, device));
		    }
		    if (!newMediaList.isEmpty()) {
                // Caches the bound used for this query and stores the current time as the device's
                // new lower bound, so the next call only sees media taken after this moment.
                this.setTimeStamp(device,beforeInsertTimeStamp);
                    int count = 0;
                    try {
                        for (UploadFile uploadFile : newMediaList) {
                            // The media id together with the device id identifies a record, so
                            // media already known for this device is counted neither here nor in
                            // realCount.
                            if (this.uploadCameraManager.findUploadFileById(uploadFile.imageId, uploadFile.deviceId) == null) {
                                this.uploadCameraManager.insertUploadFile(uploadFile);
                                realCount ++;
                            }
                            // Because count starts at 0, the 50 ms pause happens before the 1st,
                            // 51st, 101st item and so on. An exception, including an interrupted
                            // sleep, ends this device's list and the loop moves on to the next
                            // device.
                            if (count % 50 == 0) {
                                Thread.sleep(50);
                            }
                            count ++;
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            if (!this.uploadCameraManager.getAutoUpload()) {
                                break;
                            }
                        }//end for
                    } catch (Exception ex) {
                        Log.w(tag, ex.getMessage(), ex);
                    }
                    newMediaList.clear();

            }//end if
		}//end upload device for loop

		return realCount;
	}

    /**
     * Remove followed by put has the same effect as a plain put: the cache ends up holding the
     * value passed in. The manager, by contrast, receives the wall-clock time in milliseconds.
     */
    private void setTimeStamp(Device device, long timestamp){
        if(null==cacheBeforeInsertTimeStamp){
            cacheBeforeInsertTimeStamp = new HashMap<Device, Long>();
        }

        if(cacheBeforeInsertTimeStamp.containsKey(device)){
            cacheBeforeInsertTimeStamp.remove(device);
        }
        cacheBeforeInsertTimeStamp.put(device, timestamp);

        //store the current time as the device's new timestamp
        this.uploadCameraManager.setTimeStamp(device, System.currentTimeMillis());
    }

    /**
     * Same flow as scanning, but it selects media taken before the device's upload-existing cutoff
     * and never changes that cutoff. Repeated calls therefore select the same media again, and
     * only the id check keeps duplicates out. The device loop stops on uploadExist(), while the
     * per-item loop and the media queries stop on getAutoUpload().
     */
    public synchronized int scanningUploadExist(boolean photoOnly) {
        int realCount = 0;

        List<Device> currentDevices = uploadCameraManager.getDevices();
        
        Log.d(tag,"== scanningUploadExist>> currentDevices size = "+currentDevices.size());

        String imageQueryString = StringUtils.isEmpty(this.cameraImagePathFilter) ? "" : this.cameraImagePathFilter;
        String videoQueryString = StringUtils.isEmpty(this.cameraVideoPathFilter) ? "" : this.cameraVideoPathFilter;

        // Strictly less than the cutoff, so media taken exactly at the cutoff time is not selected
        // here.
        imageQueryString = imageQueryString + Images.ImageColumns.DATE_TAKEN + " < ? ";
        videoQueryString = videoQueryString + Video.VideoColumns.DATE_TAKEN + " < ? ";

        for (Device device : currentDevices) {
            if (Thread.currentThread().isInterrupted() || !this.uploadCameraManager.uploadExist()) {
                break;
            }

            List<UploadFile> newMediaList = null;

            long uploadTime = this.uploadCameraManager.getUploadExistingTimestamp(device);

            Log.d(tag,"== scanningUploadExist>> uploadTime ="+uploadTime+", device ="+device);
            newMediaList = this.getLatestImagesFromMediaStore(imageQueryString, new String[]{String.valueOf(uploadTime)}, device);
            
            if (!photoOnly) {
                newMediaList.addAll(this.getLatestVideosFromMediaStore(videoQueryString, new String[]{String.valueOf(uploadTime)}, device));
            }
            if (!newMediaList.isEmpty()) {
                int count = 0;
                try {
                    for (UploadFile uploadFile : newMediaList) {
                        if (this.uploadCameraManager.findUploadFileById(uploadFile.imageId, uploadFile.deviceId) == null) {
                            this.uploadCameraManager.insertUploadFile(uploadFile);
                            realCount ++;
                        }
                        if (count % 50 == 0) {
                            Thread.sleep(50);
                        }
                        count ++;
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        if (!this.uploadCameraManager.getAutoUpload()) {
                            break;
                        }
                    }//end for
                } catch (Exception ex) {
                    Log.w(tag, ex.getMessage(), ex);
                }
                newMediaList.clear();

            }//end if
        }

        return realCount;
    }


    /**
     * Runs the caller's selection against the image table, newest first, and maps every row to an
     * UploadFile tagged with the device's orionDeviceId, without inserting anything. It always
     * returns a list, possibly partial or empty after an error, so callers can call addAll on it
     * directly.
     */
    public List<UploadFile> getLatestImagesFromMediaStore(String selection, String[] selectionArgs, Device device) {
        Cursor cursor = null;
        List<UploadFile> newMediaList = new ArrayList<UploadFile>();

        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imagesColumns, selection,
                    selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");


            while (cursor != null && cursor.moveToNext()) {
                UploadFile uploadFile = new UploadFile();
                uploadFile.imageId = cursor.getInt(cursor.getColumnIndexOrThrow(Media._ID));
                uploadFile.fileLocation = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
                uploadFile.fileName = cursor.getString(cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME));
                uploadFile.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE));
                uploadFile.fileType = cursor.getString(cursor.getColumnIndexOrThrow(Media.MIME_TYPE));

                // In MediaStore, DATE_MODIFIED and DATE_ADDED are in seconds, while DATE_TAKEN is
                // in milliseconds. The three date fields therefore use different units.
                uploadFile.modifiedDate = cursor.getLong(cursor.getColumnIndexOrThrow(Media.DATE_MODIFIED));

                uploadFile.createDate = cursor.getLong(cursor.getColumnIndexOrThrow(Media.DATE_ADDED));
                uploadFile.date = cursor.getLong(cursor.getColumnIndexOrThrow(Media.DATE_TAKEN));
                uploadFile.deviceId = device.orionDeviceId;

                newMediaList.add(uploadFile);

                // The check runs after the row is added, so a stopped read still returns the rows
                // collected so far, including the current one.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                if (!this.uploadCameraManager.getAutoUpload()) {
                    break;
                }
            }

        } catch (Exception ex) {
            Log.e(tag, "getLatestImagesFromMediaStore error >>", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return newMediaList;
    }

    /**
     * Video counterpart of getLatestImagesFromMediaStore. It uses the same projection, and its
     * sort key names the same DATE_TAKEN column through the image constant.
     */
    public List<UploadFile> getLatestVideosFromMediaStore(String selection, String[] selectionArgs, Device device) {
        Cursor cursor = null;
        List<UploadFile> newMediaList = new ArrayList<UploadFile>();

        try {
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, imagesColumns, selection,
                    selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");

            while (cursor != null && cursor.moveToNext()) {
                UploadFile uploadFile = new UploadFile();
                uploadFile.imageId = cursor.getInt(cursor.getColumnIndexOrThrow(Video.Media._ID));
                uploadFile.fileLocation = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.DATA));
                uploadFile.fileName = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.DISPLAY_NAME));
                uploadFile.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(Video.Media.SIZE));
                uploadFile.fileType = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.MIME_TYPE));

                uploadFile.modifiedDate = cursor.getLong(cursor.getColumnIndexOrThrow(Video.Media.DATE_MODIFIED));

                uploadFile.createDate = cursor.getLong(cursor.getColumnIndexOrThrow(Video.Media.DATE_ADDED));
                uploadFile.date = cursor.getLong(cursor.getColumnIndexOrThrow(Video.Media.DATE_TAKEN));
                uploadFile.deviceId = device.orionDeviceId;

                newMediaList.add(uploadFile);

                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                if (!this.uploadCameraManager.getAutoUpload()) {
                    break;
                }
            }

        } catch (Exception ex) {
            Log.e(tag, "getLatestVideosFromMediaStore error >>", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return newMediaList;
    }

    /**
     * Reads and inserts in one pass without building a list. It returns the number of new rows,
     * while totalCount counts every row read and is logged. totalCount is incremented before the
     * check, so the pause comes after rows 50, 100 and so on.
     */
    public synchronized int insertMediaStoreImages(String selection, String[] selectionArgs, Device device) {
        Cursor cursor = null;
        int totalCount = 0, realCount = 0;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imagesColumns, selection,
                    selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");

            while (cursor != null && cursor.moveToNext()) {
                UploadFile uploadFile = new UploadFile();
                uploadFile.imageId = cursor.getInt(cursor.getColumnIndexOrThrow(Media._ID));
                uploadFile.fileLocation = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
                uploadFile.fileName = cursor.getString(cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME));
                uploadFile.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE));
                uploadFile.fileType = cursor.getString(cursor.getColumnIndexOrThrow(Media.MIME_TYPE));

                uploadFile.modifiedDate = cursor.getLong(cursor.getColumnIndexOrThrow(Media.DATE_MODIFIED));

                uploadFile.createDate = cursor.getLong(cursor.getColumnIndexOrThrow(Media.DATE_ADDED));
                uploadFile.date = cursor.getLong(cursor.getColumnIndexOrThrow(Media.DATE_TAKEN));
                uploadFile.deviceId = device.orionDeviceId;
                if (this.uploadCameraManager.findUploadFileById(uploadFile.imageId, uploadFile.deviceId) == null) {
                    this.uploadCameraManager.insertUploadFile(uploadFile);
                    realCount++;
                }
                totalCount++;
                if (totalCount % 50 == 0) {
                    Thread.sleep(50);
                }

                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                if (!this.uploadCameraManager.getAutoUpload()) {
                    break;
                }
            }

            Log.d(tag, "query image count =" + totalCount + ", realCount =" + realCount);
        } catch (Exception ex) {
            Log.e(tag, "insertMediaStoreImages error >>", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return realCount;
    }

    /**
     * Video counterpart of insertMediaStoreImages, with the same dedupe check, pacing and stop
     * checks.
     */
    public synchronized int insertMediaStoreVideos(String selection, String[] selectionArgs, Device device) {
        Cursor cursor = null;
        int totalCount = 0, realCount = 0;
        try {
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, imagesColumns, selection,
                    selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");

            while (cursor != null && cursor.moveToNext()) {
                UploadFile uploadFile = new UploadFile();
                uploadFile.imageId = cursor.getInt(cursor.getColumnIndexOrThrow(Video.Media._ID));
                uploadFile.fileLocation = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.DATA));
                uploadFile.fileName = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.DISPLAY_NAME));
                uploadFile.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(Video.Media.SIZE));
                uploadFile.fileType = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.MIME_TYPE));

                uploadFile.modifiedDate = cursor.getLong(cursor.getColumnIndexOrThrow(Video.Media.DATE_MODIFIED));

                uploadFile.createDate = cursor.getLong(cursor.getColumnIndexOrThrow(Video.Media.DATE_ADDED));
                uploadFile.date = cursor.getLong(cursor.getColumnIndexOrThrow(Video.Media.DATE_TAKEN));
                uploadFile.deviceId = device.orionDeviceId;
                if (this.uploadCameraManager.findUploadFileById(uploadFile.imageId, uploadFile.deviceId) == null) {
                    this.uploadCameraManager.insertUploadFile(uploadFile);
                    realCount++;
                }
                totalCount++;
                if (totalCount % 50 == 0) {
                    Thread.sleep(50);
                }

                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                if (!this.uploadCameraManager.getAutoUpload()) {
                    break;
                }
            }

            Log.d(tag, "query video count =" + totalCount + ", realCount =" + realCount);
        } catch (Exception ex) {
            Log.e(tag, "insertMediaStoreImages error >>", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return realCount;
    }
    


	/**
	 * Returns the stored list, which is not necessarily the one the scans get from the manager.
	 */
	public List<Device> getDevices() {
		return devices;
	}

    /**
     * Returns Long.MAX_VALUE until a scanning call on this instance has found media for the
     * device. After that it returns the lower bound that call used, not the newer time handed to
     * the manager.
     */
    public long getTimeStamp(Device device){
        long timestamp = Long.MAX_VALUE;
        if(cacheBeforeInsertTimeStamp != null && cacheBeforeInsertTimeStamp.containsKey(device)){
            timestamp = cacheBeforeInsertTimeStamp.get(device);
        }

        return timestamp;
    }

	public void setDevcies(List<Device> devices) {
		this.devices = devices;
	}

    /**
     * Counts matching media with a COUNT(*) projection, using the same path filters and one "> ?"
     * bound for both tables. For example, 12 images and 3 videos give 15, or 12 when isPhotosOnly
     * is set. Any failure is logged, and whatever was counted before it is returned, so the result
     * is 0 if the image query fails.
     */
    public int getTotalCountFromCamera(long timestamp, boolean isPhotosOnly) {
        Cursor imageCursor = null;
        Cursor videoCursor = null;
        int totalCount = 0;
        String imageQueryString = StringUtils.isEmpty(this.cameraImagePathFilter) ? "" : this.cameraImagePathFilter;
        String videoQueryString = StringUtils.isEmpty(this.cameraVideoPathFilter) ? "" : this.cameraVideoPathFilter;

        imageQueryString = imageQueryString + Images.ImageColumns.DATE_TAKEN + " > ? ";
        videoQueryString = videoQueryString + Video.VideoColumns.DATE_TAKEN + " > ? ";
        try {
            imageCursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, new String[]{"COUNT(*)"},
                    imageQueryString,
                    new String[]{String.valueOf(timestamp)}, null);
            // The count query returns a single row, whose first column is the count.
            if (imageCursor != null && imageCursor.moveToFirst()) {
                totalCount = imageCursor.getInt(0);

            }
            if (!isPhotosOnly) {
                videoCursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, new String[]{"COUNT(*)"},
                        videoQueryString,
                        new String[]{String.valueOf(timestamp)}, null);
            }
            // videoCursor stays null when only photos are counted, so nothing is added in that
            // case.
            if (videoCursor != null && videoCursor.moveToFirst()) {
                totalCount += videoCursor.getInt(0);

            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
        } finally {
            // Both cursors are closed in finally, covering the cases where a query failed or was
            // never run.
            if (imageCursor != null) {
                imageCursor.close();
            }
            if (videoCursor != null) {
                videoCursor.close();
            }
        }
        return totalCount;
    }
}
