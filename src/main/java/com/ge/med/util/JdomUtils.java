package com.ge.med.util;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * JDOM parsing of the XML settings files. External entities and DTDs are not loaded.
 */
public final class JdomUtils {

	private JdomUtils() {
	}

	/**
	 * @throws IOException
	 *             when the file is missing or cannot be read
	 * @throws JDOMException
	 *             when it is not well-formed XML
	 */
	public static Document parseXmlFile(String path) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		// Entities from outside the file are not resolved and a DOCTYPE's external DTD is not
		// fetched, so parsing reads only the file itself.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder.build(new File(path));
	}
}
