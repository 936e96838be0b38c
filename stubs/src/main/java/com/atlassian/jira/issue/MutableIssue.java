// Stand-in for the Jira API MutableIssue.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

public interface MutableIssue extends Issue {
    void setCustomFieldValue(CustomField customField, Object value);
}
