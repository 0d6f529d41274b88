package com.ge.med.dragon.rispacs.db.mapper;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.log4j.Logger;

/**
 * Only the statement and the connection are closed here, and the caller receives a disconnected
 * copy of the rows that stays readable after both have been closed.
 */
public final class MapperHelper {
	private static final Logger logger = Logger.getLogger(MapperHelper.class);

	private MapperHelper() {
	}

	public static ResultSet abstractFind(String findStatement, int id) throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getConnection();
			logger.debug("Trying to " + findStatement);
			pstmt = conn.prepareStatement(findStatement);
			pstmt.setInt(1, id);
			CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
			crs.populate(pstmt.executeQuery());
			return crs;
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

}
