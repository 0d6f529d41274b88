package com.ge.med.dragon.rispacs.model;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The tags of the report attaching information (RAI): one per function of the RAIFunction table.
 * Only these tags may be read and written as RAI values.
 */
public final class RAITagSet {

	private static final Logger LOGGER = Logger.getLogger(RAITagSet.class);

	private static final String FIND_TAG_SQL = "select FunctionID from RAIFunction where TagValue=?";

	private RAITagSet() {
	}

	/**
	 * True when a RAI function has this tag. A tag that cannot be checked counts as unknown.
	 */
	public static boolean containsTagValue(String tagValue) {
		// A blank tag is rejected without asking the database. The tag is also trimmed before the
		// lookup, so " x " and "x" find the same row.
		if (tagValue == null || tagValue.trim().length() == 0) {
			return false;
		}
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement(FIND_TAG_SQL);
			statement.setString(1, tagValue.trim());
			result = statement.executeQuery();
			// Only existence matters, so a tag held by several functions still counts once.
			return result.next();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			// A database failure answers false, so callers treat the tag as not allowed instead of
			// failing.
			return false;
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, result);
		}
	}
}
