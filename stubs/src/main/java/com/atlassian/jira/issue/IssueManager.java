// Stand-in for the Jira API IssueManager.
package com.atlassian.jira.issue;

public interface IssueManager {
    MutableIssue getIssueObject(String key);
}
