/*
 * Shows the photos of one folder of the current device as a grid of thumbnails and routes the user
 * from there to single-image view, search, the folder list or the device list. onCreate reads the
 * parent folder from the intent, falls back to the current root folder, and builds a
 * ThumbnailAdapter, reusing a list parked in PrineTorApplication.preLoadData when one is there.
 * Grid sizes are computed once per process into static fields. The application-wide mBusy flag is
 * set while the grid flings and cleared otherwise, and the shared warning dialog is shown by the
 * handler and dismissed on resume.
 */
package com.prinetor.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.MemoryManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FolderCache;
import com.prinetor.pagerecord.CachePageRecord;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.activity.helper.AppFolderMenuHelper;
import com.prinetor.ui.adapter.FolderListAdapter;
import com.prinetor.ui.adapter.ThumbnailAdapter;
import com.prinetor.util.DialogUtils;
import com.prinetor.util.Log;

import java.util.List;

public class ThumbnailsActivity extends AbstractActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener
{

    private static final String tag = "ThumbnailsActivity";
    private ThumbnailAdapter adapter;
    private GridView thumbnailGridView;
    private TextView title;
    private ImageView clearSearchIcon;
    
    private Cache parent;//用于标识当前进入 ThumbnailsActivity 前父目录
    /**
     * False until the first onResume; from the second resume on, the adapter is told to redraw.
     */
    private boolean reShow;
    /**
     * Copied from CacheAgentManager in onCreate; the value 3 selects thumbnail-grid behaviour in
     * the clear-search and back-button paths.
     */
    private int viewType;

    private TextView noPhotoFoundView; 
    private AppFolderMenuHelper menuHelper;
    /**
     * When true, onResume shows the empty-folder text; it is also set when the adapter comes up
     * with no items.
     */
    private boolean currentNasDBInvalid;

    /**
     * Static, so the grid layout computed by initGridArgument is shared by every instance and
     * computed only while numColumns is still 0.
     */
    private static int numColumns;
    private static int thumbnailSize;
    private static int spacePadding;

    /**
     * Reacts only to msg.arg1 == 4; any other value is ignored.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                switch(msg.arg1)
                {
                case 4:
                    // The resource text gets "(660)" appended before it is shown.
                    String showInfo = getString(R.string.errorCode660);
                    showInfo = showInfo + "(660)";
                    try
                    {
                        // Only one warning dialog is kept: an earlier one is dismissed before the
                        // new one replaces it in the field.
                        if (warning != null)
                        {
                            warning.dismiss();
                        }
                        warning = DialogUtils.makeAlertDialogWithSpecifyTitle(ThumbnailsActivity.this,
                                getString(R.string.AppName), showInfo, null, false);
                        warning.show();
                    }
                    catch (Exception e)
                    {
                        // If creating or showing the dialog fails, the half-built dialog is
                        // dropped so onResume will not try to dismiss it again.
                        if (warning != null)
                        {
                            warning.dismiss();
                            warning = null;
                        }
                        Log.w(tag, e.getMessage(), e);
                    }
                    break;
                }
            }
            catch (Exception e)
            {
                Log.e(tag, "handler", e);
            }
        }
    };

    /**
     * Shared by the handler and onResume, which dismisses it and sets it back to null.
     */
    Dialog warning = null;

