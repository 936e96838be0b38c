// Stand-in Jira host: the EventPublisher. Each published event goes, in the publishing thread, to
// every registered listener's @EventListener methods that take its type.
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class StandInEvents implements EventPublisher {
    private static final Logger LOG = Logger.getLogger(StandInEvents.class);
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        listeners.add(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /**
     * Atlassian's EventPublisher rejects a null event, but here null is an instance of no
     * parameter type, so it reaches no listener and nothing is thrown.
     */
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (Exception e) {
                        LOG.error("Event listener failed: " + method, e);
                    }
                }
            }
        }
    }
}
