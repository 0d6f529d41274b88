/*
 * Web service endpoint that reads and changes the body parts linked to a procedure step. Every
 * method borrows a pooled connection and hands it, with the step id, to the ProBodyPartTM table
 * manager. The connection is closed in a finally block whatever the outcome. SQL errors are logged
 * with their stack trace and replaced by a ServException that carries only the localized generic
 * server error text, so callers never see SQL details.
 */
package com.ge.med.catcorb.probodypart;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.BodyPartOB;
import com.ge.med.catcorb.proBodyPart.proBodyPartMgmtOperations;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.ProBodyPartTM;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "ProBodyPartMgmtService", endpointInterface = "com.ge.med.catcorb.proBodyPart.proBodyPartMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpProBodyPartMgmt implements
		proBodyPartMgmtOperations {
	
	/**
	 * Resolved once when the class loads, so every error reply carries the same message text.
	 */
	private static final String SERVER_ERROR =Messages.getString("ServerError");
	private static final Logger logger=Logger.getLogger(ImpProBodyPartMgmt.class);
	public BodyPartOB[] getBodyPart(String procStepId)
			throws com.ge.med.ServException {
		
		Connection con = ConnectionPool.getConnection();
		ProBodyPartTM pBPTM = ProBodyPartTM.instance();
		try {
			return pBPTM.getProcBodyPartOBs(con, procStepId);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(con);
		}

	}

	public void createBodyPart(BodyPartOB[] ob, String procStepId, AuditCommon auditCom) throws ServException {
		
		Connection con = ConnectionPool.getConnection();
		ProBodyPartTM pBPTM = ProBodyPartTM.instance();
		try {
			// Only the id of each BodyPartOB is passed on. For two body parts with ids A and B,
			// the table manager receives {A, B}, and an empty array gives an empty id list.
			String[] ids = new String[ob.length];
			for (int i = 0; i < ob.length; i++) {
				ids[i] = ob[i].id;
			}
			pBPTM.createProcBodyPart(con, ids, procStepId);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	public void updateBodyPart(BodyPartOB[] ob, String procStepId, AuditCommon auditCom)
			throws ServException {
		
		Connection con = ConnectionPool.getConnection();
		ProBodyPartTM pBPTM = ProBodyPartTM.instance();
		try {
			String[] ids = new String[ob.length];
			for (int i = 0; i < ob.length; i++) {
				ids[i] = ob[i].id;
			}
			pBPTM.updateProcBodyPart(con, ids, procStepId);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	public void deleteBodyPart(String procStepId, AuditCommon auditCom) throws ServException {
		
		Connection con = ConnectionPool.getConnection();
		ProBodyPartTM pBPTM = ProBodyPartTM.instance();
		try {
			pBPTM.deleteProcBodyPart(con, procStepId);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(con);
		}
	}

}
