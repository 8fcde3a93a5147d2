/*
 * Button whose text is drawn in the bold Roboto font from the app's assets; each constructor lets
 * the superclass apply its arguments first, then calls style.
 */
package com.prinetor.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class RobotoBoldButton extends Button {

	public RobotoBoldButton(Context context) {
		super(context);
		style(context);
	}

	public RobotoBoldButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoBoldButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}
	
	 /**
	  * Runs after the superclass has read any XML attributes, so this asset typeface replaces
	  * whatever typeface those attributes chose.
	  */
	 private void style(Context context) {
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
		this.setTypeface(myTypeface);
	}

}
