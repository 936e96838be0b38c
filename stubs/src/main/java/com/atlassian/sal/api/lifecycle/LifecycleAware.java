// Stand-in for the Atlassian SAL API LifecycleAware: the host calls onStart once the plug-in is up.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();
}
