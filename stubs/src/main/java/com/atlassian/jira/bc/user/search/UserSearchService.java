// Stand-in for the Jira API UserSearchService: the plug-in takes it but calls nothing on it.
package com.atlassian.jira.bc.user.search;

public interface UserSearchService {
}
