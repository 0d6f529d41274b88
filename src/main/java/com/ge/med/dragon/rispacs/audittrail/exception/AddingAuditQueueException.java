/*
 * Checked exception for a failure to add an entry to the audit queue.
 */
package com.ge.med.dragon.rispacs.audittrail.exception;

public class AddingAuditQueueException extends AuditException {

	public AddingAuditQueueException(String message) {
		super(message);
	}

}
