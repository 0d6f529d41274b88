/**
 * Binds the JAXB types of this package to the service XML namespace.
 */
@XmlSchema(namespace = "http://service.pacs.med.ge.com/")
package com.ge.med.pacs.service;

import javax.xml.bind.annotation.XmlSchema;
