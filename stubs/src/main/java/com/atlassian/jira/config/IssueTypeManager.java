// Stand-in for the Jira API IssueTypeManager.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.IssueConstant;

public interface IssueTypeManager {
    IssueConstant getIssueType(String id);
}
