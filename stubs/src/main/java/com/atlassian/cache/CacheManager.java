// Stand-in for the atlassian-cache API CacheManager.
package com.atlassian.cache;

import java.util.function.Supplier;

public interface CacheManager {
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);

    ManagedCache getManagedCache(String name);

    <V> CachedReference<V> getCachedReference(String name, Supplier<V> supplier, CacheSettings settings);
}
