/*
 * Shows a grid of photo thumbnails for one parent and view type and passes selections to the host
 * PhotosDisplayActivity. newInstance stores the parent and type as arguments and onCreate reads
 * them back. onCreateView inflates the grid, and onActivityCreated builds the image worker,
 * computes the column count, spacing and cell size, and attaches a ThumbnailAdapter. Scrolling
 * pauses loading during a fling and reloads the visible cells once scrolling stops; the shared
 * download task manager reports finished downloads back through onSuccess. A click records the
 * index, then opens full screen on a phone or the right-hand photos otherwise.
 */
package com.prinetor.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.selrovik.common.core.download.DownloadImageTaskManager;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.core.miocrawlerdb.filesystem.CachePageRecord;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StateHelper;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.prinetor.ui.activity.helper.ImagesDataFactory;
import com.prinetor.ui.adapter.ThumbnailAdapter;
import com.prinetor.ui.imageloader.ImageCache;
import com.prinetor.ui.imageloader.RecyclingImageView;
import com.prinetor.ui.imageloader.ThumbnailImageWorker;

import java.lang.reflect.Field;
import java.util.List;

public class ThumbnailFragment extends AbstractPhotoFragment implements AdapterView.OnItemClickListener, DownloadImageTaskManager.DownloadImageStatusChangeListener {

	/*
	 * A grid view of photos for one folder or one view type
	 */

	public static final int HANDLE_KEY_DELAY_REFRESH = 100;
	/**
	 * Message code for the handler below; it shows an alert with the errorCode660 text followed by
	 * "(660)".
	 */
	public static final int HANDLE_KEY_NOT_FOUND = 99;
	
	private GridView thumbnailGridView;
	private FrameLayout mainView;
	private ThumbnailAdapter mAdapter;
	private TextView noPhotoFoundView;

	/**
	 * The worker is built only once per fragment instance, so it survives the view being destroyed
	 * and rebuilt.
	 */
	private ThumbnailImageWorker mImageWorker;
	/**
	 * These three values are recomputed by initGridArgument on view creation and on every
	 * configuration change.
	 */
	private int numColumns;
	private int spacePadding;
	private int thumbnailSize;
	
	/**
	 * At most one alert is held; a new one replaces it, and onResume dismisses it.
	 */
	private Dialog warning = null;

