/*
 * Wraps a list of books in a JAXB root element, so a REST response serializes them under store.
 */
package com.zalbenex.plugins.jira.easyintegration.service.rest.test;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.jcip.annotations.Immutable;

@Immutable
@XmlRootElement
public class Store {
    @XmlElement
    public List<Book> store;
}
