/*
 * Moves a credential's id, name, username and password between callers; the four-value and entity
 * constructors both chain down to the three-value one, which sets name, username and password.
 */
package com.zalbenex.plugins.jira.easyintegration.dto;

import com.zalbenex.plugins.jira.easyintegration.entity.EICredential;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Built from an entity it carries no password; built from values it carries the password given,
 * and the id only when one is given.
 */
@XmlRootElement
public class CredentialDto {

    @XmlElement
    private Integer id;

    @XmlElement
    private String credentialName;

    @XmlElement
    private String username;

    private String password;

    public CredentialDto(String credentialName, String username, String password) {
        this.credentialName = credentialName;
        this.username = username;
        this.password = password;
    }

    public CredentialDto(Integer id, String credentialName, String username, String password) {
        // The three-value constructor runs first, then id is set; the id passed may be null.
        this(credentialName, username, password);
        this.id = id;
    }

    public CredentialDto(EICredential credential) {
        // Passing null here is what keeps the password out, whatever the stored entity holds.
        this(credential.getID(), credential.getCredentialName(), credential.getUsername(), null);
    }

    public Integer getId() {
        return id;
    }

    public String getCredentialName() {
        return credentialName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
