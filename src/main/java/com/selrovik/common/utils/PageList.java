/*
 * Declares both sides of paged loading. A PageListProxy serves pages of getPageSize items, is
 * handed its PageList through setPageList, and calls notificationSizeChange on that list as its
 * count grows.
 */
package com.selrovik.common.utils;

import com.selrovik.common.base.orion.OrionException;

/**
 * A list read page by page from a {@link PageListProxy}, told by the proxy when the number of
 * items it can serve grows.
 */
public interface PageList<E> {

    void notificationSizeChange(int size);

    /**
     * The source of the pages.
     */
    interface PageListProxy<E> {

        int getPageSize();

        /**
         * The items of one page; pages are numbered from 0.
         */
        ReleasableList<E> getList(int pageNumber) throws OrionException;

        void setPageList(PageList<E> pageList);

        /**
         * The number of items read so far.
         */
        int size();

        /**
         * True once all items have been read.
         */
        boolean isLoaded();
    }
}