	/**
	 * The parent goes into the arguments as a Serializable, which lets onCreate restore it after
	 * the fragment is recreated.
	 */
	public static final ThumbnailFragment newInstance(PhotoFile parent, int type) {
		final ThumbnailFragment f = new ThumbnailFragment();
		final Bundle args = new Bundle();
		args.putSerializable("parent", parent);
		args.putInt("viewType", type);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a PhotosDisplayActivity is kept; initGridArgument uses this field directly, and
		// goBackDevice reads it through getMainActivity.
		if (activity instanceof PhotosDisplayActivity) {
			this.activity = (PhotosDisplayActivity) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments, parent stays null and viewType keeps its default of 0.
		if (args != null) {
			parent = (PhotoFile) args.getSerializable("parent");
			viewType = args.getInt("viewType");
		}
	}
	
	@Override
	public void onDestroyView() {
		// The superclass call already clears the adapter data through releaseAdapter before the
		// worker and downloads are reset.
		super.onDestroyView();
		// make sure the image worker is not left paused.
		mImageWorker.setPauseWork(false);
		// Downloads started for this grid are dropped, so none finish against a view that is gone.
		PrineTorApplication.downloadImageTaskManager.clearRunningTasks();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = (FrameLayout) inflater.inflate(R.layout.fragment_thumbnail, null);
		if (mainView == null){
			// back to device list
			goBackDevice();
		}else{
			thumbnailGridView = (GridView) mainView.findViewById(R.id.thumbnail_grid);
			noPhotoFoundView = (TextView) mainView.findViewById(R.id.photoNoFoundView);
		}

		mainView.setAnimationCacheEnabled(true);

		return mainView;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation = AnimationUtils.loadAnimation(getMainActivity(), nextAnim);
		// Only the entering animation schedules the busy-flag reset; exit animations are returned
		// unchanged.
		if (enter == true && animation != null)
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// clear the adapter's busy state 200 ms after the enter animation.
					handler.sendEmptyMessageDelayed(HANDLE_KEY_DELAY_REFRESH, 200);
				}
			});
		return animation;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The superclass sets mOrientation first, which initGridArgument needs, and it also sets
		// the title.
		super.onActivityCreated(savedInstanceState);
		try {
			if (mImageWorker == null) {
				// Init ImageWorker
				mImageWorker = new ThumbnailImageWorker(getMainActivity());
				ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams();
				params.setMemCacheSizePercent(0.25f);
				mImageWorker.addImageCache(params);
			}
			mImageWorker.setPauseWork(false);
			// Init GridView
			initGridView();
			// An adapter kept from an earlier view with items in it is reused instead of reloaded;
			// the new grid may have no adapter yet, so it is attached again.
			if (mAdapter != null && mAdapter.getCount() > 0) {
				mAdapter.setBusy(false);
				if (thumbnailGridView.getAdapter() == null) {
					thumbnailGridView.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
				}
			} else {
				// Empty or missing adapter: a new one is built with the cell size just computed by
				// initGridView.
				mAdapter = new ThumbnailAdapter(this, parent, mImageWorker, viewType, thumbnailSize);
				thumbnailGridView.setAdapter(mAdapter);
			}
			thumbnailGridView.setOnItemClickListener(this);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			// Any failure in setup, including a missing parent or view, returns to the device
			// list.
			goBackDevice();// back to device list
		}
	}

	/**
	 * Sizing must come first, because the column count and spacing applied below come from
	 * initGridArgument.
	 */
	private void initGridView() {
		initGridArgument();
		thumbnailGridView.setNumColumns(numColumns);
		thumbnailGridView.setHorizontalSpacing(spacePadding);
		thumbnailGridView.setVerticalSpacing(spacePadding);
		thumbnailGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				try {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						// During a fling, loading pauses and queued downloads are cleared, so
						// cells that fly past do not fetch images.
						mImageWorker.setPauseWork(true);
						PrineTorApplication.downloadImageTaskManager.clearRunningTasks();
					} else {
						mImageWorker.setPauseWork(false);
						// Touch scrolling only resumes the worker; visible cells are reloaded only
						// once the grid is idle.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							int first = absListView.getFirstVisiblePosition();
							int count = absListView.getChildCount();
							RecyclingImageView imageView;
			                for (int i = 0; i < count; i++) {
			                    // Child i maps to adapter position first + i; for example, with
			                    // first 12 the fourth child (i = 3) shows item 15. A child that is
			                    // not a RecyclingImageView throws and is logged by the catch
			                    // below.
			                    imageView = (RecyclingImageView) absListView.getChildAt(i);
			                    if (imageView != null && imageView.getTag() != null) {
			                        // On larger screens the cell matching the adapter's current
			                        // selection keeps the border, and every other cell gets the
			                        // normal selector.
			                        if (!getMainActivity().isPhone() && mAdapter.getCurrentSelectPosition() == (first + i)) {
			                            imageView.setBackgroundResource(R.drawable.shape_grid_item_border);
			                        } else {
			                            imageView.setBackgroundResource(R.drawable.selector_gridview);
			                        }
			        				PhotoFile item = mAdapter.getItem(first+i);
			        				mImageWorker.loadImage(item, imageView);
			                    }
			                }
						}
					}
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			// Pending download work is stopped, and this fragment becomes the one listener the
			// manager reports to.
			PrineTorApplication.downloadImageTaskManager.stopDoingTask();
			
			PrineTorApplication.downloadImageTaskManager.statusChangeListener = this;
			
	        if (mAdapter != null) {
	        	List<PhotoFile> caches = mAdapter.getList();
				// Cached pages reset their transcode in one call; a plain list gets a fixed
				// transcode per file and loses its cache path, so images are fetched again.
				if (caches != null && caches instanceof CachePageRecord) {
					 CachePageRecord<?> cachePageRecord = (CachePageRecord<?>) caches;
					 cachePageRecord.resetTransCode(cachePageRecord.getTranscode(false));
				} else if (caches != null) {
					for (PhotoFile file : caches) {
						file.setTranscode("tn96s1");
						file.setCachePath(null);
					}
				}
	        }
	        
	        if(warning!=null){
				warning.dismiss();
				warning=null;
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
			goBackDevice();// back to device list
		}
	}

	@Override
	public void showNoPhotosFound(boolean show) {
		// The message depends on whether a search filter explains the empty result.
		if (show) {
			if(PrineTorApplication.searchFilterHelper.isSearchFilterApplied()){
				noPhotoFoundView.setText(getString(R.string.No_photos_match_filter_settings));
			}else{
				noPhotoFoundView.setText(getString(R.string.NoPhotosFound));
			}
			
			noPhotoFoundView.setVisibility(View.VISIBLE);
		} else {
			noPhotoFoundView.setVisibility(View.GONE);
		}
	}

	@Override
	public void refreshList() {
		// Reloads the list for the current parent and type and hands it to the existing adapter.
		mAdapter.notifyDataChanged(ImagesDataFactory.getList(parent, viewType));
	}

	public void refreshListBackFromSingleImage() {
		mAdapter.notifyDataChanged(ImagesDataFactory.getList(parent, viewType));
	}

	@Override
	public void refreshList(PhotoFile parent, int ViewType) {
		// The parent is always replaced. A new view type needs a fresh adapter built from the old
		// adapter's settings, while the same type only reloads data.
		this.parent = parent;
		if (ViewType == this.viewType) {
			mAdapter.notifyDataChanged(ImagesDataFactory.getList(this.parent, viewType));
		}else{
			this.viewType = ViewType;
			releaseAdapter();
			mAdapter = new ThumbnailAdapter(this, this.parent, mImageWorker, viewType, thumbnailSize);
			thumbnailGridView.setAdapter(mAdapter);
		}
	}

	@Override
	public void sort(int sortMode) {
		super.sort(sortMode);
		// Nothing happens without a parent or adapter, or when setSortMode returns false.
		if (parent != null && mAdapter != null) {
			if (Preferences.getInstance().setSortMode(sortMode)) {
				// On a larger screen showing this same parent, the right-hand pages and the saved
				// index restart at 0, because positions change after sorting.
				if (!getMainActivity().isPhone() && isSameParentWithRightPagers()) {
					getMainActivity().getWdFragmentManager().notifyRightDataChanged(0);
					getMainActivity().setThumbnailIndex(0);
				}
				mAdapter.notifyDataChanged(ImagesDataFactory.getList(parent, viewType));
			}
		}
	}
	
	@Override
	public void refreshNow() {
		// Redraws the cells with the adapter's current data, without fetching a new list.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case HANDLE_KEY_DELAY_REFRESH: {
						Log.d(tag, "HANDLE_KEY_DELAY_REFRESH ........");
						// Make items click-able. refresh the view.
						if(mAdapter!=null){
							mAdapter.setBusy(false);
						}
					}
						break;
					case HANDLE_KEY_NOT_FOUND: {
						String showInfo = getString(R.string.errorCode660);
						showInfo += "(660)";
						try {
							// The old alert is dismissed before a new one is built, so at most one
							// is on screen.
							if (warning != null) {
								warning.dismiss();
							}
							warning = DialogUtils.makeAlertDialogWithSpecifyTitle(getMainActivity(), getString(R.string.AppName), showInfo, null, false);
							warning.show();
						} catch (Exception e) {
							// If building or showing fails, the field is cleared so onResume does
							// not dismiss a broken dialog.
							if (warning != null) {
								warning.dismiss();
								warning = null;
							}
							Log.w(tag, e.getMessage(), e);
						}
					}
					break;
				}
			} catch (Exception e) {
				Log.e(tag, "handler", e);
			}
		}

	};

	private void initGridArgument() {
		// Uses the field set in onAttach rather than getMainActivity.
		WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = manager.getDefaultDisplay().getWidth();

		numColumns = PrineTorApplication.getInstance().getGridColumns();

		// On a larger screen the grid takes part of the width: a third in landscape, 45% in
		// portrait. Any other orientation value keeps the full width.
		if (!activity.isPhone()) {
			if (mOrientation == Configuration.ORIENTATION_LANDSCAPE){
				screenWidth = screenWidth / 3;
			}
			else if (mOrientation == Configuration.ORIENTATION_PORTRAIT){
				screenWidth = (int) (screenWidth * 0.45);
			}
		}
		spacePadding = Math.round(getResources().getDimensionPixelSize(R.dimen.grid_view_padding));
		// Worked example: a 1200 px portrait tablet gives 540 px. With 3 columns and 8 px spacing,
		// 540 - 4 * 8 = 508, and integer division gives 508 / 3 = 169 px per cell.
		int totalThumbnailWidth = screenWidth - ((numColumns + 1) * spacePadding);
		thumbnailSize = Math.round(totalThumbnailWidth / numColumns);

		changeFastScrollImg();

	}

	public GridView getGridView() {
		return thumbnailGridView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// The superclass updates mOrientation first, so initGridArgument sizes for the new
			// orientation.
			super.onConfigurationChanged(newConfig);
			initGridArgument();
			thumbnailGridView.setNumColumns(numColumns);
			thumbnailGridView.setHorizontalSpacing(spacePadding);
			thumbnailGridView.setVerticalSpacing(spacePadding);
			// The adapter must receive the new cell size and column count before redrawing, or
			// cells keep their old size.
			mAdapter.resetColumns(thumbnailSize, numColumns);
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	@Override
	public void releaseAdapter() {
		// Clears the data but keeps the adapter instance; it is null-safe, so calls from both
		// onDestroyView and onDestroy are harmless.
		if (mAdapter != null) {
			mAdapter.clearData();
		}
	}

	/**
	 * Nothing is written to outState, so after recreation the fragment rebuilds itself from its
	 * arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * download successfully
	 */
	@Override
	public void onSuccess(List<PhotoFile> images) throws Exception {
		// An empty result triggers no redraw; otherwise the adapter refreshes the cells in the
		// grid for the downloaded images.
		if(images.size()>0){
			mAdapter.sendRefreshView(getGridView(), images);
		}
	}

	@Override
	public void onFailure(PhotoFile image, String message) throws Exception {
	}

	@Override
	public void onProgress(String fileName, long increase, long total) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		try {
			PrineTorApplication.warningDialogManager.forceCloseWarningDialog(getMainActivity());
			PrineTorApplication.displayMetricsAdapter.initStatusBarHeight(getMainActivity());
			
			int oldPosition = getMainActivity().getThumbnailIndex();
			boolean sameParent = isSameParentWithRightPagers();
			// On a larger screen, clicking the already-shown item of the same parent does nothing.
			if (!getMainActivity().isPhone() && oldPosition == position && sameParent) {
				Log.d(tag, ">> same item onclick, ignore it. position: " + position);
			} else {
				// A different parent means the single-image state is reset for this parent and
				// type.
				if (!sameParent) {
					StateHelper.getInstance().setSingleImageState(parent, viewType, false);
				}

				if (!getMainActivity().isPhone()) {
					if(oldPosition >= 0 && sameParent ){
						// Converts the adapter position to a child index, for example old position
						// 20 with first visible 16 gives child 4. It is used only if that child is
						// on screen.
						int p = oldPosition - thumbnailGridView.getFirstVisiblePosition();
						if(p >= 0 && p < thumbnailGridView.getChildCount() ){
							View oldView = thumbnailGridView.getChildAt(p);
							if (oldView != null) {
								oldView.setBackgroundResource(R.drawable.selector_gridview);
							}
						}
					}
					arg1.setBackgroundResource(R.drawable.shape_grid_item_border);
				}
				
				getMainActivity().setThumbnailIndex(position);
				
				// The index is stored both in the activity and under the StateHelper key that the
				// full-screen browser reads.
				StateHelper.getInstance().setStateData("PhotoBrowserActivity.index", position);
				
				
				if (activity.isPhone()) {
					activity.turnToFullScreen(position);
				} else {	
					activity.showRightPhotos(position);
				}
			}
		} catch (Exception e) {
			Log.e(tag, "onItemClick()", e);
		}
	}

	@Override
	public void updateGridItemSelect(int newPos) {
		boolean sameParent = isSameParentWithRightPagers();
		// Runs only for the parent the right-hand pages show and for a non-negative position.
		if (sameParent && newPos >= 0) {
			// The scroll only starts here, so a target cell not yet laid out falls outside the
			// child range below and gets no border.
			thumbnailGridView.smoothScrollToPosition(newPos);
			int oldPosition = getMainActivity().getThumbnailIndex();
			if (!getMainActivity().isPhone() && oldPosition == newPos) {
				Log.d(tag, ">> same item onclick, ignore it. position: " + newPos);
			} else {
				int p = oldPosition - thumbnailGridView.getFirstVisiblePosition();
				if (oldPosition >= 0 && p >= 0 && p < thumbnailGridView.getChildCount()) {
					View oldView = thumbnailGridView.getChildAt(p);
					if (oldView != null) {
						oldView.setBackgroundResource(R.drawable.selector_gridview);
					}
				}

				p = newPos - thumbnailGridView.getFirstVisiblePosition();
				if (p >= 0 && p < thumbnailGridView.getChildCount()) {
					View newView = thumbnailGridView.getChildAt(p);
					if (newView != null) {
						newView.setBackgroundResource(R.drawable.shape_grid_item_border);
					}
				}

				getMainActivity().setThumbnailIndex(newPos);
			}
		}
	}
	
	// Change FastScroll image
	private void changeFastScrollImg() {
		try {
			if (thumbnailGridView.isFastScrollEnabled()) {
				Field f = AbsListView.class.getDeclaredField("mFastScroller");
				f.setAccessible(true);
				Object o = f.get(thumbnailGridView);
				f = f.getType().getDeclaredField("mThumbDrawable");
				f.setAccessible(true);
				f.set(o, getResources().getDrawable(R.drawable.selector_fastscroll_thumb));
			}
		} catch (Exception e) {
			Log.w(tag, "changeFastScrollImg error:", e);
		}

	}

}