    /**
     * clearclickListener 为 清除搜索标识 按钮 响应事件
     * 清除搜索过滤条件，加载所有缩略图和列表，并返回主界面
     */
    private View.OnClickListener clearclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            try
            {
                // Restores the activity title that replaced the search label in the header.
                title.setText(getTitle());
                clearSearchIcon.setVisibility(View.GONE);
                CacheAgentManager.getInstance().clearSearchCondtion();
                if (adapter != null)
                {
                    adapter.clearData();
                }
                // The adapter data and the memory manager are emptied before the root folder is
                // loaded again, so no filtered items survive.
                MemoryManager.getInstance().clear();
                
                FolderCache folderCache = CacheAgentManager.getInstance().getCurrentRootFolder();
                final int viewType = CacheAgentManager.getInstance().getViewType();
                Intent changeActivity;
                // View type 3 reopens this thumbnail grid; any other type opens the folder list,
                // with the matching adapter preloading the root folder first.
                if (3 == viewType)
                {
                    // Preloading is skipped when the root folder or its file name is missing; the
                    // target activity then builds its data itself.
                    if (!parentIsNull(folderCache))
                    {
                        ThumbnailAdapter.preloadData(folderCache, viewType);
                    }
                    changeActivity = new Intent(ThumbnailsActivity.this, ThumbnailsActivity.class);
                }
                else
                {
                    if (!parentIsNull(folderCache))
                    {
                        FolderListAdapter.preloadData(folderCache, viewType);
                    }
                    changeActivity = new Intent(ThumbnailsActivity.this, FolderListActivity.class);
                }
                // CLEAR_TOP drops the activities above the target from the stack, so back does not
                // return to the filtered result.
                changeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(changeActivity);
            }
            catch (Exception e)
            {
                Log.e(tag, "clear->onClick()", e);
            }
        }
    };
    
    /**
     * The column count follows from 1.12 × screen width in inches + 1.02, with at least 3 columns
     * and exactly 3 on phones. Each cell is screen width / columns, the thumbnail takes 90% of it,
     * and half the remainder is padding. Example: 1080 px on a phone gives 3 columns, cell 360,
     * thumbnail round(324.0) = 324 and padding (360 − 324) / 2 = 18.
     */
    private static void initGridArgument()
    {

        // initialize sizes for thumbnail size
        final int screenWidth = PrineTorApplication.getWidth();
        final double screenWidthInches = PrineTorApplication.getScreenWidthInches();
        Log.i(tag, "screen width = " + screenWidth + " : width inches = " + screenWidthInches);

        final double scalingFactor = 1.12; // now used to determine Column
                                           // number
        final double fixedOffset = 1.02;

        double temp = scalingFactor * screenWidthInches + fixedOffset;

        // For a 6-inch tablet, temp = 1.12 × 6 + 1.02 = 7.74, which rounds to 8 columns.
        if ((temp < 3) || PrineTorApplication.getInstance().isPhone())
        {
            numColumns = 3;
        }
        else
        {
            numColumns = (int) Math.round(temp);
        }

        final int cellsize = (int) (screenWidth / numColumns);
        final float scaledThumbSize = 0.90f;

        thumbnailSize = (int) Math.round(cellsize * scaledThumbSize);
        spacePadding = (cellsize - thumbnailSize) / 2;

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try {
            // The extra is read before super.onCreate; the finally block makes sure super.onCreate
            // still runs if the cast fails, and the exception then reaches the outer catch.
            try
            {
                Bundle bundle = getIntent().getExtras();
                if (null != bundle)
                {
                    parent = (Cache)bundle.getSerializable("parent");
                }
            }
            finally
            {
                super.onCreate(savedInstanceState);
            }
            needCancelNetworkRequests = true;
            setContentView(R.layout.thumbnials);
            
            clearSearchIcon = (ImageView) findViewById(R.id.clear_search_icon);
            title = (TextView) findViewById(R.id.title);
            thumbnailGridView = (GridView) findViewById(R.id.thumbnail_grid);
            
            // Only the first activity in the process computes the grid values; later instances
            // reuse the static results.
            if (numColumns == 0)
            {
                initGridArgument();
            }
            
            thumbnailGridView.setNumColumns(numColumns);
            thumbnailGridView.setVerticalSpacing(spacePadding);
            thumbnailGridView.setHorizontalSpacing(spacePadding);
            
            CacheAgentManager cacheAgentManager = CacheAgentManager.getInstance();
            boolean hasFilter = cacheAgentManager.isSearchFilterApplied();
            if (hasFilter)
            {
                title.setText(R.string.SearchResult);
                clearSearchIcon.setVisibility(View.VISIBLE);
                clearSearchIcon.setImageResource(R.drawable.clear_x_white);
                clearSearchIcon.setOnClickListener(clearclickListener);
            }
            
            viewType = cacheAgentManager.getViewType();
            menuHelper = new AppFolderMenuHelper(this, viewType);
            noPhotoFoundView = (TextView)findViewById(R.id.photoNoFoundView);
            
            // When the device database is invalid, setup stops here, leaving adapter null;
            // onResume then shows the no-photos text and the grid stays empty.
            if (cacheAgentManager.currentNasDBInvalid())
            {
                title.setText(cacheAgentManager.currentDevice().deviceName);
                currentNasDBInvalid = true;
                return;                
            }
            else
            {
                currentNasDBInvalid = false;
            }
            
            // A parent that is missing or has no file name is replaced by the current root folder;
            // if that is missing too, the user is sent back to the device list.
            if (parentIsNull(parent))
            {
                parent = cacheAgentManager.getCurrentRootFolder();
                if (parentIsNull(parent))
                {
                    Log.i(tag, "1. The device is NULL!");
                    DevicesActivity.gobackDevices(ThumbnailsActivity.this);
                    return;
                }
            }
            
            // The title is set three ways: the search label when a filter is on, the device name
            // at the root, or otherwise the folder title without its leading Pictures_In text.
            if (hasFilter)
            {
                title.setText(R.string.SearchResult);
                setTitle(R.string.SearchResult);
            }
            else if (parent.photoFile.isRoot)
            {
                final String titleTxt = cacheAgentManager.currentDevice().deviceName;
                title.setText(titleTxt);
                setTitle(titleTxt);
            }
            else
            {
                String titleTxt = parent.getTitle();
                final String thisFolderName = getString(R.string.Pictures_In);
                if (titleTxt.startsWith(thisFolderName))
                {
                    // Example: with prefix "Pictures in " and title "Pictures in Trip", the header
                    // shows "Trip".
                    titleTxt = titleTxt.substring(thisFolderName.length());
                }
                title.setText(titleTxt);
                setTitle(titleTxt);
            }
            
            // A list parked by the activity that started this one is used once and then cleared,
            // so a later instance builds its own data.
            final List<? extends Cache> preLoadData = PrineTorApplication.getInstance().preLoadData;
            if (preLoadData == null)
            {
                adapter = new ThumbnailAdapter(this, parent, viewType, thumbnailSize, numColumns);
            }
            else
            {
                adapter = new ThumbnailAdapter(this, parent, viewType, thumbnailSize, numColumns, preLoadData);
                PrineTorApplication.getInstance().preLoadData = null;
                
            }
            // The adapter's list is registered with MemoryManager, which the clear-search, menu
            // and back paths empty.
            MemoryManager.getInstance().add(adapter.getCaches());
            // An empty folder is treated like an invalid database so that onResume shows the
            // empty-folder text.
            if (adapter.getCount() == 0)
            {
               currentNasDBInvalid =  true; 
            }
            
            thumbnailGridView.setAdapter(adapter);
            thumbnailGridView.setOnItemClickListener(this);
            thumbnailGridView.setOnScrollListener(this);
            
            // Registered in the application's activity list; onDestroy removes it again.
            PrineTorApplication.getInstance().activityList.add(this);
        }
        catch (final Exception e)
        {
            Log.e(tag, "ThumbnailsActivity.onCreate()", e);
            DevicesActivity.gobackDevices(ThumbnailsActivity.this);
        }
    }
    
    /**
     * Reloads the items of the same parent and view type through ThumbnailAdapter.getList and
     * hands them to the existing adapter; adapter must not be null.
     */
    public void refreshAdapter()
    {
        adapter.notifyDataChanged((List) ThumbnailAdapter.getList(parent, viewType));
    }
    
    /**
     * A folder counts as absent when it, its photoFile, or the file's name is null.
     */
    private boolean parentIsNull(Cache parent)
    {
        return parent == null || parent.photoFile == null || parent.photoFile.getName() == null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            // Menu building is delegated to the helper created in onCreate with the current view
            // type.
            return menuHelper.onCreateOptionsMenu(menu);
        }
        catch (Exception e)
        {
            Log.e(tag, "onCreateOptionsMenu", e);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            switch (item.getItemId())
            {
                // Switching to folder or album mode drops the current thumbnail data first; memory
                // is cleared for every item before the helper handles it.
                case R.id.folder_menu_folder:
                case R.id.folder_menu_album:
                    if (null != adapter)
                    {
                        adapter.clearData();
                    }
                    break;
            }
            MemoryManager.getInstance().clear();
            return menuHelper.onOptionsItemSelected(item);
        }
        catch (Exception e)
        {
            Log.e(tag, "onOptionsItemSelected()", e);
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            PrineTorApplication.getInstance().forceCloseWarningDialog(this);
            
            PrineTorApplication.getInstance().getStatusBarHeight();
            
            // The adapter's list is parked in the application so the single-image screen can reuse
            // it instead of loading it again; the clicked position is passed as "index".
            final List<? extends Cache> preloadData = adapter.getCaches();
            PrineTorApplication.getInstance().preLoadData = preloadData;
            
            Intent intent;
            //单张图片查看模式
            intent = new Intent(this, SingleImgViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("parent", this.parent);
            bundle.putInt("index", position);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        catch (Exception e)
        {
            Log.e(tag, "onItemClick()", e);
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            if (adapter != null)
            {
                adapter.clearData();
            }
            // In thumbnail view type 3, back goes to the device list instead of the previous
            // activity and frees cached memory.
            if (viewType == 3)
            {
                DevicesActivity.gobackDevices(this);
                MemoryManager.getInstance().clear();
            }
            else
            {
                super.onBackPressed();
            }
        }
        catch (Exception e)
        {
            Log.e(tag, "onBackPressed()", e);
        }
    }

    @Override
    public boolean onSearchRequested()
    {
        try
        {
            final Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
            return true;
        }
        catch (Exception e)
        {
            Log.e(tag, "onSearchRequested()", e);
        }
        return false;
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            // mBusy is cleared on return, since a fling may have ended while another screen was in
            // front.
            PrineTorApplication.getInstance().checkSDCardInBlockingMode();
            PrineTorApplication.getInstance().mBusy.compareAndSet(true, false);
            // The empty text is shown when the data was flagged empty or invalid, or no adapter
            // exists.
            showNoPhotosFound((currentNasDBInvalid || adapter == null || adapter.getCount() == 0) ? true : false);

            // If the items are kept in a CachePageRecord, its transcode is reset to the value
            // returned by getTranscode(false).
            if (adapter != null && adapter.getCaches() instanceof CachePageRecord)
            {
                @SuppressWarnings("unchecked")
                CachePageRecord<Cache> cachePageRecord = (CachePageRecord<Cache>)adapter.getCaches();
                cachePageRecord.resetTransCode(cachePageRecord.getTranscode(false));
            }

            // The first resume follows onCreate, where the adapter has just been filled, so only
            // later resumes call notifyDataSetChanged.
            if (reShow && adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            else
            {
                reShow = true;
            }
            
            // Any warning still open from the handler is closed when the screen comes back.
            if (null != warning)
            {
                warning.dismiss();
                warning = null;
            }                  
        }
        catch (Exception e)
        {
            Log.e(tag, "onResume()", e);
            DevicesActivity.gobackDevices(this);
        }
    }
    
    public void showNoPhotosFound(boolean show)
    {
        if (show)
        {
            // The empty-state text says no photo matches the filter when a search filter is active
            // and says no photos were found otherwise.
            if (CacheAgentManager.getInstance().isSearchFilterApplied()) {
                noPhotoFoundView.setText(getString(R.string.No_photos_match_filter_settings));
            } else {
                noPhotoFoundView.setText(getString(R.string.NoPhotosFound));
            }
            noPhotoFoundView.setVisibility(View.VISIBLE);
        }
        else
        {
            noPhotoFoundView.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        try
        {
            // The adapter data is cleared before the activity leaves the application's activity
            // list.
            if (adapter != null)
            {
                adapter.clearData();
            }
            PrineTorApplication.getInstance().activityList.remove(this);
            super.onDestroy();
        }
        catch (Exception e)
        {
            Log.e(tag, "onDestroy()", e);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // mBusy is true only while the grid flings; it is cleared when the grid goes idle or the
        // user drags. compareAndSet changes the flag only when it holds the opposite value.
        switch (scrollState)
        {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                try
                {
                    PrineTorApplication.getInstance().mBusy.compareAndSet(true, false);
                }
                catch (Exception e)
                {
                    Log.e(tag, "onScrollStateChanged()", e);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                try
                {
                    PrineTorApplication.getInstance().mBusy.compareAndSet(true, false);
                }
                catch (Exception e)
                {
                    Log.e(tag, "onScrollStateChanged()", e);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                try
                {
                    PrineTorApplication.getInstance().mBusy.compareAndSet(false, true);

                }
                catch (Exception e)
                {
                    Log.e(tag, "onScrollStateChanged()", e);
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void notifyNetworkConnectivity()
    {
        Log.d(tag, "adapter notify DataSet Changed for getting network conectivity notify!");
        // When network connectivity is reported, the grid redraws so items can be bound again;
        // nothing is done before the adapter exists.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
}
