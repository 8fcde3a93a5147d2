/*
 * Displays photos from a PhotoFactory list in one of three modes: touch browsing, an automatic
 * slide show (page curl or animated), or a progress state shown while the current photo loads.
 * Every mode change goes through initMode. For touch mode, initMode does not update the views
 * itself; it posts a message to handler, and handler drops any message whose what no longer equals
 * currentIndex. While the progress bar is up, a background thread polls the current FileCache and
 * posts a timeout message after two minutes. An ACTION_VIEW intent switches to viewing one local
 * file, with the navigation buttons kept hidden.
 */
package com.prinetor.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.core.MemoryManager;
import com.prinetor.core.NetworkManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FileCache;
import com.prinetor.model.PhotoFile;
import com.prinetor.ui.activity.base.AbstractActivity;
import com.prinetor.ui.activity.helper.AppSinglePhotoMenuHelper;
import com.prinetor.ui.adapter.PhotoFactory;
import com.prinetor.ui.widget.PhotoTouchView;
import com.prinetor.ui.widget.singleImage.PhotoAutoAnimationManager;
import com.prinetor.ui.widget.singleImage.PhotoAutoAnimationView;
import com.prinetor.ui.widget.singleImage.PhotoAutoPageCurlManager;
import com.prinetor.ui.widget.singleImage.PhotoPageCurlView;
import com.prinetor.util.Converter;
import com.prinetor.util.DialogUtils;
import com.prinetor.util.Log;
import com.prinetor.util.StringUtils;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shows single photos, either in touch mode, as an automatic slide show
 * or while a photo is still being downloaded.
 */
public class SingleImgViewActivity extends AbstractActivity {
	/**
	 * Log tag used by every Log call in this class.
	 */
	private static final String tag = "SingleImgViewActivity";

	/**
	 * Values held in slideMode and switched on by initMode; onPause and onResume also rewrite
	 * slideMode directly.
	 */
	public static final int SLIDE_MODE_AUTO		= 0;
	public static final int SLIDE_MODE_TOUCH	= 1;
	public static final int SLIDE_MODE_PROGRESS = 2;

	/**
	 * constants that defined by the Handler Message
	 */
	public static final int HANDLER_SWITCH_MODE = 1;
	/**
	 * Handler message codes travel in Message.arg1, while Message.what carries the index of the
	 * photo the message was made for.
	 */
	public static final int HANDLER_SHOW_BUTTON_GROUP = 2;
	public static final int HANDLER_UPDATE_NAVIGATOR = 3;
	public static final int HANDLER_DOWNLOADING_FAILDE = 4;
	public static final int HANDLER_LAST_DOWNLOADING_FAILDE = 5;
	public static final int HANDLER_NEXT_DOWNLOADING_FAILDE = 6;
	public static final int HANDLER_PROGRESS_BAR_TIMEOUT = 7;
	public static final int HANDLER_REFRESH_TITLE = 8;
	public static final int HANDLER_HIDE_BUTTON_GROUP = 10;
	public static final int HANDLER_SWITCH_BUTTON_GROUP = 11;
	public static final int HANDLER_HIDE_PROGRESSBAR	= 15;
	public static final int HANDLER_NAS_OFFLINE			= 16;
	public static final int HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS = 17;
	public static final int HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_FAILURE = 18;
	public static final int HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS_ON_CREATE = 19;

	/**
	 * Starts in touch mode; onCreate sets it again, and initMode is the usual writer.
	 */
	public int slideMode = SLIDE_MODE_TOUCH;
	
	public PhotoTouchView		photoTouchView;		// 可以触摸操作的view
	public PhotoAutoAnimationView	photoAutoView;	// 自动播放模式的view
	public PhotoPageCurlView	pageCurlView;
	public FrameLayout			wholeLayout;		// 最外层的layout 
	public PhotoAutoAnimationManager	photoAutoManager;
	public PhotoAutoPageCurlManager	photoPageCurlManager;
	private LinearLayout buttonGroup;
	/**
	 * Changed with compareAndSet in showButtonGroup and hideButtonGroup, so a repeated show or
	 * hide call does nothing.
	 */
	public final AtomicBoolean isShowButtonGroup = new AtomicBoolean(false);//是否显示button group
	/**
	 * Read by the whole-layout touch listener, which forwards touches to photoTouchView only while
	 * this is true.
	 */
	public final AtomicBoolean isShowProgressBar = new AtomicBoolean(false);//是否显示progress bar
	
	// 导航按钮
	private ImageButton btnPrevious;
	private ImageButton btnSlide;
	private ImageButton btnNext;
	private View.OnClickListener btnPreviousListener;
	private View.OnClickListener btnSlideListener;
	private View.OnClickListener btnNextListener;
	private View.OnTouchListener onTouchListener;
	private TextView imageNavigatorTxt;	// 当前图片向导view
	private Animation inAnimation;			// 需显示的图片动画

	private ProgressBar progressBar;

	/**
	 * One factory is shared by the touch view and both auto-show managers; it supplies the list
	 * size and each index's FileCache.
	 */
	private PhotoFactory photoFactory;

	private AppSinglePhotoMenuHelper singlePhotoMenu;

	private Cache parent;				//父类
	/**
	 * At most one monitor thread runs at a time; startProgressTimeoutMonitor replaces this only
	 * when the old thread is gone, dead or interrupted.
	 */
	private Thread progressBarTask;	// 监控进度栏的任务
	/**
	 * Read from preferences in onResume; when true, auto mode does not take the wake lock.
	 */
	private boolean autolockScreen = false;
	private boolean isDebug = false;
	/**
	 * True only from onCreate until the first onResume, so that onResume does not redo the
	 * touch-mode setup onCreate already did.
	 */
	private boolean isCreate = false;
	private int viewType;//view type
	
