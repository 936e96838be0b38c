// Stand-in for the atlassian-cache API CacheLoader.
package com.atlassian.cache;

import javax.annotation.Nonnull;

public interface CacheLoader<K, V> {
    @Nonnull
    V load(@Nonnull K key);
}
