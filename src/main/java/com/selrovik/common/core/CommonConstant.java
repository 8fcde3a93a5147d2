/*
 * Groups constants shared across the code: Android SDK levels, a range for the media status check
 * interval, intent action strings, upload status codes, camera folder names, sort orders and
 * upload folder types. The nested interfaces act only as namespaces, so callers write names such
 * as CommonConstant.Status.STATUS_UPLOAD_COMPLETED.
 */
package com.selrovik.common.core;

public class CommonConstant {
    /**
     * These are Android API levels: 19 is KitKat and 18 is Jelly Bean 4.3.
     */
    public static final int ANDROID_SDK_KITKAT = 19;
    public static final int ANDROID_SDK_JELLYBEAN_3 = 18;

    /**
     * The value is in milliseconds: 1000 * 60 * 3 = 180000, and the maximum below is 360000.
     */
    public static final long MIN_MEDIA_STATUS_CHECK_INTERVAL = 1000 * 60 * 3; // 3 minutes
    public static final long MAX_MEDIA_STATUS_CHECK_INTERVAL = 1000 * 60 * 6; // 6 minutes

    /**
     * Interface fields are implicitly public static final, even without those modifiers.
     */
    public interface Action {
        String CAMERA_SCANNING = "android.intent.action.wd2go.CAMERA_SCANNING";
        String CAMERA_UPLOAD_CONTINUE = "android.intent.action.wd2go.CAMERA_UPLOAD_CONTINUE";
        String CAMERA_UPLOAD_NEW = "android.intent.action.wd2go.CAMERA_UPLOAD_NEW";
    }

    public interface Status {
        public static final int STATUS_UPLOAD_PREPARED = 0;
        public static final int STATUS_UPLOAD_COMPLETED = 1;
        public static final int STATUS_UPLOAD_CANCEL = 2;
    }

    public interface CameraFolder {
        public static final String STORE_FOLDER_NAME_100MEDIA = "100MEDIA";
        public static final String STORE_FOLDER_NAME_CAMERA = "Camera";
        public static final String STORE_FOLDER_NAME_100NIKON = "100NIKON";
        public static final String STORE_FOLDER_NAME_100ANDRO = "100ANDRO";
    }

    /**
     * Each field, ascending or descending, takes its own code from 0 to 3.
     */
    public interface SortType {
        public static final int SORT_BY_NAME_ASC = 0;
        public static final int SORT_BY_NAME_DESC = 1;
        public static final int SORT_BY_DATE_ASC = 2;
        public static final int SORT_BY_DATE_DESC = 3;
    }

    /**
     * The codes run from 11 to 13, so they stay apart from the 0 to 3 codes in SortType and
     * Status.
     */
    public interface UploadFolderType {
        public static final int UPLOAD_FOLDER_TYPE_FIX = 11;
        public static final int UPLOAD_FOLDER_TYPE_EDIT = 12;
        public static final int UPLOAD_FOLDER_TYPE_DATE = 13;
    }
}
