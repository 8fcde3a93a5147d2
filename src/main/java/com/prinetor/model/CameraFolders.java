/*
 * A gallery folder (bucket) holding a list of Camera entries, identified by a bucket id read from
 * a cursor. Equality and hashing use only bucketId, and the folder's thumbnail is that of its
 * first photo.
 */
package com.prinetor.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;

import java.io.Serializable;
import java.util.List;

public class CameraFolders implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String tag = "CameraFolders";

	public String displayName;
	private boolean fake;
	private transient Parcel mdest;
	public List<Camera> photos;
	public String bucketId;

	public boolean isFake() {
		return fake;
	}

	public void setFake(boolean fake) {
		this.fake = fake;
	}

	public Parcel getMdest() {
		return mdest;
	}

	public void setMdest(Parcel mdest) {
		this.mdest = mdest;
	}

	public CameraFolders() {
	}
	/**
	 * Expects column 0 to be the bucket id and column 1 the display name.
	 */
	public CameraFolders(Cursor cursor) {

		bucketId = cursor.getString(0);
		displayName =  cursor.getString(1);
	}

	public int describeContents() {
		return 0;
	}
	/**
	 * Consistent with equals, since both depend only on bucketId; a null bucketId hashes to 31 * 1
	 * + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bucketId == null) ? 0 : bucketId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CameraFolders other = (CameraFolders) obj;
		if (bucketId == null) {
			if (other.bucketId != null)
				return false;
		} else if (!bucketId.equals(other.bucketId))
			return false;
		return true;
	}
/**
 * Returns null when photos is null or empty; otherwise it delegates to the first Camera, which may
 * itself return null.
 */
public Bitmap getBitmap(Context context) {
	Bitmap bm=null;
	if (photos != null&&photos.size()>0) {
		bm=photos.get(0).getBitmap(context);
	}
	return bm;
}
}
