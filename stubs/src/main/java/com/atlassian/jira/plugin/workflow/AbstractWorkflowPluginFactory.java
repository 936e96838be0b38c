// Stand-in for the Jira API AbstractWorkflowPluginFactory: picks the params for a workflow
// function's input-parameters, edit-parameters or view resource, and reads submitted form values.
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractWorkflowPluginFactory {

    protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

    protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    public Map<String, Object> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        Map<String, Object> velocityParams = new HashMap<>();
        if ("input-parameters".equals(resourceName)) {
            getVelocityParamsForInput(velocityParams);
        } else if ("edit-parameters".equals(resourceName)) {
            getVelocityParamsForEdit(velocityParams, descriptor);
        } else if ("view".equals(resourceName)) {
            getVelocityParamsForView(velocityParams, descriptor);
        }
        return velocityParams;
    }

    /**
     * A form value comes as a String[]; the first one is taken. A missing parameter is an error.
     */
    protected String extractSingleParam(Map<String, Object> params, String paramName) {
        Object value = params.get(paramName);
        if (value instanceof String[]) {
            return ((String[]) value)[0];
        }
        if (value == null) {
            throw new IllegalArgumentException("Could not find expected argument '" + paramName + "'");
        }
        return value.toString();
    }
}
