/*
 * Reads the device media store to build gallery data: the folders (buckets) that hold images, or
 * videos when no image bucket exists, and the items of one folder as Camera objects with photos
 * and videos merged newest first. A second path tracks new captures: getLatestAddDate records in
 * two static fields the newest date_added of images and of videos in four camera-style folders,
 * hasTakePhotos reports whether either baseline is set, and getCameraGridTakeData returns only
 * items added after those baselines and clears them once it finds any. While both baselines are
 * zero getCameraGridTakeData returns an empty list, so getLatestAddDate has to run first. Every
 * query closes its cursor in a finally block and logs failures instead of throwing them.
 */
package com.selrovik.common.base.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.selrovik.common.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class CameraRecord {
    private static final String tag = "CameraRecord";
    /**
     * Prefixes tested with startsWith against each row's MIME type, to correct the video flag when
     * a row's type disagrees with the table it came from.
     */
    public static final String MIME_TYPE_IMAGE = "image/";
    public static final String MIME_TYPE_VIDEO = "video/";

    /**
     * Bucket display names treated as camera output; getLatestAddDate and getCameraGridTakeData
     * bind all four into the same IN (?, ?, ?, ?) filter, so adding a name means adding a
     * placeholder and argument to each of those four queries.
     */
    public static final String STORE_FOLDER_NAME_CAMERA = "Camera";
    public static final String STORE_FOLDER_NAME_100MEDIA = "100MEDIA";
    public static final String STORE_FOLDER_NAME_100ANDRO = "100ANDRO";
    public static final String STORE_FOLDER_NAME_100NIKON = "100NIKON";

    /**
     * Per-type baselines for new-capture detection: the largest date_added seen in the camera
     * folders at the last getLatestAddDate call. Zero means no baseline, and getCameraGridTakeData
     * resets both to zero after returning any item.
     */
    private static long latestAddedDateImage = 0;
    private static long latestAddedDateVideo = 0;

    /**
     * Returns one CameraFolders per row of the image bucket query, newest-modified first. The
     * video table is queried only when that query gives no rows or a null cursor, so video-only
     * buckets appear only when there are no image buckets at all. On an exception the error is
     * logged and the folders collected so far are returned.
     */
    public static List<CameraFolders> getCameraFolders(Context context) {

        final ArrayList<CameraFolders> mFolders = new ArrayList<CameraFolders>();

        Cursor cur = null;
        try {
            ContentResolver cr = context.getContentResolver();
            Uri baseUri = Images.Media.EXTERNAL_CONTENT_URI;
            // Appends distinct=true as a URI query parameter; the loop below still makes one
            // folder per returned row and does no deduplication of its own.
            baseUri = baseUri.buildUpon().appendQueryParameter("distinct", "true")
                    .build();

            String[] projection = {Images.ImageColumns.BUCKET_ID,
                    Images.ImageColumns.BUCKET_DISPLAY_NAME};

            cur = cr.query(baseUri, projection, null, null,
                    Images.Media.DATE_MODIFIED + " DESC");

            if (cur != null && cur.getCount() > 0) {
                CameraFolders f = null;
                // getCount() > 0 ensures moveToFirst lands on a row, so the do-while can build a
                // folder before its first moveToNext.
                cur.moveToFirst();

                do {
                    f = new CameraFolders(cur);
                    mFolders.add(f);

                } while (cur.moveToNext());
            } else {
                // no image buckets, fall back to video buckets
                if (cur != null) {
                    // The empty image cursor is closed here because cur is reassigned below and
                    // the finally block only closes whichever cursor cur holds last.
                    cur.close();
                }

                // Mirrors the image query with the video table's bucket columns, detecting an
                // empty result with moveToFirst instead of getCount.
                baseUri = Video.Media.EXTERNAL_CONTENT_URI;
                baseUri = baseUri.buildUpon().appendQueryParameter("distinct", "true")
                        .build();

                projection = new String[]{Video.VideoColumns.BUCKET_ID,
                        Video.VideoColumns.BUCKET_DISPLAY_NAME};

                cur = cr.query(baseUri, projection, null, null,
                        Video.Media.DATE_MODIFIED + " DESC");

                if (cur != null && cur.moveToFirst()) {
                    CameraFolders f = null;
                    do {
                        f = new CameraFolders(cur);
                        mFolders.add(f);
                    } while (cur.moveToNext());
                }
            }

        } catch (Exception ex) {
            Log.e(tag, "getCameraFolders", ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return mFolders;
    }


    /**
     * Check if file size is at least 1K.
     *
     * @return true, if valid.
     */
    private static boolean isValid(Camera camera, Context context) {
        boolean is_valid = false;
        try {
            // Rejects 1023 bytes and accepts 1024; a null camera throws inside the try, is logged,
            // and ends as false.
            if (camera.size > 1023) {
                is_valid = true;
            }
        } catch (Exception ex) {
            Log.w(tag, ex.getMessage(), ex);
        }
        return is_valid;
    }

    /**
     * Lists one bucket's items: the video and then the image table are queried by folder.bucketId,
     * each row becomes a Camera whose parent is the folder, rows under 1024 bytes are dropped, and
     * the two lists are merged by date, newest first. Each query failure is logged and leaves that
     * list empty or partly filled.
     */
    public static ArrayList<Camera> getCameraGridData(Context context, CameraFolders folder) {
        ArrayList<Camera> camera_list = new ArrayList<Camera>();

        ArrayList<Camera> photos_list = new ArrayList<Camera>();
        ArrayList<Camera> videos_list = new ArrayList<Camera>();

        Cursor cur = null;
        try {
            ContentResolver cr = context.getContentResolver();
            String[] projection = {Video.VideoColumns._ID, Video.VideoColumns.DATA,
                    Video.VideoColumns.SIZE,
                    Video.VideoColumns.DATE_TAKEN, Video.VideoColumns.DISPLAY_NAME,
                    Video.VideoColumns.DATE_MODIFIED,
                    Video.VideoColumns.MIME_TYPE};

            cur = cr.query(Video.Media.EXTERNAL_CONTENT_URI, projection,
                    Video.VideoColumns.BUCKET_ID + " = ?", new String[]{folder.bucketId},
                    Video.Media.DATE_TAKEN + " DESC");
            if (cur != null && cur.moveToFirst()) {
                do {
                    Camera item = new Camera(cur);
                    item.parent = folder;
                    // Video-table rows default to video, but a row whose MIME type starts with
                    // image/ is flagged as a photo again.
                    item.setVideo(true);

                    if (item.mimeType != null && item.mimeType.startsWith(MIME_TYPE_IMAGE)) {
                        item.setVideo(false);
                    }

                    // Undersized items are logged and left out of the result.
                    if (!isValid(item, context)) {
                        Log.e(tag, "skip bad video >> " + item);
                    } else {
                        videos_list.add(item);
                    }

                } while (cur.moveToNext());
            }

        } catch (Exception ex) {
            Log.e(tag, "", ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        try {
            ContentResolver cr = context.getContentResolver();
            String[] projection = {Images.ImageColumns._ID, Images.ImageColumns.DATA,
                    Images.ImageColumns.SIZE,
                    Images.ImageColumns.DATE_TAKEN, Images.ImageColumns.DISPLAY_NAME,
                    Images.ImageColumns.DATE_MODIFIED,
                    Images.ImageColumns.MIME_TYPE, Images.ImageColumns.ORIENTATION};

            cur = cr.query(Images.Media.EXTERNAL_CONTENT_URI, projection,
                    Images.ImageColumns.BUCKET_ID + " = ?", new String[]{folder.bucketId},
                    Images.Media.DATE_TAKEN + " DESC");
            if (cur != null && cur.moveToFirst()) {
                do {
                    Camera item = new Camera(cur);
                    item.parent = folder;

                    // Only a MIME type starting with video/ sets the flag here; otherwise the item
                    // keeps whatever flag the Camera constructor gave it.
                    if (item.mimeType != null && item.mimeType.startsWith(MIME_TYPE_VIDEO)) {
                        item.setVideo(true);
                    }

                    if (!isValid(item, context)) {
                        Log.e(tag, "skip bad image >> " + item);
                    } else {
                        photos_list.add(item);
                    }

                } while (cur.moveToNext());
            }

        } catch (Exception ex) {
            Log.e(tag, "", ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // combine videos and photos both list via order by date_taken desc
        int pi = 0;
        int vi = 0;
        Camera p = null;
        Camera v = null;
        // Two-way merge: each pass takes the head of whichever list is newer, and once one list
        // runs out the rest of the other is appended in order, so the result is fully descending
        // only if both inputs already are. Ties go to the photo: photos dated 50, 30 and videos
        // dated 40, 30 give photo 50, video 40, photo 30, video 30.
        while (pi < photos_list.size() || vi < videos_list.size()) {

            p = null;
            if (pi < photos_list.size()) {
                p = photos_list.get(pi);
            }

            v = null;
            if (vi < videos_list.size()) {
                v = videos_list.get(vi);
            }

            if ((p == null && v != null) || (p != null && v != null && v.date > p.date)) {
                camera_list.add(v);
                vi++;
            } else if ((p != null && v == null) || (p != null && v != null && p.date >= v.date)) {
                camera_list.add(p);
                pi++;
            } else {
                break;
            }
        }
        return camera_list;
    }

    /**
     * Returns camera-folder items added after the baselines recorded by getLatestAddDate, merged
     * newest first, or an empty list when neither baseline is set. Unlike getCameraGridData it
     * applies no size check and sets no parent folder.
     */
    public static ArrayList<Camera> getCameraGridTakeData(Context context) {

        ArrayList<Camera> list = new ArrayList<Camera>();

        if (hasTakePhotos()) {
            ArrayList<Camera> photos_list = new ArrayList<Camera>();
            ArrayList<Camera> videos_list = new ArrayList<Camera>();

            Cursor cur = null;
            try {
                ContentResolver cr = context.getContentResolver();
                String[] projection = {Video.VideoColumns._ID, Video.VideoColumns.DATA,
                        Video.VideoColumns.SIZE,
                        Video.VideoColumns.DATE_TAKEN, Video.VideoColumns.DISPLAY_NAME,
                        Video.VideoColumns.DATE_MODIFIED,
                        Video.VideoColumns.MIME_TYPE};

                // The lower bound is the video baseline; when only the image baseline was set this
                // binds date_added > 0 and matches every video in those folders with a positive
                // date_added.
                cur = cr.query(Video.Media.EXTERNAL_CONTENT_URI, projection,
                        "date_added > ? AND bucket_display_name IN (?, ?, ?, ?)",
                        new String[]{String.valueOf(latestAddedDateVideo),
                                STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO, STORE_FOLDER_NAME_100NIKON},
                        Video.Media.DATE_TAKEN + " DESC");
                if (cur != null && cur.moveToFirst()) {

                    do {
                        Camera item = new Camera(cur);
                        item.setVideo(true);

                        if (item.mimeType != null && item.mimeType.startsWith(MIME_TYPE_IMAGE)) {
                            item.setVideo(false);
                        }

                        videos_list.add(item);
                    } while (cur.moveToNext());
                }

            } catch (Exception ex) {
                Log.e(tag, "", ex);
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            try {
                ContentResolver cr = context.getContentResolver();
                String[] projection = {Images.ImageColumns._ID, Images.ImageColumns.DATA,
                        Images.ImageColumns.SIZE,
                        Images.ImageColumns.DATE_TAKEN, Images.ImageColumns.DISPLAY_NAME,
                        Images.ImageColumns.DATE_MODIFIED,
                        Images.ImageColumns.MIME_TYPE, Images.ImageColumns.ORIENTATION};

                // The comparison is strict, so the newest image counted by getLatestAddDate is
                // itself excluded and only later additions match.
                cur = cr.query(Images.Media.EXTERNAL_CONTENT_URI, projection,
                        "date_added > ? AND bucket_display_name IN (?, ?, ?, ?)",
                        new String[]{String.valueOf(latestAddedDateImage),
                                STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO, STORE_FOLDER_NAME_100NIKON},
                        Images.Media.DATE_TAKEN + " DESC");
                if (cur != null && cur.moveToFirst()) {

                    do {
                        Camera item = new Camera(cur);

                        if (item.mimeType != null && item.mimeType.startsWith(MIME_TYPE_VIDEO)) {
                            item.setVideo(true);
                        }

                        photos_list.add(item);
                    } while (cur.moveToNext());
                }

            } catch (Exception ex) {
                Log.e(tag, "", ex);
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            // combine videos and photos both list via order by date_taken desc
            int pi = 0;
            int vi = 0;
            Camera p = null;
            Camera v = null;
            while (pi < photos_list.size() || vi < videos_list.size()) {

                p = null;
                if (pi < photos_list.size()) {
                    p = photos_list.get(pi);
                }

                v = null;
                if (vi < videos_list.size()) {
                    v = videos_list.get(vi);
                }

                if ((p == null && v != null) || (p != null && v != null && v.date > p.date)) {
                    list.add(v);
                    vi++;
                } else if ((p != null && v == null) || (p != null && v != null && p.date >= v.date)) {
                    list.add(p);
                    pi++;
                } else {
                    break;
                }
            }

            // Finding any item clears both baselines, so the next call returns an empty list until
            // getLatestAddDate records new ones; when nothing is found the baselines stay and
            // later calls keep checking against them.
            if (list.size() > 0) {
                latestAddedDateImage = 0;
                latestAddedDateVideo = 0;
            }
        }

        return list;
    }

    /**
     * Each query sorts the camera folders' rows by date_added descending and reads the first row,
     * which holds the largest value. Both fields are zeroed first, so a type with no rows or a
     * failed query ends at zero and stops counting for hasTakePhotos.
     */
    public static void getLatestAddDate(Context context) {
        latestAddedDateImage = 0;
        latestAddedDateVideo = 0;

        Cursor cur = null;
        try {
            ContentResolver cr = context.getContentResolver();
            Uri baseUri = Images.Media.EXTERNAL_CONTENT_URI;
            baseUri = baseUri.buildUpon().appendQueryParameter("distinct", "true").build();

            String sortOrder = Images.Media.DATE_ADDED + " DESC";

            cur = cr.query(baseUri,
                    new String[]{Images.Media.DATE_ADDED}, Images.Media.BUCKET_DISPLAY_NAME
                            + " IN (?, ?, ?, ?)",
                    new String[]{STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO, STORE_FOLDER_NAME_100NIKON},
                    sortOrder);

            if (cur != null && cur.moveToFirst()) {
                latestAddedDateImage = cur.getLong(0);
            }
        } catch (Exception ex) {
            Log.e(tag, "", ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        try {
            ContentResolver cr = context.getContentResolver();
            Uri baseUri = Video.Media.EXTERNAL_CONTENT_URI;
            baseUri = baseUri.buildUpon().appendQueryParameter("distinct", "true").build();

            String sortOrder = Video.Media.DATE_ADDED + " DESC";

            cur = cr.query(baseUri,
                    new String[]{Video.Media.DATE_ADDED},
                    Video.Media.BUCKET_DISPLAY_NAME + " IN (?, ?, ?, ?)",
                    new String[]{STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO, STORE_FOLDER_NAME_100NIKON},
                    sortOrder);

            if (cur != null && cur.moveToFirst()) {
                latestAddedDateVideo = cur.getLong(0);
            }
        } catch (Exception ex) {
            Log.e(tag, "", ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * True when at least one baseline is above zero, the condition getCameraGridTakeData checks
     * before it queries anything.
     */
    public static boolean hasTakePhotos() {
        Log.d(tag, "hasTakePhotos >> latestAddedDateImage =" + latestAddedDateImage
                + ", latestAddedDateVideo =" + latestAddedDateVideo);
        return latestAddedDateImage > 0 || latestAddedDateVideo > 0;
    }
}
