package com.ge.med.dragon.rispacs.audittrail;

import java.sql.Timestamp;

import com.ge.med.AuditCommon;

/**
 * What every audit event request carries: the event type, when it happened, who did it from where
 * (AuditCommon), its result (1 success, 2 failure), its properties and a description.
 */
public class EventRequest
{
   private int            eventType;
   private Timestamp      auditTimeStamp = null;
   private AuditCommon    auditCommon = null;
   /**
    * result stays 0 until set, which is neither success (1) nor failure (2).
    */
   private int            result;
   private EventProp[]    propArray = null;
   private String         desc = null;
   private String         userLoginName = null;

   public int getEventType()
   {
      return eventType;
   }

   public void setEventType(int eventType)
   {
      this.eventType = eventType;
   }

   public Timestamp getAuditTimeStamp()
   {
      return auditTimeStamp;
   }

   public void setAuditTimeStamp(Timestamp auditTimeStamp)
   {
      this.auditTimeStamp = auditTimeStamp;
   }

   public AuditCommon getAuditCommon()
   {
      return auditCommon;
   }

   public void setAuditCommon(AuditCommon auditCommon)
   {
      this.auditCommon = auditCommon;
   }

   public int getResult()
   {
      return result;
   }

   public void setResult(int result)
   {
      this.result = result;
   }

   public EventProp[] getPropArray()
   {
      return propArray;
   }

   public void setPropArray(EventProp[] propArray)
   {
      // The array is stored as given, not copied, so later changes by the caller show up in the
      // request.
      this.propArray = propArray;
   }

   public String getDesc()
   {
      return desc;
   }

   public void setDesc(String desc)
   {
      this.desc = desc;
   }

   /**
    * The login name of the user the event is recorded for, when it differs from the one in AuditCommon.
    */
   public String getUserLoginName()
   {
      return userLoginName;
   }

   public void setUserLoginName(String userLoginName)
   {
      this.userLoginName = userLoginName;
   }
}
