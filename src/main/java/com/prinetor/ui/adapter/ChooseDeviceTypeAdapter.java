/*
 * Adapter for choosing a device type, with two modes picked by layoutHeight. At 0, the older
 * chooser casts items to DeviceTypeCache, shows an icon file with a title, and requests a missing
 * icon once, redrawing the list when it arrives. Otherwise items are DeviceType rows from
 * gallery_devices_item, set to a fixed height and filled from a bundled drawable or a downloaded
 * icon. Downloads go through the application's DownloadIconManager with this adapter as listener.
 * A success rebuilds the AddDeviceActivity selector or refreshes that one row; a failure switches
 * the type to its drawable.
 */
package com.prinetor.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.core.download.DownloadIconManager;
import com.selrovik.common.core.widget.DeviceHScrollSelector;
import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.CacheStatusChangedListener;
import com.prinetor.model.Cache;
import com.prinetor.model.DeviceTypeCache;
import com.prinetor.ui.activity.AddDeviceActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChooseDeviceTypeAdapter extends BaseCacheListAdapter<DeviceType> implements DownloadIconManager.DownloadStatusChangeListener {
	private static final String tag = "ChooseDeviceTypeAdapter";
	/**
	 * Icon width passed to initIconAndText; it stays 0 in the older-chooser mode.
	 */
	private int itemSize;
	/**
	 * Height of each row; 0 selects the older-chooser path in getView.
	 */
	private int layoutHeight;

	public ChooseDeviceTypeAdapter(Activity activity, List<DeviceType> deviceTypeCache, int itemIconWidth, int layoutHeight) {
		super(activity, deviceTypeCache);
		this.itemSize = itemIconWidth;
		this.layoutHeight = layoutHeight;
	}

	/**
	 * The older chooser: DeviceTypeCache items of the older cloud service.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ChooseDeviceTypeAdapter(Activity activity, List<DeviceTypeCache> deviceTypeCaches) {
		// The raw cast stores DeviceTypeCache items under T, and getView casts them back. Both
		// size fields stay 0.
		super(activity, (List) deviceTypeCaches);
	}

	/**
	 * One listener is shared by all DeviceTypeCache items; any status change redraws the whole
	 * list on the UI thread.
	 */
	private final CacheStatusChangedListener iconListener = new CacheStatusChangedListener() {
		public void onCacheStatusChanged(Cache cache) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if (layoutHeight == 0) {
				// older chooser: the DeviceTypeCache's name under its icon file
				DeviceTypeCache cache = (DeviceTypeCache) (Object) getItem(position);
				AtomicBoolean needDownload = new AtomicBoolean();
				View view = DeviceHScrollSelector.initIconAndText(activity, convertView, cache.getFile(), cache.getTitle(), LinearLayout.LayoutParams.MATCH_PARENT, needDownload);
				// a missing icon is fetched from the older service once, and the grid redrawn as it lands
				if (needDownload.get() && cache.getChangedListener() == null) {
					cache.setChangedListener(iconListener);
					CacheAgentManager.getInstance().addImgDownloadTask(cache);
				}
				return view;
			}
			// The base overload queues a download for each non-null item; addDownloadTask itself
			// checks whether one is needed.
			View itemView = getView(position, convertView, parent, R.layout.gallery_devices_item);
			RelativeLayout layout = (RelativeLayout) itemView.findViewById(R.id.choose_item);

			if (layout != null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, layoutHeight);
				layout.setLayoutParams(params);
			}

			return itemView;

		} catch (Exception e) {
			Log.e(tag, "getView", e);
			// On error the unfilled convertView is returned, which can be null.
			return convertView;
		}
	}

	@Override
	protected boolean fillView(View view, DeviceType deviceType) {
		AtomicBoolean needDonwload = new AtomicBoolean(false);
		try {

			// Drawable-based types never set the flag. For the others, the icon manager supplies
			// the cached file, and initIconAndText sets the flag when no icon can be shown from
			// it.
			if (deviceType.useDrawable) {
				DeviceHScrollSelector.initIconAndText(activity, view, deviceType.getDrawableResId(), deviceType.typeName, itemSize, false, false);

			} else {
				File file = PrineTorApplication.getInstance().getDownloadIconManager().getCacheFile(deviceType);
				DeviceHScrollSelector.initIconAndText(activity, view, file, deviceType.typeName, itemSize, needDonwload);
			}
		} catch (Exception e) {
			Log.e(tag, "fillView", e);
		}
		return needDonwload.get();
	}

	@Override
	protected View getParentView() {
		// With no parent view, the base refresh handler finds no tagged row for this adapter.
		return null;
	}

	@Override
	protected void addDownloadTask(DeviceType deviceType) {
		// Queues only when no cached file exists. The manager has a single listener field, so the
		// adapter that queued most recently gets the callbacks.
		if (!deviceType.useDrawable && PrineTorApplication.downloadIconManager.getCacheFile(deviceType) == null) {
			PrineTorApplication.downloadIconManager.downloadStatusChangeListener = this;
			PrineTorApplication.downloadIconManager.addTask(deviceType);
		}
	}

	@Override
	protected void addDownloadTaskToLast(DeviceType t) {
		;
	}

	@Override
	public void onSuccess(final DeviceType task) throws Exception {
		try {
			if (activity instanceof AddDeviceActivity) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						((AddDeviceActivity) activity).setDeviceTypeSelectorView(itemSize);
						try {
							if (task != null && Integer.valueOf(task.orionDeviceTypeId) > Integer.valueOf("6")) {
								((AddDeviceActivity) activity).notifyDeviceIconChanged();
							}
						} catch (Exception e) {
							;
						}
					}
				});
			} else {
				// Outside AddDeviceActivity, the one finished type is handed to the base refresh
				// handler.
				List<DeviceType> caches = new ArrayList<DeviceType>(1);
				caches.add(task);
				sendRefreshView(caches);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	@Override
	public void onFailure(final DeviceType task) throws Exception {
		try {
			// Marks the type as drawable-based, so the next fill uses the bundled icon and
			// addDownloadTask does not queue it again.
			task.useDrawable = true;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
}
