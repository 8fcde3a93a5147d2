package com.prinetor.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.selrovik.common.base.camera.Camera;
import com.selrovik.common.base.camera.CameraFolders;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.upload.UploadFileManager;
import com.selrovik.common.core.upload.UploadProgress;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;
import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.ui.activity.CameraPhotosActivity;
import com.prinetor.ui.activity.helper.OpenDeviceLoader;
import com.prinetor.ui.adapter.CameraGridAdapter;
import com.prinetor.ui.imageloader.CameraLoaderWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos and videos of one camera folder of the phone. Taps select them; the upload menu logs
 * in to the upload device and sends the selection to it.
 */
public class CameraPhotosFragment extends Fragment implements AdapterView.OnItemClickListener,
		UploadFileManager.UploadStatusListener, UploadFileManager.DisplayTextInterface {

	private static final String tag = "CameraPhotosFragment";

	/**
	 * The device chosen for upload in the devices list; the opened device when none was chosen.
	 */
	public static Device uploadDevice;

	CameraLoaderWorker worker;
	private GridView gridView;
	private CameraGridAdapter adapter;
	private CameraFolders folder;
	private int index;

	public static final CameraPhotosFragment newInstance(CameraFolders folder, int index) {
		CameraPhotosFragment f = new CameraPhotosFragment();
		f.folder = folder;
		f.index = index;
		return f;
	}

	public Activity getMainActivity() {
		return getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		worker = new CameraLoaderWorker(getMainActivity());
		// On a tablet the folder screen holds the menu and hands its items over.
		setHasOptionsMenu(getMainActivity() instanceof CameraPhotosActivity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.camera_photos_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_camera_photos, container, false);
		gridView = (GridView) view.findViewById(R.id.camera_grid);
		gridView.setNumColumns(PrineTorApplication.getInstance().getGridColumns());
		adapter = new CameraGridAdapter(getMainActivity(), worker, getPhotos(), getThumbnailSize());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(new CameraScrollListener(this));
		return view;
	}

	private List<Camera> getPhotos() {
		return folder == null ? new ArrayList<Camera>() : new ArrayList<Camera>(folder.getCameraList());
	}

	/**
	 * Square cells filling the grid's width; on a tablet the grid has a third of the screen.
	 */
	private int getThumbnailSize() {
		WindowManager manager = (WindowManager) getMainActivity().getSystemService(Context.WINDOW_SERVICE);
		int width = manager.getDefaultDisplay().getWidth();
		if (!PrineTorApplication.getInstance().isPhone()) {
			width = width / 3;
		}
		int columns = PrineTorApplication.getInstance().getGridColumns();
		int padding = getResources().getDimensionPixelSize(R.dimen.grid_view_padding);
		return (width - (columns + 1) * padding) / columns;
	}

	public void refreshNewFolder(CameraFolders folders, int index) {
		this.folder = folders;
		this.index = index;
		adapter.updatePhotos(getPhotos());
	}

	public void notifyGridWhenArgumentChanged() {
		if (adapter != null) {
			gridView.setNumColumns(PrineTorApplication.getInstance().getGridColumns());
			adapter.reSetParams(getThumbnailSize());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Camera camera = adapter.getItem(position);
		if (camera != null) {
			camera.setSeleted(!camera.isSeleted());
			adapter.notifyDataSetChanged();
		}
	}

	private List<Camera> getSelected() {
		List<Camera> selected = new ArrayList<Camera>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) != null && adapter.getItem(i).isSeleted()) {
				selected.add(adapter.getItem(i));
			}
		}
		return selected;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.camera_menu_select_all) {
			// selects all, or clears all when all are selected already
			boolean select = getSelected().size() < adapter.getCount();
			for (int i = 0; i < adapter.getCount(); i++) {
				adapter.getItem(i).setSeleted(select);
			}
			adapter.notifyDataSetChanged();
			return true;
		} else if (item.getItemId() == R.id.camera_menu_upload) {
			Device device = uploadDevice != null ? uploadDevice : PrineTorApplication.currentDevice;
			if (getSelected().isEmpty() || device == null) {
				Toast.makeText(getMainActivity(), R.string.No_photos_selected, Toast.LENGTH_SHORT).show();
			} else {
				new OpenDeviceLoader(getMainActivity(), getString(R.string.Opening_device), true, device, OpenDeviceLoader.WHAT_UPLOAD).execute();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The upload device is logged in: the selection goes to its upload folder.
	 */
	public void onOpenDeviceSuccess(Device device, int what) {
		if (what != OpenDeviceLoader.WHAT_UPLOAD) {
			return;
		}
		try {
			UploadFileManager manager = new UploadFileManager(getMainActivity(),
					PrineTorApplication.deviceManager.getDeviceWanLanState(device), device, this, this);
			List<Camera> selected = getSelected();
			UploadProgress progress = manager.uploadDialog(selected);
			if (manager.start(selected, device.getWdHttpClient(), manager.DEFAULT_UPLOAD_FOLDER,
					Preferences.getInstance().getUploadFolderType()) && progress != null) {
				progress.show();
			}
		} catch (Exception e) {
			Log.e(tag, "onOpenDeviceSuccess", e);
		}
	}

	public void clear() {
		if (adapter != null) {
			adapter.clearData();
		}
	}

	@Override
	public void onUploadFileFailed(Dialog retryDialog, String errorMsg) {
		Log.w(tag, "upload failed: " + errorMsg);
	}

	@Override
	public void onUploadFileFailedWith401Error(String errorMsg) {
		DialogUtils.makeAlertDialogWithSpecifyTitle(getMainActivity(), getString(R.string.AppName), errorMsg,
				new CameraDialogClickListener(this)).show();
	}

	@Override
	public void onUploadFileStop(List<Camera> unUploadList) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public String getUploadCancelConfirmTitle() {
		return getString(R.string.Upload_cancel);
	}

	@Override
	public String getCancelConfirmYesBtnText() {
		return getString(android.R.string.ok);
	}

	@Override
	public String getCancelConfirmNoBtnText() {
		return getString(android.R.string.cancel);
	}

	@Override
	public String getCancelConfirmMsg() {
		return getString(R.string.Upload_cancel_confirm);
	}

	@Override
	public String getProgressDialogTitle() {
		return getString(R.string.Uploading);
	}

	@Override
	public String getUploadFailedTitle() {
		return getString(R.string.AppName);
	}

	@Override
	public String getUploadFailMsg() {
		return getString(R.string.Upload_failed);
	}

	@Override
	public String getUnUploadConfirmMsg(int unuploadFileCount) {
		return getString(R.string.Upload_not_uploaded, unuploadFileCount);
	}

	@Override
	public String getUploadFileCountSuffixText(int count) {
		return getString(R.string.Upload_files_suffix);
	}

	@Override
	public String getUploadFileSizeSuffixText() {
		return "M";
	}

	@Override
	public String getUploadPhotosSuccessMsg(boolean isVideo, int count, String distRootPath) {
		return getString(R.string.Upload_success, count, distRootPath);
	}
}
