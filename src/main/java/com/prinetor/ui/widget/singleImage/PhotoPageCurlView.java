/*
 * A view that draws a page-curl transition between two photos held in public slots that
 * PhotoAutoPageCurlManager fills. onDraw paints both slot drawables in an order set by
 * mWhichChild, then the curl shape over them. The animation runs on a Handler. Each HANDLER_MOVE
 * step rebuilds the shapes from the moving corner pA, invalidates, moves pA left, and reposts
 * itself until the fold point pB passes END_POINT_X. initPointCalculater must run after
 * screenWidth and screenHeight are set.
 */
package com.prinetor.ui.widget.singleImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.prinetor.util.Log;

public class PhotoPageCurlView extends View
{

	private static final String tag = "PhotoPageCurlView";
	public static final int HANDLER_REFRESH = 0;
	public static final int HANDLER_MOVE = 1;
	private static final int MOVE_SPEED = 10;
	private static final int MOVE_ACCELARATOR = 5;
	private static final int END_POINT_X = -250;
	public int screenWidth;
	public int screenHeight;

	public ShapeDrawable drawable0 = null;
	public ShapeDrawable drawable1 = null;
	public Bitmap bitmap0 = null;
	public Bitmap bitmap1 = null;
	public Bitmap bitmapOrg0 = null;
	public Bitmap bitmapOrg1 = null;

	/**
	 * -1 means no photo yet. Otherwise the slot numbered mWhichChild is drawn underneath, and the
	 * other slot is drawn on top, clipped by the curl; that other slot also receives the next
	 * photo.
	 */
	public int mWhichChild = -1;

	public ShapeDrawable shapeDrawable = null;

	private Point pA;
	private Point pB;
	private Point pE;
	private Point pF;
	private Point pG;

	public PhotoAutoPageCurlManager manager = null;
	private int moveSpeed = MOVE_SPEED;

	private Handler handler = new Handler() {
		// The command travels in arg1 rather than what. HANDLER_MOVE does nothing once
		// isAnimationFinish is true.
		public void handleMessage(Message msg)
		{
			try
			{
				switch (msg.arg1)
				{
				case HANDLER_REFRESH:
				{
					postInvalidate(0, 0, screenWidth, screenHeight);
					break;
				}
				case HANDLER_MOVE:
				{
					if (!manager.isAnimationFinish.get())
					{
						refreshDrawable();
						postInvalidate(0, 0, screenWidth, screenHeight);
						// moveSpeed grows by MOVE_ACCELARATOR each step, so pA.x falls from
						// screenWidth by 10, 25 and then 45 pixels in total after three steps, or
						// 10n + 5n(n-1)/2 after n steps.
						pA.x = (pA.x - moveSpeed);
						moveSpeed += MOVE_ACCELARATOR;
						// This test uses the pB that refreshDrawable computed from pA before this
						// step's move. On stopping, the speed is reset and isAnimationFinish is
						// set, so any further move messages are ignored.
						if (pB.x > END_POINT_X)
						{
							sendHandlerMessage(PhotoPageCurlView.HANDLER_MOVE);
						}
						else
						{
							moveSpeed = MOVE_SPEED;
							manager.isAnimationFinish.set(true);
						}
					}
					break;
				}
				}
			}
			catch (Exception e)
			{
				Log.e(tag, "handler", e);
			}
		}
	};

	public PhotoPageCurlView(Context context)
	{
		super(context);
		try
		{
			init();
		}
		catch (Exception e)
		{
			Log.e(tag, "PhotoPageCurlView", e);
		}
	}

