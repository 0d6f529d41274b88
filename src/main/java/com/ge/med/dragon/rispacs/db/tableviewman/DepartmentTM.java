/*
 * Builds the full department tree: each department with its modalities, each modality with its
 * procedures, and each procedure with its steps. Each level runs one query and, for every row it
 * reads, calls the next level down. That call takes its own pooled connection while the outer
 * result set stays open, so a full load can hold four connections at once and runs one query per
 * parent row. A SQLException at any level is logged and not rethrown. That level returns the
 * objects built before the failure, and an inner failure leaves only that child array short or
 * empty while the outer levels carry on.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.rispacs.registerserver.Department;
import com.ge.med.rispacs.registerserver.ModalityInfo;
import com.ge.med.rispacs.registerserver.ProcedureInfo;
import com.ge.med.rispacs.registerserver.ProcedureStepInfo;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DepartmentTM extends TVMbase {

	private static final Logger LOGGER = Logger.getLogger(DepartmentTM.class);
	private static DepartmentTM inst;

	/**
	 * Lazily creates the shared instance under the class lock and binds it to the modalitydept
	 * table once; later calls return the same object.
	 */
	public static synchronized DepartmentTM instance() {
		if (inst == null) {
			inst = new DepartmentTM();
			inst.setTableName("modalitydept");
		}
		return inst;
	}

	// select deptid, deptname from Modalitydept
	public Department[] selModalitydept() {
		String sqlStr = "select deptid,deptname from modalitydept";
		LOGGER.debug(sqlStr);
		PreparedStatement pStat = null;
		ResultSet rs = null;
		List<Department> deptList = new ArrayList<Department>();
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sqlStr);
			rs = pStat.executeQuery();
			while (rs.next()) {
				Department dept = new Department();
				dept.departmentID = NotNullFilter.assertNotNull(rs.getString("deptid"));
				dept.departmentName = NotNullFilter.assertNotNull(rs.getString("deptname"));
				// Fills the whole subtree of this department before it is added to the list, so
				// every returned department already carries its modalities.
				dept.modality = getModalityByDeptId(dept.departmentID);
				deptList.add(dept);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		// Yields an empty array when the table has no rows or when the query fails before the
		// first row is read.
		return deptList.toArray(new Department[deptList.size()]);
	}

	private ModalityInfo[] getModalityByDeptId(final String departmentID) {
		// select ModalityID,ModalityName,DefaultInterval,DefaultStartTime,DefaultEndTime from ModalityInfo where deptid
		// =?
		String sqlStr = "select ModalityID, ModalityName, DefaultInterval, DefaultStartTime, DefaultEndTime from ModalityInfo where deptid=?";
		LOGGER.debug(sqlStr);
		PreparedStatement pStat = null;
		ResultSet rs = null;
		List<ModalityInfo> modalityList = new ArrayList<ModalityInfo>();
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sqlStr);
			// Modalities are linked to a department only by the deptid column matching the
			// department ID read above.
			pStat.setString(1, departmentID);
			rs = pStat.executeQuery();
			while (rs.next()) {
				ModalityInfo modality = new ModalityInfo();
				modality.modalityID = NotNullFilter.assertNotNull(rs.getString("ModalityID"));
				modality.modalityName = NotNullFilter.assertNotNull(rs.getString("ModalityName"));
				// Procedures are loaded before the remaining columns of this row are read; this
				// works because the nested query uses a separate connection and statement, leaving
				// this result set open.
				modality.procedure = getProcByModalityId(modality.modalityID);
				modality.defaultInterval = NotNullFilter.assertNotNull(rs.getString("DefaultInterval"));
				modality.defaultStartTime = NotNullFilter.assertNotNull(rs.getString("DefaultStartTime"));
				modality.defaultEndTime = NotNullFilter.assertNotNull(rs.getString("DefaultEndTime"));
				modalityList.add(modality);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return modalityList.toArray(new ModalityInfo[modalityList.size()]);
	}

	/**
	 * select ProcedureID,ProcedureName from ProcedureInfo where ProcedureIDType=?
	 * 
	 * @param modalityID
	 * @return ProcedureInfo[]
	 */
	private ProcedureInfo[] getProcByModalityId(String modalityID) {
		// Procedures belong to a modality when their ProcedureIDType equals the modality ID, not
		// through a dedicated modality column.
		String sqlStr = "select ProcedureID,ProcedureName from ProcedureInfo where ProcedureIDType=?";
		LOGGER.debug(sqlStr);
		PreparedStatement pStat = null;
		ResultSet rs = null;
		List<ProcedureInfo> procList = new ArrayList<ProcedureInfo>();
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sqlStr);
			pStat.setString(1, modalityID);
			rs = pStat.executeQuery();
			while (rs.next()) {
				ProcedureInfo procInfo = new ProcedureInfo();
				procInfo.procedureID = NotNullFilter.assertNotNull(rs.getString("ProcedureID"));
				procInfo.procedureName = NotNullFilter.assertNotNull(rs.getString("ProcedureName"));
				procInfo.procedureStep = getProcStepByProcId(procInfo.procedureID);
				procList.add(procInfo);
			}
		} catch (SQLException e) {
			// Logs the exception's toString rather than its message, unlike the other levels; the
			// partial list is still returned.
			LOGGER.error(e.toString(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return procList.toArray(new ProcedureInfo[procList.size()]);
	}

	/**
	 * Loads the active procedure steps of a procedure, joined with their sub body part and sub step names.
	 * 
	 * @param procedureID
	 * @return ProcedureStepInfo[]
	 */
	private ProcedureStepInfo[] getProcStepByProcId(String procedureID) {
		// The left joins keep steps whose SubBodyPartID or SubProcStepID has no matching row, so
		// SubBodyPartName or SubProcStepName can come back null for them.
		String sqlStr = "select ProcedureStepID,ProcedureStepName,SubBodyPartName,SubProcStepName,shortcutkey from "
				+ "ProcedureStepInfo  left join SubBodyPartInfo on ProcedureStepInfo.SubBodyPartID=SubBodyPartInfo.SubBodyPartID "
				+ "left join SubProcedureStepInfo on ProcedureStepInfo.SubProcStepID=SubProcedureStepInfo.SubProcStepID where ProcedureID=? and Status='active'";
		LOGGER.debug(sqlStr);
		PreparedStatement pStat = null;
		ResultSet rs = null;
		List<ProcedureStepInfo> procStepList = new ArrayList<ProcedureStepInfo>();
		Connection conn = null;
		// Holds the sub body part names only for the debug line written after the loop.
		StringBuilder builder = new StringBuilder();
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sqlStr);
			pStat.setString(1, procedureID);
			rs = pStat.executeQuery();
			while (rs.next()) {
				ProcedureStepInfo procStep = new ProcedureStepInfo();
				procStep.procedureStepID = NotNullFilter.assertNotNull(rs.getString("ProcedureStepID"));
				procStep.procedureStepName = NotNullFilter.assertNotNull(rs.getString("ProcedureStepName"));
				procStep.subBodyPart = NotNullFilter.assertNotNull(rs.getString("SubBodyPartName"));
				// Every name is followed by a comma, so for parts Chest and Hand the log shows
				// "subBodyParts=Chest,Hand," with a trailing comma.
				builder.append(procStep.subBodyPart).append(",");
				procStep.subProcStepName = NotNullFilter.assertNotNull(rs.getString("SubProcStepName"));
				procStep.shortcutKey = NotNullFilter.assertNotNull(rs.getString("shortcutkey"));
				procStepList.add(procStep);
			}
			// Reached only when the query and loop complete; after a SQLException this line is
			// skipped and only the error is logged.
			LOGGER.debug("procedureID=" + procedureID + ",subBodyParts=" + builder.toString());
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		// Each procedure gets its own array, which is empty when it has no active steps or when
		// its query fails.
		return procStepList.toArray(new ProcedureStepInfo[procStepList.size()]);
	}
}
