/*
 * Converts calendar dates to and from the seconds values held in the CacheAgentManager search
 * cache, and keeps the start and end dates of a SearchActivity in step. Static helpers read year,
 * month and day fields through Calendar. The instance methods read the activity's static selection
 * flags and date fields, rewrite one date from the other, and store the result in the cache
 * singleton. setDisabledTextViews walks a view tree and locks every EditText inside it.
 */
package com.prinetor.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prinetor.core.CacheAgentManager;
import com.prinetor.ui.activity.SearchActivity;

import java.util.Calendar;
import java.util.Date;

public class SearchHelper {

	/**
	 * Activity whose date fields, text field and checkbox the instance methods read and overwrite.
	 */
	private final SearchActivity searchActivity;

	public SearchHelper(SearchActivity activity) {
		this.searchActivity = activity;
	}

	public static long getTime(int year, int monthOfYear, int dayOfMonth,
			boolean beginningOfDay) {
		
		Calendar cal = Calendar.getInstance();
		// set keeps the current time of day, and monthOfYear goes straight to Calendar, so it is
		// zero-based (0 is January).
		cal.set(year, monthOfYear, dayOfMonth);
		Date date = cal.getTime();

		long result = Converter.converDateToLongSecond(date, beginningOfDay);
		return result;
	}

	public static int getYear(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR);
	}
	
	public static int getMonth(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar months are zero-based, so March yields 2 + 1 = 3; callers subtract one again
		// before passing it back to Calendar.
		return cal.get(Calendar.MONTH)+1;
	}
	

	public static int getDay(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_MONTH);
	}

    // Gets the last date of the month as an int
    public static int getLastDateByYearAndMonth(int year, int month){
        // The month here is zero-based. Day 1 is set first so that setting the month cannot roll
        // over: on the 31st, February would otherwise become March. For 2024 and month 1, the date
        // moves to March 1, then back one day to February 29, and 29 is returned.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);

        Date theDate = cal.getTime();
        return getDay(theDate);
    }

	public static void setDisabledTextViews(ViewGroup viewGroup){
	    int total = viewGroup.getChildCount();
	    // Recurses depth-first into nested groups; views that are neither EditText nor ViewGroup
	    // are left untouched.
	    for (int i = 0; i < total; i++) {
	        View view = viewGroup.getChildAt(i);
	        if (view instanceof EditText) {
	        	view.setFocusable(false);
	            view.setEnabled(false);
	        } else if (view instanceof ViewGroup)
	        	setDisabledTextViews((ViewGroup) view);
	    }
	}
	
	/**
	 * Copies the year and month from the date being edited onto the other date and caches the
	 * result. temp stays null unless dateFilter_selected is 2 or 3.
	 */
	public void convertToSameYearAndMonth(){
		
		Date temp = null;
		if (SearchActivity.startORend_selected == 1){
			int year = getYear(searchActivity.getStartDate());
			int month = getMonth(searchActivity.startDate);
			Calendar c = Calendar.getInstance();
			if(SearchActivity.dateFilter_selected == 2){//date
				int day = getDay(searchActivity.endDate);
				// The other date's day is clamped to the length of the target month: a start of
				// 2024-02-10 with end day 31 gives min(31, 29) = 29, so the end date becomes
				// 2024-02-29.
				c.set(year, month-1, Math.min(day, getLastDateByYearAndMonth(year, month-1)));
				temp = c.getTime();
			}else if (SearchActivity.dateFilter_selected == 3){//yymm
				// Only the year is taken from the start date; the end date keeps its own month and
				// day.
				c.set(year, getMonth(searchActivity.endDate)-1, getDay(searchActivity.endDate));
				temp = c.getTime();
			}
			searchActivity.endDate = temp;
			
			// The end date is cached with the flag false, and the start date below with true.
			long time = Converter.converDateToLongSecond(temp, false);
			CacheAgentManager.getInstance().setSearchEndDate(time);
		
		}else{
			int year = getYear(searchActivity.endDate);
			int month = getMonth(searchActivity.endDate);			
			Calendar c = Calendar.getInstance();
			if(SearchActivity.dateFilter_selected == 2){//date
				int day = getDay(searchActivity.startDate);
				// Same clamp in the other direction, using the end date's year and month.
				c.set(year, month-1, Math.min(day, getLastDateByYearAndMonth(year, month-1)));
				temp = c.getTime();
			}else if (SearchActivity.dateFilter_selected == 3){//yymm
				c.set(year, getMonth(searchActivity.startDate)-1, getDay(searchActivity.startDate));
				temp = c.getTime();
			}
			searchActivity.startDate = temp;
			long time = Converter.converDateToLongSecond(temp, true);	
			CacheAgentManager.getInstance().setSearchStartDate(time);
		}
		
	}
	
	/**
	 * Resets the query box and date checkbox, then clears every cached search setting: the query
	 * to an empty string and both dates to 0.
	 */
	public void ClearAllFilters(){
			searchActivity.editText.setText(null);
			searchActivity.mDateFilterCheck.setChecked(false);
			CacheAgentManager.getInstance().setSearchFilterApplied(false);
			CacheAgentManager.getInstance().setDateFilterApplied(false);
			CacheAgentManager.getInstance().setSearchQueryFilter("");
			CacheAgentManager.getInstance().setSearchEndDate(0L);
			CacheAgentManager.getInstance().setSearchStartDate(0L);
			
	}
	
}
