/*
 * Fills the inherited WdFile fields through setters, one field each.
 */
package com.prinetor.model;

import com.selrovik.common.base.orion.model.WdFile;

/**
 * One entry of an Orion directory listing, as read by OrionServerAgent.getDirectory. It is the
 * WdFile record of the newer code under the name the upload code uses; the setters map the
 * listing fields onto it.
 */
public class OrionCameraPhoto extends WdFile {

	public void setDir(boolean isDir) {
		this.isFolder = isDir;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Null while no size was set, as for a folder entry.
	 */
	public Long getSize() {
		// Any negative size gives null, while zero is a real size and is returned as 0.
		return size < 0 ? null : Long.valueOf(size);
	}

	public void setPath(String path) {
		this.fullPath = path;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMdate(long mdate) {
		this.modifiedDate = mdate;
	}
}
