package com.selrovik.common.base.orion.model;

/**
 * Model class for metadb summary result set 
 *
 */
public class MetaDBSummaryResultSet {

	/**
	 * Summary size of metadb in bytes.
	 */
	public long size;

	/**
	 * Number of records in the metadb.
	 */
	public int fileCount;
}
