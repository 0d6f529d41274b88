/*
 * Narrows the candidate doctors for a report order to those who own exams of the same patient,
 * modality type and exam date. process reads ExamStatus, runs one of three queries fed by the
 * order's PreExamExamDate, ModalityTypeName, OrderID or ReportID values, and removes every doctor
 * whose person id is not returned. An empty result empties the list. Each query uses its own
 * pooled connection closed in finally, and SQL errors are logged with the bound values and leave
 * the ids read so far.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.rules.sameorder;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.report.myworklist.AbstractFilterRule;
import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ImplKeepSamePatientModalityTypeRule extends AbstractFilterRule {
	private static final Logger LOGGER = Logger.getLogger(ImplKeepSamePatientModalityTypeRule.class);

	@Override
	public void process(final ReportOrder reportOrder, final List<Doctor> doctors) {
		String examStatus = reportOrder.getValueByKey("ExamStatus");
		// Status "3" selects owners of examined, unlocked exams of the same patient, type and day,
		// and other statuses go through the distribution-setting branch; a null ExamStatus makes
		// equals throw.
		List<Integer> personIdBelongSameOrder = examStatus.equals(String.valueOf(3))
				? getOwnerIdInSamePatientExamed(reportOrder)
				: getOwnerIdBelongSamePatientAndModalityType(reportOrder);
		// An empty owner list, which is also what a failed query returns, leaves no candidate at
		// all.
		if (personIdBelongSameOrder.isEmpty()) {
			doctors.clear();
			return;
		}
		// Filters the caller's list in place through the iterator; duplicate ids in the owner list
		// do not matter for contains.
		final Iterator<Doctor> iterator = doctors.iterator();
		while (iterator.hasNext()) {
			final Doctor doc = iterator.next();
			if (!personIdBelongSameOrder.contains(doc.getPersonId())) {
				iterator.remove();
			}
		}
	}

	/**
	 * With reporter and approver distribution on, owners may be level-2 owners matched by patient,
	 * type and date; otherwise only unlocked status-5 owners of the same report count.
	 */
	private List<Integer> getOwnerIdBelongSamePatientAndModalityType(final ReportOrder reportOrder) {
		if (MyWlConfig.isDistributeReporterAndApprover()) {
			return getOwnerIdByPatientModalityType(reportOrder);
		}
		return getOwnerIdInSameOrderSubmitted(reportOrder);
	}

	private List<Integer> getOwnerIdByPatientModalityType(final ReportOrder reportOrder) {
		final List<Integer> ownerIds = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String studyDay = reportOrder.getValueByKey("PreExamExamDate");
		String modalityTypeName = reportOrder.getValueByKey("ModalityTypeName");
		String orderID = reportOrder.getValueByKey("OrderID");
		// The patient is found through a subquery on the order id, so exams from any order of that
		// patient on that date and modality type count. Locked exams are not excluded here, and
		// DISTINCT over the triple can repeat an owner id.
		final String sql = "SELECT DISTINCT ExamSatus, OwnerID, level2_owner_id   "
				+ "FROM ExamInfo        " + "INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID       "
				+ "INNER JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID       "
				+ "INNER JOIN OrderInfo ON OrderInfo.OrderID = ExamInfo.OrderID        "
				+ "INNER JOIN PatientInfo ON PatientInfo.PatientIntraID = OrderInfo.PatientIntraID        "
				+ "LEFT  JOIN exam_attach_info ON ExamInfo.ExamID = exam_attach_info.ExamID "
				+ "WHERE ModalityTypeName = ?    "
				+ "AND PreExamExamDate = ?    "
				+ "AND PatientInfo.PatientIntraID = (SELECT PatientIntraID FROM OrderInfo WHERE OrderID = ? ) "
				+ "ORDER BY ExamSatus";
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, modalityTypeName);
			ps.setString(2, studyDay);
			// A missing or non-numeric OrderID throws NumberFormatException, which escapes the
			// SQLException handler.
			ps.setInt(3, Integer.parseInt(orderID));
			rs = ps.executeQuery();
			while (rs.next()) {
				int examStatus = rs.getInt("ExamSatus");
				int ownerId = rs.getInt("OwnerID");
				int level2OwnerId = rs.getInt("level2_owner_id");
				// status 5 exams count for their owner, all others for the level-2 owner
				int examOwnerId = 5 != examStatus ? level2OwnerId : ownerId;
				// getInt yields 0 for NULL, so a non-status-5 exam with no exam_attach_info row
				// contributes nothing, and neither does an unset owner.
				if (examOwnerId > 0) {
					ownerIds.add(examOwnerId);
				}
			}
		} catch (SQLException e) {
			LOGGER.error("sql is : " + sql + ";\r\n studyDay = " + studyDay + "; "
					+ "modalityTypeName = " + modalityTypeName + "; "
					+ "orderID = " + orderID);
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
		return ownerIds;
	}

	/**
	 * Same lookup as the report-based query of the order-id rule: unlocked status-5 exams on this
	 * report with a positive owner id.
	 */
	private List<Integer> getOwnerIdInSameOrderSubmitted(final ReportOrder reportOrder) {
		final List<Integer> ownerIds = new ArrayList<>();
		PreparedStatement st = null;
		ResultSet rs = null;
		Connection conn = null;
		String reportId = reportOrder.getValueByKey("ReportID");
		final String sql = "SELECT DISTINCT OwnerID   " + "FROM ExamInfo  "
				+ "WHERE ExamInfo.ReportID = ?    AND ExamSatus = ?    AND OwnerID > 0    "
				+ "AND (ExamInfo.Locked <= 0 OR ExamInfo.Locked IS NULL)";

		try {
			conn = ConnectionPool.getConnection();
			st = conn.prepareStatement(sql);
			// A null or non-numeric ReportID throws NumberFormatException here, before any query
			// runs.
			st.setInt(1, Integer.valueOf(reportId));
			// The status is bound as the string "5", while the report id is bound as an int.
			st.setString(2, String.valueOf(5));
			rs = st.executeQuery();
			while (rs.next()) {
				ownerIds.add(rs.getInt("OwnerID"));
			}
		} catch (final SQLException e) {
			LOGGER.error("sql is : " + sql);
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(conn, st, rs);
		}
		return ownerIds;
	}

	/**
	 * Used only for exam status "3": owners of examined exams of the same patient, modality type
	 * and exam date.
	 */
	private List<Integer> getOwnerIdInSamePatientExamed(final ReportOrder reportOrder) {
		final List<Integer> ownerIds = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String studyDay = reportOrder.getValueByKey("PreExamExamDate");
		String modalityTypeName = reportOrder.getValueByKey("ModalityTypeName");
		String orderID = reportOrder.getValueByKey("OrderID");
		// Unlike the distribution query, this one applies the lock and positive-owner conditions
		// in SQL and never reads level-2 owners.
		final String sql = "SELECT DISTINCT OwnerID   " + "FROM ExamInfo        "
				+ "INNER JOIN ModalityInfo ON ExamInfo.ModalityID = ModalityInfo.ModalityID       "
				+ "INNER JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID       "
				+ "INNER JOIN OrderInfo ON OrderInfo.OrderID = ExamInfo.OrderID        "
				+ "INNER JOIN PatientInfo ON PatientInfo.PatientIntraID = OrderInfo.PatientIntraID  "
				+ "WHERE ExamSatus='3'   "
				+ "AND OwnerID > 0    AND (ExamInfo.Locked <=0 OR ExamInfo.Locked IS NULL)    "
				+ "AND ModalityTypeName = ?    "
				+ "AND PreExamExamDate = ?    "
				+ "AND PatientInfo.PatientIntraID = (SELECT PatientIntraID FROM OrderInfo WHERE OrderID = ? )";
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, modalityTypeName);
			ps.setString(2, studyDay);
			ps.setInt(3, Integer.parseInt(orderID));
			rs = ps.executeQuery();
			while (rs.next()) {
				ownerIds.add(rs.getInt("OwnerID"));
			}
		} catch (SQLException e) {
			LOGGER.error("sql is : " + sql + ";\r\n studyDay = " + studyDay + "; "
					+ "modalityTypeName = " + modalityTypeName + "; "
					+ "orderID = " + orderID);
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
		return ownerIds;
	}
}
