/*
 * Holds one volume's status as public fields that the API layer fills in.
 */
package com.selrovik.common.base.orion.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for the mediacrawler status of one volume (API 2.1): its id, its state and the
 * counts of each of its categories.
 */
public class MediacrawlerStatus {

	public String volume_id;

	public String volume_state;

	/**
	 * Starts empty rather than null.
	 */
	public List<category> categoryList = new ArrayList<category>();
}
