package com.ge.med.dragon.rispacs.common.exception;

/**
 * Checked exception of the server's business layer. The message is meant for the client: callers
 * catch it and pass getMessage() on in a ServException.
 */
public class CEException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is shown to the client, so it must stay readable.
	 */
	public CEException(String message) {
		super(message);
	}
}
