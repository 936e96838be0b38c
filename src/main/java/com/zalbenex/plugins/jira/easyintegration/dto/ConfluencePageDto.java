/*
 * View of a Confluence page, built either from a title and id or from a RestAssured JsonPath
 * document. JAXB and Jackson serialize its annotated fields, and Jackson skips unknown properties.
 */
package com.zalbenex.plugins.jira.easyintegration.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.restassured.path.json.JsonPath;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.jcip.annotations.Immutable;

@Immutable
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class ConfluencePageDto {
    
    @XmlElement
    private String title;

    @XmlElement
    private Integer id;

    @XmlElement
    private ConfluenceSpaceDto space;

    @XmlElement
    private String link;

    /**
     * No-arg constructor that reflective instantiation can use.
     */
    private ConfluencePageDto() {}

    public ConfluencePageDto(String title, Integer id){
        this.title = title;
        this.id    = id;
    }

    /**
     * Reads title, id and the nested _links.webui path; the id is read as a string and parsed, so
     * a non-numeric value throws NumberFormatException.
     */
    public ConfluencePageDto(JsonPath jsonPath){
        this.title = jsonPath.get("title");
        this.id = Integer.parseInt(jsonPath.get("id"));
        this.link = jsonPath.getString("_links.webui");
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ConfluenceSpaceDto getSpace(){
        return space;
    }

    public String getLink() {
        return link;
    }
}
