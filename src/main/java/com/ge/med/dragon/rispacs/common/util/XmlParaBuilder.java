package com.ge.med.dragon.rispacs.common.util;

import com.ge.med.util.XmlUtils;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Builds the tag/value parameter XML that the register and search services read:
 * &lt;fields&gt;&lt;column name="tag" value="value"/&gt;...&lt;/fields&gt;, one column per added node in order.
 */
public class XmlParaBuilder {

	private final Document document;

	private final Element root;

	public XmlParaBuilder() {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		root = document.createElement("fields");
		document.appendChild(root);
	}

	/**
	 * A null value is written as "". A name that is not a usable attribute value is refused with
	 * SAXException.
	 */
	public void addNode(String name, String value) throws SAXException {
		// Blank names are refused before any element is created, so nothing is appended.
		if (name == null || name.trim().length() == 0) {
			throw new SAXException("Empty column name");
		}
		try {
			Element column = document.createElement("column");
			column.setAttribute("name", name);
			// Null and empty values look the same in the output.
			column.setAttribute("value", value == null ? "" : value);
			root.appendChild(column);
		} catch (DOMException e) {
			// Wrapped so that callers handle a single exception type for bad input.
			throw new SAXException(e);
		}
	}

	public String getXMLString() throws TransformerException {
		return XmlUtils.convert2XmlString(document);
	}
}
