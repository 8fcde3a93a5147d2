/*
 * Lets the favorite insert report two results at once: the count taken before the insert, and any
 * evicted favorite.
 */
package com.selrovik.common.core.miocrawlerdb;

/**
 * Result of adding a favorite: the device's favorite count before the insert and, when the limit
 * was reached, the oldest favorite that was removed to make room (null otherwise).
 */
public class FavoriteResultSet {

	private int count;

	/**
	 * null when nothing had to be removed.
	 */
	private Favorite favorite;

	public void setCount(int count) {
		this.count = count;
	}

	public Favorite getFavorite() {
		return favorite;
	}

	public void setFavorite(Favorite favorite) {
		this.favorite = favorite;
	}
}
