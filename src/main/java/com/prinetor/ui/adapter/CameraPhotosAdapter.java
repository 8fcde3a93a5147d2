/*
 * Shows a list of Camera items as fixed-size square thumbnail cells and loads any missing
 * thumbnails through a queue. getView binds a cell, sets the cell's id to its position and either
 * draws a bitmap the item already has or adds the item to loadingQueue. The queue decodes the
 * bitmap and posts it, tagged with that position, to the handler of CameraPhotosActivity. fillView
 * then finds the item again from the view id and sets the thumbnail, selection and video overlays.
 * It also recycles the bitmap the view held before.
 */
package com.prinetor.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prinetor.R;
import com.prinetor.model.Camera;
import com.prinetor.ui.activity.CameraPhotosActivity;
import com.prinetor.util.AutoProcesser;

import java.util.List;

public class CameraPhotosAdapter extends BaseAdapter {

	/**
	 * Each queued Camera is decoded here. On success the item is flagged and the bitmap is posted.
	 * On failure the flag is cleared, so the next getView for that position queues the item again.
	 */
	public final AutoProcesser<Camera> loadingQueue = new AutoProcesser<Camera>() {

		@Override
		protected void process(Camera camera) {

			Bitmap bitmap = camera.getBitmap(activity.getBaseContext());

			if (bitmap != null) {
				camera.hasThumbnail = true;
				Message msg = new Message();
				msg.what = 0;
				msg.obj = bitmap;
				// arg1 is the position that getView stored with setViewId, which is the same
				// number getView gave the cell as its view id.
				msg.arg1 = camera.getViewId();
				((CameraPhotosActivity) activity).handler.sendMessage(msg);
			} else {
				camera.hasThumbnail = false;
				Log.d(tag, camera.fullPath);
			}
		}
	};

	protected Activity activity;

	private static final String tag = "CameraPhotosAdapter";

	private List<Camera> mPhotos;

	/**
	 * One LayoutParams object is shared by every cell, a square of thumbnailSize on each side.
	 */
	private AbsListView.LayoutParams sizeParams;

	public CameraPhotosAdapter(Activity context, List<Camera> photos,
			int thumbnailSize) {
		activity = context;
		mPhotos = photos;
		sizeParams = new AbsListView.LayoutParams(thumbnailSize, thumbnailSize);
	}

	public void updatePhotos(List<Camera> photos) {
		mPhotos = photos;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		try {
			count = mPhotos == null ? 0 : mPhotos.size();
		} catch (Exception e) {
			Log.e(tag, "getCount", e);
		}
		return count;
	}

	@Override
	public Camera getItem(int position) {

		Camera item = null;
		try {
			// A position past the end yields null rather than an exception; a negative position
			// throws in get, is caught and also yields null.
			item = mPhotos == null ? null : (mPhotos.size() > position ? mPhotos.get(position) : null);
		} catch (Exception e) {
			Log.e(tag, "getItem --> " + position, e);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		try {
			// Any failure here, such as a null list or a null id being unboxed, is logged and
			// reported as id 0.
			Integer id = mPhotos == null ? null : mPhotos.get(position).id;
			return id;
		} catch (Exception e) {
			Log.e(tag, "getItemId --> " + position, e);
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getBaseContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.camera_photo_item, null);
			}

			// The overlay is reset to grey every time because a recycled cell may still carry the
			// selected look that fillView gave it.
			ImageView WhiteGroud = (ImageView) convertView
					.findViewById(R.id.WhiteGroud);
			WhiteGroud.setVisibility(View.VISIBLE);
			WhiteGroud.setScaleType(ImageView.ScaleType.CENTER_CROP);
			WhiteGroud.setAdjustViewBounds(true);
			WhiteGroud.setBackgroundColor(Color.GRAY);
			WhiteGroud.setAlpha(150);
			convertView.setLayoutParams(sizeParams);
			// The view id is what fillView and the loader message use to map a cell back to its
			// item.
			convertView.setId(position);
			Camera item = getItem(position);
			item.setViewId(position);
			// hasThumbnail only records the last load attempt; if getBitmap still returns null the
			// item is queued again.
			if (item.hasThumbnail) {
				Bitmap bitmap = item.getBitmap(activity.getBaseContext());
				if (bitmap != null) {
					fillView(convertView, bitmap);

				} else {
					loadingQueue.add(item);
				}
			} else {
				loadingQueue.add(item);
			}
		} catch (Exception e) {
			Log.e(tag, "getView --> " + position, e);
		}
		return convertView;
	}

	public void fillView(View v, Bitmap bitmap) {
		try {
			if (bitmap != null && v != null) {
				ImageView thumbnail = (ImageView) v
						.findViewById(R.id.thumbnail);
				ImageView WhiteGroud = (ImageView) v
						.findViewById(R.id.WhiteGroud);

				ImageView ImageSelect = (ImageView) v
						.findViewById(R.id.ImageSelect);

				ImageView video = (ImageView) v.findViewById(R.id.video);
				thumbnail.setImageBitmap(bitmap);
				// This relies on getView having set the view id to the item's position.
				Camera photos = getItem(v.getId());
				if (photos.isSeleted()) {
					ImageSelect.setVisibility(View.VISIBLE);

					WhiteGroud.setVisibility(View.VISIBLE);
					WhiteGroud.setAlpha(150);
					WhiteGroud.setBackgroundResource(R.drawable.tool_bar);
				} else {
					ImageSelect.setVisibility(View.GONE);
					WhiteGroud.setVisibility(View.GONE);
				}
				if (photos.isVideo) {
					video.setVisibility(View.VISIBLE);
					video.setBackgroundResource(R.drawable.video);
				} else {
					video.setVisibility(View.GONE);
				}

				// The view tag holds the bitmap drawn last; it is recycled before being replaced
				// so that each cell keeps at most one live thumbnail.
				Bitmap bitmapOld = (Bitmap) v.getTag();
				if (bitmapOld != null && bitmapOld != null
						&& !bitmapOld.isRecycled()) {
					bitmapOld.recycle();
				}
				v.setTag(bitmap);
			}

		} catch (Exception e) {
			Log.e(tag, "fillView", e);
		}
	}

	/**
	 * 清空数据
	 */
	public void clearData() {
		// mPhotos is the list the caller passed in, so clearing it empties the caller's list too;
		// the queue is stopped afterwards.
		mPhotos.clear();
		System.gc();
		loadingQueue.stop();
	}

}
