package com.selrovik.common.base.orion.model;

import java.util.List;

/**
 * Model class for metadb result set 
 *
 */
public class MetadbInfoResultSet {

	/**
	 * List of all file information in the meta db.
	 */
	public List<WdFile> fileInfoList;
	
	/**
	 * Start timeStamp of miocrawler metadb.
	 */
	public long startTime;
	
	/**
	 * Keeps the caller's list object itself, so later changes to that list show through here.
	 */
	public MetadbInfoResultSet(List<WdFile> fileInfoList, long startTime) {
		this.fileInfoList = fileInfoList;
		this.startTime = startTime;
	}
	
}
