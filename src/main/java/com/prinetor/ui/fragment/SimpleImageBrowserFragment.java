/*
 * Tablet right pane that pages through the single-image selection kept in StateHelper, either the
 * favorites or a folder list from ImagesDataFactory. reload is the only place that builds a fresh
 * SimplePagerAdapter, clamps the requested position and moves the pager. updateStatus, the notify
 * methods and the return from full screen all go through it. While downloading, the pane takes the
 * download manager's single listener slot, forwards every callback to the grid listener it
 * displaced, and restores that listener in onDestroyView. Page changes write the index to
 * StateHelper and move the selection in the left grid.
 */
package com.prinetor.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrovik.common.core.download.DownloadImageTaskManager;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StateHelper;
import com.selrovik.common.utils.StringUtils;
import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.prinetor.ui.activity.helper.ImagesDataFactory;
import com.prinetor.ui.adapter.SimplePagerAdapter;

import java.util.List;

/**
 * Tablet right pane: the photos of one folder (or the favorites) in a pager, large transcode. The
 * list is the one StateHelper holds for the single image. Paging moves the selection of the grid
 * on the left.
 */
public class SimpleImageBrowserFragment extends Fragment implements ViewPager.OnPageChangeListener,
		DownloadImageTaskManager.DownloadImageStatusChangeListener {

	private static final String tag = "SimpleImageBrowserFragment";

	private ViewPager pager;
	private SimplePagerAdapter adapter;
	/**
	 * Path of the shown list; isSameParent compares against it to choose between jumping to a page
	 * and reloading.
	 */
	private String parentPath;
	private int index;
	/**
	 * Device the pane was built for, compared by checkDeviceChanged.
	 */
	private String deviceId;
	/**
	 * Set through setBackFromSingleImage; onResume reads and clears it, so only the first resume
	 * after returning reloads.
	 */
	private boolean isBackFromSingleImage = false;
	/**
	 * The grid's download listener, which this pane replaces while it downloads and keeps
	 * informing.
	 */
	private DownloadImageTaskManager.DownloadImageStatusChangeListener gridListener;

	/**
	 * index is the first page and path the list's path; the photos themselves come from
	 * StateHelper, not from path.
	 */
	public static final SimpleImageBrowserFragment newInstance(int index, String path) {
		SimpleImageBrowserFragment f = new SimpleImageBrowserFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putString("path", path);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			index = getArguments().getInt("index");
			parentPath = getArguments().getString("path");
		}
		// Recorded once at creation; null when no device is open.
		deviceId = PrineTorApplication.currentDevice == null ? null : PrineTorApplication.currentDevice.orionDeviceId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_simple_image_browser, container, false);
		pager = (ViewPager) view.findViewById(R.id.simple_image_pager);
		pager.setOnPageChangeListener(this);
		// The argument index is clamped inside reload, so an out-of-range start is corrected.
		reload(index);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isBackFromSingleImage) {
			// the full-screen browser may have changed the list and the photo shown
			isBackFromSingleImage = false;
			Object current = StateHelper.getInstance().getStateData(StateHelper.INTENT_EXTRA_KEY_INDEX);
			// Falls back to the last index when StateHelper holds no Integer.
			reload(current instanceof Integer ? (Integer) current : index);
		}
	}

	public PhotosDisplayActivity getMainActivity() {
		return (PhotosDisplayActivity) getActivity();
	}

	private List<PhotoFile> getList() {
		if (StateHelper.getInstance().isFavoriteSingleImage()) {
			// Favorites use the big transcode from displayMetricsAdapter; otherwise the parent and
			// view type saved in StateHelper choose the list.
			return ImagesDataFactory.getFavoriteList(PrineTorApplication.displayMetricsAdapter.getBigTranscode());
		}
		return ImagesDataFactory.getList(StateHelper.getInstance().getSingleImageParent(),
				StateHelper.getInstance().getSingleImageViewType());
	}

	/**
	 * A new adapter over a fresh list, showing position.
	 */
	private void reload(int position) {
		if (adapter != null) {
			// The old adapter's bitmaps are released before it is replaced.
			adapter.releaseAll();
		}
		adapter = new SimplePagerAdapter(this, getList());
		pager.setAdapter(adapter);
		// Clamp example: position 7 with 5 photos gives 4, a negative position gives 0, and an
		// empty list gives max(0, -1) = 0.
		index = Math.max(0, Math.min(position, adapter.getCount() - 1));
		// false jumps to the page without a scroll animation.
		pager.setCurrentItem(index, false);
	}

	public int getCurrentIndex() {
		// Before the view exists, the stored index answers.
		return pager == null ? index : pager.getCurrentItem();
	}

	public String getParentPath() {
		return parentPath;
	}

	public boolean isSameParent(String path) {
		return StringUtils.isEquals(parentPath, path);
	}

	/**
	 * Shows position of path; another path loads its list first.
	 */
	public void updateStatus(String path, int position) {
		// Same path with position in range only moves the pager: with 10 items, position 3 jumps
		// directly. Position 10 on 10 items, or another path, reloads the list instead.
		if (isSameParent(path) && adapter != null && adapter.getCount() > position) {
			index = position;
			pager.setCurrentItem(position, false);
		} else {
			// parentPath changes before reload so later isSameParent calls match the new list.
			parentPath = path;
			reload(position);
		}
	}

	public void setBackFromSingleImage(boolean isBack) {
		isBackFromSingleImage = isBack;
	}

	/**
	 * The order changed, for example by a new sort; position is shown again.
	 */
	public void notifyDataChanged(int position) {
		if (pager != null) {
			reload(position);
		}
	}

	/**
	 * The catalog database changed; the list is read again at the same page.
	 */
	public void notifyChangeWhenDBupdate() {
		if (pager != null) {
			reload(getCurrentIndex());
		}
	}

	/**
	 * True when another device was opened since this pane was made.
	 */
	public boolean checkDeviceChanged() {
		// Compares the recorded id with the current device's id; when no device is open the
		// current id is null.
		String current = PrineTorApplication.currentDevice == null ? null : PrineTorApplication.currentDevice.orionDeviceId;
		return !StringUtils.isEquals(deviceId, current);
	}

	/**
	 * Recycles the bitmaps; without keepPages the pages are dropped too.
	 */
	public void release(boolean keepPages) {
		if (adapter != null) {
			// With keepPages, releaseAll gets no argument; otherwise the current index is passed
			// to it.
			if (keepPages) {
				adapter.releaseAll();
			} else {
				adapter.releaseAll(getCurrentIndex());
			}
		}
	}

	public void addDownloadTask(PhotoFile photoFile) {
		DownloadImageTaskManager manager = PrineTorApplication.downloadImageTaskManager;
		if (manager != null) {
			// The grid's listener is saved only while the slot is not already this pane. Otherwise
			// a second download would store this pane as gridListener, and every callback would
			// forward to itself.
			if (manager.statusChangeListener != this) {
				gridListener = manager.statusChangeListener;
				manager.statusChangeListener = this;
			}
			manager.addTask(photoFile);
		}
	}

	@Override
	public void onSuccess(final List<PhotoFile> files) throws Exception {
		// Without an activity the pager update is skipped, but the grid is still informed below.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						adapter.refreshItems(files);
					} catch (Exception e) {
						Log.e(tag, "onSuccess", e);
					}
				}
			});
		}
		// The displaced grid listener gets every result too, so its thumbnails update as well.
		if (gridListener != null) {
			gridListener.onSuccess(files);
		}
	}

	@Override
	public void onFailure(final PhotoFile file, String summary) throws Exception {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					adapter.hideProgressBarWhenDownloadFailure(file);
				}
			});
		}
		if (gridListener != null) {
			gridListener.onFailure(file, summary);
		}
	}

	@Override
	public void onProgress(String fullPath, long readedSize, long totalSize) {
		// Progress is not shown here, only forwarded.
		if (gridListener != null) {
			gridListener.onProgress(fullPath, readedSize, totalSize);
		}
	}

	@Override
	public void onPageSelected(int position) {
		index = position;
		// Stored so a later full-screen open or resume shows the page seen here.
		StateHelper.getInstance().setStateData(StateHelper.INTENT_EXTRA_KEY_INDEX, position);
		// the grid on the left follows the page shown here
		Fragment left = getFragmentManager().findFragmentById(R.id.photos_content);
		if (left instanceof AbstractPhotoFragment) {
			((AbstractPhotoFragment) left).updateGridItemSelect(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onDestroyView() {
		DownloadImageTaskManager manager = PrineTorApplication.downloadImageTaskManager;
		// The grid's listener is restored only if this pane still holds the slot; if another
		// fragment took it since, that one keeps it.
		if (manager != null && manager.statusChangeListener == this) {
			manager.statusChangeListener = gridListener;
		}
		// false passes the current index to releaseAll.
		release(false);
		super.onDestroyView();
	}
}
