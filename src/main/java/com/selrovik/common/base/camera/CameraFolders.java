/*
 * Groups Camera items under one album, known by a bucket id and shown by a display name. The photo
 * list can be set, extended or copied out. getBitmap shows the album through its first item's
 * micro thumbnail.
 */
package com.selrovik.common.base.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;

import java.io.Serializable;
import java.util.ArrayList;

public class CameraFolders
		implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String bucketId;
	public String displayName;
	private ArrayList<Camera> photos;
	private boolean fake;
	private boolean isNewFolder = false;

	private transient Parcel mdest;

	public CameraFolders()
	{
	}

	/**
	 * Reads position 0 as the bucket id and position 1 as the display name.
	 */
	public CameraFolders(final Cursor cursor)
	{
		this.bucketId = cursor.getString(0);
		this.displayName = cursor.getString(1);
	}

	/**
	 * 设置相册的名字以及内容
	 * 
	 * @param displayName
	 * @param photos
	 */
	public CameraFolders(final String displayName, final ArrayList<Camera> photos)
	{
		// bucketId stays null here, and equals compares only bucketId, so every folder built this
		// way equals every other one.
		this.displayName = displayName;
		this.photos = photos;
	}

	/**
	 * 设置相册的内容
	 * 
	 * @param photos
	 */
	public void setCameraList(final ArrayList<Camera> photos)
	{
		this.photos = photos;
	}

	public void updateCameraList(final ArrayList<Camera> photos)
	{
		// Takes the given list when none is held. Otherwise it appends into the held list, which
		// may be the very object an earlier caller passed in, so that caller sees the additions.
		if (this.photos == null)
		{
			this.photos = photos;
		}
		else
		{
			this.photos.addAll(photos);
		}
	}

	/**
	 * 获取相册内的图片或者视频
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Camera> getCameraList()
	{
		// Returns a shallow copy: the list itself can be changed freely, but the Camera objects
		// inside are shared.
		return this.photos == null ? null : (ArrayList<Camera>) this.photos.clone();
	}

	public boolean isFake()
	{
		return this.fake;
	}

	public void setFake(final boolean fake)
	{
		this.fake = fake;
	}

	public void setNewFolderFlag(final boolean isNewFolder)
	{
		this.isNewFolder = isNewFolder;
	}

	public boolean isNewFolder()
	{
		return this.isNewFolder;
	}

	public Parcel getMdest()
	{
		return this.mdest;
	}

	public void setMdest(final Parcel mdest)
	{
		this.mdest = mdest;
	}

	public int describeContents()
	{
		return 0;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.bucketId == null ? 0 : this.bucketId.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		final CameraFolders other = (CameraFolders) obj;
		if (this.bucketId == null)
		{
			if (other.bucketId != null) return false;
		}
		else if (!this.bucketId.equals(other.bucketId)) return false;
		return true;
	}

	public Bitmap getBitmap(final Context context)
	{
		Bitmap result = null;
		// A missing or empty list gives null; otherwise the result is the first item's micro
		// thumbnail.
		if (this.photos != null && this.photos.size() > 0)
		{
			result = this.photos.get(0).getBitmap(context, true);
		}
		return result;
	}
}
