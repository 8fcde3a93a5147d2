/*
 * Shows one level of a device's folder tree as a list and routes taps to either another
 * FolderListActivity or ThumbnailsActivity. The folder shown comes from the "parent" intent extra,
 * or from CacheAgentManager's current root folder when that extra is absent or incomplete. Data
 * left in PrineTorApplication.preLoadData is used once for the adapter and then set to null. Each
 * instance registers in the application's activityList, which root and search screens reset first,
 * and removes itself on destroy. The application's shared mBusy flag is raised during flings and
 * lowered on idle, touch scroll and resume, and isBusy exposes it.
 */
package com.prinetor.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.DeviceDBManager;
import com.prinetor.core.MemoryManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FolderCache;
import com.prinetor.model.PhotoFile;
import com.prinetor.pagerecord.CachePageRecord;
import com.prinetor.ui.activity.base.AbstractListActivity;
import com.prinetor.ui.activity.helper.AppFolderMenuHelper;
import com.prinetor.ui.adapter.FolderListAdapter;
import com.prinetor.ui.adapter.ThumbnailAdapter;
import com.prinetor.util.Log;

import java.util.List;

public class FolderListActivity extends AbstractListActivity implements AbsListView.OnScrollListener{
	
	private static final String tag = "FolderListActivity";		
	
	private AppFolderMenuHelper menuHelper;
	
	private FolderListAdapter adapter;
	
	private  ProgressDialog progressDialog; 
		
	/**
	 * Folder whose children are listed; it is not replaced by the root folder when the device
	 * database is invalid, so it can stay null on that path.
	 */
	private Cache parent;	
	
	/**
	 * Read from CacheAgentManager once in onCreate; values 1 and 2 change how menu items clear
	 * data, how taps are routed and how Back behaves.
	 */
	private int viewType;
	
	private TextView noPhotoFoundView;
	private TextView title;
	private ImageView clearSearchIcon;
	/**
	 * Set for the device's root level or an invalid database; it makes Back return to the device
	 * list instead of the previous folder list.
	 */
	private boolean isRoot;
	/**
	 * Set only when the device database is invalid, so onResume shows the empty message even
	 * though no adapter exists.
	 */
	private boolean currentNoPhotosFound;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		try{
			
			super.onCreate(savedInstanceState);
	        
			CacheAgentManager cacheAgentManager = CacheAgentManager.getInstance();
						
			// A missing extras bundle leaves parent null, which the parentIsNull check below
			// resolves to the root folder.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				parent = (Cache) bundle.getSerializable("parent");
				isRoot = false;
			}
			
			//When start a new FolderListActivity, cancel other Network Requests
			needCancelNetworkRequests = true;
			
			setContentView(R.layout.folders);
			
			title = (TextView)findViewById(R.id.title);				
			clearSearchIcon = (ImageView)findViewById(R.id.clear_search_icon);
			
			boolean isSearchFilter = cacheAgentManager.isSearchFilterApplied();
			
			if(isSearchFilter){
				
				title.setText(R.string.SearchResult);
				setTitle(R.string.SearchResult);
				
				clearSearchIcon.setVisibility(View.VISIBLE);
				clearSearchIcon.setImageResource(R.drawable.clear_x_white);				
				clearSearchIcon.setOnClickListener(clearClickListener);				
			}
			
			viewType = cacheAgentManager.getViewType();
			
			menuHelper = new AppFolderMenuHelper(this, viewType);
			
			// Prepare No Photos View			
			noPhotoFoundView = (TextView)findViewById(R.id.folderPhotoNoFoundView);	
	
