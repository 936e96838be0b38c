/*
 * A Confluence space read from JSON as its key and name; properties the class does not declare are
 * skipped instead of failing the read.
 */
package com.zalbenex.plugins.jira.easyintegration.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class ConfluenceSpaceDto {

    @XmlElement
    private String key;

    @XmlElement
    private String name;

    private ConfluenceSpaceDto() {}

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
