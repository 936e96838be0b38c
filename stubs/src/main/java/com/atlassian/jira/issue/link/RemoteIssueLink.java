// Stand-in for the Jira API RemoteIssueLink.
package com.atlassian.jira.issue.link;

/**
 * Only five of Jira's RemoteIssueLink fields; no global id, summary, icon or relationship.
 */
public class RemoteIssueLink {
    private final Long issueId;
    private final String title;
    private final String url;
    private final String applicationName;
    private final String applicationType;

    public RemoteIssueLink(Long issueId, String title, String url, String applicationName, String applicationType) {
        this.issueId = issueId;
        this.title = title;
        this.url = url;
        this.applicationName = applicationName;
        this.applicationType = applicationType;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationType() {
        return applicationType;
    }
}
