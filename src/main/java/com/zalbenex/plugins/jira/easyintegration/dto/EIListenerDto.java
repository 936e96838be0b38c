/*
 * Maps a stored EIListener row to the shape the listener REST API exchanges, and the no-argument
 * constructor lets a request body be read into one. Nullable Boolean columns become plain
 * booleans, and the comma-joined id columns become lists of Long through toIdList.
 */
package com.zalbenex.plugins.jira.easyintegration.dto;

import com.zalbenex.plugins.jira.easyintegration.entity.EIListener;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * A listener as the listener REST API reads and writes it. The id lists are the EIListener's
 * comma-joined columns split into numbers.
 */
@XmlRootElement
public class EIListenerDto {

    @XmlElement
    private Integer id;

    @XmlElement
    private String listenerName;

    @XmlElement
    private List<Long> eventIdList;

    @XmlElement
    private List<Long> projectIdList;

    @XmlElement
    private boolean allProjects;

    @XmlElement
    private List<Long> issueTypeIdList;

    @XmlElement
    private boolean allIssueTypes;

    @XmlElement
    private String url;

    @XmlElement
    private String method;

    @XmlElement
    private String headers;

    @XmlElement
    private String body;

    @XmlElement
    private String authorizationType;

    @XmlElement
    private Integer credentialId;

    @XmlElement
    private String parameters;

    @XmlElement
    private boolean customFieldValueEnabled;

    @XmlElement
    private String customFieldId;

    @XmlElement
    private boolean async;

    @XmlElement
    private String jsonPaths;

    @XmlElement
    private String condition;

    /**
     * JAXB needs a no-argument constructor to build the object before it fills fields from a
     * request body; fields missing from the body keep Java defaults, null or false.
     */
    public EIListenerDto() { }

    public EIListenerDto(EIListener listener) {
        this.id = listener.getID();
        this.listenerName = listener.getListenerName();
        // Each id column goes through the same parser; an empty or null column gives an empty list
        // rather than null.
        this.eventIdList = toIdList(listener.getEventsId());
        this.projectIdList = toIdList(listener.getProjectId());
        // Boolean.TRUE.equals turns a null column into false, so a row without the flag reads as
        // false.
        this.allProjects = Boolean.TRUE.equals(listener.getIsAllProjects());
        this.issueTypeIdList = toIdList(listener.getIssueTypesId());
        this.allIssueTypes = Boolean.TRUE.equals(listener.getIsAllIssueTypes());
        this.url = listener.getUrl();
        this.method = listener.getMethod();
        this.headers = listener.getHeaders();
        this.body = listener.getBody();
        this.authorizationType = listener.getAuthorizationType();
        // Copied as is, null included.
        this.credentialId = listener.getCredentialId();
        this.parameters = listener.getParameters();
        this.customFieldValueEnabled = Boolean.TRUE.equals(listener.getCustomFieldValueEnabled());
        this.customFieldId = listener.getCustomFieldId();
        this.async = Boolean.TRUE.equals(listener.getIsAsync());
        this.jsonPaths = listener.getJsonPaths();
        this.condition = listener.getCondition();
    }

    /**
     * Splits on commas, drops blank pieces and trims the rest before parsing: " 10, 20 ,,30" gives
     * [10, 20, 30], and null gives [] since defaultString turns it into "", whose one piece is
     * blank. A piece that is not a whole number, such as "x", makes Long.parseLong throw
     * NumberFormatException, which escapes the constructor.
     */
    private static List<Long> toIdList(String ids) {
        return Arrays.stream(StringUtils.defaultString(ids).split(","))
                .filter(StringUtils::isNotBlank)
                .map(id -> Long.parseLong(id.trim()))
                .collect(Collectors.toList());
    }

    public Integer getId() {
        return id;
    }

    public String getListenerName() {
        return listenerName;
    }

    public List<Long> getEventIdList() {
        return eventIdList;
    }

    public List<Long> getProjectIdList() {
        return projectIdList;
    }

    public boolean isAllProjects() {
        return allProjects;
    }

    public List<Long> getIssueTypeIdList() {
        return issueTypeIdList;
    }

    public boolean isAllIssueTypes() {
        return allIssueTypes;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public String getAuthorizationType() {
        return authorizationType;
    }

    public Integer getCredentialId() {
        return credentialId;
    }

    public String getParameters() {
        return parameters;
    }

    public boolean isCustomFieldValueEnabled() {
        return customFieldValueEnabled;
    }

    public String getCustomFieldId() {
        return customFieldId;
    }

    public boolean isAsync() {
        return async;
    }

    public String getJsonPaths() {
        return jsonPaths;
    }

    public String getCondition() {
        return condition;
    }
}
