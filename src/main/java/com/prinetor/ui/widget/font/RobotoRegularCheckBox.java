/*
 * CheckBox whose label is drawn in the regular Roboto font from the app's assets; each of the
 * three constructors lets the superclass apply its arguments, then calls style.
 */
package com.prinetor.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class RobotoRegularCheckBox extends CheckBox {

	public RobotoRegularCheckBox(Context context) {
		super(context);
		style(context);
	}

	public RobotoRegularCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoRegularCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		style(context);
	}
	
	 /**
	  * Because it runs after the superclass constructor, any typeface chosen in the layout is
	  * replaced by this asset font.
	  */
	 private void style(Context context) {
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		this.setTypeface(myTypeface);
	}

}
