/*
 * CheckedTextView whose text is drawn in the regular Roboto font from the app's assets; each
 * constructor passes its arguments to the superclass first, then calls style to set the typeface.
 */
package com.prinetor.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class RobotoRegularCheckedTextView extends CheckedTextView {

	public RobotoRegularCheckedTextView(Context context) {
		super(context);
		style(context);
	}

	public RobotoRegularCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoRegularCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		style(context);
	}
	
	 /**
	  * Runs after the superclass has applied XML attributes, so this typeface overrides any
	  * typeface or text style given there; the check mark drawable is left untouched.
	  */
	 private void style(Context context) {
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		this.setTypeface(myTypeface);
	}

}
