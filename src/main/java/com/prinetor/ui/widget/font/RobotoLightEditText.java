/*
 * EditText whose text is drawn in the light Roboto font from the app's assets; each constructor
 * passes its arguments to the superclass first, then calls style.
 */
package com.prinetor.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class RobotoLightEditText extends EditText {

	public RobotoLightEditText(Context context) {
		super(context);
		style(context);
	}

	public RobotoLightEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoLightEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}
	
	 /**
	  * Runs after the superclass has applied XML attributes, so any typeface set in the layout is
	  * replaced by this one.
	  */
	 private void style(Context context) {
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		this.setTypeface(myTypeface);
	}

}
