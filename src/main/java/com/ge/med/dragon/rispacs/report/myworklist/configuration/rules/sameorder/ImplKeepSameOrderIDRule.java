/*
 * Narrows the candidate doctors for a report order to those who already own exams of the same
 * order. process reads the order's keys, picks one of three owner queries by exam status and the
 * reporter/approver distribution setting, then drops every doctor whose person id is not returned.
 * Each query opens and closes its own pooled connection, and a SQL failure is logged and yields
 * the ids read so far, possibly none.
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

public class ImplKeepSameOrderIDRule extends AbstractFilterRule {

	private static final Logger LOGGER = Logger.getLogger(ImplKeepSameOrderIDRule.class);

	@Override
	public void process(final ReportOrder reportOrder, final List<Doctor> doctors) {
		String orderId = reportOrder.getValueByKey("OrderID");
		String modalityId = reportOrder.getValueByKey("ModalityID");
		String examStatus = reportOrder.getValueByKey("ExamStatus");
		String reportId = reportOrder.getValueByKey("ReportID");

		// Exam status "3" takes owners of examined, unlocked exams with this order and modality,
		// and any other status goes through the submitted lookup. ExamStatus must be non-null, or
		// equals throws.
		final List<Integer> personIdBelongSameOrder = (examStatus.equals(String.valueOf(3))
				? getOwnerIdInSameOrderExamed(orderId, modalityId)
				: getOwnerIdInSameOrderSubmitted(reportId, orderId, modalityId));
		// No owners, which is also what a failed query returns, means no doctor qualifies, so the
		// list is emptied rather than left unfiltered.
		if (personIdBelongSameOrder.isEmpty()) {
			doctors.clear();
			return;
		}

		// Removing through the iterator filters the caller's list in place without
		// ConcurrentModificationException, and repeated owner ids do not affect contains.
		final Iterator<Doctor> iterator = doctors.iterator();
		while (iterator.hasNext()) {
			final Doctor doc = iterator.next();
			if (!personIdBelongSameOrder.contains(doc.getPersonId())) {
				iterator.remove();
			}
		}
	}

	/**
	 * With distribution on, owners come from order and modality, including level-2 owners;
	 * otherwise they come from unlocked status-5 exams of the same report.
	 */
	private List<Integer> getOwnerIdInSameOrderSubmitted(final String reportId, final String orderId,
			final String modalityId) {
		if (MyWlConfig.isDistributeReporterAndApprover()) {
			return getSameOrderOwnersByOrderModalityId(orderId, modalityId);
		}
		return getSameOrderOwnersByReportId(reportId);
	}

	private List<Integer> getSameOrderOwnersByOrderModalityId(final String orderId, final String modalityId) {
		final List<Integer> ownerIds = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// DISTINCT applies to the status, owner and level-2 triple, so one owner id can be added
		// twice; the left join leaves level2_owner_id NULL for exams without attach info.
		final String sql = "SELECT DISTINCT ExamSatus, OwnerID, level2_owner_id   " + "FROM ExamInfo LEFT JOIN exam_attach_info ON ExamInfo.ExamID = exam_attach_info.ExamID  "
				+ "WHERE ModalityID=?    " + "AND OrderID=? " + "ORDER BY ExamSatus";
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			// A null or non-numeric id throws NumberFormatException, which the SQLException
			// handler does not catch.
			ps.setInt(1, Integer.valueOf(modalityId));
			ps.setInt(2, Integer.valueOf(orderId));
			rs = ps.executeQuery();
			while (rs.next()) {
				int examStatus = rs.getInt("ExamSatus");
				int ownerId = rs.getInt("OwnerID");
				int level2OwnerId = rs.getInt("level2_owner_id");
				// status 5 exams count for their owner, all others for the level-2 owner
				int examOwnerId = 5 != examStatus ? level2OwnerId : ownerId;
				// getInt reads SQL NULL as 0, so a status-4 row without attach info gives 0 and is
				// skipped, like an unset owner.
				if (examOwnerId > 0) {
					ownerIds.add(examOwnerId);
				}
			}
		} catch (SQLException e) {
			LOGGER.error("sql is : " + sql);
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
		return ownerIds;
	}

	private List<Integer> getSameOrderOwnersByReportId(final String reportId) {
		final List<Integer> ownerIds = new ArrayList<>();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		// Only owners of status-5 exams on this report that are not locked (Locked NULL or at most
		// 0) are returned.
		final String sql = "SELECT DISTINCT OwnerID   " + "FROM ExamInfo  "
				+ "WHERE ExamInfo.ReportID = ?    AND ExamSatus = ?    AND OwnerID > 0    "
				+ "AND (ExamInfo.Locked <= 0 OR ExamInfo.Locked IS NULL)";
		try {
			conn = ConnectionPool.getConnection();
			st = conn.prepareStatement(sql);
			st.setInt(1, Integer.valueOf(reportId));
			st.setString(2, String.valueOf(5));
			rs = st.executeQuery();
			while (rs.next()) {
				ownerIds.add(rs.getInt("OwnerID"));
			}
		} catch (SQLException e) {
			LOGGER.error("sql is : " + sql);
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(conn, st, rs);
		}
		return ownerIds;
	}

	private List<Integer> getOwnerIdInSameOrderExamed(final String orderId, final String modalityId) {
		final List<Integer> ownerIds = new ArrayList<>();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		// Status 3 is written into the SQL, while the modality and order ids are bound as strings,
		// so their conversion is left to the database.
		final String sql = "SELECT DISTINCT OwnerID   " + "FROM ExamInfo  " + "WHERE ExamSatus=3"
				+ "    AND OwnerID > 0    "
				+ "AND (ExamInfo.Locked <= 0 OR ExamInfo.Locked IS NULL)    " + "AND ModalityID=?"
				+ "   AND OrderID=?";
		try {
			conn = ConnectionPool.getConnection();
			st = conn.prepareStatement(sql);
			st.setString(1, modalityId);
			st.setString(2, orderId);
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

}
