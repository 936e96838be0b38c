// Stand-in for the Jira API EventType.
package com.atlassian.jira.event.type;

/**
 * Lacks Jira's description and template id.
 */
public class EventType {
    private final Long id;
    private final String name;

    public EventType(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
