package com.ge.med.rispacs.pacsadapter.exception;

/**
 * Thrown when the PACS data server can not be reached or can not answer a request
 * (connection, time out and login errors). The error code tells the kind of failure;
 * SQL errors use the sub-class ServerSQLException.
 */
public class ServerException extends Exception {

	/**
	 * Kept at 1; change it only when the serialized fields change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Internal error code
	 */
	private int errorCode;

	/**
	 * Constructor.
	 * 
	 * @param errorCode
	 *            code of the failure
	 * @param message
	 *            human readable message
	 */
	public ServerException(int errorCode, String message) {
		super(message);
		// The code is kept apart from the message so callers can branch on the kind of failure
		// without reading text.
		this.errorCode = errorCode;
	}

	/**
	 * Getter for Error Code.
	 * 
	 * @return Error code for this Exception.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