	TextView errorMessageView;
	/**
	 * Loop flag of the monitor thread, separate from isShowProgressBar; set when a monitor starts
	 * and cleared when it is stopped.
	 */
	private final AtomicBoolean showProgressBar = new AtomicBoolean(false);//是否显示progress bar
	
	/**
	 * 当前显示的图片index.
	 */
	public int currentIndex;
	
	/**
	 * 加锁后的当前图片索引
	 */
	public AtomicInteger lockCurrentIndex = new AtomicInteger(0);

	/**
	 * Created in a field initializer, so it binds to the thread that builds the activity. A
	 * message is handled only if its what still equals currentIndex. For example, a timeout sent
	 * with what = 3 after the user moved to photo 4 is dropped.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == currentIndex) {
					switch (msg.arg1) {
					case HANDLER_SWITCH_MODE:
						initMode(msg.arg2, false);//设置slide模式
						break;
					case HANDLER_SHOW_BUTTON_GROUP:
						showButtonGroup();
						break;
					case HANDLER_UPDATE_NAVIGATOR:
						updateImageNavigator();
						break;
					case HANDLER_LAST_DOWNLOADING_FAILDE:
					case HANDLER_NEXT_DOWNLOADING_FAILDE:
						hideProgressBar();
						photoTouchView.clickMoveLock.set(false);
						showDownloadingInfo(msg);//显示下载失败的错误信息
						break;
					case HANDLER_DOWNLOADING_FAILDE:
						// The original message is passed on so initMode can copy its arg2 status
						// and obj Cache into the failure message.
						initMode(SLIDE_MODE_TOUCH, true, msg);//showDownloading error and status info  
						break;
					case HANDLER_PROGRESS_BAR_TIMEOUT:
						// A timeout that arrives after the progress bar was already hidden does
						// nothing.
						if (showProgressBar.get()) {
							showSlideTouchModeView(true, isShowButtonGroup.get());
							showDownloadingInfo(msg);//显示下载失败的错误信息
						}
						break;
					case HANDLER_NAS_OFFLINE:
						showDownloadingInfo(msg);
						break;
					case HANDLER_REFRESH_TITLE:
						refreshTitle(currentIndex, getCurrentFileCache());
						break;
					case HANDLER_HIDE_PROGRESSBAR:
						hideProgressBar();
						break;
					case HANDLER_HIDE_BUTTON_GROUP:
						hideButtonGroup();
						break;
					case HANDLER_SWITCH_BUTTON_GROUP:
						switchButtonGroupState();
						break;
					case HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS:
						showSlideTouchModeView(false, isShowButtonGroup.get());
						break;
					case HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS_ON_CREATE:
						showSlideTouchModeView(true, false, isShowButtonGroup.get());
						break;
					case HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_FAILURE:
						showSlideTouchModeView(true, isShowButtonGroup.get());
						showDownloadingInfo(msg);//显示下载失败的错误信息
						break;
					}
				}
			} catch (Exception e) {
				// Exceptions are logged here instead of being thrown out of handleMessage.
				Log.e(tag, "handler", e);
			}
		}
	};
	/**
	 * Serializes toggleStatusBar calls.
	 */
	private Lock lock = new ReentrantLock();
	private PowerManager powerManager;
	/**
	 * A full wake lock. It is acquired only when auto mode is entered and released by progress
	 * mode, showSlideTouchModeView and onPause.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Reference time for the progress timeout. The monitor thread, onResume and resetStartTime all
	 * set it, so any of them extends the two-minute limit.
	 */
	private long startTime = 0;

