/*
 * Builds the in and out animations a view switcher plays for each slideshow effect, chosen by the
 * effect string passed to getInAnimation and getOutAnimation. The pan-and-zoom in animation runs
 * in two stages. The first fades the view in at a random offset and scale. This object, as its
 * listener, then starts the second stage on the current view, which slides and zooms toward the
 * mirrored offset. Offsets and scale factors live in shared fields written by the first stage, and
 * each first stage queues a matching fade-out that the next pan-and-zoom out animation consumes.
 * Cube effects use the width and half height given through updateWidthAndHeight.
 */
package com.selrovik.common.core.widget.photoslideshow;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.MathUtils;

import java.util.LinkedList;

/**
 * this class provides the pan&zoom, fade and cube animations for photo auto show
 */

public class AnimationProvider implements Animation.AnimationListener{

    private static final String tag = "AnimationProvider";

    public static final String DEFAULT_SLIDESHOW_EFFECT = "pageCurl";
    public static final String PAGECURL = "pageCurl";
    public static final String PAN_AND_ZOOM = "panAndZoom";
    public static final String FADE = "fade";
    public static final String CUBE= "cube";
    private static final int DURATION_CUBE = 800;
    private static final int DURATION_FADE = 800;

    private int slideshowDuration;
    private int durationPanAndZoom;
    /**
     * FIFO of fade-outs, one queued each time a first stage initializes and polled by
     * panAndZoom_Out, so each out animation ends at the offset its in animation reached.
     */
    private LinkedList <PanAndFadeOut> panAndFadeOuts = new LinkedList<PanAndFadeOut>();
    private int width;
    private int centerY;
    /**
     * Offsets of the current pan, shared by both stages: written when a first stage initializes
     * and read live by the second stage, so a newer first stage overwrites them.
     */
    private float mFromXDelta;
    private float mFromYDelta;
    private float mToXDelta;
    private float mToYDelta;
    /**
     * Scale factors picked per first stage; the second stage zooms from fromFactor to toFactor and
     * the out animation holds toFactor.
     */
    private float fromFactor;
    private float toFactor;
    private View currentView;
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;

    public AnimationProvider(){
        setAnimationDurations(5);
        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    }

    /**
     * Takes seconds; the second pan-and-zoom stage gets the interval capped at 5000 ms, e.g. 4
     * gives 4000 ms and 8 gives 5000 ms.
     */
    public void setAnimationDurations(int duration){
        slideshowDuration = duration * 1000;
        if(slideshowDuration<5000){
            durationPanAndZoom = slideshowDuration;
        }else{
            durationPanAndZoom = 5000;
        }
    }

    /**
     * Returns null for any effect other than the three handled here, including pageCurl, which is
     * also the default effect.
     */
    public Animation getOutAnimation(String selectedEffect){
        Animation outAnimation = null;
        if(PAN_AND_ZOOM.equals(selectedEffect)){
            outAnimation = panAndZoom_Out();
        }else if(FADE.equals(selectedEffect)){
            outAnimation = fade_Out();
        }else if((CUBE.equals(selectedEffect))){
            outAnimation = cube_Out();
        }
        return outAnimation;
    }

