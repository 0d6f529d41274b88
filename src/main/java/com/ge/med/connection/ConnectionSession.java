/*
 * Keeps one pooled database connection per thread and runs a transaction on it, counting nested
 * calls so inner callers can get, release, begin and commit without ending the outer work.
 * getConnection must come first on a thread. beginTransaction then turns autocommit off on that
 * connection, and commit or rollback turns it back on. Flags for begun, committed, rolled back and
 * commit failed decide, through isTransactionActive, whether commit and rollback act.
 * releaseConnection closes the connection only when both counts are spent and no transaction is
 * active.
 */
package com.ge.med.connection;

import com.ge.med.message.Messages;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ConnectionSession {
	
	/* Messages text*/
	private static final String TRANSACTION_BEGIN_FAILED = Messages.getString("ConnectionSession.TransactionBeginFailed");
	private static final String CANNOT_RESTART_TRANSACTION_AFTER_FAILED_COMMIT = Messages.getString("ConnectionSession.CannotRestartTransactionAfterFailedCommit");
	
	private static final Logger logger = Logger.getLogger(ConnectionSession.class);
	
	/**
	 * Each piece of session state sits in its own ThreadLocal, so every thread sees only its own
	 * connection, counts and flags.
	 */
	private static final ThreadLocal s_ConnectionSession = new ThreadLocal ();
	private static final ThreadLocal nestedTransactionCount = new ThreadLocal ();
	private static final ThreadLocal nestedConnectionCount = new ThreadLocal ();
	/**
	 * Holds whether autocommit was on when the transaction began, so only a connection that had it
	 * on gets it switched back on.
	 */
	private static final ThreadLocal toggleAutoCommit = new ThreadLocal ();
	private static final ThreadLocal begun = new ThreadLocal ();
	private static final ThreadLocal rolledBack = new ThreadLocal ();
	private static final ThreadLocal committed = new ThreadLocal ();
	private static final ThreadLocal commitFailed = new ThreadLocal ();
	
	public static Connection getConnection() throws SQLException {
		Connection conn = getCurrentConnectionSession();
		if(conn == null) {
			conn = new ConnectionProxy(ConnectionPool.getConnection());
			s_ConnectionSession.set(conn);
		}
		// The first get on a thread sets the count to 1, and each later get adds one.
		Integer ConnectionCount = (Integer) nestedConnectionCount.get();
		if (ConnectionCount == null)
			nestedConnectionCount.set(1);
		else
			increaseNestedConnectionCount();
		return conn;
	}
	
	public static void releaseConnection() {
		Connection conn = getCurrentConnectionSession();
		Integer ConnectionCount = (Integer) nestedConnectionCount.get();
		Integer TransCount = (Integer) nestedTransactionCount.get();
		if (ConnectionCount == null) {
			logger.error("Cannot Release Connection Without Get Connection");
			return;
		}
		if (conn != null) {
			ConnectionCount--;
			decreaseNestedConnectionCount();
			// Example: two gets make the count 2. The first release leaves 1 and keeps the
			// connection open. The second release reaches 0 and, with no transaction open, closes
			// it and clears the connection and both counts.
			if (!isTransactionActive() && (TransCount == null || TransCount==0 ))
				if (ConnectionCount==0)
					try {
						conn.close();
					} catch (SQLException e) {
						logger.error("Close SQL Connection Error", e);
					} finally {
						s_ConnectionSession.set(null);
						nestedTransactionCount.set(null);
						nestedConnectionCount.set(null);
					}
		}
	}
	
	private static void increaseNestedConnectionCount() {
		Integer ConnectionCount = (Integer) nestedConnectionCount.get();
		if(ConnectionCount == null)
			return;
		nestedConnectionCount.set(ConnectionCount + 1);
	}
	
	private static void decreaseNestedConnectionCount() {
		Integer ConnectionCount = (Integer) nestedConnectionCount.get();
		if(ConnectionCount == null)
			return;
		nestedConnectionCount.set(ConnectionCount - 1);
	}
	
	public static Connection getCurrentConnectionSession() {
		return (Connection) s_ConnectionSession.get();
	}
	
	public static void beginTransaction() throws SQLException {
		Boolean isBegun = (Boolean) begun.get();
		Integer count = (Integer) nestedTransactionCount.get();
		if (count == null)
			nestedTransactionCount.set(1);
		else
			increaseNestedTransactionCount();
		// A nested begin still raises the count above, so the matching commit only lowers it
		// again.
		if(isBegun != null && isBegun && isTransactionActive())
			return;
		Boolean isCommitFailed = (Boolean) commitFailed.get();
		// Once a commit has failed on this thread, no new transaction can start, because nothing
		// in this class resets the flag.
		if(isCommitFailed != null && isCommitFailed)
			throw new SQLException(CANNOT_RESTART_TRANSACTION_AFTER_FAILED_COMMIT);
		// Requires a connection from getConnection on this thread.
		Connection conn = getCurrentConnectionSession();
		try {
			Boolean isToggleAutoCommit = conn.getAutoCommit();
			toggleAutoCommit.set(isToggleAutoCommit);
			if(isToggleAutoCommit)
				conn.setAutoCommit(false);
		} catch (SQLException e) {
			throw new SQLException(TRANSACTION_BEGIN_FAILED);
		}
		begun.set(true);
		committed.set(false);
		rolledBack.set(false);
		commitFailed.set(false);
	}
	
	public static void commit() throws SQLException {
		Boolean isBegun = (Boolean) begun.get();
		if(isBegun == null || !isBegun)
			logger.error("Transaction not successfully started");
		if(!isTransactionActive())
			return;
		Integer count = (Integer) nestedTransactionCount.get();
		// Example: begin, begin makes the count 2. The inner commit lowers it to 1 and returns.
		// The outer commit does the real commit and lowers it to 0.
		if(count != null && count > 1) {
			decreaseNestedTransactionCount();
			return;
		}
		try {
			commitAndResetAutoCommit();
			committed.set(true);
		} catch (SQLException e1) {
			// Setting this makes isTransactionActive false for the rest of the thread's work.
			commitFailed.set(true);
			logger.error("Commit failed", e1);
			throw e1;
		} finally {
			decreaseNestedTransactionCount();
		}
	}
	
	private static void commitAndResetAutoCommit() throws SQLException {
		Connection conn = getCurrentConnectionSession();
		try {
			// The flag is raised only around the commit call itself.
			ConnectionProxy.setCallFromConnectionSession(true);
			conn.commit();
			ConnectionProxy.setCallFromConnectionSession(false);
		} catch (SQLException e) {
			// Rolled back here, before autocommit is turned back on and would commit the work:
			// rollback() does nothing after a failed commit.
			try {
				conn.rollback();
			} catch (SQLException rollbackFailed) {
				e.setNextException(rollbackFailed);
			}
			throw e;
		} finally {
			// Runs after both success and failure, so autocommit is restored even when the commit
			// threw.
			toggleAutoCommit();
		}
	}
	
	public static void rollback() {
		Boolean isBegun = (Boolean) begun.get();
		Boolean isCommitFailed = (Boolean) commitFailed.get();
		if((isBegun == null || !isBegun) && (isCommitFailed == null || !isCommitFailed))
			logger.error("Transaction not successfully started");
		if(!isTransactionActive())
			return;
		// There is no nested-count check here, unlike commit. An inner rollback ends the whole
		// transaction, so a later outer commit returns at the inactive check.
		if(!isCommitFailed) {
			try {
				rollbackAndResetAutoCommit();
				rolledBack.set(true);
			} catch (SQLException e1) {
				// Rollback errors are logged and not thrown to the caller. The finally block still
				// lowers the count.
				logger.error("Rollback failed", e1);
				return;
			} finally {
				decreaseNestedTransactionCount();
			}
		}
	}
	
	private static void rollbackAndResetAutoCommit() throws SQLException {
		Connection conn = getCurrentConnectionSession();
		try {
			ConnectionProxy.setCallFromConnectionSession(true);
			conn.rollback();
			ConnectionProxy.setCallFromConnectionSession(false);
		} finally {
			toggleAutoCommit();
		}
	}
	
	private static void toggleAutoCommit() {
		try {
			Boolean isToggleAutoCommit = (Boolean) toggleAutoCommit.get();
			// Errors here are logged only, so a failed restore never hides the result of the
			// commit or rollback.
			if(isToggleAutoCommit)
				getCurrentConnectionSession().setAutoCommit(true);
		} catch (Exception e) {
			logger.error("Could not toggle autocommit", e);
		}
	}
	
	private static void increaseNestedTransactionCount() {
		Integer transactionCount = (Integer) nestedTransactionCount.get();
		if(transactionCount == null)
			return;
		nestedTransactionCount.set(transactionCount + 1);
	}
	
	private static void decreaseNestedTransactionCount() {
		Integer transactionCount = (Integer) nestedTransactionCount.get();
		if(transactionCount == null)
			return;
		nestedTransactionCount.set(transactionCount - 1);
	}
	
	public static boolean wasRolledBack() {
		return (Boolean) rolledBack.get();
	}
	
	public static boolean wasCommitted() {
		return (Boolean) committed.get();
	}
	
	public static boolean isTransactionActive() {
		Boolean isBegunBoolean = (Boolean) begun.get();
		if(isBegunBoolean == null)
			return false;
		boolean isBegun = isBegunBoolean;
		boolean isRolledBack = (Boolean) rolledBack.get();
		boolean isCommitted = (Boolean) committed.get();
		boolean isCommitFailed = (Boolean) commitFailed.get();
		// True only between a successful begin and the first commit, rollback or failed commit.
		return isBegun && !isRolledBack && !isCommitted && !isCommitFailed;
	}

}
