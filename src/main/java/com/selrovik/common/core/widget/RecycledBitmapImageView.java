/*
 * An image view that frees its previous bitmap when a different one is set, while showing shared
 * default thumbnails that its state switches do not free. bitmapStatus records whether the current
 * image is a caller bitmap or the online or offline default. setDefaultImage switches to a default
 * only when that default is not already shown.
 */
package com.selrovik.common.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.selrovik.common.R;

/**
 * image view that recycles its previous bitmap when the image changes
 * @Description	<默认图标改变时,能自动回收Bitmap内存>
 */
public class RecycledBitmapImageView extends ImageView {
	private Bitmap oldBitmap;
	private int bitmapStatus = BITMAP_STATUS_NONE;
	
	private static final int BITMAP_STATUS_NONE = -1;
	private static final int BITMAP_STATUS_ONLINE_DEFAULT = 0;
	private static final int BITMAP_STATUS_OFFLINE_DEFAULT = 1;
	private static final int BITMAP_STATUS_NORMAL = 2;
	
	//load from drawable never recycle
	private static Bitmap bitmapOnline = null;
	private static Bitmap bitmapOffline = null;

	public RecycledBitmapImageView(Context context) {
		super(context);
		try {
			// The static defaults are decoded here, so only views built with this constructor load
			// them, and both defaults are the same image. On OutOfMemoryError the decode is
			// retried at half width and height.
			bitmapOffline = BitmapFactoryInstrumentation.decodeStream(context.getResources().openRawResource(R.drawable.thumb_default));
			bitmapOnline = bitmapOffline;
		} catch (OutOfMemoryError e) {
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = 2;
			bitmapOffline = BitmapFactoryInstrumentation.decodeStream(context.getResources().openRawResource(R.drawable.thumb_default), null, bitmapOptions);
			bitmapOnline = bitmapOffline;
		}
    }

	public RecycledBitmapImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RecycledBitmapImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);

		// Example: with bitmap A shown in the normal state, setting B recycles A. Coming from a
		// default state, the else branch only switches to normal, so the shared default is not
		// recycled on that path.
		if(bitmapStatus == BITMAP_STATUS_NORMAL && oldBitmap != bm){
			recycleBitmap();
		}else {
			bitmapStatus = BITMAP_STATUS_NORMAL;
		}
		
		oldBitmap = bm;
	}

	public void setDefaultImage(boolean isNoneFile, boolean isOnline) {
		if (isNoneFile || !isOnline) {
			if (bitmapStatus != BITMAP_STATUS_OFFLINE_DEFAULT) {
				if(bitmapStatus == BITMAP_STATUS_NORMAL){
					recycleBitmap();
				}
				setImageBitmap(bitmapOffline);
				// Set after setImageBitmap has just marked the state normal, so the next caller
				// bitmap does not recycle the default.
				bitmapStatus = BITMAP_STATUS_OFFLINE_DEFAULT;
			}
		} else {
			if (bitmapStatus != BITMAP_STATUS_ONLINE_DEFAULT) {
				if(bitmapStatus == BITMAP_STATUS_NORMAL){
					recycleBitmap();
				}
				setImageBitmap(bitmapOnline);
				bitmapStatus = BITMAP_STATUS_ONLINE_DEFAULT;
			}
		}
	}

	public void recycleBitmap(){
		// Guards against a second recycle, which happens when setDefaultImage recycles and
		// setImageBitmap then sees the same old bitmap.
		if (oldBitmap != null && (!oldBitmap.isRecycled())) {
			oldBitmap.recycle();
		}
	}
}
