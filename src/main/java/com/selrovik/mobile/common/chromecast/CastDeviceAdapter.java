/*
 * Shows the devices that CastManager reports as rows in a list, each with the device's friendly
 * name and a route icon that is on or off depending on whether CastManager sees that device as
 * connected. The adapter keeps its own reference to the device list and fetches it again from the
 * manager only at construction and on notifyDataSetChanged. Each row view carries its CastDevice
 * as its tag, which the click handler reads back.
 */
package com.selrovik.mobile.common.chromecast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;
import com.selrovik.mobile.common.chromecast.util.Log;

import java.util.List;

public class CastDeviceAdapter extends BaseAdapter {

	private String tag = CastDeviceAdapter.class.getSimpleName();
	Context mContext;
	CastManager mCastManager;
	/**
	 * Reference taken from getCastDevice; it may be null, and getCount then reports zero rows.
	 */
	List<CastDevice> mCastDevices;

	public CastDeviceAdapter(Context context, CastManager castManager) {
		this.mContext = context;
		this.mCastManager = castManager;
		mCastDevices = mCastManager.getCastDevice();
	}

	@Override
	public void notifyDataSetChanged() {
		// The list is fetched again before the base notification, so the list view's following
		// getCount and getView calls see the new devices.
		mCastDevices = mCastManager.getCastDevice();
		Log.d(tag,
				">> notifyDataSetChanged >> mCastDevice list size ="
						+ (mCastDevices == null ? 0 : mCastDevices.size()));
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return mCastDevices == null ? 0 : mCastDevices.size();
	}

	public Object getItem(int position) {
		return mCastDevices.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup paent) {
		// Any failure is logged and convertView is returned as it stands; if the failure comes
		// before inflation, the result is null.
		try {
			CastDevice mDevice = mCastDevices.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.chromecast_list_item, null);
			}

			TextView mDeviceName = (TextView) convertView
					.findViewById(R.id.chromecast_choose_list_item);
			ImageView mDeviceState = (ImageView) convertView
					.findViewById(R.id.chromecast_choose_list_item_state);
			mDeviceState
					.setImageResource(mCastManager.isChromeCastConnected(mDevice) ? 
							R.drawable.mr_ic_media_route_on_holo_light
							: R.drawable.mr_ic_media_route_off_holo_light);
			mDeviceName.setText(mDevice.getFriendlyName());
			// CastDeviceDialog.onItemClick reads the device back from this tag rather than looking
			// it up by position.
			convertView.setTag(mDevice);
		} catch (Exception e) {
			Log.e(tag, "getView", e);
		} 
		return convertView;
	}

}
