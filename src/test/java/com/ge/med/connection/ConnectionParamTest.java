/*
 * Checks against a live MySQL database that the ConnectionParam settings connect to the configured
 * database. It also checks that a failed ConnectionSession commit throws and stores nothing, and
 * that QueryStatement throws on a query the server rejects.
 */
package com.ge.med.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class ConnectionParamTest {

	@Test
	public void settingsFromConfigReachTheDatabase() throws Exception {
		Class.forName(ConnectionParam.getDriver());
		assertEquals("utf8", ConnectionParam.getCharacterEncoding());
		// The same URL that ConnectionPool builds from the settings.
		String url = "jdbc:mysql://" + ConnectionParam.getAddress() + ":" + ConnectionParam.getPort();
		Connection conn = DriverManager.getConnection(url, ConnectionParam.getUser(), ConnectionParam.getPassword());
		try {
			ResultSet rs = conn.createStatement().executeQuery("SELECT DATABASE()");
			rs.next();
			// The port setting names the database: "3306/gecris?...".
			String port = ConnectionParam.getPort();
			// For "3306/gecris?...", the text between the first '/' and the first '?' is "gecris",
			// which must equal the result of DATABASE().
			assertEquals(port.substring(port.indexOf('/') + 1, port.indexOf('?')), rs.getString(1));
		} finally {
			conn.close();
		}
	}

	@Test
	public void aCommitThatFailsIsThrownToTheCallerAndLeavesNoRow() throws Exception {
		Connection conn = ConnectionSession.getConnection();
		// A second pooled connection kills the session's connection, then checks from outside that
		// transaction whether the row exists.
		Connection other = ConnectionPool.getConnection();
		try {
			ConnectionSession.beginTransaction();
			Statement statement = conn.createStatement();
			statement.executeUpdate("INSERT INTO value_formatter (formatter_id, formatter_name, impl_class_name) VALUES (990043, 'commit test', 'x')");
			ResultSet rs = statement.executeQuery("SELECT CONNECTION_ID()");
			rs.next();
			// The session's connection is lost before its commit.
			other.createStatement().execute("KILL CONNECTION " + rs.getLong(1));
			assertThrows(SQLException.class, ConnectionSession::commit);
			assertFalse(other.createStatement().executeQuery("SELECT 1 FROM value_formatter WHERE formatter_id = 990043").next());
		} finally {
			ConnectionSession.releaseConnection();
			// The row is removed through the other connection whatever the outcome.
			other.createStatement().executeUpdate("DELETE FROM value_formatter WHERE formatter_id = 990043");
			other.close();
		}
	}

	@Test
	public void aQueryThatTheDatabaseRefusesThrowsInsteadOfAnsweringNoRows() throws Exception {
		Connection conn = ConnectionPool.getConnection();
		try {
			assertThrows(SQLException.class, () -> new QueryStatement(conn).executeQuery("SELECT NoSuchColumn FROM ModalityInfo"));
		} finally {
			conn.close();
		}
	}
}