			// With no usable local database no adapter is created; the screen shows only the
			// device name and, through onResume, the empty message.
			if(cacheAgentManager.currentNasDBInvalid()){
				
				Log.d(tag,"not database file found in local");
				
				title.setText(cacheAgentManager.currentDevice().deviceName);			
				currentNoPhotosFound = true;				
				isRoot = true;
			
			} else {
			
				// parentIsNull also treats a folder with no photo file or no name as missing, so
				// an incomplete extra falls back to the root folder too.
				if (parentIsNull(parent)) {
					
					parent = cacheAgentManager.getCurrentRootFolder();
	        
					if (parentIsNull(parent)) {
						
						Log.i(tag,"1. The device is NULL!");
						// Returning here keeps the adapter setup below from running with a null
						// parent.
						DevicesActivity.gobackDevices(this);
						return;
					}
					
					isRoot = true;
				}
				
				
				// Clearing the field after use means a later FolderListActivity created without
				// preloading builds its own list instead of reusing this one.
				List<? extends Cache> preLoadData = PrineTorApplication.getInstance().preLoadData;
				if(preLoadData == null)
					adapter = new FolderListAdapter(this, parent, viewType);
				else{
					adapter = new FolderListAdapter(this, parent, viewType,preLoadData);
					PrineTorApplication.getInstance().preLoadData = null;
				}
				
				//MemoryManager Add AdapterObject to clear  
				MemoryManager.getInstance().add(adapter);				
						
				setListAdapter(adapter);
				this.getListView().setOnScrollListener(this);
				
				// Search results and the root level call removeAllFolderListActivity before
				// registering this instance; a subfolder level is only appended.
				if (isSearchFilter) {
					PrineTorApplication.removeAllFolderListActivity();
					PrineTorApplication.getInstance().activityList.add(this);
								
					title.setText(R.string.SearchResult);
					setTitle(R.string.SearchResult);
					
				} else if (parent.photoFile.isRoot) {
					
					PrineTorApplication.removeAllFolderListActivity();
					PrineTorApplication.getInstance().activityList.add(this);
								
					String titleTxt = cacheAgentManager.currentDevice().deviceName;
					title.setText(titleTxt);
					setTitle(titleTxt);
					
				} else {
					PrineTorApplication.getInstance().activityList.add(this);
					
					title.setText(parent.photoFile.getName());
					setTitle(parent.photoFile.getName());
				}				
			}
			
		}catch (Exception e) {
			
			// Any failure during setup sends the user back to the device list.
			Log.w(tag, e.getMessage(), e);
			DevicesActivity.gobackDevices(this);
		}
    }
	
	/**
	 * Rebuilds the adapter's search-filter list for the current parent; the adapter must already
	 * exist, which is not the case when the database was invalid.
	 */
	public void refreshAdapter(){
		adapter.initSearchFilterList(parent);
	}
	
	/**
	 * Returns true for a null folder, a folder without a photo file, or a photo file without a
	 * name; the checks short-circuit in that order so later dereferences do not throw.
	 */
	private boolean parentIsNull(Cache parent){
		
		if( parent == null || parent.photoFile == null || parent.photoFile.getName() == null)
			return true;
		
		return false;
	}
	
	@Override
    public void onResume() {
		
		try{
						
			super.onResume();
			
			PrineTorApplication.getInstance().checkSDCardInBlockingMode();
			
			// Lowers the shared busy flag in case a fling was still in progress when this screen
			// was last left.
			PrineTorApplication.getInstance().mBusy.compareAndSet(true, false);
			
			// prepare view and set no photo found in case there are no files
			if(currentNoPhotosFound || adapter == null || adapter.getCount() == 0){
				
				if(CacheAgentManager.getInstance().isSearchFilterApplied()){
					noPhotoFoundView.setText(getString(R.string.No_photos_match_filter_settings));
				}else{
					noPhotoFoundView.setText(getString(R.string.NoPhotosFound));
				}
				
				noPhotoFoundView.setVisibility(View.VISIBLE);
				
			}else{
				noPhotoFoundView.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
			
		}catch (Exception e) {
			Log.e(tag, "onResume()",e);
			DevicesActivity.gobackDevices(this);
		}
		
    }	
	
	@Override
    public void onPause() {
		try{
			super.onPause();
		}catch (Exception e) {
			Log.e(tag, "onPause()",e);
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		boolean result = false;
		
		try{
			
			result = menuHelper.onCreateOptionsMenu(menu);
			
		}catch (Exception e) {
			
			Log.e(tag, "onCreateOptionsMenu()",e);
		}
				
		return result;
	}
	
	//If select different mode will clear memory cache data.
	@Override	
    public boolean onOptionsItemSelected(MenuItem item) {
		
		try{
			
			// Under view type 1 the folder and image items, and under view type 2 the album and
			// image items, drop the adapter's data first; every item then clears MemoryManager and
			// is handed to the menu helper, whose result is returned.
			if(1 == viewType){
				
				switch (item.getItemId()) {
				
					case R.id.folder_menu_folder:
					case R.id.folder_menu_image:
						
						//Clear Memory
						if(adapter != null){
							adapter.clearData();
						}
						
						break;
					default:
						break;
				}
				
			}else if (2 == viewType) {
				
				switch (item.getItemId()) {
				
					case R.id.folder_menu_album:
					case R.id.folder_menu_image:
						
						//Clear Memory
						if(adapter != null){
							adapter.clearData();
						}
						
						break;
					default:
						break;
				}
			}
			
			MemoryManager.getInstance().clear();
			return menuHelper.onOptionsItemSelected(item);
			
		}catch (Exception e) {
			
			Log.e(tag, "onOptionsItemSelected()",e);
		}
		
		// Reached only when an exception was caught above.
		return false;		
    }
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    	try{
    		
    		super.onListItemClick(l, v, position, id);
    		
    		//force close warning dialog
    		PrineTorApplication.getInstance().forceCloseWarningDialog(this);
			
    		FolderCache folderCache = (FolderCache) (Object) adapter.getItem(position);
    		
			// A null item sends the user back to the device list and clears MemoryManager.
			if(folderCache == null){
				
				DevicesActivity.gobackDevices(this);
				MemoryManager.getInstance().clear();
				
			} else {
			
				PhotoFile photoFile = folderCache.photoFile;
				
	            Bundle extras = new Bundle();
	            extras.putSerializable("parent", folderCache);
				            
	            Intent intent;
	            
	            // View type 1 always opens thumbnails; other types open another folder list only
	            // when the tapped folder has subfolders.
	            if(1 == viewType){
	            	
	            	 //Preload Data for Adapter
					 if(!parentIsNull(folderCache))
						 ThumbnailAdapter.preloadData(folderCache, viewType);
					
	            	intent = new Intent(this, ThumbnailsActivity.class);
	            }
	            else{
	            	// An entry whose name contains CachePageRecord.THIS_FOLDER_NAME is never
	            	// treated as having subfolders, so it always opens thumbnails.
	            	if(photoFile.getName().contains(CachePageRecord.THIS_FOLDER_NAME)) {
	            		photoFile.hasSubFolder = false;
	            	} else {
	            		if(photoFile.subFolderCount == -1){//only never query the sub folder count will calculate it
		    				DeviceDBManager deviceDBManager = CacheAgentManager.getInstance().currentDevice().getDeviceDatabase();
		    				// The argument is the folder's virtual path followed by "/%", e.g.
		    				// "/a/%" for "/a"; storing the count means the database is queried
		    				// only while subFolderCount is still -1.
		    				photoFile.subFolderCount = deviceDBManager.getSubFolderCount(photoFile.getVirtualPath()+"/%");
		    			}
	            		
	            		photoFile.hasSubFolder = photoFile.subFolderCount > 0;
	            	}
	    			
	    			if(photoFile.hasSubFolder) {
	            		
	            		//Preload Data For Adapter
	   					if(!parentIsNull(folderCache))
	   							FolderListAdapter.preloadData(folderCache, viewType);
	   					
	            		intent = new Intent(this, FolderListActivity.class);
	            	} else {
	            		
	            		 //Preload Data for Adapter
	   					 if(!parentIsNull(folderCache))
	   							ThumbnailAdapter.preloadData(folderCache, viewType);
	   					 
	   					 intent = new Intent(this, ThumbnailsActivity.class);
	            		
	            	}
	            }
	            
	            // The tapped folder is passed under the "parent" key, which
	            // FolderListActivity.onCreate reads.
	            intent.putExtras(extras);
	            startActivity(intent);
			
			}
            
    	}catch (Exception e) {
    		
    		Log.e(tag, "onListItemClick()",e);
    	}		
    }
	
	@Override
    public void onBackPressed() {
		try{
						
			if (adapter != null) {
				adapter.clearData();
			}
			
			// At the root, or under view type 1, Back leaves for the device list instead of
			// returning to a previous folder list.
			if(isRoot || 1 == viewType){
				DevicesActivity.gobackDevices(this);
				MemoryManager.getInstance().clear();
			} else {
				super.onBackPressed();	
			}
			
		}catch (Exception e) {
			Log.e(tag, "onBackPressed()",e);
		}		
    }
	
	@Override
	public boolean onSearchRequested() {
		
		boolean result = false;
		
		try{
			// Reports the search request as handled; false is returned only if starting
			// SearchActivity threw.
			Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);	
            
            result = true;
            
		}catch (Exception e) {
			Log.e(tag, "onSearchRequested()",e);
		}
		
		return result;
	}
	
	/**
	 * Drops the filter and cached data, then restarts at the current root: view type 3 opens
	 * thumbnails, any other type a folder list, with preloaded data when the root folder is
	 * complete; FLAG_ACTIVITY_CLEAR_TOP closes screens above an existing instance of the target.
	 */
	private View.OnClickListener clearClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			try{
				
				clearSearchCondtion();
				
				//Clear Memory
				if(adapter != null){
					adapter.clearData();
				}
				
				MemoryManager.getInstance().clear();
								
				FolderCache currentRootFolder = CacheAgentManager.getInstance()
													.getCurrentRootFolder();
				
				// Read again from CacheAgentManager; this local shadows the viewType field.
				int viewType = CacheAgentManager.getInstance().getViewType();			
				
				Intent intent;
				if(3 == viewType){
					
					//Preload Data For Adapter
					if(!parentIsNull(currentRootFolder))
						ThumbnailAdapter.preloadData(currentRootFolder, viewType);
					
					intent = new Intent(FolderListActivity.this, ThumbnailsActivity.class);
				}
				else{
					
					//Preload Data For Adapter
					if(!parentIsNull(currentRootFolder))
						FolderListAdapter.preloadData(currentRootFolder, viewType);
					
					intent = new Intent(FolderListActivity.this, FolderListActivity.class);
				}		
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
				
			}catch (Exception e) {
				Log.e(tag, "clearClickListener.onClick()",e);
			}			
		}

	};
	
	/**
	 * Restores the title text from the window title and hides the clear icon before the stored
	 * filter is cleared.
	 */
	private void clearSearchCondtion(){
					
		title.setText(getTitle());				
		clearSearchIcon.setVisibility(View.GONE);		
		CacheAgentManager.getInstance().clearSearchCondtion();		
	}
	
	/**
	 * Returning true consumes every key event, so the Back key cannot close the progress dialog.
	 */
	DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener(){
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return true;
		}
	};
	
	/**
	 * Creates the dialog lazily and reuses it until dismissProgressDialog nulls it; it cannot be
	 * cancelled and is titled only while a search filter is applied. Both methods are synchronized
	 * on this activity, so showing and dismissing do not interleave on the field.
	 */
	public synchronized void showProgressDialog(){

		if (progressDialog == null) {
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
	
				}
			};
			
			progressDialog = new ProgressDialog(this);
			
			if(CacheAgentManager.getInstance().isSearchFilterApplied()){
				
				progressDialog.setIcon(android.R.drawable.ic_dialog_info);
				progressDialog.setTitle(R.string.Searching);
				
			}else{
				progressDialog.setIcon(null);
				progressDialog.setTitle(null);		
			}
			
			progressDialog.setCancelable(false);
			progressDialog.setOnKeyListener(onKeyListener);
			progressDialog.setOnCancelListener(cancelListener);
			progressDialog.setMessage(getString(R.string.this_may_take_a_minute));			
		}
		
		progressDialog.show();
	}	
	/**
	 * Refreshes the empty message from the adapter's row count, which needs a non-null adapter,
	 * then dismisses and nulls the dialog so the next show builds a fresh one.
	 */
	public synchronized void dismissProgressDialog(){
		
		if(adapter.getCount() == 0){
			
			if(CacheAgentManager.getInstance().isSearchFilterApplied()){
				
				noPhotoFoundView.setText(getString(R.string.No_photos_match_filter_settings));
				
			}else{
				//No photos found in current list
				noPhotoFoundView.setText(getString(R.string.NoPhotosFound));
			}
			
			noPhotoFoundView.setVisibility(View.VISIBLE);
		
		}else{
			
			noPhotoFoundView.setVisibility(View.GONE);
		}
			
		if(null != progressDialog){			
			progressDialog.dismiss();
			progressDialog = null;
		}		
	}
	
	@Override
	protected void onDestroy() {
		
		try{
			
			// Unregisters from activityList before releasing the adapter's data.
			PrineTorApplication.getInstance().activityList.remove(this);
			
			//Clear Memory Datas
			if(adapter != null){
				adapter.clearData();
			}
			
			super.onDestroy();			
		}catch (Exception e) {
			Log.e("FolderListActivity", "onDestroy", e);
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a fling raises the busy flag; compareAndSet changes it only when it holds the
		// expected value.
		switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
        	PrineTorApplication.getInstance().mBusy.compareAndSet(true, false);
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        	PrineTorApplication.getInstance().mBusy.compareAndSet(true, false);
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            PrineTorApplication.getInstance().mBusy.compareAndSet(false, true);
            break;
    }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	/**
	 * Reads the application-wide flag, so the result reflects scroll state set by any screen that
	 * updates it.
	 */
	public boolean isBusy(){
		return PrineTorApplication.getInstance().mBusy.get();
	}
	
	/**
	 * Redraws the list when connectivity is reported; does nothing if no adapter was built.
	 */
	@Override
	public void notifyNetworkConnectivity(){
		
		Log.d(tag, "adapter notify DataSet Changed for getting network conectivity notify!");
		
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
}
