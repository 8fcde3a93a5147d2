/*
 * Drops its drawable when detached from the window, so the view itself holds no reference to the
 * bitmap.
 */
package com.prinetor.ui.imageloader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Grid cell image that lets go of its bitmap when it leaves the window, so the bitmap can be
 * freed once the memory cache drops it too. Bitmaps are shared with ImageCache, so they are
 * never recycled here.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Done before super; nothing restores the image, so a view attached again stays empty
		// until an image is set.
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}
}
