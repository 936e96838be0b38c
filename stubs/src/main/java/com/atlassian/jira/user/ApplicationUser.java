// Stand-in for the Jira API ApplicationUser.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();

    String getName();
}
