// Stand-in for the atlassian-cache API CachedReference.
package com.atlassian.cache;

public interface CachedReference<V> {
    V get();

    void reset();
}
