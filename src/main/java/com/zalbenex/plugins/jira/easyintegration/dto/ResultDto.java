/*
 * Reports the outcome of a REST action as a success flag with an optional message; the
 * one-argument constructor leaves message null.
 */
package com.zalbenex.plugins.jira.easyintegration.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ResultDto {

    @XmlElement
    private boolean success;

    @XmlElement
    private String message;

    public ResultDto(boolean success) {
        this.success = success;
    }

    public ResultDto(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
