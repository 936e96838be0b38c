// Stand-in for the Jira API IssueConstant (an issue type here).
package com.atlassian.jira.issue;

public interface IssueConstant {
    String getName();
}
