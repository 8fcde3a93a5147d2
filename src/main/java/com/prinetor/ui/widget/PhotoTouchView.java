/*
 * Shows one photo at a time with its previous and next neighbours placed beside it, and lets the
 * user drag, pinch-zoom, fling or tap it. Touch events go from onTouchEvent to a GestureDetector
 * and a ScaleGestureDetector. Their callbacks call refreshDrawable to rebuild the bounds of the
 * current, last and next drawables, and onDraw paints them. On finger-up or fling, continueMove
 * takes autoMoveLock and starts handlerContinueMove, which moves the images by up to 80 px per
 * step until they settle. It then updates the activity's index and reloads the bitmaps. wOrg/hOrg
 * hold the displayed size, and -1 means "recompute the fitted size".
 */
package com.prinetor.ui.widget;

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

import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.FileCache;
import com.prinetor.ui.activity.SingleImgViewActivity;
import com.prinetor.ui.adapter.PhotoFactory;
import com.prinetor.util.Log;
import com.prinetor.util.StopWatch;

import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoTouchView extends View implements
		GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

	private static final String tag = "PhotoTouchView";

	/**
	 * Zoom limits as multiples of the screen size; onScale rejects a step only when width and
	 * height are both past a limit.
	 */
	private static final double MAX_ZOOM_SCALE = 5.5;

	private static final double MIN_ZOOM_SCALE = 0.5;

	/**
	 * Values stored in motionDirection; MOVE_CONTINUE means settle in place rather than change
	 * photo.
	 */
	public final static int MOVE_NEXT = 0;

	public final static int MOVE_PREVIOUS = 1;

	public final static int MOVE_CONTINUE = 2;

	/**
	 * Largest step in pixels that getMoveValue allows per animation frame.
	 */
	public final static int TOUCH_AUTO_MOVE_SPEED = 80;
	
	/**
	 * The arg1 codes from here to HANDLE_CONTINUE_PREVIOUS_FROM_BUTTON are handled by handler and
	 * posted through sendUpdateViewMessage.
	 */
	public final static int HANDLE_START_PROGRESS = 6;
	
	public final static int HANDLE_END_PROGRESS_TO_PREVIOUS = 7;
	
	public final static int HANDLE_END_PROGRESS_TO_NEXT = 8;
	
	public final static int HANDLE_CONTINUE_NEXT_FROM_BUTTON = 9;
	
	public final static int HANDLE_CONTINUE_PREVIOUS_FROM_BUTTON = 10;
	
	/**
	 * Drag threshold as a fraction of screen width: on a 1080 px screen, releasing with the
	 * current image's right edge plus margin left of 756 px slides to the next photo, and a left
	 * edge past 324 px slides to the previous one.
	 */
	public final static float AUTO_MOVE_BOUNDARY_OF_SCREEN = 0.3f;
	
	/**
	 * Fling speed threshold as a fraction of screen width, e.g. 1080 * 0.1 = 108 px/s.
	 */
	public final static float TOUCH_SLIDE_SENSITIVITY = 0.1f;

	private final static int TOUCH_NONE = 0;

	private final static int TOUCH_ZOOM = 1;

	private final static int TOUCH_DRAG = 2;

	private final static int TOUCH_SINGLE_TAP = 3;
	
	private final static int TOUCH_FLING = 4;
	
	public int screenWidth;
	
	public int screenHeight;
	
	/**
	 * Set by continueMove, and rewritten by handlerContinueMove when the drag distance decides the
	 * direction.
	 */
	private int motionDirection; // 0:left, 1:right
	
	/**
	 * Status bar height while the button group is shown, else 0; refreshDrawable uses its own
	 * local of the same name.
	 */
	private int offsetY;

	private SingleImgViewActivity activity;

	private int mode;

	/**
	 * Held while the slide animation runs; touch and scroll input are ignored until the animation
	 * or refresh clears it.
	 */
	public final AtomicBoolean autoMoveLock = new AtomicBoolean(false);

	public final AtomicBoolean clickMoveLock = new AtomicBoolean(false);

	/**
	 * While true, touch input is ignored as during auto-move; this class only ever clears it.
	 */
	public final AtomicBoolean downloadingProgress = new AtomicBoolean(false);
	
	private GestureDetector mGestureDetector;

	private ScaleGestureDetector mScaleGestureDetector;

	/**
	 * The drawables wrap the bitmaps below, and the rects are their on-screen bounds: last sits
	 * left of the current image, next sits right.
	 */
	private BitmapDrawable lastDrawable = null;

	private BitmapDrawable currentDrawable = null;

	private BitmapDrawable nextDrawable = null;

	private Rect lastRect = null;

	private Rect currentRect = null;

	private Rect nextRect = null;

	private Bitmap lastBitmap;

	private Bitmap nextBitmap;

	private Bitmap currentBitmap;

	/**
	 * Top-left of the current image in screen coordinates, before the status-bar offset is
	 * subtracted.
	 */
	private int imageLeft;

	private int imageTop;

	/**
	 * Image position at the start of a pinch, used as the pivot base in onScale.
	 */
	private int xOrgZoom;

	private int yOrgZoom;

	/**
	 * Displayed size of the current image; -1 makes refreshDrawable recompute the fit-to-screen
	 * size.
	 */
	private int wOrg = -1;

	private int hOrg = -1;

	/**
	 * Last size accepted by onScale, copied into wOrg/hOrg by onScaleEnd.
	 */
	private int wZoomSave = -1;

	private int hZoomSave = -1;

	private WindowManager manager;

	private DisplayMetrics metrics;
	
	private PhotoFactory imageFactory;

	private StopWatch stopWatchImageUI = null;
	
	/**
	 * Half the free space beside and above the current rect, computed in continueMove so the step
	 * targets land the image centred.
	 */
	private int currentRectWidthOffset;
	
	private int currentRectHeightOffset;

	/**
	 * Drives the slide animation: what 0 performs one step and re-posts itself until both axes
	 * settle, then what 1 loads the bitmaps for the new index.
	 */
	private Handler handlerContinueMove = new Handler() {
		// LEFT --> currentBitmap, nextBitmap
		// RIGHT --> lastBitmap, currentBitmap
		@Override
		public void handleMessage(Message msg) {
			boolean isResetBitmap = false;
			try {
				// Posted once by the final animation step, after the activity index has already
				// changed.
				if (msg.what == 1) {
					if (motionDirection == MOVE_NEXT) {
						doPreDonwloading(true);
						isResetBitmap = true;
					} else if (motionDirection == MOVE_PREVIOUS) {
						doPreDonwloading(false);
						isResetBitmap = true;
					}
					if (isResetBitmap) {
						// Old bitmaps are recycled before new ones load, unless the activity is in
						// single-photo view.
						clearBitmap();
						wOrg = -1;
						hOrg = -1;
						FileCache currectCache = imageFactory.getCurrentFileCache(activity.getCurrentIndex());
						// An uncached file is queued for download with the factory as listener
						// while the network is reachable, and currentBitmap stays null so the
						// progress bar shows; otherwise the bitmap comes from the factory.
						if (!currectCache.fileExists() &&
								CacheAgentManager.getInstance().isInternetAccessable()) {
							currectCache.setChangedListener(imageFactory);
							CacheAgentManager.getInstance().addImgDownloadTask(currectCache);
							currentBitmap = null;
						} else {
							currentBitmap = imageFactory.currentBitmap(
									activity.getCurrentIndex());
						}
						initPreviousNextBitmap();
						if (currentBitmap == null) {
							activity.showProgressBar();
						} else {
							activity.hideProgressBar();
						}
					}
					// A pinch gesture ends its mode here, so the next release is treated afresh.
					if (mode == TOUCH_ZOOM) {
						mode = TOUCH_NONE;
					} else if ((activity.getCurrentIndex() <= 0 
							|| activity.getCurrentIndex() >= imageFactory.size() - 1)
							&& mode != TOUCH_DRAG) {
						// Not dragging and already at the first or last photo: show the buttons
						activity.showButtonGroup();
						// wOrg/hOrg were reset to -1 above, so this recomputes the fitted layout.
						refreshDrawable(0, 0, wOrg, hOrg, false, false);
					}
				} else {
					int moveX = 0;
					int moveY = 0;
					boolean isFinishX = false;
					boolean isFinishY = false;
					int startPosX,targetPosX,discX,startPosY,targetPosY,discY;
					// With no current bitmap, only the incoming neighbour is slid until it is
					// centred.
					if (currentBitmap == null) {
						if (motionDirection == MOVE_NEXT) {
							if (nextBitmap == null) {
								isFinishX = true;
							} else {
								startPosX = nextRect.left;
								// Left edge that centres the next image, e.g. screen 1080 and
								// width 1000 give 40.
								targetPosX = (screenWidth 
										- (nextRect.right - nextRect.left)) >> 1;
								discX = targetPosX - startPosX;
								moveX = getMoveValue(discX);
								if (moveX == discX) {
									isFinishX = true;
								}
							}
						} else if (motionDirection == MOVE_PREVIOUS) {
							if (lastBitmap == null) {
								isFinishX = true;
							} else {
								startPosX = lastRect.right;
								// Right edge that centres the previous image, e.g. 1080 - 40 =
								// 1040.
								targetPosX = screenWidth - ((screenWidth 
										- (lastRect.right - lastRect.left)) >> 1);
								discX = targetPosX - startPosX;
								moveX = getMoveValue(discX);
								if (moveX == discX) {
									isFinishX = true;
								}
							}
						}
					} else if (currentRect.right > screenWidth && currentRect.left < 0) {
						isFinishX = true;
					} else {
						// The right edge plus its centring margin plus the 20 px gap; at rest for
						// a fitting image this equals screenWidth + 20.
						startPosX = currentRect.right + currentRectWidthOffset + 20;
						// A next photo exists and either the direction is already next or the
						// image was dragged past the 70% line.
						if (activity.getCurrentIndex() + 1 <= imageFactory.size() - 1
								&& (motionDirection == MOVE_NEXT ||
									(currentBitmap != null && 
										currentRect.right + currentRectWidthOffset < 
											(screenWidth * (1 - AUTO_MOVE_BOUNDARY_OF_SCREEN))))) {
							// Moving until right edge + margin + gap reaches 0 pushes the current
							// image fully off the left, which centres the next one.
							targetPosX = 0;
							motionDirection = MOVE_NEXT;
						} else if (activity.getCurrentIndex() - 1 >= 0 && 
								(motionDirection == MOVE_PREVIOUS || 
									(currentBitmap != null && 
										currentRect.left - currentRectWidthOffset > 
											(screenWidth * AUTO_MOVE_BOUNDARY_OF_SCREEN)))) {
							// Moves the current image one screen plus the gap to the right, which
							// centres the previous image.
							targetPosX = screenWidth + 20 + currentRectWidthOffset + 
									wOrg + currentRectWidthOffset + 20;
							motionDirection = MOVE_PREVIOUS;
						} else if (currentRect.left - currentRectWidthOffset >= 0) {
							// Snap back so the left edge sits at the centring margin.
							targetPosX = currentRectWidthOffset + 
									wOrg + currentRectWidthOffset + 20;
						} else {
							// Snap back so the right edge meets the screen's right edge, for an
							// image wider than the screen.
							targetPosX = screenWidth + 20;
						}
						discX = targetPosX - startPosX;
						moveX = getMoveValue(discX);
						if (moveX == discX) {
							isFinishX = true;
						}
					}
					// Vertical settling is skipped when there is no image, or when it already
					// covers or fits inside the visible height.
					if (currentBitmap == null) {
						isFinishY = true;
					} else if (currentRect.bottom >= screenHeight - offsetY && 
							currentRect.top <= -offsetY) {
						isFinishY = true;
					} else if (currentRect.bottom < screenHeight - offsetY && 
							currentRect.top > -offsetY) {
						isFinishY = true;
					} else {
						startPosY = currentRect.bottom + currentRectHeightOffset;
						if (currentRect.top - currentRectHeightOffset >= -offsetY) {
							// Brings the top down to currentRectHeightOffset - offsetY.
							targetPosY = hOrg + currentRectHeightOffset * 2 - offsetY;
						} else {
							// Brings the bottom up so bottom + margin equals the screen height.
							targetPosY = screenHeight;
						}
						discY = targetPosY - startPosY;
						moveY = getMoveValue(discY);
						if (moveY == discY) {
							isFinishY = true;
						}
					}
					
					// All three images move by the same horizontal step so the gaps stay fixed;
					// neighbours never move vertically.
					if (currentBitmap != null && currentRect != null && currentRect != null) {
						currentRect.offset(moveX, moveY);
						currentDrawable.setBounds(currentRect);
					}
					if (nextBitmap != null && nextRect != null && nextDrawable != null) {
						nextRect.offset(moveX, 0);
						nextDrawable.setBounds(nextRect);
					}
					if (lastBitmap != null && lastRect != null && lastDrawable != null) {
						lastRect.offset(moveX, 0);
						lastDrawable.setBounds(lastRect);
					}
					postInvalidate(0, 0, screenWidth, screenHeight);
					// Saves the settled position and, for a real page change, cancels pending
					// downloads, moves the index and refreshes the title buttons before posting
					// the reload and releasing both locks.
					if (isFinishX && isFinishY) {
						if (currentBitmap != null && 
								currentRect != null && 
								currentRect != null) {
							imageLeft = currentRect.left;
							imageTop = currentRect.top + offsetY;
						}
						if (motionDirection == MOVE_NEXT 
								|| motionDirection == MOVE_PREVIOUS) {
							CacheAgentManager.getInstance().cancelDownloadImageRequests();
							activity.hideMessageView();
							activity.resetStartTime(System.currentTimeMillis());
							if (motionDirection == MOVE_NEXT) {
								activity.incrementAndGetCurrentIndex(true);
							} else if (motionDirection == MOVE_PREVIOUS) {
								activity.decrementAndGetCurrentIndex(true);
							}
							activity.updateTitleBtnStatus();
						}
						handlerContinueMove.sendEmptyMessage(1);
						autoMoveLock.set(false);
						clickMoveLock.set(false);
					} else {
						try {
							// Paces the frames about 10 ms apart, blocking the thread that owns
							// this handler.
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
						handlerContinueMove.sendEmptyMessage(0);
					}
				}
			} catch (Exception e) {
				Log.e(tag, tag, e);
			}
		}
		
		// Clamps a remaining distance to ±80 px: -200 gives -80, and 35 gives 35, which callers
		// read as "finished" because it equals the distance.
		private int getMoveValue(int disc) {
			int moveX = 0;
			if (Math.abs(disc) <= TOUCH_AUTO_MOVE_SPEED) {
				moveX = disc;
			} else if (disc > 0) {
				moveX = TOUCH_AUTO_MOVE_SPEED;
			} else if (disc < 0){
				moveX = -TOUCH_AUTO_MOVE_SPEED;
			}
			return moveX;
		}
	};

	public void setImageFactory(PhotoFactory imageFactory) {
		this.imageFactory = imageFactory;
	}
	
	/**
	 * Each message carries the index that was current when sent in what; messages for any other
	 * index are dropped.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what != activity.currentIndex) {
					return;
				}
				switch (msg.arg1) {
				case HANDLE_START_PROGRESS:
					activity.showProgressBar();
					break;
				// A neighbour finished loading: its bitmap is reloaded through the factory's
				// *FromButton method and all drawables are rebuilt at the fitted size.
				case HANDLE_END_PROGRESS_TO_PREVIOUS:
				case HANDLE_END_PROGRESS_TO_NEXT:
					activity.hideProgressBar();
					wOrg = -1;
					hOrg = -1;
					if (msg.arg1 == HANDLE_END_PROGRESS_TO_PREVIOUS) {
						recycle(lastBitmap);
						lastBitmap = imageFactory.previousBitmapFromButton(activity.getCurrentIndex());
					} else if (msg.arg1 == HANDLE_END_PROGRESS_TO_NEXT) {
						recycle(nextBitmap);
						nextBitmap = imageFactory.nextBitmapFromButton(activity.getCurrentIndex());
					}
					resetCurrentDrawable();
					clickMoveLock.set(false);
					break;
				// Reloads everything, then starts the slide animation in the requested direction.
				case HANDLE_CONTINUE_NEXT_FROM_BUTTON:
					refresh(false);
					continueMove(MOVE_NEXT);
					break;
				case HANDLE_CONTINUE_PREVIOUS_FROM_BUTTON:
					refresh(false);
					continueMove(MOVE_PREVIOUS);
					break;
				}
			} catch (Exception e) {
				Log.e(tag, "onSizeChanged", e);
			}
		}
	};

	/**
	 * The context must be a SingleImgViewActivity; if the cast fails, the exception is logged and
	 * init never runs.
	 */
	public PhotoTouchView(Context context) {
		super(context);
		try {
			this.activity = (SingleImgViewActivity) context;
			init();
		} catch (Exception e) {
			Log.e(tag, tag, e);
		}
	}

	public PhotoTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			this.activity = (SingleImgViewActivity) context;
			init();
		} catch (Exception e) {
			Log.e(tag, tag, e);
		}
	}

	public PhotoTouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		try {
			this.activity = (SingleImgViewActivity) context;
			init();
		} catch (Exception e) {
			Log.e(tag, tag, e);
		}

	}

	private void init() {
		setClickable(true);
		setLongClickable(true);
		this.setFocusableInTouchMode(true);
		downloadingProgress.set(false);
		autoMoveLock.set(false);
		clickMoveLock.set(false);
		// The detectors are built with the activity, so init must run after activity is assigned.
		mGestureDetector = new GestureDetector(activity, this);
		mScaleGestureDetector = new ScaleGestureDetector(activity, this);
	}

	/**
	 * Uses the whole display's metrics, not the view's own size; metrics and manager are created
	 * once and reused.
	 */
	private void initScreen() {
		try {
			if (metrics == null) {
				metrics = new DisplayMetrics();
				manager = (WindowManager) activity.getSystemService(activity.WINDOW_SERVICE);
			}
			manager.getDefaultDisplay().getMetrics(metrics);
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
		} catch (Exception e) {
			Log.e(tag, "initScreen", e);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		try {
			super.onSizeChanged(w, h, oldw, oldh);
			initScreen();
		} catch (Exception e) {
			Log.e(tag, "onSizeChanged", e);
		}
	}

	/**
	 * Paints black, then the current image and both neighbours; a drawable whose bitmap is missing
	 * or recycled is skipped.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
			canvas.clipRect(0, 0, screenWidth, screenHeight);
			canvas.drawColor(Color.BLACK);
			if (currentBitmap != null && currentDrawable != null &&
					currentDrawable.getBitmap() != null && !currentDrawable.getBitmap().isRecycled()) {
				currentDrawable.draw(canvas);
			}
			if (lastBitmap != null && lastDrawable != null && 
					lastDrawable.getBitmap() != null && !lastDrawable.getBitmap().isRecycled()) {
				lastDrawable.draw(canvas);
			}
			if (nextBitmap != null && nextDrawable != null && 
					nextDrawable.getBitmap() != null && !nextDrawable.getBitmap().isRecycled()) {
				nextDrawable.draw(canvas);
			}
		} catch (Exception e) {
			Log.e(tag, "onDraw", e);
		} 
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// During auto-move or download, events still reach the gesture detector, but onScroll
			// bails out and the view reports the event unhandled.
			if (autoMoveLock.get() || downloadingProgress.get()) {
				mGestureDetector.onTouchEvent(event);
				return false;
			}
			// The scale detector sees the event first, so onScaleBegin can set TOUCH_ZOOM before
			// the gesture detector is skipped.
			mScaleGestureDetector.onTouchEvent(event);
			if (mode != TOUCH_ZOOM) {
				mGestureDetector.onTouchEvent(event);
			}
			// Releasing after a drag or pinch settles the image; a fling has already set
			// TOUCH_FLING, so it does not reach here.
			if (mode == TOUCH_DRAG || mode == TOUCH_ZOOM) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					continueMove(MOVE_CONTINUE);
					break;
				}
			}
		} catch (Exception e) {
			Log.w(tag, "onTouchEvent", e);
		}
		return true;
	}

	/**
	 * Centres by raw bitmap size; refreshDrawable replaces this with the fitted position when wOrg
	 * is -1.
	 */
	private void setDefaultPosition() {
		if (currentBitmap != null && !currentBitmap.isRecycled()) {
			imageLeft = (screenWidth - currentBitmap.getWidth()) >> 1;
			imageTop = (screenHeight - currentBitmap.getHeight()) >> 1;
		}
	}

	public void doPreDonwloading(boolean forward) {
		imageFactory.preDownloadingFile(activity.getCurrentIndex(), forward);
	}
	
	/**
	 * compareAndSet lets only one animation run; calls made while it runs are dropped until the
	 * final step clears the lock.
	 */
	public synchronized void continueMove(int direction) {
		if (autoMoveLock.compareAndSet(false, true)) {
			motionDirection = direction;
			if (activity.isShowButtonGroup.get()) {
				offsetY = PrineTorApplication.getInstance().getStatusBarHeight();
			} else {
				offsetY = 0;
			}
			if (currentRect != null && 
					currentRect.right - currentRect.left <= screenWidth) {
				// Centring margin, e.g. screen 1080 and rect width 900 give 90; an image wider
				// than the screen gets 0.
				currentRectWidthOffset = (screenWidth - 
						(currentRect.right - currentRect.left)) >> 1;
			} else {
				currentRectWidthOffset = 0;
			}
			if (currentRect != null && 
					currentRect.bottom - currentRect.top <= screenHeight + offsetY) {
				currentRectHeightOffset = (screenHeight + offsetY - 
						(currentRect.bottom - currentRect.top)) >> 1;
			} else {
				currentRectHeightOffset = 0;
			}
			if (motionDirection == MOVE_NEXT && 
					activity.getCurrentIndex() > imageFactory.size() - 1) { 
				return;
			} else if (motionDirection == MOVE_PREVIOUS && 
					activity.getCurrentIndex() < 0) {
				return;
			}
			// Rebuilds the rects from the current position, or the fitted size when wOrg is -1,
			// before the first step is posted.
			refreshDrawable(0, 0, wOrg, hOrg, true, false);
			handlerContinueMove.sendEmptyMessage(0);
		}
	}

	/**
	 * Old neighbour bitmaps are recycled before replacement, and a side beyond the list ends is
	 * set to null.
	 */
	public boolean initPreviousNextBitmap() {
		int currentPos = activity.getCurrentIndex();
		if (currentPos - 1 >= 0) {
			if (lastBitmap != null && !lastBitmap.isRecycled()) {
				lastBitmap.recycle();
			}
			lastBitmap = imageFactory.previousBitmap(currentPos);
		} else {
			lastBitmap = null;
		}
		if (currentPos + 1 <= imageFactory.size() - 1) {
			if (nextBitmap != null && !nextBitmap.isRecycled()) {
				nextBitmap.recycle();
			}
			nextBitmap = imageFactory.nextBitmap(currentPos);
		} else {
			nextBitmap = null;
		}
		return resetCurrentDrawable();
	}

	/**
	 * New drawables are made only for live bitmaps, so a slot whose bitmap is recycled keeps its
	 * previous drawable.
	 */
	public boolean resetCurrentDrawable() {
		// Reset the original size so refreshDrawable recomputes it
		wOrg = -1;
		hOrg = -1;
		setDefaultPosition();
		if (currentBitmap != null && !currentBitmap.isRecycled()) {
			currentDrawable = new BitmapDrawable(currentBitmap);
		}
		if (lastBitmap != null && !lastBitmap.isRecycled()) {
			lastDrawable = new BitmapDrawable(lastBitmap);
		}
		if (nextBitmap != null && !nextBitmap.isRecycled()) {
			nextDrawable = new BitmapDrawable(nextBitmap);
		}
		return refreshDrawable(0, 0, wOrg, hOrg, false, false);
	}

	/**
	 * moveX/moveY are scroll deltas subtracted from imageLeft/imageTop, w/h the target size,
	 * isMove a drag and isZoom a pinch. Returns true whenever it completes without throwing.
	 */
	public boolean refreshDrawable(final int moveX, final int moveY, final int w, final int h,
			final boolean isMove, final boolean isZoom) {
		float xrate, yrate;
		int offSetX = 0;
		int offsetY = 0;
		int startX_current = 0, startX_last = 0, startX_next = 0;
		int startY_last = 0, startY_next = 0;
		int currentWidth = 0;
		int nextWidth = 0;
		int lastWidth = 0;
		if (activity.isShowButtonGroup.get()) {
			offsetY = PrineTorApplication.getInstance().getStatusBarHeight();
		}
		if (currentBitmap != null && !currentBitmap.isRecycled()) {
			// Fitted layout is used when no size is known, or when a drag or reset finds the image
			// smaller than the screen both ways; a zoomed-out image therefore snaps back to fit.
			if (w == -1 || !(isZoom || w >= screenWidth || h >= screenHeight)) {
				currentWidth = currentBitmap.getWidth();
				int currentHeight = currentBitmap.getHeight();
				// fit the image to the screen unless it already fits
				// with one side exactly matching the screen
				if (currentWidth > screenWidth || currentHeight > screenHeight
						|| (currentWidth < screenWidth && 
								currentHeight < screenHeight)) {
					// E.g. a 1080x1920 screen and a 540x960 bitmap give rate min(2, 2) = 2, so
					// 1080x1920; a 1080x800 bitmap already matches the width and keeps its size.
					xrate = (0.0f + screenWidth) / currentWidth;
					yrate = (0.0f + screenHeight) / currentHeight;
					float rate = Math.min(xrate, yrate);
					
					currentWidth = Math.round(currentWidth * rate);
					currentHeight = Math.round(currentHeight * rate);
				}
				wOrg = currentWidth;
				hOrg = currentHeight;
				// center model
				imageLeft = (screenWidth - currentWidth) / 2;
				imageTop = (screenHeight - currentHeight) / 2;

				currentRect = new Rect(imageLeft,
						imageTop - offsetY, imageLeft + currentWidth,
						imageTop + currentHeight - offsetY);
				// Half the horizontal free space, used as the gap margin when placing the
				// neighbours.
				offSetX = (screenWidth - currentWidth) / 2;
			} else {
				// A reset re-centres, a drag subtracts the deltas, and a zoom keeps the position
				// onScale just set.
				if (!isMove && !isZoom) {
					imageLeft = (screenWidth - w) >> 1;
				} else if (isMove) {
					imageLeft -= moveX;
				}
				if (!isMove && !isZoom) {
					imageTop = (screenHeight - h) >> 1;
				} else if (isMove) {

					// Vertical dragging applies only to an image taller than the screen; shorter
					// ones stay centred vertically.
					if (h <= screenHeight)
						imageTop = (screenHeight - h) >> 1;
					else
						imageTop -= moveY;

				}
				currentRect = new Rect(imageLeft, imageTop - offsetY, imageLeft + w,
						imageTop + h - offsetY);
				offSetX = (screenWidth - w) / 2;
			}
			currentDrawable.setBounds(currentRect);
			startX_current = currentRect.left;
			startX_next = currentRect.right;
		} else {
			offSetX = 0;
			startX_current = 0;
			startX_next = screenHeight;
		}
		if (lastBitmap != null && !lastBitmap.isRecycled()) {
			lastWidth = lastBitmap.getWidth();
			int lastHeight = lastBitmap.getHeight();
			if (lastWidth > screenWidth || lastHeight > screenHeight
					|| (lastWidth < screenWidth && lastHeight < screenHeight)) {
				xrate = (0.0f + screenWidth) / lastWidth;
				yrate = (0.0f + screenHeight) / lastHeight;
				float rate = Math.min(xrate, yrate);
				
				lastWidth = Math.round(lastWidth * rate);
				lastHeight = Math.round(lastHeight * rate);
			}
			// During a pinch the gap follows the current image's left edge, so the previous image
			// stays just off it.
			if (isZoom) {
				offSetX = startX_current;
			}
			if (offSetX < 0) {
				offSetX = 0;
			}
			// E.g. startX_current 90, offSetX 90, screen 1080 and lastWidth 1080 give -1100,
			// ending 20 px left of the screen.
			startX_last = startX_current - offSetX - 20 - screenWidth + (screenWidth - lastWidth) / 2;
			startY_last = (screenHeight - lastHeight) / 2;
			lastRect = new Rect(startX_last, startY_last - offsetY, startX_last
					+ lastWidth, startY_last + lastHeight - offsetY);
			lastDrawable.setBounds(lastRect);
		}

		if (nextBitmap != null && !nextBitmap.isRecycled()) {
			nextWidth = nextBitmap.getWidth();
			int nextHeight = nextBitmap.getHeight();
			if (nextWidth > screenWidth || nextHeight > screenHeight
					|| (nextWidth < screenWidth && nextHeight < screenHeight)) {
				xrate = (0.0f + screenWidth) / nextWidth;
				yrate = (0.0f + screenHeight) / nextHeight;
				float rate = Math.min(xrate, yrate);
				
				nextWidth = Math.round(nextWidth * rate);
				nextHeight = Math.round(nextHeight * rate);
			}
			if (isZoom) {
				offSetX = screenWidth - startX_next;
			}
			if (offSetX < 0) {
				offSetX = 0;
			}
			// E.g. right edge 990, offSetX 90 and nextWidth 1080 give 1100, starting 20 px right
			// of the screen.
			startX_next = startX_next + offSetX + 20 + (screenWidth - nextWidth) / 2;
			startY_next = (screenHeight - nextHeight) / 2;
			nextRect = new Rect(startX_next, startY_next - offsetY, startX_next
					+ nextWidth, startY_next + nextHeight - offsetY);
			nextDrawable.setBounds(nextRect);
		}
		return true;
	}

	/**
	 * In single-photo view the bitmaps are kept rather than recycled.
	 */
	public void clearBitmap() {
		if (!activity.isViewSinglePhoto()) {
			recycle(currentBitmap);
			recycle(lastBitmap);
			recycle(nextBitmap);
		}
		System.gc();
	}

	private void recycle(Bitmap bitmap) {
		// Nothing is recycled in the layout editor's edit mode.
		if (bitmap != null && !bitmap.isRecycled() && !this.isInEditMode()) {
			bitmap.recycle();
		}
	}

	/**
	 * Full reload of the current index: stops pending downloads and animation, then loads the
	 * bitmap or the default image for a failed download, plus its neighbours. Returns false and
	 * shows the progress bar while the image is not yet available.
	 */
	public boolean refresh(boolean isDownloadingFail) {
		Log.d(tag, "refresh ...........");
		if ("true".equals(StopWatch.appStopWatch)) {
			stopWatchImageUI = new StopWatch("SingleImageUI_Touch");
			stopWatchImageUI.begin();
		}
		// Notifies the activity's handler only when its lockCurrentIndex equals the current index.
		if (activity.lockCurrentIndex.get() == activity.currentIndex) {
			sendUpdateMessageToActivity(3);
		}
		CacheAgentManager.getInstance().cancelDownloadImageRequests();
		autoMoveLock.set(false);
		clickMoveLock.set(false);
		boolean ret = false;
		clearBitmap();
		if (isDownloadingFail) {
			currentBitmap = imageFactory.getDefaultBitmap();
		} else {
			FileCache currectCache = imageFactory.getCurrentFileCache(activity.getCurrentIndex());
			if (!currectCache.fileExists() &&
					CacheAgentManager.getInstance().isInternetAccessable()) {
				currectCache.setChangedListener(imageFactory);
				CacheAgentManager.getInstance().addImgDownloadTask(currectCache);
				currentBitmap = null;
			} else {
				currentBitmap = imageFactory.currentBitmap(
						activity.getCurrentIndex());
			}
		}
		if (currentBitmap != null) {
			initScreen();
			initPreviousNextBitmap();
			resetCurrentDrawable();
			postInvalidate(0, 0, screenWidth, screenHeight);
			ret = true;
			// Timing is recorded only when the app stopwatch flag is "true".
			if (stopWatchImageUI != null) {
				stopWatchImageUI.end("" + imageFactory.getCurrentFileCache(activity.getCurrentIndex()).getVirtualPath());
				stopWatchImageUI = null;
			}
		} else {
			activity.showProgressBar();
		}
		return ret;
	}
	
	/**
	 * Tags the message with the current index so the handler drops it if the photo changes before
	 * delivery.
	 */
	public void sendUpdateViewMessage(int msgArg) {
		Message msg = new Message();
		msg.arg1 = msgArg;
		msg.what = activity.currentIndex;
		handler.sendMessage(msg);
	}
	
	private void sendUpdateMessageToActivity(int msgArg) {
		Message msg = new Message();
		msg.arg1 = msgArg;
		msg.what = activity.currentIndex;
		activity.handler.sendMessage(msg);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			Log.d(tag, "onFling..........."+velocityX);
			// A zoomed image wider or taller than the screen does not page on fling; mode stays
			// TOUCH_DRAG, so the release settles it instead.
			if (wOrg > screenWidth || hOrg > screenHeight) {
				return false;
			}
			// Negative velocity means the finger moved left, which goes to the next photo, and
			// only if one exists.
			if (velocityX < 0 && Math.abs(velocityX) >= screenWidth * TOUCH_SLIDE_SENSITIVITY && 
					activity.getCurrentIndex() < imageFactory.size() - 1) {
				continueMove(MOVE_NEXT);
			} else if (velocityX > 0 && Math.abs(velocityX) >= screenWidth * TOUCH_SLIDE_SENSITIVITY && 
					activity.getCurrentIndex() > 0) {
				continueMove(MOVE_PREVIOUS);
			} else {
				continueMove(MOVE_CONTINUE);
			}
			// Set after the move starts, so onTouchEvent's release check does not call
			// continueMove a second time.
			mode = TOUCH_FLING;
		} catch (Exception e) {
			Log.w(tag, "onFling", e);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		try {
			if (autoMoveLock.get() || downloadingProgress.get()) {
				return false;
			}
			if (currentRect == null) {
				return false;
			}
			// Halves vertical movement while an image edge is inside the screen, giving
			// resistance.
			if (currentRect.top > 0 || currentRect.bottom < screenHeight) {
				distanceY = distanceY / 2;
			}
			// Drawables are rebuilt on every scroll event before the rects are recomputed.
			if (currentBitmap != null && !currentBitmap.isRecycled()) {
				currentDrawable = new BitmapDrawable(currentBitmap);
			}
			if (lastBitmap != null && !lastBitmap.isRecycled()) {
				lastDrawable = new BitmapDrawable(lastBitmap);
			}
			if (nextBitmap != null && !nextBitmap.isRecycled()) {
				nextDrawable = new BitmapDrawable(nextBitmap);
			}
			// Scroll distances are previous minus current positions, so subtracting them in
			// refreshDrawable makes the image follow the finger.
			refreshDrawable((int) distanceX, (int) distanceY, wOrg, hOrg, true, false);

			postInvalidate(0, 0, screenWidth, screenHeight);
			// Marks a drag so the release in onTouchEvent settles or pages the image.
			mode = TOUCH_DRAG;
			return false;
		} catch (Exception e) {
			Log.w(tag, "onScroll", e);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		try {
			Log.d(tag, "onSingleTapUp...........");
			// Single tap on the image toggles the buttons
			if (clickMoveLock.compareAndSet(false, true)) {
				activity.switchButtonGroupState();
				updateImageTopBySwitchStatusBar();
				clickMoveLock.set(false);
				mode = TOUCH_SINGLE_TAP;
			}
		} catch (Exception e) {
			Log.w(tag, "onSingleTapUp", e);
		}
		return false;
	}
	
	private void updateImageTopBySwitchStatusBar() {
		if (currentBitmap == null || currentBitmap.isRecycled()) {
			return;
		}
		int reviseY = 0;
		if (activity.isShowButtonGroup.get()) {
			// With the buttons shown, the image is drawn higher by the status bar height.
			reviseY = -PrineTorApplication.getInstance().getStatusBarHeight();
		} else {
			reviseY = 0;
		}
		currentRect = new Rect(imageLeft, imageTop + reviseY, imageLeft + wOrg,
				imageTop + hOrg + reviseY);

		currentDrawable.setBounds(currentRect);
		postInvalidate(0, 0, screenWidth, screenHeight);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		try {
			float scale = detector.getScaleFactor();

			// Size is wOrg/hOrg times the detector's factor, and wOrg/hOrg stay fixed until
			// onScaleEnd.
			int w = (int) (wOrg * scale);
			int h = (int) (hOrg * scale);

			// E.g. on 1080x1920, 500x900 is below 540x960 both ways and is ignored; 500x1000
			// passes.
			if (w < screenWidth * MIN_ZOOM_SCALE
					&& h < screenHeight * MIN_ZOOM_SCALE) {
				return false;
			}
			if (w > screenWidth * MAX_ZOOM_SCALE
					&& h > screenHeight * MAX_ZOOM_SCALE) {
				return false;
			}

			// Scales the image's distance from the focus point: focus 540, start left 0 and scale
			// 2 give 540 + (0 - 540) * 2 = -540.
			imageLeft = (int) (detector.getFocusX() + (xOrgZoom - detector
					.getFocusX()) * scale);
			imageTop = (int) (detector.getFocusY() + (yOrgZoom - detector
					.getFocusY()) * scale);

			refreshDrawable(0, 0, w, h, false, true);
			wZoomSave = w;
			hZoomSave = h;
			postInvalidate(0, 0, screenWidth, screenHeight);
		} catch (Exception e) {
			Log.w(tag, "onScale", e);
		}
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		try {
			xOrgZoom = imageLeft;
			yOrgZoom = imageTop;
			// TOUCH_ZOOM stops onTouchEvent from feeding the gesture detector until the pinch
			// ends.
			mode = TOUCH_ZOOM;
		} catch (Exception e) {
			Log.w(tag, "onScaleBegin", e);
		}
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		try {
			// If no onScale step was accepted, wZoomSave is still -1, so the next layout
			// recomputes the fitted size.
			wOrg = wZoomSave;
			hOrg = hZoomSave;
			// A result smaller than the screen both ways is re-laid out as a drag, which takes the
			// fitted branch and snaps back to fit.
			if (wOrg < screenWidth && hOrg < screenHeight) {
				Log.d(tag, "ZOOM END -- INNER OF BOUND");
				refreshDrawable(0, 0, wOrg, hOrg, true, false);
				postInvalidate(0, 0, screenWidth, screenHeight);
			}
		} catch (Exception e) {
			Log.w(tag, "onScaleEnd", e);
		}
	}
}
