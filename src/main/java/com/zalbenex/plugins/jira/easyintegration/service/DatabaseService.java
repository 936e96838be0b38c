/*
 * Holds every ActiveObjects read and write for the plugin's tables: parameters, credentials, REST
 * call logs and their archive, failed-call retry rows, queued REST contexts and listeners. Save
 * methods follow an upsert pattern, looking a row up first and creating it only when absent. A
 * REST log can be linked to one failed-retry row, whose retry count grows on each repeated
 * failure. Old logs are moved into the archive table in bounded batches, and the failed-retry row
 * is removed before the log it points to. Lookups by column return the first match or null.
 */
package com.zalbenex.plugins.jira.easyintegration.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalbenex.plugins.jira.easyintegration.constant.ParameterEnum;
import com.zalbenex.plugins.jira.easyintegration.constant.RCConstants;
import com.zalbenex.plugins.jira.easyintegration.constant.RestStatus;
import com.zalbenex.plugins.jira.easyintegration.dto.EIListenerDto;
import com.zalbenex.plugins.jira.easyintegration.entity.EICredential;
import com.zalbenex.plugins.jira.easyintegration.entity.EIFailedRest;
import com.zalbenex.plugins.jira.easyintegration.entity.EIListener;
import com.zalbenex.plugins.jira.easyintegration.entity.EIParameter;
import com.zalbenex.plugins.jira.easyintegration.entity.EIRestContext;
import com.zalbenex.plugins.jira.easyintegration.entity.EIRestLog;
import com.zalbenex.plugins.jira.easyintegration.entity.EIRestLogArchive;
import com.zalbenex.plugins.jira.easyintegration.service.common.AbstractService;

import java.util.Date;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

/**
 * This service is responsible for communication with database and do CRUD operations for EI plugin
 */
public class DatabaseService extends AbstractService {

    private final ActiveObjects ao;

    public DatabaseService(ActiveObjects ao) {
        this.ao = ao;
    }

    public EIParameter findParameter(ParameterEnum parameterName) {
        return findParameter(parameterName.name());
    }

    public EIParameter findParameter(String parameterName) {
        // Only the first row is used if several share a name, so duplicates are tolerated but
        // never surfaced.
        EIParameter[] params = ao.find(EIParameter.class, "PARAMETER_NAME = ?", parameterName);
        if (ArrayUtils.isNotEmpty(params)){
            return params[0];
        }
        return null;
    }

    public EIParameter saveParameter(ParameterEnum parameterName, String parameterValue){
        return saveParameter(parameterName.name(), parameterValue);
    }

    /**
     * Upsert by name: an existing row keeps its identity and only its value changes, otherwise a
     * new row is created and named first.
     */
    private EIParameter saveParameter(String parameterName, String parameterValue){
        EIParameter param = findParameter(parameterName);
        if (null == param) {
            param = ao.create(EIParameter.class);
            param.setParameterName(parameterName);
        }
        param.setParameterValue(parameterValue);
        param.save();

        return param;
    }

    public EICredential saveCredential(Integer id, String name, String username, String password) {
        EICredential credential = null;
        // When the id is null, or no row exists for it, a new row is created with its own
        // generated id rather than the caller's value, so an update aimed at a missing id turns
        // into an insert.
        if (null != id){
            credential = getCredentialById(id);
        }
        if (null == credential){
            credential = ao.create(EICredential.class);
        }
        credential.setCredentialName(name);
        credential.setUsername(username);
        credential.setPassword(password);
        credential.save();

        return credential;
    }

    public void deleteCredentialById(Integer id) {
        // Deleting an id with no row is a silent no-op.
        EICredential credential = getCredentialById(id);
        if (null != credential){
            ao.delete(credential);
        }
    }

    public EICredential getCredentialById(Integer id) {
        return ao.get(EICredential.class, id);
    }

    public EICredential getCredentialByName(String name) {
        EICredential[] credentials = ao.find(EICredential.class, Query.select().where("CREDENTIAL_NAME = ?", name));
        if (ArrayUtils.isEmpty(credentials)){
            return null;
        }
        return credentials[0];
    }

    public EICredential getCredentialByUsername(String username) {
        EICredential[] credentials = ao.find(EICredential.class, Query.select().where("USERNAME = ?", username));
        if (ArrayUtils.isEmpty(credentials)){
            return null;
        }
        return credentials[0];
    }

    public EICredential[] getAllCredentials() {
        return ao.find(EICredential.class, Query.select());
    }

