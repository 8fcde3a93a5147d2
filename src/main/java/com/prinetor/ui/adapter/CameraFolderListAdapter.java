/*
 * Lists camera folders; each row shows the folder name, its photo count and a square thumbnail. A
 * folder's photo list is loaded lazily through CameraRecord on first display and kept on the
 * folder. Each thumbnail bitmap is stored as its row's tag and in recycleBitmap. A reused row
 * recycles the bitmap it held, and clearData recycles the ones still tracked. Index 0 can hold a
 * newly created folder, which addNewFolder merges or inserts and removeNewFolder drops.
 */
package com.prinetor.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.common.base.camera.Camera;
import com.selrovik.common.base.camera.CameraFolders;
import com.selrovik.common.base.camera.CameraRecord;
import com.selrovik.common.core.widget.RecycledBitmapImageView;
import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.ui.activity.CameraFolderListActivity;

import java.util.ArrayList;
import java.util.List;

public class CameraFolderListAdapter extends BaseAdapter{

	private static final String tag = "CameraFolderListAdapter";

	private List<CameraFolders> mFolders;

	private CameraFolderListActivity mActivity;

	/**
	 * Bounds equal to the thumbnail size. They are used as the drawable bounds and as the minimum
	 * size of the placeholder image.
	 */
	private Rect imageRect = null;

	private RelativeLayout.LayoutParams sizeParams;

	/**
	 * Every bitmap given to a row, nulls included; clearData recycles whatever is left here.
	 */
	private List<Bitmap> recycleBitmap = new ArrayList<Bitmap>();

	/**
	 * One width sets both sides: 120 gives 120x120 params and Rect(0,0,120,120). The folder list
	 * stays null until setBuckets or addNewFolder.
	 */
	public CameraFolderListAdapter(CameraFolderListActivity activity, int thumbnailWidth) {
		sizeParams = new RelativeLayout.LayoutParams(thumbnailWidth, thumbnailWidth);
		imageRect = new Rect(0, 0, sizeParams.width, sizeParams.height);
		mActivity = activity;
	}

	public void updateDisplay() {
		notifyDataSetChanged();
	}

	@Override
	public CameraFolders getItem(int position) {
		try {
			return mFolders == null ? null : mFolders.get(position);
		} catch (Exception e) {
			Log.e(tag, "getItem", e);
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.camera_list_item, null);
			} else {
				// A reused row carries its previous bitmap as its tag. That bitmap is dropped from
				// tracking and recycled here, before the row gets its new image.
				Bitmap temp = (Bitmap) convertView.getTag();
				if (temp != null) {

					recycleBitmap.remove(temp);
					if (temp != null && !temp.isRecycled()) {
						temp.recycle();
					}
				}
			}

			TextView albumText = (TextView) convertView.findViewById(R.id.album_describ);

			RecycledBitmapImageView recycled = (RecycledBitmapImageView) convertView.findViewById(R.id.thumbnail);
			// With no folder list or a position out of range this is null. The next call then
			// throws, the error is logged below, and the row is returned unchanged.
			CameraFolders macro = getItem(position);

			Bitmap src = null;
			String count;
			// Fake folders show "(0)" and keep src null, so the bad_image placeholder is drawn.
			if (macro.isFake()) {

				count = "(0)";
			} else {
				ArrayList<Camera> photos = macro.getCameraList();
				// Loaded once and stored on the folder. A folder whose list is empty is queried
				// again on every render.
				if (photos == null || photos.isEmpty()) {
					photos = CameraRecord.getCameraGridData(mActivity.getApplicationContext(), macro);
					macro.setCameraList(photos);
				}
				count = "(" + photos.size() + ")";
				src = macro.getBitmap(mActivity.getApplicationContext());
			}

			albumText.setText(macro.displayName + " " + count);
			recycled.setLayoutParams(sizeParams);
			BitmapDrawable drawable;
			// The placeholder gets the thumbnail size as its minimum so the row keeps the same
			// height as rows with a thumbnail.
			if (src == null) {
				recycled.setImageResource(R.drawable.bad_image);
				recycled.setMinimumHeight(imageRect.height());
				recycled.setMinimumWidth(imageRect.width());
			} else {
				drawable = new BitmapDrawable(src);
				drawable.setBounds(imageRect);
				recycled.setImageDrawable(drawable);
			}

			mActivity.onFirstInit(position);
			convertView.setTag(src);
			recycleBitmap.add(src);

		} catch (Exception e) {
			Log.e(tag, "getView --> " + position, e);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		try {
			return mFolders == null ? 0 : mFolders.size();
		} catch (Exception e) {
			Log.e(tag, "getView", e);
			return 0;
		}
	}

	/**
	 * Keeps the caller's list itself and does not notify. Later update and clearData calls empty
	 * that same list in place.
	 */
	public void setBuckets(List<CameraFolders> buckets) {
		mFolders = buckets;
	}

	/**
	 * when create a folder,that can invoke those method.
	 * 
	 * @param buckets
	 */
	public void addNewFolder(CameraFolders buckets) {
		if (mFolders == null)
			mFolders = new ArrayList<CameraFolders>();
		// A new folder already at index 0 gets its photo list refreshed from the argument instead
		// of a second entry being inserted.
		if (!mFolders.isEmpty() && mFolders.get(0).isNewFolder()) {
			mFolders.get(0).updateCameraList(buckets.getCameraList());
		} else {
			mFolders.add(0, buckets);
		}
		updateDisplay();
	}

	/**
	 * Removes the first folder if it is a newly created one.
	 */
	public void removeNewFolder() {
		if (mFolders != null && !mFolders.isEmpty() && mFolders.get(0) != null && mFolders.get(0).isNewFolder()) {
			mFolders.remove(0);
			updateDisplay();
		}
	}

	/**
	 * Needs mFolders to be set first. It copies the elements into the existing list, so a list
	 * handed to setBuckets is refilled as well.
	 */
	public void update(List<CameraFolders> buckets) {
		mFolders.clear();
		if (buckets != null && !buckets.isEmpty()) {
			for (CameraFolders phb : buckets)
				mFolders.add(phb);
		}
		notifyDataSetChanged();
	}

	/**
	 * Recycles the tracked thumbnails, then empties each folder's photo list and the folder list.
	 * Nothing is notified here.
	 */
	public void clearData() {

		if (recycleBitmap != null) {
			Log.d(tag, "clear camera folder bitmap data size ... " + recycleBitmap.size());
			for (int i = 0; i < recycleBitmap.size(); i++) {
				Bitmap thumb = recycleBitmap.get(i);
				if (thumb != null && !thumb.isRecycled()) {
					thumb.recycle();
				}
			}
			recycleBitmap.clear();
		}

		if (mFolders != null) {
			for (int i = 0; i < mFolders.size(); i++) {
				if (mFolders.get(i) != null) {
					List<Camera> photos = mFolders.get(i).getCameraList();
					if (photos != null) {
						Log.d(tag, "clear mFolders[" + i + "]'s photo data size ... " + photos.size());
						photos.clear();
					}
				}
			}
			mFolders.clear();
		}
		System.gc();
	}


}
