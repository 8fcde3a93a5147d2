/*
 * Reads camera folders, photos and videos from the Android MediaStore, limited to buckets whose
 * display name is Camera, 100MEDIA or 100ANDRO. getCameraFolders lists those buckets.
 * getCameraGridData loads one bucket's videos and photos and merges them into a single list
 * ordered by date. getCameraGridTakeData does the same across all three bucket names, but only for
 * items added after a stored cutoff. getLatestAddDate sets that cutoff in two static fields shared
 * by every caller, so calling it first and getCameraGridTakeData later yields only media added in
 * between. Query failures are logged and swallowed, so each method returns whatever it gathered,
 * possibly an empty list.
 */
package com.prinetor.pagerecord;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.prinetor.model.Camera;
import com.prinetor.model.CameraFolders;
import com.prinetor.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CameraRecord {
    private static final String tag = "CameraRecord";
    public static final String STORE_FOLDER_NAME_CAMERA = "Camera";
    public static final String STORE_FOLDER_NAME_100MEDIA = "100MEDIA";
    public static final String STORE_FOLDER_NAME_100ANDRO = "100ANDRO";
    /**
     * Largest image DATE_ADDED (MediaStore seconds since the epoch) found by getLatestAddDate. It
     * stays 0 until that runs, and then getCameraGridTakeData matches every image in the camera
     * buckets with a positive DATE_ADDED.
     */
    private static long latestAddedDateImage = 0;
    /**
     * Video counterpart of latestAddedDateImage, set and read the same way.
     */
    private static long latestAddedDateVideo = 0;


    /**
     * Builds one CameraFolders per row returned from the image table for the three bucket names.
     * Only the image table is queried, so a bucket that holds only videos is not listed.
     */
    public static List<CameraFolders> getCameraFolders(Context context) {
        ArrayList<CameraFolders> mFolders = new ArrayList<CameraFolders>();
        Cursor cursor = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            // The distinct query parameter asks the provider for unique rows of the selected
            // bucket columns instead of one row per image.
            Uri thumbBaseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendQueryParameter("distinct", "true").build();
            // Sorting by DATE_MODIFIED descending puts the bucket holding the most recently
            // modified image first.
            cursor = resolver.query(thumbBaseUri, new String[]{Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME},
                    Images.Media.BUCKET_DISPLAY_NAME + " IN (?, ?, ?)",
                    new String[]{STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO},
                    Images.Media.DATE_MODIFIED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CameraFolders cf = new CameraFolders(cursor);
                    mFolders.add(cf);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            // Any failure ends the scan, and the folders already added are still returned.
            Log.e(tag, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mFolders;
    }

    /**
     * Loads the bucket's videos, then its images, each sorted newest first by DATE_TAKEN, and
     * interleaves the two by Camera.date. Every item gets folder as its parent, and only the
     * videos are flagged with setVideo(true).
     */
    public static List<Camera> getCameraGridData(Context context, CameraFolders folder) {
        List<Camera> mGridPhotoData = new ArrayList<Camera>();
        List<Camera> mPhotoData = new ArrayList<Camera>();
        List<Camera> mVideoData = new ArrayList<Camera>();

        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // Selection is by BUCKET_ID, so folder.bucketId must hold the id of the bucket to
            // show.
            cursor = resolver.query(Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{Video.Media._ID, Video.Media.DATA, Video.Media.SIZE, Video.Media.DATE_TAKEN, Video.Media.DISPLAY_NAME, Video.Media.DATE_MODIFIED},
                    Video.Media.BUCKET_ID + " = ?", new String[]{folder.bucketId}, Video.Media.DATE_TAKEN + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Camera camera = new Camera(cursor);
                    camera.parent = folder;
                    camera.setVideo(true);
                    mVideoData.add(camera);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(tag, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // This query runs even if the video query failed, so the result may contain photos only.
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{Images.Media._ID, Images.Media.DATA, Images.Media.SIZE, Images.Media.DATE_TAKEN, Images.Media.DISPLAY_NAME, Images.Media.DATE_MODIFIED},
                    Images.Media.BUCKET_ID + " = ?", new String[]{folder.bucketId}, Images.Media.DATE_TAKEN + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Camera camera = new Camera(cursor);
                    camera.parent = folder;
                    mPhotoData.add(camera);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Log.e(tag, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Two-pointer merge: each step takes whichever head item has the larger date, so two
        // newest-first inputs give a newest-first output. Example: photos dated 30 and 10 and one
        // video dated 20. Comparing 30 with 20 takes the photo, comparing 10 with 20 takes the
        // video, and then the lone photo 10 is taken, giving 30, 20, 10.
        int photoInd = 0;
        int videoInd = 0;//按时间先后排序
        while (photoInd < mPhotoData.size() || videoInd < mVideoData.size()) {
            Camera photo = null;
            if (photoInd < mPhotoData.size()) {
                photo = mPhotoData.get(photoInd);
            }

            Camera video = null;
            if (videoInd < mVideoData.size()) {
                video = mVideoData.get(videoInd);
            }
            // A video goes first only when its date is strictly newer; when the dates are equal,
            // the photo is taken first.
            if ((photo == null && video != null) || (photo != null && video != null && video.date > photo.date)) {
                videoInd++;
                mGridPhotoData.add(video);
            } else if ((photo != null && video == null) || (photo != null && video != null && photo.date >= video.date)) {
                photoInd++;
                mGridPhotoData.add(photo);
            } else {
                break;
            }
        }

        return mGridPhotoData;
    }

    /**
     * Same load and merge as getCameraGridData, but across all three camera bucket names. Only
     * rows whose DATE_ADDED exceeds the cutoff from getLatestAddDate are returned, and no parent
     * folder is set on the items.
     */
    public static ArrayList<Camera> getCameraGridTakeData(Context context) {
        ArrayList<Camera> mGridPhotoData = new ArrayList<Camera>();
        ArrayList<Camera> mPhotoData = new ArrayList<Camera>();
        ArrayList<Camera> mVideoData = new ArrayList<Camera>();
        Cursor cursor = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            // The first argument binds the video cutoff as text for the DATE_ADDED comparison, and
            // the three bucket names fill the IN list.
            cursor = resolver.query(Video.Media.EXTERNAL_CONTENT_URI, new String[]{Video.Media._ID, Video.Media.DATA, Video.Media.SIZE, Video.Media.DATE_TAKEN, Video.Media.DISPLAY_NAME, Video.Media.DATE_MODIFIED},
                    Video.Media.DATE_ADDED + " > ? AND " + Video.Media.BUCKET_DISPLAY_NAME + " IN (?, ?, ?)", new String[]{String.valueOf(latestAddedDateVideo), STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO}, Video.Media.DATE_TAKEN + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Camera camera = new Camera(cursor);
                    camera.setVideo(true);
                    mVideoData.add(camera);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(tag, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        try {
            ContentResolver resolver = context.getContentResolver();
            // The image cutoff comes from latestAddedDateImage, which is kept separately from the
            // video cutoff.
            cursor = resolver.query(Images.Media.EXTERNAL_CONTENT_URI, new String[]{Images.Media._ID, Images.Media.DATA, Images.Media.SIZE, Images.Media.DATE_TAKEN, Images.Media.DISPLAY_NAME, Images.Media.DATE_MODIFIED},
                    Images.Media.DATE_ADDED + " > ? AND " + Images.Media.BUCKET_DISPLAY_NAME + " IN (?, ?, ?)", new String[]{String.valueOf(latestAddedDateImage), STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO}, Images.Media.DATE_TAKEN + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Camera camera = new Camera(cursor);
                    mPhotoData.add(camera);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Log.e(tag, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Merges the two lists exactly as in getCameraGridData: the larger date goes first, and
        // the photo wins on equal dates.
        int photoInd = 0;
        int videoInd = 0;
        while (photoInd < mPhotoData.size() || videoInd < mVideoData.size()) {
            Camera photo = null;
            if (photoInd < mPhotoData.size()) {
                photo = mPhotoData.get(photoInd);
            }

            Camera video = null;
            if (videoInd < mVideoData.size()) {
                video = mVideoData.get(videoInd);
            }
            if ((photo == null && video != null) || (photo != null && video != null && video.date > photo.date)) {
                videoInd++;
                mGridPhotoData.add(video);
            } else if ((photo != null && video == null) || (photo != null && video != null && photo.date >= video.date)) {
                photoInd++;
                mGridPhotoData.add(photo);
            } else {
                break;
            }
        }

        return mGridPhotoData;
    }

    /**
     * Records the newest DATE_ADDED among camera-bucket images and among camera-bucket videos.
     * Both fields are reset to 0 first, so a failed or empty query leaves its cutoff at 0 rather
     * than at the previous value.
     */
    public static void getLatestAddDate(Context context) {
        latestAddedDateImage = 0;
        latestAddedDateVideo = 0;
        Cursor cursor = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            Uri thumbBaseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendQueryParameter("distinct", "true").build();
            cursor = resolver.query(thumbBaseUri, new String[]{Images.Media.DATE_ADDED},
                    Images.Media.BUCKET_DISPLAY_NAME + " IN (?, ?, ?)",
                    new String[]{STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO},
                    Images.Media.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                latestAddedDateImage = cursor.getInt(0);
            }

        } catch (Exception e) {
            Log.e(tag, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        try {
            ContentResolver resolver = context.getContentResolver();
            Uri thumbBaseUri = Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendQueryParameter("distinct", "true").build();
            cursor = resolver.query(thumbBaseUri, new String[]{Video.Media.DATE_ADDED},
                    Video.Media.BUCKET_DISPLAY_NAME + " IN (?, ?, ?)",
                    new String[]{STORE_FOLDER_NAME_CAMERA, STORE_FOLDER_NAME_100MEDIA, STORE_FOLDER_NAME_100ANDRO},
                    Video.Media.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                // The video cutoff is set on its own, so a failure here does not undo the image
                // cutoff set above.
                latestAddedDateVideo = cursor.getInt(0);
            }

        } catch (Exception e) {
            Log.e(tag, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
