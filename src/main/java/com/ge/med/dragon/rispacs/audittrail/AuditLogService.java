/*
 * Base for IAuditLogger implementations that turn an EventRequest into a database write through
 * AuditLogger. processLogRequest checks the runtime type of the request. It passes an
 * OperationEventRequest's fields to logOperationEvent and a SecurityEventRequest's fields to
 * logSecurityEvent.
 */
package com.ge.med.dragon.rispacs.audittrail;

import com.ge.med.message.Messages;

import org.apache.log4j.Logger;

public abstract class AuditLogService implements IAuditLogger {
	private final static String EVENTREQUEST_IS_NULL = Messages
			.getString("AuditLogService.EVENTREQUEST_IS_NULL");
	private final static String INVALID_EVENTREQUEST_FAILED = Messages
			.getString("AuditLogService.INVALID_EVENTREQUEST_FAILED");

	private static final Logger logger = Logger.getLogger(AuditLogService.class);
	
	/**
	 * Empty here, so a subclass that keeps this version logs nothing; the dispatch lives in
	 * processLogRequest, which subclasses can call.
	 */
	@Override
	public void auditEvent(EventRequest eventRqst) {
	}

	/**
	 * A null request, or any EventRequest of another type, is only logged as an error: nothing is
	 * written and nothing is thrown.
	 */
	protected void processLogRequest(EventRequest eventRequest) {
		if (eventRequest != null) {
			if (eventRequest instanceof OperationEventRequest) {
				logger.debug("OperatinEvent logging started.");
				OperationEventRequest operationEventRqst = (OperationEventRequest) eventRequest;
				AuditLogger.getInstance().logOperationEvent(
						eventRequest.getEventType(),
						operationEventRqst.getAuditTimeStamp(),
						operationEventRqst.getAuditCommon(),
						operationEventRqst.getResult(),
						operationEventRqst.getAuditPatient(),
						operationEventRqst.getAuditExam(),
						operationEventRqst.getPropArray(),
						operationEventRqst.getDesc(),
						operationEventRqst.getUserLoginName());
				logger.debug("OperatinEvent logging stopped.");
			} else if (eventRequest instanceof SecurityEventRequest) {
				logger.debug("SecurityEvent logging started.");
				SecurityEventRequest securityEventRqst = (SecurityEventRequest) eventRequest;
				AuditLogger.getInstance().logSecurityEvent(
						eventRequest.getEventType(),
						securityEventRqst.getAuditTimeStamp(),
						securityEventRqst.getAuditCommon(),
						securityEventRqst.getResult(),
						securityEventRqst.getAccountId(),
						securityEventRqst.getAccountName(),
						securityEventRqst.getPropArray(),
						securityEventRqst.getDesc());
				logger.debug("SecurityEvent logging stopped.");
			} else {
				logger.error(INVALID_EVENTREQUEST_FAILED);
			}
		} else {
			logger.error(EVENTREQUEST_IS_NULL);
		}
	}
}
