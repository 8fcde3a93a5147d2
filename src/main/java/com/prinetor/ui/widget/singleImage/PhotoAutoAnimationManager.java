/*
 * Binds the slideshow manager to a PhotoAutoAnimationView (the view must be one), using its
 * animation provider for effects and showNext for switching images.
 */
package com.prinetor.ui.widget.singleImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public class PhotoAutoAnimationManager extends BasePhotoAutoShowManager {

	private PhotoAutoAnimationView imageSwitcher;
	
	public PhotoAutoAnimationManager(Context context, View view) {
		super(context, view);
		this.imageSwitcher = (PhotoAutoAnimationView)view;
	}

	@Override
	public void initOnStart() {
		imageSwitcher.getCurrentView().clearAnimation();
		imageSwitcher.animProvider.setAnimationDurations();
		imageSwitcher.animProvider.clearPanAndFadeOuts();
	}
	
	@Override
	public void showNextBitmap(Bitmap bitmap) {
		ImageView image = (ImageView) imageSwitcher.getNextView();
		image.setImageBitmap(bitmap);
		imageSwitcher.showNext();
	}
	
	@Override
	public void initAnimation() {
		// The incoming view must be set before getInAnimation so the second pan-and-zoom stage
		// runs on it. The out-animation is requested first, so it still uses the previous toFactor
		// and its queued offset.
		imageSwitcher.animProvider.setCurrentView(imageSwitcher.getNextView());
		imageSwitcher.clearAnimation();
				
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
		imageSwitcher.animProvider.updateWidthAndHeight(screenWidth,screenHeight);
				
		imageSwitcher.setOutAnimation(imageSwitcher.animProvider.getOutAnimation());
		imageSwitcher.setInAnimation(imageSwitcher.animProvider.getInAnimation());
		// Reopens the gate that the base run loop closes before each step.
		isAnimationFinish.set(true);
	}
}
