/*
 * Holds the patient data attached to an audit event: a numeric ID and name, plus a separate string
 * patientID that only its own setter fills.
 */
package com.ge.med.dragon.rispacs.audittrail;

public class AuditPatient
{
   private int      patId;   
   private String   patName;
   
   private String patientID;
   
   public String getPatientID() {
	return patientID;
}

public void setPatientID(String patientID) {
	this.patientID = patientID;
}

public AuditPatient(int patId, String patName)
   {      
      this.patId = patId;
      this.patName = patName;
   }
   
   /**
    * Leaves patId at 0 and both strings null.
    */
   public AuditPatient()
   {
      
   }
   
   public void setPatId(int patId)
   {
      this.patId = patId;
   }
   
   public void setPatName(String patName)
   {
      this.patName = patName;
   }
   
   public int getPatId()
   {
      return this.patId;
   }
   
   public String getPatName()
   {
      return this.patName;
   }   
}
