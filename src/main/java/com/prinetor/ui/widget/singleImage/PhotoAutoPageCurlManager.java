/*
 * Drives the page-curl slideshow by feeding bitmaps into a PhotoPageCurlView and posting redraw or
 * animate messages to it. Each incoming photo is redrawn onto a screen-sized black bitmap and
 * wrapped in a bitmap-shader drawable. It is stored in the view slot that mWhichChild does not
 * name, and then mWhichChild is flipped. The manager and the view share all of this state through
 * the view's public fields.
 */
package com.prinetor.ui.widget.singleImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.prinetor.util.Log;
import com.selrovik.common.utils.BitmapUtil;

public class PhotoAutoPageCurlManager extends BasePhotoAutoShowManager
{
	private static final String tag = "PhotoAutoPageCurlManager";
	private PhotoPageCurlView imageSwitcher;

	public int screenWidth;
	public int screenHeight;
	private DisplayMetrics metrics;
	private WindowManager manager;

	/**
	 * The view passed in must be a PhotoPageCurlView. Its manager field is set so that its handler
	 * can read isAnimationFinish.
	 */
	public PhotoAutoPageCurlManager(Context context, View view)
	{
		super(context, view);
		imageSwitcher = (PhotoPageCurlView) view;
		imageSwitcher.manager = this;
	}

	/**
	 * Reads the screen size first, because initPointCalculater builds the corner points from it;
	 * then posts a plain redraw.
	 */
	public void initOnStart()
	{
		isAnimationFinish.set(true);
		initScreen();
		imageSwitcher.initPointCalculater();
		imageSwitcher.sendHandlerMessage(PhotoPageCurlView.HANDLER_REFRESH);		
	}

	public void showNextBitmap(Bitmap bm)
	{
		if (bm != null)
		{
			synchronized (this)
			{
				initScreen();
				Bitmap scaled = scaleBitmap(bm);
				ShapeDrawable tempDrawable = initDrawable(scaled);
				// With mWhichChild 0 the photo goes into slot 1, and any other value puts it in
				// slot 0. On the first call mWhichChild is -1, so the photo lands in slot 0 and
				// mWhichChild becomes 0. That slot's previous scaled bitmap and original bitmap
				// are recycled before they are replaced.
				if (imageSwitcher.mWhichChild == 0)
				{
					imageSwitcher.drawable1 = tempDrawable;
					recycle(imageSwitcher.bitmap1);
					recycle(imageSwitcher.bitmapOrg1);

					imageSwitcher.bitmap1 = scaled;
					imageSwitcher.bitmapOrg1 = bm;
				}
				else
				{
					imageSwitcher.drawable0 = tempDrawable;
					recycle(imageSwitcher.bitmap0);
					recycle(imageSwitcher.bitmapOrg0);

					imageSwitcher.bitmap0 = scaled;
					imageSwitcher.bitmapOrg0 = bm;
				}

				boolean justStarted = false;
				if (imageSwitcher.mWhichChild == -1)
				{
					imageSwitcher.mWhichChild = 0;
					justStarted = true;
				}
				else if (imageSwitcher.mWhichChild == 0)
				{
					imageSwitcher.mWhichChild = 1;
				}
				else
				{
					imageSwitcher.mWhichChild = 0;
				}

				if (photoFactory != null) Log.d(tag, "setBitmap : " + activity.currentIndex + "/" + photoFactory.size() + " ... " + scaled);
				// The first photo is only drawn. Later photos post HANDLER_MOVE, which animates
				// only while isAnimationFinish is false.
				if (justStarted)
				{
					imageSwitcher.sendHandlerMessage(PhotoPageCurlView.HANDLER_REFRESH);
				}
				else
				{
					imageSwitcher.sendHandlerMessage(PhotoPageCurlView.HANDLER_MOVE);
				}
			}
		}
	}

	/**
	 * Init drawable for the animation
	 */
	private ShapeDrawable initDrawable(Bitmap bm)
	{
		ShapeDrawable tempDrawable = new ShapeDrawable();
		tempDrawable.getPaint().setShader(new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		tempDrawable.setBounds(0, 0, screenWidth, screenHeight);
		return tempDrawable;
	}

	/**
	 * The DisplayMetrics and WindowManager are fetched once and reused, and the size is re-read on
	 * every call. Once a photo has been shown, each filled slot is rebuilt from its kept original
	 * at the current size, and its old scaled bitmap is recycled. A change in display size
	 * therefore takes effect at the next photo.
	 */
	private void initScreen()
	{
		if (metrics == null)
		{
			metrics = new DisplayMetrics();
			manager = (WindowManager) imageSwitcher.getContext().getSystemService(Context.WINDOW_SERVICE);
		}
		manager.getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		imageSwitcher.screenWidth = screenWidth;
		imageSwitcher.screenHeight = screenHeight;

		if (imageSwitcher.mWhichChild != -1)
		{
			if (imageSwitcher.bitmap0 != null)
			{
				Bitmap temBitmap = imageSwitcher.bitmap0;
				imageSwitcher.bitmap0 = scaleBitmap(imageSwitcher.bitmapOrg0);
				imageSwitcher.drawable0 = initDrawable(imageSwitcher.bitmap0);
				temBitmap.recycle();
			}
			if (imageSwitcher.bitmap1 != null)
			{
				Bitmap temBitmap = imageSwitcher.bitmap1;
				imageSwitcher.bitmap1 = scaleBitmap(imageSwitcher.bitmapOrg1);
				imageSwitcher.drawable1 = initDrawable(imageSwitcher.bitmap1);
				temBitmap.recycle();
			}
		}
	}

	public void initAnimation()
	{
		imageSwitcher.initPointCalculater();
	}

	/**
	 * Returns a new ARGB_8888 bitmap of exactly screen size, filled black, with bm drawn into the
	 * bounds from BitmapUtil.getDrawableBounds. bm is not modified. On OutOfMemoryError a
	 * collection is requested and the error is rethrown to the caller.
	 */
	private Bitmap scaleBitmap(Bitmap bm)
	{
		Bitmap scaleBitmap = null;

		try
		{
			System.gc();
			scaleBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		}
		catch (OutOfMemoryError ex)
		{
			System.gc();
			throw ex;
		}

		Canvas canvas = new Canvas();
		canvas.setBitmap(scaleBitmap);
		canvas.drawARGB(0, 0, 0, 0);
		Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		Rect drawableBounds = BitmapUtil.getDrawableBounds(bm, screenWidth, screenHeight);
		RectF rf = new RectF(drawableBounds.left, drawableBounds.top, drawableBounds.right, drawableBounds.bottom);
		canvas.drawColor(Color.BLACK);
		Paint p = new Paint();
		canvas.drawBitmap(bm, rect, rf, p);
		return scaleBitmap;
	}

	/**
	 * Null or already recycled bitmaps are skipped, and nothing is recycled in the layout editor.
	 */
	private void recycle(Bitmap bm)
	{
		if (bm != null && !bm.isRecycled() && !imageSwitcher.isInEditMode())
		{
			bm.recycle();
		}
	}

	/**
	 * Holds the same lock as showNextBitmap, so no photo is swapped in during the restart. Any
	 * failure is only logged.
	 */
	public void onConfigurationChanged()
	{
		try
		{
			synchronized (this)
			{
				stop();
				resetBitmap();
				start();
			}
		}
		catch (Throwable e)
		{
			Log.e(tag, e.getMessage(), e);
		}
	}
}
