/*
 * Base class for the table mappers. Each finder borrows a pooled connection, binds one int
 * parameter, and turns rows into objects through the subclass's doLoad. A single-row lookup falls
 * back to getEmptyObject when no row matches. An update hands the prepared statement to doUpdate
 * for binding before it runs. Every method closes what it opened in a finally block, so all rows
 * must be mapped before the method returns.
 */
package com.ge.med.dragon.rispacs.db.mapper;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractMapper {
	private static final Logger LOGGER = Logger.getLogger(AbstractMapper.class);
	/**
	 * MySQL keeps LAST_INSERT_ID per connection, so this query only sees inserts made on the
	 * connection passed to getLastInsertID.
	 */
	public static final String GET_LAST_INSERT_ID = "select Last_insert_ID()";

	/**
	 * abstractFind returns this when no row matches, so callers get a blank object instead of
	 * null.
	 */
	protected abstract Object getEmptyObject();

	/**
	 * The statement's first placeholder receives id. Only the first row is mapped and any further
	 * rows are ignored.
	 */
	protected Object abstractFind(String findStatement, int id) throws SQLException {
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet result = null;
		try {
			connection = ConnectionPool.getConnection();
			LOGGER.debug("Trying to " + findStatement);
			pstmt = connection.prepareStatement(findStatement);
			pstmt.setInt(1, id);
			result = pstmt.executeQuery();
			Object object;
			if (result.next()) {
				// doLoad runs while this connection is still open, so subclasses that issue nested
				// queries from doLoad borrow a second pooled connection for them.
				object = doLoad(result);
			} else {
				object = getEmptyObject();
			}
			return object;
		} finally {
			DatabaseUtil.safeCloseResultSet(result);
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	protected List abstractFindAll(String findStatement, int id) throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet result = null;
		try {
			conn = ConnectionPool.getConnection();
			pstmt = conn.prepareStatement(findStatement);
			pstmt.setInt(1, id);
			LOGGER.debug("Trying to " + findStatement);
			result = pstmt.executeQuery();
			// loadAll must read every row here, before the finally block closes the result set. It
			// returns an empty list when nothing matches.
			return loadAll(result);
		} finally {
			DatabaseUtil.safeCloseResultSet(result);
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Does not close rs; the caller that opened it keeps ownership.
	 */
	protected List loadAll(ResultSet rs) throws SQLException {
		List result = new ArrayList();
		while (rs.next()) {
			Object obj = doLoad(rs);
			result.add(obj);
		}
		return result;
	}

	protected void abstractUpdate(String updateStatement, Object subject) throws SQLException {
		Connection connection = null;
		PreparedStatement pstmt = null;
		try {
			connection = ConnectionPool.getConnection();
			pstmt = connection.prepareStatement(updateStatement);
			// doUpdate binds the placeholders and may run other statements before this statement
			// executes.
			doUpdate(pstmt, subject);
			LOGGER.debug("Trying to " + updateStatement);
			pstmt.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	protected int getLastInsertID(Connection conn) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			LOGGER.debug(GET_LAST_INSERT_ID);
			pstmt = conn.prepareStatement(GET_LAST_INSERT_ID);
			rs = pstmt.executeQuery();
			// A select of this function yields exactly one row, so the result of next() is not
			// checked. conn stays open because the caller owns it.
			rs.next();
			return rs.getInt(1);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pstmt);
		}
	}

	/**
	 * Must map the current row without moving the cursor, since abstractFind and loadAll advance
	 * it themselves.
	 */
	protected abstract Object doLoad(ResultSet rs) throws SQLException;

	/**
	 * Must bind every placeholder of the update statement passed to abstractUpdate.
	 */
	protected abstract void doUpdate(PreparedStatement updatePstmt, Object subject) throws SQLException;
}
