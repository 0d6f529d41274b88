package com.ge.med.common.configuration.impl.database;

import com.ge.med.common.configuration.ConfigurationRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * JDBC plumbing of the configuration DAOs, on the data source given to ConfigurationRegistry.
 * While a transaction runs (see {@link #executeInTransaction}), statements issued without a
 * connection use the transaction's connection, so they see its uncommitted rows.
 */
public abstract class DataBaseDAOBase {

	private static final Logger LOGGER = Logger.getLogger(DataBaseDAOBase.class);

	/**
	 * Kept per thread, so only statements on the thread that started a transaction join it.
	 */
	private static final ThreadLocal<Connection> TRANSACTION_CONNECTION = new ThreadLocal<Connection>();

	/**
	 * Sets the parameters of a prepared statement.
	 */
	public interface PreparedStatementHandler {
		void setPreparedStatementParameters(PreparedStatement statement) throws SQLException;
	}

	/**
	 * Reads a query result.
	 */
	public interface ResultSetHandler<T> {
		T handleResultSet(ResultSet resultSet) throws SQLException;
	}

	/**
	 * Work done on the connection of one transaction.
	 */
	public interface TransactionCallback {
		void doInTransaction(Connection connection) throws SQLException;
	}

	protected DataSource getDataSource() {
		DataSource dataSource = ConfigurationRegistry.getDefaultDataSource();
		if (dataSource == null) {
			throw new IllegalStateException("The configuration data source is not initialized");
		}
		return dataSource;
	}

	protected <T> T executeQuerySQL(String sql, PreparedStatementHandler parameters, ResultSetHandler<T> handler) throws SQLException {
		// A joined connection is not closed here; executeInTransaction owns it and closes it.
		Connection connection = TRANSACTION_CONNECTION.get();
		if (connection != null) {
			return executeQuerySQL(sql, parameters, handler, connection);
		}
		// Outside a transaction, each query gets its own connection and closes it afterwards.
		connection = getDataSource().getConnection();
		try {
			return executeQuerySQL(sql, parameters, handler, connection);
		} finally {
			closeQuietly(connection);
		}
	}

	/**
	 * The caller owns the connection; only the statement and the result set are closed here.
	 */
	protected <T> T executeQuerySQL(String sql, PreparedStatementHandler parameters, ResultSetHandler<T> handler, Connection connection)
			throws SQLException {
		LOGGER.debug(sql);
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			if (parameters != null) {
				parameters.setPreparedStatementParameters(statement);
			}
			ResultSet resultSet = statement.executeQuery();
			try {
				return handler.handleResultSet(resultSet);
			} finally {
				resultSet.close();
			}
		} finally {
			statement.close();
		}
	}

	protected int executeUpdateSQL(String sql, PreparedStatementHandler parameters, Connection connection) throws SQLException {
		LOGGER.debug(sql);
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			if (parameters != null) {
				parameters.setPreparedStatementParameters(statement);
			}
			return statement.executeUpdate();
		} finally {
			statement.close();
		}
	}

	/**
	 * Runs the callback in one transaction: committed when it returns, rolled back when it throws.
	 * A call inside a running transaction joins it.
	 */
	protected void executeInTransaction(TransactionCallback callback) throws SQLException {
		// A nested call runs on the outer connection and leaves commit and rollback to the outer
		// call; an exception it throws reaches the outer call, which rolls back.
		Connection running = TRANSACTION_CONNECTION.get();
		if (running != null) {
			callback.doInTransaction(running);
			return;
		}
		Connection connection = getDataSource().getConnection();
		// Set before the callback runs, so queries issued without a connection join this
		// transaction.
		TRANSACTION_CONNECTION.set(connection);
		try {
			connection.setAutoCommit(false);
			callback.doInTransaction(connection);
			connection.commit();
		} catch (SQLException e) {
			rollbackQuietly(connection);
			throw e;
		} catch (RuntimeException e) {
			rollbackQuietly(connection);
			throw e;
		} finally {
			// Removed first, so later statements on this thread cannot pick up the closed
			// connection.
			TRANSACTION_CONNECTION.remove();
			try {
				// Auto-commit is restored so the connection is handed back in its default mode.
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
			}
			closeQuietly(connection);
		}
	}

	private static void rollbackQuietly(Connection connection) {
		try {
			// A rollback failure is only logged, so the exception that caused the rollback is the
			// one rethrown.
			connection.rollback();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	private static void closeQuietly(Connection connection) {
		try {
			connection.close();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
}
