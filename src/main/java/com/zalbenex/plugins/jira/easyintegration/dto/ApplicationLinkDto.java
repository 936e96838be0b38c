package com.zalbenex.plugins.jira.easyintegration.dto;

import com.atlassian.applinks.api.ReadOnlyApplicationLink;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An application link as the post function screens offer it; id is the link's ApplicationId text.
 */
@XmlRootElement
public class ApplicationLinkDto {

    @XmlElement
    private String id;

    @XmlElement
    private String name;

    public ApplicationLinkDto(ReadOnlyApplicationLink applicationLink) {
        this.id = applicationLink.getId().get();
        this.name = applicationLink.getName();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
