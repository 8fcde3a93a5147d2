/*
 * Shows the user's devices as rows with a name, a type icon, a photo-count label and a
 * camera-upload button. It works in two modes. Built with a fragment, it lists the Device objects
 * that deviceManager returns for one server address. Built with only a DevicesActivity, it lists
 * CacheAgentManager's DeviceCache rows on the older screen. In fragment mode, fillView reports
 * when a type icon must be fetched, and addDownloadTask queues that DeviceType with
 * downloadIconManager. The download callbacks onSuccess and onFailure then refresh the list on the
 * UI thread.
 */
package com.prinetor.ui.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.core.download.DownloadIconManager;
import com.selrovik.common.core.miocrawlerdb.MiocrawlerDatabase;
import com.selrovik.common.utils.BitmapUtil;
import com.selrovik.common.utils.Log;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.DeviceCache;
import com.prinetor.ui.activity.DevicesActivity;
import com.prinetor.ui.fragment.DevicesFragment;
import com.prinetor.ui.widget.DevicesItemView;

import java.io.File;
import java.util.List;

public class DevicesAdapter extends BaseCacheListAdapter<Device> implements
		DownloadIconManager.DownloadStatusChangeListener, DevicesItemView.CameraUploadListener {
	private static final String tag = "DevicesAdapter";

	private DevicesFragment fragment;
	private String serverAddress;
	/**
	 * Overwritten on every fillView call, so it holds only the label of the row filled most
	 * recently. A null value hides that row's count view.
	 */
	private String pictureTotalCount = null;
	/**
	 * The server address is kept so that notifyData queries the same device set again.
	 */
	public DevicesAdapter(DevicesFragment fragment,String serverAddress) {
		super(fragment.getActivity(), PrineTorApplication.deviceManager
				.getAllDevices(serverAddress));
		this.serverAddress=serverAddress;
		this.fragment = fragment;
	}

	/**
	 * The older devices screen: the DeviceCache rows of CacheAgentManager, with no fragment.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DevicesAdapter(DevicesActivity activity) {
		// The DeviceCache list is passed through a raw cast to the Device-typed base class, and
		// getView casts each item back through Object. This constructor leaves fragment null, and
		// that is what selects the older path in getView.
		super(activity, (List) CacheAgentManager.getInstance().getDevices());
	}

	public void notifyData(){
		// Fetches the device list again and hands it to the base class. serverAddress is only set
		// by the fragment constructor.
		super.notifyDataChanged(PrineTorApplication.deviceManager.getAllDevices(serverAddress));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// fragment is null only when the activity constructor was used.
			if (fragment == null) {
				// older devices screen: the DeviceCache's name and icon
				DeviceCache cache = (DeviceCache) (Object) getItem(position);
				// A recycled view is reused only if it is already a DevicesItemView. Otherwise a
				// new row is built.
				DevicesItemView mView = convertView instanceof DevicesItemView ? (DevicesItemView) convertView : new DevicesItemView(activity);
				mView.deviceNameView.setText(cache.getTitle());
				// Falls back to the default bitmap when the cached icon file is absent.
				mView.iconView.setImageBitmap(cache.fileExists() ? cache.getBitmap() : cache.getDefaultBitmap());
				return mView;
			}
			// Fragment mode hands the row to the base class's getView, with DevicesItemView as the
			// row type.
			convertView = super.getView(position, convertView, parent,
					DevicesItemView.class);
		} catch (Exception e) {
			// After a failure the message is logged, and convertView is returned as it stood at
			// that point.
			Log.e(tag, "getView", e);
		}
		return convertView;
	}

	@Override
	protected boolean fillView(View view, Device item) {
		// A true result asks the caller to queue an icon download for this row's device type.
		boolean needDownload = false;
		try {
			if (!(view instanceof DevicesItemView))
				return needDownload;
			DevicesItemView mView = (DevicesItemView) view;
			if (item == null) {
				Log.w(tag, "device is null!");
				return needDownload;
			}
			Bitmap bitMap = null;
			// A device without a type gets no bitmap and never requests a download.
			if (item.deviceType == null) {
				needDownload = false;
			} else {
				// This is where that type's downloaded icon would be cached.
				File iconFile = PrineTorApplication.getInstance()
						.getDownloadIconManager().getCacheFile(
								item.deviceType);
				// In demo mode, pick a bundled icon by Orion device type id
				if (Preferences.getInstance().isDemoMode()&&item.deviceType!=null&&item.deviceType.iconPath==null) {
					// Each listed id maps to its own bundled drawable, and any other id gets the
					// unknown-device drawable. The branches below can still replace this bitmap: a
					// readable cached file or the useDrawable flag wins.
					if(item.deviceType.orionDeviceTypeId.equals("6"))
						bitMap=BitmapFactoryInstrumentation.decodeResource(activity
							    .getResources(), R.drawable.wd_my_cloud);
					else if(item.deviceType.orionDeviceTypeId.equals("2"))
						bitMap=BitmapFactoryInstrumentation.decodeResource(activity
							    .getResources(), R.drawable.my_book_live);
					else if(item.deviceType.orionDeviceTypeId.equals("3"))
						bitMap=BitmapFactoryInstrumentation.decodeResource(activity
							    .getResources(), R.drawable.my_book_live_duo);
					else if(item.deviceType.orionDeviceTypeId.equals("5"))
						bitMap=BitmapFactoryInstrumentation.decodeResource(activity
							    .getResources(), R.drawable.my_net_n900_central);
					else if(item.deviceType.orionDeviceTypeId.equals("1"))
						bitMap=BitmapFactoryInstrumentation.decodeResource(activity
							    .getResources(), R.drawable.wd_tv_live_hub);
					else
						bitMap=BitmapFactoryInstrumentation.decodeResource(activity
							    .getResources(), R.drawable.wd_unknown_device);
				}	
				// This check runs in every mode, not only in demo mode. A typeName equal to "6"
				// with no iconPath also gets the bundled drawable.
				if (item.deviceType!=null&&"6".equals(item.deviceType.typeName)&&item.deviceType.iconPath==null) {
					bitMap=BitmapFactoryInstrumentation.decodeResource(activity
						    .getResources(),
						    R.drawable.wd_my_cloud);
				}
				// Order of precedence: a cached file (when useDrawable is off), then the type's
				// drawable resource, then a download request. The file is decoded scaled to the
				// icon view's current width and height. A null decode marks the icon for download
				// again.
				if (!item.deviceType.useDrawable && iconFile != null
						&& iconFile.exists()) {
					bitMap = BitmapUtil.openBitmapByScale(iconFile,
							mView.iconView.getWidth(),
							mView.iconView.getHeight());
					if (bitMap == null)
						needDownload = true;
				} else if (item.deviceType.useDrawable) {
					bitMap = BitmapFactoryInstrumentation.decodeResource(activity
							.getResources(),
							item.deviceType
									.getDrawableResId());
					needDownload = false;
				} else {
					// No usable file and no drawable flag means the icon must be fetched. Any
					// bitmap picked above is still shown meanwhile.
					needDownload = true;
				}
			}

			// Without an iconPath there is nothing to fetch. needDownload is false whenever
			// deviceType is null, so the short-circuit keeps that case from being read.
			if (needDownload &&  TextUtils.isEmpty(item.deviceType.iconPath))
				needDownload = false;

			mView.showDeviceInfo(item,item.deviceType, bitMap, NetworkDetect.isNetworkOk(activity));

			// The row is tagged with its Device.
			view.setTag(item);
			
			pictureTotalCount = getPictureTotalCount(item);
			Log.i(tag, item.deviceName + " pictureTotalCount: "
					+ pictureTotalCount);
			// Example: a device with 10 of 10 media items done shows "10 Photos". When no count is
			// available, the label is hidden.
			if (pictureTotalCount == null) {
				mView.deviceFileCountView.setVisibility(View.GONE);
			} else {
				mView.deviceFileCountView.setVisibility(View.VISIBLE);
				mView.deviceFileCountView.setText(pictureTotalCount);
			}
            // The camera button appears only outside demo mode and only when the type has a
            // typeName. Passing this as the listener routes taps to cameraIconSelected.
            if(!Preferences.getInstance().isDemoMode()){
				if (item != null
						&& item.deviceType != null
						&& item.deviceType.typeName != null){
					mView.showCameraUpload(item, this);
				}else{
					mView.iconCameraView.setVisibility(View.GONE);
				}
            }else{
            	mView.iconCameraView.setVisibility(View.GONE);
            }
		} catch (Exception e) {
			// Failures are logged, and the needDownload value reached so far is returned.
			Log.w(tag, e.getMessage(), e);
		}
		return needDownload;
	}

	@Override
	protected View getParentView() {
		// Usable only in fragment mode, because the activity constructor leaves fragment null.
		return fragment.getContentView();
	}

	@Override
	public void onSuccess(DeviceType DeviceType) throws Exception {
		
			// The callback can arrive off the UI thread. Adapter data is changed on the UI thread,
			// so the reload is posted there.
			activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyData();
			}
		});
		
	}

	@Override
	public void onFailure(DeviceType deviceType) throws Exception {
		try {
			// Setting useDrawable makes the next fillView use the type's drawable resource, and
			// makes addDownloadTask skip this type, so failed icons stop being requested. The
			// current rows are then redrawn without querying again.
			deviceType.useDrawable = true;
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

	@Override
	protected void addDownloadTask(Device item) {
		// Types that use a drawable are never downloaded. The listener field on the shared manager
		// is set on every call, so callbacks go to the adapter that queued most recently.
		if (item.deviceType != null
				&& !item.deviceType.useDrawable) {
			PrineTorApplication.downloadIconManager.downloadStatusChangeListener = this;
			PrineTorApplication.downloadIconManager.addTask(item
					.deviceType);
		}
	}

	@Override
	protected void addDownloadTaskToLast(Device item) {
	}

	@Override
	public void cameraIconSelected(Device device) {
		fragment.uploadCameraPhotos(device);
	}

	/**
	 * First tries the media-status list as [transcoded, total]. Example: [3, 10] gives the
	 * Device_Media_Status text with 3 and 10. [10, 10] gives "10 Photos", and [1, 1] gives "1
	 * Photo". Otherwise it falls back to the file count in the device's crawler database, and
	 * returns null when neither source yields a value.
	 */
	private String getPictureTotalCount(Device item) {
		String retStr = null;
		try {
			List<Integer> statusCount = PrineTorApplication.mediacrawlerManager
					.getMediaStatusByOrionId(item.orionDeviceId);

			// Requires the device to report media status and the list to hold at least two
			// entries.
			if (item.hasMediaStatus() && statusCount != null
					&& statusCount.size() > 1) {
				int transCodedCount = statusCount.get(0);
				int totalCount = statusCount.get(1);

				if (transCodedCount != totalCount) {
					retStr = fragment.getMainActivity().getString(
							R.string.Device_Media_Status, transCodedCount,
							totalCount);
				} else {
					// Any total below 2 takes the singular word, so 0 reads "0 Photo".
					String photos = totalCount < 2 ? fragment
							.getMainActivity().getString(R.string.Photo)
							: fragment.getMainActivity().getString(
									R.string.Photos);
					retStr = totalCount + " " + photos;
				}
				return retStr;
			}
		} catch (Exception e1) {
			// An exception here falls through to the database path.
			Log.w(tag, "getFileTotalCount from media status API failed!");
		}

		String filePath = PrineTorApplication.cacheDirManager
				.getMioDBFilePath(item);
		MiocrawlerDatabase miocrawlerDB = new MiocrawlerDatabase(item, filePath);
		// An invalid database returns null, which hides the count label.
		if (!miocrawlerDB.isValidDatabase()) {			
			return retStr;
		}
		try {
			String fileCountStr = miocrawlerDB.getFileTotalCount();
			if(fileCountStr == null)return retStr;
			// A non-numeric count makes parseInt throw. The catch then leaves retStr null. A
			// numeric string is used as given in the label.
			String photos = Integer.parseInt(fileCountStr) < 2 ? PrineTorApplication.getInstance().getResources().getString(R.string.Photo) : PrineTorApplication.getInstance().getResources().getString(R.string.Photos);
			retStr =  fileCountStr + " " + photos;
		} catch (Exception e) {
			Log.w(tag, "getFileTotalCount failed!");
		}

		return retStr;
	}
}
