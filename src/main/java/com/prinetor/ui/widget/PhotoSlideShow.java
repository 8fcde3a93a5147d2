/*
 * Shows a folder's thumbnails as a cross-fading slide show inside an image switcher, moving on
 * every five seconds. setPhotoFile binds the view to a folder, a list position and a parent path.
 * When the folder has no image path list yet, the view goes on a shared delay queue whose process
 * step calls loadChildren about 800 ms later to build the list and queue downloads. next picks the
 * thumbnail at the current index, falling back to one already shown or to a default image when its
 * cache file is absent. It then posts a delayed message that calls next again while the list
 * position and the app's current parent path still match.
 */
package com.prinetor.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.core.miocrawlerdb.filesystem.SlideShowThbnailPageRecordForOrion;
import com.selrovik.common.utils.AutoProcesser;
import com.selrovik.common.utils.BitmapUtil;
import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.helper.MemoryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PhotoSlideShow extends ImageSwitcher implements Delayed, ViewSwitcher.ViewFactory {
    private static final String tag = "PhotoSlideShow";
    /**
     * Read from the application's resources when the class initializes; makeSlideShowThbnailCache
     * passes it to the thumbnail page record as the folder name.
     */
    public static String THIS_FOLDER_NAME = PrineTorApplication.getInstance().getResources().getString(R.string.Pictures_In);
    /**
     * Passed to the shared queue processor as its capacity.
     */
    private static final int MAX_PROCESSING_CAPACITY = 10;
    /**
     * Milliseconds a folder without image paths waits before loadChildren runs; setPhotoFile adds
     * it to the current time to set lazyUpadteTime.
     */
    private static final long LAZY_DELAY = 800;
    /**
     * Shows the current image again at once; onCacheStatusChanged sends it when a real thumbnail
     * may now replace the placeholder.
     */
    private static final int WHAT_SHOW_FIRST_IMAGE = -1;
    /**
     * The timed advance that next schedules five seconds ahead, carrying listIndex in arg1.
     */
    private static final int WHAT_SHOW_NEXT_IMAGE = 0;
    /**
     * Length in milliseconds of both the fade-in and the fade-out set by initAnimation.
     */
    private static final long DURATION = 1200L;

    /**
     * One queue shared by every instance. Each view is its own Delayed element keyed on
     * lazyUpadteTime, so the DelayQueue releases a view only once its delay has run out, and
     * process then calls loadChildren for it.
     */
    private static final AutoProcesser<PhotoSlideShow> lazyLoadingQueue = new AutoProcesser<PhotoSlideShow>(
            new DelayQueue<PhotoSlideShow>(), MAX_PROCESSING_CAPACITY) {
        @Override
        protected void process(PhotoSlideShow photo) {
            photo.loadChildren();
        }

    };


    private Bitmap bitmap;
    /**
     * Position of this view in its list. It is stamped into timed messages and download tasks, so
     * a tick sent before the view was rebound to another position no longer matches and is
     * dropped.
     */
    public AtomicInteger listIndex = new AtomicInteger();
    /**
     * Next position in slideShowImagePaths to show; next takes it modulo the list length, and
     * setPhotoFile resets it to 0 when the folder changes.
     */
    public final AtomicInteger index = new AtomicInteger(0);
    private PhotoFile slideShowPhoto;
    /**
     * Bitmaps already handed to setBitmap; recycleBitmap keeps at most two of them alive.
     */
    private final Queue<Bitmap> queueForRecycle = new LinkedList<Bitmap>();
    private Context context;
    /**
     * Absolute time in milliseconds at which this view becomes due on lazyLoadingQueue; getDelay
     * and compareTo both read it.
     */
    private long lazyUpadteTime;
    /**
     * True while the placeholder is showing. It decides whether next draws at all, whether the
     * timer keeps running, and whether onCacheStatusChanged restarts the show.
     */
    private boolean useDefaultBitmap;
    private AtomicBoolean isInitAnimation = new AtomicBoolean(false);
    private int viewType = -1;
    /**
     * Filled by next when a thumbnail opens and read round-robin while the wanted one is still
     * downloading; avaiLocationList_currentIndex is its cursor and wraps to 0. setPhotoFile clears
     * both on a folder change.
     */
    private ArrayList<Integer> avaiLocationList = new ArrayList<Integer>();
    private int avaiLocationList_currentIndex = 0;
    /**
     * Parent path this view was bound with; checkContinue compares it with the application's
     * current one so the timer stops once the user has moved elsewhere.
     */
    private String parentPath;

    @SuppressLint("HandlerLeak")
    private Handler setBitmapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case WHAT_SHOW_FIRST_IMAGE:
                        next(true);
                        break;
                    case WHAT_SHOW_NEXT_IMAGE:
                        // arg1 holds listIndex at send time; a mismatch means the view now serves
                        // another position, so this tick is dropped and its chain ends.
                        if (msg.arg1 == listIndex.get()) {
                            // Ends the chain when the app's current parent path differs from the
                            // one this view was bound with.
                            if (!checkContinue()) {
                                break;
                            }
                            next(false);
                        }
                        break;
                }
            } catch (Exception e) {
                Log.e(tag, "lazyLoadingHandler", e);
            }
        }
    };

    private boolean checkContinue() {
        return parentPath.equals(PrineTorApplication.getInstance().getCurrentParentPath());
    }

    public PhotoSlideShow(Context context) {
        super(context);
        this.context = context;
        setFactory(this);
    }

    public PhotoSlideShow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setFactory(this);
    }

    private void initAnimation() {
        // compareAndSet loads the animations only on a false-to-true switch, so repeated next
        // calls don't reload them until removeAnimation resets the flag.
        if (isInitAnimation.compareAndSet(false, true)) {
            Animation animation = AnimationUtils.loadAnimation(getContext(),
                    android.R.anim.fade_in);
            animation.setDuration(DURATION);
            setInAnimation(animation);
            animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            animation.setDuration(DURATION);
            setOutAnimation(animation);
        }
    }

    private void removeAnimation() {
        if (isInitAnimation.compareAndSet(true, false)) {
            setInAnimation(null);
            setOutAnimation(null);
        }
    }

    /**
     * Builds the folder's image path list only when it is still null and a device is current. It
     * stores each record's virtual path and queues each record for download at the end of the
     * queue. An empty result leaves the list null, which next treats like an empty list and shows
     * the default image.
     */
    private void loadChildren() {
        PhotoFile folder = getPhotoFile();
        if (folder.slideShowImagePaths == null) {
                Device currentDevice = PrineTorApplication.currentDevice;
                if (currentDevice != null) {
                    List<PhotoFile> photoList = makeSlideShowThbnailCache(false, currentDevice, folder);
                    MemoryManager.getInstance().add(photoList);
                    if (photoList.size() > 0) {
                        folder.slideShowImagePaths = new String[photoList.size()];
                        for (int i = 0; i < photoList.size(); i++) {
                            folder.slideShowImagePaths[i] = photoList.get(i).getVirtualPath();
                            PrineTorApplication.downloadImageTaskManager.addTaskToLast(photoList.get(i));
                        }
                    }
                }
        }
    }

    /**
     * Entry point for the handler's messages, so the prefetch of the following thumbnail stays
     * enabled.
     */
    public void next(boolean first) {
        next(first, false);
    }

    /**
     * first marks the opening image: its download goes to the front of the queue, it never fades,
     * and the placeholder is drawn. updateView, passed true by setPhotoFile, suppresses the
     * prefetch of the following thumbnail.
     */
    public void next(boolean first, boolean updateView) {
        try {
            if (PrineTorApplication.currentDevice == null) {
                return;
            }
            PhotoFile folder = getPhotoFile();
            if (folder == null) {
                Log.d(tag, "! folder == null !");
                return;
            } else {
                int bitmapIndex;
                String[] fileCaches;
                fileCaches = folder.slideShowImagePaths;
                // No paths: the placeholder is set and no timer is scheduled, since the timer code
                // sits in the other branch.
                if (fileCaches == null || fileCaches.length == 0) {
                    this.bitmap = getDefaultBitmap();
                    useDefaultBitmap = true;
                    removeAnimation();
                } else {
                    int length = fileCaches.length;
                    // Example: with index 7 and 5 paths, i is 2.
                    int i = this.index.get() % length;
                    bitmapIndex = i;
                    String targetCachePath = fileCaches[i];
                    String orionFileCachePath = PrineTorApplication.cacheDirManager.getImageCacheFilePath(
                            PrineTorApplication.currentDevice, targetCachePath, "tn96s1");
                    // An empty cache path is skipped by recursing with the next index; with 3
                    // paths and index 1 it tries 2, then 0 after the modulo.
                    if (TextUtils.isEmpty(orionFileCachePath.trim())) {
                        this.index.incrementAndGet();
                        next(first, updateView);
                        return;
                    }
                    File file = new File(orionFileCachePath);
                    // The wanted thumbnail is not cached yet, so a download of it is requested
                    // under the tn96s1 transcode, tagged with this view's position, but only when
                    // a download manager exists and the device is online.
                    if (!file.exists()) {
                        // A clone of the folder is retargeted at this thumbnail's path, with no
                        // cache path.
                        PhotoFile cacheFolder = folder.clone(false);
                        cacheFolder.setTranscode("tn96s1");
                        cacheFolder.setCachePath(null);
                        cacheFolder.setVirtualPath(targetCachePath);
                        cacheFolder.viewId = listIndex.get();
                        if (PrineTorApplication.downloadImageTaskManager != null) {
                            if (PrineTorApplication.isOnline(PrineTorApplication.currentDevice)) {
                                if (first) {
                                    PrineTorApplication.downloadImageTaskManager.addTask(cacheFolder);
                                } else {
                                    PrineTorApplication.downloadImageTaskManager
                                            .addTaskToLast(cacheFolder);
                                }
                            }
                        }
                        //avaiLocationList holds indexes into fileCaches whose cache files could be opened
                        if (avaiLocationList.size() > 0) {
                            //get real cach FileCaches index
                            int findIndex = avaiLocationList.get(avaiLocationList_currentIndex);
                            // Shows a thumbnail that opened before in place of the missing one.
                            targetCachePath = fileCaches[findIndex];
                            orionFileCachePath = PrineTorApplication.cacheDirManager.getImageCacheFilePath(
                                    PrineTorApplication.currentDevice, targetCachePath, "tn96s1");
                            if (TextUtils.isEmpty(orionFileCachePath.trim())) {
                                // Both throws go to the outer catch, which logs and skips the rest
                                // of this run: the index is not advanced, no timer is set and
                                // nothing is drawn.
                                throw new Exception(orionFileCachePath + " is invalid.");
                            }
                            File availableFile = new File(orionFileCachePath);
                            if (!availableFile.exists()) {
                                throw new Exception(orionFileCachePath + " is missing now.");
                            }
                            this.bitmap = BitmapUtil.openBitmap(availableFile);
                            if (this.bitmap != null) {
                                this.useDefaultBitmap = false;
                                removeAnimation();
                            }

                            //init next avaliable cache path's index
                            avaiLocationList_currentIndex++;
                            // Wraps the cursor, so with 3 available entries it cycles 0, 1, 2, 0.
                            if (avaiLocationList_currentIndex >= avaiLocationList.size()) {
                                avaiLocationList_currentIndex = 0;
                            }
                        } else {
                            // Nothing has opened yet, so bitmapIndex 0 makes the next index 1 %
                            // length; for example, with index 3 of 4 missing, the next try is
                            // index 1.
                            bitmapIndex = 0;
                            this.bitmap = getDefaultBitmap();
                            useDefaultBitmap = true;
                            removeAnimation();
                        }
                    } else {
                        this.bitmap = BitmapUtil.openBitmap(file);
                        // An undecodable file is deleted so it can be fetched again; return skips
                        // the index advance, the timer and drawing.
                        if (this.bitmap == null) {
                            Log.d(tag, "can't open bitmap from " + targetCachePath);
                            // broken bitmap, delete it!
                            file.delete();
                            this.bitmap = getDefaultBitmap();
                            return;
                        }
                        useDefaultBitmap = false;

                        //animate only on auto-switch with more than one image
                        if (!first && fileCaches.length > 1)
                            initAnimation();
                        else
                            removeAnimation();
                        // Records this index for the fallback above; contains keeps each index in
                        // the list only once.
                        if (!avaiLocationList.contains(bitmapIndex))
                            avaiLocationList.add(bitmapIndex);
                    }

                    // Example: showing index 4 of 5 paths sets the next index to 0.
                    int incrementIndex = (bitmapIndex + 1) % length;
                    index.set(incrementIndex);

                    // file is still the wanted thumbnail even when a fallback was shown, so the
                    // following thumbnail is prefetched only while the wanted one is absent, and
                    // never on setPhotoFile's call.
                    if (!updateView && !file.exists() && PrineTorApplication.downloadImageTaskManager != null) {
                        PhotoFile newFolder = folder.clone(false);
                        newFolder.setVirtualPath(fileCaches[incrementIndex]);
                        newFolder.setTranscode("tn96s1");
                        newFolder.setCachePath(null);
                        newFolder.viewId = listIndex.get();
                        PrineTorApplication.downloadImageTaskManager
                                .addTaskToLast(newFolder);
                    }
                    //delay 5s to next view
                    if ((useDefaultBitmap && fileCaches.length > 0) || (!useDefaultBitmap && fileCaches.length > 1)) {
                        // The list is never empty here, so a tick is scheduled whenever the
                        // placeholder shows or a real image has siblings; a single real image gets
                        // no timer.
                        Message msg = new Message();
                        msg.what = WHAT_SHOW_NEXT_IMAGE;
                        msg.arg1 = listIndex.get();
                        // Drops any pending tick so repeated next calls keep at most one timer per
                        // view.
                        this.setBitmapHandler.removeMessages(WHAT_SHOW_NEXT_IMAGE);
                        this.setBitmapHandler.sendMessageDelayed(msg, 5000);
                    }
                }

                //the default image is only shown on the first call
                if (first || !useDefaultBitmap)
                    setBitmap(this.bitmap);
            }
        } catch (Exception e) {
            Log.e(tag, "show next image", e);
        }
    }

    /**
     * Decodes the placeholder resource. On OutOfMemoryError it asks for a GC and retries with
     * inSampleSize one larger, so the tries use 1, 2, 3 and so on.
     */
    public Bitmap getDefaultBitmap() {

        int id;
        if (this.isDeviceOffline()) {
            id = R.drawable.thumb_default;
        } else {
            id = R.drawable.thumb_default;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        int scale = 1;
        while (true) {
            try {
                options.inDither = false;
                options.inJustDecodeBounds = false;
                // Post-increment makes the first decode use sample size 1.
                options.inSampleSize = scale++;
                return BitmapFactoryInstrumentation.decodeStream(PrineTorApplication.getInstance().getResources()
                        .openRawResource(id), null, options);
            } catch (OutOfMemoryError err) {
                Log.w(tag, "getDefaultBitmap OOM error >> " + err.getMessage(), err);
                System.gc();
            }
        }
    }

    private boolean isDeviceOffline() {
        return !PrineTorApplication.deviceManager.getDeviceWanLanState(PrineTorApplication.currentDevice).isOnLine();
    }

    /**
     * Synchronized to pair with the synchronized write of slideShowPhoto in setPhotoFile.
     */
    public synchronized PhotoFile getPhotoFile() {
        return slideShowPhoto;
    }

    /**
     * set entity's PhotoFile if different,reload children
     *
     * @param newPhotoFile
     */
    public void setPhotoFile(PhotoFile newPhotoFile, int position, View contentView, int viewType, String path) {
        // Position and path are updated even when the photo is null or unchanged, so pending ticks
        // for the old position are dropped and checkContinue uses the new path.
        listIndex.set(position);
        this.parentPath = path;
        if (newPhotoFile != null) {
            this.viewType = viewType;
            Log.d(tag, "setPhotoFile --> " + newPhotoFile.getVirtualPath());
            PhotoFile folder = getPhotoFile();
            // For an equal folder nothing is reset or redrawn; otherwise the view leaves the lazy
            // queue first so the old folder's load can't run for it.
            if (!newPhotoFile.equals(folder)) {
                lazyLoadingQueue.remove(this);
                this.index.set(0);
                avaiLocationList.clear();
                avaiLocationList_currentIndex = 0;
                this.bitmap = null;
                useDefaultBitmap = false;
                synchronized (this) {
                    this.slideShowPhoto = newPhotoFile;
                }
                if (newPhotoFile.slideShowImagePaths != null) {
                    loadChildren();
                } else if (newPhotoFile.slideShowImagePaths == null) {
                    synchronized (this) {
                        // The due time is set before add so the DelayQueue orders the view by it;
                        // example: added at time T, it becomes due at T + 800.
                        this.lazyUpadteTime = LAZY_DELAY + System.currentTimeMillis();
                        lazyLoadingQueue.add(this);
                    }
                }
                removeAnimation();
                // Draws at once: the placeholder while the path list is still null, else the first
                // cached thumbnail.
                next(true, true);
            }
        }
    }

    /**
     * Factory for the switcher's two child views; each fills the switcher and center-crops its
     * image.
     */
    public View makeView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new ImageSwitcher.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    /**
     * Called after each new bitmap is set. With a third entry queued, the oldest is recycled,
     * which neither of the switcher's two children still shows.
     */
    private void recycleBitmap(Bitmap bitmap) {
        synchronized (queueForRecycle) {
            queueForRecycle.add(bitmap);
            // keep only the two most recent bitmaps alive
            while (queueForRecycle.size() > 2) {
                Bitmap bitmap1 = queueForRecycle.remove();
                if (bitmap1 != null && !bitmap1.isRecycled()) {
                    bitmap1.recycle();
                }
            }
        }
    }

    public void setBitmap(Bitmap bitmap) {
        BitmapDrawable bd = new BitmapDrawable(bitmap);
        // setImageDrawable on the switcher moves to its other child and runs any in and out
        // animations set by initAnimation.
        setImageDrawable(bd);
        recycleBitmap(bitmap);
    }

    /**
     * Remaining milliseconds until lazyUpadteTime; zero or negative once due, which lets the
     * DelayQueue release the view.
     */
    public long getDelay(TimeUnit unit) {
        long delay = lazyUpadteTime - System.currentTimeMillis();
        return unit.convert(delay, TimeUnit.MILLISECONDS);
    }

    public int compareTo(Delayed delayed) {
        // Returns this view's own remaining milliseconds cast to int; positive while not yet due.
        return (int) (lazyUpadteTime - System.currentTimeMillis());
    }

    /**
     * Only acts while the placeholder shows and the path list exists. Removing pending first-image
     * messages before sending makes a burst of cache events cause a single redraw.
     */
    public void onCacheStatusChanged(PhotoFile newFolder) {
        Device currentDevice = PrineTorApplication.currentDevice;
        if (currentDevice != null) {
            String[] fileCaches = getPhotoFile().slideShowImagePaths;
            if (this.useDefaultBitmap && fileCaches != null) {
                this.bitmap = null;
                this.setBitmapHandler.removeMessages(WHAT_SHOW_FIRST_IMAGE);
                this.setBitmapHandler.sendEmptyMessage(WHAT_SHOW_FIRST_IMAGE);
            }
        }
    }

    /**
     * Builds the thumbnail page record for the folder from the current database, the folder name,
     * the big transcode and the search filter helper, and returns it as the list of thumbnails.
     */
    public List<PhotoFile> makeSlideShowThbnailCache(boolean clearFolder, Device device, PhotoFile folder) {
        List<PhotoFile> folders = new SlideShowThbnailPageRecordForOrion(device, folder,
                PrineTorApplication.miocrawlerDBManager.currentDB, THIS_FOLDER_NAME, PrineTorApplication.displayMetricsAdapter.getBigTranscode(), false, PrineTorApplication.searchFilterHelper);
        return folders;
    }
}
