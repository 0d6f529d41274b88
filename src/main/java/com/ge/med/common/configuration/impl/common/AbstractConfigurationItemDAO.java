/*
 * Implements IConfigurationItemDAO over JDBC, through DataBaseDAOBase, for the single
 * configuration type fixed at construction. Reads bind that type and a key or category through
 * TypeAndValueParameters, then map each row with createItemFromRow through ItemRowsHandler. Both
 * save methods go through saveInTransaction, which runs the per-item upsert of
 * saveConfigurationItemToDB on one transaction connection, so a list is committed or rolled back
 * as a whole.
 */
package com.ge.med.common.configuration.impl.common;

import com.ge.med.common.configuration.ConfigurationItem;
import com.ge.med.common.configuration.impl.dao.IConfigurationItemDAO;
import com.ge.med.common.configuration.impl.database.DataBaseDAOBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Items of one configuration type kept in a table. Subclasses give the SQL: the item query takes
 * (type, key), the category query (type, category), and the insert and the update statements share
 * one parameter order, set by {@link #setUpdateItemSqlParameter}. Read errors are logged and read
 * as "not stored"; write errors are rolled back and thrown as IllegalStateException.
 */
public abstract class AbstractConfigurationItemDAO<T extends ConfigurationItem> extends DataBaseDAOBase implements IConfigurationItemDAO<T> {

	private static final Logger LOGGER = Logger.getLogger(AbstractConfigurationItemDAO.class);

	/**
	 * Bound as the first parameter of every item query, so reads and the upsert lookup only see
	 * rows of this type.
	 */
	private final String configurationType;

	protected AbstractConfigurationItemDAO(String configurationType) {
		this.configurationType = configurationType;
	}

	public String getConfigurationType() {
		return configurationType;
	}

	protected abstract String getSQLForGetItem();

	protected abstract String getSqlForCategoryQuery();

	protected abstract String getSqlForInsertItem();

	protected abstract String getSqlForUpdateItem();

	protected abstract T createItemFromRow(ResultSet resultSet) throws SQLException;

	protected abstract void setUpdateItemSqlParameter(T item, PreparedStatement preparedStatement) throws SQLException;

	public T getConfigurationItem(final String key, Map<String, Object> context) {
		try {
			// Outside a transaction this opens and closes its own connection; inside one it uses
			// the transaction's connection. When several rows match, the first one in query order
			// is returned.
			List<T> items = executeQuerySQL(getSQLForGetItem(), new TypeAndValueParameters(key), new ItemRowsHandler());
			return items.isEmpty() ? null : items.get(0);
		} catch (SQLException e) {
			// A failed read returns null, the same as a key that is not stored, so
			// ConfigurationManager then builds a new item for that key.
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	public List<T> getConfigurationItemsByCategory(String category, Map<String, Object> context) {
		try {
			// No matching row gives an empty list; a failed read below also gives an empty list.
			return executeQuerySQL(getSqlForCategoryQuery(), new TypeAndValueParameters(category), new ItemRowsHandler());
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return new ArrayList<T>();
		}
	}

	public void saveConfigurationItem(T item, Map<String, Object> context) {
		// not through saveConfigurationItems, which subclasses override with work of their own
		saveInTransaction(Arrays.asList(item), context);
	}

	public void saveConfigurationItems(List<T> items, Map<String, Object> context) {
		saveInTransaction(items, context);
	}

	private void saveInTransaction(final List<T> items, final Map<String, Object> context) {
		try {
			// Joins a transaction already running on this thread; otherwise it opens one that
			// commits after the last item and is rolled back if any item throws.
			executeInTransaction(new DataBaseDAOBase.TransactionCallback() {
				public void doInTransaction(Connection connection) throws SQLException {
					for (T item : items) {
						saveConfigurationItemToDB(item, connection, context);
					}
				}
			});
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			// Only SQLException is wrapped here; a RuntimeException from a subclass passes through
			// unchanged after the rollback.
			throw new IllegalStateException("Cannot save configuration items of type " + configurationType, e);
		}
	}

	/**
	 * Updates the item's row when the type and key are stored, inserts it otherwise.
	 */
	protected void saveConfigurationItemToDB(final T item, Connection connection, Map<String, Object> context) throws SQLException {
		// The lookup uses the transaction's connection, so rows written earlier in the same
		// transaction count: a list holding key "A" twice inserts the first and updates with the
		// second.
		List<T> stored = executeQuerySQL(getSQLForGetItem(), new TypeAndValueParameters(item.getKey()), new ItemRowsHandler(), connection);
		String sql = stored.isEmpty() ? getSqlForInsertItem() : getSqlForUpdateItem();
		executeUpdateSQL(sql, new DataBaseDAOBase.PreparedStatementHandler() {
			public void setPreparedStatementParameters(PreparedStatement statement) throws SQLException {
				setUpdateItemSqlParameter(item, statement);
			}
		}, connection);
	}

	private class TypeAndValueParameters implements DataBaseDAOBase.PreparedStatementHandler {
		private final String value;

		TypeAndValueParameters(String value) {
			this.value = value;
		}

		public void setPreparedStatementParameters(PreparedStatement statement) throws SQLException {
			// Every SQL statement a subclass gives must put the type placeholder first and the key
			// or category second.
			statement.setString(1, configurationType);
			statement.setString(2, value);
		}
	}

	private class ItemRowsHandler implements DataBaseDAOBase.ResultSetHandler<List<T>> {
		public List<T> handleResultSet(ResultSet resultSet) throws SQLException {
			List<T> items = new ArrayList<T>();
			// Builds one item per row, in the order the query returns them.
			while (resultSet.next()) {
				items.add(createItemFromRow(resultSet));
			}
			return items;
		}
	}
}
