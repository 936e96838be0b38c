// Stand-in for the Jira API WorkflowPluginFunctionFactory.
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Map;

public interface WorkflowPluginFunctionFactory {
    Map<String, Object> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

    Map<String, Object> getDescriptorParams(Map<String, Object> functionParams);
}
