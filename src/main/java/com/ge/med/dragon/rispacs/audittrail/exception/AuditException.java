package com.ge.med.dragon.rispacs.audittrail.exception;

/**
 * Thrown when audit events or their types cannot be read or written; ImpAuditMgmt turns it into
 * a ServException with the same message.
 */
public class AuditException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; no cause exception is carried.
	 */
	public AuditException(String message) {
		super(message);
	}
}
