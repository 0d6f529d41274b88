/*
 * Exposes create, read, update and delete operations for auto-print rules as a SOAP web service.
 * Each method first asks PCManagerThread whether the PC server is alive and throws ServException
 * "PCServerNotLive" if not, so no connection is borrowed while it is down. It then takes a pooled
 * connection, delegates the SQL to the AutoPrintRuleTM singleton and closes the connection in
 * finally. A SQLException is logged and becomes a default result (empty array or false) instead of
 * being thrown. Writes are recorded with AuditUtil, and update, add and delete also broadcast a
 * PCUnSynchroMess message naming the operation after they succeed.
 */
package com.ge.med.dragon.rispacs.pcws;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditPCHelper;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.db.tableviewman.AutoPrintRuleTM;
import com.ge.med.dragon.rispacs.jms.PCUnSynchroMess;
import com.ge.med.dragon.rispacs.pc.AutoPrintRule;
import com.ge.med.dragon.rispacs.pc.AutoPrintRuleProcessOperations;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "AutoPrintRuleProcessService", endpointInterface = "com.ge.med.dragon.rispacs.pc.AutoPrintRuleProcessOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpAutoPrintRuleProcess implements AutoPrintRuleProcessOperations
{
    private static final Logger LOGGER = Logger.getLogger(ImpAutoPrintRuleProcess.class);

    public AutoPrintRule[] getAllAutoPrintRules() throws ServException
    {

    	//If PCServer is not live, throw an ServException.
    	AutoPrintRule[] autoprints = new AutoPrintRule[0];
    	
        if (!PCManagerThread.isPCServerAlive()) {
        	throw new ServException("PCServerNotLive");
        }

        Connection conn = ConnectionPool.getConnection();

        try {
            autoprints = AutoPrintRuleTM.getInstance().getAllAutoPrintRules(conn);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Closing in finally returns the connection to the pool whether or not the query
            // threw.
            DatabaseUtil.safeCloseConnection(conn);
        }

        return autoprints;
    }
    
    public boolean updateAutoPrintRule(AutoPrintRule rule, AuditCommon auditCom) throws ServException
    {
        // This stays false if the update throws, so both the audit record and the return value
        // report failure.
        boolean updateResult = false;

        if (!PCManagerThread.isPCServerAlive()) {
        	throw new ServException("PCServerNotLive");
        }

        Connection conn = ConnectionPool.getConnection();

        try {
            updateResult = AutoPrintRuleTM.getInstance().updateAutoPrintRule(rule, conn);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        	// The audit call sits in finally, so every attempt that passes the liveness check is
        	// recorded with its actual outcome, including failed ones.
        	AuditUtil.auditSecurityEvent(102, auditCom, 0, null,
	                AuditPCHelper.autoPrintRuleToPropArray(rule), updateResult, null);
        }
	    // The sync message goes out only after a successful update, once the connection has
	    // already been closed.
	    if(updateResult)
	    {
	    	PCUnSynchroMess.sendAutoPrintRuleMess(rule.autoPrintRuleID, "updateAutoPrintRule");
	    }
        return updateResult;
    }
    
    public boolean addAutoPrintRule(AutoPrintRule rule, AuditCommon auditCom) throws ServException
    {   	
    	// This stays 0 when the insert throws, which suppresses the broadcast below.
    	int autoPrintRuleID = 0;
    	// The result starts true and only a SQLException turns it false. If the TM returns 0
    	// without throwing, the method reports true and the audit says success, but no message is
    	// sent.
    	boolean result = true;
        if (!PCManagerThread.isPCServerAlive()) {
        	throw new ServException("PCServerNotLive");
        }

        Connection conn = ConnectionPool.getConnection();

        try {        	 
            autoPrintRuleID = AutoPrintRuleTM.getInstance().addAutoPrintRule(rule, conn);
            
        } catch (SQLException e) {
        	result = false;
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        	AuditUtil.auditSecurityEvent(101, auditCom, 0, null,
                AuditPCHelper.autoPrintRuleToPropArray(rule), result, null);
        }
    
        if (autoPrintRuleID > 0 )
        {
        	PCUnSynchroMess.sendAutoPrintRuleMess(rule.autoPrintRuleID, "addAutoPrintRule");
        }
        return result;
    }
    public boolean deleteAutoPrintRule(int autoPrintRuleID, AuditCommon auditCom) throws ServException
    {
    	//If PCServer is not live, throw an ServException.
    	AutoPrintRule autoprints = null;
    	boolean deleteResult = false;
    	
        if (!PCManagerThread.isPCServerAlive()) {
        	throw new ServException("PCServerNotLive");
        }

        Connection conn = ConnectionPool.getConnection();

        try {
            // The rule is read before it is deleted so the audit can describe it. If this lookup
            // throws, the delete is skipped, deleteResult stays false and autoprints stays null.
            autoprints = AutoPrintRuleTM.getInstance().getAutoPrintRuleByID(conn, autoPrintRuleID);
            deleteResult = AutoPrintRuleTM.getInstance().deleteAutoPrintRule(autoPrintRuleID, conn);
        } catch (SQLException e) {
            LOGGER.error(e.toString(), e);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
        
        if (deleteResult)
        {
        	PCUnSynchroMess.sendAutoPrintRuleMess(autoPrintRuleID, "deleteAutoPrintRule");
        }
        
        // This audit runs outside finally, after the broadcast, using the row captured before
        // deletion.
        AuditUtil.auditSecurityEvent(103, auditCom, 0, null,
	            AuditPCHelper.autoPrintRuleToPropArray(autoprints), deleteResult, null);

        return deleteResult;
    }

    public boolean isExistAutoPrintRule(int autoPrintRuleID) throws ServException
    {
    	boolean result = true;
    	AutoPrintRule rule = null;
    	
        if (!PCManagerThread.isPCServerAlive()) {
        	throw new ServException("PCServerNotLive");
        }

        Connection conn = ConnectionPool.getConnection();

        try {
        	rule = AutoPrintRuleTM.getInstance().getAutoPrintRuleByID(conn, autoPrintRuleID);
        } 
        catch (SQLException e) 
        {
            LOGGER.error(e.getMessage(), e);
        } 
        finally 
        {
            DatabaseUtil.safeCloseConnection(conn);
        }
        // A null rule covers both an unknown ID and a query that threw. Either way the method
        // answers false.
        if( rule == null )
        {
        	result = false;
        }
        return result;
    }
    public String[] getAutoPrintRuleIDByPrinterID(String printerID) throws ServException
    {
    	//If PCServer is not live, throw an ServException.
    	String[] autoPrintRuleArr = new String[0];
    	
        if (!PCManagerThread.isPCServerAlive()) {
        	throw new ServException("PCServerNotLive");
        }

        Connection conn = ConnectionPool.getConnection();

        try {
           // If this throws, the empty array set above is returned.
           autoPrintRuleArr = AutoPrintRuleTM.getInstance().getAutoPrintRuleIDbyPrintID(printerID, conn);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }

        return autoPrintRuleArr;
    }
    
    public AutoPrintRule[] getDisplayAutoPrintRules() throws ServException
    {
        List<AutoPrintRule> list = new ArrayList<AutoPrintRule>();

        if (!PCManagerThread.isPCServerAlive()) {
        	throw new ServException("PCServerNotLive");
        }

        Connection conn = ConnectionPool.getConnection();

        try {
        	// All rules are loaded and then filtered in memory rather than in SQL.
        	AutoPrintRule[] autoprints = AutoPrintRuleTM.getInstance().getAllAutoPrintRules(conn);
            if(autoprints != null    &&    autoprints.length > 0)
            {
                for (AutoPrintRule autoprint : autoprints) {
                    // Only rules whose isDisplay equals 1 are kept. For example, three rules with
                    // isDisplay 1, 0 and 1 yield two. A null, empty or failed query yields an
                    // empty array.
                    if(autoprint.isDisplay == 1)
                    {
                    	list.add(autoprint);
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.error(e.toString(), e);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
        
       // This produces a typed array sized exactly to the kept rules.
       return list.toArray(new AutoPrintRule[list.size()]);
        
   }

   public boolean updateAutoPrintRuleInClient(int autoPrintRuleID, int status,
    		int printerID, String operateTime, AuditCommon auditCom) throws ServException
{
	       boolean updateResult = false;
	
	       if (!PCManagerThread.isPCServerAlive()) {
	           throw new ServException("PCServerNotLive");
	       }
	
	       Connection conn = ConnectionPool.getConnection();
	
	       try {
	    	   // Only the status, printer and operate-time fields of the rule with this ID are
	    	   // passed for the update.
	    	   updateResult = AutoPrintRuleTM.getInstance().updateAutoPrintRuleForClient(autoPrintRuleID,status,printerID,operateTime, conn);
	       } 
	       catch (SQLException e) 
	       {
	           LOGGER.error(e.toString(), e);
	       } 
	       finally 
	       {
	           DatabaseUtil.safeCloseConnection(conn);
	           // This uses the same audit code 102 as updateAutoPrintRule, but the property array
	           // holds only the ID, status and printer ID, not operateTime. Unlike the full
	           // update, this method sends no sync message.
	           AuditUtil.auditSecurityEvent(102, auditCom, 0,
				                    null,
				                    AuditPCHelper.updateClientAutoPrintRuleToPropArray(autoPrintRuleID, status, printerID),
				                    updateResult,
				                    null);
	           
	       }
	       return updateResult;

	}
}
