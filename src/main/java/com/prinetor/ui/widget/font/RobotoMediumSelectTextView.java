/*
 * TextView drawn in the medium Roboto asset font whose text colour depends on its state; each
 * constructor runs the superclass first, then style applies the typeface and the colour list
 * returned by getColor.
 */
package com.prinetor.ui.widget.font;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class RobotoMediumSelectTextView extends TextView {

	public RobotoMediumSelectTextView(Context context) {
		super(context);
		style(context);
	}

	public RobotoMediumSelectTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoMediumSelectTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}
	
	 private void style(Context context) {
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		this.setTypeface(myTypeface);
		// Called after the superclass constructor, so it overrides any textColor set in the
		// layout.
		this.setTextColor(getColor());
	}
	 
	public ColorStateList getColor(){
	    // The first matching state set wins; EMPTY_STATE_SET matches any state, so it has to be
	    // the last entry.
	    int[][] states = new int[][] {   
	        View.PRESSED_ENABLED_STATE_SET,  
	        View.EMPTY_STATE_SET                               
	    };  
	    int[] colors = new int[] {  
	        0xFF0C67A6,    
	        0xFF464646, 
	    }; 

	    // Pressed and enabled gives the first colour; every other state, such as pressed while
	    // disabled, gives the second.
	    return new ColorStateList(states, colors);
	}

}
