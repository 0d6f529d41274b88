/*
 * Exposes CRUD operations for print-job match rules as a SOAP web service. Each method borrows a
 * pooled connection, delegates to the PJobMatchRuleTM singleton and closes the connection in
 * finally. Unlike the auto-print rule service, it performs no PC-server liveness check. Each
 * successful write reloads MatchRuleCache, so in-memory rule matching follows the table. SQL
 * errors are logged and turned into an empty array or false.
 */
package com.ge.med.dragon.rispacs.pcws;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.PJobMatchRuleTM;
import com.ge.med.dragon.rispacs.pc.PJobMatchRule;
import com.ge.med.dragon.rispacs.pc.PJobMatchRuleProcessOperations;
import com.ge.med.dragon.rispacs.pcws.cache.MatchRuleCache;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "PJobMatchRuleProcessService", endpointInterface = "com.ge.med.dragon.rispacs.pc.PJobMatchRuleProcessOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpPJobMatchRuleProcess implements PJobMatchRuleProcessOperations
{
    private static final Logger logger = Logger.getLogger(ImpPJobMatchRuleProcess.class);

    public PJobMatchRule[] getPJobMatchRules() throws ServException
    {
        Connection conn = ConnectionPool.getConnection();
        // If the query succeeds, whatever the TM returns is passed through as is.
        PJobMatchRule[] rules = null;
        try {
            rules = PJobMatchRuleTM.getInstance().getPJobMatchRules(conn);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            // Returning from the catch still runs finally, so the connection is closed before the
            // empty array reaches the caller.
            return new PJobMatchRule[0];
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
        return rules;
    }

    public boolean updatePJobMatchRule(PJobMatchRule rule, AuditCommon auditCom) throws ServException
    {
        Connection conn = ConnectionPool.getConnection();
        boolean optRs = false;
        try {
            // This stays false if the update throws, and then the cache is left untouched.
            optRs = PJobMatchRuleTM.getInstance().updatePJobMatchRule(rule, conn);
            if(optRs)
            {
            	// The reload happens inside the try, while this connection is still held, and only
            	// after a successful write.
            	MatchRuleCache.getInstance().reloadMatchRules();
            }
            //call cache reload match rule
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
            //todo: audit log
        }
        return optRs;
    }

    public boolean addPJobMatchRule(PJobMatchRule rule, AuditCommon auditCom) throws ServException
    {
        Connection conn = ConnectionPool.getConnection();
        boolean optRs = false;
        try {
            // This follows the same pattern as update: the cache is reloaded only when the insert
            // reports true.
            optRs = PJobMatchRuleTM.getInstance().addPJobMatchRule(rule, conn);
            if(optRs)
            {
            	MatchRuleCache.getInstance().reloadMatchRules();
            }
            //call cache reload match rule
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
            //todo: audit log
        }
        return optRs;
    }

    public boolean deletePJobMatchRule(int pJobMatchRuleID, AuditCommon auditCom) throws ServException
    {
        Connection conn = ConnectionPool.getConnection();
        boolean optRs = false;
        try {
            // A false or failed delete leaves the cache as it was. A successful one reloads every
            // match rule.
            optRs = PJobMatchRuleTM.getInstance().deletePJobMatchRule(pJobMatchRuleID, conn);
            if(optRs)
            {
            	MatchRuleCache.getInstance().reloadMatchRules();
            }
            //call cache reload match rule
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
            //todo: audit log
        }
        return optRs;
    }
}
