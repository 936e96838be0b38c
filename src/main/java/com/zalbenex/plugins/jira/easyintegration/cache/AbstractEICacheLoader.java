/*
 * Wraps an Atlassian cache that uses this object as its own loader. Subclasses supply a cache enum
 * and loadValue, and the constructor registers the cache under the plugin key prefix plus the enum
 * name. On a miss, getValue lets the cache call load. load turns null results and exceptions into
 * the shared EmptyValue marker, and getValue turns that marker back into null.
 */
package com.zalbenex.plugins.jira.easyintegration.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.ManagedCache;
import com.zalbenex.plugins.jira.easyintegration.constant.EICacheEnum;
import com.zalbenex.plugins.jira.easyintegration.constant.RCConstants;
import com.zalbenex.plugins.jira.easyintegration.util.EILogger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Values are stored as Object rather than V so the EmptyValue marker can sit in the same cache as
 * real values.
 */
public abstract class AbstractEICacheLoader<K, V> implements EICacheLoader<K, Object> {

	private static EILogger logger = EILogger.getEILogger(AbstractEICacheLoader.class);
	private static String CACHE_PREFIX = RCConstants.PLUGIN_KEY;

	private final CacheManager cacheManager;
	private final Cache<K, Object> cache;

	public AbstractEICacheLoader(final CacheManager cacheManager, CacheSettings cacheSettings) {
		this.cacheManager = cacheManager;
		// getCacheName calls the abstract getCacheEnum while this superclass constructor runs,
		// before subclass fields are set, so getCacheEnum must not read them.
		this.cache = this.cacheManager.getCache(this.getCacheName(), this, cacheSettings);
	}

	protected abstract EICacheEnum getCacheEnum();

	@Nullable
	public abstract V loadValue(K key);

	@Nullable
	public V getValue(K key) {
		Object cachedValue = this.cache.get(key);
		if (cachedValue instanceof EmptyValue) {
			return null;
		} else {
			return (V) cachedValue;
		}
	}

	@Override
	public void clearCache() {
		ManagedCache managedCache = cacheManager.getManagedCache(getCacheName());
		if (managedCache != null) {
			managedCache.clear();
		}
	}

	@Override
	public Cache<K, Object> getCacheMap() {
		return cache;
	}

	private String getCacheName() {
		return CACHE_PREFIX + this.getCacheEnum().name();
	}

	@Nonnull
	public Object load(@Nonnull K key) {
		try {
			V obtainedValue = loadValue(key);

			if (obtainedValue != null) {
				return obtainedValue;
			} else {
				return EmptyValue.get();
			}
		} catch (Exception e) {
			// A failed load is logged and stored as an empty marker instead of propagating
			logger.error(String.format("Exception while trying to load a cache value. Cache: %s, key: %s",
					getCacheEnum(), key), e);
			return EmptyValue.get();

		}
	}

}
