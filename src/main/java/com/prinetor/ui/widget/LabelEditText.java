/*
 * EditText that uses its hint as a label and shows a clear button on the right while it holds
 * text. Every text change, whether from the TextWatcher or the setText override, runs
 * updateRemoveBtn. That method keeps the left compound drawable and adds or removes the right one
 * according to a three-state lastStatus. onTouchEvent treats a square at the right edge as the
 * button: it swallows presses there and clears the text on release.
 */
package com.prinetor.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.prinetor.R;
import com.prinetor.ui.widget.font.RobotoRegularEditText;

public class LabelEditText extends RobotoRegularEditText {
	
	private static final int LAST_STATUS_UNKNOWN	= -1 ;
	private static final int LAST_STATUS_EMPTY		= 0 ;			
	private static final int LAST_STATUS_NOT_EMPTY	= 1 ;
	private static final String NAME_SPACE = "http://www.labels.example";	
	
	private Drawable removeBtnDrawable ;
	private Drawable leftDrawable;
	private Rect 	 delButtonRect ;
	private int lastStatus = -1;
	
	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			updateRemoveBtn();
		}
	};
	
	public LabelEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(textWatcher);
	}
	
	public LabelEditText(Context context) {
		super(context);
		addTextChangedListener(textWatcher);
	}
	
	public LabelEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addTextChangedListener(textWatcher);
	}
	
	private void initDelButton(){
		if ( removeBtnDrawable == null ){
			removeBtnDrawable = getResources().getDrawable(R.drawable.selector_close);
		}	
	}
	
	/**
	 * Return the text of the label to the user.
	 * */
	public CharSequence getLabel(){
		return super.getHint() ;
	}
	
	/**
	 * Set the text of the label.
	 * */
	public void setLabel(CharSequence label){
		super.setHint(label);		
	}	
	
	/**
	 * Set the text of the label as the parameter.
	 * */
	public void setLabel(int label){
		super.setHint(label);
	}
	
	protected void updateRemoveBtn(){
		String str_raw = getText().toString() ;
		try {
			// The left drawable is captured on the first update and then reused, so adding or
			// removing the clear button keeps it.
			if (leftDrawable == null) {
				Drawable[] compoundDrawables = getCompoundDrawables();
				leftDrawable = compoundDrawables != null
						&& compoundDrawables.length > 0 ? compoundDrawables[0]
						: null;
			}
		} catch (Exception e) {
		}
		if ( TextUtils.isEmpty(str_raw)){
			// Drawables are replaced only when the status changes. Going from NOT_EMPTY to empty
			// drops the button, and staying empty changes nothing.
			if ( lastStatus == LAST_STATUS_NOT_EMPTY ){
				
				setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
			}
			lastStatus = LAST_STATUS_EMPTY ; 
		} else {
			// The button is set only when an earlier update has recorded a status, so the first
			// update out of UNKNOWN records NOT_EMPTY without drawing the button.
			if ( lastStatus == LAST_STATUS_EMPTY || lastStatus == LAST_STATUS_NOT_EMPTY ){
				initDelButton();
				setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, removeBtnDrawable, null);
			}
			lastStatus = LAST_STATUS_NOT_EMPTY ;
		}
		
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
		updateRemoveBtn();
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean continueOnTouch = true;
		if (!TextUtils.isEmpty(super.getText().toString()) && isFocused()) {
			int eventaction = event.getAction();
			int x = (int) event.getX();
			int y = (int) event.getY();
			// The area is computed once, as a square as tall as the view with its left edge at the
			// width minus the right compound padding. For example, width 400, padding 60 and
			// height 48 give (340,0) to (388,48). Later resizing does not update it.
			if (delButtonRect == null) {
				int rectLeftCoord;	
				int rectLength;
				rectLeftCoord =  getWidth() - getCompoundPaddingRight();
				rectLength = getHeight();
				delButtonRect = new Rect(0, 0, rectLength, rectLength);
				delButtonRect.offsetTo(rectLeftCoord, 0);
			}
			boolean inDelArea = delButtonRect.contains(x, y);
			if ( inDelArea ){
				// DOWN and MOVE inside the area are consumed without reaching EditText, while UP
				// clears the text and is still passed to the superclass.
				switch (eventaction) {
					case MotionEvent.ACTION_DOWN:
						continueOnTouch = false ;
						break;
					case MotionEvent.ACTION_UP:
						super.setText(null);
						break;
					case MotionEvent.ACTION_MOVE:
						continueOnTouch = false ;
						break;
				}
			}
		}	
		return continueOnTouch ? super.onTouchEvent(event) : true ;
	}	

}
