/*
 * Turns print-job, printer and auto-print-rule data into arrays of EventProp name/value pairs and
 * passes them to AuditUtil as operation audit events. Each of the three audit entry points stops
 * at once when AuditUtil reports the AuditCommon as the default one. Otherwise it groups print job
 * IDs by exam ID and sends one audit call per exam, with one PRINTJOB_ID property per job. The
 * other public methods only build property arrays for callers to attach;
 * autoPrintRuleToPropArrayByAPRID first loads the rule from the database through a pooled
 * connection.
 */
package com.ge.med.dragon.rispacs.audittrail;

import com.ge.med.AuditCommon;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.db.tableviewman.AutoPrintRuleTM;
import com.ge.med.dragon.rispacs.pc.AutoPrintRule;
import com.ge.med.dragon.rispacs.pc.Command;
import com.ge.med.dragon.rispacs.pc.PrintExam;
import com.ge.med.dragon.rispacs.pc.PrintPJob;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class AuditPCHelper {
	
	private static final Logger logger = Logger.getLogger(AuditPCHelper.class);
	
	private AuditPCHelper(){		
	}
	
	/**
	 * Sends one audit event per map entry: the key is the exam ID and its list gives that exam's
	 * print job IDs, so an empty map sends nothing.
	 */
	public static void auditOperationEventByExamIDAndPJobIDMap(int eventTypeID,
			Map<String,List<String>> examIDAndPJobID, AuditCommon auditCom, boolean result,
			String desc) {		
				
		if (AuditUtil.isDefaultAuditCommon(auditCom)){
            return;
        }
		
		for(Map.Entry<String, List<String>> entry : examIDAndPJobID.entrySet())
		{
			AuditUtil.auditOperationEventByExamID(eventTypeID, entry.getKey(), auditCom, PJobIDsdToProtArr(entry.getValue()), 
									result, desc);
		}
		
	}
	
	public static void auditOperationEventByPJobIDSAndExamID(int eventTypeID, String[] pJobIDS, int examID, AuditCommon auditCom,
			  boolean result, String desc){
		List<String> examIDsWithPJobIDs = null;
		
		if (AuditUtil.isDefaultAuditCommon(auditCom)){
        return;
		}
		
		examIDsWithPJobIDs = convertArrayToList(pJobIDS);
		
		// The int examID becomes its decimal string, e.g. 42 gives "42", and every entry of
		// pJobIDS becomes a PRINTJOB_ID property of this one event.
		AuditUtil.auditOperationEventByExamID(eventTypeID, examID + "", auditCom, PJobIDsdToProtArr(examIDsWithPJobIDs),
				result, desc);	
	
	}
	
	public static void auditOperationEventByCommand(int eventTypeID, Command command, AuditCommon auditCom,
			boolean result, String desc) {
		
		Map<String,List<String>> examIDsWithPJobIDs = null;
		
		if (AuditUtil.isDefaultAuditCommon(auditCom)){
	        return;
	    }
		
		// Rebuilds the exam-to-jobs grouping from the command so the loop below audits each exam
		// with only its own jobs.
		examIDsWithPJobIDs = constructMapByCommand(command);
		
		for(Map.Entry<String, List<String>> entry : examIDsWithPJobIDs.entrySet()){
			AuditUtil.auditOperationEventByExamID(eventTypeID, entry.getKey(), auditCom, PJobIDsdToProtArr(entry.getValue()), 
											 result, desc);
		}
	}
	
	/**
	 * Gives one PRINTER_ID property per entry, in input order, each with a null old value; an
	 * empty array gives an empty result.
	 */
	public static EventProp[] printerIDsToPropArray(String[] printerIDs)
	   {
	      List<EventProp> evtPros = new ArrayList<EventProp>();
	  
	      for (String printerID : printerIDs){
	         EventProp evtProp = new EventProp(EventPropertyConstants.PRINTER_ID, printerID, null) ;
	         evtPros.add(evtProp);
	      }
	      
	      return evtPros.toArray(new EventProp[evtPros.size()]);
	       
	   }
	
	/**
	 * Always returns four slots; when rule is null, all four stay null.
	 */
	public static EventProp[] autoPrintRuleToPropArray(AutoPrintRule rule)
	   {
	      EventProp[] evtProps = new EventProp[4];
	        
	      if (rule != null)
	      {
	         evtProps[0] = new EventProp(EventPropertyConstants.PRINTSCU_ID, StringTools.int2String(rule.printSCUID), null);
	         evtProps[1] = new EventProp(EventPropertyConstants.PATIENT_FROM, rule.preExamFrom, null);
	         evtProps[2] = new EventProp(EventPropertyConstants.PRINTER_ID, StringTools.int2String(rule.printerID), null);
	         // Stores the status as a boolean string: activeStatus 1 gives "true", while 0 or a
	         // negative value gives "false".
	         evtProps[3] = new EventProp(EventPropertyConstants.PRINT_STATUS, (rule.activeStatus > 0) + "", null);  
	      }
	      
	      return evtProps;
	   }
	
	/**
	 * Builds the three properties from plain ints, with no database access.
	 */
	public static EventProp[] updateClientAutoPrintRuleToPropArray(int autoPrintRuleID, int status, int printerID)
	{
	   EventProp[] evtProps = new EventProp[3];
	      
	   evtProps[0] = new EventProp(EventPropertyConstants.AUTOPRINTRULE_ID, StringTools.int2String(autoPrintRuleID), null);
	   evtProps[1] = new EventProp(EventPropertyConstants.AUTOPRINTRULE_STATUS, StringTools.int2String(status), null);
	   evtProps[2] = new EventProp(EventPropertyConstants.PRINTER_ID, StringTools.int2String(printerID), null);
	      
	   return evtProps;
	   
	}
	
	/**
	 * Loads the rule on a pooled connection, which the finally block returns whether or not the
	 * query fails.
	 */
	public static EventProp[] autoPrintRuleToPropArrayByAPRID(int autoPrintRuleID){
		Connection conn = ConnectionPool.getConnection();
		AutoPrintRule autoprints = null;
		try {
			autoprints = AutoPrintRuleTM.getInstance().getAutoPrintRuleByID(conn, autoPrintRuleID);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}finally{
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		return autoPrintRuleToPropArray(autoprints);
	}
	
	private static EventProp[] PJobIDsdToProtArr(List<String> pJobIDs){
		EventProp[] resultArray;
		List<EventProp> reportProps = new ArrayList<EventProp>();
		for(String pJobID : pJobIDs){
			reportProps.add(new EventProp(EventPropertyConstants.PRINTJOB_ID, pJobID, null));
		}
		
		 resultArray = reportProps.toArray(new EventProp[reportProps.size()]);      
	      
		return resultArray;
	}
	
	private static List<String> convertArrayToList(String[] pJobIDS){
		List<String> pJobIDList = new ArrayList<String>();
		for(String pJobID : pJobIDS){
			pJobIDList.add(pJobID);
		}
		
		return pJobIDList;
	}
	
	/**
	 * Maps each exam's ID, as a string, to the pJobUID of each of its print jobs in order.
	 */
	private static Map<String,List<String>> constructMapByCommand(Command command){
		Map<String,List<String>> examIDsWithPJobIDs = new HashMap<String,List<String>>();
		
		for(PrintExam pe : command.exams){
			List<String> pJobIDs = new ArrayList<String>();
			for(PrintPJob pjob : pe.printPJobs){
				pJobIDs.add(pjob.pJobUID);
			}
			// Because this is a HashMap put, a later exam with the same ID replaces the earlier
			// one's job list.
			examIDsWithPJobIDs.put(pe.examID+"", pJobIDs);
		}
		
		return examIDsWithPJobIDs;
	}
}
