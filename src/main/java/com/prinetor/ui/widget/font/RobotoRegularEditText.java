/*
 * EditText whose text is drawn in the regular Roboto font from the app's assets; each of the three
 * constructors calls the superclass first, then style.
 */
package com.prinetor.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class RobotoRegularEditText extends EditText {

	public RobotoRegularEditText(Context context) {
		super(context);
		style(context);
	}

	public RobotoRegularEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoRegularEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}
	
	 /**
	  * Because the superclass constructor has already applied XML attributes, this asset typeface
	  * replaces any typeface they set.
	  */
	 private void style(Context context) {
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		this.setTypeface(myTypeface);
	}

}
