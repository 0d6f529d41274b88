package com.ge.med.dragon.rispacs.searcher;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Job description for the print server: the same column list as the search XML, where the third
 * argument of each SearchItem is the value type code the print server expects ("8" text, "11"
 * flag, "22" number), written as the type attribute.
 */
public class PSSearchXML extends SearchXML {

	@Override
	protected void appendAttributes(StringBuilder xml, SearchItem column) {
		// A column without a description gets no type attribute. The value is escaped because
		// attributes are single-quoted.
		if (column.getDescription() != null) {
			xml.append(" type='").append(StringEscapeUtils.escapeXml(column.getDescription())).append("'");
		}
	}
}
