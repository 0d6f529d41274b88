package com.ge.med.common.configuration;

import com.ge.med.common.configuration.impl.AbstractConfigurationTypeManager;
import com.ge.med.common.configuration.impl.IConfigurationValueProcessor;
import com.ge.med.common.configuration.impl.validator.IConfigurationValueValidator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * Holds, per configuration type, the manager that reads and stores its items and the processor
 * that turns stored values into the effective value; the validators by the names that the
 * validation rules use; and the data source of the configuration tables.
 */
public final class ConfigurationRegistry {

	/**
	 * ConcurrentHashMap lets registration and lookup happen on different threads. It rejects null
	 * keys and values, so registering with a null type or manager throws NullPointerException.
	 */
	private static final Map<String, AbstractConfigurationTypeManager<? extends ConfigurationItem>> TYPE_MANAGERS = new ConcurrentHashMap<String, AbstractConfigurationTypeManager<? extends ConfigurationItem>>();

	private static final Map<String, IConfigurationValueProcessor<? extends ConfigurationItem>> VALUE_PROCESSORS = new ConcurrentHashMap<String, IConfigurationValueProcessor<? extends ConfigurationItem>>();

	private static final Map<String, IConfigurationValueValidator> VALIDATORS = new ConcurrentHashMap<String, IConfigurationValueValidator>();

	/**
	 * Volatile, so a data source set on one thread is seen by the DAOs running on other threads.
	 */
	private static volatile DataSource defaultDataSource;

	private ConfigurationRegistry() {
	}

	/**
	 * A later registration for the same type replaces the earlier one.
	 */
	public static void registerTypeManager(String type, AbstractConfigurationTypeManager<? extends ConfigurationItem> typeManager) {
		TYPE_MANAGERS.put(type, typeManager);
	}

	public static void registerValueProcessor(String type, IConfigurationValueProcessor<? extends ConfigurationItem> processor) {
		VALUE_PROCESSORS.put(type, processor);
	}

	public static void registerValidator(String name, IConfigurationValueValidator validator) {
		VALIDATORS.put(name, validator);
	}

	public static void initializeDefaultDataSource(DataSource dataSource) {
		// A later call replaces the data source. If none is set, the DAOs throw
		// IllegalStateException when they need a connection.
		defaultDataSource = dataSource;
	}

	public static AbstractConfigurationTypeManager<? extends ConfigurationItem> getTypeManager(String type) {
		// The null check is needed because ConcurrentHashMap.get(null) throws
		// NullPointerException.
		return type == null ? null : TYPE_MANAGERS.get(type);
	}

	public static IConfigurationValueProcessor<? extends ConfigurationItem> getValueProcessor(String type) {
		return type == null ? null : VALUE_PROCESSORS.get(type);
	}

	/**
	 * Returns null for a name without a validator.
	 */
	public static IConfigurationValueValidator getValidator(String name) {
		return name == null ? null : VALIDATORS.get(name);
	}

	public static DataSource getDefaultDataSource() {
		return defaultDataSource;
	}
}
