// Stand-in for the Jira API RemoteIssueLinkService.
package com.atlassian.jira.bc.issue.link;

import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.user.ApplicationUser;

public interface RemoteIssueLinkService {
    CreateValidationResult validateCreate(ApplicationUser user, RemoteIssueLink remoteIssueLink);

    void create(ApplicationUser user, CreateValidationResult createValidationResult);

    class CreateValidationResult {
        private final RemoteIssueLink remoteIssueLink;

        public CreateValidationResult(RemoteIssueLink remoteIssueLink) {
            this.remoteIssueLink = remoteIssueLink;
        }

        public RemoteIssueLink getRemoteIssueLink() {
            return remoteIssueLink;
        }
    }
}
