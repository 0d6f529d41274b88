package com.ge.med.xds.connection;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * The connection pool of the XDS sharing part. The RIS server (or the XDS server) hands it the
 * data source made by com.ge.med.connection.ConnectionPool.initXDSConnectionPool(); the XDS
 * DAOs take their connections from here.
 */
public final class ConnectionPool {

	private static final Logger LOGGER = Logger.getLogger(ConnectionPool.class);

	private static BasicDataSource dataSource;

	private ConnectionPool() {
	}

	/**
	 * Keeps the data source that the XDS connections are taken from.
	 */
	public static synchronized void initConnectionPool(BasicDataSource source) {
		// A later call replaces the source; the previous one is not closed here.
		dataSource = source;
	}

	/**
	 * A connection of the XDS pool, or null (logged) when the pool is not set up or the database
	 * cannot be reached.
	 */
	public static Connection getConnection() {
		// Read once into a local so the null check and the use see the same source.
		BasicDataSource source = dataSource;
		if (source == null) {
			LOGGER.error("The XDS connection pool is not initialized");
			return null;
		}
		try {
			return source.getConnection();
		} catch (SQLException e) {
			LOGGER.error("Can not get a connection from the XDS connection pool", e);
			return null;
		}
	}
}
