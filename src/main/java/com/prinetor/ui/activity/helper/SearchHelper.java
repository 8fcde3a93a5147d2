package com.prinetor.ui.activity.helper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selrovik.common.utils.Converter;
import com.prinetor.PrineTorApplication;
import com.prinetor.ui.activity.SearchActivity;

import java.util.Calendar;
import java.util.Date;

public class SearchHelper 
{
	private final SearchActivity searchActivity;

	public SearchHelper(SearchActivity activity) {
		searchActivity = activity;
	}
	
	/**
	 * Get the date information at specific year, month, day
	 * 
	 * @param startORend: 
	 * 						true: return the start time of the day<br>,
	 * 						false: return the end time of the day
	 * @return the specific date
	 */
	public static long getTime(int year, int month, int day, boolean startORend)
	{
		Calendar c = Calendar.getInstance();
		// month is Calendar's 0-based month. The startORend flag, not the time of day, picks which
		// end of the day is returned.
		c.set(year, month, day);
		Date d=c.getTime();
		
		long time = Converter.converDateToLongSecond(d, startORend);
		return time;
	}
	
	/**
	 * Get the year of the date
	 */
	public static int getYear(Date d){
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		int year=c.get(Calendar.YEAR);
		return year;
	}
	
	/**
	 * Get the month of the date
	 */
	public static int getMonth(Date d){
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// Returns a 1-based month (January = 1), unlike Calendar.MONTH. Callers subtract 1 before
		// passing it back to Calendar.set.
		int month=c.get(Calendar.MONTH)+1;
		return month;
	}
	
	/**
	 * Get the day of the date
	 */
	public static int getDay(Date d){
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		int day=c.get(Calendar.DATE);
		return day;
	}
	
	/**
	 * Get the last day in one month
	 * 
	 * @return the last day of the month
	 */
	public static int getLastDateByYearAndMonth(int year, int month){
		// month is 0-based because it goes straight into Calendar.MONTH. Example: year 2024, month
		// 1 (February) gives 1 March, and one day earlier gives 29.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DATE, 1);
		 
		// set the year of the date
		cal.set(Calendar.YEAR, year);
		 
		// set the month of the date
		cal.set(Calendar.MONTH, month);
		 
		// add one month to current month
		// in order to get first date of next month
		cal.add(Calendar.MONTH, +1);
		 
		// set the day of the date to 1,
		// i.e. first date of month
		cal.set(Calendar.DATE, 1);
		 
		// subtract one day from first date of next month,
		// i.e. last date of the month
		cal.add(Calendar.DATE, -1);
		 
		// the last date of the month
		Date date=cal.getTime();
		int day = getDay(date);
		return day;
	}
	
	/**
	 * Set all the EditText in the DatePicker disabled.
	  * @param dp
	  */
	public static void setDisabledTextViews(ViewGroup dp){
		// Recurses into nested groups so that EditTexts at any depth are disabled. Views of other
		// types are left untouched.
		int n = dp.getChildCount();
	    for(int x = 0; x < n; x++) {
	        View v = dp.getChildAt(x);
	        if(v instanceof EditText){
	            v.setFocusable(false);
	            v.setEnabled(false);
	        }else if(v instanceof ViewGroup)
	            setDisabledTextViews((ViewGroup)v);
	      }
	}
	
	/**
	 * Same year and month for startDate and endDate
	 */
	public void convertToSameYearAndMonth(){
		// startORend_selected == 1 moves the end date to match the start date; any other value
		// moves the start date. dateFilter 2 copies year and month, and 3 copies the year only.
		int startOrEnd = SearchActivity.startORend_selected;
		int dateFilter = SearchActivity.dateFilter_selected;
		// Align the end date with the start date
		if(startOrEnd == 1){
			int startYear = getYear(searchActivity.getStartDate());
			int startMonth = getMonth(searchActivity.startDate);
			Calendar c = Calendar.getInstance();
			Date endDate_temp = null;
			if(dateFilter == 2){	// In the sevelce of 'Month' and 'Day' filter, get the same year and month of startDate
				// getMonth is 1-based, hence the -1. Example: start 2023-05-10 and end 2024-08-20
				// with filter 2 gives an end of 2023-05-20.
				c.set(startYear, startMonth-1, Math.min(getDay(searchActivity.endDate), getLastDateByYearAndMonth(startYear, startMonth-1)));
				endDate_temp=c.getTime();	// match the endDate.month with startDate
			}else if(dateFilter == 3){	
				c.set(startYear, getMonth(searchActivity.endDate)-1, getDay(searchActivity.endDate));	// match the endDate.year with startDate.year
				endDate_temp=c.getTime();
			}
			searchActivity.endDate = endDate_temp;
			// false converts to the end of the day, so the whole end date is included.
			long endTime = Converter.converDateToLongSecond(endDate_temp, false);
			PrineTorApplication.searchFilterHelper.setSearchEndDate(endTime);
			
		}else {	// Align the start date with the end date
			int endYear = getYear(searchActivity.endDate);
			int endMonth = getMonth(searchActivity.endDate);
			Calendar c = Calendar.getInstance();
			Date startDate_temp = null;
			if(dateFilter == 2){	// In the sevelce of 'Month' and 'Day' filter, get the same year and month of endDate
				c.set(endYear, endMonth-1, Math.min(getDay(searchActivity.startDate), getLastDateByYearAndMonth(endYear, endMonth-1)));
				startDate_temp=c.getTime();	// match the startDate.month with endDate
			}else if(dateFilter == 3){		// match the startDate.year with endDate.year
				c.set(endYear, getMonth(searchActivity.startDate)-1, getDay(searchActivity.startDate));	
				startDate_temp=c.getTime();
			}
			searchActivity.startDate = startDate_temp;
			// true converts to the start of the day, so the whole start date is included.
			long startTime = Converter.converDateToLongSecond(startDate_temp, true);
			PrineTorApplication.searchFilterHelper.setSearchStartDate(startTime);
		}
	}
	
	public void ClearAllFilters() {
		//clear the edittext from original search
		searchActivity.editText.setText(null);
		
		searchActivity.mDateFilterCheck.setChecked(false);			
		PrineTorApplication.searchFilterHelper.setDateFilterApplied(false);
		
		PrineTorApplication.searchFilterHelper.setSearchQueryFilter("");
		// Both dates become today, ending at the end of today and starting at the start of today,
		// so the date filter is off and its range is a single day.
		PrineTorApplication.searchFilterHelper.setSearchEndDate(Converter.converDateToLongSecond(new Date(), false));
		PrineTorApplication.searchFilterHelper.setSearchStartDate(Converter.converDateToLongSecond(new Date(), true));
	}
}
