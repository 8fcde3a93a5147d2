/*
 * CheckBox whose label is drawn in the light Roboto font from the app's assets; each constructor
 * hands its arguments to the superclass, then calls style.
 */
package com.prinetor.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class RobotoLightCheckBox extends CheckBox {

	public RobotoLightCheckBox(Context context) {
		super(context);
		style(context);
	}

	public RobotoLightCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoLightCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}
	
	 /**
	  * Runs after the superclass has applied XML attributes, so the asset typeface replaces any
	  * typeface those attributes set.
	  */
	 private void style(Context context) {
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		this.setTypeface(myTypeface);
	}

}
