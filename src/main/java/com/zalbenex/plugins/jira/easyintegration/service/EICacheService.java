package com.zalbenex.plugins.jira.easyintegration.service;

import com.zalbenex.plugins.jira.easyintegration.cache.EICacheLoader;
import com.zalbenex.plugins.jira.easyintegration.constant.EICacheEnum;
import com.zalbenex.plugins.jira.easyintegration.util.EILogger;

/**
 * Clears the plugin's named caches on request by looking up a loader for each cache enum value.
 * Only the PARAMETER cache is backed, by the parameter service's loader, so every other value is
 * logged as a warning and skipped.
 */
public class EICacheService {

    private final EILogger logger = EILogger.getEILogger(EICacheService.class);

    private final ParameterService parameterService;

    public EICacheService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void clearAllCaches() {
        for (EICacheEnum cache : EICacheEnum.values()) {
            EICacheLoader cacheLoader = getCacheLoader(cache);
            if (cacheLoader == null) {
                logger.warn(String.format("No cache loader found for cache %s. Could not delete its contents.", cache));
            } else {
                cacheLoader.clearCache();
                logger.debug(String.format("%s cache cleared.", cache));
            }
        }
    }

    public EICacheLoader getCacheLoader(EICacheEnum cache) {
        // Any enum value other than PARAMETER yields null, which clearAllCaches treats as a loader
        // that cannot be cleared.
        return cache == EICacheEnum.PARAMETER ? parameterService.getCacheLoader() : null;
    }
}
