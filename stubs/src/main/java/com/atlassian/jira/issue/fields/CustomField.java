// Stand-in for the Jira API CustomField.
package com.atlassian.jira.issue.fields;

public interface CustomField {
    String getId();

    String getName();
}
