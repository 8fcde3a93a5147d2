/*
 * Holds one photo or video read from the platform media store, with its path, size, dates, mime
 * type and orientation. The Cursor constructor reads a media query row by column position and
 * prefers the file's real length on disk over the stored size. getBitmap asks the media store for
 * a thumbnail of the item's id and rotates image thumbnails by the stored orientation. The
 * Parcelable methods copy a subset of the fields in a fixed order.
 */
package com.selrovik.common.base.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.selrovik.common.utils.Log;

import java.io.File;
import java.io.Serializable;

public class Camera
		implements Parcelable, Serializable
{
	private static final long serialVersionUID = -8309486424656979111L;
	private static final String tag = "Camera";
	public int id;
	public String deviceId;
	public String fullPath;
	public long date;
	public String display_name;
	public long size;
	public long mdate;
	public boolean seleted;
	public boolean isVideo;
	/**
	 * This field is transient, so Java serialization restores it as 0 rather than -1: field
	 * initializers of a Serializable class do not run on deserialization. The Parcel constructor
	 * does run them and leaves -1.
	 */
	protected transient int viewId = -1;
	public String errorCodeString = null;
	public boolean hasThumbnail = false;
	public String mimeType;
	public boolean deleteOnceUploadSuccess = false;
	public String virtualParentPath = null;
	public String virtualFileName = null;
	public int orientation = 0;
	public CameraFolders parent;

	public Camera()
	{

	}

	/**
	 * Reads values in exactly the order writeToParcel writes them; reordering one side without the
	 * other shifts every value.
	 */
	protected Camera(final Parcel in)
	{
		this.id = in.readInt();
		this.deviceId = in.readString();
		this.fullPath = in.readString();
		this.size = in.readLong();
		this.date = in.readLong();
		this.display_name = in.readString();
		this.mdate = in.readLong();
		this.setMimeType(in.readString());
	}

	/**
	 * Parcelable needs this to rebuild Camera objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Camera> CREATOR = new Parcelable.Creator<Camera>()
	{
		@Override
		public Camera createFromParcel(final Parcel in)
		{
			return new Camera(in);
		}

		@Override
		public Camera[] newArray(final int size)
		{
			return new Camera[size];
		}
	};

	/**
	 * Reads by position: 0 id, 1 path, 2 stored size, 3 date, 4 display name, 5 modified date, 6
	 * mime type. The query projection must list its columns in this order.
	 */
	public Camera(final Cursor cursor)
	{
		this.id = cursor.getInt(0);
		this.fullPath = cursor.getString(1);
		// For example, 1400000000000 has 13 digits and becomes 1400000000, while a 10-digit value
		// is kept as it is.
		this.date = cursor.getLong(3);
		// Values with more than 12 digits are taken as milliseconds and reduced to seconds
		if (String.valueOf(this.date).length() > 12) this.date = this.date / 1000;
		this.display_name = cursor.getString(4);
		this.mdate = cursor.getLong(5);
		try
		{
			this.setMimeType(cursor.getString(6));
			// Turns a value such as " IMAGE/JPEG " into "image/jpeg"; if the read throws, the mime
			// type stays null.
			if (this.getMimeType() != null) this.setMimeType(this.getMimeType().toLowerCase().trim());
		}
		catch (final Exception e)
		{
		}
		try
		{
			// getColumnIndex returns -1 when the projection lacks the orientation column, and
			// orientation then stays 0.
			final int rotate = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
			if (rotate != -1)
			{
				this.orientation = cursor.getInt(rotate);
			}
		}
		catch (final Exception e)
		{

		}
		this.seleted = false;
		boolean sizeSetted = false;
		try
		{
			// A null fullPath makes new File throw; the throw is caught, so the stored size is
			// used in that case too.
			final File file = new File(this.fullPath);
			if (file.exists())
			{
				this.size = file.length();
				sizeSetted = true;
			}
		}
		catch (final Exception e)
		{
			Log.w(Camera.tag, "Camera(Cursor cursor)", e);
		}
		finally
		{
			// Fall back to the size stored in the media database
			if (!sizeSetted)
			{
				this.size = cursor.getLong(2);
			}
		}
	}

	@Override
	public String toString()
	{
		return "Camera [parent=" + this.parent + ", display_name=" + this.display_name + ", fullPath=" + this.fullPath + ", size=" + this.size + ", seleted=" + this.seleted + ", isVideo=" + this.isVideo
				+ ", hasThumbnail=" + this.hasThumbnail + ", mimeType=" + this.getMimeType() + ", virtualParentPath=" + this.virtualParentPath + ", virtualFileName=" + this.virtualFileName + "]";
	}

	public boolean isVideo()
	{
		return this.isVideo;
	}

	public void setVideo(final boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isSeleted()
	{
		return this.seleted;
	}

	public void setSeleted(final boolean seleted)
	{
		this.seleted = seleted;
	}

	private int getThumbnailKind(final boolean isMicroKind)
	{
		return isMicroKind ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND;
	}

	public Bitmap getBitmap(final Context context, final boolean isMicroKind)
	{
		Bitmap bitmap = null;
		try
		{
			// Videos ignore isMicroKind: they try the micro thumbnail first, then the mini one.
			if (this.isVideo)
			{
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), this.id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
				if (bitmap == null)
				{
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), this.id, MediaStore.Video.Thumbnails.MINI_KIND, null);
				}
			}
			else
			{
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), this.id, this.getThumbnailKind(isMicroKind), null);
				if (bitmap == null)
				{
					// Falls back to the other thumbnail kind when the requested one is missing.
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), this.id, this.getThumbnailKind(!isMicroKind), null);

				}

				if (bitmap != null && this.orientation != 0)
				{
					try
					{
						final Matrix matrix = new Matrix();
						matrix.preRotate(this.orientation);

						// Rotates by the orientation in degrees, with filtering; if this throws,
						// the unrotated thumbnail is returned.
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						Log.d("Camera", "camera >> rotate the bitmap, orientation =" + this.orientation + ", fullPath=" + this.fullPath);
					}
					catch (final Exception ex)
					{
						Log.w("Camera", "rotate the bitmap error: rotate =" + this.orientation, ex);
					}
				}
			}
		}
		catch (final Exception e)
		{
			Log.e(Camera.tag, e.getMessage(), e);
		}
		// Returns null when no thumbnail exists or when any step threw.
		return bitmap;
	}

	/**
	 * Here id is a drawable resource, not the media id in this.id. It is decoded only when no
	 * thumbnail was found.
	 */
	public Bitmap getBitmap(final Context context, final int id, final boolean isMicroKind)
	{
		Bitmap bitmap = this.getBitmap(context, isMicroKind);
		if (bitmap == null) try
		{
			bitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), id);
		}
		catch (final Exception e)
		{
			Log.e(Camera.tag, e.getMessage(), e);
		}
		return bitmap;
	}

	public String getParentPath()
	{
		return null;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public int getViewId()
	{
		return this.viewId;
	}

	public void setViewId(final int viewId)
	{
		this.viewId = viewId;
	}

	public String getMimeType()
	{
		return this.mimeType;
	}

	public void setMimeType(final String mimeType)
	{
		this.mimeType = mimeType;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeInt(this.id);
		dest.writeString(this.deviceId);
		dest.writeString(this.fullPath);
		dest.writeLong(this.size);
		dest.writeLong(this.date);
		dest.writeString(this.display_name);
		dest.writeLong(this.mdate);
		// The mime type is always written, null included, so the parcel holds seven values.
		// Orientation, isVideo and the other flags are not written.
		dest.writeString(this.getMimeType());
	}

}