	/**
	 * Builds the error text from msg.arg2, used as the cache status, and an optional Cache in
	 * msg.obj. The Cache's error code is appended only when its technologyType is 1 and the code
	 * is non-empty. For example, status 4 with no code gives the errorCode660 string plus "(660)".
	 */
	private void showDownloadingInfo(Message msg) {
		try {
			int cachedStatus = msg.arg2;
			Cache cache = null;
			if (msg.obj != null && (msg.obj instanceof Cache)) {
				cache = (Cache) msg.obj;
			}
			
			String errorCodeString = null;
			if (cache != null && cache.technologyType == 1 && !StringUtils.isEmpty(cache.getErrorCodeString())) {
				errorCodeString = cache.getErrorCodeString();
			} 
			
			String showInfo = null;
			
			if (cachedStatus == 4) {
				showInfo = getString(R.string.errorCode660);
				if (!StringUtils.isEmpty(errorCodeString)) {//append error code
					showInfo += cache.getErrorCodeString();
				} else {//no error code
					showInfo += "(660)";
				}
			} else if (cachedStatus == 3) {
				showInfo = getString(R.string.errorCode668);
				if (!StringUtils.isEmpty(errorCodeString)) {//append error code
					showInfo += cache.getErrorCodeString();
				} else {//no error code
					showInfo += "(668)";
				}
			} else {
				// The single-photo view formats OpenImageFail with an empty argument and appends
				// no code.
				if (isViewSinglePhoto()) {
					showInfo = String.format(getString(R.string.OpenImageFail), "");
				} else {
					showInfo = getString(R.string.errorCode1);
					if (!StringUtils.isEmpty(errorCodeString)) {//append error code
						showInfo += cache.getErrorCodeString();
					} else {//no error code
						showInfo += "(1)";
					}
				}
				// Runs for every status other than 3 or 4.
				CacheAgentManager.getInstance().refreshNetworkStatus();
			}
			
			errorMessageView.setText(showInfo);
			errorMessageView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	public void hideMessageView() {
		errorMessageView.setVisibility(View.GONE);
	}

	/**
	 * Only the single-photo path adds its list to MemoryManager in initView, so only that path
	 * clears it here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isViewSinglePhoto()) {
			MemoryManager.getInstance().clear();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			// Set back to true in onBackPressed.
			needCancelNetworkRequests = false;
			isDebug = Preferences.getInstance().isDebug();
			isCreate = true;
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
			
			//初始化菜单类
			singlePhotoMenu = new AppSinglePhotoMenuHelper(this);
			// 结束所有任务
			NetworkManager.getInstance().stop();
			// Pending network work and image downloads are cancelled before this screen builds its
			// own list.
			CacheAgentManager.getInstance().cancelDownloadImageRequests();
			
			// Only a non-ACTION_VIEW launch reads the "parent" and "index" extras; a single-photo
			// launch keeps currentIndex at 0 and parent null.
			if (!isViewSinglePhoto()) {
				Bundle bundle = getIntent().getExtras();
				parent = (Cache) bundle.getSerializable("parent");
				// A missing parent sends the user back to the devices screen.
				if (parent == null) {//error
					Log.i(tag, "parent is NULL!");
					DevicesActivity.gobackDevices(this);
				}
				//当前图片的位置
				setCurrentIndex(bundle.getInt("index")); // current index
			} 
			// Starts equal to currentIndex, so the first showButtonGroup call can post a navigator
			// update.
			lockCurrentIndex.set(currentIndex);
			viewType = CacheAgentManager.getInstance().getViewType();
			
			slideMode = SLIDE_MODE_TOUCH;
			
			// initView must run before initListener, which attaches listeners to the buttons
			// initView looks up, and before showSlideTouchModeView uses the views.
			initView();
			initListener();
			
			// The single-photo view starts fullscreen with the buttons invisible; the normal view
			// starts with them shown.
			if (isViewSinglePhoto()) {//single photo mode
				isShowButtonGroup.set(false);
				buttonGroup.setVisibility(View.INVISIBLE);
				toggleStatusBar(false);
			} else {//normal mode
				isShowButtonGroup.set(true);
			}
			// The first touch view is shown directly, not through handler, and onResume skips
			// initMode on the first resume because isCreate is still true.
			showSlideTouchModeView(true, false, isShowButtonGroup.get());//first initMode is not triggered in onResume
		} catch (Exception e) {
			// Any setup failure shows an error dialog in single-photo mode and returns to the
			// devices screen otherwise.
			Log.w(tag, e.getMessage(), e);
			if (isViewSinglePhoto()) {
				showDisopenMsg();
			} else {
				//返回
				DevicesActivity.gobackDevices(this);
			}
		}
	}

	/**
	 * The dialog shows the decoded URI path, and its button finishes the activity; if the dialog
	 * cannot be built, the activity finishes at once.
	 */
	private void showDisopenMsg() {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		try {
			Uri uri = getIntent().getData();
			Log.w(tag, "can't show the file : "+ URLDecoder.decode(uri.getEncodedPath()));
			DialogUtils.makeAlertDialog(this, String.format(getString(R.string.OpenImageFail), "(" + URLDecoder.decode(uri.getEncodedPath() + ")")), listener).show();
		} catch (Exception e) {
			Log.w(tag, "show can't open the file alert dialog", e);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			Log.i(tag, "MMMMMMMMMMMMMMM onConfigurationChanged() MMMMMMMMMMMMMMM");
			
			hideMessageView();
			// Both orientations load the same fade animation; -1 is
			// Animation.START_ON_FIRST_FRAME, so it starts when first drawn.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_photo_view_alpha);
				// The pending animation is used once, by the next showSlideTouchModeView or
				// showAutoView, which then clear it.
				inAnimation.setStartTime(-1);
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_photo_view_alpha);
				inAnimation.setStartTime(-1);
			}
			
			// Outside auto mode the current mode is entered again; touch mode re-posts the
			// on-create message, and progress mode shows the bar again.
			if (slideMode != SLIDE_MODE_AUTO) {//touch view, switch mode is ok.
				initMode(true, slideMode, false);
			} else {
				// In auto mode only the page-curl manager is told about the change.
				String mode = Preferences.getInstance().getAnimationMode();
				if ("pageCurl".equals(mode)) {
					photoPageCurlManager.onConfigurationChanged();
				}
			}
		} catch (Exception e) {
			Log.w(tag, "onConfigurationChanged", e);
		}
	}
	
