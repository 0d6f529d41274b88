package com.ge.med.dragon.rispacs.message;

/**
 * Thrown when a message exchange cannot load, build or hand on its messages. Unchecked, because
 * the exchanges run on their own threads and callers only log it.
 */
public class MessageExchangeException extends RuntimeException {

	/**
	 * Fixed serial version; the class adds no fields of its own.
	 */
	private static final long serialVersionUID = 1L;

	public MessageExchangeException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause so the underlying failure shows in the logs.
	 */
	public MessageExchangeException(String message, Throwable cause) {
		super(message, cause);
	}
}
