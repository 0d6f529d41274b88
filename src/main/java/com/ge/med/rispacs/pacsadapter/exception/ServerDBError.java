package com.ge.med.rispacs.pacsadapter.exception;

import java.sql.SQLException;

/**
 * This exception is thrown when we can't run a certain SQL query. This could
 * happen due to logical (SQL) errors. If it's a connection, time out, and login
 * errors use ServerException.
 */
public class ServerDBError extends ServerSQLException {

	/**
	 * Constructor.
	 */
	public ServerDBError(SQLException sqle, String request) {
		// Takes the error code and message from the SQLException; keeps the request text for
		// getSQLRequest().
		super(sqle, request);
	}

} // end of class ServerDBError
