package com.zalbenex.plugins.jira.easyintegration.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Confluence page label; prefix and name are what a label is posted back with.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class ConfluencePageLabelDto {

    @XmlElement
    private String prefix;

    @XmlElement
    private String name;

    private ConfluencePageLabelDto() {}

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }
}
