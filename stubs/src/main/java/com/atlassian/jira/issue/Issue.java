// Stand-in for the Jira API Issue.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

public interface Issue {
    Long getId();

    String getKey();

    Long getProjectId();

    String getIssueTypeId();

    String getSummary();

    String getDescription();

    Object getCustomFieldValue(CustomField customField);
}
