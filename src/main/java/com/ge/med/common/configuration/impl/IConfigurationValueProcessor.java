package com.ge.med.common.configuration.impl;

import com.ge.med.common.configuration.ConfigurationItem;

import java.util.Map;

/**
 * Turns the values an item stores into the value a caller sees, and the value a caller sets into
 * what is stored. The context carries the caller (userID, terminalID).
 */
public interface IConfigurationValueProcessor<T extends ConfigurationItem> {

	/**
	 * Changes the item in place; ConfigurationManager calls it on every item it reads.
	 */
	void processValueForGet(T configurationItem, Map<String, Object> context);

	/**
	 * Called after validation and just before the item is stored.
	 */
	void processValueForSet(T configurationItem, Map<String, Object> context);
}
