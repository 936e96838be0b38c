/*
 * Manages stored integration listeners and makes the outbound REST call for one triggering
 * request. Listener create, update and delete go through DatabaseService, and each of them clears
 * the listener cache first, because getListenerByEvent reads only from that cache. sendRestRequest
 * builds a RestCallerContext from the request and runs the Groovy condition against the built-in
 * parameters. If the call goes ahead, it either hands the context to serializeToDatabase for later
 * or evaluates and calls it at once, optionally writing response values into issue custom fields.
 * The display helpers turn stored comma-separated ids into project, issue type and event names.
 */
package com.zalbenex.plugins.jira.easyintegration.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.zalbenex.plugins.jira.easyintegration.constant.AuthorizationType;
import com.zalbenex.plugins.jira.easyintegration.constant.RCConstants;
import com.zalbenex.plugins.jira.easyintegration.dto.CredentialDto;
import com.zalbenex.plugins.jira.easyintegration.dto.EIListenerDto;
import com.zalbenex.plugins.jira.easyintegration.dto.EIListenerResponseDto;
import com.zalbenex.plugins.jira.easyintegration.dto.EIRestRequestDto;
import com.zalbenex.plugins.jira.easyintegration.entity.EIListener;
import com.zalbenex.plugins.jira.easyintegration.error.CallFailedException;
import com.zalbenex.plugins.jira.easyintegration.util.DateTimeFormatter;

