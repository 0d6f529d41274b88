/*
 * Exercises DatabaseUtil against a live MySQL server through one DBCP pool that is opened before
 * the class and closed after it. The tests cover rollback and auto-commit switching, and closing a
 * connection, statement and result set together, also twice or with nulls. They also cover
 * rendering a prepared statement with its bound values, collapsing whitespace in SQL text, and
 * formatting DATE, TIME, DATETIME and DECIMAL columns as strings.
 */
package com.ge.med.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.connection.ConnectionParam;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Against the CI database of config/dbconf.properties, through a DBCP pool set up as
 * ConnectionPool sets up its own.
 */
public class DatabaseUtilTest {
	/**
	 * Shared by every test of the class; openPool fills it and closePool closes it once at the
	 * end.
	 */
	private static BasicDataSource dataSource;

	@BeforeClass
	public static void openPool() {
		dataSource = new BasicDataSource();
		dataSource.setUrl("jdbc:mysql://" + ConnectionParam.getAddress() + ":" + ConnectionParam.getPort());
		dataSource.setUsername(ConnectionParam.getUser());
		dataSource.setPassword(ConnectionParam.getPassword());
	}

	@AfterClass
	public static void closePool() throws Exception {
		dataSource.close();
	}

	@Test
	public void rollbackUndoesTheTransactionAndCloseAllClosesEverything() throws Exception {
		Connection conn = dataSource.getConnection();
		Statement stmt = conn.createStatement();
		// InnoDB makes the table transactional, so a rollback can remove the inserted row; a
		// non-transactional engine would keep it.
		stmt.execute("CREATE TEMPORARY TABLE du_test (id INT) ENGINE=InnoDB");
		DatabaseUtil.safeSetAutoCommit(conn, false);
		assertFalse(conn.getAutoCommit());
		stmt.executeUpdate("INSERT INTO du_test VALUES (1)");
		DatabaseUtil.safeRollback(conn);
		DatabaseUtil.safeSetAutoCommit(conn, true);
		assertTrue(conn.getAutoCommit());
		// in auto-commit mode there is nothing to roll back, and nothing fails
		DatabaseUtil.safeRollback(conn);

		// A count of 0 shows the rollback undid the insert made while auto-commit was off.
		ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM du_test");
		rs.next();
		assertEquals(0, rs.getInt(1));
		stmt.execute("DROP TEMPORARY TABLE du_test");

		// All three resources passed in must end up closed.
		DatabaseUtil.safeCloseAll(conn, stmt, rs);
		assertTrue(rs.isClosed());
		assertTrue(stmt.isClosed());
		assertTrue(conn.isClosed());
		// closing again, and closing nothing, must not throw
		DatabaseUtil.safeCloseAll(conn, stmt, rs);
		DatabaseUtil.safeCloseAll(null, null, null);
		// Switching auto-commit on an already closed connection must not throw either.
		DatabaseUtil.safeSetAutoCommit(conn, true);
		DatabaseUtil.safeRollback(null);
	}

	@Test
	public void formattedSqlShowsTheBoundValues() throws Exception {
		Connection conn = dataSource.getConnection();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("SELECT ? AS a, ? AS b");
			ps.setInt(1, 42);
			ps.setString(2, "x'y");
			// The int is written bare, and the string is quoted with its apostrophe escaped by a
			// backslash: x'y becomes 'x\'y'.
			assertEquals("SELECT 42 AS a, 'x\\'y' AS b", DatabaseUtil.getFormattedSQL(ps));
			assertEquals("", DatabaseUtil.getFormattedSQL((Statement) null));
			// For plain SQL text, leading and trailing blanks are trimmed and each run of
			// whitespace, newlines included, becomes one space.
			assertEquals("select count(*) from t where a = ?",
					DatabaseUtil.getFormattedSQL(" select count(*)\n   from t " + " where a = ? "));
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	@Test
	public void stringFormatValuesHaveTheRisForms() throws Exception {
		Connection conn = dataSource.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery("SELECT CAST('2020-03-05' AS DATE) AS d, CAST('07:08:09' AS TIME) AS t,"
					+ " CAST('2020-03-05 14:20:07' AS DATETIME) AS dt, CAST(12.50 AS DECIMAL(6,2)) AS n,"
					+ " CAST(NULL AS DATE) AS nd");
			rs.next();
			assertEquals("2020-03-05", DatabaseUtil.getStringFormatValue(rs, "d", Types.DATE));
			assertEquals("07:08:09", DatabaseUtil.getStringFormatValue(rs, "t", Types.TIME));
			assertEquals("2020-03-05 14:20:07", DatabaseUtil.getStringFormatValue(rs, "dt", Types.TIMESTAMP));
			// DECIMAL keeps its scale: 12.50, not 12.5.
			assertEquals("12.50", DatabaseUtil.getStringFormatValue(rs, "n", Types.DECIMAL));
			// A SQL NULL gives null, not an empty string.
			assertNull(DatabaseUtil.getStringFormatValue(rs, "nd", Types.DATE));
		} finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
	}
}