    public EIRestLog saveRestCall(String issueKey, String url, String method, String headers, String body, Integer statusCode, String responseBody, Integer credentialId) {
        EIRestLog rest = ao.create(EIRestLog.class);
        rest.setIssueKey(issueKey);
        rest.setCredentialId(credentialId);
        rest.setUrl(url);
        rest.setHeaders(headers);
        rest.setMethod(method);
        rest.setBody(body);
        rest.setDateCreated(new Date());
        // The status comes only from whether a code was received: any code, including 404 or 500,
        // is recorded as Success, while null is recorded as Fail and leaves the status code unset.
        if (null != statusCode){
            rest.setStatus(RestStatus.Success);
            rest.setStatusCode(statusCode);
        }else{
            rest.setStatus(RestStatus.Fail);
        }
        rest.setResponseBody(responseBody);
        rest.save();
        return rest;
    }

    public EIRestLog getRestLogById(Integer id) {
        return ao.get(EIRestLog.class, id);
    }

    public EIRestLog[] findRestCallLogsSinceLastWeek() {
        // The cutoff is midnight of the date one week ago, so a call on any day covers the
        // previous seven full days plus today, newest first and capped at the display limit.
        return ao.find(EIRestLog.class, Query.select()
                .where("DATE_CREATED > ?", new LocalDate().minusWeeks(1).toDate())
                .order("DATE_CREATED DESC")
                .limit(RCConstants.MAX_DISPLAYED_REST_LOGS)
        );
    }

    public EIFailedRest getFailedRestByRestLogId(Integer restLogId) {
        EIFailedRest[] failedRests = ao.find(EIFailedRest.class, Query.select().where("REST_ID = ?", restLogId));
        if (ArrayUtils.isEmpty(failedRests)){
            return null;
        }
        return failedRests[0];
    }

    public EIFailedRest[] findFailedRestCalls(){
        return ao.find(EIFailedRest.class, Query.select().order("ID DESC"));
    }

    public EIFailedRest[] findFailedRestCallsByLimit(Integer retryLimitFailedRestCalls){
        // The comparison is strict: with a limit of 3, rows with retry counts 0, 1 and 2 are
        // returned and rows at 3 or above are left out.
        return ao.find(EIFailedRest.class, Query.select()
                        .where("RETRY_COUNT < ?", retryLimitFailedRestCalls)
                        .order("ID DESC"));
    }

    public EIFailedRest getFailedRestCallById(Integer id){
        return ao.get(EIFailedRest.class, id);
    }

    public EIFailedRest saveFailedRest(EIRestLog restLog) {
        return saveFailedRest(restLog, new Date());
    }

    public EIFailedRest saveFailedRest(EIRestLog restLog, Date retryDate) {
        // One retry row per REST log: the first failure creates it with count 0, and each later
        // failure of the same log adds one and moves the retry date.
        EIFailedRest failedRest = getFailedRestByRestLogId(restLog.getID());
        if (null == failedRest){
            failedRest = ao.create(EIFailedRest.class);
            failedRest.setRetryCount(0);
        }else{
            failedRest.setRetryCount(failedRest.getRetryCount() + 1);
        }
        failedRest.setRest(restLog);
        failedRest.setRetryDate(retryDate);
        failedRest.save();

        return failedRest;
    }

    public void deleteFailedRestCall(EIFailedRest failedRest) {
        ao.delete(failedRest);
    }

    public void updateFailedRestRetry(Integer failedRestId) {
        EIFailedRest failedRest = getFailedRestCallById(failedRestId);
        // An unknown id is ignored rather than raising an error.
        if (null == failedRest){
            return;
        }
        failedRest.setRetryDate(new Date());
        failedRest.setRetryCount(failedRest.getRetryCount() + 1);
        failedRest.save();
    }

    public void saveRestContext(String issueKey, String serialized) {
        EIRestContext context = ao.create(EIRestContext.class);
        context.setIssueKey(issueKey);
        context.setContextString(serialized);
        context.setCreated(new Date());
        // New contexts start at zero failures; updateFailCount counts up from here.
        context.setFailCount(0);
        context.save();
    }

    public EIRestContext[] getWaitingRestCalls() {
        return ao.find(EIRestContext.class, Query.select());
    }

    public void deleteRestContext(EIRestContext context) {
        ao.delete(context);
    }

    public void updateFailCount(EIRestContext context) {
        // The check happens before incrementing: counts go 0 up to 11 over eleven calls, and the
        // twelfth call, seeing 11, deletes the context.
        if (context.getFailCount() > 10){
            error(String.format("RestContext for issue[%s] has been deleted after 10 failed trials", context.getIssueKey()));
            deleteRestContext(context);
        }else{
            context.setFailCount(context.getFailCount() + 1);
            context.save();
        }
    }

