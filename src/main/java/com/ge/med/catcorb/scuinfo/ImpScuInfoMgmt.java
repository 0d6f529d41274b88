/*
 * Serves station (SCU) records as a web service: list, add, modify and delete each turn the value
 * object into one SQL statement via ValueObjParser, run it on a pooled connection and close
 * everything in finally. Writes first ask isDCMCHE; in that mode private helpers run the same
 * statement with no user log, audit event or worklist rule removal. Otherwise the row count is
 * normalised so 0 means success, an audit event records the outcome, and modify and delete also
 * drop pooled worklist rules. Reads turn any failure into ServException, while writes swallow
 * failures and report -1.
 */
package com.ge.med.catcorb.scuinfo;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.ScuInfoOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.rispacs.worklist.ModalityWorkListRulePool;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(name = "ScuInfoMgmtService",
	endpointInterface = "com.ge.med.catcorb.scuinfo.SCUInfoMgmtOperations",
	targetNamespace = "http://med.ge.com/rispacs/")
public class ImpScuInfoMgmt implements SCUInfoMgmtOperations {
    /**
     * Localized text sent to clients instead of the underlying exception message, which is only
     * logged.
     */
    private static final String SERVER_ERROR = Messages.getString("ServerError");
    private static final Logger LOGGER = Logger.getLogger(ImpScuInfoMgmt.class);

