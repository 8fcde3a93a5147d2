/*
 * Runs a full-screen photo browser that moves between three modes: a touch-driven single-photo
 * view, an automatic slideshow drawn either as an animation or as a page curl, and a progress
 * state shown while the current image downloads. Subclasses supply the photo list, bitmaps, cache
 * paths and a task manager E that downloads items of type T; this class queues those downloads,
 * prefetches neighbouring photos and turns the download callbacks (onCached, onFailure) into mode
 * changes. Nearly every UI change goes through the shared handler as a Message whose arg1 is an
 * action code and whose what is the currentIndex at send time, so a message stamped with an old
 * index is dropped. currentIndex, slideMode, the button-group and progress flags and the wake lock
 * are shared by the UI thread, the timeout thread and the callbacks. onCreate must run initView
 * before initListener, because the listeners attach to views that initView looks up.
 */
package com.prinetor.ui.activity.base;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.taskqueue.AbstractTaskManager;
import com.selrovik.common.core.widget.photoslideshow.BasePhotoAutoShowManager;
import com.selrovik.common.core.widget.photoslideshow.PhotoAutoAnimationManager;
import com.selrovik.common.core.widget.photoslideshow.PhotoAutoAnimationView;
import com.selrovik.common.core.widget.photoslideshow.PhotoAutoPageCurlManager;
import com.prinetor.ui.widget.singleImage.PhotoPageCurlView;
import com.selrovik.common.core.widget.phototouchbrowser.PhotoTouchView;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StateHelper;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.mobile.common.chromecast.CastDeviceDialog;
import com.selrovik.mobile.common.chromecast.CastManager;
import com.prinetor.R;
import com.prinetor.WDAnalytics;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.helper.MemoryManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * T is the item a download task works on and E is the manager that queues those tasks. The
 * activity implements the slideshow and touch-view callback interfaces itself, so PhotoTouchView
 * and both slideshow managers call back into this object for data, downloads, progress and
 * messages.
 */