    public EIRestLog[] findRestCallLogsOlderThanMonth() {
        return ao.find(EIRestLog.class, Query.select()
                .where("DATE_CREATED < ?", new LocalDate().minusMonths(1).toDate())
                .limit(1000));
    }

    public void archiveRestLog(EIRestLog restLog) {
        if (null == restLog){
            return;
        }
        // The retry row references this log, so it is deleted before the log itself.
        EIFailedRest failedRest = getFailedRestByRestLogId(restLog.getID());
        if (null != failedRest){
            deleteFailedRestCall(failedRest);
        }
        // Every data field is copied across, but the archive row gets its own id, so the original
        // log id is not kept.
        EIRestLogArchive arch = ao.create(EIRestLogArchive.class);
        arch.setBody(restLog.getBody());
        arch.setCredentialId(restLog.getCredentialId());
        arch.setDateCreated(restLog.getDateCreated());
        arch.setHeaders(restLog.getHeaders());
        arch.setIssueKey(restLog.getIssueKey());
        arch.setMethod(restLog.getMethod());
        arch.setResponseBody(restLog.getResponseBody());
        arch.setStatus(restLog.getStatus());
        arch.setStatusCode(restLog.getStatusCode());
        arch.setUrl(restLog.getUrl());
        arch.save();
        ao.delete(restLog);
    }

    public EIListener saveListener(EIListenerDto eiListenerDto) {
        EIListener listener = setListenerRestData(ao.create(EIListener.class), eiListenerDto);
        listener.save();
        return listener;
    }

    public EIListener updateListener(Integer listenerId, EIListenerDto eiListenerDto) {
       EIListener[] listeners = getListenerById(listenerId);
       // Returns null when no listener has that id, leaving callers to treat it as not found.
       if (listeners.length == 0) {
           return null;
       }
       EIListener listener = setListenerRestData(listeners[0], eiListenerDto);
       listener.save();
       return listener;
    }

    private EIListener setListenerRestData(EIListener eiListener, EIListenerDto eiListenerDto) {
        // The id lists are stored as comma-joined strings, so [10, 20] becomes "10,20"; a null
        // list leaves the existing column untouched on update, unlike the scalar fields below,
        // which are always overwritten even with null.
        if (eiListenerDto.getEventIdList() != null) {
            eiListener.setEventsId(StringUtils.join(eiListenerDto.getEventIdList(), ","));
        }
        if (eiListenerDto.getProjectIdList() != null) {
            eiListener.setProjectId(StringUtils.join(eiListenerDto.getProjectIdList(), ","));
        }
        eiListener.setAuthorizationType(eiListenerDto.getAuthorizationType());
        if (eiListenerDto.getIssueTypeIdList() != null) {
            eiListener.setIssueTypesId(StringUtils.join(eiListenerDto.getIssueTypeIdList(), ","));
        }
        eiListener.setListenerName(eiListenerDto.getListenerName());
        eiListener.setBody(eiListenerDto.getBody());
        eiListener.setCredentialId(eiListenerDto.getCredentialId());
        eiListener.setCustomFieldId(eiListenerDto.getCustomFieldId());
        eiListener.setCustomFieldValueEnabled(eiListenerDto.isCustomFieldValueEnabled());
        eiListener.setHeaders(eiListenerDto.getHeaders());
        eiListener.setIsAsync(eiListenerDto.isAsync());
        eiListener.setMethod(eiListenerDto.getMethod());
        eiListener.setParameters(eiListenerDto.getParameters());
        eiListener.setUrl(eiListenerDto.getUrl());
        eiListener.setJsonPaths(eiListenerDto.getJsonPaths());
        eiListener.setCondition(eiListenerDto.getCondition());
        eiListener.setIsAllIssueTypes(eiListenerDto.isAllIssueTypes());
        eiListener.setIsAllProjects(eiListenerDto.isAllProjects());
        return eiListener;
    }

    public EIListener[] getListenerById(Integer listenerId) {
        return ao.find(EIListener.class, Query.select().where("ID = ?", listenerId));
    }

    public void deleteListenerRest(Integer listenerId) {
        // Deletes every row the id query returns, which is at most the one row with that primary
        // key.
        ao.delete(getListenerById(listenerId));
    }

    public EIListener[] getAllListener() {
        return ao.find(EIListener.class);
    }

    public EIListener getListenerByEventId(Long eventId) {
        EIListener[] eiListeners = ao.find(EIListener.class, Query.select().where("EVENT_ID = ?", eventId));
        if (ArrayUtils.isNotEmpty(eiListeners)) {
            return eiListeners[0];
        }
        return null;
    }
}
