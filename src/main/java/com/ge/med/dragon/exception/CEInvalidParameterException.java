package com.ge.med.dragon.exception;

/**
 * Checked exception for a parameter that fails validation, such as a malformed report ID or an
 * unknown tag; it carries only the message, which the services pass on to the client.
 */
public class CEInvalidParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * It carries only the message, with no cause attached.
	 */
	public CEInvalidParameterException(String errorMessage) {
		super(errorMessage);
	}
}
