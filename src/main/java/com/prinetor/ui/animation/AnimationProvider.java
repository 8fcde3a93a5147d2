/*
 * Builds the in- and out-animations for a two-view slideshow, choosing the effect from the
 * preference's animation mode. In pan-and-zoom mode the effect is chained: the in-animation fades
 * the image in at a random offset and zoom, then onAnimationEnd starts a second stage that pans
 * the image from that offset to its negation while changing scale. Each first stage queues the
 * final offset so the next out-animation can fade the image out from where it stopped. Fields
 * written by one stage and read by a later one carry this state, so callers must set the current
 * view and screen size before requesting animations.
 */
package com.prinetor.ui.animation;

import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.prinetor.Preferences;
import com.selrovik.common.utils.MathUtils;
import com.selrovik.common.core.widget.photoslideshow.RotateAnimation;

import java.util.LinkedList;

public class AnimationProvider implements Animation.AnimationListener {

	private static final String tag = "AnimationProvider";

	// 幻灯动画风格
	public static final String PAN_AND_ZOOM = "panAndZoom";// 放大，并拼接

	public static final String FADE = "fade";// 淡入淡出

	public static final String CUBE = "cube";// 立方体 Z轴旋转

	public static final String PAGECURL = "pageCurl";// 卷边

	private static final int DURATION_CUBE = 800;

	/**
	 * Also the length of the first pan-and-zoom stage and of the pan-and-zoom out-animation, not
	 * just the plain fades.
	 */
	private static final int DURATION_FADE = 800;

	private Preferences preferences = null;

	/**
	 * One entry is added each time a first-stage animation is initialized, and panAndZoom_Out
	 * consumes them oldest first.
	 */
	private LinkedList<PanAndFadeOut> panAndFadeOuts = new LinkedList<PanAndFadeOut>();

	private View currentView;

	/**
	 * Both are drawn in [1.5, 1.8) when the first stage is built; the second stage scales from
	 * fromFactor to toFactor, and the next out-animation holds toFactor.
	 */
	private float fromFactor;

	private float toFactor;

	/**
	 * Written when the first stage is initialized; the "to" values are always the negated "from"
	 * values, so the pan crosses the center.
	 */
	private float mFromXDelta;
	private float mToXDelta;
	private float mFromYDelta;
	private float mToYDelta;

	/**
	 * Set only by updateWidthAndHeight and 0 until then; the cube effect reads width and centerY
	 * when it is built.
	 */
	private int width;
	private int centerX;
	private int height;
	private int centerY;

	private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;

	private int durationPanAndZoom;

	private int slideshowDuration;

	public AnimationProvider() {
		preferences = Preferences.getInstance();
		setAnimationDurations();
		accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
	}

	/**
	 * Converts the preference from seconds to milliseconds and caps the pan stage at 5000 ms, e.g.
	 * 3 s gives 3000 and 8 s gives 5000.
	 */
	public void setAnimationDurations() {
		slideshowDuration = preferences.getSlideshowDuration() * 1000;
		if (slideshowDuration < 5000) {
			durationPanAndZoom = slideshowDuration;
		} else {
			durationPanAndZoom = 5000;
		}
	}

	/**
	 * <p>
	 * 动画消失动画
	 * </p>
	 * 
	 * @return
	 */
	public Animation getOutAnimation() {

		// Any other mode, including PAGECURL, yields null.
		String animationMode = preferences.getAnimationMode();
		if (PAN_AND_ZOOM.equals(animationMode))
			return panAndZoom_Out();
		else if (FADE.equals(animationMode))
			return fade_Out();
		else if (CUBE.equals(animationMode))
			return cube_Out();
		else
			return null;
	}

	/**
	 * <p>
	 * 动画出现动画
	 * </p>
	 * 
	 * @return
	 */
	public Animation getInAnimation() {
		String animationMode = preferences.getAnimationMode();
		if (PAN_AND_ZOOM.equals(animationMode))
			return panAndZoom_In_Part1();
		else if (FADE.equals(animationMode))
			return fade_In();
		else if (CUBE.equals(animationMode))
			return cube_In();
		else
			return null;
	}

	@Override
	public void onAnimationStart(Animation anim) {
	}

