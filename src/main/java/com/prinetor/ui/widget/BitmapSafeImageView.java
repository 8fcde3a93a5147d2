/*
 * Wraps ImageView so that drawing is skipped once a bitmap it was given has been recycled.
 * setImageBitmap remembers the bitmap and marks the image as bitmap-backed, setImageDrawable and
 * setImageResource clear that mark, and onDraw checks it before drawing.
 */
package com.prinetor.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selrovik.common.utils.Log;

public class BitmapSafeImageView extends ImageView {
	
	private final static String tag = BitmapSafeImageView.class.getSimpleName();
	
	private Bitmap bitmap;
	private boolean isFromBitmap = false;

	public BitmapSafeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// The fields are set after the super call, so if that call goes through the overridden
		// setImageDrawable, its reset is overwritten.
		super.setImageBitmap(bm);
		bitmap = bm;
		isFromBitmap = true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		isFromBitmap = false;
		bitmap = null;
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		isFromBitmap = false;
		bitmap = null;
		super.setImageResource(resId);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// A bitmap-backed view whose bitmap is missing or recycled only logs a warning,
			// because drawing a recycled bitmap on a Canvas throws.
			if (isFromBitmap && (bitmap == null || bitmap.isRecycled())) {
				Log.w(tag, "onDraw bitmap isRecycled: " + (bitmap == null ? null : bitmap.isRecycled()));
			} else {
				super.onDraw(canvas);
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
	}

}
