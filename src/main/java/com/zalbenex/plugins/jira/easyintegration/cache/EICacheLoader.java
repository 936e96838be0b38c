/*
 * Adds clearing and direct access to the backing cache to the Atlassian CacheLoader contract.
 */
package com.zalbenex.plugins.jira.easyintegration.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;

public interface EICacheLoader<K, V> extends CacheLoader<K, V> {
	public void clearCache();

	public Cache<K, V> getCacheMap();
}
