/*
 * Web service endpoint for the procedure catalogue: plain or paged listing, adding, modifying and
 * deleting procedures, listing names by modality, and listing procedures allowed by a user's
 * permissions. Reads go to ProcedureAgent and ProcedureDao. Writes build SQL through
 * ValueObjParser and run it on one pooled connection with auto-commit off, then commit or roll
 * back; the finally block restores auto-commit and closes the connection. Once a write has been
 * attempted, an audit event records the outcome, and a change message is sent only on success. The
 * write methods report status as an int instead of throwing.
 */
package com.ge.med.catcorb.procedure;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.CodeGenerator;
import com.ge.med.catcorb.MultiPageProcedureInfoOBResultSet;
import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.catcorb.privilege.ImpPermissionGain;
import com.ge.med.catcorb.privilege.PermissionControllerOperations;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.common.util.MapConverter;
import com.ge.med.dragon.rispacs.jms.RISProcedureUnSynchroMess;
import com.ge.med.dragon.rispacs.knowbase.RelativeChangeHandler;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SequenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "ProcedureMgmtService", endpointInterface = "com.ge.med.catcorb.procedure.ProcedureMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpProcedureMgmt implements com.ge.med.catcorb.procedure.ProcedureMgmtOperations {
	
	private static final String SERVER_ERROR = Messages.getString("ServerError");

	private static final Logger LOGGER = Logger.getLogger(ImpProcedureMgmt.class);

	@Override
	public ProcedureInfoOB[] disProceduer1c(ProcedureInfoOB pio) throws com.ge.med.ServException {
		// A new agent is made per call, and any failure from it, including its CEException, is
		// logged and reduced to the generic ServException.
		ProcedureAgent procedureAgent = new ProcedureAgent();
		try {
			return procedureAgent.getProcedureArray(pio);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}

	public MultiPageProcedureInfoOBResultSet disMultiPageProcedureAllInfo(ProcedureInfoOB pio, int pageNum,
			int counterPerPage) throws ServException {
		ProcedureAgent procedureAgent = new ProcedureAgent();
		try {
			// Passing -1 for either pageNum or counterPerPage makes the agent return every
			// matching row unpaged.
			return procedureAgent.getMultiPageProcedureRs(pio, pageNum, counterPerPage);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}

	/**
	 * Returns 0 on success and -1 on an SQL error. The duplicate-check results 1 and 2 are
	 * returned unchanged; those early returns come before any write and skip both the audit and
	 * the change message, though the finally block still releases the connection.
	 */
	public int addProceduerc(ProcedureInfoOB proInfo, AuditCommon auditCom) {
		int num = -1;
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		try {
			int number = ProcedureProcess.checkRedundance(con, proInfo.procedureName, proInfo.procedureId,
					proInfo.w_modalityId);
			if (number == 1) {
				return number;
			}
			// A procedure that is active or has no status, and that has no index, is given one by
			// SequenceUtil, scoped to active ProcedureInfo rows of the same modality. A set index
			// or any other status leaves the index as it is.
			if ((StringTools.isEmpty(proInfo.status) || "active".equalsIgnoreCase(proInfo.status))
					&& StringTools.isEmpty(proInfo.index)) {
				// For modality id 3 the clause reads ProcedureIDType='3' and Status='active'.
				String where = " ProcedureIDType=" + toSqlLiteral(proInfo.w_modalityId) + " and Status='active' ";
				proInfo.index = SequenceUtil.getSequence("ProcedureInfo", "TreeIndex",
						proInfo.index, where, con);
			}
			// A missing code is generated from the modality and is not checked. A supplied code
			// goes through the redundancy check, and a result of 2 aborts the write.
			if (StringTools.isEmpty(proInfo.procedureCode)) {
				proInfo.procedureCode = CodeGenerator.generateProcedureCode(proInfo.w_modalityId);
			} else {
				number =  ProcedureProcess.checkProceudreCodeRedundance(con,proInfo.procedureCode, proInfo.procedureId, null);
				if (number == 2) {
					return number;
				}
			}
			ValueObjParser vop = new ValueObjParser("add");
			String disSql = vop.parse(proInfo);
			// Auto-commit is off from here, so whatever prepareSequence does on con and the insert
			// commit together, or are rolled back together by the SQLException handler.
			DatabaseUtil.safeSetAutoCommit(con, false);
			new ProcedureDao().prepareSequence(proInfo.index, "", proInfo.w_modalityId, con);
			stmt = con.createStatement();
			num = stmt.executeUpdate(disSql);
			con.commit();
			LOGGER.info("user " + auditCom.username + " add a piece of procedure info");
			// The row count from executeUpdate is discarded, so callers see 0 for any committed
			// insert.
			num = 0;
		} catch (SQLException e) {
			num = -1;
			DatabaseUtil.safeRollback(con);
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
		// The audit runs for both outcomes and records the procedure's fields and whether num is
		// 0. It runs after the connection is closed and is not given con.
		AuditUtil.auditSecurityEvent(57, auditCom, auditCom.userID, auditCom.username,
				AuditUtil.OBtoPropArray(proInfo), (num==0), null);
		if(num == 0){
			RISProcedureUnSynchroMess.sendProcedureChangeMess("addProcedure", proInfo);
		}
		return num;
	}

	/**
	 * Applies the same checks and return codes as addProceduerc, and also passes the old and new
	 * names to RelativeChangeHandler inside the transaction.
	 */
	public int upProcedureInfoc(ProcedureInfoOB proInfo, AuditCommon auditCom) {
		Connection con = null;
		Statement stmt = null;
		int num = -1;
		try {
			con = ConnectionPool.getConnection();
			int number = ProcedureProcess.checkRedundance(con, proInfo.procedureName, proInfo.procedureId,
					proInfo.w_modalityId);
			if (number == 1) {
				return number;
			}
			if ((StringTools.isEmpty(proInfo.status) || "active".equalsIgnoreCase(proInfo.status))
					&& StringTools.isEmpty(proInfo.index)) {
				String where = " ProcedureIDType=" + toSqlLiteral(proInfo.w_modalityId) + " and Status='active' ";
				proInfo.index = SequenceUtil.getSequence("ProcedureInfo", "TreeIndex",
						proInfo.index, where, con);
			}
			if (StringTools.isEmpty(proInfo.procedureCode)) {
				proInfo.procedureCode = CodeGenerator.generateProcedureCode(proInfo.w_modalityId);
			} else {
				number =  ProcedureProcess.checkProceudreCodeRedundance(con,proInfo.procedureCode, proInfo.procedureId, null);
				if (number == 2) {
					return number;
				}
			}
			ValueObjParser vop = new ValueObjParser("up");
			String disSql = vop.parse(proInfo);
			// The old name must be read before the update runs, or it would already show the new
			// value. It is null if no row matches or the lookup fails.
			String oldProcedureName = getProcedureNameByID(proInfo.procedureId, con);
			DatabaseUtil.safeSetAutoCommit(con, false);
			new ProcedureDao().prepareSequence(proInfo.index, proInfo.procedureId, proInfo.w_modalityId, con);
			stmt = con.createStatement();
			num = stmt.executeUpdate(disSql);
			// The handler gets the same connection before commit, so a CEException from it also
			// rolls back the procedure update.
			RelativeChangeHandler.procedureNameChanged(proInfo.procedureId, proInfo.procedureName, oldProcedureName,
					con);
			con.commit();
			num = 0;
			LOGGER.info("user " + auditCom.username + " modified a piece of procedure info");
		} catch (SQLException e) {
			num = -1;
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
		} catch (CEException e) {
			num = -1;
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
		AuditUtil.auditSecurityEvent(58, auditCom, auditCom.userID, auditCom.username,
				AuditUtil.OBtoPropArray(proInfo), (num==0), null);
		if(num == 0){
			RISProcedureUnSynchroMess.sendProcedureChangeMess("modifyProcedure", proInfo);
		}
		return num;
	}

	/**
	 * Doubles single quotes and wraps the value in quotes, so O'Neil becomes 'O''Neil'. A null id
	 * becomes the bare word null, and ProcedureIDType=null matches no row in SQL.
	 */
	private static String toSqlLiteral(String value) {
		return value == null ? "null" : "'" + value.replace("'", "''") + "'";
	}

	private String getProcedureNameByID(String procedureId, Connection con) {
		String sql = "select ProcedureName from ProcedureInfo where ProcedureID=?";
		PreparedStatement statement = null;
		ResultSet re = null;
		String procedureName = null;
		try {
			statement = con.prepareStatement(sql);
			statement.setString(1, procedureId);
			re = statement.executeQuery();
			if (re.next()) {
				procedureName = re.getString("ProcedureName");
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(re);
			DatabaseUtil.safeCloseStatement(statement);
		}
		return procedureName;
	}

	@Override
	public int delProceduerc(ProcedureInfoOB proInfo, AuditCommon auditCom) {
		// The delete SQL is built from the caller's object before proInfo is replaced below. The
		// caller's key drives the delete, while the audit and the message carry the full stored
		// record.
		ValueObjParser vop = new ValueObjParser("del");
		String disSql = vop.parse(proInfo);
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		int num = -1;
		try {
			LOGGER.info("Get proceudre full information, id is " + proInfo.procedureId);
			ProcedureAgent procedureAgent = new ProcedureAgent();
			// Takes the first match. If the lookup finds nothing, the indexing throws and the
			// generic handler rolls back; num stays -1 and proInfo stays the caller's object.
			proInfo = procedureAgent.getProcedureArray(proInfo)[0];
			DatabaseUtil.safeSetAutoCommit(con, false);
			stmt = con.createStatement();
			num = stmt.executeUpdate(disSql);
			con.commit();
			num = 0;
			LOGGER.info("user " + auditCom.username + " delete a piece of procedure info");
		} catch (SQLException e) {
			num = -1;
			DatabaseUtil.safeRollback(con);
			LOGGER.error(e.getMessage(), e);
		} catch (Exception e) {
			DatabaseUtil.safeRollback(con);
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
		if (num == 1) {
			num = 0;
		}
		AuditUtil.auditSecurityEvent(59, auditCom, auditCom.userID, auditCom.username,
				AuditUtil.OBtoPropArray(proInfo), (num==0), null);
		if(num == 0){
			RISProcedureUnSynchroMess.sendProcedureChangeMess("removeProcedure", proInfo);
		}
		return num;
	}

	public String[] getProcedureByMod(String modlity) throws ServException {
		// quotes are doubled so the value stays inside the SQL string literal
		String safeModality = modlity == null ? null : modlity.replace("'", "''");
		// A null modlity becomes the quoted text 'null' and matches only a modality with that
		// name.
		String sql = "select a.ProcedureName from ProcedureInfo a,ModalityInfo b  where b.ModalityName='" + safeModality
				+ "' and b.ModalityID=a.ProcedureIDType ";
		String[] data = null;
		Connection connection = ConnectionPool.getConnection();
		try {
			QueryStatement qs = new QueryStatement(connection);
			String[][] pro = qs.executeQueryExt(sql);
			data = convertData(pro);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return data;
	}

	/**
	 * convert 2 dimencial String array to 1 dimencial String array
	 * 
	 * @param oldDat
	 * @return new String array
	 */
	private String[] convertData(String[][] oldDat) {
		// A null result becomes an empty array. Otherwise the first column of each row is kept, so
		// {{"A","x"},{"B","y"}} becomes {"A","B"}.
		if (oldDat == null)
			return new String[0];
		int len = oldDat.length;
		String[] newDat = new String[len];
		for (int i = 0; i < len; i++) {
			newDat[i] = oldDat[i][0];
		}
		return newDat;
	}

	@Override
	public ProcedureInfoOB[] getProcedureWithPermission(
			String userLoginName, String applcationName, String moduleName,
			String featureName) throws ServException {
		PermissionControllerOperations permissionController = new ImpPermissionGain();
		// The user's permission conditions are turned into a map for ProcedureDao. Unlike the
		// other readers, an SQL failure here passes on its own message instead of the generic one.
		Map<String,String> conditionMap = MapConverter
				.tranduceToMap(permissionController.getConditionInPermission(
						userLoginName, applcationName, moduleName, featureName));
		try {
			return new ProcedureDao().getProcedureWithPermission(conditionMap);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

}
