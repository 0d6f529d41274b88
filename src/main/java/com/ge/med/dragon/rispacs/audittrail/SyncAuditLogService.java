package com.ge.med.dragon.rispacs.audittrail;

/**
 * Writes audit records on the calling thread instead of deferring them.
 */
public class SyncAuditLogService extends AuditLogService {

    /**
     * Audit the event. Check if log is needed. If so, process it immediately.
     * 
     * @param eventRqst the event request to audit
     */
    @Override
    public void auditEvent(EventRequest eventRqst) {
        // Check if event log is needed based on the event type configuration.
        if (AuditEventTypeMgmt.getInstance().isLogEventType(eventRqst.getEventType())) {
            // Runs synchronously, so the caller waits for the log write and sees any failure it
            // raises.
            processLogRequest(eventRqst);
        }
    }
}