	@Override
	public void onAnimationRepeat(Animation anim) {
	}

	/**
	 * Only the first pan-and-zoom stage registers this listener, so this starts the second stage
	 * on whichever view is current 2 ms later. The view is read again inside the Runnable because
	 * setCurrentView may have replaced or cleared it in the meantime.
	 */
	@Override
	public void onAnimationEnd(Animation anim) {
		if (this.currentView != null) {
			this.currentView.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						if (AnimationProvider.this.currentView != null) {
							AnimationProvider.this.currentView
									.startAnimation(panAndZoom_In_Part2());
						}
					} catch (Exception e) {
						Log.e(tag, "onAnimationEnd", e);
					}
				}
			}, 2);
		}
	}

	/**
	 * <p>
	 * 放大拼接 消失效果
	 * </p>
	 * 
	 * @return
	 */
	private Animation panAndZoom_Out() {
		Animation anim = null;
		// An empty queue, for example right after clearPanAndFadeOuts, falls back to a plain fade.
		PanAndFadeOut panAndFadeOut = panAndFadeOuts.poll();
		if (panAndFadeOut != null) {
			AnimationSet animSet = new AnimationSet(true);
			// A fixed scale at toFactor, where the previous second stage ended, so the outgoing
			// image does not jump in size while it fades.
			Animation zoomOut = new ScaleAnimation(toFactor, toFactor, toFactor,
					toFactor, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animSet.addAnimation(zoomOut);
			animSet.addAnimation(panAndFadeOut);
			animSet.setDuration(DURATION_FADE);
			animSet.setFillAfter(true);
			anim = animSet;
		} else {
			anim = fade_Out();
		}
		return anim;
	}

	/**
	 * <p>
	 * 放大拼接 出现效果 入
	 * </p>
	 * 
	 * @return
	 */
	private Animation panAndZoom_In_Part1() {
		AnimationSet animSet = new AnimationSet(true);
		Animation panAndFade = new Animation() {
			@Override
			public void initialize(int width, int height, int parentWidth,
					int parentHeight) {
				super.initialize(width, height, parentWidth, parentHeight);
				// The offset is up to ±10% of the view size, e.g. width 1000 and a random 0.05
				// give 50 before splitFloat, and then mToXDelta becomes -50.
				mFromXDelta = MathUtils.splitFloat(width
						* MathUtils.randomFloat(-0.1f, 0.1f));
				mFromYDelta = MathUtils.splitFloat(height
						* MathUtils.randomFloat(-0.1f, 0.1f));
				mToXDelta = -mFromXDelta;
				mToYDelta = -mFromYDelta;

				panAndFadeOuts.add(new PanAndFadeOut(mToXDelta, mToYDelta));
			}

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				// The offset stays fixed during the fade-in; the actual pan happens in
				// panAndZoom_In_Part2.
				t.getMatrix().setTranslate(mFromXDelta, mFromYDelta);
				// 透明度从 0 渐变到 1
				t.setAlpha(interpolatedTime);
			}
		};
		fromFactor = MathUtils.randomFloat(1.5f, 1.8f);
		toFactor = MathUtils.randomFloat(1.5f, 1.8f);
		Animation zoomIn = new ScaleAnimation(fromFactor, fromFactor,
				fromFactor, fromFactor, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animSet.addAnimation(zoomIn);
		animSet.addAnimation(panAndFade);
		animSet.setDuration(DURATION_FADE);
		animSet.setFillAfter(true);
		// This listener makes onAnimationEnd launch the second stage.
		animSet.setAnimationListener(this);
		return animSet;
	}

	/**
	 * <p>
	 * 放大拼接 出现效果 出
	 * </p>
	 * 
	 * @return
	 */
	private Animation panAndZoom_In_Part2() {
		Animation anim = null;
		AnimationSet animSet = new AnimationSet(true);
		Animation zoomOut = new ScaleAnimation(fromFactor, toFactor,
				fromFactor, toFactor, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animSet.addAnimation(zoomOut);
		Animation pan = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				float dx = mFromXDelta;
				float dy = mFromYDelta;

				// With equal endpoints the value stays put; otherwise it interpolates linearly,
				// e.g. from 50 to -50 at time 0.5 gives 0.
				if (mFromXDelta != mToXDelta) {
					dx = mFromXDelta + ((mToXDelta - mFromXDelta)
							* interpolatedTime);
				}
				if (mFromYDelta != mToYDelta) {
					dy = mFromYDelta + ((mToYDelta - mFromYDelta)
							* interpolatedTime);
				}

				t.getMatrix().setTranslate(dx, dy);
			}
		};

		animSet.addAnimation(pan);
		// Uses the capped slideshow duration rather than the 800 ms fade, so the slow pan fills
		// most of the display time.
		animSet.setDuration(durationPanAndZoom);
		animSet.setFillAfter(true);
		anim = animSet;
		return anim;
	}

	/**
	 * <p>
	 * z 轴旋转消失效果
	 * </p>
	 * 
	 * @return
	 */
	private Animation cube_Out() {
		Animation anim = null;
		AnimationSet animSet = new AnimationSet(true);
		// Built from width and centerY, which stay 0 unless updateWidthAndHeight ran first.
		RotateAnimation rotation = new RotateAnimation(0.0f, -90.0f, width,
				centerY, 0.0f, true);
		animSet.addAnimation(rotation);
		// Slides the view one full parent width to the left, while cube_In slides the new one in
		// from one width to the right.
		animSet.addAnimation(new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0F, Animation.RELATIVE_TO_PARENT,
				-1.0F, Animation.RELATIVE_TO_PARENT, 0.0F,
				Animation.RELATIVE_TO_PARENT, 0F));

		animSet.setDuration(DURATION_CUBE);
		animSet.setFillAfter(true);
		animSet.setInterpolator(accelerateDecelerateInterpolator);
		anim = animSet;
		return anim;
	}

	/**
	 * <p>
	 * z轴旋转出现效果
	 * </p>
	 * 
	 * @return
	 */
	private Animation cube_In() {
		Animation anim = null;
		AnimationSet animSet = new AnimationSet(true);
		RotateAnimation rotation = new RotateAnimation(90.0f, 0.0f, 0.0f,
				centerY, 0.0f, false);
		animSet.addAnimation(rotation);
		animSet.addAnimation(new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1.0F, Animation.RELATIVE_TO_PARENT,
				0.0F, Animation.RELATIVE_TO_PARENT, 0.0F,
				Animation.RELATIVE_TO_PARENT, 0F));
		animSet.setDuration(DURATION_CUBE);
		animSet.setFillAfter(true);
		animSet.setInterpolator(accelerateDecelerateInterpolator);
		anim = animSet;
		return anim;
	}

	/**
	 * <p>
	 * 淡出效果
	 * </p>
	 * 
	 * @return
	 */
	public Animation fade_Out() {
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0f);
		anim.setDuration(DURATION_FADE);
		return anim;
	}

	/**
	 * <p>
	 * 淡入效果
	 * </p>
	 * 
	 * @return
	 */
	public Animation fade_In() {
		AlphaAnimation anim = new AlphaAnimation(0f, 1.0f);
		anim.setDuration(DURATION_FADE);
		return anim;
	}

	private class PanAndFadeOut extends Animation {
		private float toXDelta;
		private float toYDelta;

		private PanAndFadeOut(float toXDelta, float toYDelta) {
			this.toXDelta = toXDelta;
			this.toYDelta = toYDelta;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Keeps the last pan offset and fades alpha from 1 to 0.
			t.getMatrix().setTranslate(toXDelta, toYDelta);
			t.setAlpha(1f - interpolatedTime);
		}
	}

	public void updateWidthAndHeight(int screenWidth, int screenHeight) {
		setWidth(screenWidth);
		setHeight(screenHeight);
	}

	private void setWidth(int width) {
		this.width = width;
		// Integer halving, e.g. 1081 gives 540.
		this.centerX = this.width / 2;
	}

	private void setHeight(int height) {
		this.height = height;
		this.centerY = this.height / 2;
	}

	public void setCurrentView(View currentView) {
		this.currentView = currentView;
	}

	/**
	 * Drops pending offsets, so the next pan-and-zoom out-animation becomes a plain fade.
	 */
	public void clearPanAndFadeOuts() {
		this.panAndFadeOuts.clear();
	}

}
