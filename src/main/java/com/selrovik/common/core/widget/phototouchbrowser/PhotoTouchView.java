/*
 * Shows a full-screen photo browser that keeps the current image and its two neighbours as
 * bitmaps, lays them out side by side with a gap, and lets the user drag, pinch-zoom, double-tap
 * and fling between them. Touch events go to a ScaleGestureDetector and a GestureDetector. A drag,
 * zoom or fling ends in continueMove, which locks input and starts an animation. onDraw then runs
 * one doStep per frame until automoveFinish moves the data source's index and reloads the
 * neighbours. Image data, downloads, progress, messages and the button bar come from the five
 * nested callback interfaces, assigned to the public fields before refresh is called. Download and
 * progress events come back through sendUpdateViewMessage and a Handler keyed by the current
 * index.
 */
package com.selrovik.common.core.widget.phototouchbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StopWatch;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * <p>
 * <li>Below limits define the scroll sensitivity.</li><br>
 * <li>{@link #SINGLE_IMAGE_MOVE_GAP_PADDING}   //The next/previous image move padding gap when images continue fling move.</li><br>
 * <li>{@link #TOUCH_SLIDE_SENSITIVITY}         //Threshold for triggering image move continue fling action.</li><br>
 * <li>{@link #TOUCH_AUTO_MOVE_SPEED}           //Continue(from toucing) move speed, increasing speed will make the sensitivity higher.</li><br>
 * <li>{@link #AUTO_MOVE_BOUNDARY_OF_SCREEN}    //Continue next/previous move action trigger thershold.</li><br>
 */
public class PhotoTouchView extends View implements ScaleGestureDetector.OnScaleGestureListener {

    private static final String tag = "PhotoTouchView";

    /**
     * For image status(scroll status)
     */
    enum Mode {
        /**
         * Only AnimatedScrolling has Auto set, and onDrawInScrolling keeps calling postInvalidate
         * while it is set, so each frame runs another doStep; FinishScrolling draws once more and
         * then hands over to automoveFinish.
         */
        NoScrolling(false), FinishScrolling(false), AnimatedScrolling(true);

        final boolean Auto;

        Mode(boolean auto) {
            Auto = auto;
        }
    }

    /**
     * the next/previous image move padding gap when images continue fling.
     */
    final static int SINGLE_IMAGE_MOVE_GAP_PADDING = 20;


    /**
     * Threshold for triggering image move continue fling action.
     * that defines the fling move threshold.
     * Lower/Higher will make this movement easier/harder.
     */
    public static final float TOUCH_SLIDE_SENSITIVITY = 0.03f;

    /**
     * Continue(from touching screen) move speed, increasing speed will make the sensitiveness higher.
     */
    public static final int TOUCH_AUTO_MOVE_SPEED = 120;

    /**
     * Fraction of the screen width a dragged image must pass before doStep turns a MOVE_CONTINUE
     * into a page change: on a 1080-pixel screen the right edge of the current slot must fall
     * below 756 for next, or its left edge rise above 324 for previous.
     */
    public static final float AUTO_MOVE_BOUNDARY_OF_SCREEN = 0.3f;

    /**
     * Gesture states held in mode: onScroll sets TOUCH_DRAG, onScaleBegin TOUCH_ZOOM,
     * onSingleTapUp TOUCH_SINGLE_TAP and onFling TOUCH_FLING; onTouchEvent only starts a settle
     * animation on release in the drag and zoom states.
     */
    private static final int TOUCH_NONE = 0;

    private static final int TOUCH_ZOOM = 1;

    private static final int TOUCH_DRAG = 2;

    private static final int TOUCH_SINGLE_TAP = 3;

    private static final int TOUCH_FLING = 4;
    /**
     * Values carried in Message.arg1 by sendUpdateViewMessage and dispatched by
     * nextPreviousNavigationHandler; the two END values are handled the same way.
     */
    public static final int HANDLE_START_PROGRESS = 6;
    public static final int HANDLE_END_PROGRESS_TO_PREVIOUS = 7;
    public static final int HANDLE_END_PROGRESS_TO_NEXT = 8;
    public static final int HANDLE_CONTINUE_NEXT_FROM_BUTTON = 9; //touch click
    public static final int HANDLE_CONTINUE_PREVIOUS_FROM_BUTTON = 10;
    /**
     * Values for motionDirection and continueMove: MOVE_NEXT and MOVE_PREVIOUS force a page
     * change, while MOVE_CONTINUE lets doStep decide from how far the image was dragged.
     */
    public static final int MOVE_NEXT = 0;
    public static final int MOVE_PREVIOUS = 1;
    public static final int MOVE_CONTINUE = 2;
    /**
     * Held from a successful continueMove until automoveFinish or refresh releases it; while held,
     * onTouchEvent drops every event and onScroll does nothing, so only one animation runs at a
     * time.
     */
    public final AtomicBoolean autoMoveLock = new AtomicBoolean(false);
    /**
     * Released when an animation or a load ends; onSingleTapUp only toggles the button group when
     * it can take this lock.
     */
    public final AtomicBoolean clickMoveLock = new AtomicBoolean(false);
    /**
     * While true, onScroll ignores drags; inside this class it is only cleared, in init.
     */
    public final AtomicBoolean downloadingProgress = new AtomicBoolean(false);
    /**
     * Callbacks assigned by the owner; photoDtatSourceInterface is used without null checks in
     * most paths, so it must be set before refresh, a move animation or any handler message.
     */
    public PhotoDownloadInterface photoDownloadInterface = null;
    public PhotoDtatSourceInterface photoDtatSourceInterface = null;
    public PhotoBrowserButtonGroupInterface photoBrowserButtonGroupInterface = null;
    public PhotoLoadProgressInterface photoLoadProgressInterface = null;
    public PhotoMessageInterface photoMessageInterface = null;
    /**
     * Pinch limits relative to the screen size, checked in onScale; a new size is refused only
     * when both sides are beyond the same limit.
     */
    private static final double MIN_ZOOM_SCALE = 0.5;
    private static final double MAX_ZOOM_SCALE = 5.5;
    public Context context;
    /**
     * The three bitmaps come from photoDtatSourceInterface; each drawable is rebuilt from its
     * bitmap by resetCurrentDrawable and onScroll, and is skipped when the bitmap is null or
     * recycled.
     */
    private Bitmap previousBitmap;
    private Bitmap currentBitmap;
    private Bitmap nextBitmap;
    private BitmapDrawable previousDrawable = null;
    private BitmapDrawable currentDrawable = null;
    private BitmapDrawable nextDrawable = null;

    /**
     * Rect(reference) for previous image.
     */
    private Rect previousRect = null;

    /**
     * Rect(reference) for current image.
     */
    private Rect currentRect = null;

    /**
     * Rect(reference) for next image.
     */
    private Rect nextRect = null;

    /**
     * display size
     */
    public int screenWidth;

    /**
     * display size
     */
    public int screenHeight;
    /**
     * Distance(default IS 0 for automatical computiong by system) from bitmap left border to screen left border.
     * <br>[Input Updated config. when refresh():onDraw()then onDrawDrawable()]
     * {@link #setDefaultPosition()}
     */
    private int imageLeft;
    /**
     * Distance(default IS 0 for automatical computiong by system) from bitmap top border to screen top border.
     * <br>[Input Updated config. when refresh():onDraw()then onDrawDrawable()]
     * {@link #setDefaultPosition()}
     */
    private int imageTop;
    /**
     * Click or Drag button move status flag.
     */
    private int motionDirection;
    /**
     * Status bar height cached by continueMove for the whole animation; rects are stored shifted
     * up by it, and doStep and automoveFinish add it back when comparing or saving positions.
     */
    private int offsetY = 0;
    /**
     * Horizontal and vertical margins that would centre the current rect on the screen, computed
     * by continueMove and used by doStep to find centred and off-screen targets; zero when the
     * image is larger than the screen.
     */
    private int currentRectWidthOffset;
    private int currentRectHeightOffset;
    /**
     * Recording the current image original width.
     * <br>[Input Updated config. when refresh():onDraw()then onDrawDrawable()]
     */
    private int imageWidthOrg = -1;
    /**
     * Recording the current image original height.
     * <br>[Input Updated config. when refresh():onDraw()then onDrawDrawable()]
     */
    private int imageHeightOrg = -1;
    /**
     * It's using for saving the image size when image zoom action happenning.
     */
    private int widthZoomSave = -1;
    /**
     * Last accepted pinch size, also set by onDoubleTap; onScaleEnd copies it into imageWidthOrg
     * and imageHeightOrg, and it stays -1 until one of them writes it.
     */
    private int heightZoomSave = -1;
    /**
     * Monitoring the image UI drawing time.
     */
    private StopWatch stopWatchImageUI = null;
    /**
     * Index of the last refresh that found the image bitmap already available.
     */
    private AtomicInteger refreshIndex = new AtomicInteger();
    /**
     * Created on the first initScreen call and reused each time the display size is read.
     */
    private DisplayMetrics metrics;
    private WindowManager manager;
    /**
     * Current gesture state, one of the TOUCH_* values.
     */
    private int mode;
    /**
     * For image status
     */
    private Mode myMode = Mode.NoScrolling;
    /**
     * Image position captured by onScaleBegin; onScale scales every new position from it so the
     * pinch focus stays under the fingers.
     */
    private int xOrgZoom;
    private int yOrgZoom;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    /**
     * Runs messages from sendUpdateViewMessage on the thread whose Looper it was created with. A
     * message whose what no longer equals the current index is dropped, so a progress or
     * navigation event posted for one image does nothing once the user has moved to another.
     */
    private Handler nextPreviousNavigationHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (msg.what == photoDtatSourceInterface.getCurrentIndex()) {
                    switch (msg.arg1) {
                        case HANDLE_START_PROGRESS:
                            if (photoLoadProgressInterface != null)
                                photoLoadProgressInterface.showProgressBar();
                            break;
                        case HANDLE_END_PROGRESS_TO_PREVIOUS:
                        case HANDLE_END_PROGRESS_TO_NEXT:
                            // resetCurrentDrawable re-lays out the bitmaps already held in the
                            // fields, fitted to the screen; it does not fetch a new bitmap from
                            // the data source. Releasing clickMoveLock afterwards lets taps toggle
                            // the button group again.
                            imageWidthOrg = -1;
                            imageHeightOrg = -1;
                            if (photoLoadProgressInterface != null) {
                                photoLoadProgressInterface.hideProgressBar();
                            }
                            resetCurrentDrawable();
                            clickMoveLock.set(false);
                            break;
                        case HANDLE_CONTINUE_NEXT_FROM_BUTTON:
                            // Button presses run the same animation as a fling; continueMove
                            // ignores them while an animation holds autoMoveLock.
                            continueMove(MOVE_NEXT);
                            break;
                        case HANDLE_CONTINUE_PREVIOUS_FROM_BUTTON:
                            continueMove(MOVE_PREVIOUS);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                Log.e(tag, "onSizeChanged", ex);
            }
        }
    };

    /**
     * All three constructors store the context and build the gesture detectors; an exception from
     * init is logged rather than thrown.
     */
    public PhotoTouchView(Context context) {
        super(context);
        try {
            this.context = context;
            init();
        } catch (Exception ex) {
            Log.e(tag, "PhotoTouchView", ex);
        }
    }

    public PhotoTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            this.context = context;
            init();
        } catch (Exception ex) {
            Log.e(tag, "PhotoTouchView", ex);
        }
    }

    public PhotoTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            this.context = context;
            init();
        } catch (Exception ex) {
            Log.e(tag, "PhotoTouchView", ex);
        }
    }

    /**
     * Advances the running animation by one frame: picks horizontal and vertical targets, moves
     * toward them by at most getMoveValue's per-frame limit, and sets FinishScrolling once both
     * axes have arrived. Positions are measured on the far edge of the current image's screen-wide
     * slot (right plus margin plus gap, or bottom plus margin), so each target says where that
     * slot should end.
     */
    private void doStep() {

        try {
            boolean isFinishX = false;
            boolean isFinishY = false;
            // The speed rate is always 1 here, so each frame moves at most 180 pixels on a screen
            // at least 600 wide and 90 otherwise.
            int aTimes = 1;
            int aMoveX = 0;
            int aMoveY = 0;
            int discX = 0;
            int discY = 0;
            int startPosX = 0;
            int targetPosX = 0;
            int startPosY = 0;
            int targetPosY = 0;
            // With no current bitmap the neighbour in the chosen direction is slid until it is
            // centred; if that neighbour is missing too, the horizontal axis finishes at once.
            if (currentBitmap == null) {
                if (motionDirection == MOVE_NEXT) {
                    if (nextBitmap == null)
                        isFinishX = true; // No Next Image
                    else {
                        startPosX = nextRect.left;
                        // Example: screen 1080, next image 800 wide starting at left 1100: target
                        // 140, distance -960, so the frames move 180 each until the last one
                        // covers the remaining 60.
                        int nextRectWidthOffset = (screenWidth - (nextRect.right - nextRect.left)) >> 1;
                        targetPosX = nextRectWidthOffset;
                        discX = targetPosX - startPosX;
                        aMoveX = getMoveValue(discX, aTimes);
                        if (aMoveX == discX)
                            isFinishX = true;
                    }
                } else if (motionDirection == MOVE_PREVIOUS) {
                    if (previousBitmap == null)
                        isFinishX = true; // No Previous Image
                    else {
                        // For the previous image the right edge is tracked, and its centred
                        // position is screenWidth minus its margin.
                        startPosX = previousRect.right;
                        int lastRectWidthOffset = (screenWidth - (previousRect.right - previousRect.left)) >> 1;
                        targetPosX = screenWidth - lastRectWidthOffset;
                        discX = targetPosX - startPosX;
                        aMoveX = getMoveValue(discX, aTimes);
                        if (aMoveX == discX)
                            isFinishX = true;
                    }
                }
            } else {
                // An image overhanging both sides of the screen stays wherever the user dragged it
                // horizontally.
                if (currentRect.right > screenWidth && currentRect.left < 0)
                    isFinishX = true;
                else {
                    startPosX = currentRect.right + currentRectWidthOffset + SINGLE_IMAGE_MOVE_GAP_PADDING;
                    // Next is chosen when a later image exists and either the direction is already
                    // MOVE_NEXT or the slot was dragged left past 70% of the width. Overwriting
                    // motionDirection keeps later frames on this branch even after the edge has
                    // moved back past the threshold.
                    if (photoDtatSourceInterface.getCurrentIndex() + 1 <= photoDtatSourceInterface.size() - 1
                            && (motionDirection == MOVE_NEXT || (currentBitmap != null && currentRect.right + currentRectWidthOffset < screenWidth * (1 - AUTO_MOVE_BOUNDARY_OF_SCREEN)))) {
                        // Target 0 slides the whole slot off the left edge, which brings the next
                        // image, laid out one gap further right, to its centred place.
                        targetPosX = 0;
                        motionDirection = MOVE_NEXT;
                    } else if (photoDtatSourceInterface.getCurrentIndex() - 1 >= 0
                            && (motionDirection == MOVE_PREVIOUS || (currentBitmap != null && currentRect.left - currentRectWidthOffset > screenWidth * AUTO_MOVE_BOUNDARY_OF_SCREEN))) {
                        // This puts the current image's left edge at screenWidth plus gap plus
                        // margin, fully off the right side, mirroring how the previous image was
                        // laid out to its left.
                        targetPosX = screenWidth + SINGLE_IMAGE_MOVE_GAP_PADDING + currentRectWidthOffset + imageWidthOrg
                                + currentRectWidthOffset + SINGLE_IMAGE_MOVE_GAP_PADDING;
                        motionDirection = MOVE_PREVIOUS;
                    } else if (currentRect.left - currentRectWidthOffset >= 0) {
                        targetPosX = currentRectWidthOffset + imageWidthOrg + currentRectWidthOffset
                                + SINGLE_IMAGE_MOVE_GAP_PADDING;
                    } else {
                        // Dragged left but not far enough: the far edge returns to
                        // screenWidth+gap, so the right edge ends at screenWidth minus the margin,
                        // centred when the image fits.
                        targetPosX = screenWidth + SINGLE_IMAGE_MOVE_GAP_PADDING;
                    }
                    discX = targetPosX - startPosX;
                    aMoveX = getMoveValue(discX, aTimes);

                    Log.i(tag, "move distance :" + aMoveX + ", discX:" + discX);
                    if (aMoveX == discX) {
                        isFinishX = true;
                    }
                }
            }

            // Vertically only an image that crosses exactly one screen edge is moved; one that
            // covers the full height or lies inside it stays put. The comparisons subtract offsetY
            // because rects are stored shifted up by the status bar height.
            if (currentBitmap == null) {
                isFinishY = true;
            } else if (currentRect.bottom >= screenHeight - offsetY && currentRect.top <= -offsetY) {
                isFinishY = true;
            } else if (currentRect.bottom < screenHeight - offsetY && currentRect.top > -offsetY) {
                isFinishY = true;
            } else {
                startPosY = currentRect.bottom + currentRectHeightOffset;
                // Top still below the upper edge: move until the image is centred, with its bottom
                // at margin+height-offsetY; otherwise pull the bottom down to screenHeight minus
                // the margin.
                if (currentRect.top - currentRectHeightOffset >= -offsetY)// start to next image
                    targetPosY = currentRectHeightOffset + imageHeightOrg + currentRectHeightOffset - offsetY;
                else
                    targetPosY = screenHeight;
                discY = targetPosY - startPosY;
                aMoveY = getMoveValue(discY, aTimes);
                if (aMoveY == discY)
                    isFinishY = true;
            }

            if (currentBitmap != null && currentRect != null && currentRect != null) {
                currentRect.offset(aMoveX, aMoveY);
                currentDrawable.setBounds(currentRect);
            }
            // Neighbours follow only horizontally; their vertical position stays centred from
            // refreshDrawable.
            if (nextBitmap != null && nextRect != null && nextDrawable != null) {
                nextRect.offset(aMoveX, 0);
                nextDrawable.setBounds(nextRect);
            }
            if (previousBitmap != null && previousRect != null && previousDrawable != null) {
                previousRect.offset(aMoveX, 0);
                previousDrawable.setBounds(previousRect);
            }

            // Both axes must be done; the next onDraw then sees FinishScrolling and calls
            // automoveFinish.
            if (isFinishX && isFinishY) {
                myMode = Mode.FinishScrolling;
                postInvalidate();
            }
        } catch (Exception ex) {
            Log.e(tag, "PhotoTouchView", ex);
        }
    }

    /**
     * Finish the Auto image move by Screen Touching action.
     * <li>For next/previous image - the current index is moved to the new image;
     * <li>the new image is laid out again;
     * <li>And caching down previous and next images to memory.
     */
    private void automoveFinish() {

        // Called from onDrawInScrolling after the final frame is drawn. The final rect position is
        // copied back to imageLeft and imageTop, with offsetY added back, so later drags continue
        // from where the animation stopped.
        try {
            //Image move Screen Moving finish.
            if (currentBitmap != null && currentRect != null && currentRect != null) {
                imageLeft = currentRect.left;
                imageTop = currentRect.top + offsetY;
            }

            // Only a page change touches downloads and the index; a MOVE_CONTINUE settle leaves
            // them alone. Pending download requests are cancelled and the message view hidden
            // before the index moves.
            if (motionDirection == MOVE_NEXT || motionDirection == MOVE_PREVIOUS) {
                if (photoDownloadInterface != null)
                    photoDownloadInterface.cancelDownloadImageRequests();
                if (photoMessageInterface != null) {
                    photoMessageInterface.hideMessageView();
                }
                if (photoLoadProgressInterface != null)
                    photoLoadProgressInterface.resetStartTime(System.currentTimeMillis());

                //New default image status.
                if (motionDirection == MOVE_NEXT)
                    photoDtatSourceInterface.incrementAndGetCurrentIndex(true);
                else if (motionDirection == MOVE_PREVIOUS) {
                    photoDtatSourceInterface.decrementAndGetCurrentIndex(true);
                }
                if (photoBrowserButtonGroupInterface != null)
                    photoBrowserButtonGroupInterface.updateTitleBtnStatus();
            }

            //AnimatedScrolling preloading processor
            preloading();

            // Both locks are released last, so touch input and taps come back only after
            // preloading has reloaded the bitmaps for the new index.
            autoMoveLock.set(false);
            clickMoveLock.set(false);
            myMode = Mode.NoScrolling;
        } catch (Exception ex) {
            Log.e(tag, "PhotoTouchView", ex);
        }
    }

    /**
     * Clamps a remaining distance to the per-frame speed while keeping its sign; the result equals
     * discX only when the target is reached this frame, which is how doStep detects arrival.
     * Example with limit 180: 50 gives 50, -500 gives -180.
     */
    private int getMoveValue(int discX, int rate) {
        int aMoveX = 0;
        int upLimit = getMoveSpeed(rate);
        if (Math.abs(discX) <= upLimit) {
            aMoveX = discX;
        } else if (discX > 0) {
            aMoveX = upLimit;
        } else if (discX < 0) {
            aMoveX = -upLimit;
        }
        return aMoveX;
    }

    /**
     * Getting auto move speed by screen width,
     * multiplied by 1.5 to the power of rate.
     * TOUCH_AUTO_MOVE_SPEED default IS 120
     */
    private int getMoveSpeed(int rate) {
        // Screens under 600 pixels wide use half the base speed; rate 1 gives 120*1.5=180 or
        // 60*1.5=90 pixels per frame.
        int baseSpeed = 0;
        if (screenWidth >= 600)
            baseSpeed = TOUCH_AUTO_MOVE_SPEED;
        else
            baseSpeed = TOUCH_AUTO_MOVE_SPEED / 2;
        int speed = (int) (baseSpeed * Math.pow(1.5, rate));
        return speed;
    }

    /**
     * Searching and caching images have already downloaded.
     */
    private void preloading() {
        // Only a page change reloads bitmaps: it asks the downloader to prefetch in the direction
        // of travel, then loads the new current bitmap and both neighbours. Nothing is reloaded
        // when photoDownloadInterface is null.
        boolean isResetBitmap = false;
        if (motionDirection == MOVE_NEXT) {
            isResetBitmap = true;
            doPreDonwloading(true);
        } else if (motionDirection == MOVE_PREVIOUS) {
            isResetBitmap = true;
            doPreDonwloading(false);
        }

        if (isResetBitmap && photoDownloadInterface != null) {
            imageWidthOrg = -1;
            imageHeightOrg = -1;
            currentBitmap = photoDtatSourceInterface.getBitmap(photoDtatSourceInterface.getCurrentIndex());
            // A missing bitmap shows the default bitmap; when connected, a download is queued and
            // the progress bar shown, otherwise the no-connection message is shown.
            if (currentBitmap == null) {
                //The starting task is to download a single image, but when the connection is unsuccessful, put a default image.
                if (photoDownloadInterface.hasConnectivity()) {
                    if (photoLoadProgressInterface != null)
                        photoLoadProgressInterface.showProgressBar();
                    photoDownloadInterface.addImgDownloadTask(photoDtatSourceInterface.getCurrentIndex());
                } else {
                    photoMessageInterface.showMessage(new OrionException(900)
                            .getDescription());
                }
                currentBitmap = photoDtatSourceInterface.getDefaultBitmap();
            } else if (photoLoadProgressInterface != null)
                photoLoadProgressInterface.hideProgressBar();

            /* Reload the previous and next images around the new index. */
            initPreviousNextBitmap(motionDirection);
        }
        // After a pinch the settle ends without a redraw and only the gesture state is cleared.
        // Otherwise, at the first or last index and outside a drag, the layout is recomputed from
        // the stored size before the full-screen redraw.
        if (mode == TOUCH_ZOOM) {
            mode = TOUCH_NONE;
        }
        else {
            if ((photoDtatSourceInterface.getCurrentIndex() <= 0 || photoDtatSourceInterface.getCurrentIndex() >= photoDtatSourceInterface
                    .size() - 1) && mode != TOUCH_DRAG) {
                refreshDrawable(0, 0, imageWidthOrg, imageHeightOrg, false, false);
            }
            postInvalidate(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Makes the view clickable and focusable in touch mode, clears the three locks and creates
     * both detectors; the view itself is the scale listener and MyOnGestureListener handles
     * single-finger gestures.
     */
    private void init() {
        setClickable(true);
        setLongClickable(true);
        setFocusableInTouchMode(true);
        downloadingProgress.set(false);
        autoMoveLock.set(false);
        clickMoveLock.set(false);

        mGestureDetector = new GestureDetector(context, new MyOnGestureListener(), null);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * Init screen height and width
     */
    private void initScreen() {
        // Screen size comes from the default display, not the view's own size, with the bottom bar
        // height subtracted when the button group interface is set; every layout and clip uses
        // these values.
        try {
            if (metrics == null) {
                metrics = new DisplayMetrics();
                manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
            manager.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels - (photoBrowserButtonGroupInterface != null
                    ? photoBrowserButtonGroupInterface.getBottomSatusBarHeight() : 0);
        } catch (Exception ex) {
            Log.e(tag, "initScreen", ex);
        }
    }

    /**
     * For When size is changed
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The w and h arguments are not read; the display size is read again and the images are
        // fitted to it.
        try {
            super.onSizeChanged(w, h, oldw, oldh);
            initScreen();
            resetCurrentDrawable();
        } catch (Exception ex) {
            Log.e(tag, "onSizeChanged", ex);
        }
    }

    /**
     * True for both AnimatedScrolling and FinishScrolling, so the frame after the last step still
     * goes through onDrawInScrolling.
     */
    private boolean inProgress() {
        return myMode != Mode.NoScrolling;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            if (inProgress())
                onDrawInScrolling(canvas);
            else
                onDrawDrawable(canvas);
        } catch (Exception ex) {
            Log.e(tag, "onDraw", ex);
        }
    }

    private void onDrawInScrolling(Canvas canvas) {
        // The FinishScrolling frame is drawn before automoveFinish swaps the bitmaps, so the final
        // position is shown once; automoveFinish redraws only through preloading.
        if (!inProgress() || myMode == Mode.FinishScrolling) {
            onDrawDrawable(canvas);
            automoveFinish();
        } else {
            // Each animated frame applies one step, draws, then requests the next frame, so speed
            // is per frame, not per unit of time.
            doStep();
            onDrawDrawable(canvas);
            if (myMode.Auto) {
                // auto animation here ...
                postInvalidate();
            }
        }
    }

    private void onDrawDrawable(Canvas canvas) {
        // Clipped to the computed screen size and cleared to black; the current image is drawn
        // first, then the neighbours, which are normally off screen. Recycled bitmaps are skipped
        // because drawing one throws.
        canvas.clipRect(0, 0, screenWidth, screenHeight);
        canvas.drawColor(Color.BLACK);

        if (currentBitmap != null && currentDrawable != null && currentDrawable.getBitmap() != null
                && !currentDrawable.getBitmap().isRecycled()) {
            currentDrawable.draw(canvas);
        }

        if (previousBitmap != null && previousDrawable != null && previousDrawable.getBitmap() != null
                && !previousDrawable.getBitmap().isRecycled()) {
            previousDrawable.draw(canvas);
        }

        if (nextBitmap != null && nextDrawable != null && nextDrawable.getBitmap() != null
                && !nextDrawable.getBitmap().isRecycled()) {
            nextDrawable.draw(canvas);
        }
    }

    /**
     * Set default image position at device screen center.
     * <br>use screen size and current bitmap width/height to calculate the position location.
     */
    private void setDefaultPosition() {
        // Centres the raw bitmap size: screen 1080 and bitmap 800 wide give left (1080-800)>>1 =
        // 140. refreshDrawable's fit branch recomputes this position from the fitted size.
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            imageLeft = (screenWidth - currentBitmap.getWidth()) >> 1;
            imageTop = (screenHeight - currentBitmap.getHeight()) >> 1;
        }
    }

    /**
     * For preloading function
     */
    private void doPreDonwloading(boolean isNext) {
        // Does nothing when no downloader is set.
        if (photoDownloadInterface != null)
            photoDownloadInterface.preDownloadingFile(photoDtatSourceInterface.getCurrentIndex(), isNext);
    }

    //finished drag action by GestureDetector.SimpleOnGestureListener
    //OR NEXT/PREVIOUS Button
    private synchronized void continueMove(int aMotionMode) {
        // Synchronized and guarded by autoMoveLock, so a call made while an animation runs is
        // ignored until automoveFinish or refresh clears the lock.
        if (autoMoveLock.compareAndSet(false, true)) {
            // set motionDirection
            motionDirection = aMotionMode;
            // set AnimatedScrolling
            myMode = Mode.AnimatedScrolling;

            // offsetY and the centring margins are fixed here for the whole animation; doStep
            // reads them on every frame.
            if (photoBrowserButtonGroupInterface != null && photoBrowserButtonGroupInterface.isShowButtonGroup())
                offsetY = photoBrowserButtonGroupInterface.getStatusBarHeight();
            else
                offsetY = 0;

            // Example: screen 1080 and current rect 800 wide give a margin of 140 on each side; a
            // rect wider than the screen gets 0.
            if (currentRect != null && currentRect.right - currentRect.left <= screenWidth)
                currentRectWidthOffset = (screenWidth - (currentRect.right - currentRect.left)) >> 1;
            else
                currentRectWidthOffset = 0;
            // The vertical margin is measured against the screen height plus offsetY, matching the
            // status-bar shift applied to every rect.
            if (currentRect != null && currentRect.bottom - currentRect.top <= screenHeight + offsetY)
                currentRectHeightOffset = (screenHeight + offsetY - (currentRect.bottom - currentRect.top)) >> 1;
            else
                currentRectHeightOffset = 0;

            // limit next move
            if ((motionDirection != MOVE_NEXT || photoDtatSourceInterface.getCurrentIndex() <= photoDtatSourceInterface
                    .size() - 1)
                    && (motionDirection != MOVE_PREVIOUS || photoDtatSourceInterface.getCurrentIndex() >= 0)) {
                // isMove with zero distance keeps the current horizontal position (unless the
                // stored size is unset or smaller than the screen both ways, which refits) and
                // rebuilds the neighbour rects beside it before the first frame.
                refreshDrawable(0, 0, imageWidthOrg, imageHeightOrg, true, false);//rebuild nextIndex and PreIndex
                postInvalidate();
            }
        }
    }

    //prepare 3 bitmap for move animation
    private boolean initPreviousNextBitmap(int direction) {
        // Neighbours outside 0..size-1 become null, so the first and last images have only one
        // neighbour; the index is recorded with addRecentInfo before the layout is rebuilt.
        int currentPos = photoDtatSourceInterface.getCurrentIndex();
        if (currentPos - 1 >= 0)
            previousBitmap = photoDtatSourceInterface.getBitmap(currentPos - 1);
        else
            previousBitmap = null;
        if (currentPos + 1 <= photoDtatSourceInterface.size() - 1)
            nextBitmap = photoDtatSourceInterface.getBitmap(currentPos + 1);
        else
            nextBitmap = null;

        photoDtatSourceInterface.addRecentInfo(photoDtatSourceInterface.getCurrentIndex());
        return resetCurrentDrawable();
    }

    //recreate 3 bitmap to Drawables
    private boolean resetCurrentDrawable() {
        // Setting the size to -1 makes refreshDrawable take its fit-to-screen branch. New
        // drawables are made only for live bitmaps; a drawable whose bitmap is null or recycled
        // keeps its old object, and onDrawDrawable skips it through its bitmap checks.
        imageWidthOrg = -1;
        imageHeightOrg = -1;
		/* reset to default center position */
        setDefaultPosition();

        if (currentBitmap != null && !currentBitmap.isRecycled())
            currentDrawable = new BitmapDrawable(currentBitmap);
        if (previousBitmap != null && !previousBitmap.isRecycled())
            previousDrawable = new BitmapDrawable(previousBitmap);
        if (nextBitmap != null && !nextBitmap.isRecycled())
            nextDrawable = new BitmapDrawable(nextBitmap);

        return refreshDrawable(0, 0, imageWidthOrg, imageHeightOrg, false, false);
    }

    /**
     * Lays out the current, previous and next images for the screen.
     *
     * @param moveX  horizontal finger scroll distance
     * @param moveY  vertical finger scroll distance
     * @param width  current image width, -1 to fit the bitmap to the screen
     * @param height current image height
     * @param isMove whether the current image is being moved
     * @param isZoom whether the current image is being zoomed
     * @return always true
     */
    private boolean refreshDrawable(int moveX, int moveY, int width, int height, boolean isMove, boolean isZoom) {
        // Without a current bitmap the neighbours are placed as if the current slot filled the
        // screen: left 0, right screenWidth, no margin.
        int curRectLeft = 0;
        int curRectRight = screenWidth;
        int curWidthOffset = 0;

        // This local offsetY is read fresh from the button group and hides the field set by
        // continueMove; every rect is shifted up by it.
        int offsetY = 0;
        if (photoBrowserButtonGroupInterface != null && photoBrowserButtonGroupInterface.isShowButtonGroup())
            offsetY = photoBrowserButtonGroupInterface.getStatusBarHeight();
        Log.i(tag, "offsetY:" + offsetY);
        //common current Rect
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            int w = 0;
            int h = 0;
            // Fit branch, used when no size is stored or, outside zoom, when the stored size is
            // smaller than the screen both ways. The bitmap is scaled by the smaller screen ratio
            // when it overflows either side, or when it is smaller both ways and its density
            // differs from defaultImageDensity. Example: screen 1080x1920, bitmap 2160x1440:
            // ratios 0.5 and 1.33 give 1080x720 at left 0, top 600.
            if (width == -1 || (!isZoom && width < screenWidth && height < screenHeight)) {
                w = currentBitmap.getWidth();
                h = currentBitmap.getHeight();
                if ((w > screenWidth || h > screenHeight)// over width
                        || ((w < screenWidth && h < screenHeight) && (currentBitmap.getDensity() != (PhotoDtatSourceInterface.defaultImageDensity)))) {
                    float xrate = (screenWidth + 0.0f) / w;
                    float yrate = (screenHeight + 0.0f) / h;
                    float rate = Math.min(xrate, yrate);
                    w = Math.round(w * rate);
                    h = Math.round(h * rate);
                }
                imageWidthOrg = w;
                imageHeightOrg = h;
                imageLeft = (screenWidth - w) / 2;
                imageTop = (screenHeight - h) / 2;
                currentRect = new Rect(imageLeft, imageTop - offsetY, imageLeft + w, imageTop + h - offsetY);
                curWidthOffset = (screenWidth - w) / 2;
            } else {
                // Sized branch: with neither flag the image is centred; a move shifts imageLeft by
                // the scroll distance and imageTop only when the image is taller than the screen,
                // recentring it vertically otherwise; a zoom keeps the position onScale already
                // set.
                if (!isMove && !isZoom)
                    imageLeft = (screenWidth - width) >> 1;
                else if (isMove) {
                    // shift horizontally by the scroll distance
                    imageLeft -= moveX;
                }
                if (!isMove && !isZoom)
                    imageTop = (screenHeight - height) >> 1;
                else if (isMove) {
                    if (height <= screenHeight)
                        imageTop = (screenHeight - height) >> 1;
                    else
                        imageTop -= moveY;
                }
                currentRect = new Rect(imageLeft, imageTop - offsetY, imageLeft + width, imageTop + height - offsetY);
                curWidthOffset = (screenWidth - width) / 2;
            }
            currentDrawable.setBounds(currentRect);
            curRectLeft = currentRect.left;
            curRectRight = currentRect.right;
        }

        //common PreIndex
        if (previousBitmap != null && !previousBitmap.isRecycled()) {
            int w = previousBitmap.getWidth();
            int h = previousBitmap.getHeight();
            if ((w > screenWidth || h > screenHeight)// over width
                    || ((w < screenWidth && h < screenHeight) && (previousBitmap.getDensity() != (PhotoDtatSourceInterface.defaultImageDensity)))) {
                float xrate = (screenWidth + 0.0f) / w;
                float yrate = (screenHeight + 0.0f) / h;
                float rate = Math.min(xrate, yrate);
                w = Math.round(w * rate);
                h = Math.round(h * rate);
            }
            // The previous image sits in a screen-wide slot ending one gap left of the current
            // slot. In zoom the margin becomes the current rect's left edge; a negative margin is
            // clamped to 0. Example: screen 1080, current 800 wide at left 140, previous 1080
            // wide: left = -1080+140-140-20+0 = -1100, right -20.
            if (isZoom)
                curWidthOffset = curRectLeft;
            if (curWidthOffset < 0)
                curWidthOffset = 0;
            int startX_last = (-screenWidth + curRectLeft - curWidthOffset - SINGLE_IMAGE_MOVE_GAP_PADDING)
                    + ((screenWidth - w) / 2);
            int startY_last = (screenHeight - h) / 2;
            previousRect = new Rect(startX_last, startY_last - offsetY, startX_last + w, startY_last + h - offsetY);
            if (previousDrawable != null)
                previousDrawable.setBounds(previousRect);
        }

        //common nextIndex
        if (nextBitmap != null && !nextBitmap.isRecycled()) {
            int w = nextBitmap.getWidth();
            int h = nextBitmap.getHeight();
            if ((w > screenWidth || h > screenHeight)// over width
                    || ((w < screenWidth && h < screenHeight) && (nextBitmap.getDensity() != (PhotoDtatSourceInterface.defaultImageDensity)))) {
                float xrate = (screenWidth + 0.0f) / w;
                float yrate = (screenHeight + 0.0f) / h;
                float rate = Math.min(xrate, yrate);
                w = Math.round(w * rate);
                h = Math.round(h * rate);
            }
            // Mirror of the previous slot, starting one gap right of the current right edge plus
            // margin; with the example above, left = 940+140+20+0 = 1100. In zoom the margin is
            // the space right of the current rect.
            if (isZoom)
                curWidthOffset = screenWidth - curRectRight;
            if (curWidthOffset < 0)
                curWidthOffset = 0;
            int startX_next = (curRectRight + curWidthOffset + SINGLE_IMAGE_MOVE_GAP_PADDING)
                    + ((screenWidth - w) / 2);
            int startY_next = (screenHeight - h) / 2;
            nextRect = new Rect(startX_next, startY_next - offsetY, startX_next + w, startY_next + h - offsetY);
            nextDrawable.setBounds(nextRect);
        }

        // Callers return this value as their own result.
        return true;
    }

    /**
     * Free 3 bitmap memory.
     */
    private void clearBitmap() {
        // Recycles all three bitmaps, then requests a garbage collection; the fields still point
        // to the recycled bitmaps, which the isRecycled checks elsewhere skip.
        recycle(currentBitmap);
        recycle(previousBitmap);
        recycle(nextBitmap);
        System.gc();
    }

    private void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // isInEditMode is true in the layout editor preview, where bitmaps are left
            // unrecycled.
            if (!isInEditMode())
                bitmap.recycle();
        }
    }

    /**
     * Start browsing new images and freshing UI.
     *
     * @param isDownloadingFail if the target downloading image has completed, this param will be FALSE by default.
     *                          If the downloading has failed, this param need to be set to TRUE to notify the engine to get the default image instead of keeping waiting
     */
    public boolean refresh(boolean isDownloadingFail) {
        // Entry point after the index changes or a download ends: releases both locks, cancels
        // pending downloads, picks a bitmap, reads the screen size again, loads the neighbours,
        // redraws and prefetches forward. Returns true when a bitmap from the source or the
        // failure default is shown, false when a download was queued or the default is shown for a
        // missing image.
        Log.d(tag, "refresh ...." + photoDtatSourceInterface.getCurrentIndex() + "......." + isDownloadingFail);
        boolean isCached = false;
        // Timing is measured only when StopWatch.appStopWatch equals "true"; the stopwatch is
        // ended and dropped once the redraw is posted.
        if ("true".equals(StopWatch.appStopWatch)) {
            stopWatchImageUI = new StopWatch("SingleImageUI_Touch");
            stopWatchImageUI.begin();
        }

        if (photoBrowserButtonGroupInterface != null) {//init or reset TitleBar based on current status
            photoBrowserButtonGroupInterface.updateButtonGroup();
        }
        if (photoDownloadInterface != null) {
            photoDownloadInterface.cancelDownloadImageRequests();
        }
        autoMoveLock.set(false);
        clickMoveLock.set(false);

        if (isDownloadingFail) {
            currentBitmap = photoDtatSourceInterface.getDefaultBitmap();
            isCached = true;
        } else {
            currentBitmap = photoDtatSourceInterface.getBitmap(photoDtatSourceInterface.getCurrentIndex());
            if (currentBitmap == null) {
                if (photoDownloadInterface != null) {
                    // A download is queued only when connected and the downloader does not report
                    // the index as cached; currentBitmap then stays null until the default is set
                    // below. Otherwise the default bitmap is used, with the no-connection message
                    // only when offline.
                    if (photoDownloadInterface.hasConnectivity()
                            && !photoDownloadInterface.isCached(photoDtatSourceInterface.getCurrentIndex())) {
                        photoDownloadInterface.addImgDownloadTask(photoDtatSourceInterface.getCurrentIndex());
                    } else {
                        currentBitmap = photoDtatSourceInterface.getDefaultBitmap();
                        if (!photoDownloadInterface.hasConnectivity()) {
                            photoMessageInterface.showMessage(new OrionException(900)
                                    .getDescription());
                        }
                    }
                } else {
                    currentBitmap = photoDtatSourceInterface.getDefaultBitmap();
                }
            } else {
                // Records the last index whose bitmap was already available.
                refreshIndex.set(photoDtatSourceInterface.getCurrentIndex());
                isCached = true;
            }
        }

        // A null bitmap here means a download was queued; sendSlideModeProgress is notified and
        // the default bitmap is shown until the image arrives.
        if (currentBitmap == null) {//if image is null , need to stop progress bar.
            if (photoLoadProgressInterface != null) {
                photoLoadProgressInterface.sendSlideModeProgress();
            }
            currentBitmap = photoDtatSourceInterface.getDefaultBitmap();
        }
        // The display size is read before the neighbours are loaded so refreshDrawable fits
        // against the current display.
        initScreen();
        initPreviousNextBitmap(MOVE_NEXT);
        postInvalidate(0, 0, screenWidth, screenHeight);
        if (stopWatchImageUI != null) {
            stopWatchImageUI.end(photoDtatSourceInterface.getCurrentIndex());
            stopWatchImageUI = null;
        }
        if (photoDownloadInterface != null)
            photoDownloadInterface.preDownloadingFile(photoDtatSourceInterface.getCurrentIndex(), true);

        return isCached;
    }

    /**
     * Sending message to Handler for UI updating.
     *
     * @param arg the HANDLE_* action to perform for the current image
     */
    public void sendUpdateViewMessage(int arg) {
        // Tags the message with the current index so nextPreviousNavigationHandler drops it if the
        // index has changed before delivery; the handler runs the work on its own looper thread.
        Log.i(tag, String.format("sendUpdateViewMessage() >> [%d][currectIndex=%d]", arg, photoDtatSourceInterface
                .getCurrentIndex()));
        Message msg = new Message();
        msg.arg1 = arg;
        msg.what = photoDtatSourceInterface.getCurrentIndex();
        nextPreviousNavigationHandler.sendMessage(msg);
    }

    private void updateImageTopBySwitchStatusBar() {
        // Rebuilds the current rect from imageLeft, imageTop and the stored size, moved up by the
        // status bar height when the button group is shown, and redraws; does nothing without a
        // live current bitmap.
        int reviseY = 0;
        if (currentBitmap == null || currentBitmap.isRecycled())
            return;

        if (photoBrowserButtonGroupInterface != null && photoBrowserButtonGroupInterface.isShowButtonGroup())
            reviseY = -photoBrowserButtonGroupInterface.getStatusBarHeight();

        currentRect = new Rect(imageLeft, imageTop + reviseY, imageLeft + imageWidthOrg, imageTop + imageHeightOrg
                + reviseY);
        currentDrawable.setBounds(currentRect);
        postInvalidate(0, 0, screenWidth, screenHeight);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        try {
            // Because this returns false, the detector keeps its scale factor relative to
            // onScaleBegin, so w and h are the whole gesture's scale of the size stored at the
            // start. Example on a 1080x1920 screen: a size under 540x960, or over 5940x10560, is
            // refused and the last accepted frame stays.
            float scale = detector.getScaleFactor();
            int w = (int) (imageWidthOrg * scale);
            int h = (int) (imageHeightOrg * scale);
            //skip when both sides fall below MIN_ZOOM_SCALE or exceed MAX_ZOOM_SCALE of the screen size
            if ((w < screenWidth * MIN_ZOOM_SCALE && h < screenHeight * MIN_ZOOM_SCALE)
                    || (w > screenWidth * MAX_ZOOM_SCALE && h > screenHeight * MAX_ZOOM_SCALE)) ;
            else {
                // Scales the start position around the focus point so that point stays fixed:
                // focus 540, start left 140, scale 2 gives 540 + (140-540)*2 = -260.
                imageLeft = (int) (detector.getFocusX() + (xOrgZoom - detector.getFocusX()) * scale);
                imageTop = (int) (detector.getFocusY() + (yOrgZoom - detector.getFocusY()) * scale);
                refreshDrawable(0, 0, w, h, false, true);
                widthZoomSave = w;
                heightZoomSave = h;
                postInvalidate(0, 0, screenWidth, screenHeight);
            }
        } catch (Exception ex) {
            Log.w(tag, "onScale", ex);
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        try {
            // Captures the position the whole pinch scales from and sets zoom mode, which keeps
            // MyOnGestureListener from seeing the pinch's events.
            xOrgZoom = imageLeft;
            yOrgZoom = imageTop;
            mode = TOUCH_ZOOM;
        } catch (Exception ex) {
            Log.w(tag, "onScaleBegin", ex);
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        try {
            // RESIZE
            imageWidthOrg = widthZoomSave;
            imageHeightOrg = heightZoomSave;

            // INNER OF BOUND
            if (imageWidthOrg < screenWidth && imageHeightOrg < screenHeight) {
                Log.d(tag, "ZOOM END -- INNER OF BOUND");
                refreshDrawable(0, 0, imageWidthOrg, imageHeightOrg, true, false);
                postInvalidate(0, 0, screenWidth, screenHeight);
            }
        } catch (Exception ex) {
            Log.w(tag, "onScaleEnd", ex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        try {
            // Input is ignored while an animation holds autoMoveLock; returning false reports the
            // event as unhandled.
            if (autoMoveLock.get()) {
                return false;
            }
            // The scale detector sees every event; the gesture detector is skipped during a pinch
            // so a two-finger move is not also taken as a scroll.
            mScaleGestureDetector.onTouchEvent(event);
            if (mode != TOUCH_ZOOM) {
                mGestureDetector.onTouchEvent(event);
            }

            // A release after a drag or pinch settles the image with MOVE_CONTINUE. onFling runs
            // during the same ACTION_UP and sets TOUCH_FLING first, so a fling does not also
            // arrive here; when onFling leaves an oversized image in place, mode stays TOUCH_DRAG
            // and this settle runs.
            if (mode == TOUCH_DRAG || mode == TOUCH_ZOOM) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        continueMove(MOVE_CONTINUE);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            Log.w(tag, "onTouchEvent", ex);
        }
        // Always true so the view keeps receiving the rest of the gesture, even though onDown
        // returns false.
        return true;
    }

    /**
     * Download side: queues and cancels image downloads, prefetches around an index and reports
     * connectivity and cache state.
     */
    public interface PhotoDownloadInterface {

        boolean isCached(int currentIndex);

        void cancelDownloadImageRequests();

        boolean hasConnectivity();

        void preDownloadingFile(int currectIndex, boolean isNext);

        void addImgDownloadTask(int imageIndex);

    }

    /**
     * Image list and current index; getBitmap may return null when an image is not yet available,
     * and the default bitmap is then shown.
     */
    public interface PhotoDtatSourceInterface {

        /**
         * Bitmaps whose density equals this value are not scaled up when smaller than the screen.
         */
        int defaultImageDensity = -888;

        void addRecentInfo(int currentIndex);

        Bitmap getDefaultBitmap();

        Bitmap getBitmap(int index);

        int decrementAndGetCurrentIndex(boolean isBrowsing);

        int incrementAndGetCurrentIndex(boolean isBrowsing);

        int getCurrentIndex();

        int size();
    }

    /**
     * Button and status bars: heights used in layout, toggling on single tap, and title and button
     * state updates.
     */
    public interface PhotoBrowserButtonGroupInterface {
        int updateTitleBtnStatus();

        int getBottomSatusBarHeight();

        void showButtonGroup();

        int getStatusBarHeight();

        void switchButtonGroupState();

        boolean isShowButtonGroup();

        void updateButtonGroup();
    }

    /**
     * Progress bar control driven by loads and page changes.
     */
    public interface PhotoLoadProgressInterface {
        void hideProgressBar();

        void showProgressBar();

        void sendSlideModeProgress();

        void resetStartTime(long time);
    }

    /**
     * Shows or hides the text message, such as the no-connection message.
     */
    public interface PhotoMessageInterface {
        void showMessage(String message);

        void hideMessageView();
    }

    /**
     * Single-finger gestures, fed only when no pinch is running.
     */
    private class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Acts only on an image larger than the screen: saves the size and refits the image
            // via refreshDrawable's fit branch, which recomputes the centred position.
            if (imageWidthOrg > screenWidth || imageHeightOrg > screenHeight) {
                // RESIZE
                widthZoomSave = imageWidthOrg;
                heightZoomSave = imageHeightOrg;

                // INNER OF BOUND
                imageLeft = (screenWidth - imageWidthOrg) / 2;
                imageTop = (screenHeight - imageHeightOrg) / 2;
                xOrgZoom = imageLeft;
                yOrgZoom = imageTop;
                refreshDrawable(0, 0, -1, -1, false, false);
            }
            postInvalidate(0, 0, screenWidth, screenHeight);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            try {
                Log.d(tag, "onSingleTapUp...........");
                // The button group is toggled only when clickMoveLock is free; the lock is taken
                // and released around the toggle, and mode becomes TOUCH_SINGLE_TAP so the release
                // does not start a settle.
                if (clickMoveLock.compareAndSet(false, true)) {
                    if (photoBrowserButtonGroupInterface != null)
                        photoBrowserButtonGroupInterface.switchButtonGroupState();
                    clickMoveLock.set(false);
                    mode = TOUCH_SINGLE_TAP;
                }
            } catch (Exception ex) {
                Log.w(tag, "onSingleTapUp", ex);
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            try {
                // Drags are ignored during an animation, while downloadingProgress is set, or
                // before the first layout.
                if (!autoMoveLock.get() && !downloadingProgress.get() && currentRect != null) {
                    // Vertical distance is doubled while the image leaves a gap above or below,
                    // that is, while it does not cover the full height.
                    if ((currentRect.top > 0 || currentRect.bottom < (int) screenHeight)) {
                        distanceY *= 2;
                    }

                    // Drawables are rebuilt from the live bitmaps on every scroll event before the
                    // layout moves them.
                    if (currentBitmap != null && !currentBitmap.isRecycled())
                        currentDrawable = new BitmapDrawable(currentBitmap);
                    if (previousBitmap != null && !previousBitmap.isRecycled())
                        previousDrawable = new BitmapDrawable(previousBitmap);
                    if (nextBitmap != null && !nextBitmap.isRecycled())
                        nextDrawable = new BitmapDrawable(nextBitmap);

                    // The cast binds before the multiply, so horizontal distance is truncated then
                    // doubled: 3.7 becomes 6. distanceX is positive when the finger moves left,
                    // and refreshDrawable subtracts it from imageLeft, so the image follows the
                    // finger and the neighbour rects follow it.
                    refreshDrawable((int) distanceX * 2, (int) distanceY, imageWidthOrg, imageHeightOrg, true, false);
                    postInvalidate(0, 0, screenWidth, screenHeight);
                    mode = TOUCH_DRAG;
                }
            } catch (Exception ex) {
                Log.w(tag, "onScroll", ex);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                Log.d(tag, "onFling..........." + velocityX);

                // An image larger than the screen never changes page on a fling, and mode is left
                // unchanged.
                if (imageWidthOrg > screenWidth || imageHeightOrg > screenHeight) {
                    ;
                } else {
                    // The threshold is 3% of the screen width in pixels per second, 32.4 on a
                    // 1080-wide screen. A leftward fling goes to the next image unless at the last
                    // index, a rightward one to the previous unless at the first; anything else
                    // settles in place.
                    if (velocityX < 0
                            && Math.abs(velocityX) >= (TOUCH_SLIDE_SENSITIVITY * screenWidth) // make distinct of fast/slow sliding
                            && photoDtatSourceInterface.getCurrentIndex() < photoDtatSourceInterface.size() - 1) // check index boundary
                    {
                        continueMove(MOVE_NEXT);
                    } else if (velocityX > 0 && Math.abs(velocityX) >= (TOUCH_SLIDE_SENSITIVITY * screenWidth)
                            && photoDtatSourceInterface.getCurrentIndex() > 0) {
                        continueMove(MOVE_PREVIOUS);
                    } else {
                        continueMove(MOVE_CONTINUE);
                    }
                    mode = TOUCH_FLING;
                }
            } catch (Exception ex) {
                Log.w(tag, "onFling", ex);
            }
            return false;
        }
    }

}