	/**
	 * Returning false means the search key has no effect on this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	// 初始化view
	private void initView() {
		// init main view
		setContentView(R.layout.single_img_view);
		
		//error message view
		errorMessageView = (TextView) findViewById(R.id.errorMessage);
		
		// Used to show/hidden the navigation buttons
		buttonGroup = (LinearLayout) findViewById(R.id.single_image_navigation_group);
		// init business buttons
		btnPrevious = (ImageButton) findViewById(R.id.button_last);
		// The three navigation buttons get their click listeners in initListener.
		btnSlide = (ImageButton) findViewById(R.id.button_slide);
		btnNext = (ImageButton) findViewById(R.id.button_next);
		wholeLayout = (FrameLayout) findViewById(R.id.whole_layout);
		
		// init image navigator
		imageNavigatorTxt = (TextView) findViewById(R.id.title);

		// progress bar
		progressBar = (ProgressBar) findViewById(R.id.single_image_progress);
		// The progress bar takes touches and forwards them to photoTouchView, returning true, so
		// swipes still work while a photo loads.
		progressBar.setClickable(true);
		progressBar.setLongClickable(true);
        progressBar.setFocusableInTouchMode(true);
        progressBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					Log.d(tag, "On Touch Progress Bar");
					photoTouchView.onTouchEvent(event);
				} catch (Exception e) {
					Log.w(tag, "progressBar->OnTouch", e);
				}
				return true;
			}
		});
		// Touches on the outer layout are always consumed but reach photoTouchView only while the
		// progress bar is showing.
		wholeLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isShowProgressBar.get()) {
					try {
						Log.d(tag, "On Touch Whole Layout");
						photoTouchView.onTouchEvent(event);
					} catch (Exception e) {
						Log.w(tag, "wholeLayout->OnTouch", e);
					}
				}
				return true;
			}
		});
		
		// init slide view
		photoTouchView = (PhotoTouchView) findViewById(R.id.single_photo_touch);
		
		photoAutoView = (PhotoAutoAnimationView) findViewById(R.id.single_photo_auto);
		// Each manager drives its own auto-show view and later receives the shared factory.
		photoAutoManager = new PhotoAutoAnimationManager(this, photoAutoView);
		
		pageCurlView = (PhotoPageCurlView) findViewById(R.id.single_photo_pagecurl);
		photoPageCurlManager = new PhotoAutoPageCurlManager(this, pageCurlView);
		
		// The single-photo list holds one FileCache built from the intent URI: a File at the
		// decoded path, times from its lastModified, deviceUUID "local" and isLocalFile true.
		if (isViewSinglePhoto()) {//for single photo
			List<FileCache> data = new ArrayList<FileCache>();
			Uri uri = getIntent().getData();
			File file = new File(URLDecoder.decode(uri.getEncodedPath()));
			PhotoFile photoFile = new PhotoFile(1, 1);
			photoFile.setVirtualPath(uri.getPath());
			photoFile.deviceUUID = "local";
			photoFile.createdTime = (int) file.lastModified();
			photoFile.lastModifyTime = (int) file.lastModified();
			FileCache fileCache = new FileCache(photoFile, "original");
			fileCache.file = file;
			fileCache.isLocalFile = true;
			data.add(fileCache);

			photoFactory = new PhotoFactory(this, parent, viewType, data);
			MemoryManager.getInstance().add(data);
			// Marking the factory local makes notifyNetworkConnectivity skip it.
			photoFactory.isLocalFileSystem = true;
		} else {	//the other photos view
			// Data preloaded by the application is used once and then cleared, so a later activity
			// builds its own list from the cache.
			List<? extends Cache> preLoadData = PrineTorApplication.getInstance().preLoadData;
			if (preLoadData == null) {//load from cache manually
				photoFactory = new PhotoFactory(this, parent, viewType);
			} else {//data has been pre load by main thread, ready to use
				photoFactory = new PhotoFactory(this, parent, viewType, (List) preLoadData);
				PrineTorApplication.getInstance().preLoadData = null;
			}
		}
		
		// All three views share one factory.
		photoTouchView.setImageFactory(photoFactory);
		photoAutoManager.setImageFactory(photoFactory);
		photoPageCurlManager.setImageFactory(photoFactory);
	}

	/**
	 * Switches to the touch view and shows or hides the button group.
	 */
	private void showSlideTouchModeView(boolean isDownLoadingFaile, boolean needShowButtonGroup) {
		// Forwards with isOnCreate false.
		showSlideTouchModeView(false, isDownLoadingFaile, needShowButtonGroup);
	}
	
