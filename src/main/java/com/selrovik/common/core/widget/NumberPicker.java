/*
 * Keeps mCurrent as the value and treats the EditText as a view of it. Buttons, the repeat
 * runnable and setCurrent/setRange change mCurrent and then redraw the text through updateView.
 * Typing goes the other way: the TextWatcher accepts a number within bounds without reformatting
 * the field, and leaving the field redraws it. Only user changes (steps, repeats and accepted
 * typing) reach the OnChangedListener.
 */
package com.selrovik.common.core.widget;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selrovik.common.R;

/**
 * A number between two bounds, with an up button, a text field and a down button. Stepping past
 * one bound wraps to the other; holding a button repeats the step every speed ms. A typed number
 * counts once it lies within the bounds.
 */
public class NumberPicker extends LinearLayout {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String toString(int value);
	}

	/** Shows 1 as "01". */
	public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		@Override
		public String toString(int value) {
			// Uses the default locale's digits.
			return String.format("%02d", value);
		}
	};

	/**
	 * Bound to the looper of the thread that builds the view, so repeats run on that thread.
	 */
	private final Handler mHandler = new Handler();
	private final EditText mText;
	private final Button mIncrementButton;
	private final Button mDecrementButton;
	private int mStart;
	private int mEnd;
	private int mCurrent;
	/**
	 * Default delay between repeats, in ms.
	 */
	private long mSpeed = 300;
	private Formatter mFormatter;
	private OnChangedListener mListener;
	/** +1 or -1 while a button is held, else 0. */
	private int mRepeatStep;

	private final Runnable mRepeater = new Runnable() {
		@Override
		public void run() {
			// Release sets mRepeatStep to 0, so the next run neither steps nor posts again, and
			// the chain ends.
			if (mRepeatStep != 0) {
				changeCurrent(mCurrent + mRepeatStep);
				mHandler.postDelayed(this, mSpeed);
			}
		}
	};

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		mIncrementButton = (Button) findViewById(R.id.increment);
		mDecrementButton = (Button) findViewById(R.id.decrement);
		mText = (EditText) findViewById(R.id.timepicker_input);

		OnClickListener click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing focus makes the focus listener redraw the field first, so a half-typed
				// entry does not stay next to the new value.
				mText.clearFocus();
				changeCurrent(mCurrent + (v == mIncrementButton ? 1 : -1));
			}
		};
		OnLongClickListener longClick = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mText.clearFocus();
				// Returning true consumes the long click, so no extra single step fires on
				// release.
				mRepeatStep = v == mIncrementButton ? 1 : -1;
				mHandler.post(mRepeater);
				return true;
			}
		};
		OnTouchListener release = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// CANCEL also ends the repeat, for example when the finger slides off and the
				// system cancels the gesture.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					mRepeatStep = 0;
				}
				// Returns false so the button still handles its own click and long click.
				return false;
			}
		};
		mIncrementButton.setOnClickListener(click);
		mIncrementButton.setOnLongClickListener(longClick);
		mIncrementButton.setOnTouchListener(release);
		mDecrementButton.setOnClickListener(click);
		mDecrementButton.setOnLongClickListener(longClick);
		mDecrementButton.setOnTouchListener(release);

		mText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(s.toString());
					// Each keystroke that forms a number within bounds counts at once. In 1..12,
					// typing "12" first accepts 1 and then 12, with two notifications. Text
					// written by updateView parses to mCurrent, so it does not notify.
					if (value >= mStart && value <= mEnd && value != mCurrent) {
						int old = mCurrent;
						mCurrent = value;
						notifyChange(old);
					}
				} catch (NumberFormatException e) {
					// not a number (yet): the value stays
				}
			}
		});
		// Leaving the field shows the value again, so an entry out of the bounds is undone.
		mText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					updateView();
				}
			}
		});
		// Shows 0 until setRange or setCurrent is called.
		updateView();
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	public void setFormatter(Formatter formatter) {
		mFormatter = formatter;
		updateView();
	}

	/**
	 * Sets the bounds; the value becomes start.
	 */
	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		// Neither this nor setCurrent calls the listener. start is not checked against end.
		mCurrent = start;
		updateView();
	}

	public void setCurrent(int current) {
		// Not checked against the bounds, so a value outside them is shown as given.
		mCurrent = current;
		updateView();
	}

	public int getCurrent() {
		return mCurrent;
	}

	/**
	 * Delay in ms between two steps while a button is held.
	 */
	public void setSpeed(long speed) {
		mSpeed = speed;
	}

	/**
	 * At most length characters can be typed.
	 */
	public void setLengthInputFilter(int length) {
		// Replaces any filters the field already had.
		mText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mIncrementButton.setEnabled(enabled);
		mDecrementButton.setEnabled(enabled);
		mText.setEnabled(enabled);
	}

	private void changeCurrent(int current) {
		// Wraps at the ends. In 1..12, stepping up from 12 gives 1 and stepping down from 1 gives
		// 12.
		if (current > mEnd) {
			current = mStart;
		} else if (current < mStart) {
			current = mEnd;
		}
		int old = mCurrent;
		mCurrent = current;
		// The listener is called on every step, even when start equals end and the value stays the
		// same; it runs before the field is redrawn.
		notifyChange(old);
		updateView();
	}

	private void notifyChange(int old) {
		if (mListener != null) {
			mListener.onChanged(this, old, mCurrent);
		}
	}

	private void updateView() {
		String text = mFormatter == null ? String.valueOf(mCurrent) : mFormatter.toString(mCurrent);
		// Setting text only when it differs avoids moving the cursor and firing the watcher again.
		if (!text.equals(mText.getText().toString())) {
			mText.setText(text);
			// Puts the cursor after the last digit.
			mText.setSelection(mText.getText().length());
		}
	}
}
