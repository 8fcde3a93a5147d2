/*
 * Draws the drawable's bitmap scaled to cover the view and center-cropped, caching the result in
 * roundBitmap. The cached copy is recycled whenever it goes stale and rebuilt on the next onDraw:
 * after a new drawable, a size change, detachment, or while the application's rotation flag is
 * set. After a configuration change, the next size change plays the display_image_in animation.
 * When not rounded, the standard ImageView drawing is used.
 */
package com.prinetor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selrovik.common.utils.Log;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;

import java.util.concurrent.atomic.AtomicBoolean;

public class RoundedImageView extends ImageView {

    private static final String tag = "RoundImageView";
    /**
     * Cached copy drawn by onDraw, owned by this view and recycled by clear; null or recycled
     * means onDraw must rebuild it.
     */
    private Bitmap roundBitmap;
    /**
     * Nothing in this class changes it, so onDraw takes the cropping path.
     */
    private boolean isRounded = true;
    /**
     * Added to both scale ratios in onDraw; at 0 it changes nothing.
     */
    private float SCALE_RADIUS = 0.0f;
    private float CORNER_RADIUS = 6.0f;
    private Animation animation;
    /**
     * Set by onConfigurationChanged and consumed by runAnimation on the next size change.
     */
    private AtomicBoolean withAnimation = new AtomicBoolean();
    /**
     * onDraw draws nothing while it is true, and runAnimation starts only while it is false.
     */
    private AtomicBoolean dureAnimation = new AtomicBoolean();

    public RoundedImageView(Context context) {
        super(context);
        initAnimation(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimation(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAnimation(context);
    }

    private void initAnimation(Context context) {
        animation = AnimationUtils.loadAnimation(context, R.anim.display_image_in);
        // Overrides the duration given in the animation resource with 1000 ms.
        animation.setDuration(1000L);

        dureAnimation.set(false);
        withAnimation.set(false);
    }

    @Override
    protected void onAnimationEnd() {
        try {
            dureAnimation.set(false);
            super.onAnimationEnd();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    @Override
    protected void onAnimationStart() {
        try {
            dureAnimation.set(false);
            super.onAnimationStart();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            // Frees the copy when the view leaves the window; onDraw rebuilds it if the view is
            // drawn again.
            clear(this.roundBitmap);
            super.onDetachedFromWindow();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            super.onSizeChanged(w, h, oldw, oldh);
            // the copy was cut to the old size
            clear(this.roundBitmap);

            // Only after a configuration change; runAnimation clears the flag, so each change
            // plays at most one animation.
            if (withAnimation.get()) {
                runAnimation();
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (isRounded) {
                // A zero-sized view is skipped, since Bitmap.createBitmap rejects a zero width or
                // height.
                if (this.getWidth() == 0 || this.getHeight() == 0)
                    return;

                // While the application-wide flag is set, the copy is freed and nothing is drawn.
                if (PrineTorApplication.getInstance().canNotDrawViewWhenRotate.get()) {
                    clear(this.roundBitmap);
                } else if (!dureAnimation.get()) {
                    if (this.roundBitmap == null || this.roundBitmap.isRecycled()) {
                        // The cast assumes a BitmapDrawable; any other drawable throws
                        // ClassCastException, which the catch logs, and nothing is drawn.
                        BitmapDrawable bdDraw = (BitmapDrawable) this.getDrawable();
                        if (bdDraw == null) {
                            return;
                        }
                        Bitmap fullSizeBitmap = bdDraw.getBitmap();

                        Bitmap mScaledBitmap;
                        // The measured size is the target size of the copy.
                        int scaledWidth = this.getMeasuredWidth();
                        int scaledHeight = this.getMeasuredHeight();
                        int fullBitmapWidth = fullSizeBitmap.getWidth();
                        int fullBitmapHeight = fullSizeBitmap.getHeight();

                        Bitmap currBitmap = null;
                        // With equal sizes, roundBitmap is a copy of the drawable's bitmap, so
                        // recycling it leaves the drawable's own bitmap intact.
                        if (scaledWidth == fullBitmapWidth && scaledHeight == fullBitmapHeight) {
                            mScaledBitmap = fullSizeBitmap.copy(Bitmap.Config.ARGB_8888, false);
                        } else {
                            // scale to cover the view, then crop the center
                            Matrix scaleMatrix = new Matrix();
                            float scaleV = (((float) scaledWidth) / ((float) fullBitmapWidth)) + SCALE_RADIUS;
                            float scaleH = (((float) scaledHeight) / ((float) fullBitmapHeight)) + SCALE_RADIUS;
                            // The larger ratio makes both sides cover the view. Example: view
                            // 200x100, bitmap 400x400 gives ratios 0.5 and 0.25, so it scales to
                            // 200x200 and the crop below starts at (0, 50).
                            float scale = Math.max(scaleV, scaleH);
                            scaleMatrix.postScale(scale, scale);
                            currBitmap = Bitmap.createBitmap(fullSizeBitmap, 0, 0, fullBitmapWidth, fullBitmapHeight, scaleMatrix, true);

                            int fullBitmapWidth1 = currBitmap.getWidth();
                            int fullBitmapHeight1 = currBitmap.getHeight();
                            // Offsets centre the crop; the identity matrix makes it a plain cut of
                            // the scaled bitmap.
                            mScaledBitmap = Bitmap.createBitmap(currBitmap,
                                    (fullBitmapWidth1 - scaledWidth) / 2, (fullBitmapHeight1 - scaledHeight)
                                            / 2, scaledWidth, scaledHeight, new Matrix(), true);
                        }

                        this.roundBitmap = mScaledBitmap;
                        // Frees the intermediate scaled bitmap. It is null when no scaling was
                        // needed, and is the copy itself when the scaled size is the view's.
                        if (currBitmap != mScaledBitmap) {
                            clear(currBitmap);
                        }
                    }
                    // Draws the copy at the view's top-left corner without a paint.
                    canvas.drawBitmap(this.roundBitmap, 0, 0, null);
                }
            } else {
                super.onDraw(canvas);
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Clearing after super means the next onDraw builds its copy from the new drawable.
        super.setImageDrawable(drawable);
        // the copy of the old image is drawn no more
        clear(this.roundBitmap);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        try {
            // Clears the application-wide flag so drawing resumes, and arms the animation for the
            // next onSizeChanged.
            PrineTorApplication.getInstance().canNotDrawViewWhenRotate.set(false);
            this.withAnimation.set(true);
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }


    /**
     * Posts the start, so the animation begins on a later pass of the view's message queue,
     * outside onSizeChanged.
     */
    private void runAnimation() {
        Runnable anim = new Runnable() {

            @Override
            public void run() {
                RoundedImageView.this.startAnimation(animation);
            }
        };

        if (!dureAnimation.get()) {
            this.withAnimation.set(false);
            post(anim);
        }
    }

    /**
     * Skips null and already recycled bitmaps, so callers may call it repeatedly; roundBitmap is
     * not nulled, and onDraw's isRecycled check rebuilds it.
     */
    private void clear(Bitmap b) {
        if (b != null && !b.isRecycled()) {
            b.recycle();
        }
    }
}
