/*
 * Exposes rule item management as a web service and delegates storage to IWMatchRuleItemDao. Each
 * change opens a pooled connection, turns off auto-commit, lets the DAO write, commits, then calls
 * IWMatchRuleBuilder.reloadRules so the cached ranked rules are rebuilt on next use. A
 * SQLException is logged, rolled back and rethrown as ServException, and the connection is closed
 * in every case.
 */
package com.ge.med.catcorb.iwmatch;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.datasource.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "IWMatchRuleItemMgmtService", endpointInterface = "com.ge.med.catcorb.iwmatch.IWMatchRuleItemMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpIWMatchRuleItemMgmt implements IWMatchRuleItemMgmtOperations {

	private static final Logger LOGGER = Logger
			.getLogger(ImpIWMatchRuleItemMgmt.class);

	private static final String NULL_PARAMETERS = "The parameter is null!";

	public int addRuleItem(IWMatchRuleItem ruleItem) throws ServException {
		if (ruleItem != null) {

			Connection connection = null;
			try {
				connection = ConnectionPool.getConnection();
				beginTransaction(connection);
				IWMatchRuleItemDao ruleItemDao = new IWMatchRuleItemDao();
				int ruleItemId = ruleItemDao.addRuleItem(ruleItem, connection);
				endTransaction(connection);

				// The reload is flagged only after the commit succeeds, so a failed write leaves
				// the cached rules as they were.
				IWMatchRuleBuilder.reloadRules();

				return ruleItemId;
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				DatabaseUtil.safeRollback(connection);
				throw new ServException(e.getMessage());
			} finally {
				DatabaseUtil.safeCloseConnection(connection);
			}
		} else {
			LOGGER.error(NULL_PARAMETERS);
			throw new ServException(NULL_PARAMETERS);
		}

	}

	public void deleteRuleItem(int ruleItemID) throws ServException {

		Connection connection = null;
		try {
			connection = ConnectionPool.getConnection();
			beginTransaction(connection);
			IWMatchRuleItemDao ruleItemDao = new IWMatchRuleItemDao();
			ruleItemDao.deleteRuleItem(ruleItemID, connection);
			endTransaction(connection);
			
			// Deleting an id that matches no row raises no error, so it still commits and flags a
			// reload.
			IWMatchRuleBuilder.reloadRules();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(connection);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}

	}

	public void editRuleItem(IWMatchRuleItem ruleItem) throws ServException {

		if (ruleItem != null) {

			Connection connection = null;
			try {
				connection = ConnectionPool.getConnection();
				beginTransaction(connection);
				IWMatchRuleItemDao ruleItemDao = new IWMatchRuleItemDao();
				ruleItemDao.editRuleItem(ruleItem, connection);
				endTransaction(connection);

				IWMatchRuleBuilder.reloadRules();
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				DatabaseUtil.safeRollback(connection);
				throw new ServException(e.getMessage());
			} finally {
				DatabaseUtil.safeCloseConnection(connection);
			}

		} else {
			LOGGER.error(NULL_PARAMETERS);
			throw new ServException(NULL_PARAMETERS);
		}

	}

	public IWMatchRuleItem getRuleItemByID(int ruleItemID)
			throws ServException {
		IWMatchRuleItemDao ruleItemDao = new IWMatchRuleItemDao();
		try {
			// The DAO takes its own connection for reads, so no transaction is opened here.
			return ruleItemDao.getRuleItemByID(ruleItemID);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	@Override
	public IWMatchRuleItem[] getRuleItems() throws ServException {

		try {
			IWMatchRuleItemDao ruleItemDao = new IWMatchRuleItemDao();
			List<IWMatchRuleItem> result = ruleItemDao.getRuleItems();
			// An empty table yields an empty array, which IWMatchRuleBuilder handles by building
			// no rules.
			return result.toArray(new IWMatchRuleItem[result.size()]);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}

	}

	private void beginTransaction(Connection connection) throws SQLException {
		// Turning off auto-commit makes the DAO's statements on this connection one unit, so the
		// commit in endTransaction or a rollback applies to them together.
		connection.setAutoCommit(false);
	}

	private void endTransaction(Connection connection) throws SQLException {
		connection.commit();
		// Auto-commit is restored after the commit so the connection goes back to the pool in
		// auto-commit mode.
		connection.setAutoCommit(true);
	}

}
