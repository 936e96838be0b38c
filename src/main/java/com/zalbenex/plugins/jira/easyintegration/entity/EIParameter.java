/*
 * Active Objects entity storing a parameter as a name string and a value string.
 */
package com.zalbenex.plugins.jira.easyintegration.entity;

import net.java.ao.Entity;

public interface EIParameter extends Entity {

    String getParameterName();

    void setParameterName(String parameterName);

    String getParameterValue();

    void setParameterValue(String parameterValue);
}
