// Stand-in for the Jira API ComponentAccessor: static access to the host's components, which the
// host hands in through initialiseWorker.
package com.atlassian.jira.component;

import com.atlassian.velocity.VelocityManager;

import java.util.function.Function;

public class ComponentAccessor {
    private static Function<Class<?>, Object> worker;

    public static void initialiseWorker(Function<Class<?>, Object> componentWorker) {
        worker = componentWorker;
    }

    public static VelocityManager getVelocityManager() {
        return getOSGiComponentInstanceOfType(VelocityManager.class);
    }

    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return type.cast(worker.apply(type));
    }
}
