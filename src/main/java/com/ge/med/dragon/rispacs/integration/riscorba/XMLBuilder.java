package com.ge.med.dragon.rispacs.integration.riscorba;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Builds the condition XML of the search engine,
 * {@code <fields><column name='e:WAIT,0004' value='12'/></fields>}, from tag and value pairs. A tag
 * added twice keeps its last value; several values of one tag are joined by ';' by the caller.
 */
public class XMLBuilder {

	/**
	 * Insertion order is kept. A tag added again keeps its first position but takes the new value:
	 * A=1, B=2, A=3 gives A=3, B=2.
	 */
	private final Map<String, String> elements = new LinkedHashMap<String, String>();

	public void addElement(String tag, String value) {
		// A null value is written as an empty attribute, value=''.
		elements.put(tag, value == null ? "" : value);
	}

	public void addElement(Map<String, String> tagValues) {
		for (Map.Entry<String, String> entry : tagValues.entrySet()) {
			addElement(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Names and values are escaped, so a value cannot break out of its attribute.
	 */
	public String toXml() {
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='utf-8' ?><fields>");
		for (Map.Entry<String, String> element : elements.entrySet()) {
			// The apostrophe is escaped too (it's → it&apos;s), since the attributes are quoted
			// with '.
			xml.append("<column name='").append(StringEscapeUtils.escapeXml(element.getKey()));
			xml.append("' value='").append(StringEscapeUtils.escapeXml(element.getValue())).append("'/>");
		}
		return xml.append("</fields>").toString();
	}
}
