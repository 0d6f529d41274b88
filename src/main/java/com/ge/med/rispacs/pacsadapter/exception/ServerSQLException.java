package com.ge.med.rispacs.pacsadapter.exception;

import java.sql.SQLException;

/**
 * This exception is thrown when we can't run a certain SQL query. This could
 * happen due to logical (SQL) errors. If it's a connection, time out, and login
 * errors use ServerException.
 */
public class ServerSQLException extends ServerException {

    SQLException sqlException;
    private String sqlRequest = "";

    /**
     * Constructor.
     */
    public ServerSQLException( SQLException sqle, String request ) {
        // Reads sqle before storing it, so a null sqle throws NullPointerException here. The
        // vendor error code becomes this exception's code.
        super( sqle.getErrorCode(), sqle.getMessage() );
        sqlException = sqle;
        sqlRequest = request;
    }

    /**
     * Keeps the driver message but replaces the vendor code with the caller's code.
     */
    public ServerSQLException( SQLException sqle, String request, int errCode ) {
        super( errCode, sqle.getMessage() );
        sqlException = sqle;
        sqlRequest = request;
    }

    public String getSQLRequest() {
        return sqlRequest;
    }
} // end of class ServerSQLException
