/*
 * Feeds a list of local devices to a list widget, one row per device with an icon, a name and an
 * active-state look. setLocalDevices swaps in a new list only when it differs by membership from
 * the current one, doing so under the adapter's lock. It then posts notifyDataSetChanged to the UI
 * thread, so callers may come from any thread. getView picks each row's icon from a fixed table of
 * device type numbers, falling back to a cached icon file found through the device manager and
 * cache directory manager. The adapter holds the caller's list object, so clear() empties that
 * same list.
 */
package com.prinetor.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.common.base.localdevice.LocalDevice;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.utils.BitmapUtil;
import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;

import java.io.File;
import java.util.List;

public class LocalDeviceAdapter extends BaseAdapter
{

	private Activity mActivity;
	private List<LocalDevice> mLocalDevicesList;

	/**
	 * Pixel height given to each row's choose_item layout, taken from the constructor.
	 */
	private int layoutHeight;

	private static final String tag = Log.getTag(LocalDeviceAdapter.class);

	public LocalDeviceAdapter(Activity activity, int height)
	{
		this.mActivity = activity;
		this.layoutHeight = height;
	}

	@Override
	public int getCount()
	{
		return mLocalDevicesList == null ? 0 : mLocalDevicesList.size();
	}

	@Override
	public LocalDevice getItem(int arg0)
	{
		return mLocalDevicesList == null ? null : mLocalDevicesList.get(arg0);
	}

	@Override
	public long getItemId(int arg0)
	{
		// Every row reports id 0, so item ids can't tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2)
	{
		try
		{
			if (view == null)
			{
				view = mActivity
						.getLayoutInflater()
						.inflate(R.layout.gallery_devices_item,
								null);
			}
			// The row is inflated without a parent, so its height is set here from layoutHeight
			// each time a row is bound, whether new or recycled.
			RelativeLayout mRelativeLayout=(RelativeLayout)view.findViewById(R.id.choose_item);
			LinearLayout.LayoutParams Params=new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, layoutHeight);
			mRelativeLayout.setLayoutParams(Params);
			LocalDevice device = getItem(position);
			if (device != null)
			{
				ImageView iv = ((ImageView) view
						.findViewById(R.id.device_type_icon));
				TextView tv = ((TextView) view
						.findViewById(R.id.device_type_label));
				
				ImageView device_status_icon=((ImageView) view.findViewById(R.id.deviceBadgeView));
				// An active device gets the badge, a green translucent background and a gray text
				// color; the else branch resets all three.
				if(device.isActivedDevice){
					device_status_icon.setBackgroundResource(R.drawable.actived_device);
					view.setBackgroundDrawable(this.mActivity.getResources().getDrawable(R.drawable.device_transparent_green));
					tv.setTextColor(this.mActivity.getResources().getColor(R.color.bg_gray_color));
				}else{
					// a recycled row may still show an active device's look
					device_status_icon.setBackgroundResource(0);
					view.setBackgroundDrawable(null);
					tv.setTextColor(this.mActivity.getResources().getColor(R.color.device_text_color));
				}
				
				
				device_status_icon.setVisibility(View.VISIBLE);

				int resId;
				boolean isSuccess = false;
				Bitmap bitmap = null;

				// Listed type numbers map straight to bundled drawables; any other number falls to
				// the last branch, which starts from the unknown-device drawable.
				int deviceType = device.getDeviceType();
				if (deviceType == Integer.parseInt("1"))
				{
					resId = R.drawable.wd_tv_live_hub;
				}
				else if (deviceType == Integer.parseInt("2"))
				{
					resId = R.drawable.my_book_live;
				}
				else if (deviceType == Integer.parseInt("3"))
				{
					resId = R.drawable.my_book_live_duo;
				}
				else if (deviceType == Integer.parseInt("6"))
				{
					resId = R.drawable.wd_my_cloud;
				}
				else if (deviceType == Integer.parseInt("5"))
				{
					resId = R.drawable.my_net_n900_central;
				}
				else
				{
					resId = R.drawable.wd_unknown_device;
					// For unlisted types, the model number is looked up as a DLNA name; a matching
					// type with an icon file on disk is decoded, scaled to the ImageView's current
					// width and height.
					DeviceType dt = PrineTorApplication.getInstance()
							.getDeviceManager().findDeviceTypeByDLNAName(
									device.getModelNumber());
					if (dt != null)
					{
						String fileName = PrineTorApplication.getInstance()
								.getCacheDirManager().getIconCacheFilePath(dt);
						if (fileName != null)
						{
							File file = new File(fileName);
							if (file.exists())
							{
								bitmap = BitmapUtil.openBitmapByScale(file,
										iv.getWidth(), iv.getHeight());
								isSuccess = true;
							}
						}
					}
				}

				// isSuccess only says the file existed, so a decode that leaves bitmap null still
				// falls back to resId.
				if (isSuccess && (bitmap != null))
				{
					// Clearing the background keeps a drawable from an earlier binding from
					// showing behind the bitmap.
					iv.setBackgroundDrawable(null);
					iv.setImageBitmap(bitmap);
				}
				else
				{
					iv.setBackgroundResource(resId);
				}

				tv.setText(device.getName());

				// Tagging the row with its device lets code holding the row view read its device
				// without the position.
				view.setTag(device);
			}

		}
		catch (Exception e)
		{
			// Any failure while binding is logged, and the row is returned as far as it was
			// filled.
			Log.e(tag, "getView() --> " + position, e);
		}

		return view;
	}

	public synchronized List<LocalDevice> getLocalDevices()
	{
		return mLocalDevicesList;
	}

	/**
	 * Returns true when the new list has the same size and each of its elements is contained in
	 * the current list, using equals; order is ignored. A null new list counts as equal to
	 * anything, so setLocalDevices(null) keeps the current list. Example: current [A, B] with new
	 * [B, A] gives true; current [A, B] with new [A, A] also gives true, since only membership is
	 * checked.
	 */
	public boolean isListEquals(List<LocalDevice> list)
	{
		boolean res = false;
		if (this.mLocalDevicesList == null)
		{
			res = list == null || list.isEmpty();
		}
		else
		{
			if (list == null)
			{
				res = true;
			}
			else if (list.size() == this.mLocalDevicesList.size())
			{

				if (list.size() == 0)
				{
					res = true;
				}
				else
				{
					for (LocalDevice device : list)
					{
						if (!this.mLocalDevicesList.contains(device))
						{
							return res;
						}
					}

					res = true;

				}

			}
		}

		return res;
	}
	
	public void setLocalDevices(List<LocalDevice> localdevices)
	{
		// Compare and swap happen under the adapter's lock, the same one getLocalDevices and clear
		// take; when nothing changed, no notification is posted.
		synchronized (this)
		{
			if (isListEquals(localdevices))
			{
				return;
			}

			this.mLocalDevicesList = localdevices;

		}

		// Notifying on the UI thread lets setLocalDevices be called from a background thread.
		this.mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					notifyDataSetChanged();
				}
				catch (Exception e)
				{
					Log.e(tag, "setLocalDevices -> run", e);
				}
			}
		});
	}

	public void clearData()
	{

	}

	/**
	 * Empties the held list in place, which is the list passed to setLocalDevices, and notifies on
	 * the calling thread.
	 */
	public synchronized void clear()
	{
		if (mLocalDevicesList != null && !mLocalDevicesList.isEmpty())
		{
			mLocalDevicesList.clear();
		}
		notifyDataSetChanged();
	}
}
