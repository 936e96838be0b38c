/*
 * One configurable parameter with its display name, value, description and the ParameterEnum
 * constant it belongs to; only the value and the constant have getters.
 */
package com.zalbenex.plugins.jira.easyintegration.dto;

import com.zalbenex.plugins.jira.easyintegration.constant.ParameterEnum;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ParameterDto {

    @XmlElement
    private String displayName;

    @XmlElement
    private String parameterValue;

    @XmlElement
    private String description;

    @XmlElement
    private ParameterEnum parameterEnum;

    /**
     * JAXB and JSON readers fill a bean built by this constructor, so a body giving only
     * parameterEnum and parameterValue leaves displayName and description null.
     */
    public ParameterDto() { }

    public ParameterDto(String displayName, String parameterValue, String description, ParameterEnum parameterEnum) {
        this.displayName = displayName;
        this.parameterValue = parameterValue;
        this.description = description;
        this.parameterEnum = parameterEnum;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public ParameterEnum getParameterEnum() {
        return parameterEnum;
    }
}
