/*
 * Builds SQL text for the ProcedureStepInfo table from the public fields of a ProcedureStepInfoOB,
 * and runs a few prepared-statement checks and updates on a caller's Connection. The constructor
 * fixes an operation type, and parseProcedureStepInfo dispatches on it to the delete, insert,
 * update or select builder. Each builder reads field values by reflection and maps each field name
 * to a column through AttriToValProcedureStep.getFieldInfo, skipping fields with no mapping. The
 * builders only return the SQL string; the static methods prepare and execute their own
 * statements.
 */
package com.ge.med.catcorb.procedurestep;

import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.util.DatabaseUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProcedureStepProcess {

	/**
	 * SEL and SEL_ALL_COLUMNS both go to the select builder; they differ only in whether the large
	 * data fields are put in the column list.
	 */
	public static final String SEL_ALL_COLUMNS = "selAllColumns";
	public static final String SEL = "sel";
	public static final String ADD = "add";
	public static final String UP = "up";
	public static final String DELETE = "del";

	private static final Logger LOGGER = Logger
			.getLogger(ProcedureStepProcess.class);

	/**
	 * The fields which contains large data
	 */
	private static List<String> largeDataFields = new ArrayList<String>();

	static {
		// The fields which contains large data
		largeDataFields.add("ProcedureStepPreMedication");
		largeDataFields.add("ProcedureStepComment");
	}

	/**
	 * Set once by the constructor; a value matching none of the constants makes
	 * parseProcedureStepInfo return null.
	 */
	private String type = "";

	public ProcedureStepProcess(String type) { this.type = type; }

	/**
	 * Returns the SQL for the configured type, or null when the type is unknown or a builder
	 * throws; the exception is logged, not rethrown, so callers must check for null.
	 */
	public String parseProcedureStepInfo(ProcedureStepInfoOB procedureStepInfo) {

		Class clazz = procedureStepInfo.getClass();
		// getFields returns only public fields, in no order the language guarantees, so the column
		// order of the generated SQL follows whatever order the JVM gives.
		Field[] fields = clazz.getFields();

		String sql = null;
		try {
			if (SEL.equals(type))
				sql = disProcedureStepInfo(fields, procedureStepInfo);
			else if (ADD.equals(type))
				sql = addProcedureStepInfo(fields, procedureStepInfo);
			else if (UP.equals(type))
				sql = updateProcedureStepInfo(fields, procedureStepInfo);
			else if (DELETE.equals(type))
				sql = delProcedureStepInfo(procedureStepInfo);
			else if (SEL_ALL_COLUMNS.equals(type))
				sql = disProcedureStepInfo(fields, procedureStepInfo);

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

		return sql;
	}

	/**
	 * Requires a non-empty procedureStepId; for id 12 it yields delete from ProcedureStepInfo
	 * where ProcedureStepID='12'. An empty id throws, which parseProcedureStepInfo turns into a
	 * null result.
	 */
	private String delProcedureStepInfo(ProcedureStepInfoOB pif)
			throws Exception {

		String procedureStepId = pif.procedureStepId;

		if (StringUtils.isNotEmpty(procedureStepId)) {
			String sql = "delete from ProcedureStepInfo where ProcedureStepID='"
					+ L10NBean.escapeForSql(procedureStepId) + "'";
			LOGGER.info("delete procedure step--" + sql);
			return sql;

		} else {
			LOGGER.error("no correct condition");
			throw new Exception("no correct condition");
		}

	}

	/**
	 * Builds one col='value' pair per mapped field and targets the row by procedureStepId, so
	 * every mapped field is written, including empty ones.
	 */
	private String updateProcedureStepInfo(Field[] fields,
			ProcedureStepInfoOB pif) throws Exception {

		StringBuilder sbFields = new StringBuilder();

		AttriToValProcedureStep avp = new AttriToValProcedureStep();

		for (Field aField : fields) {
			String fieldName = aField.getName();
			String dbFieldName = avp.getFieldInfo(fieldName);
			if (dbFieldName == null) {
				LOGGER.warn(" Could not get the db column name of field : "
						+ fieldName);
				continue;
			} else if ("w_22procedureName".equalsIgnoreCase(fieldName)
					|| "w_32diagGroupName".equalsIgnoreCase(fieldName)
					|| "w_42subBodyPartName".equalsIgnoreCase(fieldName)
					|| "w_52subProcStepName".equalsIgnoreCase(fieldName)
					|| "w_72reportTemplateName".equalsIgnoreCase(fieldName)
					|| "w_71reportTemplateId".equalsIgnoreCase(fieldName)
					|| "w_81modalityName".equalsIgnoreCase(fieldName)) {
				// These display names and the report template id are left out of the SET list, so
				// the update never writes them.
				continue;
			}
			// Every mapped public field must hold a String; any other type throws
			// ClassCastException, which reaches parseProcedureStepInfo and gives null.
			String fieldValue = (String) aField.get(pif);

			// Empty values get special handling: an empty index becomes NULL and an empty
			// isNeedPostprocess becomes 0. Any other empty field is written as the empty string
			// ''.
			if ("index".equals(fieldName)) {
				if (StringUtils.isEmpty(fieldValue)) {
					sbFields.append(dbFieldName);
					sbFields.append("=NULL,");
				} else {
					sbFields.append(dbFieldName);
					sbFields.append("='");
					sbFields.append(L10NBean.escapeForSql(fieldValue));
					sbFields.append("',");
				}
			} else if ("isNeedPostprocess".equals(fieldName)) {
				if (StringUtils.isEmpty(fieldValue)) {
					sbFields.append(dbFieldName);
					sbFields.append("=0,");
				} else {
					sbFields.append(dbFieldName);
					sbFields.append("='");
					sbFields.append(L10NBean.escapeForSql(fieldValue));
					sbFields.append("',");
				}
			} else {
				sbFields.append(dbFieldName);
				sbFields.append("='");
				sbFields.append(L10NBean.escapeForSql(fieldValue));
				sbFields.append("',");
			}
		}

		String sqlField = sbFields.toString();
		// Drops the trailing comma. If no field mapped to a column, the builder is empty and
		// substring(0, -1) throws, which ends in a null result.
		sqlField = sqlField.substring(0, sqlField.length() - 1);

		String sql = "update ProcedureStepInfo set " + sqlField
				+ " where ProcedureStepID='" + L10NBean.escapeForSql(pif.procedureStepId) + "'";

		LOGGER.debug("update procedure step--" + sql);

		return sql;

	}

	/**
	 * Inserts only columns whose field value is non-empty, so other columns take their database
	 * defaults. The exception is index: if it is empty it is still listed, with the value NULL.
	 * For a name "CT" and an empty index the result is insert into
	 * ProcedureStepInfo(nameCol,indexCol) values('CT',NULL).
	 */
	private String addProcedureStepInfo(Field[] fields,
			ProcedureStepInfoOB pif) throws Exception {

		StringBuilder sbFields = new StringBuilder();
		StringBuilder sbValues = new StringBuilder();

		AttriToValProcedureStep avp = new AttriToValProcedureStep();

		for (Field aField : fields) {
			String fieldName = aField.getName();
			String dbFieldName = avp.getFieldInfo(fieldName);
			if (dbFieldName == null) {
				LOGGER
						.warn(" Could not get the db column name of field : "
								+ fieldName);

				continue;
			}

			String fieldValue = (String) aField.get(pif);

			// Column and value are appended together in the same branch so the two lists stay
			// aligned position by position.
			if (!StringUtils.isEmpty(fieldValue)) {
				sbValues.append("'");
				sbValues.append(L10NBean.escapeForSql(fieldValue));
				sbValues.append("',");

				sbFields.append(dbFieldName);
				sbFields.append(",");
			} else {
				if ("index".equals(fieldName)) {
					sbValues.append("NULL,");
					sbFields.append(dbFieldName);
					sbFields.append(",");
				}
			}

		}
		String sqlField = sbFields.toString();
		String sqlValue = sbValues.toString();
		// Both lists lose their trailing comma; with nothing to insert, substring(0, -1) throws
		// and the caller gets null.
		sqlField = sqlField.substring(0, sqlField.length() - 1);
		sqlValue = sqlValue.substring(0, sqlValue.length() - 1);

		String sql = "insert into ProcedureStepInfo(" + sqlField + ") values("
				+ sqlValue + ")";

		LOGGER.debug("add procedure step--" + sql);

		return sql;
	}

	/**
	 * Builds the column list and the WHERE conditions in one pass over the fields. The w_NN prefix
	 * of a field name chooses the table alias used in both parts, matching the joins below.
	 */
	private String disProcedureStepInfo(Field[] fields,
			ProcedureStepInfoOB pso) throws Exception {

		String sql = "";

		String fieldSql = "";

		for (Field aField : fields) {
			String fieldName = aField.getName();

			AttriToValProcedureStep avp = new AttriToValProcedureStep();
			String dbFieldName = avp.getFieldInfo(fieldName);
			if (dbFieldName == null) {
				LOGGER
						.warn(" Could not get the db column name of field : "
								+ fieldName);
				continue;
			}

			String fieldVal = (String) aField.get(pso);

			boolean isField21 = fieldName.startsWith("w_21");
			boolean isField31 = fieldName.startsWith("w_31");
			boolean isField22 = fieldName.startsWith("w_22");
			boolean isField32 = fieldName.startsWith("w_32");
			boolean isField42 = fieldName.startsWith("w_42");
			boolean isField52 = fieldName.startsWith("w_52");
			boolean isField72 = fieldName.startsWith("w_72");
			boolean isField81 = fieldName.startsWith("w_81");
			boolean isField82 = fieldName.startsWith("w_82");
			boolean isField83 = fieldName.startsWith("w_83");
			// Large data fields are selected only for SEL_ALL_COLUMNS. Other fields are qualified
			// by prefix: w_31 and w_32 use dg, w_22 uses pi, w_42 uses sbd, w_52 uses sps, w_72
			// uses r, and w_81 to w_83 use mi. Everything else uses psi.
			if (isLargeDataField(fieldName)) {
				if (SEL_ALL_COLUMNS.equals(type)) {
					fieldSql = fieldSql + " psi." + dbFieldName + ",";
				}
			} else if (isField31) {
				fieldSql = fieldSql + " dg." + dbFieldName + ",";
			} else if (isField32) {
				fieldSql = fieldSql + " dg." + dbFieldName + ",";
			} else if (isField22) {
				fieldSql = fieldSql + " pi." + dbFieldName + ",";
			} else if (isField42)// add sub body department condition
			{
				// No leading space is needed here, because the previous entry always ends with a
				// comma.
				fieldSql = fieldSql + "sbd." + dbFieldName + ",";

			} else if (isField52)// add sub procedure step condition
			{

				fieldSql = fieldSql + "sps." + dbFieldName + ",";
			} else if (isField72) {
				fieldSql = fieldSql + "r." + dbFieldName + ",";
			} else if (isField81) {
				fieldSql = fieldSql + "mi." + dbFieldName + ",";
			} else if (isField82) {
				fieldSql = fieldSql + "mi." + dbFieldName + ",";
			} else if (isField83) {
				fieldSql = fieldSql + "mi." + dbFieldName + ",";
			} else {
				fieldSql = fieldSql + " psi." + dbFieldName + ",";
			}

			// Only non-empty values add a condition, and each one ends in " and ".
			// procedureStepName and procedureStepContrastAgent are matched with LIKE through
			// escapeForSqlLikeField. w_32diagGroupName also uses LIKE, but escaped with
			// escapeForSql; all other fields use equality. A large data field with a value is
			// still filtered on psi even when it is not selected.
			if (StringUtils.isNotEmpty(fieldVal)) {

				if ("procedureStepName".equals(fieldName)) {
					sql = sql + "psi." + dbFieldName + " like '"
							+ L10NBean.escapeForSqlLikeField(fieldVal)
							+ "' and ";
				}

				else if ("w_32diagGroupName".equals(fieldName)) {
					sql = sql + "dg." + dbFieldName + " like '"
							+ L10NBean.escapeForSql(fieldVal) + "' and ";
				} else if ("procedureStepContrastAgent"
						.equals(fieldName)) {
					sql = sql + "psi." + dbFieldName + " like '"
							+ L10NBean.escapeForSqlLikeField(fieldVal)
							+ "' and ";
				}

				else if (isField21) {
					// w_21 fields are not in the select list's alias branches, so they appear in
					// the select list under psi. Their conditions, however, use pi.
					sql = sql + "pi." + dbFieldName + "='"
							+ L10NBean.escapeForSql(fieldVal) + "' and ";
				} else if (isField31) {
					sql = sql + "dg." + dbFieldName + "='"
							+ L10NBean.escapeForSql(fieldVal) + "' and ";
				} else if (isField72) {
					sql = sql + "r." + dbFieldName + "='"
							+ L10NBean.escapeForSql(fieldVal) + "' and ";
				} else if (isField81 || isField82 || isField83) {
					sql = sql + "mi." + dbFieldName + "='"
							+ L10NBean.escapeForSql(fieldVal) + "' and ";
				} else if (isField22) {
					sql = sql + "pi." + dbFieldName + "='"
							+ L10NBean.escapeForSql(fieldVal) + "' and ";
				} else if (isField42) {
					sql = sql + "sbd." + dbFieldName + "='"
							+ L10NBean.escapeForSql(fieldVal) + "' and ";
				} else if (isField52) {
					sql = sql + "sps." + dbFieldName + "='"
							+ L10NBean.escapeForSql(fieldVal) + "' and ";
				} else {
					sql = sql + "psi." + dbFieldName + "='"
							+ L10NBean.escapeForSql(fieldVal) + "' and ";
				}

			}

		}

		// Cuts at the last comma. If no field mapped to a column, lastIndexOf returns -1 and
		// substring throws.
		fieldSql = fieldSql.substring(0, fieldSql.lastIndexOf(","));

		String from = " from (ProcedureStepInfo psi left join ProcedureInfo pi on psi.ProcedureID=pi.ProcedureID) "
				+ "left join DiagnosisGroupInfo dg on psi.DiagGroupID=dg.DiagGroupID "
				+ " left join SubBodyPartInfo sbd on psi.SubBodyPartID=sbd.SubBodyPartID "
				+ "left join SubProcedureStepInfo sps on psi.SubProcStepID=sps.SubProcStepID "
				+ "left join reporttemplate r on psi.reporttemplate_id=r.reporttemplate_id "
				+ "left join ModalityInfo mi on pi.ProcedureIDType=mi.ModalityID "
				+ "left join modalitydept md on md.deptid=mi.deptid ";

		// With no non-empty field values, the query has no WHERE clause and returns every step row
		// from the joins.
		if (StringUtils.isEmpty(sql)) {
			sql = "select distinct "
					+ fieldSql
					+ " from (ProcedureStepInfo psi left join ProcedureInfo pi on psi.ProcedureID=pi.ProcedureID) "
					+ "left join DiagnosisGroupInfo dg on psi.DiagGroupID=dg.DiagGroupID "
					+ " left join SubBodyPartInfo sbd on psi.SubBodyPartID=sbd.SubBodyPartID "
					+ "left join SubProcedureStepInfo sps on psi.SubProcStepID=sps.SubProcStepID "
					+ "left join reporttemplate r on psi.reporttemplate_id=r.reporttemplate_id "
					+ "left join ModalityInfo mi on pi.ProcedureIDType=mi.ModalityID "
					+ "left join modalitydept md on md.deptid=mi.deptid ";
		} else {
			// Cuts at the last "and", which is always the trailing separator. For "psi.A='1' and
			// psi.B='2' and " this keeps "psi.A='1' and psi.B='2' ".
			sql = "select distinct "
					+ fieldSql
					+ " from (ProcedureStepInfo psi left join ProcedureInfo pi on psi.ProcedureID=pi.ProcedureID) "
					+ "left join DiagnosisGroupInfo dg on psi.DiagGroupID=dg.DiagGroupID "
					+ " left join SubBodyPartInfo sbd on psi.SubBodyPartID=sbd.SubBodyPartID "
					+ "left join SubProcedureStepInfo sps on psi.SubProcStepID=sps.SubProcStepID "
					+ "left join reporttemplate r on psi.reporttemplate_id=r.reporttemplate_id "
					+ "left join ModalityInfo mi on pi.ProcedureIDType=mi.ModalityID "
					+ "left join modalitydept md on md.deptid=mi.deptid "
					+ " where " + sql.substring(0, sql.lastIndexOf("and"));
		}

		// Sorting on ISNULL(TreeIndex) before TreeIndex keeps rows with a null TreeIndex grouped
		// apart from rows that have one, inside each department, modality and procedure.
		sql = sql
				+ " ORDER BY md.grouphospital_id, md.deptid, pi.ProcedureIDType, ISNULL(pi.TreeIndex), pi.TreeIndex, "
				+ " psi.ProcedureID, ISNULL(psi.TreeIndex), psi.TreeIndex";
		LOGGER.debug("procedure step sel=" + sql);

		return sql;
	}

	/**
	 * Check whether the specific field is in the largeDataFields list.
	 * 
	 * @param fieldName
	 * @return
	 */
	private boolean isLargeDataField(String fieldName) {
		return largeDataFields.contains(fieldName);
	}

	/**
	 * If the ProcedureStepName is already existed within the same Procedure, it
	 * will return 1.
	 * 
	 * @param con
	 * @param name
	 * @param id
	 * @param procedureID
	 * @param status
	 *            : active,disactive
	 * @return
	 */
	public static int checkRedundance(Connection con, String name, String id,
			String procedureID, String status) {

		int num = 0;
		// Inactive steps never count as duplicates, so the query is skipped and 0 is returned.
		if ("disactive".equalsIgnoreCase(status)) {
			return 0;
		}
		// Excluding the step's own ID lets an edited step keep its current name without matching
		// itself.
		String selectString = "select * from ProcedureStepInfo" + " where "
				+ "ProcedureStepName=?" + " and " + "Status='active'" + " and "
				+ "ProcedureID=?" + " and " + "ProcedureStepID!=?";

		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try {
			preparedStatement = con.prepareStatement(selectString);
			preparedStatement.setString(1, name);
			preparedStatement.setString(2, procedureID);
			preparedStatement.setString(3, id);

			rs = preparedStatement.executeQuery();
			// Any matching active row gives 1. A query error is only logged, so the method then
			// returns 0, the same as no duplicate.
			if (rs != null && rs.next()) {
				num = 1;
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			// The caller's connection is not handed to this close call; only the statement and the
			// result set are.
			DatabaseUtil.safeCloseAll(null, preparedStatement, rs);
		}

		return num;

	}

	/**
	 * Check whether the Procedure Step Contrast Agent is conflicted.
	 * 
	 * @param conn
	 * @param procedureStepID
	 * @param procedureID
	 * @param procedureStepCode
	 * @return true: the Contrast Agent Code is conflicted with other code in
	 *         the database false: no conflict
	 * @throws SQLException
	 */
	public static boolean existProcedureStepCode(Connection conn,
			String procedureStepID, String procedureID, String procedureStepCode)
			throws SQLException {

		// An empty contrast agent code can never conflict.
		if (StringUtils.isEmpty(procedureStepCode)) {
			return false;
		}

		// If the backendPACS is equal to EA, no conflict is reported.
		if (isIntegratedWithEA()) {
			return false;
		}

		// Looks for another active step, under a valid modality, with the same contrast agent code
		// and the same procedure type as the given procedure.
		String sql = " SELECT  ps.ProcedureStepID FROM ProcedureStepInfo ps "
				+ " INNER JOIN ProcedureInfo p on ps.ProcedureID = p.ProcedureID "
				+ " INNER JOIN ModalityInfo  m on p.ProcedureIDType = m.ModalityID "
				+ " WHERE ps.Status = 'active' and m.is_valid = 1 "
				+ " AND ps.ProcedureStepID != ? AND ps.ProcedureStepContrastAgent=? "
				+ " AND p.ProcedureIDType=(SELECT ProcedureIDType FROM ProcedureInfo WHERE ProcedureID=?)";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			// A missing step ID becomes 0, so a step not yet saved is compared against all
			// existing steps. Non-numeric IDs throw NumberFormatException from parseInt, which is
			// not caught here.
			if (StringUtils.isEmpty(procedureStepID)) {
				procedureStepID = "0";
			}
			ps.setInt(1, Integer.parseInt(procedureStepID));
			ps.setString(2, procedureStepCode);
			ps.setInt(3, Integer.parseInt(procedureID));
			rs = ps.executeQuery();
			// True as soon as one conflicting row exists; the statement and result set are closed
			// in finally even when the query throws.
			return rs.next();

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Check whether pacs which is integrated with this system is EA.
	 * 
	 * @return
	 */
	private static boolean isIntegratedWithEA() {

		ImpClientInitiateInfo globalInfo = new ImpClientInitiateInfo();
		String backend = globalInfo.getGlobalProperty("backendPACS");

		// The comparison ignores case and surrounding whitespace, so " ea " also counts as
		// integrated.
		if (backend.trim().equalsIgnoreCase("EA")) {
			return true;
		}

		return false;
	}

	/**
	 *Update the PPSD
	 * @param con
	 * @param newProcStepName
	 * @param oldProcStepName
	 * @param newModalityTypeName
	 * @param oldModalityTypeName
	 * @throws SQLException 
	 */
	public static void updatePPSD(Connection con, String newProcStepName,String oldProcStepName, String newModalityTypeName,
			String oldModalityTypeName) throws SQLException  {
		
		// Renames every PsiDetailDesc row that matches both old names at once. Parameters 1 and 2
		// are the new values and 3 and 4 the old ones, so their set order must match the
		// placeholders. The statement is closed in finally.
		String udpateString="update PsiDetailDesc set ProcedureStepName=?,ModalityTypeName=? where ProcedureStepName=? and ModalityTypeName=?";
		LOGGER.debug("update PsiDetailDesc set ProcedureStepName=?,ModalityTypeName=? where ProcedureStepName=? and ModalityTypeName=?");
		
		PreparedStatement preparedStatement=null;
		try{
			preparedStatement=con.prepareStatement(udpateString);
			preparedStatement.setString(1,newProcStepName);
			preparedStatement.setString(2,newModalityTypeName);
			preparedStatement.setString(3,oldProcStepName);
			preparedStatement.setString(4,oldModalityTypeName);
			preparedStatement.executeUpdate();
		}finally{
			DatabaseUtil.safeCloseStatement(preparedStatement);
		}
	}
}
