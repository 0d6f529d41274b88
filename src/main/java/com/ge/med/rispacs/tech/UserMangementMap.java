/*
 * Caches user names by user ID from the UserManagement table. The constructor loads every row
 * once, when getInstance first creates the single instance. getUserName answers from that cache,
 * and when an ID is missing it queries that one row and adds it.
 */
package com.ge.med.rispacs.tech;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Finds a username from a userid. A singleton because it caches the userid ->
 * username mappings.
 * 
 * 
 */
public final class UserMangementMap {
	private static final Logger LOGGER = Logger
			.getLogger(UserMangementMap.class);

	private static UserMangementMap instance;

	private Properties map = new Properties();

	private UserMangementMap() {
		final Connection connection = ConnectionPool.getConnection();
		Statement statement = null;
		ResultSet set = null;
		try {
			statement = connection.createStatement();
			set = statement
					.executeQuery("select UserID,UserName from UserManagement");
			// A SQLException is only logged, leaving in the map whatever rows were read before it.
			while (set.next()) {
				this.map.setProperty(set.getString(1), set.getString(2));
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, set);
		}
	}

	public static UserMangementMap getInstance() {
		if (instance == null) {
			instance = new UserMangementMap();
		}
		return instance;
	}

	public String getUserName(String userID) throws SQLException {
		// Blank or null IDs return an empty string without touching the database.
		if (userID == null || userID.trim().length() == 0) {
			return "";
		} else {
			String userName = this.map.getProperty(userID);
			// On a cache miss only this ID is looked up and stored, so later calls for it skip the
			// query. An ID with no row returns null and is queried again on each call.
			if (userName == null) {
				Connection connection = ConnectionPool.getConnection();
				PreparedStatement statement = null;
				ResultSet set = null;
				try {
					statement = connection
							.prepareStatement("select UserID,UserName from UserManagement where UserID=?");
					statement.setString(1, userID);
					set = statement.executeQuery();
					if (set.next()) {
						this.map.setProperty(set.getString(1), set.getString(2));
						userName = set.getString(2);
					}
				} finally {
					DatabaseUtil.safeCloseAll(connection, statement, set);
				}

			}
			return userName;
		}
	}

}