    @Override
    public ScuInfoOB[] disScuInfo(ScuInfoOB scuOb) throws ServException {
    	// The "sel" mode yields a select built from scuOb's fields; scuOb is passed again below,
    	// with the attribute-to-column map, to turn rows into objects.
    	ValueObjParser vop = new ValueObjParser("sel");        
    	String disSql = vop.parse(scuOb);

    	Connection con = ConnectionPool.getConnection();
    	Statement stmt = null;
        ResultSet rs = null;
        ScuInfoOB[] scuObArr = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(disSql);
            AttriToValScu atv = new AttriToValScu();
            // The copy into a typed array keeps the declared return type; a failure anywhere in
            // this block reaches the catch and becomes ServException.
            Object[] scuObjTem = TypeConvert.resultToOBArr(rs, scuOb, atv);
            int len = scuObjTem.length;
            scuObArr = new ScuInfoOB[len];
            for (int i = 0; i < len; i++)
                scuObArr[i] = (ScuInfoOB) scuObjTem[i];
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            // Closes result set, statement and connection even after an exception, so pooled
            // connections are not lost.
            DatabaseUtil.safeCloseAll(con, stmt, rs);
        }
        return scuObArr;
    }

    @Override
    public int addScuInfo(ScuInfoOB scuOb, AuditCommon auditCom) {
        if (isDCMCHE())
            return addDCMCHEScuInfo(scuOb);

    	Connection con = ConnectionPool.getConnection();
    	Statement stmt = null;
        ValueObjParser vop = new ValueObjParser("add");        
    	String disSql = vop.parse(scuOb);
        int num = -1;
        try {
            stmt = con.createStatement();
            num = stmt.executeUpdate(disSql);
            LOGGER.info("user " + auditCom.username + " add a piece of scu info");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(con);
        }
        // executeUpdate reports rows affected and num stays -1 only if it threw; one row becomes
        // the success code 0, so callers see 0 for one or zero rows, -1 for a failure and the raw
        // count otherwise.
        if (num == 1)
            num = 0;
        // Audited after the connection is released and whether or not the insert worked; success
        // is flagged only when num is 0, and the first argument is an event code that differs for
        // add, modify and delete.
        AuditUtil.auditSecurityEvent(45, auditCom, 0, null,
                AuditUtil.OBtoPropArray(scuOb),
                num == 0, null);
        return num;
    }

    @Override
    public int upScuInfo(ScuInfoOB scuOb, AuditCommon auditCom) {
        // In DCMCHE mode a blank or missing stationId means there is no row to update, so the call
        // becomes an insert instead.
        if (isDCMCHE()) {
            String sationId = scuOb.stationId;
            if (sationId != null && !StringUtils.isBlank(sationId.trim()))
                return upDCMCHEScuInfo(scuOb);
            else
                return addDCMCHEScuInfo(scuOb);
        }

        Connection con = ConnectionPool.getConnection();
        Statement stmt = null;
        ValueObjParser vop = new ValueObjParser("up");        
        String disSql = vop.parse(scuOb);
        int num = -1;
        try {
            stmt = con.createStatement();
            num = stmt.executeUpdate(disSql);
            LOGGER.info("user " + auditCom.username + " modify a piece of scu info");
            // Runs only when executeUpdate did not throw, removing the pooled worklist rules
            // manager keyed by the station's AE title so it is not reused after the row changed.
            ModalityWorkListRulePool.instance().removeWorklistRulesManager(scuOb.stationAETitle);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(con);
        }
        if (num == 1)
            num = 0;
        AuditUtil.auditSecurityEvent(46, auditCom, 0, null,
                AuditUtil.OBtoPropArray(scuOb),
                num == 0, null);
        return num;
    }

    @Override
    public int delScuInfo(ScuInfoOB scuOb, AuditCommon auditCom) {
        if (isDCMCHE())
            return delDCMCHEScuInfo(scuOb);

        ValueObjParser vop = new ValueObjParser("del");        
        String disSql = vop.parse(scuOb);
    	Connection con = ConnectionPool.getConnection();
    	Statement stmt = null;
        int num = -1;
        try {
            stmt = con.createStatement();
            num = stmt.executeUpdate(disSql);
            LOGGER.info("user " + auditCom.username + " delete a piece of scu info");
            ModalityWorkListRulePool.instance().removeWorklistRulesManager(scuOb.stationAETitle);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(con);
        }
        if (num == 1)
            num = 0;
        AuditUtil.auditSecurityEvent(47, auditCom, 0, null,
                AuditUtil.OBtoPropArray(scuOb),
                num == 0, null);
        return num;
    }

    /**
     * Reads the DCMServer global property through a new ImpClientInitiateInfo on every call; null
     * becomes an empty string, so blank, null and "DCMCHE" all choose the DCMCHE path, any other
     * value the audited one.
     */
    private boolean isDCMCHE() {
        ClientInitiateInfoOperations clientInitiateInfo = new ImpClientInitiateInfo();
    	String dcmServer = clientInitiateInfo.getGlobalProperty("DCMServer");
    	dcmServer = StringUtils.defaultString(dcmServer).trim();
        return StringUtils.isBlank(dcmServer) || "DCMCHE".equals(dcmServer);
	}

	/**
	 * Same statement and return-code mapping as upScuInfo, without user logging, auditing or
	 * worklist rule removal; the two helpers below follow this pattern for delete and insert.
	 */
	private int upDCMCHEScuInfo(ScuInfoOB scuOb) {
    	Connection con = ConnectionPool.getConnection();
    	Statement stmt = null;
        ValueObjParser vop = new ValueObjParser("up");        
        String disSql = vop.parse(scuOb);
        int num = -1;
        try {
            stmt = con.createStatement();
            num = stmt.executeUpdate(disSql);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(con);
        }
        if (num == 1)
            num = 0;
        return num;
	}

    private int delDCMCHEScuInfo(ScuInfoOB scuOb) {
        ValueObjParser vop = new ValueObjParser("del");        
        String disSql = vop.parse(scuOb);
    	Connection con = ConnectionPool.getConnection();
        Statement stmt = null;
        int num = -1;
        try {
            stmt = con.createStatement();
            num = stmt.executeUpdate(disSql);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(con);
        }
        if (num == 1)
            num = 0;
        return num;
    }

    private int addDCMCHEScuInfo(ScuInfoOB scuOb) {
        Connection con = ConnectionPool.getConnection();
        Statement stmt = null;
        ValueObjParser vop = new ValueObjParser("add");        
        String disSql = vop.parse(scuOb);
        int num = -1;
        try {
            stmt = con.createStatement();
            num = stmt.executeUpdate(disSql);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(con);
        }
        if (num == 1)
            num = 0;
        return num;
    }
}
