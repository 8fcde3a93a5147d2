/*
 * TextView drawn in the light Roboto asset font whose text colour follows its state; each
 * constructor runs the superclass first, then style sets the typeface and the colour list built by
 * getColor.
 */
package com.prinetor.ui.widget.font;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class RobotoLightSelectTextView extends TextView {

	public RobotoLightSelectTextView(Context context) {
		super(context);
		style(context);
	}

	public RobotoLightSelectTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context);
	}

	public RobotoLightSelectTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context);
	}
	
	 private void style(Context context) {
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		this.setTypeface(myTypeface);
		// Being called after the superclass constructor, this replaces any textColor given in XML.
		this.setTextColor(getColor());
	}
	 
	public ColorStateList getColor(){
	    // Entries are matched in order and the first match wins; EMPTY_STATE_SET matches every
	    // state, so it must stay last or the pressed colour never shows.
	    int[][] states = new int[][] {   
	        View.PRESSED_ENABLED_STATE_SET,  
	        View.EMPTY_STATE_SET                               
	    };  
	    int[] colors = new int[] {  
	        0xFF0C67A6,    
	        0xFF5A5A5A, 
	    }; 

	    // A view that is both pressed and enabled takes the first colour; any other state falls
	    // through to the second.
	    return new ColorStateList(states, colors);
	}

}
