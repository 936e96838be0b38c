// Stand-in for the atlassian-cache API Cache; the host backs it with a Guava cache.
package com.atlassian.cache;

import java.util.Collection;

public interface Cache<K, V> {
    V get(K key);

    Collection<K> getKeys();
}
