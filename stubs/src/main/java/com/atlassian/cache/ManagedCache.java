// Stand-in for the atlassian-cache API ManagedCache.
package com.atlassian.cache;

public interface ManagedCache {
    void clear();
}
