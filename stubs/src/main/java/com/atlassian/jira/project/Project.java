// Stand-in for the Jira API Project.
package com.atlassian.jira.project;

public interface Project {
    Long getId();

    String getName();
}
