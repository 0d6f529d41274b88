package com.ge.med.rispacs.pacsadapter.exception;

/**
 * This exception is thrown when there is a missing or unrecognizable server
 * request class.
 */
public class ServerReqClassException extends ServerException {

    String requestClassName = "";
    String requestName = "";

    /**
     * Constructor.
     */
    public ServerReqClassException( String className, String reqName ) {
        // Error code 50 is fixed for every request-class failure; the message names both class and
        // request.
        super( 50, "Class: " + className + " RequestName: " + reqName );
        requestClassName = className;
        requestName = reqName;
    }

    /**
     * Constructor.
     */
    public ServerReqClassException( String className, String reqName,
        String errorMsg ) {
        // Same fixed code 50, but the caller's message replaces the built one.
        super( 50, errorMsg );
        requestClassName = className;
        requestName = reqName;
    }
} // end of class ServerReqClassException
