/*
 * A folder entry whose virtual path and status come from its first child FileCache. It also acts
 * as a CacheStatusChangedListener that records when a reported cache reaches status 2.
 */
package com.prinetor.model;

import com.prinetor.core.CacheStatusChangedListener;

import java.util.List;

public class FolderCache extends FileCache implements
		CacheStatusChangedListener {

	private static final long serialVersionUID = 1L;

	private static final String tag = FolderCache.class.getSimpleName();

	private transient List<FileCache> children;

	public FolderCache(PhotoFile folderFile) {
		super(folderFile, "tn96s1");
	}

	/**
	 * Null when there are no children; otherwise the first child's virtual path.
	 */
	@Override
	public String getVirtualPath() {
		List<FileCache> children = getChildren();
		return children == null || children.isEmpty() ? null : children
				.get(0).getVirtualPath();
	}

	/**
	 * Sets the field directly, so reaching 2 here fires no further event.
	 */
	@Override
	public void onCacheStatusChanged(Cache cache) {
		if (cache.getCacheStatus() == 2) {
			this.cacheStatus = 2;
		}
	}

	/**
	 * Status 2 is sticky. Below that, the status mirrors the first child's whenever children
	 * exist.
	 */
	@Override
	public int getCacheStatus() {
		if (children != null && !children.isEmpty()) {
			if (cacheStatus != 2)
				cacheStatus = children.get(0).getCacheStatus();
		}
		return cacheStatus;
	}

	public synchronized List<FileCache> getChildren() {
		return children;
	}

	/**
	 * A null list is ignored and the current children are kept.
	 */
	public synchronized void setChildren(List<FileCache> children) {
		if (children != null) {
			this.children = children;
		}
	}
}
