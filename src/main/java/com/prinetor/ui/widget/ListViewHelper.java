/*
 * ImageView that draws, over its own image, a dark gray horizontal line at the top of each of
 * itemCount equally tall rows. Row height comes from the first ListViewHelper styled attribute and
 * line length from the screen width. Both are read only by the constructors that take attributes,
 * and callers set the row count with setItemCount.
 */
package com.prinetor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.prinetor.R;

public class ListViewHelper extends ImageView {
	
	private int 		itemCount ; 
	private int 		itemHeight ;
	private int			itemWidth ; 
	private int			screenWidth ;
	private int			screenHeight ;
	private void init()
	{
		setClickable(true);
		setLongClickable(true);
		setFocusableInTouchMode(true);
	}
	/**
	 * Without attributes, itemHeight and itemWidth stay 0, so no visible lines are drawn.
	 */
	public ListViewHelper(Context context) {
		super(context);
		init();
	}
	
	public ListViewHelper(Context context, AttributeSet attrs) {
		super(context, attrs);
		setParams(context, attrs);
		init();
	}
	public ListViewHelper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setParams(context, attrs);
		init();
	}
	
	private void setParams(Context context, AttributeSet attrs)
	{
		TypedArray params = context.obtainStyledAttributes(attrs,R.styleable.ListViewHelper);
		itemHeight =  params.getInt(0, 0);
		DisplayMetrics dm = getContext().getApplicationContext().getResources().getDisplayMetrics();
		itemWidth = dm.widthPixels;
		screenWidth= dm.widthPixels;
		screenHeight= dm.heightPixels;		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setColor(Color.DKGRAY);
		float lineThick;
		// Lines are 1.0 px thick only on a screen exactly 800 wide and 1280 high, and 1.5 px
		// otherwise.
		if (screenHeight == 1280 && screenWidth == 800)
		{
			lineThick = 1.0f;
		} else {
			lineThick = 1.5f;
		}
		// one divider line at the top of each item
		for(int i = 0; i < itemCount; i++)
		{
			// For example, itemHeight 100 and itemCount 3 give lines spanning y 0–1.5, 100–101.5
			// and 200–201.5.
			canvas.drawRect(0, itemHeight * i, itemWidth, itemHeight * i + lineThick, paint);
		}
	}


	/**
	 * This does not invalidate the view, so the new count shows on the next draw.
	 */
	public void setItemCount(int listHelperCount){
		this.itemCount = listHelperCount ;
	}
}
