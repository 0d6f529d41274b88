package com.ge.med.xds.connection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The closing helpers under the name the SCP catalog and the PACS adapter import them by; they do
 * what com.ge.med.util.DatabaseUtil does: close quietly, log a failure, accept null.
 */
public final class DatabaseUtil {

	private DatabaseUtil() {
	}

	/**
	 * Closes the result set, then the statement, then the connection; any of them may be null.
	 */
	public static void safeCloseAll(Connection conn, Statement stmt, ResultSet rs) {
		// Delegates only, so closing order, logging and null handling are exactly those of
		// com.ge.med.util.DatabaseUtil.
		com.ge.med.util.DatabaseUtil.safeCloseAll(conn, stmt, rs);
	}

	public static void safeCloseStatement(Statement stmt) {
		com.ge.med.util.DatabaseUtil.safeCloseStatement(stmt);
	}
}
