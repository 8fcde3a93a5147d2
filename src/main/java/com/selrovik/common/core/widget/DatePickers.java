/*
 * Keeps its own year, month and day fields as the source of truth; the three NumberPickers only
 * display them. updateDate sets all three fields, clamps the day, then refreshes the pickers.
 * Setting a picker here never calls its listener. The setm* setters change only the fields, so the
 * owner must follow them with adjustMaxDay and updateDaySpinner, or the day can exceed the month
 * and the day picker can show stale values.
 */
package com.selrovik.common.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.selrovik.common.R;

import java.util.Calendar;

/**
 * A date as three number pickers: day, month (shown 1-12, held 0-11) and year. It starts on
 * today. The owner listens to the pickers (getmDayPicker() ...) and writes the changes back with
 * setmDay/setmMonth/setmYear, then adjustMaxDay() and updateDaySpinner(). Whole dates come in
 * through updateDate.
 */
public class DatePickers extends FrameLayout {
	/**
	 * Bounds of the year picker.
	 */
	private static final int DEFAULT_START_YEAR = 1900;
	private static final int DEFAULT_END_YEAR = 2100;

	public interface OnDateChangedListener {
		void onDateChanged(DatePickers view, int year, int monthOfYear, int dayOfMonth);
	}

	public OnDateChangedListener mOnDateChangedListener;

	private final NumberPicker mDayPicker;
	private final NumberPicker mMonthPicker;
	private final NumberPicker mYearPicker;
	private int mDay;
	private int mMonth;
	private int mYear;

	public DatePickers(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attaches the layout to this view; the three pickers are looked up from it.
		LayoutInflater.from(context).inflate(R.layout.date_picker, this, true);
		mDayPicker = (NumberPicker) findViewById(R.id.day);
		mMonthPicker = (NumberPicker) findViewById(R.id.month);
		mYearPicker = (NumberPicker) findViewById(R.id.year);
		mMonthPicker.setRange(1, 12);
		mYearPicker.setRange(DEFAULT_START_YEAR, DEFAULT_END_YEAR);
		Calendar today = Calendar.getInstance();
		// Calendar.MONTH is 0-based, which matches what updateDate expects.
		updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * @param monthOfYear 0-11
	 */
	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		mYear = year;
		mMonth = monthOfYear;
		mDay = dayOfMonth;
		// Clamps the day before the pickers are set. For example, day 31 of month 1 (February) in
		// a non-leap year becomes 28.
		adjustMaxDay();
		// NumberPicker.setCurrent checks no bounds and calls no listener, so this only changes
		// what is shown.
		mYearPicker.setCurrent(mYear);
		mMonthPicker.setCurrent(mMonth + 1);
		updateDaySpinner();
	}

	/**
	 * Brings the day back into the month, e.g. 31 becomes 30 in April.
	 */
	public void adjustMaxDay() {
		int max = getMaxDay();
		if (mDay > max) {
			mDay = max;
		}
	}

	/**
	 * Bounds the day picker by the days of the month and shows the day.
	 */
	public void updateDaySpinner() {
		// setRange resets the picker to 1, so setCurrent must come after it.
		mDayPicker.setRange(1, getMaxDay());
		mDayPicker.setCurrent(mDay);
	}

	private int getMaxDay() {
		// clear() drops the current time fields. Day 1 stops a lenient Calendar from rolling, for
		// example, a 31st into the next month before the maximum is read.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(mYear, mMonth, 1);
		// Depends on the year: 29 for February in a leap year, 28 otherwise.
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Enables or disables all three pickers (range mode).
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mDayPicker.setEnabled(enabled);
		mMonthPicker.setEnabled(enabled);
		mYearPicker.setEnabled(enabled);
	}

	/**
	 * Month mode: month and year can change, the day cannot.
	 */
	public void setMonthEnabled() {
		// Enabling everything first and then disabling the day gives the final state; reversing
		// the two calls would re-enable the day.
		setEnabled(true);
		mDayPicker.setEnabled(false);
	}

	/**
	 * Year mode: only the year can change.
	 */
	public void setYearEnabled() {
		// Same order as month mode: enable everything, then turn off day and month.
		setEnabled(true);
		mDayPicker.setEnabled(false);
		mMonthPicker.setEnabled(false);
	}

	public int getYear() {
		return mYear;
	}

	/**
	 * @return 0-11
	 */
	public int getMonth() {
		return mMonth;
	}

	public int getDayOfMonth() {
		return mDay;
	}

	public NumberPicker getmDayPicker() {
		return mDayPicker;
	}

	public NumberPicker getmMonthPicker() {
		return mMonthPicker;
	}

	public NumberPicker getmYearPicker() {
		return mYearPicker;
	}

	public int getmYear() {
		return mYear;
	}

	public void setmYear(int year) {
		mYear = year;
	}

	public int getmMonth() {
		return mMonth;
	}

	/**
	 * Takes 0-11 and checks nothing; the pickers are not updated.
	 */
	public void setmMonth(int month) {
		mMonth = month;
	}

	public int getmDay() {
		return mDay;
	}

	public void setmDay(int day) {
		mDay = day;
	}
}
