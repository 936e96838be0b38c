// Stand-in for the Jira API RemoteIssueLinkBuilder.
package com.atlassian.jira.issue.link;

/**
 * Sets only these five fields; Jira's builder also takes global id, summary, icon and
 * relationship.
 */
public class RemoteIssueLinkBuilder {
    private Long issueId;
    private String title;
    private String url;
    private String applicationName;
    private String applicationType;

    public RemoteIssueLinkBuilder issueId(Long issueId) {
        this.issueId = issueId;
        return this;
    }

    public RemoteIssueLinkBuilder title(String title) {
        this.title = title;
        return this;
    }

    public RemoteIssueLinkBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RemoteIssueLinkBuilder applicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public RemoteIssueLinkBuilder applicationType(String applicationType) {
        this.applicationType = applicationType;
        return this;
    }

    public RemoteIssueLink build() {
        return new RemoteIssueLink(issueId, title, url, applicationName, applicationType);
    }
}
