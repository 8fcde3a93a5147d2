/*
 * Holds the current search state: a text filter, start and end dates, flags for whether the text
 * or date filter is on, and a hook for queuing an image download task for a record.
 */
package com.selrovik.common.core.miocrawlerdb.filesystem;

import com.selrovik.common.core.miocrawlerdb.PhotoFile;

public interface SearchFilterInterface {

    public void clearSearchCondtion();

    public String getSearchQueryFilter();

    public void setSearchQueryFilter(String searchQueryFilter);

    /**
     * FolderSearchCacheRecordForOrion compares these dates inclusively against CDATE, and only
     * when isDateFilterApplied returns true.
     */
    public long getSearchStartDate();

    public void setSearchStartDate(long searchStartDate);

    public long getSearchEndDate();

    public void setSearchEndDate(long searchEndDate);

    public boolean isSearchFilterApplied();

    public void setSearchFilterApplied(boolean searchFilterApplied);

    public boolean isDateFilterApplied();

    public void setDateFilterApplied(boolean dateFilterApplied);

    public void addImgDownloadTaskToLast(PhotoFile record);
}
