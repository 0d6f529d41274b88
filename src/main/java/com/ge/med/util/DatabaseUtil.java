package com.ge.med.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

/**
 * JDBC helpers for the finally blocks of the data access code. The safe* methods accept null and
 * never throw: a failure is only logged, so one failing close does not stop the others.
 */
public final class DatabaseUtil {
	private static final Logger LOGGER = Logger.getLogger(DatabaseUtil.class);

	/**
	 * MySQL Connector/J prints a prepared statement as "class@hash: sql", with the bound values
	 * already in the sql.
	 */
	private static final String DRIVER_PREFIX = "[\\w.$]+@[0-9a-fA-F]+";

	private DatabaseUtil() {
	}

	public static void safeCloseResultSet(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			rs.close();
		} catch (SQLException e) {
			LOGGER.error("Close ResultSet error: " + e.getMessage(), e);
		}
	}

	public static void safeCloseStatement(Statement stmt) {
		if (stmt == null) {
			return;
		}
		try {
			stmt.close();
		} catch (SQLException e) {
			LOGGER.error("Close Statement error: " + e.getMessage(), e);
		}
	}

	/**
	 * Closes the connection, which gives a pooled connection back to its pool.
	 */
	public static void safeCloseConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.close();
		} catch (SQLException e) {
			LOGGER.error("Close Connection error: " + e.getMessage(), e);
		}
	}

	/**
	 * Closes the result set, then the statement, then the connection; any of them may be null.
	 */
	public static void safeCloseAll(Connection conn, Statement stmt, ResultSet rs) {
		// Reverse of the order they were opened, so each is closed while the object it came from
		// is still open.
		safeCloseResultSet(rs);
		safeCloseStatement(stmt);
		safeCloseConnection(conn);
	}

	/**
	 * Does nothing for a null or closed connection, so it can restore auto-commit in a finally
	 * block whatever happened before.
	 */
	public static void safeSetAutoCommit(Connection conn, boolean autoCommit) {
		if (conn == null) {
			return;
		}
		try {
			// isClosed covers a connection already closed earlier in the same finally block; the
			// mode is only changed when it differs.
			if (!conn.isClosed() && conn.getAutoCommit() != autoCommit) {
				conn.setAutoCommit(autoCommit);
			}
		} catch (SQLException e) {
			LOGGER.error("Set AutoCommit to " + autoCommit + " error: " + e.getMessage(), e);
		}
	}

	/**
	 * Rolls back the current transaction; a connection in auto-commit mode has none, so nothing
	 * is done for it.
	 */
	public static void safeRollback(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			// JDBC throws on rollback of an auto-commit connection, so that case is skipped.
			if (!conn.isClosed() && !conn.getAutoCommit()) {
				conn.rollback();
			}
		} catch (SQLException e) {
			LOGGER.error("Rollback error: " + e.getMessage(), e);
		}
	}

	/**
	 * The SQL of a statement with its bound parameter values, for the debug log. The driver's own
	 * text is used (a pooled statement passes its driver statement's text on); the MySQL driver's
	 * "class@hash: " prefix is cut off. A null statement gives "".
	 */
	public static String getFormattedSQL(Statement stmt) {
		if (stmt == null) {
			return "";
		}
		String text = String.valueOf(stmt);
		// Example: "com.mysql.jdbc.JDBC4PreparedStatement@1a2b3c: SELECT * FROM Report WHERE id=5"
		// gives "SELECT * FROM Report WHERE id=5". Text whose part before ": " is not class@hash,
		// as from other drivers, comes back whole.
		int index = text.indexOf(": ");
		if (index > 0 && text.substring(0, index).matches(DRIVER_PREFIX)) {
			return text.substring(index + 2);
		}
		return text;
	}

	/**
	 * SQL text for the debug log on one line: runs of blanks and line breaks become one space and
	 * the ends are trimmed. A null text gives "".
	 */
	public static String getFormattedSQL(String sql) {
		if (sql == null) {
			return "";
		}
		// Example: "SELECT a,\n\t  b FROM t " gives "SELECT a, b FROM t". Blanks inside quoted
		// literals are squeezed too.
		return sql.trim().replaceAll("\\s+", " ");
	}

	/**
	 * Reads a column as text in the form RIS keeps its values: dates as yyyy-MM-dd, times as
	 * HH:mm:ss, date-times as yyyy-MM-dd HH:mm:ss, decimals without exponent. SQL NULL gives null.
	 * A date the driver cannot turn into a value (such as MySQL's zero date) is returned as the
	 * database stores it.
	 */
	public static String getStringFormatValue(ResultSet rs, String columnName, int sqlType) throws SQLException {
		switch (sqlType) {
		case Types.DATE:
			return formatDate(rs, columnName, sqlType, "yyyy-MM-dd");
		case Types.TIME:
			return formatDate(rs, columnName, sqlType, "HH:mm:ss");
		case Types.TIMESTAMP:
			return formatDate(rs, columnName, sqlType, "yyyy-MM-dd HH:mm:ss");
		case Types.DECIMAL:
		case Types.NUMERIC:
			BigDecimal decimal = rs.getBigDecimal(columnName);
			// toPlainString gives "1000" where toString could give "1E+3".
			return decimal == null ? null : decimal.toPlainString();
		default:
			return rs.getString(columnName);
		}
	}

	private static String formatDate(ResultSet rs, String columnName, int sqlType, String pattern) throws SQLException {
		java.util.Date value;
		try {
			// TIME uses getTime; DATE and TIMESTAMP both use getTimestamp, and the pattern drops
			// the part not wanted.
			value = (sqlType == Types.TIME) ? rs.getTime(columnName) : rs.getTimestamp(columnName);
		} catch (SQLException e) {
			LOGGER.warn("Column " + columnName + " is not a valid date: " + e.getMessage());
			// Falls back to the stored text, such as "0000-00-00", instead of failing the whole
			// row.
			return rs.getString(columnName);
		}
		// A new formatter per call because SimpleDateFormat is not thread-safe; the JVM's default
		// time zone applies.
		return value == null ? null : new SimpleDateFormat(pattern).format(value);
	}
}
