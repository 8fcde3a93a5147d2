/*
 * Sizes and fills the item views of a horizontal device selector. getItemSize derives an item
 * width from the physical screen width and stores the screen density in a static field.
 * getLayouHeight then uses that density to add room for the label, so getItemSize must be called
 * first. Two public initIconAndText overloads bind an item either to a drawable resource or to a
 * bitmap file. Both delegate to one private method that sets the item width, the icon or a
 * progress spinner, the label and an optional badge.
 */
package com.selrovik.common.core.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.common.R;
import com.selrovik.common.utils.BitmapUtil;
import com.selrovik.common.utils.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceHScrollSelector {
	private static final String tag = "DeviceHScrollSelector";
	private static float density;
	private static int itemHeight;
	
	public static int getItemSize(Context context,DisplayMetrics dm){
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);

		// screen width in inches
		double x = dm.widthPixels / dm.xdpi;
		// Gives about 0.8 items per inch plus one. Example: 1080 px at 400 xdpi is 2.7 in, and 2.7
		// * 0.8 + 1 = 3.16 rounds to 3 items of 360 px. The count is at least 1, so the division
		// below never divides by zero.
		x = x * 0.8 + 1;
		int count = (int) Math.round(x);

		int particalLength;
		int x_width = dm.widthPixels;
		int y_width = dm.heightPixels;
		density = dm.density;
		particalLength = x_width / count;
		// On 1.5-density screens taller than 800 px the width is scaled by the density and
		// rounded, so 360 becomes 540.
		if (1.5 == density && y_width > 800) {// scale
			particalLength = (int) (particalLength * density + 0.5);
		}
		//prevent itemWidth tooo small
		if(particalLength < 120){
			particalLength = 120;
		}
		
		return particalLength;
	}
	
	public static int getLayouHeight(int itemWidth){
		int itemHeight = itemWidth;
		// Adds 20 dp for the label, rounded. With density 2 this adds 40, so a 360 px item becomes
		// 400 px tall. If getItemSize has not run, density is 0 and nothing is added.
		int addHight = (int) ((density == 1.0 ? 20 : 20 * density + 0.5f));
		itemHeight = itemHeight + addHight;
		return itemHeight;
	}
	
	public static View initIconAndText(Activity activity, View convertView, int drawableId, String text, int itemSize,boolean isShowAddPlus,boolean isShowAddChecked){
		// Resource icons never need a download, so a throwaway flag is passed.
		return initIconAndText(activity, convertView, drawableId, null, text, itemSize,true,new AtomicBoolean(false),isShowAddPlus,isShowAddChecked);
	}
	
	/**
	 * show the icon loaded from a bitmap file
	 * @param activity
	 * @param convertView
	 * @param b_file
	 * @param text
	 * @param itemSize
	 * @param needDownloadIcon set to true when the bitmap could not be opened
	 * @return
	 */
	public static View initIconAndText(Activity activity, View convertView, File b_file, String text, int itemSize,AtomicBoolean needDownloadIcon){
		return initIconAndText(activity, convertView, -1, b_file, text, itemSize,false,needDownloadIcon,false,false);
	}
	
	private static View initIconAndText(Activity activity, View convertView,
			int drawableId, File b_file, String text, int itemSize,boolean isFromAesets,AtomicBoolean needDownloadIcon,boolean isShowAddPlus,boolean isShowAddChecked){
		
		// Reuses the given row view; otherwise it inflates a new one with no parent.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.gallery_devices_item, null);
		}
		try {
			RelativeLayout choose_time_layout = (RelativeLayout) convertView.findViewById(R.id.choose_item);
			LinearLayout.LayoutParams l_params = new LinearLayout.LayoutParams(itemSize, LinearLayout.LayoutParams.MATCH_PARENT);
			choose_time_layout.setLayoutParams(l_params);
			ImageView icon = (ImageView) convertView.findViewById(R.id.device_type_icon);
			ProgressBar icon_progress = (ProgressBar)convertView.findViewById(R.id.device_type_icon_progress);
			
			ImageView iconAddIcon = (ImageView) convertView.findViewById(R.id.deviceBadgeView);
			//use original soze to scale pic min(obj_width/ img_width, obj_height/img_height)
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if(isFromAesets){
				icon.setVisibility(View.VISIBLE);
				icon_progress.setVisibility(View.GONE);
				icon.setImageResource(drawableId);
			}else {
				Bitmap b_bitmap = null;
				if (b_file != null) {
					int icon_width = icon.getWidth();
					int icon_height = icon.getHeight();
					b_bitmap = BitmapUtil.openBitmapByScale(b_file, icon_width,
							icon_height);
				}
			
				// A missing file or a bitmap that could not be opened sets the download flag and
				// shows the spinner. INVISIBLE keeps the icon's space, so the item does not change
				// size.
				if (b_bitmap == null) {
					needDownloadIcon.set(true);
					icon.setVisibility(View.INVISIBLE);
					icon_progress.setVisibility(View.VISIBLE);
				}else {
					icon.setVisibility(View.VISIBLE);
					icon_progress.setVisibility(View.GONE);
					icon.setImageBitmap(b_bitmap);
				}
			}
			
			TextView label = (TextView) convertView.findViewById(R.id.device_type_label);
			label.setText(text);
			
			// The plus badge takes precedence over the checked badge; only the checked state greys
			// the label.
			if(isShowAddPlus){
				iconAddIcon.setBackgroundResource(R.drawable.normal_device);
				iconAddIcon.setVisibility(View.VISIBLE);
			}else {
				if(isShowAddChecked){
					iconAddIcon.setBackgroundResource(R.drawable.actived_device);
					iconAddIcon.setVisibility(View.VISIBLE);
					label.setTextColor(Color.GRAY);
				}else {
					iconAddIcon.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
            // Any failure is logged and the view is still returned, possibly only partly filled.
            Log.e(tag, "initIconAndText", e);
		}

		return convertView;
	}
}