	/**
	 * @param isOnCreate true : the slide touch mode view is init on onCreate method.
	 */
	private void showSlideTouchModeView(boolean isOnCreate, boolean isDownLoadingFaile, boolean needShowButtonGroup) {
		// Hides the progress bar, both auto views (stopping their shows) and the error text, then
		// plays any pending animation, refreshes the touch view and sets the button group.
		hideProgressBar();

		photoAutoView.setVisibility(View.GONE);
		photoAutoManager.setAutoShowStartStop(View.GONE);
		
		pageCurlView.setVisibility(View.GONE);
		photoPageCurlManager.setAutoShowStartStop(View.GONE);
		hideMessageView();

		try {
			if (inAnimation != null) {
				photoTouchView.startAnimation(inAnimation);
				inAnimation = null;
			}
			photoTouchView.setVisibility(View.VISIBLE);
			
			// The download-failure flag is passed to the touch view's refresh; the status read
			// next is used only for the log line.
			boolean isSuccess = photoTouchView.refresh(isDownLoadingFaile);
			FileCache cache = photoFactory.getCurrentFileCache(getCurrentIndex());
			int cachedStatus = cache.getCacheStatus();
			Log.d(tag, "cachedStatus ==" + cachedStatus + " ; " + isSuccess+ " ; "+cache.getVirtualPath());
			if (needShowButtonGroup) {//show buttons group
				showButtonGroup();
			} else {//hide buttons group
				hideButtonGroup();
			}
		} catch (Exception e) {
			Log.e(tag, "showSlideTouchModeView", e);
		}
		// Placed outside the try, so the wake lock is released even when the refresh throws.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	/**
	 * Every initMode overload calls the five-argument form with the current button-group
	 * visibility.
	 */
	public synchronized void initMode(int mode, boolean isDownLoadingFaile) {
		initMode(false, mode, isDownLoadingFaile, isShowButtonGroup.get(), null);
	}
	
	/**
	 * The message overload carries download-failure details into the failure message.
	 */
	public synchronized void initMode(int mode, boolean isDownLoadingFaile, Message msg) {
		initMode(false, mode, isDownLoadingFaile, isShowButtonGroup.get(), msg);
	}

	public synchronized void initMode(boolean isCreate, int mode, boolean isDownLoadingFaile) {
		initMode(isCreate, mode, isDownLoadingFaile, isShowButtonGroup.get(), null);
	}
	
	public synchronized void initMode(int mode, boolean isDownLoadingFaile, boolean needShowButtonGroup) {
		initMode(false, mode, isDownLoadingFaile, isShowButtonGroup.get(), null);
	}
	
	/**
	 * Synchronized on the activity, the same monitor used by the index methods, so currentIndex
	 * cannot change through them during a switch. Asking for auto mode while already in auto mode
	 * returns early and leaves lockCurrentIndex unchanged.
	 */
	public synchronized void initMode(boolean isOnCreate, int mode, boolean isDownLoadingFaile, boolean needShowButtonGroup, Message msgParam) {
		if (slideMode == SLIDE_MODE_AUTO && mode == SLIDE_MODE_AUTO) {
			return;
		}
		slideMode = mode;
		switch (mode) {
		case SLIDE_MODE_AUTO:
			// Auto mode goes fullscreen and keeps the screen on unless the lock-screen preference
			// is set.
			toggleStatusBar(false);
			if (!autolockScreen && wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}
			photoTouchView.setVisibility(View.GONE);
			hideProgressBar();
			showAutoView();
			break;
		case SLIDE_MODE_PROGRESS:
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			
			showProgressBar();
			photoAutoView.setVisibility(View.GONE);
			photoAutoManager.setAutoShowStartStop(View.GONE);
			
			pageCurlView.setVisibility(View.GONE);
			photoPageCurlManager.setAutoShowStartStop(View.GONE);
			
			photoTouchView.setVisibility(View.GONE);
			break;
		case SLIDE_MODE_TOUCH:
			// The status bar follows the requested button visibility; the touch view itself is
			// shown later, when handler runs the posted message.
			toggleStatusBar(needShowButtonGroup);
			Message msg =  new Message();
			// arg1 is chosen as follows: the on-create code when isOnCreate is true, otherwise
			// success or failure depending on isDownLoadingFaile.
			if (isOnCreate) {
				msg.arg1 = HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS_ON_CREATE;
			} else {
				if (!isDownLoadingFaile) {
					msg.arg1 = HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS;
				} else {
					msg.arg1 = HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_FAILURE;
				}
			}
			msg.what = currentIndex;
			// Only a failure message takes arg2 and obj from msgParam, which showDownloadingInfo
			// later reads.
			if (msgParam != null && msg.arg1 == HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_FAILURE) {
				msg.arg2 = msgParam.arg2;
				msg.obj = msgParam.obj;
			}
			handler.sendMessage(msg);
			break;
		}
		
		// Records the index at the time of this switch; showButtonGroup updates the navigator only
		// while currentIndex still matches it.
		lockCurrentIndex.set(currentIndex);//加锁
	}

	/**
	 * Leaving by the home key returns to touch mode, which stops any auto show and releases the
	 * wake lock.
	 */
	@Override
	protected void onUserLeaveHint() {
		try {
			initMode(true, SLIDE_MODE_TOUCH, false);
			super.onUserLeaveHint();
		} catch (Exception e) {
			Log.e(tag, "onUserLeaveHint", e);
		}
	}
	
	//显示progress bar
	public void showProgressBar() {
		// These flags make touches on the bar and the layout go to photoTouchView.
		isShowProgressBar.set(true);
		photoTouchView.downloadingProgress.set(true);
		toggleNavButtonStatus(false);
		// The monitor starts only when the bar becomes visible, so repeated calls start no extra
		// threads.
		if (progressBar.getVisibility() != View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
			startProgressTimeoutMonitor();
		}
	}

	/**
	 * Re-enables the slide button, subject to the rules in toggleNavButtonStatus, and stops the
	 * monitor thread.
	 */
	public void hideProgressBar() {
		isShowProgressBar.set(false);
		photoTouchView.downloadingProgress.set(false);
		toggleNavButtonStatus(true);
		progressBar.setVisibility(View.GONE);
		progressBar.clearAnimation();

		stopProgressTimeoutMonitor();
	}

	/**
	 * 显示或隐藏系统状态栏
	 */
	protected void toggleStatusBar(boolean showed) {
		// The 100 ms sleep happens while the lock is held, so back-to-back status-bar changes are
		// spaced at least 100 ms apart.
		lock.lock();
		try {
			if (showed) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			Thread.sleep(100);
		} catch (Exception e) {
			Log.e(tag, e.toString());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Only the slide button is affected.
	 */
	private void toggleNavButtonStatus(boolean enabled) {
		if (enabled) {
			// Enabling needs more than one photo and either no internet access or a current file
			// that already exists; with 5 photos, online and the current file missing, the button
			// stays disabled.
			if (photoFactory.size() > 1 && (!CacheAgentManager.getInstance().isInternetAccessable() || photoFactory.getCurrentFileCache(getCurrentIndex()).fileExists())) {
				btnSlide.setEnabled(true);
			} else {
				btnSlide.setEnabled(false);
			}
		} else {
			btnSlide.setEnabled(enabled);
		}
	}
	
	public void resetStartTime(long timeStamp) {
		startTime = timeStamp;
	}

	/**
	 * 启动progressBar的监控线程，以确保progressBar运行时间在2分钟以内
	 * 如果progressBar超过2分钟，则发送相应的Message到Handler处，由Handler统一回收progreesBar
	 */
	private synchronized void startProgressTimeoutMonitor() {
		// Each pass sleeps 200 ms, probes the current FileCache, checks the timeout and sleeps
		// another 1000 ms, so checks come about every 1.2 seconds.
		Runnable work = new Runnable() {
			@Override
			public void run() {
				try {
					// The timeout counts from the start of the thread unless resetStartTime or
					// onResume moves startTime later.
					startTime = System.currentTimeMillis();
					// 1000 × 120 = 120000 ms.
					int timeOutLimt = 1000 * 120;//2 minutes
					while (!Thread.currentThread().isInterrupted()) {
						// The loop ends once stopProgressTimeoutMonitor clears the flag.
						if (!showProgressBar.get()) {
							return;
						}
						try {
							Thread.sleep(200);
							if (Thread.currentThread().isInterrupted()) {
								return;
							}
							FileCache fileCache = photoFactory.getCurrentFileCache(currentIndex);
							if (fileCache != null) {
								if (Thread.currentThread().isInterrupted()) {
									return;
								}
								if (isViewSinglePhoto()) {
									// In single-photo mode the bitmap is loaded once, under the
									// factory's lock; the status becomes 2 when a bitmap is read
									// and 5 when none is.
									synchronized (photoFactory) {
										if (fileCache.bitmap == null) {
											Bitmap bitmap = fileCache.getBitmap();
											if (bitmap != null) {
												fileCache.bitmap = bitmap;
												fileCache.setCacheStatus(2);
											} else {
												fileCache.setCacheStatus(5);
											}
										}
									}
								} else {
									// For normal lists the loaded bitmap only shows that the file
									// is present.
									Bitmap bitamp = fileCache.getBitmap();
									if (bitamp != null) {
										// the bitmap is only a probe, release it right away
										bitamp.recycle();
										Log.w(tag, "already downloaded file " + fileCache.getVirtualPath());
										if (Thread.currentThread().isInterrupted()) {
											return;
										}
										// A status already at 2 is not set again; instead the
										// factory is told about it directly.
										if (fileCache.getCacheStatus() != 2) {
											fileCache.setCacheStatus(2);
										} else {	// file cached status is success already
											photoFactory.onCurrentCacheStatusChanged(fileCache);
										}
									}
								}
							}

							if (Thread.currentThread().isInterrupted()) {
								return;
							}

							// On timeout, a message tagged with the current index is posted and
							// the thread ends; handler ignores it if the index has changed by
							// then.
							if (System.currentTimeMillis() - startTime > timeOutLimt) {
								Message msg = new Message();
								msg.arg1 = HANDLER_PROGRESS_BAR_TIMEOUT;
								msg.what = currentIndex;
								handler.sendMessage(msg);
								Log.d(tag, "==== progress bar timeout, send message to end it.=====");
								return;
							} 

							if (Thread.currentThread().isInterrupted()) {
								return;
							}
							
							Thread.sleep(1000);
							
						} catch(Exception ex) {
							Log.d(tag, ex.getMessage());
							return;
						}
					}
				} catch (Exception e) {
					Log.e(tag, "startProgressTimeoutMonitor", e);
				}
			}
		};
		// A new thread is started only if there is none, it is interrupted, or it is no longer
		// alive.
		if (progressBarTask == null || progressBarTask.isInterrupted() || !progressBarTask.isAlive()) {
			// The flag is set before start so the loop's first check passes.
			showProgressBar.set(true);
			progressBarTask = new Thread(work);
			progressBarTask.setName("SingleImgViewActivity-->progress Bar Task Thread");
			progressBarTask.start();
		}
	}
	
	/**
	 * Interrupts and drops the thread. The finally block clears the flag and wakes any thread
	 * waiting on the flag object, even if the interrupt throws.
	 */
	private synchronized void stopProgressTimeoutMonitor() {
		try {
			if (progressBarTask != null) {
				progressBarTask.interrupt();
				progressBarTask = null;
			}
		} finally {
			showProgressBar.set(false);
			synchronized (showProgressBar) {
				showProgressBar.notifyAll();
			}
		}
	}

	/*
	 * 自动幻灯效果
	 */
	private void showAutoView() {
		// The animation-mode preference "pageCurl" selects the page-curl view, and any other value
		// selects the animation view. The pending fade applies only to the animation view. The
		// shared touch listener is attached so a touch leaves auto mode.
		try {
			hideButtonGroup();
			
			String mode = Preferences.getInstance().getAnimationMode();
			if ("pageCurl".equals(mode)) {		
				photoPageCurlManager.resetBitmap();
				pageCurlView.setVisibility(View.VISIBLE);
				photoPageCurlManager.setAutoShowStartStop(View.VISIBLE);
				pageCurlView.setOnTouchListener(onTouchListener);
			} else {
				if (inAnimation != null) {
					photoAutoView.startAnimation(inAnimation);
					inAnimation = null;
				}
				photoAutoManager.resetBitmap();
				photoAutoView.setVisibility(View.VISIBLE);
				photoAutoManager.setAutoShowStartStop(View.VISIBLE);
				photoAutoView.setOnTouchListener(onTouchListener);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	/**
	 * switch show/hide the navigation buttons
	 */
	public void switchButtonGroupState() {
		if (isShowButtonGroup.get()) {
			hideButtonGroup();
		} else {
			showButtonGroup();
		}
	}

	public void showButtonGroup() {
		if (isViewSinglePhoto()) {
			return;
		}
		// Never shown in single-photo view; after a successful compareAndSet the group and status
		// bar are shown.
		if (isShowButtonGroup.compareAndSet(false, true)) {
			buttonGroup.setVisibility(View.VISIBLE);
			toggleStatusBar(true);
			// The navigator is updated only while the index matches the one recorded at the last
			// mode switch.
			if (lockCurrentIndex.get() == currentIndex) {
				sendHandlerMessage(HANDLER_UPDATE_NAVIGATOR);
			}

			btnSlide.setVisibility(View.VISIBLE);
		}
	}

	public void hideButtonGroup() {
		if (isShowButtonGroup.compareAndSet(true, false)) {
			buttonGroup.setVisibility(View.INVISIBLE);
			toggleStatusBar(false);
		}
	}
	
	/**
	 * initalize all listener here
	 */
	private void initListener() {

		// Used on both auto views. A press hides the error text; a release toggles the buttons and
		// switches to touch mode. It returns false so the view still receives the event.
		onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					int eventaction = event.getAction();
					switch (eventaction) {
					case MotionEvent.ACTION_DOWN: 
						hideMessageView();
						break;
						
					case MotionEvent.ACTION_UP: 
						switchButtonGroupState();
						initMode(true, SLIDE_MODE_TOUCH, false, true, null);
						break;
					}
				} catch (Exception e) {
					Log.e(tag, "onTouch", e);
				}
				return false;
			}
		};

		// previous button
		btnPreviousListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					hideMessageView();
					
					// In progress mode the index moves back at once and touch mode loads that
					// photo. Otherwise, update message 10 is sent only when the touch view has
					// neither move lock set and the current photo is not the first.
					if (slideMode == SLIDE_MODE_PROGRESS) {//progress mode
						decrementAndGetCurrentIndex();
						initMode(true, SLIDE_MODE_TOUCH, false);
					} else {//touch mode
						if (!photoTouchView.autoMoveLock.get() && !photoTouchView.clickMoveLock.get() && (getCurrentIndex() - 1) >= 0) {
							photoTouchView.sendUpdateViewMessage(10);
						}
					}
				} catch (Exception e) {
					Log.e(tag, "btnPrevious->OnClick", e);
				}
			}
		};

		btnSlideListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					hideMessageView();
					// Starts the auto show; isOnCreate has no effect for auto mode.
					initMode(true, SLIDE_MODE_AUTO, false);
				} catch (Exception e) {
					Log.e(tag, "btnSlide->OnClick", e);
				}
			}
		};

		// next button
		btnNextListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					hideMessageView();
					
					// Mirrors the previous button, with update message 9 and a check that a next
					// photo exists.
					if (slideMode == SLIDE_MODE_PROGRESS) {//progress mode
						incrementAndGetCurrentIndex();
						initMode(true, SLIDE_MODE_TOUCH, false);
					} else {//touch mode
						if (!photoTouchView.autoMoveLock.get() && !photoTouchView.clickMoveLock.get() && (getCurrentIndex() + 1) < photoFactory.size()) {
							photoTouchView.sendUpdateViewMessage(9);
						}
					}
				} catch (Exception e) {
					Log.e(tag, "btnNext->OnClick", e);
				}
			}
		};

		btnPrevious.setOnClickListener(btnPreviousListener);
		btnSlide.setOnClickListener(btnSlideListener);
		btnNext.setOnClickListener(btnNextListener);
	}

	/**
	 * No options menu is offered during auto mode.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			if (slideMode != SLIDE_MODE_AUTO) {
				return singlePhotoMenu.onCreateOptionsMenu(menu);
			}
		} catch (Exception e) {
			Log.e(tag, "onCreateOptionsMenu", e);
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// In auto mode any menu item only returns to touch mode.
			if (slideMode == SLIDE_MODE_AUTO) {
				initMode(SLIDE_MODE_TOUCH, false);
			} else {
				return singlePhotoMenu.onOptionsItemSelected(item);
			}
			return true;
		} catch (Exception e) {
			Log.e(tag, "onOptionsItemSelected", e);
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		try {
			// The flag is set before super.onBackPressed so the base class sees it while the
			// activity closes.
			needCancelNetworkRequests = true;
			super.onBackPressed();
		} catch (Exception e) {
			Log.e(tag, "onBackPressed", e);
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
			// Auto shows are stopped but slideMode stays auto so onResume can restart the show;
			// progress mode becomes touch mode.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			if (slideMode == SLIDE_MODE_AUTO) {
				if (photoAutoView != null) {
					photoAutoManager.stop();
				}
				if (pageCurlView != null) {
					photoPageCurlManager.stop();
				}
			}
			if (slideMode == SLIDE_MODE_PROGRESS) {
				slideMode = SLIDE_MODE_TOUCH;
			}
		} catch (Exception e) {
			Log.e(tag, "onPause", e);
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			
			PrineTorApplication.getInstance().checkSDCardInBlockingMode();
			PrineTorApplication.getInstance().mBusy.compareAndSet(true, false);
			autolockScreen = Preferences.getInstance().isLockScreen();
			startTime = System.currentTimeMillis();
			// slideMode is set to touch first because initMode returns early when it is already in
			// auto mode, so this call restarts the show.
			if (slideMode == SLIDE_MODE_AUTO && photoAutoView != null && pageCurlView != null) {//switch auto mode   
				slideMode = SLIDE_MODE_TOUCH;
				initMode(SLIDE_MODE_AUTO, false);
			} else if (isCreate == false && isViewSinglePhoto()) {//switch "SLIDE_MODE_TOUCH" for singlephoto mode when not coming from onCreate
				initMode(SLIDE_MODE_TOUCH, false);
			}
			isCreate = false;
		} catch (Exception e) {
			Log.e(tag, "onResume", e);
		}
	}
	
	/**
	 * Returns null before initView has built the factory.
	 */
	public FileCache getCurrentFileCache() {
		return photoFactory == null ? null : photoFactory.getCurrentFileCache(currentIndex);
	}

	/**
	 * Starts at -1 so the first navigator update always runs updateNavigationStatus.
	 */
	private int previousIndex = -1;
	/**
	 * Used only for the debug toast.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * update the image navigation status and navigation buttons status
	 */
	public void updateImageNavigator() {
		// Button visibility at the list ends is rechecked only when the index differs from the
		// last update.
		int index = updateTitleBtnStatus();

		if (previousIndex != index) {
			previousIndex = index;
			updateNavigationStatus();
		}
	}

	/**
	 * Refreshes the title and enables the ends of the list correctly: with 5 photos, index 0
	 * disables previous and index 4 disables next; with one photo, both are disabled.
	 */
	public int updateTitleBtnStatus() {
		int index = getCurrentIndex();
		FileCache fileCache = photoFactory.getCurrentFileCache(index);
		if (isDebug) {
			// In debug mode a toast shows the path and the created and modified times.
			PhotoFile photoFile = fileCache.photoFile;
			String osdisplay = ">Path: " + photoFile.getVirtualPath() + 
				"\n>CTime: " + sdf.format(Converter.converLongSecondToDate(photoFile.createdTime)) + 
				"\n>MTime: " + sdf.format(Converter.converLongSecondToDate(photoFile.lastModifyTime));
			int showTimeByLong = Preferences.getInstance().getSlideshowDuration();
			Toast.makeText(this, osdisplay, showTimeByLong*1000).show();
		}
		refreshTitle(index, fileCache);

		if (index <= 0) {
			btnPrevious.setEnabled(false);
		} else if (index >= 1) {
			btnPrevious.setEnabled(true);
		}

		int size = photoFactory.size();
		if (index == size - 1) {
			btnNext.setEnabled(false);
		} else if (index <= size - 2) {
			btnNext.setEnabled(true);
		}
		return index;
	}

	private void refreshTitle(int index, FileCache fileCache) {
		String titleArea = getString(R.string.PhotoTitleArea);
		// PhotoTitleArea is formatted with the 1-based position and the total, so index 2 of 10
		// gives 3 and 10.
		String title = String.format(titleArea, index + 1, photoFactory.size());
		if (isDebug) {
			title += "[" + fileCache.photoFile.getName() + "] ";
		}
		imageNavigatorTxt.setText(title);
	}

	private void updateNavigationStatus() {
		int index = getCurrentIndex();
		// At either end of the list a hidden button group is forced back into view.
		if ((index <= 0 || index >= photoFactory.size() - 1) && !isShowButtonGroup.get()) {
			showButtonGroup();
		}
	}

	/**
	 * These accessors share the activity's monitor with initMode and the other index methods.
	 */
	public synchronized int getCurrentIndex() {
		return currentIndex;
	}
	public synchronized void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public synchronized int incrementAndGetCurrentIndex() {
		return incrementAndGetCurrentIndex(false);
	}
	/**
	 * Stops at the last photo. The title is refreshed directly when called on the UI thread,
	 * otherwise through a message tagged with the new index.
	 */
	public synchronized int incrementAndGetCurrentIndex(boolean isRunInUIThread) {
		if (currentIndex < (photoFactory.size() - 1)) {
			currentIndex ++;
			if (isRunInUIThread) {
				refreshTitle(currentIndex, getCurrentFileCache());
			} else {
				sendRefreshTitleMessage();
			}
		}
		return currentIndex;
	}
	/* 
	 * currentIndex变化后刷新 title
	 */
	private void sendRefreshTitleMessage() {
		// Tagged with the index at send time, so handler skips it if the index changes again
		// before it runs.
		Message msg = new Message();
		msg.arg1 = HANDLER_REFRESH_TITLE;
		msg.what = currentIndex;
		handler.sendMessage(msg);
	}

	public synchronized int decrementAndGetCurrentIndex() {
		return decrementAndGetCurrentIndex(false);
	}
	/**
	 * Stops at 0; the title is refreshed the same way as in incrementAndGetCurrentIndex.
	 */
	public synchronized int decrementAndGetCurrentIndex(boolean isRunInUIThread) {
		if (currentIndex > 0) {
			currentIndex--;
			if (isRunInUIThread) {
				refreshTitle(currentIndex, getCurrentFileCache());
			} else {
				sendRefreshTitleMessage();
			}
		}
		return currentIndex;
	}
	
	public synchronized int incrementAndLoopCurrentIndex() {
		return incrementAndLoopCurrentIndex(false);
	}
	/**
	 * Wraps to the start: with 3 photos, index 2 becomes 0. The title is refreshed on every call.
	 */
	public synchronized int incrementAndLoopCurrentIndex(boolean isRunInUIThread) {
		currentIndex++;
		if (currentIndex >= photoFactory.size()) {
			currentIndex = 0;
		}
		if (isRunInUIThread) {
			refreshTitle(currentIndex, getCurrentFileCache());
		} else {
			sendRefreshTitleMessage();
		}
		return currentIndex;
	}

	/**
	 * 处理用户在非自动播放情况下使用音量调节键控制音量
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys always pass through. Any other key in auto mode only returns to touch mode
		// and returns false.
		try {
			if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
				return super.onKeyDown(keyCode, event);
			}
			if (slideMode == SLIDE_MODE_AUTO) {
				initMode(SLIDE_MODE_TOUCH, false);
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} catch (Exception e) {
			Log.e(tag, "onKeyDown", e);
		}
		return false;
	}

	/**
	 * Menus stay closed during auto mode.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		try {
			if (slideMode == SLIDE_MODE_AUTO) {
				return false;
			} else {
				return super.onMenuOpened(featureId, menu);
			}
		} catch (Exception e) {
			Log.e(tag, "onMenuOpened", e);
		}
		return false;
	}

	/**
	 * Tags the message with the current index so handler ignores it after navigation.
	 */
	public void sendHandlerMessage(int msgArg) {
		Message msg = new Message();
		msg.arg1 = msgArg;
		msg.what = currentIndex;
		handler.sendMessage(msg);
	}
	
	@Override
	public void notifyNetworkConnectivity() {
		Log.d(tag, "notifyNetworkConnectivity --> isInternetAccessable="+CacheAgentManager.getInstance().isInternetAccessable());
		// Only non-local lists outside auto mode request the current bitmap when connectivity
		// changes.
		if (!photoFactory.isLocalFileSystem && slideMode != SLIDE_MODE_AUTO) {//try to congfig network on photo touch mode
			photoFactory.currentBitmap(currentIndex);//get current bitmap to try to connect to network
		}
	}

	/**
	 * An ACTION_VIEW intent means a single local file is being viewed; many paths branch on this.
	 */
	public boolean isViewSinglePhoto() {
		return Intent.ACTION_VIEW.equals(getIntent().getAction());
	}
}
