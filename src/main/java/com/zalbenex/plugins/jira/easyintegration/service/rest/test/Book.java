/*
 * A name-and-number pair that JAXB writes as elements; both public fields are set in the
 * constructor.
 */
package com.zalbenex.plugins.jira.easyintegration.service.rest.test;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.jcip.annotations.Immutable;

@Immutable
@XmlRootElement
public class Book {
    @XmlElement
    public String name;

    @XmlElement
    public int number;

    public Book(String name, int number) {
        this.name = name;
        this.number = number;
    }
}
