/*
 * Works out extra conditions that a condition group implies and renders them as SQL text. For the
 * RIS parser type, a tag starting with fr: requests the e:WAIT,0328 condition, while that tag
 * appearing itself in the group vetoes it. Vetoes stick in appendedItems, and only requests still
 * marked true become SearchItems that the parser renders.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.rispacs.searcher.SearchItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SearchAppendedConditionHelper {
	private Map props;
	private Map<String, Boolean> appendedItems = new HashMap<String, Boolean>();
	private String type;
	private StringBuffer appendedCondtion = new StringBuffer("");

	SearchAppendedConditionHelper(Map props, String type) {
		this.props = props;
		this.type = type;
	}

	public String getAppendedConditions() {
		// An empty group yields an empty string before any parser is looked up.
		if ((props.size() <= 0)) {
			return ("");
		}
		Iterator iter = props.keySet().iterator();
		String appendedTag = "";
		String unappendedTag = "";
		String name = "";
		while (iter.hasNext()) {
			name = (String) iter.next();

			IFieldParser parser = IFieldParser.Factory.getInstance(this.type);
			if (parser instanceof RISFieldParser) {
				appendedTag = getAppendedItem(name);
				if (appendedTag != null && !"".equalsIgnoreCase(appendedTag))
					appendedItem(appendedTag, true);

				unappendedTag = getUnAppendedCondition(name);
				if (unappendedTag != null && !"".equalsIgnoreCase(unappendedTag))
					appendedItem(unappendedTag, false);
			}
		}

		IFieldParser parser = IFieldParser.Factory.getInstance(this.type);
		Iterator it = appendedItems.keySet().iterator();
		while (it.hasNext()) {
			String tag = (String) it.next();
			Boolean value = appendedItems.get(tag);
			// Vetoed tags carry false and add nothing; a true tag with no SearchItem is skipped.
			if (value) {
				SearchItem searchItem = getSearchItem(tag);
				if (searchItem == null) {
					continue;
				}
				String[] fieldAndReleation = parser.getFieldAndRelation(searchItem.getTag(), searchItem.getValue());
				appendedCondtion.append(parser.getConditionClause(fieldAndReleation[0], fieldAndReleation[1], searchItem.getValue()));
			}
		}
		return appendedCondtion.toString();

	}

	private String getAppendedItem(String tag) {
		if (tag.startsWith("fr:")) {
			return "e:WAIT,0328";
		} else {
			return "";
		}
	}

	private String getUnAppendedCondition(String tag) {
		if (tag.equalsIgnoreCase("e:WAIT,0328")) {
			return "e:WAIT,0328";
		} else {
			return "";
		}
	}

	private SearchItem getSearchItem(String tag) {
		if (tag.equalsIgnoreCase("e:WAIT,0328")) {
			return new SearchItem("e:WAIT,0328>=", "1", "");
		}
		return null;
	}

	/**
	 * Because false is never overwritten, the outcome does not depend on key order: keys fr:x and
	 * e:WAIT,0328 give false whichever comes first.
	 */
	private void appendedItem(String tag, boolean appended) {
		Boolean oldAppended = appendedItems.get(tag);
		// an item explicitly marked as not appended stays that way
		if (oldAppended != null && oldAppended == false) {
			return;
		}
		appendedItems.put(tag, appended);
	}
}
