package com.ge.med.common.configuration.impl.dao;

import com.ge.med.common.configuration.ConfigurationItem;

import java.util.List;
import java.util.Map;

/**
 * Storage of the items of one configuration type.
 */
public interface IConfigurationItemDAO<T extends ConfigurationItem> {

	/**
	 * Returns null when no item has the key.
	 */
	T getConfigurationItem(String key, Map<String, Object> context);

	/**
	 * Never null; empty when the category has no item.
	 */
	List<T> getConfigurationItemsByCategory(String category, Map<String, Object> context);

	/**
	 * Stores one item under its key; ConfigurationManager.setValue uses this.
	 */
	void saveConfigurationItem(T item, Map<String, Object> context);

	/**
	 * Saves all items or none.
	 */
	void saveConfigurationItems(List<T> items, Map<String, Object> context);
}
