/*
 * Backs a thumbnail grid in two modes, chosen by which constructor built the adapter. In fragment
 * mode, PhotoFile items come from ImagesDataFactory and a ThumbnailImageWorker draws them, but
 * only once setBusy(false) clears the busy flag; until then every cell shows the default image. In
 * the older mode, built with a ThumbnailsActivity and no fragment, Cache entries from
 * RecordFactory are drawn from their files, and missing files are queued for download. A
 * download's status change reaches the Handler, which redraws the grid. After downloads,
 * sendRefreshView reloads chosen cells, found by their virtual-path tag, on the UI thread.
 */
package com.prinetor.ui.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.CacheStatusChangedListener;
import com.prinetor.model.Cache;
import com.prinetor.model.FileCache;
import com.prinetor.pagerecord.RecordFactory;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.prinetor.ui.activity.ThumbnailsActivity;
import com.prinetor.ui.activity.helper.ImagesDataFactory;
import com.prinetor.ui.fragment.AbstractPhotoFragment;
import com.prinetor.ui.imageloader.RecyclingImageView;
import com.prinetor.ui.imageloader.ThumbnailImageWorker;
import com.prinetor.ui.widget.RecycledBitmapImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThumbnailAdapter extends BaseAdapter {
    private final static String tag = "FastThumbnailAdapter";

    private ThumbnailImageWorker mImageWorker;
    private int defaultImageId;
    /**
     * Set to true by the fragment constructor. While it is true, getView shows only placeholders
     * and sendRefreshView returns at once.
     */
    private AtomicBoolean isBusy = new AtomicBoolean();
    private boolean isOnline = true;

    private boolean isPhone = true;
    private AbstractPhotoFragment fragment;

    private AbsListView.LayoutParams sizeParams; // layout params

    /**
     * A Handler built with no Looper binds to the constructing thread's Looper. Cache callbacks
     * from download work therefore reach notifyDataSetChanged on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            notifyDataSetChanged();
        }
    };

    private List<PhotoFile> list;
    private ThumbnailsActivity activity;
    /**
     * Set only by the activity constructors, and the same object as list. Its non-null value
     * together with a null fragment marks the older mode.
     */
    private List<? extends Cache> caches;
    /** Redraws the older grid when a thumbnail has been downloaded. */
    private CacheStatusChangedListener cacheListener = new CacheStatusChangedListener() {
        @Override
        public void onCacheStatusChanged(Cache cache) {
            handler.sendEmptyMessage(0);
        }
    };
    /**
     * getView fills it with each item's virtual path and the position it was last drawn at. A path
     * drawn again overwrites its earlier position.
     */
    private Map<String, Integer> map;

    /**
     * getDataList must run before showNoPhotosFound, because getCount reads list. The worker must
     * be non-null, since setLoadingImage is called on it here.
     */
    public ThumbnailAdapter(AbstractPhotoFragment fragment, PhotoFile parent, ThumbnailImageWorker woker, int viewType,
            int thumbnailSize) {
        this.fragment = fragment;
        isBusy.set(true);
        // initialize size params
        sizeParams = new AbsListView.LayoutParams(thumbnailSize, thumbnailSize);
        list = getDataList(parent, viewType);
        fragment.showNoPhotosFound(getCount() == 0);
        isOnline = PrineTorApplication.isOnline(PrineTorApplication.currentDevice);
        isPhone = fragment.getMainActivity().isPhone();

        mImageWorker = woker;
        if (isOnline) {
        }
        defaultImageId = R.drawable.thumb_default_big;
        mImageWorker.setLoadingImage(defaultImageId);
        map = new HashMap<String, Integer>();
    }

    /**
     * The older thumbnails screen: FileCache cells of the current NasDevice, with no fragment.
     */
    public ThumbnailAdapter(ThumbnailsActivity activity, Cache parent, int viewType, int thumbnailSize, int numColumns) {
        this(activity, parent, viewType, thumbnailSize, numColumns, getList(parent, viewType));
    }

    /**
     * Leaves fragment, mImageWorker and map unset. notifyDataChanged and getCurrentSelectPosition
     * dereference fragment, so they belong to fragment mode only.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ThumbnailAdapter(ThumbnailsActivity activity, Cache parent, int viewType, int thumbnailSize, int numColumns,
            List<? extends Cache> caches) {
        this.activity = activity;
        this.caches = caches;
        // list aliases caches through a raw cast, so getCount counts the same entries that the
        // older getView path reads.
        list = (List) caches;
        sizeParams = new AbsListView.LayoutParams(thumbnailSize, thumbnailSize);
    }

    public static List<FileCache> getList(Cache parent, int viewType) {
        // Builds FileCache cells for the device CacheAgentManager reports as current, passing
        // false as the first flag.
        return RecordFactory.getInstance().makeThumbnailCache(false, viewType, CacheAgentManager.getInstance().currentDevice(), parent);
    }

    /**
     * Hands the cells to the next older screen through PrineTorApplication.preLoadData.
     */
    public static void preloadData(Cache parent, int viewType) {
        PrineTorApplication.getInstance().preLoadData = getList(parent, viewType);
    }

    public List<? extends Cache> getCaches() {
        return caches;
    }

    /**
     * Protected, so a subclass can supply the item list the fragment constructor loads.
     */
    protected List<PhotoFile> getDataList(PhotoFile parent, int viewType) {
        return ImagesDataFactory.getList(parent, viewType);
    }

    public void setBusy(boolean busy) {
        isBusy.set(busy);
        notifyDataSetChanged();
    }

    /**
     * Only the shared layout params are replaced. Cells already on screen keep their old size
     * until getView runs for them again.
     */
    public void resetColumns(int thumbnailSize, int column) {
        sizeParams = new AbsListView.LayoutParams(thumbnailSize, thumbnailSize);
    }

    public List<PhotoFile> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public PhotoFile getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * clearData empties the current list in place and releases the worker before c takes over. If
     * c is that same list object, the adapter ends up empty.
     */
    public void notifyDataChanged(List<PhotoFile> c) {
        clearData();
        list = c;
        isOnline = PrineTorApplication.isOnline(PrineTorApplication.currentDevice);
        fragment.showNoPhotosFound(getCount() == 0);
        notifyDataSetChanged();
    }

    public void clearData() {
        if (list != null) {
            list.clear();
        }
        if (mImageWorker != null) {
            mImageWorker.release();
        }
    }

    /**
     * Returns -1 on phones, or when the fragment's parent differs from the right pagers. Otherwise
     * it returns the main activity's thumbnail index, which getView compares with each position.
     */
    public int getCurrentSelectPosition() {
        int pos = -1;
        if (!isPhone && fragment.isSameParentWithRightPagers()) {
            pos = fragment.getMainActivity().getThumbnailIndex();
        }
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecyclingImageView imageView = null;
        try {
            if (fragment == null) {
                // older thumbnails screen: the FileCache's thumbnail, downloaded when missing
                Cache cache = caches.get(position);
                // A convertView is reused only when it is already a RecycledBitmapImageView;
                // anything else is replaced with a new cell.
                RecycledBitmapImageView cell = convertView instanceof RecycledBitmapImageView ? (RecycledBitmapImageView) convertView
                        : new RecycledBitmapImageView(activity);
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.setLayoutParams(sizeParams);
                if (cache.fileExists()) {
                    cell.setImageBitmap(cache.getBitmap());
                } else {
                    // Shows the default image, then registers cacheListener and queues a download.
                    // When the status changes, the grid redraws and getView runs again, this time
                    // finding the file.
                    cell.setDefaultImage(false);
                    cache.setChangedListener(cacheListener);
                    CacheAgentManager.getInstance().addImgDownloadTask(cache);
                }
                return cell;
            }
            final PhotoFile item = getItem(position);

            // A null item yields a null view.
            if (item == null) {
                return null;
            }

            // Try to reuse a convertView if it exists
            if (convertView != null || convertView instanceof RecyclingImageView) {
                imageView = (RecyclingImageView) convertView;
            }
            if (imageView == null) {
                imageView = new RecyclingImageView(fragment.getMainActivity());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            imageView.setLayoutParams(sizeParams);

            map.put(item.getVirtualPath(), position);

            if (isBusy.get()) {
                imageView.setImageResource(defaultImageId);
                imageView.setBackgroundResource(R.drawable.selector_gridview);
            } else {
                // viewId is set to the position before loadImage runs for this item.
                item.viewId = position;
                mImageWorker.loadImage(item, imageView);
                // Example: on a tablet with thumbnail index 5, cell 5 gets the border shape and
                // every other cell gets the selector.
                if (!isPhone && getCurrentSelectPosition() == position) {
                    imageView.setBackgroundResource(R.drawable.shape_grid_item_border);
                } else {
                    imageView.setBackgroundResource(R.drawable.selector_gridview);
                }
            }

        } catch (Exception e) {
            // Errors are logged, and whatever imageView holds is returned, which may be null.
            Log.e(tag, e.getMessage(), e);
        }
        return imageView;
    }

    /**
     * Reloads the given files' cells only when all four hold: the foreground activity is
     * PhotosDisplayActivity, thumbnails are showing, view is non-null, and the adapter isn't busy.
     */
    public void sendRefreshView(final GridView view, final List<PhotoFile> images) {
        if (!(PrineTorApplication.getInstance().getActivity() instanceof PhotosDisplayActivity)) {
            return;
        }

        if (!fragment.getMainActivity().isThumbnailShowing()) {
            return;
        }

        if (view == null || isBusy.get()) {
            return;
        }

        fragment.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (PhotoFile file : images) {
                        // A cell is found only if its tag equals the file's virtual path. Files
                        // with no such cell on screen are logged and skipped.
                        RecyclingImageView imageView = (RecyclingImageView) view.findViewWithTag(file.getVirtualPath());
                        if (imageView != null) {
                            mImageWorker.reLoadImage(file, imageView);
                            int lastScreenIndex = view.getLastVisiblePosition();
                            // When the last item is on screen, one more invalidate runs 550 ms
                            // later.
                            if (lastScreenIndex == getCount() - 1) {
                                view.postInvalidateDelayed(550);
                            }
                        } else {
                            Log.e("Mira", "Can not refresh item view when download success " + file.getName());
                        }
                    }
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
        });
    }

}
