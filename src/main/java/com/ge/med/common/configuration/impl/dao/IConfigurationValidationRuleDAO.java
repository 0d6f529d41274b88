package com.ge.med.common.configuration.impl.dao;

import com.ge.med.common.configuration.ConfigurationItem;
import com.ge.med.common.configuration.impl.validator.ConfigurationValidationRule;

import java.util.List;

/**
 * The validation rules that a value of an item must pass.
 */
public interface IConfigurationValidationRuleDAO<T extends ConfigurationItem> {

	/**
	 * Never null; empty when the item's value is free.
	 */
	List<ConfigurationValidationRule> getValidationRules(T item);
}
