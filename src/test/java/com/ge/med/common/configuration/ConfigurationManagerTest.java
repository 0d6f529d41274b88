/*
 * Runs ConfigurationManager over a hand-built DBCP pool on MySQL. Its type manager uses an ItemDAO
 * that reads and writes configuration_item directly, and a validator DAO that reads a key's rule
 * from ris_configuration_item. setUp swaps the registry's default data source for the pool,
 * registers the TIME validator and the type manager, then seeds StartTime with the TIME rule.
 * tearDown deletes the seeded rows and puts the earlier data source back. The single test checks
 * that a refused value, alone or inside a category batch, leaves the stored values as they were.
 */
package com.ge.med.common.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ge.med.common.configuration.impl.AbstractConfigurationTypeManager;
import com.ge.med.common.configuration.impl.common.AbstractConfigurationItemDAO;
import com.ge.med.common.configuration.impl.common.DefaultConfigurationValidatorDAO;
import com.ge.med.common.configuration.impl.validator.exception.IllegalConfigurationItemValueException;
import com.ge.med.connection.ConnectionParam;
import com.ge.med.dragon.rispacs.configuration.validator.TimeValueValidator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Against the CI database (schema/10-common.sql): settings of a test type kept in
 * configuration_item, with the validation rule of one key in ris_configuration_item.
 */
public class ConfigurationManagerTest {

	/**
	 * Every row this test writes carries this type, and cleanUp deletes by it.
	 */
	private static final String TYPE = "UNIT_TEST_TYPE";

	private static BasicDataSource dataSource;

	/** The data source that the registry held before: the pool of the services that other tests call. */
	private static DataSource previousDataSource;

	@BeforeClass
	public static void setUp() throws Exception {
		dataSource = new BasicDataSource();
		dataSource.setUrl("jdbc:mysql://" + ConnectionParam.getAddress() + ":" + ConnectionParam.getPort());
		dataSource.setUsername(ConnectionParam.getUser());
		dataSource.setPassword(ConnectionParam.getPassword());
		// This is read before initializeDefaultDataSource replaces it, or tearDown would have
		// nothing to restore.
		previousDataSource = ConfigurationRegistry.getDefaultDataSource();
		ConfigurationRegistry.initializeDefaultDataSource(dataSource);
		// Registers the rule name TIME that the ris_configuration_item row inserted below refers
		// to.
		ConfigurationRegistry.registerValidator("TIME", new TimeValueValidator());
		ConfigurationRegistry.registerTypeManager(TYPE, new AbstractConfigurationTypeManager<ConfigurationItem>(new ItemDAO(),
				new DefaultConfigurationValidatorDAO(TYPE)) {
			// Builds an item from the plain strings; the context map is not used.
			public ConfigurationItem createItemByValue(String category, String key, String value, Map<String, Object> context) {
				return new ConfigurationItem(category, key, value);
			}
		});
		// Clearing first removes rows left by an earlier run that stopped before tearDown, so the
		// seed below does not add a second StartTime row.
		cleanUp();
		Connection conn = dataSource.getConnection();
		Statement stmt = conn.createStatement();
		stmt.executeUpdate("insert into configuration_item(configuration_item_type, configuration_item_key, configuration_item_category, configuration_item_value)"
				+ " values('" + TYPE + "', 'StartTime', 'WORKDAY', '08:00')");
		// Copies the id of the StartTime row just inserted, so the TIME rule attaches only to that
		// key and the type's other keys get none.
		stmt.executeUpdate("insert into ris_configuration_item(configuration_item_id, ris_configuration_item_type) select configuration_item_id, 'TIME'"
				+ " from configuration_item where configuration_item_type='" + TYPE + "' and configuration_item_key='StartTime'");
		conn.close();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		cleanUp();
		// The saved data source is restored before the pool is closed, so later users of the
		// registry are not left with a closed pool.
		ConfigurationRegistry.initializeDefaultDataSource(previousDataSource);
		dataSource.close();
	}

