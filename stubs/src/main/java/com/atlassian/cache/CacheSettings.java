// Stand-in for the atlassian-cache API CacheSettings: built by CacheSettingsBuilder.
package com.atlassian.cache;

public class CacheSettings {
    private final Long expireAfterWrite;

    CacheSettings(Long expireAfterWrite) {
        this.expireAfterWrite = expireAfterWrite;
    }

    /**
     * Milliseconds after a write when an entry expires, or null for never.
     */
    public Long getExpireAfterWrite() {
        return expireAfterWrite;
    }
}
