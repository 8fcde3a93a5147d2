/*
 * Callback interface that receives the Cache whose status changed.
 */
package com.prinetor.core;

import com.prinetor.model.Cache;

public interface CacheStatusChangedListener {
	void onCacheStatusChanged(Cache cache);
}
