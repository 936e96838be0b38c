// Stand-in for the Jira API ProjectManager.
package com.atlassian.jira.project;

public interface ProjectManager {
    Project getProjectObj(Long id);
}
