/*
 * Shows the current device's favorite photos in a grid. FavoriteAdapter builds it from
 * ImagesDataFactory.getFavoriteList, and thumbnails load through a ThumbnailImageWorker with a
 * memory cache. Grid sizes are computed in initGridArgument on creation and on each configuration
 * change, and the adapter is resized to match. While resumed, the fragment is the download
 * manager's status listener, so finished downloads refresh matching cells. A tap records the
 * single-image state in StateHelper, then opens full screen on phones or the right-hand pager on
 * tablets.
 */
package com.prinetor.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.selrovik.common.core.download.DownloadImageTaskManager;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StateHelper;
import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.prinetor.ui.activity.helper.ImagesDataFactory;
import com.prinetor.ui.adapter.FavoriteAdapter;
import com.prinetor.ui.imageloader.ImageCache;
import com.prinetor.ui.imageloader.ThumbnailImageWorker;

import java.util.List;

/**
 * Grid of the current device's favorite photos. parent is the folder the favorites were opened
 * from; Back returns to it.
 */
public class FavoritelFragment extends AbstractPhotoFragment implements AdapterView.OnItemClickListener,
		DownloadImageTaskManager.DownloadImageStatusChangeListener {

	private GridView gridView;
	private TextView noPhotoFoundView;
	private FavoriteAdapter mAdapter;
	private ThumbnailImageWorker mImageWorker;
	private int numColumns;
	private int spacePadding;
	private int thumbnailSize;

	/**
	 * Only parent is put in the arguments, so it is the only value that survives re-creation.
	 */
	public static final FavoritelFragment newInstance(PhotoFile parent) {
		final FavoritelFragment f = new FavoritelFragment();
		final Bundle args = new Bundle();
		args.putSerializable("parent", parent);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, parent stays unset.
		if (getArguments() != null) {
			parent = (PhotoFile) getArguments().getSerializable("parent");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_thumbnail, container, false);
		gridView = (GridView) mainView.findViewById(R.id.thumbnail_grid);
		noPhotoFoundView = (TextView) mainView.findViewById(R.id.photoNoFoundView);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			getMainActivity().setTitle(R.string.Favorites);
			// Made once per fragment instance, so a repeated onActivityCreated keeps the existing
			// worker and its cache.
			if (mImageWorker == null) {
				mImageWorker = new ThumbnailImageWorker(getMainActivity());
				ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams();
				// The memory cache size is set with a 0.25 fraction.
				params.setMemCacheSizePercent(0.25f);
				mImageWorker.addImageCache(params);
			}
			// This must run before the adapter is built, because the adapter takes thumbnailSize.
			initGridArgument();
			mAdapter = new FavoriteAdapter(this, mImageWorker, thumbnailSize);
			gridView.setAdapter(mAdapter);
			gridView.setOnItemClickListener(this);
			refreshList();
		} catch (Exception e) {
			// Any setup failure returns to the device screen instead of leaving a half-built grid.
			Log.e(tag, e.getMessage(), e);
			goBackDevice();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (PrineTorApplication.downloadImageTaskManager != null) {
			// The manager holds a single listener, so whichever fragment resumes last receives
			// onSuccess.
			PrineTorApplication.downloadImageTaskManager.statusChangeListener = this;
		}
	}

	/**
	 * Sized as ThumbnailFragment sizes its grid.
	 */
	private void initGridArgument() {
		WindowManager manager = (WindowManager) getMainActivity().getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = manager.getDefaultDisplay().getWidth();
		numColumns = PrineTorApplication.getInstance().getGridColumns();
		if (!getMainActivity().isPhone()) {
			screenWidth = mOrientation == Configuration.ORIENTATION_LANDSCAPE ? screenWidth / 3 : (int) (screenWidth * 0.45);
		}
		spacePadding = getResources().getDimensionPixelSize(R.dimen.grid_view_padding);
		thumbnailSize = (screenWidth - ((numColumns + 1) * spacePadding)) / numColumns;
		gridView.setNumColumns(numColumns);
		gridView.setHorizontalSpacing(spacePadding);
		gridView.setVerticalSpacing(spacePadding);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initGridArgument();
		// The adapter gets the new size and column count before redrawing; otherwise cells keep
		// the old size.
		mAdapter.resetColumns(thumbnailSize, numColumns);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean isSameParentWithRightPagers() {
		// Asks the activity's fragment manager whether its parent matches
		// PhotosDisplayActivity.FAVORITE_PATH.
		return getMainActivity().getWdFragmentManager().isSameParent(PhotosDisplayActivity.FAVORITE_PATH);
	}

	@Override
	public void refreshList() {
		// Reloads the favorites with PhotoFile.TRANSCODE_96_1, whereas refreshNow only redraws the
		// data already held.
		mAdapter.notifyDataChanged(ImagesDataFactory.getFavoriteList(PhotoFile.TRANSCODE_96_1));
	}

	@Override
	public void refreshNow() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void showNoPhotosFound(boolean show) {
		// The favorites text is set on every call; hiding leaves the text in place.
		noPhotoFoundView.setText(R.string.NoFavoritesFound);
		noPhotoFoundView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void releaseAdapter() {
		if (mAdapter != null) {
			mAdapter.clearData();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// SimpleImageBrowserFragment builds its list and page from this StateHelper state, so the
		// state must be written before either browser opens.
		StateHelper.getInstance().setSingleImageState(parent, viewType, true);
		StateHelper.getInstance().setStateData(StateHelper.INTENT_EXTRA_KEY_INDEX, position);
		getMainActivity().setThumbnailIndex(position);
		if (getMainActivity().isPhone()) {
			getMainActivity().turnToFullScreen(position);
		} else {
			getMainActivity().showRightPhotos(position);
			// On tablets the grid is redrawn to reflect the new thumbnail index.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSuccess(List<PhotoFile> images) throws Exception {
		// Empty batches are skipped; otherwise the adapter updates the grid cells of the
		// downloaded files.
		if (images.size() > 0) {
			mAdapter.sendRefreshView(gridView, images);
		}
	}

	@Override
	public void onFailure(PhotoFile image, String message) throws Exception {
	}

	@Override
	public void onProgress(String fileName, long increase, long total) {
	}
}