	public PhotoPageCurlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		try
		{
			init();
		}
		catch (Exception e)
		{
			Log.e(tag, "PhotoPageCurlView", e);
		}
	}

	public void init()
	{
		setClickable(true);
		setLongClickable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * Puts the moving corner pA at the bottom-right corner and takes pE, pG and pF from
	 * PointCalculater after giving it the current size. These are the calculator's own static
	 * Point objects, so a later updateScreen call changes them here too. A fresh, empty curl shape
	 * replaces the old one.
	 */
	public void initPointCalculater()
	{
		try
		{
			PointCalculater.updateScreen(screenWidth, screenHeight);
			pA = new Point(screenWidth, screenHeight);
			pE = PointCalculater.getpE();
			pG = PointCalculater.getpG();
			pF = PointCalculater.getpF();
			shapeDrawable = new ShapeDrawable();
			moveSpeed = MOVE_SPEED;
		}
		catch (Exception e)
		{
			Log.e(tag, "initScreen", e);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			super.onDraw(canvas);
			// Drawing is clipped to the stored screen size, and the background shows black
			// wherever no slot covers it.
			canvas.clipRect(0, 0, screenWidth, screenHeight);
			canvas.drawColor(Color.BLACK);

			if (mWhichChild == 0)
			{
				if (drawable0 != null)
				{
					drawable0.draw(canvas);
				}
				if (drawable1 != null)
				{
					drawable1.draw(canvas);
				}
			}
			else
			{
				if (drawable1 != null)
				{
					drawable1.draw(canvas);
				}
				if (drawable0 != null)
				{
					drawable0.draw(canvas);
				}
			}
			if (shapeDrawable != null)
			{
				shapeDrawable.draw(canvas);
			}
		}
		catch (Exception e)
		{
			Log.e(tag, "onDraw", e);
		}
	}

	/**
	 * Rebuilds the top slot's drawable as the triangle (0,0), pB, pA, pE filled with that slot's
	 * scaled bitmap. It also rebuilds the curl shape as the polygon pC, pA, pF, pG, pB, pD, shaded
	 * by a gradient along pC to pF. If the top slot is empty, only pB is updated. The method
	 * always returns true.
	 */
	public boolean refreshDrawable()
	{
		pB = PointCalculater.getPointB(pA);
		Point pC = PointCalculater.getPointC(pA);
		Point pD = PointCalculater.getPointD(pA, pB);

		ShapeDrawable drawableCurrentClip = null;
		Bitmap bitmapToUse = null;
		if (mWhichChild == 0)
		{
			drawableCurrentClip = drawable1;
			bitmapToUse = bitmap1;
		}
		else
		{
			drawableCurrentClip = drawable0;
			bitmapToUse = bitmap0;
		}

		if (drawableCurrentClip != null)
		{
			// page border
			Path itemPathToClip = new Path();
			itemPathToClip.moveTo(0, 0);
			itemPathToClip.lineTo(pB.x, pB.y);
			itemPathToClip.lineTo(pA.x, pA.y);
			itemPathToClip.lineTo(pE.x, pE.y);
			itemPathToClip.close();
			drawableCurrentClip.setShape(new PathShape(itemPathToClip, screenWidth, screenHeight));
			drawableCurrentClip.getPaint().setShader(
					new BitmapShader(bitmapToUse, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			drawableCurrentClip.setBounds(0, 0, screenWidth, screenHeight);

			if (shapeDrawable != null)
			{
				// curl border
				Path shadowPathToClip = new Path();
				shadowPathToClip.moveTo(pC.x, pC.y);
				shadowPathToClip.lineTo(pA.x, pA.y);
				shadowPathToClip.lineTo(pF.x, pF.y);
				shadowPathToClip.lineTo(pG.x, pG.y);
				shadowPathToClip.lineTo(pB.x, pB.y);
				shadowPathToClip.lineTo(pD.x, pD.y);
				shadowPathToClip.close();
				int white1 = 0xffffffff;
				int White2 = 0xffffffff;
				int gray = 0xee444444;
				int Black = 0x00000000;
				// The colour stops sit at 25%, 40%, 50% and 65% of the pC-to-pF line, and CLAMP
				// holds the end colours beyond them.
				LinearGradient linear_gradient = new LinearGradient(pC.x, pC.y, pF.x, pF.y, new int[]
				{ white1, White2, gray, Black }, new float[]
				{ 0.25f, 0.4f, 0.5f, 0.65f }, Shader.TileMode.CLAMP);
				shapeDrawable.setShape(new PathShape(shadowPathToClip, screenWidth, screenHeight));
				shapeDrawable.getPaint().reset();
				shapeDrawable.getPaint().setShader(linear_gradient);
				shapeDrawable.getPaint().setColor(0xffffffff);
				shapeDrawable.setBounds(0, 0, screenWidth, screenHeight);
			}
		}

		return true;
	}

	/**
	 * Each message is queued on the handler rather than run directly, so animation steps run one
	 * per message on the thread that created the view.
	 */
	public void sendHandlerMessage(int msgArg)
	{
		Message msg = new Message();
		msg.arg1 = msgArg;
		handler.sendMessage(msg);
	}

	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		if (visibility == GONE)
		{
			drawable0 = null;
			drawable1 = null;
			bitmap0 = null;
			bitmap1 = null;
			shapeDrawable = null;
			mWhichChild = -1;
		}
		else
		{
			manager.isAnimationFinish.set(true);
		}
	}

}
