/*
 * Lists the devices stored for the current server address and passes taps and menu actions to the
 * hosting PhotosDisplayActivity and to static state in PrineTorApplication and
 * CameraPhotosFragment. onResume refreshes the adapter, toggles the empty-state text and makes
 * this fragment the crawler's status receiver with the device list; onPause clears that list
 * again. A long press remembers the device in longSelectedDevice and opens an icon menu. onClick
 * reads and clears that field before acting, so each menu choice acts on at most one device.
 * Deleting removes and closes the device, clears it from the app-wide current and upload slots,
 * then reruns onResume.
 */
package com.prinetor.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.device.MediacrawlerManager;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;
import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.ui.activity.CameraFolderListActivity;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.prinetor.ui.adapter.DevicesAdapter;
import com.prinetor.ui.widget.IconContextMenu;

import java.util.List;

/**
 * The saved devices with their icon and photo count. A tap opens the device; a long press offers
 * upload and removal, except in demo mode. While shown, the media crawler polls the devices'
 * photo counts and the list is refreshed after each pass.
 */
public class DevicesFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, IconContextMenu.OnIconContextMenuClickListener,
		MediacrawlerManager.MediaCrawlerStatusNoticeInterface {

	private static final String tag = "DevicesFragment";

	/**
	 * Action tags given to IconContextMenu.addItem and returned to onClick; the two values must
	 * stay distinct.
	 */
	public static final int UPLOAD_DEVICE_ID = 2;
	public static final int DELETE_DEVICE_ID = 0;

	private View contentView;
	private ListView listView;
	private TextView noDeviceView;
	private DevicesAdapter adapter;
	/**
	 * The open menu and the device it was opened for; dismissIconContextMenu resets both together.
	 */
	private Dialog iconContextMenu;
	private Device longSelectedDevice;

	public static final DevicesFragment newInstance() {
		return new DevicesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_devices, container, false);
		listView = (ListView) contentView.findViewById(R.id.devices_list);
		noDeviceView = (TextView) contentView.findViewById(R.id.devices_none);
		// The adapter gets the same server address that onResume uses for its device lookups.
		adapter = new DevicesAdapter(this, PrineTorApplication.serverAddress);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// In demo mode no long-press listener is set, so the upload and delete menu cannot be
		// reached.
		if (!Preferences.getInstance().isDemoMode()) {
			listView.setOnItemLongClickListener(this);
		}
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.notifyData();
		// The empty-state text shows only when the server address has no stored devices.
		noDeviceView.setVisibility(PrineTorApplication.deviceManager.getAllDevices(PrineTorApplication.serverAddress).isEmpty() ? View.VISIBLE : View.GONE);
		// Re-registered on every resume, so crawler passes call sendMediaCrawlerStatusNotification
		// on this fragment.
		PrineTorApplication.mediacrawlerManager.mediaCrawlerStatusNoticeInterface = this;
		PrineTorApplication.mediacrawlerManager.setDeviceList(PrineTorApplication.deviceManager.getAllDevices(PrineTorApplication.serverAddress));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the crawler's device list while the fragment is off screen; onResume sets it
		// again.
		PrineTorApplication.mediacrawlerManager.setDeviceList(null);
	}

	@Override
	public void sendMediaCrawlerStatusNotification(List<Device> deviceList) {
		// The adapter refresh is posted to the UI thread because list views may only be changed
		// there.
		getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	public View getContentView() {
		return contentView;
	}

	public PhotosDisplayActivity getMainActivity() {
		return (PhotosDisplayActivity) getActivity();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Device device = adapter.getItem(position);
		if (device != null) {
			// Clearing the upload target keeps an earlier upload choice from the long-press menu
			// from carrying over into a plain open.
			CameraPhotosFragment.uploadDevice = null;
			getMainActivity().openDevice(device);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		longSelectedDevice = adapter.getItem(position);
		// A position without a device returns false, leaving the long press unhandled.
		if (longSelectedDevice == null) {
			return false;
		}
		IconContextMenu menu = new IconContextMenu(this);
		menu.addItem(R.string.UploadFromGallery, -1, UPLOAD_DEVICE_ID);
		menu.addItem(R.string.Delete_device, -1, DELETE_DEVICE_ID);
		menu.setOnClickListener(this);
		// The device name becomes the menu title.
		iconContextMenu = menu.createMenu(longSelectedDevice.deviceName);
		iconContextMenu.show();
		return true;
	}

	@Override
	public void onClick(int actionTag) {
		// Copied before dismissIconContextMenu nulls longSelectedDevice; this final copy is also
		// what the confirm callback deletes.
		final Device device = longSelectedDevice;
		dismissIconContextMenu();
		if (device == null) {
			return;
		}
		if (actionTag == UPLOAD_DEVICE_ID) {
			uploadCameraPhotos(device);
		} else if (actionTag == DELETE_DEVICE_ID) {
			// Deletion runs only in the OK runnable; the device name is formatted into the
			// confirmation text.
			DialogUtils.confirm(getMainActivity(), getString(R.string.Delete_device),
					String.format(getString(R.string.Delete_device_confirm), device.deviceName),
					android.R.string.ok, android.R.string.cancel, new Runnable() {
						public void run() {
							deleteDevice(device);
						}
					}, null);
		}
	}

	/**
	 * Removes and closes the device, then clears PrineTorApplication.currentDevice and
	 * CameraPhotosFragment.uploadDevice when they equal it, so no screen keeps pointing at a
	 * deleted device. Any exception is logged and the list is then not refreshed.
	 */
	private void deleteDevice(Device device) {
		try {
			PrineTorApplication.deviceManager.deleteDevice(device);
			PrineTorApplication.deviceManager.closeDevice(device);
			if (PrineTorApplication.currentDevice != null && PrineTorApplication.currentDevice.equals(device)) {
				PrineTorApplication.currentDevice = null;
			}
			if (CameraPhotosFragment.uploadDevice != null && CameraPhotosFragment.uploadDevice.equals(device)) {
				CameraPhotosFragment.uploadDevice = null;
			}
			// Called on the confirm dialog's worker thread: the list is refreshed on the UI thread.
			getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Rerunning onResume rebuilds the list, the empty text and the crawler's
					// device list in one step.
					onResume();
				}
			});
		} catch (Exception e) {
			Log.e(tag, "deleteDevice", e);
		}
	}

	/**
	 * Picks the photos to upload to device from the phone's camera folders.
	 */
	public void uploadCameraPhotos(Device device) {
		// Held statically because the camera-folder screens run in a new activity and need to know
		// the destination device.
		CameraPhotosFragment.uploadDevice = device;
		startActivity(new Intent(getMainActivity(), CameraFolderListActivity.class));
	}

	/**
	 * Also called from onClick before acting; it works when no menu is open.
	 */
	public void dismissIconContextMenu() {
		if (iconContextMenu != null) {
			iconContextMenu.dismiss();
			iconContextMenu = null;
		}
		longSelectedDevice = null;
	}
}
