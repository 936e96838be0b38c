/*
 * Carries one listener row for the listener list, with project, issue type and event names plus
 * the all-projects and all-issue-types flags; it is filled once through the all-argument
 * constructor, and id is the one value with a getter.
 */
package com.zalbenex.plugins.jira.easyintegration.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A listener as the listener list shows it: names in place of the stored ids.
 */
@XmlRootElement
public class EIListenerResponseDto {

    @XmlElement
    private Integer id;

    @XmlElement
    private String listenerName;

    @XmlElement
    private List<String> projects;

    @XmlElement
    private List<String> issueTypes;

    @XmlElement
    private String url;

    @XmlElement
    private List<String> events;

    /**
     * Boxed Boolean, unlike EIListenerDto's plain booleans, so a null flag stays null rather than
     * turning into false.
     */
    @XmlElement
    private Boolean allProjects;

    @XmlElement
    private Boolean allIssueTypes;

    /**
     * The lists are kept as the same objects passed in, so later changes to them show in this DTO.
     */
    public EIListenerResponseDto(Integer id, String listenerName, List<String> projects, List<String> issueTypes,
                                 String url, List<String> events, Boolean allProjects, Boolean allIssueTypes) {
        this.id = id;
        this.listenerName = listenerName;
        this.projects = projects;
        this.issueTypes = issueTypes;
        this.url = url;
        this.events = events;
        this.allProjects = allProjects;
        this.allIssueTypes = allIssueTypes;
    }

    public Integer getId() {
        return id;
    }
}
