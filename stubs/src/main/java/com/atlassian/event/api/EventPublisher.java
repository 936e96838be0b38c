// Stand-in for the Atlassian event API EventPublisher.
package com.atlassian.event.api;

public interface EventPublisher {
    void register(Object listener);

    void unregister(Object listener);

    void publish(Object event);
}
