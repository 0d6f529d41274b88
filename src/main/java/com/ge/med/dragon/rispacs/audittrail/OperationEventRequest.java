/*
 * An EventRequest that also carries the patient and exam an operation event refers to; both stay
 * null until their setters are called.
 */
package com.ge.med.dragon.rispacs.audittrail;

public class OperationEventRequest extends EventRequest
{
   private AuditPatient   auditPatient = null;
   private AuditExam      auditExam = null;

   public AuditExam getAuditExam()
   {
      return auditExam;
   }

   public void setAuditExam(AuditExam auditExam)
   {
      this.auditExam = auditExam;
   }

   public AuditPatient getAuditPatient()
   {
      return auditPatient;
   }

   public void setAuditPatient(AuditPatient auditPatient)
   {
      this.auditPatient = auditPatient;
   }
   
}
