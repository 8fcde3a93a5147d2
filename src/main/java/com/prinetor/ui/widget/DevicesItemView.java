/*
 * Row view for a device list that inflates its own layout and is then filled by callers through
 * showDeviceInfo and, optionally, showCameraUpload. showDeviceInfo chooses between a progress
 * spinner and a device icon, taking the icon from a supplied bitmap or from a drawable picked by
 * device type id. The camera icon starts hidden. A touch listener swaps its image while pressed,
 * and the click listener set by showCameraUpload forwards taps to the caller.
 */
package com.prinetor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.prinetor.R;

public class DevicesItemView extends LinearLayout {
    private static final String tag = DevicesItemView.class.getName();
	public ImageView iconView;
	
	public ProgressBar progressBar;
	public TextView deviceNameView;
	public TextView deviceFileCountView;
	public ImageView iconCameraView;

	public interface CameraUploadListener {
		void cameraIconSelected(Device device);
	}
	
	public interface GotoCloudListener {
		void gotoCloudIconSelected(Device device);	
	}
	
	
	/**
	 * Binds one device to the caller's listener, so a tap on the camera icon reports the device
	 * this row was showing when the listener was set.
	 */
	private class CameraClickListener implements OnClickListener{
		Device deviceitem ; 
		CameraUploadListener cameraListner ;
		CameraClickListener(Device deviceitem, CameraUploadListener cameraListner){
			this.deviceitem = deviceitem ;
			this.cameraListner = cameraListner ;
		}
		@Override
		public void onClick(View arg0) {
			if ( cameraListner != null ){
				cameraListner.cameraIconSelected(deviceitem);
			}
		}
		
	}
	
	public DevicesItemView(Context context) {
		super(context);
		initView(context);
	}

	public DevicesItemView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initView(context);

		TypedArray a = null;

		try {
			a = context.obtainStyledAttributes(attributeSet, R.styleable.devices_item);

		} finally {
			if (a != null) {
				a.recycle();
			}
		}
	}

	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.devices_item, this, true);
		
		iconView = (ImageView) findViewById(R.id.device_icon);
		progressBar = (ProgressBar)findViewById(R.id.device_icon_progress);
		deviceNameView = (TextView) findViewById(R.id.device_name);
		deviceFileCountView = (TextView) findViewById(R.id.device_file_count);
		iconCameraView = (ImageView) findViewById(R.id.camera_upload);
		iconCameraView.setVisibility(View.GONE);
		iconCameraView.setOnTouchListener(camera_touch);
	}

	public void showCameraUpload(Device device, CameraUploadListener cameraListener){
		// If either argument is null nothing changes, so a reused row keeps its earlier visibility
		// and click listener.
		if ( cameraListener != null && device !=null){
			iconCameraView.setVisibility(View.VISIBLE);		
			iconCameraView.setOnClickListener(new CameraClickListener(device, cameraListener));			
		}
	}
	
	
	/**
	 * Although it appears after initView, this instance field is assigned before any constructor
	 * body runs, so initView never attaches null.
	 */
	private View.OnTouchListener camera_touch = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				switch (event.getAction()) {
					// A press shows the pressed image, and every other action, including UP, MOVE
					// and CANCEL, restores the selector image.
					case MotionEvent.ACTION_DOWN:{
						iconCameraView.setImageResource(R.drawable.nav_upload_down);
						break;
					}
					default:{
						iconCameraView.setImageResource(R.drawable.selector_upload);
						break;
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
			
			// Returning false leaves the event unconsumed, so the click listener still gets the
			// tap.
			return false;
		}
	};	
	
	public void showDeviceInfo(Device device, DeviceType deviceType, Bitmap deviceTypeBitmap, boolean isProxyName) {
		deviceNameView.setText(device.deviceName);
		
		// The defaults are reset first so a reused row starts with the icon visible and the
		// spinner and file count hidden, and the branches below only override them.
		deviceFileCountView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		iconView.setVisibility(View.VISIBLE);
		// With no device type yet, or with no bitmap while isProxyName is set, the spinner takes
		// the icon's place.
		if ( deviceType == null  ){
			progressBar.setVisibility(View.VISIBLE);
			iconView.setVisibility(View.GONE);
		} else {
			if (deviceTypeBitmap == null){
				if (isProxyName){
					progressBar.setVisibility(View.VISIBLE);
					iconView.setVisibility(View.GONE);
				} else if ( StringUtils.isEquals("orion", deviceType.technologyType) ){
					if (StringUtils.isEquals("1", deviceType.orionDeviceTypeId)){
						iconView.setBackgroundResource(R.drawable.wd_tv_live_hub);
					} else if ( StringUtils.isEquals("2", deviceType.orionDeviceTypeId)){
						iconView.setBackgroundResource(R.drawable.my_book_live);
					} else if ( StringUtils.isEquals("3", deviceType.orionDeviceTypeId)){
						iconView.setBackgroundResource(R.drawable.my_book_live_duo);
					} else if ( StringUtils.isEquals("5", deviceType.orionDeviceTypeId)){
						iconView.setBackgroundResource(R.drawable.my_net_n900_central);
					} else if ( StringUtils.isEquals("6", deviceType.orionDeviceTypeId)){
						iconView.setBackgroundResource(R.drawable.wd_my_cloud);
					} else {
						iconView.setBackgroundResource(R.drawable.wd_unknown_device);
					}
				}
			}else {
				// A supplied bitmap takes precedence over the id-based choice and is set as the
				// background, not as the image.
				BitmapDrawable drawable = new BitmapDrawable(deviceTypeBitmap);
				iconView.setBackgroundDrawable(drawable);
			}
		}
	}
}
