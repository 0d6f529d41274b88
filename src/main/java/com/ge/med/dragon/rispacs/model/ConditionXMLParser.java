package com.ge.med.dragon.rispacs.model;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads a condition XML, as used by searches and rules:
 * {@code <fields><column name='e:WAIT,0014' value='2;3'/>...</fields>}.
 */
public final class ConditionXMLParser {

	private static final Logger LOGGER = Logger.getLogger(ConditionXMLParser.class);

	private ConditionXMLParser() {
	}

	/**
	 * Column name to value; a name given twice keeps its last value. Empty for a condition that is
	 * empty or cannot be read.
	 */
	public static Properties buildProperties(String xml) {
		Properties properties = new Properties();
		String[][] columns = buildOrderedProperties(xml);
		// Unreadable or empty input gives zero rows, so the loop is skipped.
		if (columns.length == 2) {
			for (int i = 0; i < columns[0].length; i++) {
				// A repeated name overwrites the earlier value. For example, values "2" then "3"
				// for the same name keep "3".
				properties.setProperty(columns[0][i], columns[1][i]);
			}
		}
		return properties;
	}

	/**
	 * The columns in document order: row 0 holds the names and row 1 the values, index for index
	 * (a missing value is ""). A condition without columns gives two empty rows; one that is empty
	 * or cannot be read gives no rows at all.
	 */
	public static String[][] buildOrderedProperties(String xml) {
		// Null or blank input means no condition, and nothing is logged.
		if (xml == null || xml.trim().length() == 0) {
			return new String[0][];
		}
		Document document;
		try {
			// Trimmed because leading whitespace before an XML declaration makes the parse fail.
			document = new SAXBuilder().build(new StringReader(xml.trim()));
		} catch (Exception e) {
			LOGGER.error("Cannot read the condition " + xml + ": " + e.getMessage(), e);
			return new String[0][];
		}
		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		// Only direct "column" children of the root are read; other and deeper elements are
		// ignored.
		for (Object child : document.getRootElement().getChildren("column")) {
			Element column = (Element) child;
			String name = column.getAttributeValue("name");
			// A column without a name is skipped as a whole, so names and values stay
			// index-aligned.
			if (name == null) {
				continue;
			}
			String value = column.getAttributeValue("value");
			names.add(name);
			// The value is kept as written: "2;3" stays one string and is not split here.
			values.add(value == null ? "" : value);
		}
		return new String[][] { names.toArray(new String[names.size()]), values.toArray(new String[values.size()]) };
	}
}
