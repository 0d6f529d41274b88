package com.ge.med.dragon.rispacs.searcher;

/**
 * One column of a search condition: a tag, optionally followed by a relation (">", "&gt;=", "!",
 * "#", ...), and its value, where several values are joined by ";" and "*" is a wildcard. The
 * description names what the column stands for; the search XML does not carry it.
 */
public class SearchItem {

	private final String tag;

	private final String value;

	private final String description;

	public SearchItem(String tag, String value, String description) {
		this.tag = tag;
		// A null value becomes "", so written XML and value splitting never see null. Tag and
		// description may stay null.
		this.value = value == null ? "" : value;
		this.description = description;
	}

	/**
	 * Numbers are stored as their decimal text, for example 5 as "5".
	 */
	public SearchItem(String tag, int value, String description) {
		this(tag, String.valueOf(value), description);
	}

	public String getTag() {
		return tag;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
}
