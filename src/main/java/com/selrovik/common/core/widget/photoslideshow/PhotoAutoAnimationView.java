/*
 * Lets this package's slideshow code find its own AnimationProvider on the same switcher view the
 * singleImage code uses, so a single layout serves both.
 */
package com.selrovik.common.core.widget.photoslideshow;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The slideshow switcher of com.prinetor.ui.widget.singleImage, driven by this package's
 * AnimationProvider. Being a subclass, the one view in the shared single_image layout serves both
 * PhotoAutoAnimationManagers.
 */
public class PhotoAutoAnimationView extends com.prinetor.ui.widget.singleImage.PhotoAutoAnimationView {

	/**
	 * Hides the superclass's provider of the same name for PhotoAutoAnimationManager here.
	 */
	public AnimationProvider animProvider = new AnimationProvider();

	public PhotoAutoAnimationView(Context context) {
		super(context);
	}

	/**
	 * The constructor that layout inflation calls; it passes straight to the superclass.
	 */
	public PhotoAutoAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
