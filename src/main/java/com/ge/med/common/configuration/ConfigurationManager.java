package com.ge.med.common.configuration;

import com.ge.med.common.configuration.impl.AbstractConfigurationTypeManager;
import com.ge.med.common.configuration.impl.IConfigurationValueProcessor;
import com.ge.med.common.configuration.impl.validator.exception.IllegalConfigurationItemValueException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the settings of one configuration type, with the type manager and value
 * processor registered for it in ConfigurationRegistry. The context carries the caller (userID,
 * terminalID) for settings kept per user or terminal.
 */
public class ConfigurationManager {

	/**
	 * Category of a key set on its own that is not stored yet.
	 */
	public static final String DEFAULT_CATEGORY = "DEFAULT";

	private final String type;

	/**
	 * The type is looked up in ConfigurationRegistry on every call, so registrations made after
	 * construction are still seen.
	 */
	public ConfigurationManager(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getValue(String key) {
		// An empty context carries no user or terminal.
		return getValue(key, new HashMap<String, Object>());
	}

	/**
	 * Returns null when the key is not stored.
	 */
	public String getValue(String key, Map<String, Object> context) {
		ConfigurationItem item = getTypeManager().getConfigurationItem(key, context);
		if (item == null) {
			return null;
		}
		// The processor may replace the stored value with the effective one before it is returned.
		processForGet(item, context);
		return item.getValue();
	}

	public void setValue(String key, String value) throws IllegalConfigurationItemValueException {
		setValue(key, value, new HashMap<String, Object>());
	}

	/**
	 * A refused value changes nothing.
	 */
	public void setValue(String key, String value, Map<String, Object> context) throws IllegalConfigurationItemValueException {
		// A refused value throws in prepareForSave, before the type manager is asked to save
		// anything.
		ConfigurationItem item = prepareForSave(DEFAULT_CATEGORY, key, value, context);
		getTypeManager().saveConfigurationItem(item, context);
	}

	/**
	 * Key to value of every item of the category, in storage order.
	 */
	public Map<String, String> getValuesByCategory(String category, Map<String, Object> context) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (ConfigurationItem item : getTypeManager().getConfigurationItemsByCategory(category, context)) {
			processForGet(item, context);
			values.put(item.getKey(), item.getValue());
		}
		return values;
	}

	/**
	 * Sets all values or, when one is refused, none. Keys not stored yet are created in the
	 * category; stored keys keep their own category.
	 */
	public void setValuesByCategory(String category, Map<String, String> values, Map<String, Object> context)
			throws IllegalConfigurationItemValueException {
		List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			// Every value is prepared and validated before any is saved, so one refused value
			// stops the whole batch before storage is touched.
			items.add(prepareForSave(category, entry.getKey(), entry.getValue(), context));
		}
		getTypeManager().saveConfigurationItems(items, context);
	}

	private ConfigurationItem prepareForSave(String category, String key, String value, Map<String, Object> context)
			throws IllegalConfigurationItemValueException {
		AbstractConfigurationTypeManager<ConfigurationItem> typeManager = getTypeManager();
		ConfigurationItem item = typeManager.getConfigurationItem(key, context);
		// Order matters: the value is validated as the caller gave it, and only afterwards does
		// the processor turn it into its stored form.
		if (item == null) {
			item = typeManager.createItemByValue(category, key, value, context);
		} else {
			// The stored item keeps its own category, whatever category was passed in.
			item.setValue(value);
		}
		typeManager.validate(item);
		IConfigurationValueProcessor<ConfigurationItem> processor = getValueProcessor();
		if (processor != null) {
			processor.processValueForSet(item, context);
		}
		return item;
	}

	private void processForGet(ConfigurationItem item, Map<String, Object> context) {
		IConfigurationValueProcessor<ConfigurationItem> processor = getValueProcessor();
		if (processor != null) {
			processor.processValueForGet(item, context);
		}
	}

	@SuppressWarnings("unchecked")
	private AbstractConfigurationTypeManager<ConfigurationItem> getTypeManager() {
		// Throws IllegalStateException when no manager is registered for the type; a value
		// processor, by contrast, is optional.
		AbstractConfigurationTypeManager<ConfigurationItem> typeManager = (AbstractConfigurationTypeManager<ConfigurationItem>) ConfigurationRegistry
				.getTypeManager(type);
		if (typeManager == null) {
			throw new IllegalStateException("No configuration type manager registered for type " + type);
		}
		return typeManager;
	}

	@SuppressWarnings("unchecked")
	private IConfigurationValueProcessor<ConfigurationItem> getValueProcessor() {
		return (IConfigurationValueProcessor<ConfigurationItem>) ConfigurationRegistry.getValueProcessor(type);
	}
}
