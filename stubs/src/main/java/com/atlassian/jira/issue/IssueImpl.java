// Stand-in for the Jira API IssueImpl: an issue of the host, custom field values by field id.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IssueImpl implements MutableIssue {
    private final Long id;
    private final String key;
    private final Long projectId;
    private final String issueTypeId;
    private final String summary;
    private final String description;
    private final Map<String, Object> customFieldValues = new ConcurrentHashMap<>();

    public IssueImpl(Long id, String key, Long projectId, String issueTypeId, String summary, String description) {
        this.id = id;
        this.key = key;
        this.projectId = projectId;
        this.issueTypeId = issueTypeId;
        this.summary = summary;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public Object getCustomFieldValue(CustomField customField) {
        return customFieldValues.get(customField.getId());
    }

    /**
     * ConcurrentHashMap rejects null, so a null value throws NullPointerException here, whereas
     * Jira's IssueImpl takes null to clear the field.
     */
    public void setCustomFieldValue(CustomField customField, Object value) {
        customFieldValues.put(customField.getId(), value);
    }
}
