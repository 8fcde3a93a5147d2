/*
 * Holds the current search conditions for search code to read through SearchFilterInterface: a
 * text query, start and end dates, and two flags saying whether the text and date filters are
 * applied. The setters only store values. clearSearchCondtion turns both filters off, empties the
 * query and sets both dates to zero. addImgDownloadTaskToLast forwards a photo to the
 * application's download manager when one exists.
 */
package com.prinetor.ui.activity.helper;

import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.core.miocrawlerdb.filesystem.SearchFilterInterface;
import com.prinetor.PrineTorApplication;

public class SearchFilterHelper implements SearchFilterInterface {
	private boolean isDateFilterApplied=false;	//flag for date filter selected
	private boolean isSearchFilterApplied=false;	//flag for search filter selected
	private String searchQueryFilter = "";
	private long searchStartDate = 0;
	private long searchEndDate = 0;
	
	@Override
	public String getSearchQueryFilter() {
		return searchQueryFilter;
	}

	@Override
	public void setSearchQueryFilter(String searchQuery) {
		// A null query is stored as an empty string, and any other query is trimmed, so "  cat "
		// is stored as "cat".
		if((searchQuery==null))
		{
			this.searchQueryFilter = "";
		}
		else
		{
			this.searchQueryFilter = searchQuery.trim();
		}
	}

	@Override
	public long getSearchStartDate() {
		return searchStartDate;
	}

	@Override
	public void setSearchStartDate(long searchStartDates) {
		this.searchStartDate = searchStartDates;
	}

	@Override
	public long getSearchEndDate() {
		return searchEndDate;
	}

	@Override
	public void setSearchEndDate(long searchEndDates) {
		this.searchEndDate = searchEndDates;
	}
	
	@Override
	public boolean isDateFilterApplied() {
		return isDateFilterApplied;
	}

	@Override
	public void setDateFilterApplied(boolean isDateFilterApplied) {
		this.isDateFilterApplied = isDateFilterApplied;
	}

	@Override
	public boolean isSearchFilterApplied() {
		return isSearchFilterApplied;
	}

	@Override
	public void setSearchFilterApplied(boolean isSearchFilterApplied) {
		this.isSearchFilterApplied = isSearchFilterApplied;
	}

	@Override
	public void clearSearchCondtion() {
		setSearchFilterApplied(false);
		setDateFilterApplied(false);
		setSearchQueryFilter("");
		setSearchEndDate(0);
		setSearchStartDate(0);
	}

	@Override
	public void addImgDownloadTaskToLast(PhotoFile photoFile) {
		// When the global manager is null, the request is dropped without error.
		if(PrineTorApplication.downloadImageTaskManager != null)
		{			
			PrineTorApplication.downloadImageTaskManager.addTaskToLast(photoFile);
		}
	}

}
