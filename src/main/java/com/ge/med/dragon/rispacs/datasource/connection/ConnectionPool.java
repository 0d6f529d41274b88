package com.ge.med.dragon.rispacs.datasource.connection;

import com.ge.med.connection.ConnectionParam;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The pool of the RIS database as a data source, for the code that takes its connections from a
 * DataSource (the configuration tables, the IW match rules, the backup records). It is built on
 * first use from config/dbconf.properties (ConnectionParam), like the RIS pool of
 * com.ge.med.connection.ConnectionPool: the same address, port, user and pool sizes, and the
 * same "set names" for the character encoding of the port setting.
 */
public final class ConnectionPool {
	private static final Logger LOGGER = Logger.getLogger(ConnectionPool.class);

	private static BasicDataSource dataSource;

	private ConnectionPool() {
	}

	/**
	 * The data source of the RIS database, created on the first call.
	 */
	public static synchronized DataSource getDataSource() {
		// If createDataSource throws, dataSource stays null and the next call tries again.
		if (dataSource == null) {
			dataSource = createDataSource();
		}
		return dataSource;
	}

	/**
	 * A connection of the pool; the caller closes it to give it back.
	 * 
	 * @throws SQLException
	 *             when the database cannot be reached
	 */
	public static Connection getConnection() throws SQLException {
		return getDataSource().getConnection();
	}

	private static BasicDataSource createDataSource() {
		BasicDataSource source = new BasicDataSource();
		String connectURL = "jdbc:mysql://" + ConnectionParam.getAddress() + ":" + ConnectionParam.getPort();
		LOGGER.debug("The ris data source url: " + connectURL);
		// Without a driver name, DBCP finds the driver through DriverManager from the URL.
		if (StringUtils.isNotEmpty(ConnectionParam.getDriver())) {
			source.setDriverClassName(ConnectionParam.getDriver());
		}
		source.setUrl(connectURL);
		source.setUsername(ConnectionParam.getUser());
		source.setPassword(ConnectionParam.getPassword());
		// Each pool setting must be a number in dbconf.properties. A missing or non-numeric one
		// makes the parse throw.
		source.setInitialSize(Integer.parseInt(ConnectionParam.getProperty("initialSize")));
		source.setMaxActive(Integer.parseInt(ConnectionParam.getProperty("maxActive")));
		source.setMaxIdle(Integer.parseInt(ConnectionParam.getProperty("maxIdle")));
		source.setMinIdle(Integer.parseInt(ConnectionParam.getProperty("minIdle")));
		source.setMaxWait(Long.parseLong(ConnectionParam.getProperty("maxWait")));
		String encoding = ConnectionParam.getCharacterEncoding();
		if (encoding.length() > 0) {
			// This runs once on each new physical connection, so every connection of the pool uses
			// this character set.
			source.setConnectionInitSqls(Collections.singletonList("set names " + encoding));
		}
		return source;
	}
}