import io.restassured.response.Response;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EIListenerService {

    private static final Logger LOGGER = Logger.getLogger(EIListenerService.class);

    private final DatabaseService databaseService;
    private final CustomFieldManager customFieldManager;
    private final RestCallerService restCallerService;
    private final CredentialService credentialService;
    private final GroovyRunnerService groovyRunnerService;
    private final JiraAuthenticationContext authenticationContext;
    private final ProjectManager projectManager;
    private final EventTypeManager eventTypeManager;
    private final IssueTypeManager issueTypeManager;
    /**
     * Holds the listener DTOs that getListenerByEvent filters; every write method here clears it
     * so the next lookup reloads from the database.
     */
    private final EIListenerCacheService cacheService;

    public EIListenerService(DatabaseService databaseService,
                             CustomFieldManager customFieldManager,
                             RestCallerService restCallerService,
                             CredentialService credentialService,
                             GroovyRunnerService groovyRunnerService,
                             JiraAuthenticationContext authenticationContext,
                             ProjectManager projectManager,
                             EventTypeManager eventTypeManager,
                             IssueTypeManager issueTypeManager,
                             EIListenerCacheService cacheService) {
        this.databaseService = databaseService;
        this.customFieldManager = customFieldManager;
        this.restCallerService = restCallerService;
        this.credentialService = credentialService;
        this.groovyRunnerService = groovyRunnerService;
        this.authenticationContext = authenticationContext;
        this.projectManager = projectManager;
        this.eventTypeManager = eventTypeManager;
        this.issueTypeManager = issueTypeManager;
        this.cacheService = cacheService;
    }

    /**
     * Builds one display row per stored listener. The project and issue type name lists are empty
     * when the listener covers all of them, so a reader of the row must check the isAll flags to
     * tell "all" from "none selected".
     */
    public List<EIListenerResponseDto> getAllListenerResponseDto() {
        EIListener[] allListener = databaseService.getAllListener();
        return Arrays.stream(allListener).map(listener ->
            new EIListenerResponseDto(listener.getID(),
                listener.getListenerName(),
                getSelectedProjectsNameList(listener),
                getSelectedIssueTypesNameList(listener),
                listener.getUrl(),
                getSelectedEventTypesNameList(listener),
                listener.getIsAllProjects(),
                listener.getIsAllIssueTypes()
            )
        ).collect(Collectors.toList());
    }

    /**
     * Names are resolved only when the all-projects flag is exactly Boolean.FALSE, so a null flag
     * also yields an empty list. Empty segments are skipped and ids with no matching project are
     * dropped: for "10000,,10001" where only 10000 exists, the result has one name. A non-numeric
     * segment makes parseLong throw NumberFormatException, which ends the whole listing.
     */
    private List<String> getSelectedProjectsNameList(EIListener eiListener) {
        if (Boolean.FALSE.equals(eiListener.getIsAllProjects()) && StringUtils.isNotEmpty(eiListener.getProjectId())) {
            return Arrays.stream(eiListener.getProjectId().split(","))
                .filter(StringUtils::isNotEmpty)
                .map(Long::parseLong)
                .map(projectManager::getProjectObj)
                .filter(Objects::nonNull)
                .map(Project::getName)
                .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Works like the project lookup, but ids are passed to issueTypeManager as strings with no
     * numeric parsing, so a non-numeric id yields no type instead of an exception.
     */
    private List<String> getSelectedIssueTypesNameList(EIListener eiListener) {
        if (Boolean.FALSE.equals(eiListener.getIsAllIssueTypes()) && StringUtils.isNotEmpty(eiListener.getIssueTypesId())) {
            return Arrays.stream(eiListener.getIssueTypesId().split(","))
                .filter(StringUtils::isNotEmpty)
                .map(issueTypeManager::getIssueType)
                .filter(Objects::nonNull)
                .map(IssueConstant::getName)
                .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Unlike getAllListenerResponseDto, this maps entities straight to DTOs with no name lookups
     * against Jira.
     */
    public List<EIListenerDto> getAllListeners() {
        return Arrays.stream(databaseService.getAllListener())
            .map(EIListenerDto::new)
            .collect(Collectors.toList());
    }

    /**
     * Events have no "all" flag, so names are resolved whenever the id string is non-empty.
     * Unknown event ids are dropped, and non-numeric ones throw from parseLong.
     */
    private List<String> getSelectedEventTypesNameList(EIListener eiListener) {
        if (StringUtils.isEmpty(eiListener.getEventsId())) {
            return Collections.emptyList();
        }
        return Arrays.stream(eiListener.getEventsId().split(","))
            .filter(StringUtils::isNotEmpty)
            .map(Long::parseLong)
            .map(eventTypeManager::getEventType)
            .filter(Objects::nonNull)
            .map(EventType::getName)
            .collect(Collectors.toList());
    }

    /**
     * Clearing the cache makes getListenerByEvent reload listeners from the database instead of
     * serving the set it held before this change.
     */
    public EIListener saveListener(EIListenerDto restDto) {
        cacheService.clearCache();
        return databaseService.saveListener(restDto);
    }

    public EIListener updateListener(Integer listenerId, EIListenerDto restDto) {
        cacheService.clearCache();
        return databaseService.updateListener(listenerId, restDto);
    }

    /**
     * Returns the first matching entity, or null when the lookup finds none.
     */
    public EIListener getListener(Integer listenerId) {
        EIListener[] listenerById = databaseService.getListenerById(listenerId);
        return ArrayUtils.isEmpty(listenerById) ? null : listenerById[0];
    }

    public void deleteListener(Integer listenerId) {
        cacheService.clearCache();
        databaseService.deleteListenerRest(listenerId);
    }

    public void sendRestRequest(EIRestRequestDto requestDto) {
        RestCallerContext context = restCallerService.initializeRest(requestDto.getUrl(), requestDto.getMethod());

        // With no logged-in user, the context carries a null user key.
        String userkey = null;
        if (null != authenticationContext.getLoggedInUser()) {
            userkey = authenticationContext.getLoggedInUser().getKey();
        }

        context.loggedInUserkey(userkey);
        context.headersAsString(requestDto.getHeadersAsString()).body(requestDto.getJsonContent());
        // The auth type text must match an AuthorizationType constant name exactly, or valueOf
        // throws IllegalArgumentException. Stored credentials are loaded only for Basic with a
        // non-empty credential id, and that id must parse as an int.
        if (StringUtils.isNotEmpty(requestDto.getAuthType())) {
            AuthorizationType authorizationType = AuthorizationType.valueOf(requestDto.getAuthType());
            context.authorizationType(authorizationType);
            if (authorizationType == AuthorizationType.Basic && StringUtils.isNotEmpty(requestDto.getCredentialId())) {
                CredentialDto credential = credentialService.getCredentialById(Integer.parseInt(requestDto.getCredentialId()));
                context.credentialId(credential.getId()).username(credential.getUsername()).password(credential.getPassword());
            }
        }

        context.issue(requestDto.getIssue()).contextParameters(requestDto.getContextParameters()).comment(requestDto.getComment());
        context.transientIssue(requestDto.getTransientIssue());

        // Both flags are true only for the exact string "true"; null, "TRUE" or any other text
        // counts as false.
        context.updateCustomfield("true".equals(requestDto.getUpdateCustomFieldValueEnabled())).jsonPath(requestDto.getJsonPaths());
        context.async("true".equals(requestDto.getAsyncEnabled()));
        // Custom field ids are copied only when updating is enabled, so otherwise they stay null
        // on the context.
        if (context.updateCustomfield()) {
            context.customFieldId(requestDto.getCustomFieldIds());
        }

        // The condition script sees issue, customFieldManager, ComponentAccessor, user,
        // DateTimeFormatter, transientIssue and log. Only an explicit false skips the call; a true
        // or null result proceeds, and a non-Boolean result throws ClassCastException at the cast.
        Map<String, Object> velocityParameters = getBuiltinVelocityParameters(requestDto.getIssue());
        velocityParameters.put("transientIssue", context.transientIssue());
        Boolean ret = (Boolean) groovyRunnerService.executeScript(requestDto.getCondition(), velocityParameters);
        if (Boolean.FALSE.equals(ret)) {
            debugLog(String.format("%s Execute Groovy Script [%s] evaluated and the return value is: [%s], so it will be skipped and won't call REST!", RCConstants.LOG_PRE, requestDto.getCondition(), ret));
            return;
        }

        // Async contexts are only stored here and no HTTP call is made; the synchronous path
        // evaluates the context, then calls it.
        if (context.async()) {
            restCallerService.serializeToDatabase(context);
        } else {
            try {
                debugParameters(velocityParameters);
                // evaluateContext returns a context that replaces the local one, so the later
                // reads of updateCustomfield, customFieldId and jsonPath come from the evaluated
                // context.
                context = restCallerService.evaluateContext(context);
                Response response = restCallerService.call(context);
                if (context.updateCustomfield()) {
                    // The request's issue is cast to MutableIssue and values are set on that
                    // object; this method does not store the issue itself.
                    updateCustomFields((MutableIssue) requestDto.getIssue(), response, context.customFieldId(), context.jsonPath());
                }
            } catch (CallFailedException cfe) {
                LOGGER.error(cfe);
            }
        }
    }

    /**
     * Pairs custom field ids and JSON paths by position, so the first id gets the value read by
     * the first path, and so on. Because String.split drops trailing empty entries, a trailing
     * empty path makes the counts differ, and then no field is updated.
     */
    private void updateCustomFields(MutableIssue mIssue,
                                    Response response,
                                    String customFieldIds,
                                    String jsonPaths) {
        if (StringUtils.isEmpty(customFieldIds)) {
            LOGGER.warn("Custom field selection and jsonPath entries should not be empty");
            return;
        }

        String[] arrCfIds = customFieldIds.split(RCConstants.CF_DELIMITER);
        String[] arrJsonPaths = jsonPaths.split(RCConstants.CF_DELIMITER);
        if (ArrayUtils.getLength(arrCfIds) != ArrayUtils.getLength(arrJsonPaths)) {
            LOGGER.warn("Custom field selection and jsonPath entries size should match");
            return;
        }

        IntStream.range(0, arrCfIds.length)
            .forEachOrdered(i -> updateCustomField(mIssue, response, arrCfIds[i], arrJsonPaths[i]));
    }

    /**
     * An empty JSON path stores the whole response body, pretty-printed; RestAssured's prettyPrint
     * also writes that body to standard output. The value is always set as a String.
     */
    private void updateCustomField(MutableIssue mIssue,
                                   Response response,
                                   String customFieldId,
                                   String jsonPath) {
        String result = StringUtils.isNotEmpty(jsonPath) ? response.jsonPath().getString(jsonPath) : response.getBody().prettyPrint();
        CustomField cf = customFieldManager.getCustomFieldObject(customFieldId);
        LOGGER.debug("Updating custom field with value: " + result);
        mIssue.setCustomFieldValue(cf, result);
    }

    /**
     * Logs each parameter as "key : value", with null values shown as empty. The early return
     * skips building the strings when debug logging is off.
     */
    private void debugParameters(Map<String, Object> velocityParameters) {
        if (!LOGGER.isDebugEnabled()) return;
        velocityParameters
            .forEach((key, value) -> debugLog(key + " : " + (value != null ? value.toString() : "")));
    }

    protected void debugLog(String message) {
        if (!LOGGER.isDebugEnabled()) return;
        LOGGER.debug(String.format("%s %s", RCConstants.LOG_PRE, message));
    }

    /**
     * Returns a fresh mutable map on each call, so sendRestRequest can add transientIssue without
     * affecting other callers. ComponentAccessor is bound as the class itself, which gives scripts
     * its static methods.
     */
    public Map<String, Object> getBuiltinVelocityParameters(Issue issue) {
        Map<String, Object> velocityParameters = new HashMap<>();

        velocityParameters.put("issue", issue);
        velocityParameters.put("customFieldManager", customFieldManager);
        velocityParameters.put("ComponentAccessor", ComponentAccessor.class);
        velocityParameters.put("user", authenticationContext.getLoggedInUser());
        velocityParameters.put("DateTimeFormatter", new DateTimeFormatter());

        return velocityParameters;
    }

    /**
     * Reads only from the cache, never the database. A listener matches when its event list
     * contains eventId and it covers both the project and the issue type, either by listing the id
     * or by its all flag. For example, a listener with events [1], all projects and issue types
     * [10] matches (any project, 10, 1) but not (any project, 11, 1).
     */
    public List<EIListenerDto> getListenerByEvent(Long projectId, Long issueTypeId, Long eventId) {
        List<EIListenerDto> listeners = cacheService.getListeners();

        return listeners.stream()
            .filter(listener -> listener.getEventIdList().contains(eventId) &&
                (listener.getProjectIdList().contains(projectId) || listener.isAllProjects()) &&
                (listener.getIssueTypeIdList().contains(issueTypeId) || listener.isAllIssueTypes())
            )
            .collect(Collectors.toList());
    }
}
