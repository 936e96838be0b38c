/*
 * Keeps all listener definitions in an Atlassian cached reference so callers avoid reading the
 * listener table on every request. The reference is filled by loadListeners on first access, after
 * a reset, or after it expires a day after writing. Remote mode with invalidation replication
 * makes a reset on one node drop the copy held on others, so each node reloads from the database.
 */
package com.zalbenex.plugins.jira.easyintegration.service;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.CachedReference;
import com.zalbenex.plugins.jira.easyintegration.dto.EIListenerDto;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class EIListenerCacheService {

    private final DatabaseService databaseService;
    private final CacheManager cacheManager;
    private final CachedReference<List<EIListenerDto>> cachedListeners;


    public EIListenerCacheService(DatabaseService databaseService, CacheManager cacheManager) {
        this.databaseService = databaseService;
        this.cacheManager = cacheManager;
        // The supplier runs lazily inside get(), so constructing the service issues no database
        // query.
        cachedListeners = cacheManager.getCachedReference( "ei-listeners-list.cache",this::loadListeners
                , new CacheSettingsBuilder()
                .expireAfterWrite( 1, TimeUnit.DAYS )
                .remote()
                .replicateViaInvalidation()
                .build() );
    }

    public List<EIListenerDto> loadListeners() {
        // Each entity is converted to a DTO, so cached entries do not hold live entity objects.
        return Arrays.stream(databaseService.getAllListener()).map(EIListenerDto::new).collect(Collectors.toList());
    }

    public List<EIListenerDto> getListeners() {
        return cachedListeners.get();
    }

    /**
     * Listener changes written through DatabaseService are not seen by getListeners until this runs
     * or the entry expires.
     */
    public void clearCache() {
        cachedListeners.reset();
    }
}
