// Stand-in for the Jira API RemoteIssueLinkService.
package com.atlassian.jira.bc.issue.link;

import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface RemoteIssueLinkService {
    CreateValidationResult validateCreate(ApplicationUser user, RemoteIssueLink remoteIssueLink);

    void create(ApplicationUser user, CreateValidationResult createValidationResult);

    class CreateValidationResult {
        private final ErrorCollection errorCollection;
        private final RemoteIssueLink remoteIssueLink;

        public CreateValidationResult(ErrorCollection errorCollection, RemoteIssueLink remoteIssueLink) {
            this.errorCollection = errorCollection;
            this.remoteIssueLink = remoteIssueLink;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public RemoteIssueLink getRemoteIssueLink() {
            return remoteIssueLink;
        }
    }
}
