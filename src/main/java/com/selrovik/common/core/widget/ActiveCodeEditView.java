/*
 * Splits a twelve-character code entry across three EditText fields of four characters each,
 * inflated from widget_active_code. Each field's DacTextWatcher strips a fifth character and,
 * after every edit, calls checkBtnActivate. That method joins the three trimmed values once all
 * are four characters long and reports the result to the registered CodeInputFinishListener. Key
 * listeners on the second and third fields move focus back when Delete is pressed in an empty
 * field, and clear() empties all three and refocuses the first.
 */
package com.selrovik.common.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selrovik.common.R;
import com.selrovik.common.utils.Log;

public class ActiveCodeEditView extends LinearLayout {
	private static final String tag = Log.getTag(ActiveCodeEditView.class);
	/**
	 * Holds the last complete code and is written only when all three fields are full, so it keeps
	 * its earlier value, or null, after a field is edited or clear() runs.
	 */
	private String mInputValue;

	private CodeInputFinishListener inputFinishListener;

	private EditText mDac1;
	private EditText mDac2;
	private EditText mDac3;

	public ActiveCodeEditView(Context context) {
		super(context);
		initView(context);
	}

	public ActiveCodeEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initView must run before the styled-attribute read below, because the overridden
		// setBackgroundResource dereferences the three fields and they would still be null.
		initView(context);

		// 获取自定义属性信息
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs,
					R.styleable.ActiveCodeEditView);
			// Index 0 is the first attribute of the ActiveCodeEditView styleable; when that
			// attribute is absent the fields get a transparent background.
			setBackgroundResource(a.getResourceId(0,
					android.R.color.transparent));
		} finally {
			if (a != null)
				a.recycle();
		}
	}

	@Override
	public void setBackgroundResource(int resid) {
		mDac1.setBackgroundResource(resid);
		mDac2.setBackgroundResource(resid);
		mDac3.setBackgroundResource(resid);
	}

	public void setEditWidth(int width) {
		mDac1.setWidth(width);
		mDac2.setWidth(width);
		mDac3.setWidth(width);
	}

	public void initView(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.widget_active_code, this, true);

		mDac1 = (EditText) this.findViewById(R.id.dac_1);
		mDac2 = (EditText) this.findViewById(R.id.dac_2);
		mDac3 = (EditText) this.findViewById(R.id.dac_3);

		mDac1.requestFocus();

		mDac1.addTextChangedListener(new DacTextWatcher(mDac1, mDac2));
		mDac2.addTextChangedListener(new DacTextWatcher(mDac2, mDac3));
		mDac3.addTextChangedListener(new DacTextWatcher(mDac3, null));

		mDac3.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				try {
					switch (event.getAction()) {
					case KeyEvent.ACTION_DOWN:
						// Acts only on key-down of Delete in an empty third field; returning false
						// lets the key still reach the field's default handling.
						if (KeyEvent.KEYCODE_DEL == keyCode) {
							if (mDac3.getText().length() == 0) {
								mDac2.requestFocus();
							}
						}
						break;
					case KeyEvent.ACTION_UP:
						break;
					}
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}

				return false;
			}
		});

		mDac2.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				try {
					switch (event.getAction()) {
					case KeyEvent.ACTION_DOWN:
						if (KeyEvent.KEYCODE_DEL == keyCode) {
							if (mDac2.getText().length() == 0) {
								mDac1.requestFocus();
							}
						}
						break;
					case KeyEvent.ACTION_UP:
						break;
					}
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}

				return false;
			}
		});
	}

	private boolean checkBtnActivate() {// 检测按钮状态
		String mDac1_value = mDac1.getText().toString().trim();
		String mDac2_value = mDac2.getText().toString().trim();
		String mDac3_value = mDac3.getText().toString().trim();
		// Example: fields "1234", "5678" and "90AB" each trim to four characters, so enabled is
		// true and mInputValue becomes "1234567890AB". The listener is called on every edit, with
		// false and the previous value while the code is incomplete.
		boolean enabled = mDac1_value.length() == 4 && mDac2_value.length() == 4
				&& mDac3_value.length() == 4;
		if (enabled) {
			mInputValue = mDac1_value + mDac2_value + mDac3_value;
		}
		
		if (inputFinishListener != null) {
			inputFinishListener.isFinish(enabled, mInputValue);
		}
		return enabled;
	}

	public String getVaule() {
		return mInputValue;
	}

	/**
	 * Each setText fires the watchers, so the listener is told finish is false, but mInputValue is
	 * not reset.
	 */
	public void clear() {
		mDac1.setText("");
		mDac2.setText("");
		mDac3.setText("");
		mDac1.requestFocus();

	}

	// 检测edittext 里充满4个字符时自动转向后面的一个edittext
	private class DacTextWatcher implements TextWatcher {
		final EditText currentDac;
		final EditText nextDac;
		int canelStart;
		int sourceLength;

		DacTextWatcher(EditText cDac, EditText nDac) {
			currentDac = cDac;
			nextDac = nDac;
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				// Example: the field held four characters (sourceLength 4) and one is typed at
				// index 2, so s is five long and delete(2, 2 + 5 - 4) removes just the inserted
				// character.
				if (s.length() == 5) {

					s.delete(canelStart, canelStart + s.length()
							- sourceLength);
				}
				checkBtnActivate();
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

			try {
				canelStart = start;
				String strFilter = currentDac.getText().toString().trim();
				// The trimmed length of the text as it was before this edit; afterTextChanged uses
				// it to size the deletion.
				sourceLength = strFilter.length();

				// This branch runs only when the text before the edit is already longer than four
				// characters. The character at the edit position is then appended to the next
				// field, which takes focus. The third field has no next field, so nothing moves
				// from it.
				if (s.length() > 4) {
					if (nextDac != null) {
						nextDac.append(s.charAt(start) + "");
						nextDac.requestFocus();
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}

	public void setInputFinishListener(CodeInputFinishListener inputFinishListener) {
		this.inputFinishListener = inputFinishListener;
	}



	public interface CodeInputFinishListener {
		public void isFinish(boolean finish, String value);
	}
}
