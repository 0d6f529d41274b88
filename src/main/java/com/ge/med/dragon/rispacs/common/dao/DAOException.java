package com.ge.med.dragon.rispacs.common.dao;

/**
 * Thrown by the DAOs when the data source cannot be read or written; the cause is kept.
 */
public class DAOException extends Exception {

	private static final long serialVersionUID = 1L;

	public DAOException(String message) {
		super(message);
	}

	/**
	 * Keep the underlying SQLException as the cause so the database error shows in the trace.
	 */
	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}
