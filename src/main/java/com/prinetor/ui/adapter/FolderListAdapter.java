/*
 * Lists the folders and photos of the current device for FolderListFragment, or FolderCache rows
 * for the older FolderListActivity. makePhotoFile builds the rows from record lists. viewType 1
 * yields the album record. Any other viewType yields the folder-search record when a search filter
 * is applied, or the folder-page record otherwise. With a filter applied, loading runs on a worker
 * thread. The handler's WAIT and OK messages show the progress dialog, then refresh the list and
 * dismiss the dialog. getView binds a PhotoSlideShow plus name and count labels. Image downloads
 * are queued only while the current device is online.
 */
package com.prinetor.ui.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.core.miocrawlerdb.filesystem.AlbumPageRecordForOrion;
import com.selrovik.common.core.miocrawlerdb.filesystem.FolderPageRecordForOrion;
import com.selrovik.common.core.miocrawlerdb.filesystem.FolderSearchCacheRecordForOrion;
import com.selrovik.common.utils.Log;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FolderCache;
import com.prinetor.pagerecord.RecordFactory;
import com.prinetor.ui.activity.FolderListActivity;
import com.prinetor.ui.fragment.FolderListFragment;
import com.prinetor.ui.widget.PhotoSlideShow;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FolderListAdapter extends BaseCacheListAdapter<PhotoFile>  {

	private static final String tag = "FolderListAdapter";
	
	private FolderListFragment fragment;
	private int viewType;
	/**
	 * Values for Message.arg1 that handleMessage switches on.
	 */
	private final static int WAIT = 0;
	private final static int OK = 1;	
	
	/**
	 * The last list loaded by initSearchFilterList(PhotoFile). The worker thread writes it.
	 */
	public List<PhotoFile> cachedFiles;
	/**
	 * True from the start of a filtered load until its finally block. Results are applied only
	 * while it is true.
	 */
	public AtomicBoolean searching		= new AtomicBoolean(false);
	
	/**
	 * Resolved once, when the class loads, from the application's resources. This needs the
	 * application instance to exist by then.
	 */
	public static String THIS_FOLDER_NAME = PrineTorApplication.getInstance().getResources().getString(R.string.Pictures_In);
	
	/**
	 * The base class starts with a null list. Because parent is a PhotoFile, this call resolves to
	 * the PhotoFile overload, which loads the rows at once.
	 */
	public FolderListAdapter(FolderListFragment f,PhotoFile parent,int viewType) {
		super(f.getMainActivity(), null);
		this.fragment = f;
		this.viewType = viewType;		
		initSearchFilterList(parent);
		
	}
	
	/**
	 * Uses the given list as-is and starts no load.
	 */
	public FolderListAdapter(FolderListFragment f,PhotoFile parent,int viewType,List<PhotoFile> list) {
		super(f.getMainActivity(), list);
		this.fragment = f;
		this.viewType = viewType;		
	}
	
	/**
	 * The older folders screen: FolderCache rows of the current NasDevice, with no fragment.
	 */
	public FolderListAdapter(FolderListActivity a, Cache parent, int viewType) {
		this(a, parent, viewType, getList(parent, viewType));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public FolderListAdapter(FolderListActivity a, Cache parent, int viewType, List<? extends Cache> list) {
		// fragment stays null here. That selects the older branch in getView, and getParentView
		// needs a fragment.
		super(a, (List) list);
		this.viewType = viewType;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void initSearchFilterList(Cache parent) {
		// The Cache overload loads synchronously on the caller's thread.
		setCaches((List) getList(parent, viewType));
	}

	public static List<FolderCache> getList(Cache parent, int viewType) {
		// Rows come from RecordFactory for CacheAgentManager's current device.
		return RecordFactory.getInstance().makeFolderCache(viewType, CacheAgentManager.getInstance().currentDevice(), parent);
	}

	/**
	 * Hands the rows to the next older screen through PrineTorApplication.preLoadData.
	 */
	public static void preloadData(Cache parent, int viewType) {
		// Only stores the list on the application. This adapter is not changed.
		PrineTorApplication.getInstance().preLoadData = getList(parent, viewType);
	}

	/**
	 * The no-argument Handler uses the looper of the thread that builds the adapter. Messages from
	 * the worker thread therefore drive the dialog and notifyDataSetChanged on that thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				switch(msg.arg1) {
				case WAIT:
					fragment.showProgressDialog();
					break;
				case OK:
					notifyDataSetChanged();
					fragment.dismissProgressDialog(); 
					break;
				}
			}catch(Exception e){
				Log.e(tag, "handleMessage()", e);
			}
		}
	};
	
	private void showProgressMessage(){
		Message msg = new Message();
		msg.arg1 = WAIT;
		handler.sendMessage(msg);
	}
	
	private void hideProgressMessage(){
		Message msg = new Message();
		msg.arg1 = OK;
		handler.sendMessage(msg);
	}

	/**
	 * Example: with a filter applied, WAIT is posted, the flag is set and the worker loads. It
	 * then sets the rows and posts OK. Without a filter, the rows are loaded and set directly.
	 */
	public synchronized void initSearchFilterList(final PhotoFile parent) {
		Runnable getDataContent = new Runnable() {
			@Override
			public void run() {
				try {
					// If there is no current device, getList returns null and size() throws. The
					// catch still posts OK, which hides the progress dialog.
					cachedFiles = getList(parent, viewType);
					if (cachedFiles.size() > 0) {
						cachedFiles.get(0);
					}
					// The rows are published only while the flag is still set.
					if (searching.get()) {
						setCaches(cachedFiles);
						hideProgressMessage();						
					}
				} catch (Exception e) {
					Log.e(tag, "initSearchFilterList", e);
					hideProgressMessage();

				} finally {
					// The flag is cleared on success and on failure.
					if (searching != null) {
						searching.set(false);
					}
				}
			}
		};

		if (PrineTorApplication.searchFilterHelper.isSearchFilterApplied()) {
			showProgressMessage();
			// The flag is set before the thread starts, so run sees it as true.
			searching.set(true);

			Thread folderListGetDataThread = new Thread(getDataContent);
			folderListGetDataThread
					.setName("FolderListAdapter--> loading search data thread");
			folderListGetDataThread.start();
		} else {
			cachedFiles = getList(parent, viewType);
			setCaches(cachedFiles);
		}
	}

	public static List<PhotoFile> getList(PhotoFile parent, int viewType) {
		Device device = PrineTorApplication.currentDevice;

		// With no current device, the list is null.
		if (device == null) {
			return null;
		}

		List<PhotoFile> list = makePhotoFile(viewType, device, parent);

		return list;
	}
				
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			
			if (convertView == null) {
				// A layout is inflated only when no row is recycled.
				convertView = activity.getLayoutInflater().inflate(R.layout.folders_list_item, null);
			}
			if (fragment == null) {
				// older folders screen: the FolderCache's name and photo count
				Cache cache = (Cache) (Object) getItem(position);
				((TextView) convertView.findViewById(R.id.folder_label)).setText(cache.getTitle());
				// viewType 1 counts fileCount, and other types count allFileCount. A count of 0 or
				// 1 takes the singular word.
				int fileCount = viewType == 1 ? cache.photoFile.fileCount : cache.photoFile.allFileCount;
				((TextView) convertView.findViewById(R.id.folder_status)).setText(fileCount + " " + activity.getString(fileCount <= 1 ? R.string.Photo : R.string.Photos));
				return convertView;
			}
			
			PhotoFile item = getItem(position);
		    if(item !=null){

		    	PhotoSlideShow photoSlideShow  = (PhotoSlideShow)convertView.findViewById(R.id.foder_list_item_icon);
		    	// The slideshow gets the item, its position, the row, the viewType and the
		    	// fragment's parent path.
		    	photoSlideShow.setPhotoFile(item,position,convertView,viewType,this.fragment.getParentPath());

				fillView(convertView, item);
				// The item tag lets getViewByItem find this row. The id is the position.
				convertView.setTag(item);
				convertView.setId(position);
		    	
		    }
		} catch (Exception e) {
			Log.e(tag, "getView --> "+position, e);
		}
		
		return convertView;
	}

	@Override
	protected boolean fillView(View view, PhotoFile photoFile) {
		try {
			// Folders get a name and a count. Non-folder items only pass their cache status to the
			// slideshow.
			if (photoFile.isFolder) {
				TextView folderLable = (TextView) view
						.findViewById(R.id.folder_label);
				folderLable.setText(photoFile.getName());

				TextView folderStatus = (TextView) view
						.findViewById(R.id.folder_status);

				if (PrineTorApplication.searchFilterHelper
						.isSearchFilterApplied()) {

					// The count text is cleared while a search filter is applied.
					folderStatus.setText(null);
				} else {
					int fileCount = 0;

					if (viewType == 1) {
						fileCount = photoFile.fileCount;
					} else {
						fileCount = photoFile.allFileCount;
					}

					// Example: a count of 1 reads "1 Photo", and 5 reads "5 Photos".
					if (fileCount <= 1) {
						folderStatus.setText(""
								+ fileCount
								+ " "
								+ PrineTorApplication.getInstance()
										.getResources()
										.getString(R.string.Photo));
					} else {
						folderStatus.setText(""
								+ fileCount
								+ " "
								+ PrineTorApplication.getInstance()
										.getResources()
										.getString(R.string.Photos));
					}
				}
			} else {
				PhotoSlideShow photoSlideShow  = (PhotoSlideShow)view.findViewById(R.id.foder_list_item_icon);
				photoSlideShow.onCacheStatusChanged(photoFile);
			}
		} catch (Exception e) {
			Log.e(tag, "fillView()", e);
		}
		// Always false, so no row reports that it needs a download.
		return false;
	}

	@Override
	protected ListView getParentView() {
		// Requires a fragment.
		return fragment.getListView();
	}
	
	/**
	 * The album record (viewType 1) does not take parent. The album and folder-page records take
	 * the sort mode. The search record takes neither a sort mode nor the album's boolean argument.
	 */
	public static List<PhotoFile> makePhotoFile(int viewType,Device device,PhotoFile parent){
		List<PhotoFile> cachedFiles = null;
		
		if (viewType == 1) {
			cachedFiles = new AlbumPageRecordForOrion(
					device,
					PrineTorApplication.miocrawlerDBManager.currentDB,
					THIS_FOLDER_NAME,
					PrineTorApplication.displayMetricsAdapter.getBigTranscode(), false,
					PrineTorApplication.searchFilterHelper,
					Preferences.getInstance().getSortMode());
		} else {
			if (PrineTorApplication.searchFilterHelper
					.isSearchFilterApplied()) {
				cachedFiles = new FolderSearchCacheRecordForOrion(
						device,
						parent,
						
						PrineTorApplication.miocrawlerDBManager.currentDB,
						THIS_FOLDER_NAME,
						PrineTorApplication.displayMetricsAdapter.getBigTranscode(),
						PrineTorApplication.searchFilterHelper);
				
			} else {
				cachedFiles = new FolderPageRecordForOrion(
						device,
						parent,
						
						PrineTorApplication.miocrawlerDBManager.currentDB,
						THIS_FOLDER_NAME,
						PrineTorApplication.displayMetricsAdapter.getBigTranscode(),
						PrineTorApplication.searchFilterHelper,
						Preferences.getInstance().getSortMode());
				
			}
		}
		return cachedFiles;
	}
	
	@Override
	protected void addDownloadTask(PhotoFile item) {
		// Queues an image download only when a task manager exists and the current device is
		// online.
		if (PrineTorApplication.downloadImageTaskManager != null
				&& PrineTorApplication.isOnline(PrineTorApplication.currentDevice)) {
			Log.d(tag,"addDownloadTask ============ > isOnline == "+ PrineTorApplication.isOnline(PrineTorApplication.currentDevice)+ " device name =="+PrineTorApplication.currentDevice.deviceName);
			PrineTorApplication.downloadImageTaskManager.addTask(item);
		}
	}

	@Override
	protected void addDownloadTaskToLast(PhotoFile item) {
		// Same guard as addDownloadTask, but the task is queued at the end.
		if (PrineTorApplication.downloadImageTaskManager != null
				&& PrineTorApplication.isOnline(PrineTorApplication.currentDevice)) {
			Log.d(tag,"addDownloadTaskToLast ============ > isOnline == "+ PrineTorApplication.isOnline(PrineTorApplication.currentDevice)+ " device name =="+PrineTorApplication.currentDevice.deviceName);
			PrineTorApplication.downloadImageTaskManager.addTaskToLast(item);
		}
	}
	
	@Override
	public View getViewByItem(View parent, PhotoFile item) {
		View view = null;
		// Finds the row through the item tag set in getView. It returns null when the parent is
		// not a ListView or no row carries that tag.
		if(parent instanceof ListView){
			ListView gridView = (ListView)parent;
			view = gridView.findViewWithTag(item);
		}
		return view;
	}
}
