package com.ge.med.common.configuration.impl;

import com.ge.med.common.configuration.ConfigurationItem;
import com.ge.med.common.configuration.ConfigurationRegistry;
import com.ge.med.common.configuration.impl.dao.IConfigurationItemDAO;
import com.ge.med.common.configuration.impl.dao.IConfigurationValidationRuleDAO;
import com.ge.med.common.configuration.impl.validator.ConfigurationValidationRule;
import com.ge.med.common.configuration.impl.validator.IConfigurationValueValidator;
import com.ge.med.common.configuration.impl.validator.exception.IllegalConfigurationItemValueException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads, validates and stores the items of one configuration type through its item DAO and its
 * validation rule DAO; subclasses decide how a new item is built.
 */
public abstract class AbstractConfigurationTypeManager<T extends ConfigurationItem> {

	private static final Logger LOGGER = Logger.getLogger(AbstractConfigurationTypeManager.class);

	private final IConfigurationItemDAO<T> itemDAO;

	private final IConfigurationValidationRuleDAO<T> validationRuleDAO;

	/**
	 * validationRuleDAO may be null; then every value is accepted without checks.
	 */
	protected AbstractConfigurationTypeManager(IConfigurationItemDAO<T> itemDAO, IConfigurationValidationRuleDAO<T> validationRuleDAO) {
		this.itemDAO = itemDAO;
		this.validationRuleDAO = validationRuleDAO;
	}

	/**
	 * Builds an item for a key that is not stored yet.
	 */
	public abstract T createItemByValue(String category, String key, String value, Map<String, Object> context);

	public T getConfigurationItem(String key, Map<String, Object> context) {
		return itemDAO.getConfigurationItem(key, context);
	}

	public List<T> getConfigurationItemsByCategory(String category, Map<String, Object> context) {
		return itemDAO.getConfigurationItemsByCategory(category, context);
	}

	public void saveConfigurationItem(T item, Map<String, Object> context) {
		itemDAO.saveConfigurationItem(item, context);
	}

	public void saveConfigurationItems(List<T> items, Map<String, Object> context) {
		itemDAO.saveConfigurationItems(items, context);
	}

	/**
	 * Runs the item's value through every validator its rules name. A rule naming a validator that
	 * is not registered is skipped with a warning.
	 */
	public void validate(T item) throws IllegalConfigurationItemValueException {
		if (validationRuleDAO == null) {
			return;
		}
		// The rules are read again for each validation, so changes to them take effect without a
		// restart.
		for (ConfigurationValidationRule rule : validationRuleDAO.getValidationRules(item)) {
			IConfigurationValueValidator validator = ConfigurationRegistry.getValidator(rule.getValidatorName());
			// A rule naming an unregistered validator does not refuse the value; only the warning
			// shows that the check did not run.
			if (validator == null) {
				LOGGER.warn("No validator " + rule.getValidatorName() + " for configuration item " + item.getKey());
				continue;
			}
			// The first validator that throws stops the loop, and its exception reaches the
			// caller; the rules after it are not run.
			validator.validate(item.getValue(), rule.getParameter());
		}
	}
}
