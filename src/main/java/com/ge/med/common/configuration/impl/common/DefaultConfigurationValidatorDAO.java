/*
 * Implements IConfigurationValidationRuleDAO for one configuration type by joining
 * ris_configuration_item to configuration_item on configuration_item_id, filtered by this type and
 * the item's key. Each matching row with a non-blank validator name becomes one rule, which
 * AbstractConfigurationTypeManager.validate looks up in ConfigurationRegistry.
 */
package com.ge.med.common.configuration.impl.common;

import com.ge.med.common.configuration.ConfigurationItem;
import com.ge.med.common.configuration.impl.dao.IConfigurationValidationRuleDAO;
import com.ge.med.common.configuration.impl.database.DataBaseDAOBase;
import com.ge.med.common.configuration.impl.validator.ConfigurationValidationRule;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reads the validation rules of items from ris_configuration_item: its type names the validator,
 * its type values are the validator's parameter. An item without a row is not validated.
 */
public class DefaultConfigurationValidatorDAO extends DataBaseDAOBase implements IConfigurationValidationRuleDAO<ConfigurationItem> {

	private static final Logger LOGGER = Logger.getLogger(DefaultConfigurationValidatorDAO.class);

	/**
	 * Parameter 1 is the configuration type and parameter 2 the item key; an item may have several
	 * rule rows, and each row gives one rule.
	 */
	private static final String GET_RULES_SQL = "select a.ris_configuration_item_type, a.ris_configuration_item_type_values"
			+ " from ris_configuration_item a, configuration_item b where a.configuration_item_id=b.configuration_item_id"
			+ " and b.configuration_item_type=? and b.configuration_item_key=?";

	private final String configurationType;

	public DefaultConfigurationValidatorDAO(String configurationType) {
		this.configurationType = configurationType;
	}

	/**
	 * A read error is logged and gives no rules.
	 */
	public List<ConfigurationValidationRule> getValidationRules(final ConfigurationItem item) {
		try {
			// Runs on the transaction's connection when one is running on this thread, otherwise
			// on a connection of its own.
			return executeQuerySQL(GET_RULES_SQL, new DataBaseDAOBase.PreparedStatementHandler() {
				public void setPreparedStatementParameters(PreparedStatement statement) throws SQLException {
					statement.setString(1, configurationType);
					statement.setString(2, item.getKey());
				}
			}, new DataBaseDAOBase.ResultSetHandler<List<ConfigurationValidationRule>>() {
				public List<ConfigurationValidationRule> handleResultSet(ResultSet resultSet) throws SQLException {
					List<ConfigurationValidationRule> rules = new ArrayList<ConfigurationValidationRule>();
					while (resultSet.next()) {
						String validator = resultSet.getString("ris_configuration_item_type");
						// Rows with a null or blank validator name are skipped. The name is
						// trimmed before it is used as the registry lookup key, while the
						// parameter is passed on as read, possibly null.
						if (StringUtils.isNotBlank(validator)) {
							rules.add(new ConfigurationValidationRule(validator.trim(), resultSet.getString("ris_configuration_item_type_values")));
						}
					}
					return rules;
				}
			});
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return new ArrayList<ConfigurationValidationRule>();
		}
	}
}
