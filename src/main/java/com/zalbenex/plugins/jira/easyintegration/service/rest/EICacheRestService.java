/*
 * Provides admin maintenance endpoints for the plugin's caches under /cache. The root GET lists
 * every EICacheEnum constant and checks no role. The clear and content endpoints first check that
 * the logged-in Jira user is an admin, returning 401 if not. They then ask EICacheService for the
 * loader tied to the enum. A missing loader is logged as a warning and answered with 204, so
 * callers must treat "no content" as "no such loader", not as success.
 */
package com.zalbenex.plugins.jira.easyintegration.service.rest;

import com.atlassian.cache.Cache;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.user.UserKey;
import com.zalbenex.plugins.jira.easyintegration.cache.EICacheLoader;
import com.zalbenex.plugins.jira.easyintegration.constant.EICacheEnum;
import com.zalbenex.plugins.jira.easyintegration.service.AuthService;
import com.zalbenex.plugins.jira.easyintegration.service.EICacheService;
import com.zalbenex.plugins.jira.easyintegration.service.ParameterService;
import com.zalbenex.plugins.jira.easyintegration.util.EILogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.jcip.annotations.Immutable;

@Path("/cache")
public class EICacheRestService {
    private final EILogger logger = EILogger.getEILogger(EICacheRestService.class);

    private final AuthService authService;
    private final JiraAuthenticationContext authenticationContext;
    private final ParameterService parameterService;
    private final EICacheService cacheService;

    public EICacheRestService(AuthService authService, JiraAuthenticationContext authenticationContext,
                              ParameterService parameterService, EICacheService cacheService) {
        this.authService = authService;
        this.authenticationContext = authenticationContext;
        this.parameterService = parameterService;
        this.cacheService = cacheService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCaches() {
        // Serialises all constants of EICacheEnum, so the client's list of caches follows the enum
        // declaration.
        return Response.ok(EICacheEnum.values()).build();
    }

    @GET
    @Path("{cache}/clear")
    @Produces(MediaType.APPLICATION_JSON)
    public Response clearCache(@PathParam("cache") EICacheEnum cacheEnum) {
        if (!isLoggedUserAdmin()) {
            return needAdminResult();
        }

        // A null loader is not an error here: it gives 204 with no body, after a warning carrying
        // the cache's display name.
        EICacheLoader cacheLoader = cacheService.getCacheLoader(cacheEnum);
        if (cacheLoader == null) {
            logger.warn(String.format("%s ait cache loader bulunamadı.", cacheEnum.getDisplayName()));
            return Response.noContent().build();
        }

        cacheLoader.clearCache();

        return Response.ok().build();
    }

    @GET
    @Path("{cache}/content")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cacheContent(@PathParam("cache") EICacheEnum cacheEnum) {
        if (!isLoggedUserAdmin()) {
            return needAdminResult();
        }

        EICacheLoader cacheLoader = cacheService.getCacheLoader(cacheEnum);
        if (cacheLoader == null) {
            logger.warn(String.format("%s ait cache loader bulunamadı.", cacheEnum.getDisplayName()));
            return Response.noContent().build();
        }

        // Builds a snapshot by walking the cache's keys and fetching each value in turn, so the
        // result shows the entries at the time of each get.
        Cache cacheMap = cacheLoader.getCacheMap();
        Collection<CacheContentDto> contents = new ArrayList<>();
        for (Object key : cacheMap.getKeys()) {
            Object cachedValue = cacheMap.get(key);
            contents.add(new CacheContentDto(key, cachedValue));
        }

        // Sorting is on the string form of the key, so it is lexicographic: keys 9 and 10 come out
        // as "10" then "9".
        return Response.ok(contents.stream()
                .sorted(Comparator.comparing(CacheContentDto::getKey))
                .collect(Collectors.toList())).build();
    }

    /**
     * Admin status comes from the Jira authentication context's current user, wrapped in a SAL
     * UserKey, rather than from AuthService's remote-user check used by the other resources.
     */
    private boolean isLoggedUserAdmin() {
        return authService.isAdmin(new UserKey(authenticationContext.getLoggedInUser().getKey()));
    }

    /**
     * A bare 401 with no entity, shared by both guarded endpoints.
     */
    private Response needAdminResult() {
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }


    /**
     * One cache entry flattened to two strings for JSON output. It is an inner class, so each
     * instance belongs to an EICacheRestService instance.
     */
    @Immutable
    @XmlRootElement
    public class CacheContentDto {

        @XmlElement
        private String key;

        @XmlElement
        private String value;

        /**
         * The no-argument constructor lets JAXB create instances.
         */
        public CacheContentDto() {

        }

        /**
         * Objects.toString gives "null" for a null key or value, so a serialised entry never
         * carries a JSON null.
         */
        public CacheContentDto(Object key, Object value) {
            this.key = Objects.toString(key);
            this.value = Objects.toString(value);
        }

        /**
         * Used as the sort key in cacheContent; value has no getter and is exposed only through
         * its XmlElement field.
         */
        public String getKey() {
            return key;
        }
    }
}
