/*
 * Exposes the audit trail as a JAX-WS web service endpoint. It reads and updates which event types
 * are audited, pages through stored operation and security events, fetches an event's properties,
 * and records new audit events. The query methods delegate to singleton table managers or
 * AuditEventTypeMgmt and turn an AuditException into a ServException carrying only its message.
 * The audit-recording methods pass their arguments straight to AuditUtil and declare no checked
 * exception; only auditOperationEventByExamIDs first copies its array into a list.
 */
package com.ge.med.dragon.rispacs.audittrail;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.audittrail.exception.AuditException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "AuditMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.audittrail.AuditMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpAuditMgmt  implements AuditMgmtOperations{
	
	private static final Logger LOGGER = Logger.getLogger(ImpAuditMgmt.class);

	/**
	 * Stores the new lookup table, then records security event type 75 with one property per
	 * entry; on failure it records the same event marked unsuccessful before rethrowing.
	 */
	public void SetEventTypeLkup(EventTypeLkup[] eventTypeLkup, AuditCommon auditCom) throws ServException{
		try
        {
			LOGGER.debug("Set EventTypeLkup table...");
            AuditEventTypeMgmt eventTypeMgmt = AuditEventTypeMgmt.getInstance();
            eventTypeMgmt.setEventTypeLkup(eventTypeLkup);
            AuditUtil.auditSecurityEvent(75, auditCom, 0, 
            		null, eventTypeLkupToProp(eventTypeLkup), true, null);
        }
		catch (AuditException e)
        {
            LOGGER.error(e.getMessage(), e);
            AuditUtil.auditSecurityEvent(75, auditCom, 0, 
            		null, eventTypeLkupToProp(eventTypeLkup), false, null);
            // Only the message crosses the service boundary; the stack trace stays in the error
            // log above.
            throw new ServException(e.getMessage());            
        }
	}
	
	/**
	 * Gives one property per entry, named after the event type, with isAudit as a string: an entry
	 * with isAudit true gives the value "true". The old value is left null.
	 */
	private EventProp[] eventTypeLkupToProp(EventTypeLkup[] ev){
		EventProp[] propArray = new EventProp[ev.length];
		
		for(int i =0;i<ev.length;i++){
			propArray[i] = new EventProp(ev[i].name, "" + ev[i].isAudit, null);
		}
		
		return propArray;
	}

	/**
	 * Returns the table as AuditEventTypeMgmt supplies it; a failure is logged at debug level only
	 * before being rethrown.
	 */
	public EventTypeLkup[] getEventTypeLkup() throws ServException
	  {
			
	      try
	      {
	         LOGGER.debug("get EventTypeLkup ...");
	         AuditEventTypeMgmt eventTypeMgmt = AuditEventTypeMgmt.getInstance();
	         EventTypeLkup[] eventTypeLkup = eventTypeMgmt.getEventTypeLkup();
	         LOGGER.debug("end EventTypeLkup ,EVENTTYPELKUP's length:" + eventTypeLkup.length);
	         
	         return eventTypeLkup;
	      }
	      catch (AuditException e)
	      {
	    	  LOGGER.debug(e.getMessage(), e);
	    	  throw new ServException(e.getMessage());
	      }
	      
	  }


  /**
   * pageNum and counterPerPage go unchanged to OperationEventTM; the cast requires that manager to
   * return a MultiPageOperationSearchResultSet, or a ClassCastException escapes uncaught.
   */
  public MultiPageOperationSearchResultSet queryOperation(OperationQuery query,
      int pageNum, int counterPerPage) throws ServException {

    try
    {
    	LOGGER.debug("Query operation event...");
        MultiPageOperationSearchResultSet multiPageOperationSearchResultSet = 
            (MultiPageOperationSearchResultSet) OperationEventTM.getInstance()
            .acquireEvents(query, pageNum, counterPerPage);
        return multiPageOperationSearchResultSet;
    }
    catch (AuditException e)
    {
        LOGGER.debug(e.getMessage(), e);
        throw new ServException(e.getMessage());
    }
      
  }

  /**
   * Reads the stored name, value and old value rows for one operation event from the audit
   * database.
   */
  public EventProp[] getOperationEventProp(int operationEventId)
      throws ServException {

	  LOGGER.debug("Get operation event" + operationEventId + " prop...");
    try
    {
        EventProp[] operProp = 
            OperationEventPropTM.getInstance().acquireOperationEventProp(
                operationEventId);
        return operProp;
    }
    catch (AuditException e)
    {
        LOGGER.debug(e.getMessage(), e);
        throw new ServException(e.getMessage());
    }
      
  }

  /**
   * Follows the same paging path as queryOperation, through SecurityEventTM and cast to the
   * security result set.
   */
  public MultiPageSecuritySearchResultSet querySecurity(SecurityQuery query,
      int pageNum, int counterPerPage) throws ServException {

    try
    {
    	LOGGER.debug("Query security event...");
        MultiPageSecuritySearchResultSet multiPageSecuritySearchResultSet = 
            (MultiPageSecuritySearchResultSet) SecurityEventTM.getInstance()
            .acquireEvents(query, pageNum, counterPerPage);

        return multiPageSecuritySearchResultSet;
    }
    catch (AuditException e)
    {
    	LOGGER.debug(e.getMessage(), e);
    	throw new ServException(e.getMessage());
    }
      
  }

  public EventProp[] getSecurityEventProp(int securityEventId)
      throws ServException {

	  LOGGER.debug("Get operation event" + securityEventId + " prop...");
    try
    {
        EventProp[] operProp = 
            SecurityEventPropTM.getInstance().acquireSecurityEventProp(
                securityEventId);
        return operProp;
    }
    catch (AuditException aex)
    {
        // Unlike the other queries, this failure is rethrown without being logged.
        throw new ServException(aex.getMessage());
    }
      
  }

  /**
   * Returns the operation event type groups, with the same AuditException to ServException
   * translation.
   */
  public EventTypeGroup[] getOperEventTypeGroup() throws ServException
  {
	  try
      {
          LOGGER.debug("get operation event type group ...");
          AuditEventTypeMgmt eventTypeMgmt = AuditEventTypeMgmt.getInstance();
          EventTypeGroup[] operEventTypeGroup = eventTypeMgmt.getOperEventTypeGroup();
          LOGGER.debug("end to get operation event type group.");
          
          return operEventTypeGroup;
      }
      catch (AuditException e)
      {
          LOGGER.debug(e.getMessage(), e);
          throw new ServException(e.getMessage());
      }      
  }
  
  public EventTypeGroup[] getSecEventTypeGroup() throws ServException
  {
	  try
      {
          LOGGER.debug("get security event type group ...");
          AuditEventTypeMgmt eventTypeMgmt = AuditEventTypeMgmt.getInstance();
          EventTypeGroup[] secEventTypeGroup = eventTypeMgmt.getSecEventTypeGroup();
          LOGGER.debug("end to get security event type group.");
          
          return secEventTypeGroup;
      }
      catch (AuditException e)
      {
          LOGGER.debug(e.getMessage(), e);
          throw new ServException(e.getMessage());
      }      
  }


  /**
   * A null or empty array becomes an empty list, so AuditUtil always receives a non-null list.
   */
  public void auditOperationEventByExamIDs(int eventTypeID, String[] examArray,
          AuditCommon auditCom, EventProp[] propArray, boolean result,
          String desc) {
	  List<String> examList = new ArrayList<String>();
	  if(examArray != null && examArray.length > 0){
		  Collections.addAll(examList, examArray);
	  }

      AuditUtil.auditOperationEventByExamIDs(eventTypeID, examList, 
              auditCom, propArray, result, desc);
  }


  /**
   * Delegates unchanged to AuditUtil; the audit methods below do the same for orders, patients and
   * security events.
   */
  public void auditOperationEventByExamID(int eventTypeID, String examID, 
          AuditCommon auditCom, EventProp[] propArray, boolean result,
          String desc) {
      AuditUtil.auditOperationEventByExamID(eventTypeID, examID, 
              auditCom, propArray, result, desc);
  }

  public void auditOperationEventByOrderIDs(int eventTypeID, String[] orderIds, 
          AuditCommon auditCom, EventProp[] propArray, boolean result,
          String desc) {
      AuditUtil.auditOperationEventByOrderIDs(eventTypeID, orderIds, 
              auditCom, propArray, result, desc);
  }


  public void auditOperationEventByOrderID(int eventTypeID, String orderID,
          AuditCommon auditCom, EventProp[] propArray, boolean result,
          String desc) {
      AuditUtil.auditOperationEventByOrderID(eventTypeID, orderID, 
              auditCom, propArray, result, desc);
  }


  public void auditOperationEventByPatID(int eventTypeID, String patID,
          AuditCommon auditCom, EventProp[] propArray, boolean result,
          String desc) {
      AuditUtil.auditOperationEventByPatID(eventTypeID, patID, 
              auditCom, propArray, result, desc);
  }


  public void auditSecurityEvent(int eventTypeID, AuditCommon auditCom,
          int obID, String obName, EventProp[] propArray, boolean result,
          String desc) {
      AuditUtil.auditSecurityEvent(eventTypeID, auditCom, obID, obName , 
              propArray, result, desc);
  }

}
