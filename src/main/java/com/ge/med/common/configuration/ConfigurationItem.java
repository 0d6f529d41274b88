package com.ge.med.common.configuration;

/**
 * One configuration setting: a key, the category it is grouped under, and its value.
 */
public class ConfigurationItem {

	private String category;

	private String key;

	private String value;

	public ConfigurationItem() {
	}

	/**
	 * Nothing is checked here; values are validated only when ConfigurationManager saves the item.
	 */
	public ConfigurationItem(String category, String key, String value) {
		this.category = category;
		this.key = key;
		this.value = value;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
