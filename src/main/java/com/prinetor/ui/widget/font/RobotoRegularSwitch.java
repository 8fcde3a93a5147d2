/*
 * Switch whose text is drawn in the regular Roboto font from the app's assets; each constructor
 * passes its arguments to the superclass first, then calls style.
 */
package com.prinetor.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Switch;

public class RobotoRegularSwitch extends Switch {

	public RobotoRegularSwitch(Context context) {
		super(context);
		style(context);
	}

	public RobotoRegularSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoRegularSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		style(context);
	}
	
	 /**
	  * Runs after the superclass has read XML attributes, so this typeface overrides any typeface
	  * chosen in the layout.
	  */
	 private void style(Context context) {
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		this.setTypeface(myTypeface);
	}

}
