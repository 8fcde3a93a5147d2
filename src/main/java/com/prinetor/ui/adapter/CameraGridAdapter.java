/*
 * Shows camera photos as square grid cells. Thumbnails load asynchronously through
 * CameraLoaderWorker, which shows a default image until each thumbnail arrives. Every cell shares
 * one LayoutParams object, so reSetParams resizes all cells at once. Each cell reflects its
 * photo's selection state with a border and a check image, and shows a badge for videos.
 */
package com.prinetor.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selrovik.common.base.camera.Camera;
import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.ui.imageloader.CameraLoaderWorker;
import com.prinetor.ui.imageloader.RecyclingImageView;

import java.text.DecimalFormat;
import java.util.List;

public class CameraGridAdapter extends BaseAdapter {
	private static final String tag = "CameraGridAdapter";
	private Context mContext;
	private AbsListView.LayoutParams  sizeParams;
	private List<Camera> mPhotos;
	private CameraLoaderWorker cameraWorker;
	private Bitmap empty;

	public CameraGridAdapter(Context context,CameraLoaderWorker cameraWorker, List<Camera> photos, int thumbnailParams) {
		mContext = context;
		sizeParams = new AbsListView.LayoutParams(thumbnailParams,thumbnailParams);
		mPhotos = photos;
		this.cameraWorker = cameraWorker;
		this.cameraWorker.setLoadingImage(R.drawable.thumb_default_big);

	}

	/**
	 * Changing the shared params resizes every cell that getView has given it, and the notify
	 * makes the visible cells bind again.
	 */
	public void reSetParams(int thumbnailParams) {
		if(sizeParams == null){
			sizeParams = new AbsListView.LayoutParams(thumbnailParams, thumbnailParams);
		}else{
			sizeParams.width = thumbnailParams;
			sizeParams.height = thumbnailParams;
		}
		notifyDataSetChanged();
	}

	public void updatePhotos(List<Camera> photos) {
		mPhotos = photos;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPhotos == null ? 0 : mPhotos.size();
	}


	@Override
	public Camera getItem(int position) {
		try {

			// A position past the end gives null rather than an exception; a negative position
			// throws and is caught below.
			return mPhotos != null && mPhotos.size() > position ? mPhotos.get(position) : null;

		} catch (Exception e) {
			Log.e(tag, "getItem --> " + position,e);
			return null;
		}
	}

	
	/**
	 * Picks the unit by threshold, divides by the matching power of 1024 and keeps up to two
	 * decimals. For example 1536 gives "1.5KB", 1048576 gives "1MB" and 5242880 gives "5MB".
	 */
	private String  getCameraSize(Camera camera){
		long size = camera.size;
		DecimalFormat df = new DecimalFormat("0.##");
		String selectedPhotosSize;
		float selectedPhotosSizeFloat;
		if(size < 1024*1024){
			selectedPhotosSizeFloat = size/1024f;
			selectedPhotosSize = df.format(selectedPhotosSizeFloat)+"KB";
		}else if(size < 1024*1024*1024){
			selectedPhotosSizeFloat = size/(1024*1024f);
			selectedPhotosSize = df.format(selectedPhotosSizeFloat)+"MB";
		}else{
			selectedPhotosSizeFloat = size/(1024*1024*1024f);
			selectedPhotosSize = df.format(selectedPhotosSizeFloat)+"GB";
		}
		return selectedPhotosSize;
	}
	
	
	

	@Override
	public long getItemId(int position) {
		// Uses the photo's own id, or -1 when there is no list.
		return mPhotos == null ? -1 : mPhotos.get(position).id;
	}
	
	
	/**
	 * Empties the caller's list in place, then releases the loader. The grid is not notified here.
	 */
	public void clearData() {
		if (mPhotos != null) {
			mPhotos.clear();
		}
		if(empty!= null){
			if(!empty.isRecycled())
				empty.recycle();
		}
		
		cameraWorker.release();
		System.gc();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retval = null;
		try {
			Camera camera = getItem(position);

			// A missing item yields a null view instead of a reused one.
			if (camera == null) {
				return retval;
			}
			
			retval = convertView;
			if (retval == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				retval = inflater.inflate(R.layout.camera_photo_item, null);
			} 
			
			retval.setLayoutParams(sizeParams);
			// The cell's view id and the photo's view id are both set to the position, which ties
			// a cell to its photo by index.
			retval.setId(position);
			
			camera.setViewId(position);
			RecyclingImageView recycveca =  (RecyclingImageView)retval.findViewById(R.id.thumbnail);
			cameraWorker.loadImage(camera, recycveca);
			
			ImageView selectLayout = (ImageView) retval.findViewById(R.id.camera_select);
			// Selected photos get the border background, and the check image's selected state
			// follows the same flag.
			if(camera.isSeleted()){
				recycveca.setBackgroundResource(R.drawable.shape_grid_item_border);
			} else {
				recycveca.setBackgroundResource(R.drawable.selector_gridview);
			}
			selectLayout.setSelected(camera.isSeleted());
			
			 ImageView videoView = (ImageView) retval.findViewById(R.id.video);
			 // The badge is shown only for videos; for other items its drawable is also cleared.
			 if(camera.isVideo ){
				 videoView.setVisibility(View.VISIBLE);
				 videoView.setImageResource(R.drawable.video);
			 }  else {
				 videoView.setVisibility(View.GONE);
				 videoView.setImageDrawable(null);
			 }
			
			

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		return retval;
	}

}