    public Animation getInAnimation(String selectedEffect){
        Animation inAnimation = null;
        if(PAN_AND_ZOOM.equals(selectedEffect)){
            inAnimation = panAndZoom_In_Part1();
        }else if(FADE.equals(selectedEffect)){
            inAnimation = fade_In();
        }else if((CUBE.equals(selectedEffect))){
            inAnimation = cube_In();
        }
        return inAnimation;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * In this class only the first pan-and-zoom stage registers this listener. After a 2 ms delay
     * it starts the second stage on whichever view is current then, rechecking for null because
     * setCurrentView may change it meanwhile.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if(null!=currentView){
            currentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(null!=currentView){
                            currentView.startAnimation(panAndZoom_In_Part2());
                        }
                    }catch (Exception e) {
                        Log.e(tag, "onAnimationEnd", e);
                    }
                }
            }, 2);
        }
    }

    /**
     *  Animation Pan&Zoom Effect
     */
    private Animation panAndZoom_Out(){
        Animation outAnim = null;
        // An empty queue, for example after clearPanAndFadeOuts or before any first stage has
        // initialized, falls back to a plain fade-out.
        PanAndFadeOut panAndFadeOut = panAndFadeOuts.poll();
        if(null!=panAndFadeOut){
            AnimationSet animationSet = new AnimationSet(true);
            // Fixed at toFactor so the outgoing view keeps the size the second stage left it at,
            // while the queued animation holds its end offset and fades alpha from 1 to 0.
            ScaleAnimation scaleAnima = new ScaleAnimation(toFactor, toFactor, toFactor, toFactor, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animationSet.addAnimation(scaleAnima);
            animationSet.addAnimation(panAndFadeOut);
            animationSet.setDuration(DURATION_FADE);
            animationSet.setFillAfter(true);
            outAnim = animationSet;
        }else{
            outAnim = fade_Out();
        }
        return outAnim;
    }

    private Animation panAndZoom_In_Part1(){
        AnimationSet animSet = new AnimationSet(true);

        Animation panAndFade = new Animation() {
            @Override
            public void initialize(int width, int height, int parentWidth, int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
                // Offsets are computed in initialize because the view size is only known there;
                // the end offset mirrors the start, e.g. a start of 30 px gives an end of -30 px.
                mFromXDelta = MathUtils.splitFloat(width * MathUtils.randomFloat(-0.1f, 0.1f));
                mFromYDelta = MathUtils.splitFloat(height * MathUtils.randomFloat(-0.1f, 0.1f));
                mToXDelta = -mFromXDelta;
                mToYDelta = -mFromYDelta;
                // Queued now so the next out animation can pick up where this pan will end.
                panAndFadeOuts.add(new PanAndFadeOut(mToXDelta, mToYDelta));
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                t.getMatrix().setTranslate(mFromXDelta, mFromYDelta);
                // Holds the start offset while alpha rises from 0 to 1 over the 800 ms set
                // duration.
                t.setAlpha(interpolatedTime);
            }

        };
        float factorMax = 1.5f;
        float factorMin = 1.8f;
        // Both factors are drawn with MathUtils.randomFloat from the bounds 1.5 and 1.8 as passed.
        fromFactor = MathUtils.randomFloat(factorMax, factorMin);
        toFactor = MathUtils.randomFloat(factorMax, factorMin);

        ScaleAnimation scaleAnima_1 = new ScaleAnimation(fromFactor, fromFactor, fromFactor, fromFactor, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animSet.addAnimation(scaleAnima_1);
        animSet.addAnimation(panAndFade);
        animSet.setDuration(DURATION_CUBE);
        animSet.setFillAfter(true);
        animSet.setAnimationListener(this);

        return animSet;
    }

    private Animation panAndZoom_In_Part2(){
        AnimationSet animSet = new AnimationSet(true);
        // Zooms from fromFactor to toFactor about the view centre while panAnimation moves
        // linearly with interpolated time from the start offset to the end offset, all over
        // durationPanAndZoom.
        ScaleAnimation scaleAnima_2 = new ScaleAnimation(fromFactor, toFactor, fromFactor, toFactor, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animSet.addAnimation(scaleAnima_2);

        Animation panAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float X = mFromXDelta;
                float Y = mFromYDelta;
                if (mFromXDelta != mToXDelta) {
                    X = mFromXDelta + ((mToXDelta - mFromXDelta) * interpolatedTime);
                }
                if (mFromYDelta != mToYDelta) {
                    Y = mFromYDelta + ((mToYDelta - mFromYDelta) * interpolatedTime);
                }
                t.getMatrix().setTranslate(X, Y);
            }
        };
        animSet.addAnimation(panAnimation);
        animSet.setDuration(durationPanAndZoom);
        animSet.setFillAfter(true);
        return animSet;
    }

    /**
     * Animation Cube Effect
     */
    private Animation cube_Out(){

        AnimationSet animationSet = new AnimationSet(true);
        RotateAnimation rotateAnimation = new RotateAnimation(0, -90, width, centerY, 0f, true);
        animationSet.addAnimation(rotateAnimation);

        // Slides the outgoing view left by its own width; cube_In slides the incoming view from
        // one width to its right back into place.
        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animationSet.addAnimation(translate);
        animationSet.setDuration(DURATION_FADE);
        animationSet.setFillAfter(true);
        animationSet.setInterpolator(accelerateDecelerateInterpolator);
        return animationSet;
    }

    private Animation cube_In(){
        AnimationSet animationSet = new AnimationSet(true);
        // width and centerY stay zero until updateWidthAndHeight has been called, so cube
        // animations built earlier get zero arguments here.
        RotateAnimation rotateAnimation = new RotateAnimation(90, 0, 0, centerY, 0f, false);
        animationSet.addAnimation(rotateAnimation);

        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animationSet.addAnimation(translate);
        animationSet.setDuration(DURATION_FADE);
        animationSet.setFillAfter(true);
        animationSet.setInterpolator(accelerateDecelerateInterpolator);
        return animationSet;
    }

    /**
     * Animation Fade Effect
     */
    public Animation fade_Out(){
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
        alphaAnimation.setDuration(DURATION_FADE);
        return alphaAnimation;
    }

    public Animation fade_In(){
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
        alphaAnimation.setDuration(DURATION_FADE);
        return alphaAnimation;
    }

    public void updateWidthAndHeight(int widthPixels, int heightPixels) {
        setWidth(widthPixels);
        setHeight(heightPixels);
    }

    private void setWidth(int width) {
        this.width = width;
    }

    private void setHeight(int height) {
        // Only half the height is kept, as the vertical argument to the cube rotations.
        this.centerY = height / 2;
    }

    public void setCurrentView(View currentView){
        this.currentView = currentView;
    }

    /**
     * After this the next pan-and-zoom out animation falls back to a fade until a new first stage
     * queues an entry.
     */
    public void clearPanAndFadeOuts(){
        panAndFadeOuts.clear();
    }

    /**
     * Out half of a pan: holds the end offset of the pan it was created for while alpha falls from
     * 1 to 0.
     */
    private class PanAndFadeOut extends Animation{
        private float toXDelta;
        private float toYDelta;

        private PanAndFadeOut(float toXDelta, float toYDelta){
            this.toXDelta = toXDelta;
            this.toYDelta = toYDelta;
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            t.getMatrix().setTranslate(toXDelta, toYDelta);
            t.setAlpha(1.0f - interpolatedTime);
        }
    }
}
