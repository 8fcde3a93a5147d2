/*
 * Lists folder rows through FolderListAdapter, which is built from parent and viewType and
 * reloaded with the active search filter by initSearchFilterList. Refreshes and sort changes go
 * through that method, and refreshNow only redraws. showProgressDialog and dismissProgressDialog
 * bracket a search; dismissing also re-evaluates the empty-state text. While resumed, the fragment
 * is the download listener and passes finished files to the adapter. releaseAdapter clears the
 * search flag and the data.
 */
package com.prinetor.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.common.core.download.DownloadImageTaskManager;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.Log;
import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.ui.adapter.FolderListAdapter;

import java.util.List;

/**
 * The albums (view type 1) or the subfolders of parent (view type 2) as a list; each row shows a
 * slideshow of its photos. A tap opens the row through the activity.
 */
public class FolderListFragment extends AbstractPhotoFragment implements AdapterView.OnItemClickListener,
		DownloadImageTaskManager.DownloadImageStatusChangeListener {

	private ListView listView;
	private TextView noPhotoFoundView;
	private FolderListAdapter adapter;
	private ProgressDialog progressDialog;

	/**
	 * Keys must match those read in onCreate.
	 */
	public static final FolderListFragment newInstance(PhotoFile parent, int type) {
		final FolderListFragment f = new FolderListFragment();
		final Bundle args = new Bundle();
		args.putSerializable("parent", parent);
		args.putInt("viewType", type);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			parent = (PhotoFile) args.getSerializable("parent");
			viewType = args.getInt("viewType");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_folder_list, container, false);
		listView = (ListView) view.findViewById(R.id.folder_list);
		noPhotoFoundView = (TextView) view.findViewById(R.id.folderPhotoNoFoundView);
		view.findViewById(R.id.folder_header_button).setOnTouchListener(new FolderTouchListener(this));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// A failure building the adapter returns to the device screen.
			adapter = new FolderListAdapter(this, parent, viewType);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			goBackDevice();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (PrineTorApplication.downloadImageTaskManager != null) {
			PrineTorApplication.downloadImageTaskManager.statusChangeListener = this;
		}
		// While the adapter is still searching, the count is not final, so the empty message waits
		// for dismissProgressDialog.
		if (adapter != null && !adapter.searching.get()) {
			showNoPhotosFound(adapter.getCount() == 0);
		}
	}

	public ListView getListView() {
		return listView;
	}

	public String getParentPath() {
		// Null when no parent was passed.
		return parent == null ? null : parent.getVirtualPath();
	}

	public void showProgressDialog() {
		// The null check lets repeated calls show a single dialog; the final false makes it
		// non-cancelable by the user.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(getMainActivity(), null, getString(R.string.Searching), true, false);
		}
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Runs even when no dialog was open, so it also serves as the end-of-search check for the
		// empty text; adapter must already exist.
		showNoPhotosFound(adapter.getCount() == 0);
	}

	@Override
	public void showNoPhotosFound(boolean show) {
		if (show) {
			// The text tells apart photos hidden by a filter from no photos at all.
			noPhotoFoundView.setText(PrineTorApplication.searchFilterHelper.isSearchFilterApplied()
					? R.string.No_photos_match_filter_settings : R.string.NoPhotosFound);
			noPhotoFoundView.setVisibility(View.VISIBLE);
		} else {
			noPhotoFoundView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		PhotoFile item = adapter.getItem(position);
		// A row without an item sends the user back to the devices.
		if (item == null) {
			goBackDevice();
		} else {
			getMainActivity().openFolder(item);
		}
	}

	@Override
	public void refreshList() {
		adapter.initSearchFilterList(parent);
	}

	@Override
	public void refreshNow() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reloads only when the stored sort mode changed.
	 */
	@Override
	public void sort(int sortMode) {
		// With no adapter yet, the preference is not written either, because && stops before
		// setSortMode.
		if (adapter != null && Preferences.getInstance().setSortMode(sortMode)) {
			adapter.initSearchFilterList(parent);
		}
	}

	@Override
	public void releaseAdapter() {
		if (adapter != null) {
			// searching is cleared first so onResume will not treat a stopped search as still
			// running.
			adapter.searching.set(false);
			adapter.clearData();
		}
	}

	@Override
	public void onSuccess(List<PhotoFile> files) throws Exception {
		// adapter is null before onActivityCreated or after failed setup; empty batches are
		// ignored.
		if (adapter != null && files.size() > 0) {
			adapter.sendRefreshView(files);
		}
	}

	@Override
	public void onFailure(PhotoFile file, String summary) throws Exception {
	}

	@Override
	public void onProgress(String fullPath, long readedSize, long totalSize) {
	}
}
