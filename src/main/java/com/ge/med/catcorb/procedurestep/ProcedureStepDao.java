/*
 * Reads and adjusts procedure step rows over JDBC. prepareSequence shifts the TreeIndex values of
 * a procedure's steps to free a position. It works on a connection the caller passes in and leaves
 * open, so the caller owns any transaction around it. getProcedureStepWithPermission runs SQL from
 * ProcedureStepSqlBuilder on a pooled connection, maps each row, and then calls assembleBodyPart
 * on that same connection to attach body part ids before closing it.
 * getProcedureStepPrintIndexOBList reads the print index table on its own pooled connection.
 */
package com.ge.med.catcorb.procedurestep;

import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.ProcedureStepPrintIndexOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.ProcedureStepSqlBuilder;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.SqlBuilder;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProcedureStepDao {
	
	private static final Logger LOGGER = Logger.getLogger(ProcedureStepDao.class);

	/**
	 * 提前增加顺序
	 * @param strIndex
	 * @param strProcedureStepId
	 * @param strProcedureId
	 * @throws SQLException
	 */
	public void prepareSequence(String strIndex, String strProcedureStepId,
			String strProcedureId, Connection conn) throws SQLException {
		// 判断传入的参数是否为空
		// 判断为空说明正常，返回0说明不需要修改顺序，如果不为0需要对条件内顺序进行调整

		if (StringUtils.isNotBlank(strIndex)) {
			// 获取顺序号
			int index = Integer.parseInt(strIndex);

			// 如果不为0
			if (index != 0) {

				// Integer.parseInt throws NumberFormatException for a blank or non-numeric
				// procedure id or index. A blank step id becomes 0, so the clash lookup excludes
				// step id 0 instead of a real step being edited.
				int procedureId = Integer.parseInt(strProcedureId);
				int procedureStepId = StringTools.isEmpty(strProcedureStepId) ? 0
						: Integer.parseInt(strProcedureStepId);

				// 查询同一检查下是否存在相同顺序号的其他步骤
				ProcedureStepInfoOB step = getProceduresStepInfoBySequence(
						index, procedureId, procedureStepId, conn);

				// 若存在所有大于等于此顺序号的顺序号+1
				if (step != null) {
					// Example: a procedure's steps have indexes 1, 2 and 3, and a step is saved at
					// index 2 while another step already holds 2. The rows at 2 and 3 become 3 and
					// 4, which frees 2. The shift also moves the edited step's own row if its
					// stored index is 2 or more.
					increaseSequence(index, procedureId, conn);
				}
			}
		}
	}

	/**
	 * There is no upper bound, so every step of the procedure at or after the start index moves up
	 * by one. Gaps left this way are not closed again.
	 */
	private final static String INCREASE_TREEINDEX = "update ProcedureStepInfo set treeindex = treeindex+1 where treeindex>=? and ProcedureID=?";

	/**
	 * 提高排序顺序号
	 * 
	 * @param startIndex
	 * @param procedureID
	 * @throws SQLException
	 */
	private void increaseSequence(int startIndex, int procedureID,
			Connection conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			// Only the statement is closed in finally; the connection belongs to the caller and
			// stays open.
			ps = conn.prepareStatement(INCREASE_TREEINDEX);
			ps.setInt(1, startIndex);
			ps.setInt(2, procedureID);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}

	}

	/**
	 * 判断顺序号是否存在
	 * @param index
	 * @param procedureID
	 * @param procedureStepId
	 * @return ProcedureStep
	 * @throws SQLException
	 */
	private ProcedureStepInfoOB getProceduresStepInfoBySequence(int index,
			int procedureID, int procedureStepId, Connection conn)
			throws SQLException {

		PreparedStatement ps = null;
		ResultSet rs = null;

		// The ProcedureStepID filter keeps the step being saved from counting as a clash with
		// itself. Re-saving a step at its current index therefore causes no shift.
		String sql = " select * from ProcedureStepInfo "
				+ " where treeindex=?" + "    and ProcedureID=?"
				+ "   and ProcedureStepID!=?";

		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, index);
			ps.setInt(2, procedureID);
			ps.setInt(3, procedureStepId);
			rs = ps.executeQuery();

			// The caller only tests the result for null, so only the first matching row is read
			// even if several steps share the index.
			if (!rs.next()) {
				return null;
			}

			// defaultString turns SQL NULL columns into empty strings, so none of the mapped
			// fields is null.
			ProcedureStepInfoOB step = new ProcedureStepInfoOB();
			step.procedureStepId = StringUtils.defaultString(rs.getString("ProcedureStepID"));
			step.procedureStepName = StringUtils.defaultString(rs.getString("ProcedureStepName"));
			step.procedureStepDescription = StringUtils.defaultString(rs.getString("ProcedureStepDescriptions"));
			step.procedureStepComment = StringUtils.defaultString(rs.getString("ProcedureStepComment"));
			step.procedureStepContrastAgent = StringUtils.defaultString(rs.getString("ProcedureStepContrastAgent"));
			step.procedureStepLocation = StringUtils.defaultString(rs.getString("ProcedureStepLocation"));
			step.procedureStepPreMedication = StringUtils.defaultString(rs.getString("ProcedureStepPreMedication"));
			step.procedureStepShortCutKey = StringUtils.defaultString(rs.getString("shortcutkey"));
			step.w_21procedureId = StringUtils.defaultString(rs.getString("ProcedureID"));
			step.w_71reportTemplateId = StringUtils.defaultString(rs.getString("reporttemplate_id"));
			step.index = StringUtils.defaultString(rs.getString("TreeIndex"));
			step.filmCount = StringUtils.defaultString(rs.getString("FilmCount"));
			step.hisPriceAmount = StringUtils.defaultString(rs.getString("HISPriceAmount"));
			step.hisPriceId = StringUtils.defaultString(rs.getString("HISPriceID"));
			step.injectCount = StringUtils.defaultString(rs.getString("InjectCount"));
			step.exposeCount = StringUtils.defaultString(rs.getString("ExposeCount"));
			step.isEnhanced = StringUtils.defaultString(rs.getString("IsEnhanced"));

			return step;

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	
	/**
	 * Runs the SQL that ProcedureStepSqlBuilder builds from conditionMap, exactly as built,
	 * through a plain Statement. The table-qualified column labels read below must match the
	 * labels that the built query returns.
	 */
	public ProcedureStepInfoOB[] getProcedureStepWithPermission(Map<String, String> conditionMap) throws SQLException {
		SqlBuilder builder = new ProcedureStepSqlBuilder();
		String sql = builder.getSql(conditionMap);
		Connection connection = null;
		Statement statement = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.createStatement();
			LOGGER.debug(sql);
			results = statement.executeQuery(sql);
			List<ProcedureStepInfoOB> procedureSteps = new ArrayList<ProcedureStepInfoOB>();
			while(results.next()) {
				ProcedureStepInfoOB procedureStep = new ProcedureStepInfoOB();
				procedureStep.procedureStepId = StringUtils.defaultString(results.getString("ProcedureStepInfo.ProcedureStepID"));
				procedureStep.procedureStepName = StringUtils.defaultString(results.getString("ProcedureStepInfo.ProcedureStepName"));
				procedureStep.procedureStepCode = StringUtils.defaultString(results.getString("ProcedureStepInfo.procedurestep_code"));
				procedureStep.procedureStepDescription = StringUtils.defaultString(results.getString("ProcedureStepInfo.ProcedureStepDescriptions"));
				procedureStep.w_21procedureId= StringUtils.defaultString(results.getString("ProcedureStepInfo.ProcedureID"));
				procedureStep.procedureStepShortCutKey= StringUtils.defaultString(results.getString("ProcedureStepInfo.shortcutkey"));
				procedureStep.status= StringUtils.defaultString(results.getString("ProcedureStepInfo.Status"));
				procedureStep.index= StringUtils.defaultString(results.getString("ProcedureStepInfo.TreeIndex"));
				procedureStep.allowDirectArrived = StringUtils.defaultString(results.getString("ProcedureStepInfo.allow_direct_arrived"));
				procedureStep.isEnhanced = StringUtils.defaultString(results.getString("ProcedureStepInfo.IsEnhanced"));
				
				procedureStep.procedureStepComment = StringUtils.defaultString(results.getString("ProcedureStepComment"));
				procedureStep.procedureStepContrastAgent = StringUtils.defaultString(results.getString("ProcedureStepContrastAgent"));
				procedureStep.procedureStepLocation = StringUtils.defaultString(results.getString("ProcedureStepLocation"));
				procedureStep.procedureStepPreMedication = StringUtils.defaultString(results.getString("ProcedureStepPreMedication"));
				procedureStep.filmCount = StringUtils.defaultString(results.getString("FilmCount"));
				procedureStep.hisPriceAmount = StringUtils.defaultString(results.getString("HISPriceAmount"));
				procedureStep.hisPriceId = StringUtils.defaultString(results.getString("HISPriceID"));
				procedureStep.injectCount = StringUtils.defaultString(results.getString("InjectCount"));
				procedureStep.exposeCount = StringUtils.defaultString(results.getString("ExposeCount"));
				
				procedureStep.w_82modalityId = StringUtils.defaultString(results.getString("ModalityInfo.ModalityID"));
				procedureStep.w_81modalityName = StringUtils.defaultString(results.getString("ModalityInfo.ModalityName"));
				procedureStep.w_83modalityTypeId = StringUtils.defaultString(results.getString("ModalityInfo.ModalityTypeId"));
				procedureSteps.add(procedureStep);
			}
			// This has to run before the finally block, because it reuses the open connection.
			// Each step gets its body part ids here.
			assembleBodyPart(procedureSteps, connection);
			// When no rows match, an empty array is returned, not null.
			return procedureSteps.toArray(new ProcedureStepInfoOB[procedureSteps.size()]);
		} finally {
			DatabaseUtil.safeCloseResultSet(results);
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
	
	/**
	 * Reads every ProcBodyPart row, not only the rows for the given steps, and groups the body
	 * part ids by step id in a map. It then gives each step the list stored under its id.
	 */
	private void assembleBodyPart(List<ProcedureStepInfoOB> procedureSteps, Connection connection) throws SQLException {
		String sql = "select p.BodyPartID, p.ProcedureStepID from ProcBodyPart p";
		LOGGER.debug(sql);
		Statement statement = null;
		ResultSet results = null;
		// Example: rows (BodyPartID, ProcedureStepID) of (5,10), (7,10) and (5,12) give {10=[5,7],
		// 12=[5]}. The order inside each list follows result order, since the query has no ORDER
		// BY.
		Map<String, List<String>> bodyPartsMap = new HashMap<String, List<String>>();
		try {
		
			statement = connection.createStatement();
			results = statement.executeQuery(sql);
			while(results.next()) {
				// A NULL id becomes an empty string, so rows with a NULL step id group under the
				// empty key.
				String bodyPartid = StringUtils.defaultString(results.getString(1));
				String procedureStepId = StringUtils.defaultString(results.getString(2));
				if(bodyPartsMap.containsKey(procedureStepId)){
					bodyPartsMap.get(procedureStepId).add(bodyPartid);
				} else {
					List<String> bodyParts = new ArrayList<String>();
					bodyParts.add(bodyPartid);
					bodyPartsMap.put(procedureStepId, bodyParts);
				}
			}
		
		} finally {
			// The statement and result set are closed here, but the connection is closed by the
			// caller.
			DatabaseUtil.safeCloseResultSet(results);
			DatabaseUtil.safeCloseStatement(statement);
		}
		
		// Steps are matched by exact string equality between their procedureStepId and the
		// ProcBodyPart step id text.
		for(ProcedureStepInfoOB procedureStep : procedureSteps) {
			if(bodyPartsMap.containsKey(procedureStep.procedureStepId)) {
				List<String> strings = bodyPartsMap.get(procedureStep.procedureStepId);
				procedureStep.bodyPartIDArray = strings.toArray(new String[strings.size()]);
			} else {
				// A step with no body part rows gets an empty array rather than null, so callers
				// can iterate it without a null check.
				procedureStep.bodyPartIDArray = new String[0];
			}
		}
	}
	
	
	/**
	 * Reads the whole ProcedureStepPrintIndexInfo table with no filter. getInt returns 0 for SQL
	 * NULL, so a missing value shows up as 0 in the result.
	 */
	public List<ProcedureStepPrintIndexOB> getProcedureStepPrintIndexOBList() throws SQLException {
		String sql = "select p.ProcedureStepID, p.ModalityID, p.printIndex from ProcedureStepPrintIndexInfo p";
		List<ProcedureStepPrintIndexOB> result = new ArrayList<ProcedureStepPrintIndexOB>();
		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.createStatement();
			rs = statement.executeQuery(sql);
			while(rs.next()) {
				ProcedureStepPrintIndexOB ob = new ProcedureStepPrintIndexOB();
				ob.setProcedureStepId(rs.getInt("ProcedureStepID"));
				ob.setModalityId(rs.getInt("ModalityID"));
				ob.setPrintIndex(rs.getInt("printIndex"));
				result.add(ob);
			}
			return result;
		} finally {
			// One call closes the connection, statement and result set, even when the query or the
			// mapping throws.
			DatabaseUtil.safeCloseAll(connection, statement, rs);
		}
	}

}
