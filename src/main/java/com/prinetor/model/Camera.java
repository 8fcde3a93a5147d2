/*
 * A media-store photo or video entry built from a cursor row, with thumbnail lookup through
 * MediaStore and Parcelable support for passing it between components. The size prefers the file's
 * current length on disk over the database value. The Parcel form carries id, path, size, date,
 * display name and modified date, written and read in the same order.
 */
package com.prinetor.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.Serializable;

public class Camera implements Parcelable, Serializable{
	private static final long serialVersionUID = -8309486424656979111L;
	private static final String tag = "Camera";

	public int id;
	public String fullPath;
	public long size;
	protected transient int viewId = -1;
	public long date;
	public String display_name;
	public CameraFolders parent;
	public long mdate;
	public String errorCodeString = null;
	public boolean seleted;

	public boolean isVideo;

	public boolean hasThumbnail = false;

	public Camera() {
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	public boolean isSeleted() {
		return seleted;
	}

	public void setSeleted(boolean selected) {
		this.seleted = selected;
	}

	/**
	 * Reads columns by position: 0 id, 1 path, 2 stored size, 3 date, 4 display name, 5 modified
	 * date. The cursor must be positioned on a row with that layout.
	 */
	public Camera(Cursor cursor) {
		id = cursor.getInt(0);
		fullPath = cursor.getString(1);
		date = cursor.getInt(3);
		display_name = cursor.getString(4);
		mdate = cursor.getInt(5);
		seleted = false;

		boolean isSuccessToSetSize = false;
		try {
			// A missing file, or an exception while reading it, leaves the flag false, so the
			// finally block takes the size from column 2.
			File file = new File(fullPath);
			if (file.exists()) {
				size = file.length();
				isSuccessToSetSize = true;
			}
		} catch (Exception e) {
			Log.w(tag, "Camera(Cursor cursor)", e);
		} finally {
			// Fall back to the size stored in the media database
			if (!isSuccessToSetSize) {
				size = cursor.getLong(2);
			}
		}
	}

	/**
	 * Uses id as the MediaStore row id. It tries the MICRO_KIND thumbnail first and falls back to
	 * MINI_KIND, returning null if both are null or a call throws.
	 */
	public Bitmap getBitmap(Context context) {
		Bitmap bm = null;
		try {
			if (isVideo) {
				bm = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
						MediaStore.Video.Thumbnails.MICRO_KIND, null);
				if (bm == null) {
					bm = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
							MediaStore.Video.Thumbnails.MINI_KIND, null);
				}
			} else {
				bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
				if (bm == null) {
					bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
							MediaStore.Images.Thumbnails.MINI_KIND, null);
				}
			}
		} catch (Exception e) {
			Log.e(tag, "", e);
		}

		return bm;
	}

	public String getParentPath() {
		return null;
	}

	public int describeContents() {
		return 0;
	}

	public int getViewId() {
		return viewId;
	}

	public void setViewId(int viewId) {
		this.viewId = viewId;
	}

	/**
	 * The field order here must match the reads in CREATOR.createFromParcel.
	 */
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(id);
		dest.writeString(fullPath);
		dest.writeLong(size);
		dest.writeLong(date);
		dest.writeString(display_name);
		dest.writeLong(mdate);
	}

	public static final Parcelable.Creator<Camera> CREATOR = new Parcelable.Creator<Camera>() {
		public Camera createFromParcel(Parcel in) {
			// isVideo, parent, seleted and hasThumbnail are not read from the Parcel and keep
			// their field defaults.
			Camera camera = new Camera();
			camera.id = in.readInt();
			camera.fullPath = in.readString();
			camera.size = in.readLong();
			camera.date = in.readLong();
			camera.display_name = in.readString();
			camera.mdate = in.readLong();
			return camera;
		}

		public Camera[] newArray(int size) {
			return new Camera[size];
		}
	};
}
