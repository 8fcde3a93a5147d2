/*
 * Shows four or six image slots that start with shuffled default pictures and can take the newest
 * photos. init runs on construction, and on rotation when enabled; it inflates the layout, gathers
 * the slots in order and assigns defaults. refresh recycles earlier photos through release, then
 * decodes up to four paths from the application into the first slots, recording each bitmap for
 * the next release.
 */
package com.prinetor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrovik.common.core.widget.phototouchbrowser.ThumbnailUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TabletDispalyImageView extends LinearLayout {
	private static final String tag = Log
			.getTag(TabletDispalyImageView.class);
	/**
	 * Slots in layout order from right_imageview_01; slot i shows photo path i in refresh.
	 */
	private List<ImageView> childViews;
	/**
	 * Photos decoded by refresh; release recycles and clears them.
	 */
	private List<Bitmap> childBitmaps;
	private Context context;
	private ViewGroup.LayoutParams params = null;
	private boolean needReloadWhenRotate = false;

	public TabletDispalyImageView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public TabletDispalyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		try {
			childViews = new ArrayList<ImageView>();
			childBitmaps = new ArrayList<Bitmap>();
			
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With attachToRoot true the returned view is this one, so the cast holds and the
			// lookups below find the newly added children.
			LinearLayout main = (LinearLayout) inflater.inflate(
					R.layout.display_view_tablet, this, true);
			
			childViews.add((ImageView) main
					.findViewById(R.id.right_imageview_01));
			childViews.add((ImageView) main
					.findViewById(R.id.right_imageview_02));
			childViews.add((ImageView) main
					.findViewById(R.id.right_imageview_03));
			childViews.add((ImageView) main
					.findViewById(R.id.right_imageview_04));
			
			// Portrait tablet layout shows two extra image views
			if(isPadPortMode()){
				childViews.add((ImageView) main
						.findViewById(R.id.right_imageview_05));
				childViews.add((ImageView) main
						.findViewById(R.id.right_imageview_06));
			}
			
			loadDefaultImages();
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	public void setReloadFlag(boolean relaod) {
		needReloadWhenRotate = relaod;
	}


	/**
	 * The id list has nine entries for four slots and eight for six, so the loop never reads its
	 * last entry. That entry can then replace a misplaced image without repeating one already
	 * shown.
	 */
	private void loadDefaultImages() {
		List<Integer> ids = new ArrayList<Integer>();
		// Four slots covers every case except a tablet in portrait.
		boolean isLandMode = childViews.size() == 4;
		
		ids.add(R.drawable.default_image_01);
		ids.add(R.drawable.default_image_02);
		ids.add(R.drawable.default_image_03);
		ids.add(R.drawable.default_image_04);
		
		if(isLandMode){
			ids.add( R.drawable.default_image_05);
		}
		
		ids.add(R.drawable.default_image_06);
		ids.add(R.drawable.default_image_07);
		ids.add(R.drawable.default_image_08);
		ids.add(R.drawable.default_image_09);
		
		Collections.shuffle(ids);
		for (int i = 0; i < childViews.size(); i++) {
			int resId = ids.get(i);
			ImageView view = childViews.get(i);
			// Some default images only fit specific slots; swap in the last id elsewhere
			if(isLandMode && view.getId()!=R.id.right_imageview_02 && resId == R.drawable.default_image_01){
				resId = ids.get(ids.size() - 1);
			}else if(!isLandMode && resId == R.drawable.default_image_02
					&& view.getId()!=R.id.right_imageview_03 && view.getId()!=R.id.right_imageview_04){
				resId = ids.get(ids.size() - 1);
			}
			
			view.setImageResource(resId);
		}
	}

	
	/**
	 * On a landscape tablet at 1280 by 800 this gives 60% and 45% of 1280, or 768 by 576. In
	 * portrait it gives 49.5% and 66% of 800, or 396 by 528. Otherwise it gives 0 by 0, and later
	 * calls update the same params object.
	 */
	private ViewGroup.LayoutParams getParams() {
		int width = 0;
		int height = 0;
		int screenWidth = PrineTorApplication.displayMetricsAdapter.getWidth();
		int screenHeight = PrineTorApplication.displayMetricsAdapter.getHeight();
		if(isPadLandMode()){
			int maxW = Math.max(screenWidth , screenHeight);
			width = (int) (maxW * 0.6);
			height = (int) (maxW * 0.45);
		}else if(isPadPortMode()){
			int minW = Math.min(screenWidth , screenHeight);
			width = (int) (minW * 0.495);
			height = (int) (minW * 0.66);
		}
		Log.e(tag, "--ImageLayoutParams--Width:-->>"+width+"--Height-->>"+height);
		
		
		if (params == null) {
			params = new LinearLayout.LayoutParams(width , height);
		} else {
			params.width = width;
			params.height = height;
		}

		return params;
	}
	
	public void refresh() {
		// Checked before release empties the list. If photos were shown they are recycled next, so
		// the defaults are restored instead of leaving recycled bitmaps on screen.
		boolean hadBitmaps = !childBitmaps.isEmpty();
		release();
		if (hadBitmaps)
			loadDefaultImages();
		LinkedList<String> childPath = PrineTorApplication.getInstance()
				.getLatestSingleImagePath();
		if (childPath == null || childPath.isEmpty())
			return;

		// At most four paths are used, so slots 05 and 06 never show photos.
		int size = childPath.size() <= 4 ? childPath.size() : 4;
		for (int i = 0; i < size; i++) {
			String path = childPath.get(i);
			// An empty path or a missing file leaves that slot's default image in place.
			if (StringUtils.isEmpty(path))
				continue;

			File f = new File(path);
			if (f.exists()) {
				Bitmap b = ThumbnailUtils.getOriginalBitmap(f);
				childBitmaps.add(b);
				childViews.get(i).setImageBitmap(b);
			}
		}
	}

	/**
	 * Skips null and already recycled bitmaps, and a second call finds the list empty.
	 */
	public void release() {
		if (childBitmaps != null && !childBitmaps.isEmpty()) {
			for (Bitmap b : childBitmaps) {
				if (b != null && !b.isRecycled()) {
					b.recycle();
				}
			}
		}
		childBitmaps.clear();
	}
	
	private boolean isPadPortMode(){
		boolean isport = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		return isTablet() && isport;
	}
	
	private boolean isPadLandMode(){
		boolean island = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return isTablet() && island;
	}
	
	/**
	 * Tablet means the application does not report a phone.
	 */
	private boolean isTablet(){
		return !PrineTorApplication.getInstance().isPhone();
	}
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// init inflates again, regathers the slots for the new orientation and starts new
			// lists, so photos return only after the next refresh.
			if (needReloadWhenRotate) {
				this.removeAllViews();
				init();
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
}
