/*
 * Active Objects entity holding one listener's configuration: the events, projects and issue types
 * it covers, and the request details it keeps, namely URL, method, headers, body, credential,
 * parameters and authorization type. It also holds the custom-field, async, JSON path and
 * condition settings.
 */
package com.zalbenex.plugins.jira.easyintegration.entity;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface EIListener extends Entity {

    String getListenerName();

    void setListenerName(String listenerName);

    /**
     * Event ids are kept in one string column, not as a relation to event rows.
     */
    String getEventsId();

    void setEventsId(String eventsId);

    String getProjectId();

    void setProjectId(String projectId);

    /**
     * Wrapper Boolean, so the column can be null as well as true or false.
     */
    Boolean getIsAllProjects();

    void setIsAllProjects(Boolean isAll);

    String getIssueTypesId();

    void setIssueTypesId(String issueTypesId);

    Boolean getIsAllIssueTypes();

    void setIsAllIssueTypes(Boolean isAllIssueTypes);

    /**
     * StringLength.UNLIMITED makes this an unlimited text column; unmarked strings keep the default
     * length limit.
     */
    @StringLength(StringLength.UNLIMITED)
    String getUrl();

    void setUrl(String url);

    String getMethod();

    void setMethod(String method);

    @StringLength(StringLength.UNLIMITED)
    String getHeaders();

    void setHeaders(String headers);

    @StringLength(StringLength.UNLIMITED)
    String getBody();

    void setBody(String body);

    Integer getCredentialId();

    void setCredentialId(Integer credentialId);

    String getParameters();

    void setParameters(String parameters);

    String getAuthorizationType();

    void setAuthorizationType(String authorizationType);

    Boolean getCustomFieldValueEnabled();

    void setCustomFieldValueEnabled(Boolean isUpdate);

    String getCustomFieldId();

    void setCustomFieldId(String customFieldId);

    Boolean getIsAsync();

    /**
     * Takes a primitive boolean while getIsAsync returns Boolean, so this setter cannot store
     * null.
     */
    void setIsAsync(boolean isAsync);

    String getJsonPaths();

    void setJsonPaths(String jsonPaths);

    String getCondition();

    void setCondition(String condition);
}
