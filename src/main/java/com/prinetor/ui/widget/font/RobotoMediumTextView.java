/*
 * TextView drawn in the medium Roboto asset font that also decides from its layout whether to copy
 * its parent's drawable state, turning that on unless the XML says otherwise.
 */
package com.prinetor.ui.widget.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selrovik.common.utils.StringUtils;

public class RobotoMediumTextView extends TextView {

	public RobotoMediumTextView(Context context) {
		super(context);
		style(context, null);
	}

	public RobotoMediumTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context, attrs);
	}

	public RobotoMediumTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		style(context, attrs);
	}
	
	 private void style(Context context, AttributeSet attrs) {
		 
		// The one-argument constructor passes null attrs, so the lookup below is skipped and
		// parentState stays null.
		String parentState = null;
		
		if(attrs != null){
			// Reads the raw string of android:duplicateParentState as written in the layout.
			parentState = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "duplicateParentState");
		}
		
		// With no value given, copying the parent's state is switched on by default.
		if(StringUtils.isEmpty(parentState)){
			this.setDuplicateParentStateEnabled(true);
		}else{
			// Boolean.valueOf gives true only for "true" in any letter case, so "false" or "yes"
			// both turn copying off.
			boolean parentStateBool = Boolean.valueOf(parentState);
			this.setDuplicateParentStateEnabled(parentStateBool);
		}

		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		this.setTypeface(myTypeface);
	}

}