	private static void cleanUp() throws SQLException {
		Connection conn = dataSource.getConnection();
		Statement stmt = conn.createStatement();
		// Rule rows go first, because their subquery finds ids through configuration_item and
		// would match nothing once those rows were deleted.
		stmt.executeUpdate("delete from ris_configuration_item where configuration_item_id in"
				+ " (select configuration_item_id from configuration_item where configuration_item_type='" + TYPE + "')");
		stmt.executeUpdate("delete from configuration_item where configuration_item_type='" + TYPE + "'");
		conn.close();
	}

	@Test
	public void validValuesAreStoredAndRefusedOnesChangeNothing() throws Exception {
		ConfigurationManager manager = new ConfigurationManager(TYPE);
		try {
			manager.setValue("StartTime", "25:00");
			fail("an invalid time was stored");
		} catch (IllegalConfigurationItemValueException expected) {
			// refused by the TIME rule
		}
		assertEquals("08:00", manager.getValue("StartTime"));

		manager.setValue("StartTime", "07:30");
		// Comment has no rule row, so free text is accepted.
		manager.setValue("Comment", "free text");
		assertEquals("07:30", manager.getValue("StartTime"));
		assertEquals("free text", manager.getValue("Comment"));
		assertNull(manager.getValue("Unknown"));

		// A LinkedHashMap keeps EndTime ahead of StartTime, so the valid value comes first, and
		// the check after the refusal shows that it was not stored either.
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("EndTime", "18:00");
		values.put("StartTime", "7 o'clock");
		try {
			manager.setValuesByCategory("WORKDAY", values, new HashMap<String, Object>());
			fail("an invalid time was stored");
		} catch (IllegalConfigurationItemValueException expected) {
			// one refused value stores none
		}
		assertNull(manager.getValue("EndTime"));

		// With StartTime now valid, the same map stores both values under WORKDAY.
		values.put("StartTime", "06:45");
		manager.setValuesByCategory("WORKDAY", values, new HashMap<String, Object>());
		Map<String, String> workday = manager.getValuesByCategory("WORKDAY", new HashMap<String, Object>());
		assertEquals("06:45", workday.get("StartTime"));
		assertEquals("18:00", workday.get("EndTime"));
	}

	/**
	 * Keeps the value in configuration_item itself.
	 */
	private static class ItemDAO extends AbstractConfigurationItemDAO<ConfigurationItem> {
		/**
		 * Columns come back as key, category, value, and createItemFromRow reads them by those
		 * positions.
		 */
		private static final String COLUMNS = "select configuration_item_key, configuration_item_category, configuration_item_value from configuration_item";

		ItemDAO() {
			super(TYPE);
		}

		protected String getSQLForGetItem() {
			return COLUMNS + " where configuration_item_type=? and configuration_item_key=?";
		}

		protected String getSqlForCategoryQuery() {
			return COLUMNS + " where configuration_item_type=? and configuration_item_category=?";
		}

		protected String getSqlForInsertItem() {
			// The insert lists its columns in the same order as the update's placeholders,
			// category, value, type, key, which is the order setUpdateItemSqlParameter fills.
			return "insert into configuration_item(configuration_item_category, configuration_item_value, configuration_item_type, configuration_item_key) values(?,?,?,?)";
		}

		protected String getSqlForUpdateItem() {
			return "update configuration_item set configuration_item_category=?, configuration_item_value=? where configuration_item_type=? and configuration_item_key=?";
		}

		protected ConfigurationItem createItemFromRow(ResultSet resultSet) throws SQLException {
			// The constructor takes category, key, value, so column 2 is passed first.
			return new ConfigurationItem(resultSet.getString(2), resultSet.getString(1), resultSet.getString(3));
		}

		protected void setUpdateItemSqlParameter(ConfigurationItem item, PreparedStatement statement) throws SQLException {
			statement.setString(1, item.getCategory());
			statement.setString(2, item.getValue());
			statement.setString(3, getConfigurationType());
			statement.setString(4, item.getKey());
		}
	}
}
