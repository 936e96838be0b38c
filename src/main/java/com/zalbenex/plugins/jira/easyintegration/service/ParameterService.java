/*
 * Stores named settings in the database and reads them through a cache keyed by the ParameterEnum
 * constant name. Saving clears the cache before writing, and a read that misses the cache goes to
 * loadValue, which queries the database. getOtherParameterTypeValue lists every OTHER-type
 * parameter with its stored value, or the enum default when nothing usable is stored.
 */
package com.zalbenex.plugins.jira.easyintegration.service;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.zalbenex.plugins.jira.easyintegration.cache.AbstractEICacheLoader;
import com.zalbenex.plugins.jira.easyintegration.cache.EICacheLoader;
import com.zalbenex.plugins.jira.easyintegration.constant.EICacheEnum;
import com.zalbenex.plugins.jira.easyintegration.constant.ParameterEnum;
import com.zalbenex.plugins.jira.easyintegration.dto.ParameterDto;
import com.zalbenex.plugins.jira.easyintegration.entity.EIParameter;
import com.zalbenex.plugins.jira.easyintegration.service.common.AbstractService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ParameterService extends AbstractService {

    private final CacheManager cacheManager;
    private final DatabaseService databaseService;
    private final ParameterCacheLoader parameterCacheLoader;

    public ParameterService(CacheManager cacheManager, DatabaseService databaseService) {
        this.cacheManager = cacheManager;
        this.databaseService = databaseService;
        // The loader must be created after cacheManager is assigned, because its constructor reads
        // ParameterService.this.cacheManager; in the other order it would receive null.
        this.parameterCacheLoader = new ParameterCacheLoader();
    }

    public EIParameter saveParameter(ParameterEnum parameterName, String parameterValue) {
        parameterCacheLoader.clearCache();
        return databaseService.saveParameter(parameterName, parameterValue);
    }

    public String getParameterValue(ParameterEnum parameterName) {
        return parameterCacheLoader.getValue(parameterName.name());
    }

    public List<ParameterDto> getOtherParameterTypeValue() {
        return Arrays.stream(ParameterEnum.values())
            .filter(item -> item.getParameterType() == ParameterEnum.ParameterType.OTHER)
            .map(item -> new ParameterDto(item.getDisplayName(), getParameterValueOrDefaultValue(item), item.getDescription(), item))
            .collect(Collectors.toList());
    }

    /**
     * A null or empty stored value falls back to the default, so saving "" behaves the same as
     * never saving a value.
     */
    public String getParameterValueOrDefaultValue(ParameterEnum parameterEnum) {
        String parameterValue = getParameterValue(parameterEnum);
        return StringUtils.isEmpty(parameterValue) ? parameterEnum.getDefaultValue() : parameterValue;
    }

    public EICacheLoader getCacheLoader() {
        return parameterCacheLoader;
    }

    /**
     * Cache entries expire one day after they are written. The cache is remote and replicated by
     * invalidation, so nodes drop their copies instead of receiving new values.
     */
    public class ParameterCacheLoader extends AbstractEICacheLoader<String, String> {

        public ParameterCacheLoader() {
            super(ParameterService.this.cacheManager,
                new CacheSettingsBuilder().expireAfterWrite(1, TimeUnit.DAYS).remote().replicateViaInvalidation().build());
        }

        @Override
        protected EICacheEnum getCacheEnum() {
            return EICacheEnum.PARAMETER;
        }

        @Nullable
        @Override
        public String loadValue(final String key) {
            EIParameter parameter = databaseService.findParameter(key);
            if (parameter == null) {
                return null;
            }
            return parameter.getParameterValue();
        }
    }
}
