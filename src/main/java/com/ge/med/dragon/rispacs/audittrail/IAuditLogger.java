package com.ge.med.dragon.rispacs.audittrail;

/**
 *
 * Interface that shall be implemented by Audit Logger
 *
 */
public interface IAuditLogger {

  /**
   * Records one audit event.
   */
  void auditEvent(EventRequest eventRequest);

}
