/*
 * Pages through photo files in a ViewPager, one image page per file, keeping each built page in a
 * map keyed by position so it can be reused, refreshed or released. Each page's bitmap comes from
 * doGetBitmap, which looks for a large transcoded copy in the image cache. When none decodes, it
 * asks the fragment to queue a download, or shows a no-connection toast when offline. Once
 * downloads finish, refreshItems or refreshItem reload bitmaps for the current page and its
 * neighbours. releaseItem and the releaseAll methods recycle page bitmaps; releaseAll(int)
 * recycles only the current page and its two neighbours before emptying the map.
 */
package com.prinetor.ui.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.core.widget.phototouchbrowser.ThumbnailUtils;
import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.fragment.SimpleImageBrowserFragment;
import com.prinetor.ui.widget.BitmapSafeImageView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimplePagerAdapter extends PagerAdapter
{
	private List<PhotoFile> list;
	/**
	 * Built pages by position; entries stay until releaseAll(int) clears the map, so a page coming
	 * back reuses its view.
	 */
	private Map<Integer, ViewHolder> map;
	private SimpleImageBrowserFragment fragment;
	private ThumbnailUtils thumbnailUtils;
	private static final String tag = null;

	public SimplePagerAdapter(SimpleImageBrowserFragment fragment, List<PhotoFile> list)
	{
		this.list = list;
		this.fragment = fragment;
		this.map = new HashMap<Integer, ViewHolder>();
		this.thumbnailUtils = new ThumbnailUtils();
	}
	
	/**
	 * True only for a page already built with a bitmap; a page not yet in the map gives false.
	 */
	public boolean isCurrentImageReady(int pos)
	{

		boolean res = false;
		if (this.map.containsKey(pos))
		{
			ViewHolder holder = this.map.get(pos);
			res = holder.bitmap != null;
		}
		return res;
	}

	private View.OnClickListener click_listener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			try
			{
				// Each page view's tag holds its position, set in instantiateItem, so the click
				// opens full screen at that page.
				fragment.getMainActivity().turnToFullScreen((Integer) view.getTag());
			}
			catch (Exception e)
			{
				Log.e(tag, e.getMessage(), e);
			}
		}
	};

	@Override
	public int getCount()
	{
		return list == null ? 0 : list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the page view itself as the key object, so a page matches its
		// key only when they are the same view.
		return view.equals((View) object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		try
		{
			((ViewPager) container).removeView((View) object);
		}
		catch (Exception e)
		{
			Log.e(tag, e.getMessage(), e);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View res = null;
		try
		{
			ViewHolder holder;
			// A cached holder only gets a new bitmap when its old one was dropped; a new page
			// marks its file with its position so download results can find the holder in
			// refreshItems.
			if (map.containsKey(position))
			{
				holder = map.get(position);
				PhotoFile file = holder.file;
				if (holder.bitmap == null)
				{
					holder.bitmap = doGetBitmap(position);
				}
			}
			else
			{
				PhotoFile file = list.get(position);
				file.currentPageIndex = position;
				Bitmap bitmap = doGetBitmap(position);
				View view = fragment.getMainActivity().getLayoutInflater().inflate(R.layout.photos_pager_item,
						null);
				holder = new ViewHolder(file, bitmap, view);
				map.put(position, holder);
			}
			holder.view.setTag(position);
			holder.view.setOnClickListener(click_listener);
			holder.loadBitmap();
			res = holder.view;
			((ViewPager) container).addView(res, 0);
		}
		catch (Exception e)
		{
			Log.e(tag, e.getMessage(), e);
		}
		// On failure null is returned and no view is added for this position.
		return res;
	}

	private Bitmap doGetBitmap(int index)
	{
		Bitmap bitmap = null;
		try
		{

			if (list.get(index) == null)
				return bitmap;
			// The file returned by clone() gets the large transcode and no cache path before the
			// cache lookup and, when needed, the download request.
			PhotoFile file = list.get(index).clone();
			file.setTranscode(PrineTorApplication.displayMetricsAdapter.getBigTranscode());
			file.setCachePath(null);
			
			String path = getCachedPath(file);
			boolean hasCached=false;
			// A non-null path already points to an existing file, which the thumbnail decoder then
			// reads.
			if (path != null)
			{
				File f = new File(path);
				if (!f.exists())
				{
					hasCached=false;
					bitmap=null;
				}
				else
				{
					hasCached=true;
					bitmap = thumbnailUtils.getThumbnail(this.fragment.getMainActivity().getBaseContext(), f);
				}
			}

			if (hasCached)
				Log.i(tag, "the file has been cached of " + path);

			// A null bitmap, whether the file was uncached or failed to decode, starts a download.
			if(bitmap == null){
				startDownLoadFile(file);
			}
			
		}
		catch (Exception e)
		{
			Log.e(tag, e.getMessage(), e);
		}
		return bitmap;
	}

	private String getCachedPath(PhotoFile file)
	{
		
		String ret = null;
		if(file == null)
			return ret;
		// The path is built from the current device, the file's virtual path and the large
		// transcode, the same transcode doGetBitmap sets.
		String path = PrineTorApplication.cacheDirManager
				.getImageCacheFilePath(PrineTorApplication.currentDevice,
						file.getVirtualPath(), PrineTorApplication.displayMetricsAdapter.getBigTranscode());
		
		if(new File(path).exists())
			ret= path;
		
		return ret;
	}

	private boolean hasConnectivity()
	{
		return NetworkDetect.isNetworkOk(this.fragment.getMainActivity());
	}

	private class ViewHolder
	{
		public PhotoFile file;
		public Bitmap bitmap;
		public View view;

		public ViewHolder(PhotoFile file, Bitmap bitmap, View view)
		{
			super();
			this.file = file;
			this.bitmap = bitmap;
			this.view = view;
		}
		
		/**
		 * Recycled bitmaps are set to null, so instantiateItem and preDownLoadFile load them
		 * again.
		 */
		public void recycle()
		{
			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
				bitmap = null;
			}
			
		}
		
		public void hideProgressBar(){
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.page_item_progressBar);
			if (pb != null){
					pb.setVisibility(View.GONE);
			}
		}

		public void loadBitmap()
		{
			BitmapSafeImageView img = (BitmapSafeImageView) this.view.findViewById(R.id.page_item_image);
			ProgressBar pb = (ProgressBar) this.view.findViewById(R.id.page_item_progressBar);
			// With no usable bitmap and a network, the progress bar stays visible while a download
			// is pending; offline it is hidden since no download was queued.
			if (bitmap == null || bitmap.isRecycled())
			{
				if (img != null && !hasConnectivity()){
					if (pb != null)
						pb.setVisibility(View.GONE);
				}
			}
			else
			{
				if (img != null)
					img.setImageBitmap(bitmap);
				if (pb != null)
					pb.setVisibility(View.GONE);
			}
		}
	}

	public void releaseItem(int index)
	{
		if (map.isEmpty())
		{
			return;
		}
		if (this.map.containsKey(index))
		{
			ViewHolder holder = this.map.get(index);
			holder.recycle();
		}

	}

	public void releaseAll(int currentIndex)
	{
		// Only the current page and its two neighbours are recycled, e.g. currentIndex 5 recycles
		// 4, 5 and 6; other entries are dropped unrecycled when the map is cleared.
		for (int i = currentIndex - 1; i <= currentIndex + 1; i++)
		{
			if (map.isEmpty())
			{
				continue;
			}
			if (this.map.containsKey(i))
			{
				ViewHolder holder = this.map.get(i);
				holder.recycle();
			}
		}
		map.clear();
	}
	
	/**
	 * Recycles every page's bitmap but keeps the holders, so pages rebuild their bitmaps on next
	 * use.
	 */
	public void releaseAll()
	{
		if(!map.isEmpty()){
			for (Map.Entry<Integer, ViewHolder> entry : map.entrySet())
	        {
				ViewHolder holder = entry.getValue();
				holder.recycle();
	        }
		}
	}

	public void notifyDate(List<PhotoFile> list)
	{
		// The pager's lists are page records, whose clear() drops only the pages read so far, so
		// the list passed in is read again from the database.
		if (list != null)
			list.clear();
		this.list = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Each downloaded image carries the page index set in instantiateItem or preDownLoadFile. Its
	 * holder gets the new cache path, and only pages within one of the fragment's current index
	 * are decoded again. Example: current index 7 reloads pages 6, 7 and 8 and only records paths
	 * for others.
	 */
	public void refreshItems(List<PhotoFile> images)
	{
		int currentPageIndex = fragment.getCurrentIndex();

		for (PhotoFile image : images)
		{
			int index = image.currentPageIndex;
			ViewHolder holder = this.map.get(index);
			if (holder != null)
			{
				holder.file.setCachePath(image.getCachePath());
				if (index == (currentPageIndex - 1) || index == currentPageIndex || index == (currentPageIndex + 1))
				{
					holder.bitmap = doGetBitmap(index);
					holder.loadBitmap();
				}
			}
		}
	}
	
	public void hideProgressBarWhenDownloadFailure(PhotoFile image){
			ViewHolder holder = this.map.get(image.currentPageIndex);
			if (holder != null)
			{
				holder.hideProgressBar();
			}
	}

	/**
	 * Reloads the given page and its two neighbours, for whichever of them are in the map.
	 */
	public void refreshItem(int index)
	{
		if (this.map == null || this.map.isEmpty())
			return;

		ViewHolder holder = this.map.get(index);
		if (holder != null)
		{
			holder.bitmap = doGetBitmap(index);
			holder.loadBitmap();
		}

		holder = this.map.get(index - 1);
		if (holder != null)
		{
			holder.bitmap = doGetBitmap(index - 1);
			holder.loadBitmap();

		}

		holder = this.map.get(index + 1);
		if (holder != null)
		{
			holder.bitmap = doGetBitmap(index + 1);
			holder.loadBitmap();
		}
	}

	/**
	 * Builds or fills a page ahead of display so its download starts early; the view is inflated
	 * but only added to the pager when instantiateItem reuses the holder.
	 */
	public void preDownLoadFile(int index)
	{
		if (index < 0 || index >= getCount())
			return;
		ViewHolder holder;

		if (map.containsKey(index))
		{
			holder = map.get(index);
			if (holder.bitmap == null)
				holder.bitmap = doGetBitmap(index);
		}
		else
		{
			PhotoFile file = list.get(index);
			PhotoFile file1 = list.get(index);
			file1.currentPageIndex = index;
			Bitmap bitmap = doGetBitmap(index);
			View view = fragment.getMainActivity().getLayoutInflater().inflate(R.layout.photos_pager_item,
					null);
			holder = new ViewHolder(file, bitmap, view);
			map.put(index, holder);
		}
	}

	/**
	 * Offline, no task is queued and a toast is shown instead, on each call.
	 */
	private void startDownLoadFile(PhotoFile photoFile)
	{
		if (hasConnectivity())
		{
			fragment.addDownloadTask(photoFile);
		}
		else
		{
			Log.d(tag, "-------------Has No Connectivity--------------");
			Toast.makeText(fragment.getMainActivity(), R.string.NoInternetConnection, Toast.LENGTH_LONG).show();
		}
	}
}