public abstract class AbstractPhotoBrowserActivity<T, E extends AbstractTaskManager<T>> extends AbstractActivity implements BasePhotoAutoShowManager.PhotoAutoShowInterface, PhotoTouchView.PhotoDtatSourceInterface
        , PhotoTouchView.PhotoDownloadInterface, PhotoTouchView.PhotoBrowserButtonGroupInterface, PhotoTouchView.PhotoLoadProgressInterface, PhotoTouchView.PhotoMessageInterface, CastManager.CastConsumerListener {

    private static final String tag = "AbstractPhotoBrowserActivity";

    /**
     * Action codes carried in Message.arg1 and read by the handler. Each one is acted on only if
     * Message.what still equals currentIndex when the message is delivered.
     */
    public static final int HANDLER_SWITCH_MODE = 1;
    public static final int HANDLER_SHOW_BUTTON_GROUP = 2;
    public static final int HANDLER_UPDATE_NAVIGATOR = 3;
    public static final int HANDLER_DOWNLOADING_FAILDE = 4;
    public static final int HANDLER_LAST_DOWNLOADING_FAILDE = 5;
    public static final int HANDLER_NEXT_DOWNLOADING_FAILDE = 6;
    public static final int HANDLER_PROGRESS_BAR_TIMEOUT = 7;
    public static final int HANDLER_REFRESH_TITLE = 8;

    public static final int HANDLER_HIDE_BUTTON_GROUP = 10;
    public static final int HANDLER_SWITCH_BUTTON_GROUP = 11;

    public static final int HANDLER_HIDE_PROGRESSBAR = 15;
    public static final int HANDLER_NAS_OFFLINE = 16;
    public static final int HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS = 17;
    public static final int HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_FAILURE = 18;
    public static final int HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS_ON_CREATE = 19;

    public static final int HANDLER_SHOW_SLIDE_VIEW_MODE_AFTER_DELAY = 20;
    public static final int HANDLER_SHOW_TOUCH_VIEW_MODE_AFTER_DELAY = 21;

    public static final int HANDLER_SHOW_FAVORITE_DELETE_TOAST = 23;
    public static final int HANDLER_SHOW_FIRST_FAVORITE_TOAST = 24;
    /**
     * Enabled and shown only while the info panel is closed and the source is not local, as set by
     * toggleNavButtonStatus and toggleInfoLayout.
     */
    protected Button btnFavorite;

    /**
     * Exclusive upper bound of the prefetch loop in preDownloadingFile, reassigned to 2 or 6 on
     * each call. With 6, up to five photos on each side are queued. The field is static, so the
     * last value is shared by every instance.
     */
    private static int PREDOWNLOADFILENO = 6;

    /**
     * AUTO runs the slideshow, TOUCH is manual browsing, and PROGRESS keeps the touch view visible
     * with the progress bar over it while the current image loads.
     */
    public static final int SLIDE_MODE_AUTO = 0;
    public static final int SLIDE_MODE_TOUCH = 1;
    public static final int SLIDE_MODE_PROGRESS = 2;

    /**
     * Position of the displayed photo. The handler compares it against Message.what to filter
     * messages. It is changed through setCurrentIndex, which also persists the value and updates
     * the favorite and cast state.
     */
    public int currentIndex;
    public int slideMode = SLIDE_MODE_TOUCH;

    /**
     * Assigned once in onCreate from getDownloadImageTaskManager. stopDownloadRequest,
     * cancelDownloadImageRequests, addImgDownloadTask and preDownloadingFile use it without a null
     * check, so it must be set before any of them runs.
     */
    public E downloadImageTaskManager;
    public PhotoAutoAnimationManager photoAutoManager;
    public PhotoTouchView photoTouchView;
    public PhotoAutoPageCurlManager photoPageCurlManager;
    public FrameLayout wholeLayout;
    public PhotoAutoAnimationView photoAutoView;
    public PhotoPageCurlView pageCurlView;

    private ProgressBar progressBar;
    private Animation inAnimation, infoAnimation;

    private TextView errorMessageView;
    private LinearLayout buttonGroup;
    public boolean isShowInfo = false;
    private LinearLayout infoLayout;

    /**
     * Changed only through compareAndSet in showButtonGroup and hideButtonGroup, so a repeated
     * show or hide does nothing. The auto-hide timer and updateNavigationStatus also read it.
     */
    public final AtomicBoolean isShowButtonGroup = new AtomicBoolean(false);
    /**
     * True while the progress bar is on screen. The whole-layout touch listener forwards events to
     * photoTouchView only while this flag is set.
     */
    public final AtomicBoolean isShowProgressBar = new AtomicBoolean(false);
    /**
     * Lock-screen preference read from photoAutoManager in onResume. When true, the slideshow does
     * not acquire the wake lock, so the screen may turn off.
     */
    private boolean autolockScreen = false;
    /**
     * True from onCreate until the first onResume. This stops that first resume from re-entering
     * touch mode, since onCreate has already shown the touch view.
     */
    private boolean isCreate = false;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    protected MenuItem menuPlaySlide;

    protected boolean isEditSupport = false;
    /**
     * The progress timeout thread. startProgressTimeoutMonitor starts a new one only when this is
     * null, interrupted or no longer alive, so at most one is started while a monitor is running.
     */
    private Thread progressBarTask;
    /**
     * Loop condition of the timeout thread and a gate for the timeout message. Clearing it in
     * stopProgressTimeoutMonitor makes the thread exit at its next check and causes a late timeout
     * message to be ignored. It also keeps the auto-hide timer from being armed.
     */
    private final AtomicBoolean showProgressBar = new AtomicBoolean(false);

    /**
     * Maximum time the progress bar stays visible, in milliseconds (2 min)
     */
    static final long PROGRESS_BAR_TIMEOUT = 120000;

    /**
     * Delay in milliseconds (6 s) before autoHideTitleRunnable hides the button group after it was
     * shown or re-armed.
     */
    private static final long AUTO_HIDE_TITLE_INTERVAL = 6000;

    private View.OnClickListener btnSlideListener;

    private View.OnTouchListener onTouchListener;

    protected CastDeviceDialog mCastDeviceDialog;

    protected List<String> removedFavorites = new ArrayList<String>();

    /**
     * Snapshot of currentIndex, taken at the end of initMode, in onCreate and when the progress
     * bar is shown without a monitor. showButtonGroup and updateButtonGroup post navigator updates
     * only while this snapshot still equals currentIndex.
     */
    public AtomicInteger lockCurrentIndex = new AtomicInteger(0);

    /**
     * Created with no Looper argument while the activity is constructed, so it runs on that
     * thread's looper, and the background callbacks post here to touch views. Exceptions are
     * logged so that one failing action does not stop later messages.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Drops stale work. For example, a touch-view refresh posted for index 3 is
                // ignored if the user has moved on to index 4 before it is delivered.
                if (msg.what == currentIndex) {
                    switch (msg.arg1) {
                        case HANDLER_SWITCH_MODE:
                            initMode(msg.arg2, false);
                            break;
                        case HANDLER_SHOW_BUTTON_GROUP:
                            showButtonGroup();
                            break;
                        case HANDLER_UPDATE_NAVIGATOR:
                            updateImageNavigator();
                            break;
                        case HANDLER_DOWNLOADING_FAILDE:
                            // Passes the whole message on so that initMode can copy its arg2 and
                            // error text (obj) into the FAILURE message it posts.
                            initMode(SLIDE_MODE_TOUCH, true, msg);
                            break;
                        case HANDLER_LAST_DOWNLOADING_FAILDE:
                        case HANDLER_NEXT_DOWNLOADING_FAILDE:
                            // A neighbouring photo failed to load: the progress bar is removed and
                            // clickMoveLock is released so the user can move again, and then the
                            // error text is shown.
                            hideProgressBar();
                            photoTouchView.clickMoveLock.set(false);
                            showDownloadingInfo(msg);
                            break;
                        case HANDLER_PROGRESS_BAR_TIMEOUT:
                            // Acts only if the monitor is still active. If the bar was hidden
                            // after the timeout was posted, stopProgressTimeoutMonitor has cleared
                            // the flag and the timeout is ignored.
                            if (showProgressBar.get()) {
                                showSlideTouchModeView(true, isShowButtonGroup.get());
                                showDownloadingInfo(msg);
                            }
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
                        case HANDLER_REFRESH_TITLE:
                            refreshTitle(currentIndex, getCurrectPhotoName());
                            break;
                        case HANDLER_NAS_OFFLINE:
                            showDownloadingInfo(msg);
                            break;

                        case HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS:
                            showSlideTouchModeView(false, isShowButtonGroup.get());
                            break;
                        case HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_FAILURE:
                            showSlideTouchModeView(true, isShowButtonGroup.get());
                            showDownloadingInfo(msg);
                            break;
                        case HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS_ON_CREATE:
                            // The create variant always refreshes as not failed.
                            showSlideTouchModeView(true, false, isShowButtonGroup.get());
                            break;

                        case HANDLER_SHOW_SLIDE_VIEW_MODE_AFTER_DELAY:
                            showAutoView();
                            break;

                        case HANDLER_SHOW_TOUCH_VIEW_MODE_AFTER_DELAY:
                            // arg2 equal to 1 tells the touch view to refresh in its
                            // download-failed state.
                            showSlideTouchModeViewAfterDelay(msg.arg2 == 1 ? true : false);
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "handler", e);
            }
        }
    };

    /**
     * Start of the progress timeout window in milliseconds. It is set when the monitor thread
     * starts, in onResume and through resetStartTime.
     */
    private long startTime = 0;

    protected abstract void setTitleVisible(boolean isVisiable);

    /**
     * A null return is read as "not cached" by isCached, toggleNavButtonStatus and
     * toggleInfoLayout.
     */
    public abstract String getCachedPath(int pageIndex);

    protected abstract void toggleFavoriteImage(View quickactionView, boolean isLiked);

    public abstract String getEmailUrl(int index) throws UnsupportedEncodingException;

    protected abstract void toRotateImage();

    /**
     * May return null; initView then falls back to fixed "Creation date:" and "Path:" labels.
     */
    public abstract DisplayTextInterface onFirstInit();

    protected abstract String getPhotoBrowserTitle();

    protected abstract void setPhotoBrowserTitle(String title);

    public abstract void updateImageInfo();

    @Override
    public abstract int size();

    /**
     * Called once, from onCreate.
     */
    public abstract E getDownloadImageTaskManager();

    @Override
    public abstract Bitmap getBitmap(int currentIndex);

    protected abstract void updateFavoriteView(int index);

    protected abstract void updateChromecast(int index);

    protected abstract void showDisopenMsgAndFinish();

    /**
     * Compared with download tags in onCached and onFailure to find which index finished. onCached
     * calls it with currentIndex + 1 and currentIndex - 1 without bounds checks, so
     * implementations receive -1 or size() at the ends of the list.
     */
    public abstract String getVirtualPath(int currentIndex);

    public abstract String getCachedPath(int currentIndex, String path);

    @Override
    public abstract boolean hasConnectivity();

    public abstract boolean isLocal();

    public abstract boolean isWD2go();

    /**
     * Returns the name of the current photo, shown in the title.
     */
    public abstract String getCurrectPhotoName();

    public abstract void showSlideShowToast();

    @Override
    public abstract void addRecentInfo(int currentIndex);

    @Override
    public abstract int getStatusBarHeight();

    /**
     * Last index for which updateNavigationStatus ran. It starts at -1 so the first update always
     * runs.
     */
    private int previousIndex = -1;

    /**
     * Expects msg.obj to be the error text. A failed cast or a missing view is caught and logged
     * instead of thrown.
     */
    private void showDownloadingInfo(Message msg) {
        try {
            String showInfo = (String) msg.obj;
            errorMessageView.setText(showInfo);
            errorMessageView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    @Override
    public void hideMessageView() {
        hideInfoLayout();
        errorMessageView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCastDeviceDialog != null) {
            mCastDeviceDialog.dismiss();
        }
        if (isViewSinglePhoto()) {
            MemoryManager.getInstance().clear();
        }
        if (downloadImageTaskManager != null)
            downloadImageTaskManager.clearTasks();
        stopProgressTimeoutMonitor();
        PrineTorApplication.getInstance().removeChromeCastConnectionWatch(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            Log.d(tag, "== onCreate start >>AbstractPhotoBrowserActivity");
            requestActionBarOverlayFeature();
            setContentView(R.layout.single_image);
            displayTextInterface = this.onFirstInit();
            downloadImageTaskManager = getDownloadImageTaskManager();

            // Kept false while browsing; onBackPressed switches it to true before leaving.
            setNeedCancelNetworkRequests(false);
            isCreate = true;
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Only created here. It is acquired by initMode and onResume in slideshow mode, and
            // released in touch mode, in progress mode and in onPause.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                    "My Tag");
            this.stopDownloadRequest();
            this.cancelDownloadImageRequests();

            this.lockCurrentIndex.set(currentIndex);
            this.slideMode = AbstractPhotoBrowserActivity.SLIDE_MODE_TOUCH;

            initView();
            initListener();

            // The button group is marked as shown before the first touch view is displayed, so
            // later messages and the auto-hide timer treat it as visible.
            isShowButtonGroup.set(true);
            showSlideTouchModeView(true, false, isShowButtonGroup.get());

            PrineTorApplication.getInstance().addChromeCastConnectionWatch(this);
            Log.d(tag, "== onCreate end >>");
        } catch (Exception e) {
            Log.w(tag, "onCreate error:", e);
            showDisopenMsgAndFinish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            Log.i(tag, "MMMMMMMMMMMMMMM onConfigurationChanged() MMMMMMMMMMMMMMM");
            hideMessageView();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_photo_view_alpha);
                inAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_photo_view_alpha);
                inAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
            }
            if (slideMode != SLIDE_MODE_AUTO) {
                initMode(true, slideMode, false);
            } else if ("pageCurl".equals(photoAutoManager.getAnimationMode())) {
                photoPageCurlManager.onConfigurationChanged();
            }
        } catch (Exception e) {
            Log.w(tag, "onConfigurationChanged", e);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Looks up every view and wires PhotoTouchView's five callback fields to this activity. Both
     * slideshow managers are built here with the currentIndex of that moment. A failure while
     * colouring the title is ignored so that the remaining setup still runs.
     */
    private void initView() {
        try {
            TextView titleText = (TextView) findViewById(R.id.title);
            if (titleText != null) {
                titleText.setTextColor(getResources().getColor(R.color.background_color));
            }
        } catch (Exception e) {
        }

        errorMessageView = (TextView) findViewById(R.id.errorMessage);
        buttonGroup = (LinearLayout) findViewById(R.id.single_image_navigation_group);
        btnFavorite = (Button) findViewById(R.id.button_favorite);

        wholeLayout = (FrameLayout) findViewById(R.id.whole_layout);
        infoLayout = (LinearLayout) findViewById(R.id.info_layout);
        // An alpha of 190 out of 255 leaves the info panel background partly see-through over the
        // photo.
        infoLayout.getBackground().setAlpha(190);
        progressBar = (ProgressBar) findViewById(R.id.single_image_progress);
        progressBar.setClickable(true);
        progressBar.setLongClickable(true);
        progressBar.setFocusableInTouchMode(true);
        // The progress bar takes touches and forwards them to photoTouchView, so the user can
        // still swipe while an image loads. Returning true consumes the event.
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
        // The whole layout forwards touches only while the progress bar is visible. Otherwise the
        // event is consumed and dropped.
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

        photoTouchView = (PhotoTouchView) findViewById(R.id.single_photo_touch);
        photoAutoView = (PhotoAutoAnimationView) findViewById(R.id.single_photo_auto);
        photoAutoManager = new PhotoAutoAnimationManager(this, photoAutoView, this, currentIndex);
        pageCurlView = (PhotoPageCurlView) findViewById(R.id.single_photo_pagecurl);
        photoPageCurlManager = new PhotoAutoPageCurlManager(this, pageCurlView, this, currentIndex);

        photoTouchView.photoBrowserButtonGroupInterface = this;
        photoTouchView.photoDtatSourceInterface = this;
        photoTouchView.photoDownloadInterface = this;
        photoTouchView.photoLoadProgressInterface = this;
        photoTouchView.photoMessageInterface = this;

        String creationDate;
        if (displayTextInterface != null) {
            creationDate = displayTextInterface.getCreationDate();
        } else {
            creationDate = "Creation date:";
        }

        String path;
        if (displayTextInterface != null) {
            path = displayTextInterface.getPath();
        } else {
            path = "Path:";
        }

        TextView creationDataText = (TextView) findViewById(R.id.creation_date_text);
        creationDataText.setText(creationDate);

        TextView pathText = (TextView) findViewById(R.id.image_path_text);
        pathText.setText(path);

        infoAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_info_show);
        infoAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
    }

    /**
     * Two-argument form used by the handler; it passes isOnCreate as false.
     */
    private void showSlideTouchModeView(boolean isDownLoadingFail, boolean needShowButtonGroup) {
        showSlideTouchModeView(false, isDownLoadingFail, needShowButtonGroup);
    }

    /**
     * Applies the requested button-group state, stops and hides both slideshow views, then posts
     * the touch-view refresh 200 ms later, stamped with currentIndex. If the index changes within
     * those 200 ms, the refresh is dropped.
     */
    private void showSlideTouchModeView(boolean isOnCreate, boolean isDownLoadingFail,
                                        boolean needShowButtonGroup) {
        if (needShowButtonGroup) {
            this.showButtonGroup();
        } else {
            this.hideButtonGroup();
        }
        photoAutoView.setVisibility(View.GONE);
        photoAutoManager.setAutoShowStartStop(View.GONE);
        pageCurlView.setVisibility(View.GONE);
        photoPageCurlManager.setAutoShowStartStop(View.GONE);

        Message delayedMsg = new Message();
        delayedMsg.arg1 = HANDLER_SHOW_TOUCH_VIEW_MODE_AFTER_DELAY;
        delayedMsg.arg2 = isDownLoadingFail ? 1 : 0;
        delayedMsg.what = currentIndex;
        handler.sendMessageDelayed(delayedMsg, 200L);
    }

    /**
     * Plays a pending orientation fade once and refreshes the touch view. A false result from
     * refresh means the bitmap is not ready, so the progress bar and its timeout monitor start.
     * The wake lock is released because touch mode does not keep the screen on.
     */
    private void showSlideTouchModeViewAfterDelay(boolean isDownLoadingFail) {
        this.hideMessageView();
        try {
            boolean isSuccess;
            if (inAnimation != null) {
                photoTouchView.startAnimation(inAnimation);
                inAnimation = null;
            }
            photoTouchView.setVisibility(View.VISIBLE);
            isSuccess = photoTouchView.refresh(isDownLoadingFail);
            if (isSuccess) {
                this.hideProgressBar();
            } else {
                this.showProgressBar();
            }
            Log.d(tag, "refresh isSuccess ==" + isSuccess);
        } catch (Exception e) {
            Log.e(tag, "showSlideTouchModeView", e);
        }
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    private DisplayTextInterface displayTextInterface;

    /**
     * Labels for the info panel, supplied by onFirstInit. initView reads getCreationDate and
     * getPath.
     */
    public static interface DisplayTextInterface {

        public String getCreationDate();

        public String getModifiedDate();

        public String getPath();

    }

    /**
     * Each short overload sets isCreate to false unless given, passes no source message and reads
     * the button state from isShowButtonGroup.
     */
    public synchronized void initMode(int mode, boolean isDownLoadingFail) {
        initMode(false, mode, isDownLoadingFail, isShowButtonGroup.get(), null);
    }

    public synchronized void initMode(int mode, boolean isDownLoadingFail, Message msgParam) {
        initMode(false, mode, isDownLoadingFail, isShowButtonGroup.get(), msgParam);
    }

    public synchronized void initMode(boolean isCreate, int mode, boolean isDownLoadingFail) {
        initMode(isCreate, mode, isDownLoadingFail, isShowButtonGroup.get(), null);
    }

    public synchronized void initMode(int mode, boolean isDownLoadingFail, boolean needShowButtonGroup) {
        initMode(false, mode, isDownLoadingFail, isShowButtonGroup.get(), null);
    }

    /**
     * Asking for AUTO while already in AUTO returns early, so the slideshow is not restarted. In
     * every other case the new mode is stored before any view work, and lockCurrentIndex is
     * stamped at the end. The method is synchronized, so calls from callbacks and the UI thread do
     * not interleave.
     */
    public synchronized void initMode(boolean isCreate, int mode, boolean isDownLoadingFail, boolean needShowButtonGroup, Message msgParam) {
        if (slideMode == SLIDE_MODE_AUTO && mode == SLIDE_MODE_AUTO)
            return;
        slideMode = mode;
        switch (mode) {
            case SLIDE_MODE_AUTO:
                // Keeps the screen on during the slideshow unless the user chose to let it lock.
                if (!autolockScreen && wakeLock != null
                        && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                }

                hideProgressBar();

                hideButtonGroup();
                // showAutoView runs 200 ms later through the handler and is dropped if the index
                // changes before then.
                Message delayedMsg = new Message();
                delayedMsg.arg1 = HANDLER_SHOW_SLIDE_VIEW_MODE_AFTER_DELAY;
                delayedMsg.what = currentIndex;
                handler.sendMessageDelayed(delayedMsg, 200L);
                break;
            case SLIDE_MODE_TOUCH:
                Message msg = new Message();
                // Chooses the refresh variant. isCreate gives the on-create refresh (never
                // failed), a successful download gives SUCCESS, and otherwise FAILURE. The handler
                // then calls showSlideTouchModeView, which posts a second, delayed message.
                if (isCreate) {
                    msg.arg1 = HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS_ON_CREATE;
                } else if (!isDownLoadingFail) {
                    msg.arg1 = HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_SUCCESS;
                } else {
                    msg.arg1 = HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_FAILURE;
                }
                msg.what = currentIndex;
                // Only a FAILURE message carries the error text (obj) and arg2 from the message
                // that triggered it, for showDownloadingInfo.
                if (msgParam != null && msg.arg1 == HANDLER_SHOW_SLIDE_TOUCH_MODE_VIEW_FAILURE) {
                    msg.arg2 = msgParam.arg2;
                    msg.obj = msgParam.obj;
                }
                handler.sendMessage(msg);
                this.showButtonGroup();
                break;
            case SLIDE_MODE_PROGRESS:
                // Progress mode shows the touch view under the spinner with both slideshow views
                // stopped, and lets the screen sleep.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                this.showProgressBar();
                photoAutoView.setVisibility(View.GONE);
                photoAutoManager.setAutoShowStartStop(View.GONE);
                pageCurlView.setVisibility(View.GONE);
                photoPageCurlManager.setAutoShowStartStop(View.GONE);
                photoTouchView.setVisibility(View.VISIBLE);
                break;
        }
        lockCurrentIndex.set(currentIndex);
    }

    @Override
    protected void onUserLeaveHint() {
        try {
            this.initMode(true, SLIDE_MODE_TOUCH, false);
            super.onUserLeaveHint();
        } catch (Exception e) {
            Log.e(tag, "onUserLeaveHint", e);
        }
    }

    @Override
    public void showProgressBar() {
        this.showProgressBar(true);
    }

    /**
     * Disables navigation and cancels the auto-hide timer so the title stays while loading. With
     * needMonitor the two-minute timeout thread starts; without it only lockCurrentIndex is
     * updated.
     */
    public void showProgressBar(boolean needMonitor) {
        isShowProgressBar.set(true);
        photoTouchView.downloadingProgress.set(true);
        toggleNavButtonStatus(false);
        progressBar.setVisibility(View.VISIBLE);
        this.cancelAutoHideTitleMessage();
        if (needMonitor)
            startProgressTimeoutMonitor();
        else
            lockCurrentIndex.set(currentIndex);
    }

    @Override
    public void hideProgressBar() {
        isShowProgressBar.set(false);
        photoTouchView.downloadingProgress.set(false);
        toggleNavButtonStatus(true);
        progressBar.setVisibility(View.GONE);
        progressBar.clearAnimation();
        stopProgressTimeoutMonitor();
    }

    /**
     * The play-slideshow menu item is hidden when there is at most one photo, or when the internet
     * is accessible and the current photo is not cached. For example, size() == 1 always hides it.
     * isEnable is then recomputed, so the favorite button depends only on the info panel being
     * closed and the source not being local.
     */
    private void toggleNavButtonStatus(boolean isEnable) {
        if (isEnable && (this.size() <=1
                || this.isInternetAccessable() && this.getCachedPath(currentIndex) == null)) {
            isEnable = false;
        }
        if (menuPlaySlide != null) menuPlaySlide.setVisible(isEnable);
        isEnable = isShowInfo || isLocal() ? false : true;
        if (btnFavorite != null) {
            btnFavorite.setEnabled(isEnable);
            btnFavorite.setVisibility(isEnable ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void resetStartTime(long time) {
        this.startTime = time;
    }

    private synchronized void startProgressTimeoutMonitor() {
        // Each pass sleeps 200 ms plus 1000 ms, so the elapsed time is checked about every 1.2 s.
        // For example, with startTime at 0 the first check after 120000 ms posts
        // PROGRESS_BAR_TIMEOUT, stamped with currentIndex, and the thread ends.
        Runnable work = new Runnable() {
            @Override
            public void run() {
                try {
                    startTime = System.currentTimeMillis();
                    while (!Thread.currentThread().isInterrupted() && showProgressBar.get()) {
                        try {
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            Thread.sleep(200L);
                            if (Thread.currentThread().isInterrupted() || Thread.currentThread().isInterrupted()) {
                                return;
                            }

                            if (System.currentTimeMillis() - startTime > PROGRESS_BAR_TIMEOUT) {
                                Message msg = new Message();
                                msg.arg1 = HANDLER_PROGRESS_BAR_TIMEOUT;
                                msg.what = currentIndex;
                                handler.sendMessage(msg);
                                Log.d(tag, "==== progress bar timeout, send message to end it.=====");
                                return;
                            }

                            if (!Thread.currentThread().isInterrupted()) {
                                Thread.sleep(1000);
                            }

                        } catch (InterruptedException ie) {
                            Log.d(tag, "startProgressTimeoutMonitor", ie);
                        } catch (Exception e) {
                            Log.w(tag, "startProgressTimeoutMonitor", e);
                            return;
                        }
                    }
                } catch (Exception e) {
                    Log.e(tag, "startProgressTimeoutMonitor", e);
                }
            }
        };
        // A new thread is started only when no live monitor exists. The flag is set before start
        // so the new loop runs at least one pass.
        if (progressBarTask == null || progressBarTask.isInterrupted() || !progressBarTask.isAlive()) {
            showProgressBar.set(true);

            progressBarTask = new Thread(work);
            progressBarTask.setName("AbstractPhotoBrowserActivity-->progress Bar Task Thread");
            progressBarTask.start();
        }
    }

    /**
     * Interrupts and drops the thread. The finally block clears the flag and notifies waiters even
     * if the interrupt throws, which guarantees that the loop condition fails.
     */
    private synchronized void stopProgressTimeoutMonitor() {
        try {
            Log.d(tag, ">> stopProgressTimeoutMonitor >>");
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

    /**
     * Picks the page-curl view when the manager's animation mode is "pageCurl" and the animation
     * view otherwise. It resets the chosen manager's bitmap, starts its auto show and attaches
     * onTouchListener so that a tap leaves the slideshow. The orientation fade plays only on the
     * animation path.
     */
    private void showAutoView() {
        try {
            photoTouchView.setVisibility(View.GONE);
            if ("pageCurl".equals(photoAutoManager.getAnimationMode())) {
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

            this.showInfoLayout();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    @Override
    public void switchButtonGroupState() {
        if (isShowButtonGroup.get()) {
            this.hideButtonGroup();
        } else {
            this.showButtonGroup();
        }
    }

    @Override
    public void showButtonGroup() {
        if(!this.isViewSinglePhoto() && isShowButtonGroup.compareAndSet(false, true)) {
            buttonGroup.setVisibility(View.VISIBLE);
            this.setTitleVisible(true);
            this.showInfoLayout();
            toggleStatusBar(true);

            if(lockCurrentIndex.get() == currentIndex) {
                this.sendHandlerMessage(HANDLER_UPDATE_NAVIGATOR);
            }
            this.toggleNavButtonStatus(true);
            this.sendAutoHideTitleMessage();
        }
    }

    /**
     * Subclasses that show a single photo return true; this turns off the button group and clears
     * MemoryManager in onDestroy.
     */
    public boolean isViewSinglePhoto() {
        return false;
    }

    /**
     * INVISIBLE keeps the group's layout space, so the photo does not jump. The info panel is
     * closed and the status bar hidden together with the title.
     */
    public void hideButtonGroup() {
        if(isShowButtonGroup.compareAndSet(true, false)) {
            buttonGroup.setVisibility(View.INVISIBLE);
            this.setTitleVisible(false);
            this.hideInfoLayout();
            this.toggleStatusBar(false);
        }
    }

    /**
     * Must run after initView, because btnFavorite and infoLayout are looked up there.
     */
    private void initListener() {
        // Used on the slideshow views. ACTION_DOWN clears messages and ACTION_UP returns to touch
        // mode with the button group requested. Returning false lets the view still see the event.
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
                            initMode(true, SLIDE_MODE_TOUCH, false, true, null);
                            break;
                    }
                } catch (Exception e) {
                    Log.e(tag, "onTouch", e);
                }
                return false;
            }
        };

        btnSlideListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFavoriteClick(v);
            }
        };
        btnFavorite.setOnClickListener(btnSlideListener);

        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    toggleInfoLayout();
                } catch (Exception e) {
                    Log.e(tag, "btnInfo On Click", e);
                }
            }
        });
    }

    /**
     * Passes the inverse of the view's selected state, so the selected flag stands for the photo's
     * current liked state.
     */
    public void onFavoriteClick(View view) {
        this.toggleFavoriteImage(view, !view.isSelected());
    }

    /**
     * Enters slideshow mode through initMode; the AUTO branch does not read isCreate.
     */
    protected void playSlideShow() {
        try {
            this.hideMessageView();
            this.showSlideShowToast();
            initMode(true, SLIDE_MODE_AUTO, false);
            WDAnalytics.logEvent("Slideshow");
        } catch (Exception e) {
            Log.e(tag, "playSlideShow", e);
        }
    }

    /**
     * Closing the panel plays the gone animation and re-arms the auto-hide timer. Opening it
     * refreshes the image info and cancels the timer so that the panel stays visible.
     */
    protected void toggleInfoLayout() {
        if (isShowInfo) {
            infoAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_info_gone);
            infoAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
            infoLayout.startAnimation(infoAnimation);
            infoLayout.setVisibility(View.GONE);
            isShowInfo = false;
            this.sendAutoHideTitleMessage();
        } else {
            infoLayout.setAnimation(infoAnimation);
            infoLayout.setVisibility(View.VISIBLE);
            this.updateImageInfo();
            isShowInfo = true;
            this.cancelAutoHideTitleMessage();
        }
        if (btnFavorite != null) {
            // The favorite button follows the panel. Both arms of the conditional give !isLocal(),
            // so the button is shown only when the panel is closed and the source is not local.
            boolean isEnable = (infoLayout.getVisibility()
                    == View.GONE)
                    ? true : false;
            if (isEnable) {
                isEnable = this.size() > 1
                        && (!this.isInternetAccessable() || this.getCachedPath(currentIndex) != null)
                        ? (this.isLocal() ? false : true) : (this.isLocal() ? false : true);
            }
            btnFavorite.setEnabled(isEnable);
            btnFavorite.setVisibility(isEnable ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Re-shows the panel only if the user left it open. hideInfoLayout resets isShowInfo, so once
     * the group has hidden the panel, it stays closed until toggled again.
     */
    private void showInfoLayout() {
        if (isShowInfo) {
            infoLayout.setAnimation(infoAnimation);
            infoLayout.setVisibility(View.VISIBLE);
            this.updateImageInfo();
        }
    }

    /**
     * Clears isShowInfo as well as the view, which is what keeps showInfoLayout from reopening the
     * panel later.
     */
    private void hideInfoLayout() {
        if (isShowInfo) {
            infoAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_info_gone);
            infoAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
            infoLayout.startAnimation(infoAnimation);
            infoLayout.setVisibility(View.GONE);
            isShowInfo = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (slideMode == SLIDE_MODE_AUTO) {
                this.initMode(SLIDE_MODE_TOUCH, false);
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(tag, "onOptionsItemSelected", e);
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            menuPlaySlide = menu.findItem(R.id.single_menu_play);
            if (menuPlaySlide != null) this.toggleNavButtonStatus(true);

            if (!this.isLocal() && PrineTorApplication.getInstance().isChromeCastSupported()) {
                MenuItem castItem = menu.findItem(R.id.menu_chromecast);
                if (mCastDeviceDialog == null) {
                    mCastDeviceDialog = new CastDeviceDialog(this, castItem, false);
                } else {
                    mCastDeviceDialog.setCastMenu(castItem);
                }
            }

            MenuItem shareLinkMenu = menu.findItem(R.id.share_as_link);
            // Sharing as a link is hidden for devices whose technologyVersion is exactly "1.0".
            if (shareLinkMenu != null && isOrionVersionOneDevice()) {
                shareLinkMenu.setVisible(false);
            }

            MenuItem editMenu = menu.findItem(R.id.single_menu_edit);
            if (editMenu != null && (!isAndroidSDKAbove4() || isEditSupport == false)) {
                editMenu.setVisible(false);
            }
            if (!isHighDefinitionSupport()) {
                MenuItem hdMenu = menu.findItem(R.id.single_menu_hd);
                if (hdMenu != null) hdMenu.setVisible(false);
            }
            // Demo devices cannot delete or rename photos.
            if(PrineTorApplication.currentDevice != null) {
                boolean isDemo = PrineTorApplication.currentDevice.isDemo;
                if(isDemo) {
                    MenuItem deleteMenu = menu.findItem(R.id.single_menu_delete);
                    if(deleteMenu != null) deleteMenu.setVisible(false);
                    MenuItem rename = menu.findItem(R.id.single_menu_rename);
                    if(rename != null) rename.setVisible(false);
                }
            }
            if (slideMode == SLIDE_MODE_AUTO) {
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(tag, "onCreateOptionsMenu", e);
            return false;
        }
    }

    /**
     * Guards against a null device and a null type, then compares technologyVersion as a string.
     */
    private boolean isOrionVersionOneDevice() {
        return PrineTorApplication.currentDevice != null && PrineTorApplication.currentDevice.deviceType != null && PrineTorApplication.currentDevice.deviceType.technologyVersion.equals("1.0");
    }

    @Override
    public void onBackPressed() {
        try {
            setNeedCancelNetworkRequests(true);
            super.onBackPressed();
        } catch (Exception e) {
            Log.e(tag, "onBackPressed", e);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (slideMode == SLIDE_MODE_AUTO) {
                if (photoAutoView != null) {
                    photoAutoManager.pause();
                }
                if (pageCurlView != null) {
                    photoPageCurlManager.pause();
                }
            }
        } catch (Exception e) {
            Log.e(tag, "onPause", e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            if (!this.isFinishing()) {
                PrineTorApplication.getInstance().resumeChromecastScan(this);
                autolockScreen = photoAutoManager.getIsLockScreen();
                startTime = System.currentTimeMillis();

                if (slideMode == SLIDE_MODE_AUTO) {
                    if (!autolockScreen && wakeLock != null && !wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                    if (photoAutoView != null) {
                        photoAutoManager.resume();
                    }
                    if (pageCurlView != null) {
                        photoPageCurlManager.resume();
                    }
                } else if (slideMode == SLIDE_MODE_AUTO && photoAutoView != null && pageCurlView != null) {
                    this.initMode(SLIDE_MODE_AUTO, false);
                } else if (!isCreate) {
                    this.initMode(SLIDE_MODE_TOUCH, false);
                }
                // Cleared after the first resume, so only that one resume skips the touch-mode
                // refresh.
                isCreate = false;
            }
        } catch (Exception e) {
            Log.e(tag, "onResume", e);
        }
    }

    /**
     * Refreshes the title each time, but runs updateNavigationStatus only when the index differs
     * from the last one handled.
     */
    public void updateImageNavigator() {
        int index = this.updateTitleBtnStatus();
        if (previousIndex != index) {
            previousIndex = index;
            updateNavigationStatus();
        }
    }

    /**
     * To check whether HD Menu should be enabled and change its state
     */
    protected void checkAndUpdateHDMenu(int index) {
    }

    @Override
    public int updateTitleBtnStatus() {
        int index = this.getCurrentIndex();
        this.refreshTitle(index, getCurrectPhotoName());
        this.checkAndUpdateHDMenu(index);
        this.sendAutoHideTitleMessage();
        return index;
    }

    /**
     * Appends the photo name in brackets. For example, title "Photos" with name "a.jpg" becomes
     * "Photos [a.jpg] ".
     */
    private void refreshTitle(int index, String currectPhotoName) {
        String title = this.getPhotoBrowserTitle();
        title = title + " [" + currectPhotoName + "] ";
        this.setPhotoBrowserTitle(title);
    }

    /**
     * At the first or last photo the group is forced visible. With size() 10, that happens for
     * index 0 and index 9.
     */
    private void updateNavigationStatus() {
        int index = this.getCurrentIndex();
        if (index <= 0 || index >= this.size() - 1) {
            if (!this.isShowButtonGroup.get()) {
                showButtonGroup();
            }
        }
    }

    @Override
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public synchronized void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        StateHelper.getInstance().setStateData("PhotoBrowserActivity.index", new Integer(currentIndex));
        this.updateFavoriteView(currentIndex);
        updateChromecast(currentIndex);
    }

    public synchronized int incrementAndGetCurrentIndex() {
        return this.incrementAndGetCurrentIndex(false);
    }

    @Override
    public synchronized int incrementAndGetCurrentIndex(boolean isRunInUIThread) {
        if (currentIndex < this.size() - 1) {
            this.setCurrentIndex(currentIndex + 1);
            if (isRunInUIThread) {
                this.refreshTitle(currentIndex, getCurrectPhotoName());
            } else {
                this.sendRefreshTitleMessage();
            }
        }
        return currentIndex;
    }

    /**
     * Stamped with the index that was just set, so the handler accepts it unless the index moves
     * again first.
     */
    private void sendRefreshTitleMessage() {
        Message msg = new Message();
        msg.arg1 = HANDLER_REFRESH_TITLE;
        msg.what = currentIndex;
        handler.sendMessage(msg);
    }

    public synchronized int decrementAndGetCurrentIndex() {
        return this.decrementAndGetCurrentIndex(false);
    }

    @Override
    public synchronized int decrementAndGetCurrentIndex(boolean isRunInUIThread) {
        if (currentIndex > 0) {
            this.setCurrentIndex(currentIndex - 1);
            if (isRunInUIThread) {
                this.refreshTitle(currentIndex, getCurrectPhotoName());
            } else {
                this.sendRefreshTitleMessage();
            }
        }
        return currentIndex;
    }

    @Override
    public synchronized int incrementAndLoopCurrentIndex() {
        return this.incrementAndLoopCurrentIndex(false);
    }

    /**
     * Wraps past the end. With size() 5 at index 4, setCurrentIndex first receives 5 and then 0,
     * so its hooks briefly see index size().
     */
    public synchronized int incrementAndLoopCurrentIndex(boolean isRunInUIThread) {
        this.setCurrentIndex(currentIndex + 1);
        if (currentIndex >= this.size()) {
            this.setCurrentIndex(0);
        }
        if (isRunInUIThread) {
            this.refreshTitle(currentIndex, getCurrectPhotoName());
        } else {
            this.sendRefreshTitleMessage();
        }
        return currentIndex;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isResume = false;
        try {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                isResume = super.onKeyDown(keyCode, event);
            } else {
                if (slideMode == SLIDE_MODE_AUTO) {
                    this.initMode(SLIDE_MODE_TOUCH, false);
                } else {
                    isResume = super.onKeyDown(keyCode, event);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "onKeyDown", e);
        }
        return isResume;
    }

    /**
     * Posts an action code stamped with the current index.
     */
    public void sendHandlerMessage(int what) {
        Message msg = new Message();
        msg.arg1 = what;
        msg.what = currentIndex;
        handler.sendMessage(msg);
    }

    /**
     * Outside the slideshow, a finished download of the current photo switches back to touch mode
     * through the handler. This leads to initMode, a SUCCESS message and a delayed refresh.
     */
    public void onCurrentBitmapCached(String imgPath) {
        if (slideMode != AbstractPhotoBrowserActivity.SLIDE_MODE_AUTO) {
            Message msg = new Message();
            msg.arg1 = HANDLER_SWITCH_MODE;
            msg.arg2 = SLIDE_MODE_TOUCH;
            msg.what = currentIndex;
            handler.sendMessage(msg);
        }
    }

    /**
     * The parameter hides the static tag field, which is why the log calls qualify it. In
     * slideshow mode the next available bitmap from getAndLoopPhoto goes to whichever manager is
     * active. Otherwise only the current photo triggers a view switch, and neighbours are just
     * logged.
     */
    public void onCached(String tag) {
        Log.d(AbstractPhotoBrowserActivity.tag, "success download image --> " + tag);
        if (slideMode == AbstractPhotoBrowserActivity.SLIDE_MODE_AUTO) {
            Bitmap bitmap = this.getAndLoopPhoto(currentIndex);
            if ("pageCurl".equals(photoAutoManager.getAnimationMode()))
                photoPageCurlManager.notifyBitmapDownloaded(bitmap);
            else
                photoAutoManager.notifyBitmapDownloaded(bitmap);
        } else {
            if (tag.equals(this.getVirtualPath(currentIndex))) {
                Log.i(AbstractPhotoBrowserActivity.tag, "preDownload on cached " + currentIndex + ">> " + tag);
                onCurrentBitmapCached(tag);
            } else if (tag.equals(this.getVirtualPath(currentIndex + 1))) {
                Log.i(AbstractPhotoBrowserActivity.tag, "preDownload on cached " + (currentIndex + 1) + ">> " + tag);
            } else if (tag.equals(this.getVirtualPath(currentIndex - 1))) {
                Log.i(AbstractPhotoBrowserActivity.tag, "preDownload on cached " + (currentIndex - 1) + ">> " + tag);
            } else
                Log.i(AbstractPhotoBrowserActivity.tag, "preDownload on cached >> " + tag);
        }
    }

    /**
     * In touch mode, only a failure of the current photo shows its message. In slideshow mode a
     * failure of the next photo (wrapping) moves currentIndex onto it. For example, with size() 5
     * and current 4, a failure of index 0 sets currentIndex to 0.
     */
    public synchronized void onFailure(String tag, String msgetmsg) {
        Log.d(AbstractPhotoBrowserActivity.tag, "failed download image --> " + tag + ", error msg: " + msgetmsg);
        if (slideMode != AbstractPhotoBrowserActivity.SLIDE_MODE_AUTO) {
            if (tag.equals(this.getVirtualPath(currentIndex)))
                showMessage(msgetmsg);
        } else {
            int nextAndLoopIndex = currentIndex >= this.size() - 1 ? 0 : currentIndex + 1;
            if (StringUtils.isEquals(this.getVirtualPath(nextAndLoopIndex), tag)) {
                this.setCurrentIndex(nextAndLoopIndex);
            }
        }
    }

    @Override
    public synchronized void preDownloadingFile(int loadIndex, boolean isDirectionNext) {
        if (!this.hasConnectivity()) {
            return;
        }
        if(PrineTorApplication.currentDevice != null &&
                PrineTorApplication.currentDevice.hasMediaStatus()) {
            PREDOWNLOADFILENO = 2;
        } else {
            PREDOWNLOADFILENO = 6;
        }
        for (int i = 1; i < PREDOWNLOADFILENO && loadIndex >= 0 && loadIndex < this.size(); i++) {
            // Going backward, nothing is queued when loadIndex is below 5.
            if (!isDirectionNext && (loadIndex-5) < 0) {
                break;
            }
            try {
                if (isDirectionNext) {
                    if (loadIndex + i < this.size() && !isCached(loadIndex + i))
                        downloadImageTaskManager.addTaskToLast(getItem(loadIndex + i));

                    if (loadIndex - i >= 0 && !isCached(loadIndex - i))
                        downloadImageTaskManager.addTaskToLast(getItem(loadIndex - i));
                } else {
                    if (loadIndex - i >= 0 && !isCached(loadIndex - i))
                        downloadImageTaskManager.addTaskToLast(getItem(loadIndex - i));

                    if (loadIndex + i < this.size() && !isCached(loadIndex + i))
                        downloadImageTaskManager.addTaskToLast(getItem(loadIndex + i));
                }
            } catch (Exception e) {
                // A failure for one pair is logged and the loop goes on with the next distance.
                Log.w(AbstractPhotoBrowserActivity.tag, "preDownloadingFile", e);
            }
        }
    }


    /**
     * Drops every queued download task.
     */
    public void stopDownloadRequest() {
        downloadImageTaskManager.clearTasks();
    }

    @Override
    public void cancelDownloadImageRequests() {
        downloadImageTaskManager.clearTasks();
    }

    public abstract void setNeedCancelNetworkRequests(boolean b);

    public abstract T getItem(int i);

    @Override
    public void addImgDownloadTask(int pIndex) {
        downloadImageTaskManager.addTask(getItem(pIndex));
    }

    /**
     * Default that subclasses may override. While it is true, an uncached current photo hides the
     * play-slideshow item.
     */
    public boolean isInternetAccessable() {
        return true;
    }

    @Override
    public void showMessage(String errorMsg) {
        Message msg = new Message();
        msg.arg1 = HANDLER_LAST_DOWNLOADING_FAILDE;
        msg.obj = errorMsg;
        msg.what = currentIndex;
        handler.sendMessage(msg);
    }

    @Override
    public Bitmap getAndLoopPhoto(int index) {
        Bitmap retBitmap = null;
        if(downloadImageTaskManager != null) downloadImageTaskManager.clearTasks();
        int nextIndex = index;
        for (int i = 0; i < this.size(); i++) {
            if(currentIndex >= this.size()) {
                nextIndex = 0;
            }
            retBitmap = getBitmap(nextIndex);
            if(retBitmap != null) {
                if (nextIndex != index) this.setCurrentIndex(nextIndex);
                break;
            }
            T item = this.getItem(nextIndex);
            String imagePath = this.getCachedPath(nextIndex);
            if (item == null || (imagePath != null
                    && new File(imagePath).exists())
                    || !NetworkDetect.isNetworkOk(this)) {
                this.setCurrentIndex(nextIndex);
                nextIndex = nextIndex + 1 >= this.size() ? 0 : nextIndex + 1;
            } else {
                if (downloadImageTaskManager != null) {
                    downloadImageTaskManager.addTask(item);
                    this.preDownloadingFile(nextIndex, true);
                }
                break;
            }
        }

        // Records the photo the walk stopped at as recently viewed.
        this.addRecentInfo(nextIndex);

        return retBitmap;
    }

    @Override
    public Bitmap currentPhoto() {
        Bitmap bitmap = this.getBitmap(this.currentIndex);
        if (bitmap == null) {
            bitmap = getDefaultBitmap();
        }
        return bitmap;
    }

    @Override
    public abstract Bitmap getDefaultBitmap();

    @Override
    public int getSlideshowDuration() {
        return photoAutoManager.getSlideshowDuration();
    }

    @Override
    public void sendSlideModeProgress() {
        Message msg = new Message();
        msg.arg1 = HANDLER_SWITCH_MODE;
        msg.arg2 = SLIDE_MODE_PROGRESS;
        msg.what = currentIndex;
        handler.sendMessage(msg);
    }

    @Override
    public boolean isShowButtonGroup() {
        return isShowButtonGroup.get();
    }

    @Override
    public void updateButtonGroup() {
        if(lockCurrentIndex.get() == currentIndex) {
            Message msg = new Message();
            msg.arg1 = HANDLER_UPDATE_NAVIGATOR;
            msg.what = currentIndex;
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean isCached(int index) {
        return this.getCachedPath(index) != null;
    }

    /**
     * Any pending hide is cancelled first, so at most one is queued. The timer is armed again only
     * when the group is shown, the info panel is closed and no progress monitor runs.
     */
    private void sendAutoHideTitleMessage() {

        try {
            this.cancelAutoHideTitleMessage();
            if (isShowButtonGroup.get() && !isShowInfo && !showProgressBar.get()) {
                handler.postDelayed(autoHideTitleRunnable, AUTO_HIDE_TITLE_INTERVAL);
            }
        } catch (Exception e) {
            Log.w(tag, e.getMessage());
        }
    }

    private void cancelAutoHideTitleMessage() {
        try {
            handler.removeCallbacks(autoHideTitleRunnable);
        } catch (Exception e) {
            Log.w(tag, e.getMessage());
        }
    }

    /**
     * Hides the title and the button group after the auto-hide interval.
     */
    private Runnable autoHideTitleRunnable = new Runnable() {
        @Override
        public void run() {
            hideButtonGroup();
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            this.sendAutoHideTitleMessage();
        } else {
            this.cancelAutoHideTitleMessage();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean getSlideshowShuffleMode() {
        return photoAutoManager.getSlideshowShuffleMode();
    }

    @Override
    public void OnDeviceChange() {
    }

    @Override
    public void onApplicationConnected() {
        try {
            if (slideMode == SLIDE_MODE_TOUCH) {
                updateChromecast(currentIndex);
            } else {
                return;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onApplicationConnectionFailed() {
        // do nothing

    }

    @Override
    public void onApplicationDisConnected() {
        // do nothing
    }
}
