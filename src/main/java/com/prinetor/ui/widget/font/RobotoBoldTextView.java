/*
 * TextView whose text is drawn in the bold Roboto font from the app's assets; each of the three
 * constructors calls the superclass first, then style.
 */
package com.prinetor.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoBoldTextView extends TextView {

	public RobotoBoldTextView(Context context) {
		super(context);
		style(context);
	}

	public RobotoBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}
	
	 /**
	  * Because it runs after the superclass constructor, this typeface overrides any typeface or
	  * text style attributes given in the layout.
	  */
	 private void style(Context context) {
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
		this.setTypeface(myTypeface);
	}

}
