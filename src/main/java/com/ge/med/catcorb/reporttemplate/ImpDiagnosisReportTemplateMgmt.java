/*
 * Serves the report template web service over JDBC. It lists templates along with their modality
 * types and special procedure step names, and it adds templates. It sets a template as the default
 * for modality types, procedure steps and reports, changes a template's state, and moves links
 * from one template to another. SQL comes either from DiagnosisReportTemplateProcess or is built
 * here, and each call takes its own connection from ConnectionPool and releases it in finally.
 * Query rows become DiagnosisReportTemplateInfoOB objects through TypeConvert.resultToOBArr, using
 * AttriToValDiagnosisReportTemplate to map the fields. SQL failures inside the try blocks are
 * logged and rethrown as ServException.
 */
package com.ge.med.catcorb.reporttemplate;

import com.ge.med.ServException;
import com.ge.med.catcorb.DiagnosisReportTemplateInfoOB;
import com.ge.med.catcorb.ModalityTypeInfoOB;
import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.modality.ImpModalityTypeMgmt;
import com.ge.med.catcorb.modality.ModalityTypeMgmtOperations;
import com.ge.med.catcorb.procedurestep.AttriToValProcedureStep;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(name = "DiagnosisReportTemplateMgmtService", endpointInterface = "com.ge.med.catcorb.reporttemplate.DiagnosisReportTemplateMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpDiagnosisReportTemplateMgmt implements
		DiagnosisReportTemplateMgmtOperations {
	private static final Logger LOGGER = Logger
			.getLogger(ImpDiagnosisReportTemplateMgmt.class);

	/**
	 * Used when select Last_insert_ID() returns no row.
	 */
	private static final String GET_LAST_INSERT_Template_ID_ERROR = "Get last insert template ID error.";

	@Override
	public DiagnosisReportTemplateInfoOB[] disTemplateByState(
			String diagnosisReportTemplateState) throws ServException {
		DiagnosisReportTemplateProcess diagnosisReportTemplateProcess = new DiagnosisReportTemplateProcess();
		String disSql = diagnosisReportTemplateProcess
				.disDiagnosisReportTemplateInfo(diagnosisReportTemplateState);
		Connection con = ConnectionPool.getConnection();
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(disSql);
			AttriToValDiagnosisReportTemplate atv = new AttriToValDiagnosisReportTemplate();
			Object[] itemObjTem = TypeConvert.resultToOBArr(rs,
					new DiagnosisReportTemplateInfoOB(), atv);
			DiagnosisReportTemplateInfoOB[] diagnosisReportTemplateInfoOB = new DiagnosisReportTemplateInfoOB[itemObjTem.length];
			for (int i = 0; i < itemObjTem.length; i++) {
				diagnosisReportTemplateInfoOB[i] = (DiagnosisReportTemplateInfoOB) itemObjTem[i];

				// Null nested arrays are replaced with empty ones, so every returned element has
				// both arrays set. No matching rows gives an empty outer array.
				if (diagnosisReportTemplateInfoOB[i].modalityTypeInfoOBAry == null) {
					diagnosisReportTemplateInfoOB[i].modalityTypeInfoOBAry = new ModalityTypeInfoOB[0];
				}
				if (diagnosisReportTemplateInfoOB[i].specialProcedureStepNameInfoOBArr == null) {
					diagnosisReportTemplateInfoOB[i].specialProcedureStepNameInfoOBArr = new String[0];
				}

			}
			return diagnosisReportTemplateInfoOB;

		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
	}

	@Override
	public DiagnosisReportTemplateInfoOB getDefaultTemplateForModalityType(
			String modalityTypeId) throws ServException {
		// The modality type id is bound to the single ? by the helper, not concatenated into the
		// SQL.
		String sql = "select r.* from ModalityTypeInfo m, reporttemplate r "
				+ " where m.reporttemplate_id = r.reporttemplate_id and m.ModalityTypeID = ?";
		return getFirstTemplate(getDiagnosisReportTemplateInfoOBsBySql(sql, modalityTypeId));
	}
	
	/**
	 * Binds each param in order to placeholders 1..n, so the number of params must equal the
	 * number of ? in sql. A call with no params requires a statement without placeholders. Unlike
	 * disTemplateByState, this method leaves null nested arrays in place, and getFirstTemplate
	 * fills them in afterwards.
	 */
	private DiagnosisReportTemplateInfoOB[] getDiagnosisReportTemplateInfoOBsBySql(String sql, String... params) throws ServException {
		Connection con = ConnectionPool.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setString(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			AttriToValDiagnosisReportTemplate atv = new AttriToValDiagnosisReportTemplate();
			Object[] itemObjTem = TypeConvert.resultToOBArr(rs,
					new DiagnosisReportTemplateInfoOB(), atv);
			DiagnosisReportTemplateInfoOB[] diagnosisReportTemplateInfoOB = new DiagnosisReportTemplateInfoOB[itemObjTem.length];
			
			for (int i = 0; i < itemObjTem.length; i++) {
				diagnosisReportTemplateInfoOB[i] = (DiagnosisReportTemplateInfoOB) itemObjTem[i];			
			}
			
			return diagnosisReportTemplateInfoOB;

		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
	}
	
	@Override
	public DiagnosisReportTemplateInfoOB getDefaultTemplateForProcedureStep(
			String procedrueStepId) throws ServException {
		
		// The step id is escaped and inlined into the SQL here, so the helper is called without
		// params.
		String sql = "select r.* from ProcedureStepInfo p, reporttemplate r " +
				" where " + "p.reporttemplate_id= r.reporttemplate_id" + 
				" and p.ProcedureStepID ='" + DiagnosisReportTemplateProcess.escapeSql(procedrueStepId)  + "'" ;

		return getFirstTemplate(getDiagnosisReportTemplateInfoOBsBySql(sql));
	}

	/**
	 * Only the first row is used, and any others are ignored. With no rows, a newly constructed
	 * object with both arrays empty is returned instead of null. In either case, callers always
	 * get an object whose two arrays are non-null.
	 */
	private DiagnosisReportTemplateInfoOB getFirstTemplate(DiagnosisReportTemplateInfoOB[] diagnosisReportTemplateInfoOB) {
		if (diagnosisReportTemplateInfoOB.length > 0 ) {
			if (diagnosisReportTemplateInfoOB[0].modalityTypeInfoOBAry == null ) {
				diagnosisReportTemplateInfoOB[0].modalityTypeInfoOBAry = new ModalityTypeInfoOB[0];
			}
			if (diagnosisReportTemplateInfoOB[0].specialProcedureStepNameInfoOBArr == null ) {
				diagnosisReportTemplateInfoOB[0].specialProcedureStepNameInfoOBArr = new String[0];
			}
			return diagnosisReportTemplateInfoOB[0];
		}else {
			DiagnosisReportTemplateInfoOB emptyDiagnosisReportTemplateInfoOB = new DiagnosisReportTemplateInfoOB();	
			emptyDiagnosisReportTemplateInfoOB.modalityTypeInfoOBAry = new ModalityTypeInfoOB[0];
			emptyDiagnosisReportTemplateInfoOB.specialProcedureStepNameInfoOBArr = new String[0];
			return emptyDiagnosisReportTemplateInfoOB;
		}
		
	}

	@Override
	public DiagnosisReportTemplateInfoOB getTemplateForReport(String reportId)
			throws ServException {
		// Finds the template through Report.reporttemplate_id for the given ReportID.
		String sql = "select r.* from Report p, reporttemplate r "
				+ " where p.reporttemplate_id = r.reporttemplate_id and p.ReportID = ?";
		return getFirstTemplate(getDiagnosisReportTemplateInfoOBsBySql(sql, reportId));
	}

	@Override
	public DiagnosisReportTemplateInfoOB addTemplate(
			DiagnosisReportTemplateInfoOB diagnosisReportTemplateInfoOB)
			throws ServException {
		// A null argument returns null without touching the database.
		if (diagnosisReportTemplateInfoOB != null) {
			Connection conn = ConnectionPool.getConnection();
			String disSql = DiagnosisReportTemplateProcess
					.addDiagnosisReportTemplateInfo(diagnosisReportTemplateInfoOB);
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				stmt.executeUpdate(disSql);
				LOGGER.debug(" add a piece of template info,sql: " + disSql);
				// The new key is read with Last_insert_ID on this same connection, before the
				// connection is released. MySQL keeps that value per connection, so another
				// connection would not see it. An id that is already set is kept as is.
				if (StringUtils.isBlank(diagnosisReportTemplateInfoOB.id)) {
					diagnosisReportTemplateInfoOB.id = getTemplateId(conn);
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(e.getMessage());
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(e.getMessage());
			} finally {
				// No result set is opened here. getTemplateId closes its own result set and
				// statement, so only the statement and connection are left to close.
				DatabaseUtil.safeCloseStatement(stmt);
				DatabaseUtil.safeCloseConnection(conn);
			}
		}
		return diagnosisReportTemplateInfoOB;
	}

	@Override
	public DiagnosisReportTemplateInfoOB[] disAllTemplate()
			throws ServException {
		// An empty state means no where clause, so this lists every template.
		DiagnosisReportTemplateInfoOB[] diagnosisReportTemplateInfoOB = disTemplateByState(StringUtils.EMPTY);
		for (DiagnosisReportTemplateInfoOB aDiagnosisReportTemplateInfoOB : diagnosisReportTemplateInfoOB) {
			if (!StringUtils.isBlank(aDiagnosisReportTemplateInfoOB.id)) {
				ModalityTypeMgmtOperations mtMgmt = new ImpModalityTypeMgmt();
				ModalityTypeInfoOB modalityTypeInfoOB = new ModalityTypeInfoOB();
				// Each template with a non-blank id costs two more lookups: modality types found
				// by w_71reportTemplateId, and special step names. Templates with a blank id keep
				// the empty arrays set by disTemplateByState.
				modalityTypeInfoOB.w_71reportTemplateId = aDiagnosisReportTemplateInfoOB.id;
				aDiagnosisReportTemplateInfoOB.modalityTypeInfoOBAry = mtMgmt
						.disModalityType(modalityTypeInfoOB);
				aDiagnosisReportTemplateInfoOB.specialProcedureStepNameInfoOBArr = getSpecialProcedureStepNameListByReportTemplateId(aDiagnosisReportTemplateInfoOB.id);
			}
		}
		return diagnosisReportTemplateInfoOB;
	}

	/**
	 * Returns the names of procedure steps that point at this template, limited to steps whose
	 * procedure is also linked, through ModalityInfo.ModalityID = ProcedureIDType, to a modality
	 * type whose reporttemplate_id is a different template. Each entry is formatted as
	 * name(modality type). For example, step Chest PA on type CR gives Chest PA(CR).
	 */
	protected String[] getSpecialProcedureStepNameListByReportTemplateId(
			String diagnosisReportTemplateId) throws ServException {
		String escapedTemplateId = DiagnosisReportTemplateProcess.escapeSql(diagnosisReportTemplateId);
		String sql = "select psi.ProcedureStepName,mt.ModalityTypeName ";
		sql += "from ProcedureStepInfo psi, ModalityTypeInfo mt,ModalityInfo m, ProcedureInfo p ";
		sql += "where psi.reporttemplate_id ='" + escapedTemplateId + "' and psi.ProcedureID=p.`ProcedureID` ";
		sql += "and mt.ModalityTypeID = m.ModalityTypeID and p.`ProcedureIDType`=m.`ModalityID` ";
		sql += "and psi.ProcedureID in ( ";
		sql += "select p.`ProcedureID`  from  ModalityTypeInfo mt, ModalityInfo m, ProcedureInfo p where ";
		sql += "mt.ModalityTypeID = m.ModalityTypeID and p.`ProcedureIDType`=m.`ModalityID`  ";
		sql += " and mt.`reporttemplate_id`!='" + escapedTemplateId + "' )";
		
		LOGGER.debug("diagnosisReportTemplateId=" + diagnosisReportTemplateId);
		
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		// The zero-length array passed to toArray gives the result its String[] type. No rows
		// returns this empty array.
		String[] procedureStepNameArr = new String[0];
		try {
			List<String> procedureStepNames = new ArrayList<String>();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String procedurestepName = rs.getString("ProcedureStepName") + "(" + rs.getString("ModalityTypeName") + ")";
				procedureStepNames.add(procedurestepName);
			}
			return procedureStepNames.toArray(procedureStepNameArr);
		}catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
	}

	/**
	 * Uses the same step filter as the name query above, but returns full ProcedureStepInfoOB
	 * rows, with the template name added through the left join.
	 */
	protected ProcedureStepInfoOB[] getSpecialProcedureStepByReportTemplateId(
			String diagnosisReportTemplateId) throws ServException {
		String escapedTemplateId = DiagnosisReportTemplateProcess.escapeSql(diagnosisReportTemplateId);
		String sql = "select psi.* ,r.reporttemplate_name from ProcedureStepInfo psi left join  reporttemplate r ";
		sql += " on " + "psi.reporttemplate_id = r.reporttemplate_id" + 
				" where psi.reporttemplate_id ='" + escapedTemplateId 	+ "' and psi.ProcedureID in ( ";
		sql += "select p.`ProcedureID`  from  ModalityTypeInfo mt, ModalityInfo m, ProcedureInfo p where ";
		sql += "mt.ModalityTypeID = m.ModalityTypeID and p.`ProcedureIDType`=m.`ModalityID` ";
		sql += "and mt.`reporttemplate_id`!='" + escapedTemplateId + "' ) ";
		
		LOGGER.debug("diagnosisReportTemplateId=" + diagnosisReportTemplateId);
		
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			AttriToValProcedureStep atv = new AttriToValProcedureStep();
			Object[] itemObjTem = TypeConvert.resultToOBArr(rs,new ProcedureStepInfoOB() , atv);
			int len = itemObjTem.length;
			 ProcedureStepInfoOB[] stepOb = new ProcedureStepInfoOB[len];
			for(int i = 0 ; i < len ; i++) 
				stepOb[i] = (ProcedureStepInfoOB)itemObjTem[i];			
			
			for(int i = 0 ; i< stepOb.length ; i++) {
				// bodyPartIDArray is set to an empty array on every returned step.
				stepOb[i].bodyPartIDArray = new String[0];
			}
							
			return stepOb;
			}catch(Exception e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(e.getMessage());
			}finally {
				DatabaseUtil.safeCloseAll(con, stmt, rs);
			}
	}

	@Override
	public void setDefaultTemplateForModalityTypes(
			String diagnosisReportTemplateId, String[] modalityTypeIds)
			throws ServException {
		List<String> sqls = new ArrayList<String>();
		DiagnosisReportTemplateProcess diagnosisReportTemplateProcess = new DiagnosisReportTemplateProcess();
		LOGGER.debug("ReportTemplateId=" + diagnosisReportTemplateId
				+ ",modalityTypeIds=" + Arrays.toString(modalityTypeIds));
		for (String modalityTypeId : modalityTypeIds) {
			String sql = diagnosisReportTemplateProcess
					.setDefaultTemplateForModalityType(
							diagnosisReportTemplateId, modalityTypeId);
			// The modality type builder never returns blank, so each id in the array produces one
			// update.
			if (!StringUtils.isBlank(sql)) {
				sqls.add(sql);
			}
		}
		// An empty id array builds no statements and opens no connection.
		if (sqls.size() > 0) {
			Connection con = ConnectionPool.getConnection();
			Statement stmt = null;
			try {
				// Auto-commit is saved and then turned off so the whole batch commits together.
				// The saved setting is put back after commit.
				boolean isAutoCommit = con.getAutoCommit();
				con.setAutoCommit(false);
				stmt = con.createStatement();

				for (String sql : sqls) {
					stmt.addBatch(sql);
				}

				stmt.executeBatch();
				con.commit();
				con.setAutoCommit(isAutoCommit);
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(e.getMessage());
			} finally {
				DatabaseUtil.safeCloseStatement(stmt);
				DatabaseUtil.safeCloseConnection(con);
			}
		}

	}
	
	@Override
	public void setDefaultTemplateForProcedureSteps(
			String diagnosisReportTemplateId, String[] procedureStepIds)
			throws ServException {
		List<String> sqls = new ArrayList<String>();
		DiagnosisReportTemplateProcess diagnosisReportTemplateProcess = new DiagnosisReportTemplateProcess();
		LOGGER.debug("ReportTemplateId=" + diagnosisReportTemplateId
				+ ",procedureStepIds" + Arrays.toString(procedureStepIds));
		// The procedure step builder returns "" when the template id or a step id is blank, and
		// those entries are skipped here. For example, the ids 7 and "" lead to a single update.
		for (String procedureStepId : procedureStepIds) {
			String sql = diagnosisReportTemplateProcess
					.setDefaultTemplateForProcedureStep(
							diagnosisReportTemplateId, procedureStepId);
			if (!StringUtils.isBlank(sql)) {
				sqls.add(sql);
			}
		}
		// If every entry was skipped, no connection is opened.
		if (sqls.size() > 0) {
			Connection con = ConnectionPool.getConnection();
			Statement stmt = null;
			try {
				boolean isAutoCommit = con.getAutoCommit();
				con.setAutoCommit(false);
				stmt = con.createStatement();

				for (String sql : sqls) {
					stmt.addBatch(sql);
				}

				stmt.executeBatch();
				con.commit();
				con.setAutoCommit(isAutoCommit);
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(e.getMessage());
			} finally {
				DatabaseUtil.safeCloseStatement(stmt);
				DatabaseUtil.safeCloseConnection(con);
			}
		}

	}

	@Override
	public void setTemplateForReport(String diagnosisReportTemplateId,
			String reportId) throws ServException {
		Connection con = ConnectionPool.getConnection();
		PreparedStatement stmt = null;
		try {
			// Both ids are bound as parameters. An update that matches no rows is not treated as
			// an error.
			stmt = con.prepareStatement("update Report set reporttemplate_id = ? where ReportID = ?");
			stmt.setString(1, diagnosisReportTemplateId);
			stmt.setString(2, reportId);
			stmt.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	@Override
	public void setTemplateState(String diagnosisReportTemplateId,
			String diagnosisReportTemplateState) throws ServException {
		DiagnosisReportTemplateProcess diagnosisReportTemplateProcess = new DiagnosisReportTemplateProcess();
		String sql = diagnosisReportTemplateProcess.setTemplateState(diagnosisReportTemplateId, diagnosisReportTemplateState);
		// A blank id or blank state makes the builder return "", so nothing runs and no exception
		// is raised.
		if(!(StringUtils.isBlank(sql))) {
			Connection con = ConnectionPool.getConnection();
			Statement stmt = null;
			try {
				// Update failures are logged and passed to the caller as a ServException.
				stmt = con.createStatement();
				stmt.executeUpdate(sql);
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(e.getMessage());
			} finally {
				DatabaseUtil.safeCloseStatement(stmt);
				DatabaseUtil.safeCloseConnection(con);
			}
		}
	}
	
	/**
	 * Has to run on the connection that did the insert, right after it. The connection is left
	 * open for the caller to close, and a missing row raises CEException.
	 */
	private String getTemplateId(Connection con) throws CEException
	{
	   Statement stat = null;
	   ResultSet re = null;
	   try
	   {
	      stat = con.createStatement();
	      re = stat.executeQuery("select Last_insert_ID()");
	      if(re.next())
	      {
	         return re.getString(1);
	      }else
	      {
	    	  LOGGER.error(GET_LAST_INSERT_Template_ID_ERROR);
	    	  throw new CEException(GET_LAST_INSERT_Template_ID_ERROR);
	      }
	   }catch(SQLException e)
	   {
		  LOGGER.error(e.getMessage(), e);
	      throw new CEException(e.getMessage());
	   }finally
	   {
	      DatabaseUtil.safeCloseResultSet(re);
	      DatabaseUtil.safeCloseStatement(stat);
	   }
	   
	}

	/**
	 * Moves every procedure step and modality type that uses the source template over to the
	 * target. Both updates run in one transaction. Report rows and the template rows themselves
	 * are not changed. For example, with source 3 and target 5, every step and modality type that
	 * had 3 now has 5.
	 */
	@Override
	public void upgradeTemplate(String sourceDiagnosisReportTemplateId,
			String targetDiagnosisReportTemplateId) throws ServException {
		String escapedSourceId = DiagnosisReportTemplateProcess.escapeSql(sourceDiagnosisReportTemplateId);
		String escapedTargetId = DiagnosisReportTemplateProcess.escapeSql(targetDiagnosisReportTemplateId);
		String[] sqls = new String[2];
		sqls[0] = "update ProcedureStepInfo set reporttemplate_id='" + escapedTargetId + "' ";
		sqls[0] += "where reporttemplate_id='" + escapedSourceId + "'";
		LOGGER.debug(sqls[0]);
		sqls[1] = "update ModalityTypeInfo set reporttemplate_id='" + escapedTargetId + "' ";
		sqls[1] += "where reporttemplate_id='" + escapedSourceId + "'";
		LOGGER.debug(sqls[1]);
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		try {
			// Same auto-commit handling as the batch default setters: both updates commit
			// together, and the previous mode is restored after commit.
			boolean isAutoCommit = con.getAutoCommit();
			con.setAutoCommit(false);
			stmt = con.createStatement();

			stmt.addBatch(sqls[0]);
			stmt.addBatch(sqls[1]);
			stmt.executeBatch();
			con.commit();
			con.setAutoCommit(isAutoCommit);
		} catch (SQLException e) {		
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}		
	}
	
}
