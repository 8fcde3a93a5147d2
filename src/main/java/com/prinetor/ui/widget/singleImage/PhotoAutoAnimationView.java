/*
 * An ImageSwitcher that cross-fades between two image children. Each constructor runs init, which
 * installs fade-out and fade-in animations from an AnimationProvider and a factory that builds
 * each child as a full-size, fit-centred RecycledBitmapImageView.
 */
package com.prinetor.ui.widget.singleImage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.prinetor.ui.animation.AnimationProvider;
import com.prinetor.ui.widget.RecycledBitmapImageView;
import com.prinetor.util.Log;

public class PhotoAutoAnimationView extends ImageSwitcher
{

	private static final String tag = "PhotoAutoTestView";
	public AnimationProvider animProvider;

	public PhotoAutoAnimationView(Context context)
	{
		super(context);
		try
		{
			init();
		}
		catch (Exception e)
		{
			Log.e(tag, "PhotoAutoAnimationView", e);
		}
	}

	public PhotoAutoAnimationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		try
		{
			init();
		}
		catch (Exception e)
		{
			Log.e(tag, "PhotoAutoAnimationView", e);
		}
	}
	
	/**
	 * setFactory at once calls makeView to create the two children the switcher alternates
	 * between. An exception here is caught and logged by the constructor, which leaves the view
	 * only partly set up.
	 */
	public void init()
	{
		setClickable(true);
		setLongClickable(true);
		setFocusableInTouchMode(true);
		animProvider = new AnimationProvider();
		this.setOutAnimation(animProvider.fade_Out());
		this.setInAnimation(animProvider.fade_In());
		this.setFactory(viewFactory);
	}
	
	private ViewFactory viewFactory = new ViewFactory()
	{
		public View makeView()
		{
			ImageView view = new RecycledBitmapImageView(getContext());
			try
			{
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
				view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			catch (Exception e)
			{
				Log.e(tag, "viewFactory->makeView", e);
			}
			return view;
		}
	};
}
