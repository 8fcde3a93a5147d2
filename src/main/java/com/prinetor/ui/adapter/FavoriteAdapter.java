/*
 * Fills a grid of favourite-photo thumbnails for FavoritelFragment. Each cell is a square
 * RecyclingImageView that ThumbnailImageWorker loads, sized by sizeParams. notifyDataChanged swaps
 * in a new list and toggles the fragment's no-photos view. On non-phone layouts, the thumbnail
 * index selected in the activity gets a border. sendRefreshView reloads cells, found by their
 * virtual-path tag, while the favourites list is on screen.
 */
package com.prinetor.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StateHelper;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.prinetor.ui.fragment.FavoritelFragment;
import com.prinetor.ui.imageloader.RecyclingImageView;
import com.prinetor.ui.imageloader.ThumbnailImageWorker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteAdapter extends BaseAdapter 
	{

	private static final String tag = "FastThumbnailAdapter";

	private FavoritelFragment fragment;

	private boolean isOnline = true;
	private boolean isPhone = true;

	private ThumbnailImageWorker mImageWorker;

	private List<PhotoFile> list;

	/**
	 * One square size shared by every cell. getView reapplies it at each bind.
	 */
	private AbsListView.LayoutParams sizeParams;

	/**
	 * Maps each item's virtual path to the position it was last drawn at, and is written in
	 * getView.
	 */
	private Map<String, Integer> map;
	private int defaultImageId;

	public FavoriteAdapter(FavoritelFragment fragment,ThumbnailImageWorker woker,
			int thumbnailSize) {
		this.fragment = fragment;
		sizeParams =new AbsListView.LayoutParams(
				thumbnailSize, thumbnailSize);
		isOnline = PrineTorApplication.isOnline(PrineTorApplication.currentDevice);
		isPhone = fragment.getMainActivity().isPhone();
		mImageWorker =woker;
		if (isOnline) {
		}
		defaultImageId = R.drawable.thumb_default_big;
		
		// The default thumbnail is shown while each image loads.
		mImageWorker.setLoadingImage(defaultImageId);
		map = new HashMap<String, Integer>();
	}

	public void resetColumns(int columnWidth, int columns) {
		// Cells stay square, since both sides take columnWidth. Recycled cells pick up the new
		// size at their next bind.
		sizeParams = new AbsListView.LayoutParams(
				columnWidth, columnWidth);
	}

	public List<PhotoFile> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public PhotoFile getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Pass a list instance other than the current one: clearData empties the old list in place
	 * before the swap. It also releases the image worker.
	 */
	public void notifyDataChanged(List<PhotoFile> c){
		clearData();
		list = c;
		
		isOnline = PrineTorApplication.isOnline(PrineTorApplication.currentDevice);
		// An empty or null list shows the fragment's no-photos state.
		fragment.showNoPhotosFound(getCount() == 0);
		notifyDataSetChanged();
	}
	
	public void clearData() 
	{
		if (list != null) 
		{
			list.clear();
		}
		mImageWorker.release();
	}

	public int getCurrentSelectPosition()
	{
		 // Returns -1 on phones, or when the fragment doesn't share a parent with the right
		 // pagers. Otherwise it returns the activity's thumbnail index.
		 int pos =-1;
		 if(!isPhone&&this.fragment.isSameParentWithRightPagers()){
		  pos  = fragment.getMainActivity().getThumbnailIndex();
		 }
		  return pos;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecyclingImageView view = null;		
		try {
			PhotoFile item = getItem(position);
			// A position with no item yields a null view.
			if(item ==null){
				view = null;				
			}
			else{
				
				  if(convertView !=null || convertView instanceof RecyclingImageView ){
					   view = (RecyclingImageView) convertView;
				   }
				  if (view == null) {
					  view = new RecyclingImageView(fragment.getMainActivity());
						view.setScaleType(ImageView.ScaleType.CENTER_CROP);		
				   }
				  view.setLayoutParams(sizeParams);
				  // The item's viewId is set to its position, for use by later lookups.
				  map.put(item.getVirtualPath(), position);
				  item.viewId = position;	
				mImageWorker.loadImage(item, view);
				// Only a non-phone layout whose selected index matches this position gets the
				// border. Every other cell gets the grid selector.
				if(!isPhone&&getCurrentSelectPosition() == position)
				{
					view.setBackgroundResource(R.drawable.shape_grid_item_border);
				}
				else
				{
					view.setBackgroundResource(R.drawable.selector_gridview);				
				}
			}
		} catch (Exception e) {
			Log.e(tag,e.getMessage(),e);
		}		
		return view;
	}

	public void sendRefreshView(final GridView view, final List<PhotoFile> images) {
		// Runs only while the current activity is a PhotosDisplayActivity and the favourites list
		// is shown.
		if((PrineTorApplication.getInstance().getActivity() instanceof PhotosDisplayActivity)&&StateHelper.isFavortriteListShown) {
			if (view != null) {
				fragment.getMainActivity().runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								try {
									for (PhotoFile child : images) {
										// Cells are looked up by a tag equal to the virtual path.
										// A cell that is not found is logged and skipped.
										RecyclingImageView img = (RecyclingImageView) view
												.findViewWithTag(child
														.getVirtualPath());
										if (img != null) {
											mImageWorker.reLoadImage(child, img);
											 int str=view.getLastVisiblePosition();
											 // When the grid shows its last item, a redraw is
											 // posted 550 ms later.
											 if(str==getCount()-1){
												 view.postInvalidateDelayed(550);
											 }
										} else {
											Log.e("Ellis",
													"Can not refresh item view when download success "
															+ child.getName());
										}
									}
								} catch (Exception e) {
									Log.e(tag,e.getMessage(),e);
								}
							}
						});
			}
		}
	}
}
