package com.ge.med.dragon.rispacs.searcher;

import com.ge.med.util.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The search condition XML of the search engine:
 * &lt;fields&gt;&lt;column name='tag' value='value'/&gt;...&lt;/fields&gt;. Columns are ANDed. A group is
 * a column whose name ends with "&amp;&amp;" (AND) or "||" (OR) and whose value lists, joined by ";",
 * the 0-based positions of its member columns; members count only inside their group.
 */
public class SearchXML {

	public static final String AND = "&&";

	public static final String OR = "||";

	private static final String HEADER = "<?xml version='1.0' encoding='utf-8' ?>";

	private final List<SearchItem> columns = new ArrayList<SearchItem>();

	/**
	 * Counts group columns, whether read or added, so new group names continue the numbering:
	 * after "group1&&" comes "group2...".
	 */
	private int groupCount;

	public SearchXML() {
	}

	/**
	 * Reads the columns of an existing condition in document order, so group positions stay
	 * valid. A null or blank text gives an empty condition; text that is not XML is refused with
	 * IllegalArgumentException.
	 */
	public SearchXML(String xml) {
		if (StringUtils.isBlank(xml)) {
			return;
		}
		try {
			Document document = XmlUtils.parseXmlString(xml.trim());
			// getElementsByTagName yields every column descendant in document order, which keeps
			// group positions equal to indexes in columns. A missing attribute reads as "".
			NodeList nodes = document.getDocumentElement().getElementsByTagName("column");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element column = (Element) nodes.item(i);
				String name = column.getAttribute("name");
				columns.add(new SearchItem(name, column.getAttribute("value"), name));
				if (isGroupName(name)) {
					groupCount++;
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid search XML: " + xml, e);
		}
	}

	public void addSearchItem(SearchItem item) {
		columns.add(item);
	}

	public void addSearchItem(List<SearchItem> items) {
		columns.addAll(items);
	}

	/**
	 * Adds the items as one group joined by logicOperator ("&amp;&amp;" or "||"). An empty list adds
	 * nothing.
	 */
	public void addSearchGroup(String logicOperator, List<SearchItem> items) {
		if (!AND.equals(logicOperator) && !OR.equals(logicOperator)) {
			throw new IllegalArgumentException("Unknown logic operator: " + logicOperator);
		}
		if (items == null || items.isEmpty()) {
			return;
		}
		// Members are appended first, each recording its index. With three columns present, two
		// items get "3;4" and the group column lands at index 5.
		List<String> positions = new ArrayList<String>();
		for (SearchItem item : items) {
			positions.add(String.valueOf(columns.size()));
			columns.add(item);
		}
		groupCount++;
		columns.add(new SearchItem("group" + groupCount + logicOperator, StringUtils.join(positions, ";"), logicOperator));
	}

	/**
	 * Every column in document order, group columns and their members included.
	 */
	public List<SearchItem> getSearchItems() {
		// A read-only view, so later additions show through it.
		return Collections.unmodifiableList(columns);
	}

	public String toXML() {
		StringBuilder xml = new StringBuilder(HEADER).append("<fields>");
		for (SearchItem column : columns) {
			// Attributes are single-quoted. escapeXml also escapes the apostrophe, so values
			// containing ' stay well formed.
			xml.append("<column name='").append(StringEscapeUtils.escapeXml(column.getTag())).append("' value='")
					.append(StringEscapeUtils.escapeXml(column.getValue())).append("'");
			appendAttributes(xml, column);
			xml.append("/>");
		}
		return xml.append("</fields>").toString();
	}

	/**
	 * Hook for formats that carry more than name and value.
	 */
	protected void appendAttributes(StringBuilder xml, SearchItem column) {
	}

	public static boolean isGroupName(String name) {
		return name != null && (name.endsWith(AND) || name.endsWith(OR));
	}
}
