/*
 * Serializable pair of event id and event name, built empty, from explicit values, or copied from
 * a Jira EventType. The accessors are named eventId and eventName, while the annotated fields are
 * id and name.
 */
package com.zalbenex.plugins.jira.easyintegration.dto;

import com.atlassian.jira.event.type.EventType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EIEventTypesDto {

    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    /**
     * Public no-arg constructor that JAXB needs.
     */
    public EIEventTypesDto() { }

    public EIEventTypesDto(Long eventId, String eventName) {
        this.id = eventId;
        this.name = eventName;
    }
    public EIEventTypesDto(EventType eventType) {
        this.id = eventType.getId();
        this.name = eventType.getName();
    }

    public Long getEventId(){
        return id;
    }

    public void setEventId(Long eventId){
        this.id = eventId;
    }

    public String getEventName(){
        return name;
    }

    public void setEventName(String eventName){
        this.name = eventName;
    }

}
