// Stand-in for the Jira API EventTypeManager.
package com.atlassian.jira.event.type;

import java.util.Collection;

public interface EventTypeManager {
    EventType getEventType(Long id);

    Collection<EventType> getEventTypes();
}
