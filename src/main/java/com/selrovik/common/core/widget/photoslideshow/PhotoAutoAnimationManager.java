/*
 * Ties the slideshow loop to an animated view switcher and to a private preferences file holding
 * the effect, interval and shuffle settings. initOnStart resets the switcher's current animation
 * and the provider's timing and queue. initAnimation, which the base loop runs on the UI thread,
 * asks the provider for in and out animations of the stored effect and then sets isAnimationFinish
 * so the loop may move on. showNextBitmap loads a bitmap into the hidden view and flips to it.
 */
package com.selrovik.common.core.widget.photoslideshow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

/**
 * photo auto show manager
 */

public class PhotoAutoAnimationManager extends BasePhotoAutoShowManager {

	public static final String SLIDE_SHOW_PREFERENCES_FILE = PhotoAutoAnimationManager.class.getPackage() + ".slide_show_setting";
	private PhotoAutoAnimationView imageSwitcher;
	private SharedPreferences sharedPreferences;

	public PhotoAutoAnimationManager(Activity activity,View view, BasePhotoAutoShowManager.PhotoAutoShowInterface photoAutoShowInterface, int nextIndex) {
    	super(activity, view, photoAutoShowInterface, nextIndex) ;
    	// The view passed in must be a PhotoAutoAnimationView or this cast throws.
    	imageSwitcher = (PhotoAutoAnimationView) view;
		sharedPreferences = activity.getSharedPreferences(SLIDE_SHOW_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }
	
	@Override
	public void initOnStart() {
		imageSwitcher.getCurrentView().clearAnimation() ;
		imageSwitcher.animProvider.setAnimationDurations(getSlideshowDuration());
		imageSwitcher.animProvider.clearPanAndFadeOuts();
	}
	
	@Override
	public void showNextBitmap(final Bitmap bitmap) {
		ImageView image = (ImageView) imageSwitcher.getNextView();
		image.setImageBitmap(bitmap);
		imageSwitcher.showNext() ;
	}
	
	@Override
	public void initAnimation() {
		// The next view becomes the one the second pan-and-zoom stage runs on once it has been
		// shown.
		imageSwitcher.animProvider.setCurrentView(imageSwitcher.getNextView());
		imageSwitcher.clearAnimation();
		
		int widthPixels= activity.getResources().getDisplayMetrics().widthPixels;
		int heightPixels = activity.getResources().getDisplayMetrics().heightPixels;
		imageSwitcher.animProvider.updateWidthAndHeight(widthPixels, heightPixels);
		
		imageSwitcher.setOutAnimation(imageSwitcher.animProvider.getOutAnimation(getAnimationMode()));
		imageSwitcher.setInAnimation(imageSwitcher.animProvider.getInAnimation(getAnimationMode()));
		// Released only here, after both animations are set, so the base loop waits for this
		// before building another pair.
		isAnimationFinish.set(true);
	}
	
	public String getAnimationMode(){
		String buildModel = Build.MODEL;
		String animationMode = sharedPreferences.getString("animationMode", AnimationProvider.DEFAULT_SLIDESHOW_EFFECT);
		// On the three listed device models a stored pageCurl is swapped for panAndZoom; any other
		// stored value passes through unchanged.
		if (("GT-I9505G".equals(buildModel) ||
				"GT-I9505".equals(buildModel)||
				"GT-I9500".equals(buildModel)) && AnimationProvider.PAGECURL.equals(animationMode)){
			animationMode = AnimationProvider.PAN_AND_ZOOM;
		}
		return animationMode;
	}
	
	public boolean getIsLockScreen(){
		return sharedPreferences.getBoolean("isLockScreen", false);
	}
	
	public int getSlideshowDuration() {
		// Seconds; the default 4 gives a 4000 ms pan-and-zoom stage in the provider.
		return sharedPreferences.getInt("slideshowDuration", 4);
	}
	
	public boolean getSlideshowShuffleMode(){
		return sharedPreferences.getBoolean("shuffleMode", false);
	}
}
