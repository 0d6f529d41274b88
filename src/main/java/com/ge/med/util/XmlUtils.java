/*
 * Parses XML text or files into W3C DOM documents and writes a document back out as text. Both
 * parse methods take a new builder from newDocumentBuilder, which turns off external entities,
 * external DTD loading, XInclude and entity expansion. Writing uses the factory's default identity
 * transformer.
 */
package com.ge.med.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * W3C DOM parsing and writing. External entities and DTDs are not loaded.
 */
public final class XmlUtils {

	/**
	 * Holds static helpers only, so it is never instantiated.
	 */
	private XmlUtils() {
	}

	/**
	 * Parses XML text; an encoding named in its declaration is ignored, the text is already
	 * characters.
	 */
	public static Document parseXmlString(String xml) throws ParserConfigurationException, SAXException, IOException {
		return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static Document parseXmlFile(String path) throws ParserConfigurationException, SAXException, IOException {
		// A relative path is resolved against the working directory, as java.io.File does.
		return newDocumentBuilder().parse(new File(path));
	}

	/**
	 * @return the document as UTF-8 XML text with its declaration
	 */
	public static String convert2XmlString(Document document) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The declaration says UTF-8, but the result is a Java String of characters; the bytes
		// only become UTF-8 if the caller writes them so.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		// A new factory and builder are made on each call, so no builder is shared between
		// threads.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This feature name belongs to the Xerces parser; a factory that does not know it makes
		// setFeature throw ParserConfigurationException.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
}
