/*
 * Serves the my-worklist web service: a capped, newest-first list of recent forward targets per
 * person, subscription status, moving report and post-processing exams between owners, and thin
 * wrappers over the duty, schedule, report-set, filter and distribution DAOs. Each public batch
 * method walks the requested exam ids, skips ids already handled, and calls a private per-exam
 * step. That step fetches the exams sharing the exam's order, picks the group to move and may veto
 * it. It then writes ownership, history, a RISUnSynchroMess and an audit event. Each step uses its
 * own pooled connection, so exams moved before a failure stay moved.
 */
package com.ge.med.dragon.rispacs.report.myworklist;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.user.UserMgmtProcess;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.report.myworklist.dao.DistributeHistoryDAO;
import com.ge.med.dragon.rispacs.report.myworklist.dao.DistributeTM;
import com.ge.med.dragon.rispacs.report.myworklist.dao.DocDistributeFactorDAO;
import com.ge.med.dragon.rispacs.report.myworklist.dao.DocDistributeParameterDAO;
import com.ge.med.dragon.rispacs.report.myworklist.dao.DoctorDutyRelationDAO;
import com.ge.med.dragon.rispacs.report.myworklist.dao.DutyDAO;
import com.ge.med.dragon.rispacs.report.myworklist.dao.ReportOrderFieldDAO;
import com.ge.med.dragon.rispacs.report.myworklist.dao.ReportSetDAO;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportDistributeInfo;
import com.ge.med.dragon.rispacs.report.myworklist.filter.ReporterFilterDAO;
import com.ge.med.dragon.rispacs.report.myworklist.message.MessageConstants;
import com.ge.med.dragon.rispacs.report.myworklist.order.OrderExamFetcherFactory;
import com.ge.med.dragon.rispacs.staff.StaffRoleRelation;
import com.ge.med.dragon.rispacs.staff.StaffRoleRelationTM;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.message.Messages;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Published as a JAX-WS endpoint whose contract is IMyWlMgmtOperations. SQL failures in the public
 * methods are turned into ServException, carrying either a localized message or the original
 * exception text.
 */
@WebService(name = "IMyWlMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.report.myworklist.IMyWlMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpMyWlMgmt implements IMyWlMgmtOperations {

	/**
	 * Shared by the plain insert and the replace-oldest path. The three placeholders are the
	 * source person, the target person and the forward time that drives the newest-first ordering.
	 */
	private static final String INSERT_SQL = "INSERT INTO report_forward(from_person_id,target_person_id,report_forward_time) VALUES (?,?,?);";

	/**
	 * Deletes only the single oldest forward row of one source person, using the MySQL-style
	 * DELETE with ORDER BY and LIMIT. It runs when the list is full, so the insert that follows
	 * leaves the row count unchanged.
	 */
	private static final String DELETE_SQL = "DELETE FROM report_forward WHERE from_person_id=? ORDER BY report_forward_time LIMIT 1;";
	
	/**
	 * Resolved once at class load and reported only when redistribute fails.
	 */
	private static final String REDISTRIBUTE_FAILED = Messages.getString("ImpMyWlMgmt.RedistributeFailed");
	
	/**
	 * Localized text used for most converted SQL failures; the client sees this text rather than
	 * the SQL error.
	 */
	private static final String SERVER_ERROR = Messages.getString("ServerError");
	
	/**
	 * Read once when the class loads; null when the property is absent, in which case the default
	 * cap below stays in force.
	 */
	private static final String forwardsString = ConfigUtil.getGlobalPropertyValue("MyWorklistMaxForwardNumber");

	private static final Logger LOGGER = Logger
			.getLogger(ImpMyWlMgmt.class);

	/**
	 * Cap on remembered forward targets per person. It is static, so every instance shares it, and
	 * setMaxForwardNumber overwrites it from forwardsString on each updateLatestForwardTarget
	 * call.
	 */
	private static int maxForwardNumber = 15;
	
	/**
	 * One DAO per service instance, used by the duty-item operations.
	 */
	private DutyDAO dutyDAO = new DutyDAO();
	
	/**
	 * Only saveSubscribeDutys uses this instance; the other DoctorDutyRelationDAO calls in this
	 * class are static.
	 */
	private DoctorDutyRelationDAO doctorDutyRelationDAO = new DoctorDutyRelationDAO();

	/**
	 * Reads repsub_status for the person from mywk_subscribe; only the first row is used if
	 * several match.
	 */
	public String getSubscribeStatus(int personID) throws ServException {
		String selectSQL = " SELECT repsub_status   FROM mywk_subscribe  WHERE person_id=? ";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(selectSQL);
			stmt.setInt(1, personID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString("repsub_status");
			}
			// No row means the person has never saved a subscription. The answer is then "1", the
			// same value pauseSubscribe writes, so person 42 with no row reads as "1".
			return String.valueOf(1);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(),e);
			throw new ServException(SERVER_ERROR);
		} finally {
			// Closed in reverse order of opening; these helpers are also called when an earlier
			// step failed and left a reference null.
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * Looks up the person's job roles on a short-lived connection. It returns null, not an empty
	 * list, when the person has no roles, and getLatestForwardTargets tests for that null.
	 */
	private List<String> getCurrentRoleNames(int currentPersonID) throws ServException {
		List<String> roleNames = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			StaffRoleRelation[] staffRoleRelations = StaffRoleRelationTM.getInstance().getPersonRole(conn, currentPersonID);
			if (staffRoleRelations != null && staffRoleRelations.length > 0) {
				roleNames = new ArrayList<String>();
				for (StaffRoleRelation staffRoleRelation : staffRoleRelations) {
					roleNames.add(staffRoleRelation.roleName);
				}
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return roleNames;
	}

	/**
	 * Returns recent forward targets restricted to people who hold at least one of the caller's
	 * own roles. A caller with no roles gets an empty array, and the forward query never runs.
	 */
	public PersonInfoItem[] getLatestForwardTargets(int personID)
			throws ServException {					
		List<String> roleList = this.getCurrentRoleNames(personID);
		if (roleList != null) {
			return this.getLatestForwardTargetsByRoles(personID, roleList.toArray(new String[roleList.size()]));
		} else {
			return new PersonInfoItem[0];
		}
	}
	
	/**
	 * Builds the query text at run time. An inner select joins PersonInfo with the source person's
	 * report_forward rows, and the outer join to StaffRoleRelation and JobRole keeps targets
	 * holding one of roleNames. With roleNames {"A","B"} the tail reads "IN (?,? )": parameter 1
	 * is personID, and parameters 2 and 3 are the roles. A null or empty array adds no role
	 * filter, so every target with any role row comes back.
	 */
	public PersonInfoItem[] getLatestForwardTargetsByRoles(int personID,
			String[] roleNames) throws ServException {
		List<PersonInfoItem> personInfos = new ArrayList<PersonInfoItem>();
		StringBuilder builder = new StringBuilder();
		builder.append(" SELECT DISTINCT a.PersonID, a.ChineseName,a.NameAbstraction, a.report_forward_time");
		builder.append(" FROM ( SELECT p.PersonID, p.ChineseName, p.NameAbstraction, r.report_forward_time");
		builder.append(" FROM PersonInfo p JOIN report_forward r ON r.target_person_id=p.PersonID WHERE r.from_person_id=?) a  ");
		builder.append(" JOIN StaffRoleRelation JOIN JobRole ON StaffRoleRelation.JobRoleID=JobRole.JobRoleID  ");
		builder.append(" WHERE a.PersonID = StaffRoleRelation.PersonID ");
		if (roleNames != null && roleNames.length > 0) {
			builder.append(" AND JobRole.JobRoleName in (");
			for (int i = 0; i < roleNames.length; i++) {
				builder.append("?,");
			}
			// Drops the trailing comma left by the loop, turning "?,?," into "?,?".
			builder.deleteCharAt(builder.length() - 1);
			builder.append(" )");
		}
		// The client receives this newest-first order; updateLatestForwardTarget uses only the
		// size and membership of the result.
		builder.append(" ORDER BY a.report_forward_time DESC ");
		String sqlQuery = builder.toString();
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setInt(1, personID);
			// An empty array binds nothing here, which matches the query built without an IN
			// clause.
			if (roleNames != null) {
				// role names follow the person id placeholder
				for (int i = 0; i < roleNames.length; i++) {
					stmt.setString(i + 2, roleNames[i]);
				}
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int personId = rs.getInt("PersonID");
				// Appending "" turns a SQL NULL name into the text "null" instead of a null
				// reference.
				String personName = rs.getString("ChineseName") + "";
				String nameAbbr = rs.getString("NameAbstraction") + "";
				personInfos.add(new PersonInfoItem(personId, personName,
						nameAbbr));
			}
			return personInfos.toArray(new PersonInfoItem[personInfos.size()]);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Keeps one row per remembered target. A target already listed gets a fresh timestamp, a new
	 * target is inserted while the list is under the cap, and otherwise the oldest row is deleted
	 * before the insert. With a cap of 15 and 15 listed targets, forwarding to a new person
	 * deletes one row and inserts one, leaving 15. The count comes from getLatestForwardTargets,
	 * so only targets sharing a role with the caller are counted.
	 */
	public void updateLatestForwardTarget(int personID, int targetPersonID)
			throws ServException {
		Connection conn = null;
		try {
			// Read before the write connection is opened; this query runs on its own connection,
			// outside the transaction below.
			PersonInfoItem[] personInfos = getLatestForwardTargets(personID);
			conn = ConnectionPool.getConnection();
			// The one or two statements of whichever branch runs will commit or roll back
			// together.
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// Copies the configured cap into the static field before it is compared below.
			setMaxForwardNumber();
			if (containTargetUser(personInfos, targetPersonID)) {
				updateForwardTarget(conn, personID, targetPersonID);
			} else if (personInfos.length < maxForwardNumber) {
				insertForwardTarget(conn, personID, targetPersonID);
			}else{
				delAndInsertForward(conn, personID, targetPersonID);
			}
			conn.commit();
		} catch (SQLException e) {
			// A delete that ran without its matching insert is undone, so a failed replace leaves
			// the list as it was.
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			// Auto-commit is restored before the connection goes back to the pool, on failure as
			// well as on success.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Applies the configured cap only when the property exists. A non-numeric value makes
	 * Integer.parseInt throw NumberFormatException, which the SQLException handler in
	 * updateLatestForwardTarget does not catch.
	 */
	private void setMaxForwardNumber() {
		if (forwardsString != null) {
			maxForwardNumber = Integer.parseInt(forwardsString);
		}
	}

	/**
	 * Runs on the caller's connection and transaction, so deleting the oldest row and inserting
	 * the new one commit together. Both statements are closed whichever one fails.
	 */
	private void delAndInsertForward(Connection conn, int personID, int targetPersonID)
			throws SQLException {
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		try {
			ps1 = conn.prepareStatement(DELETE_SQL);
			ps1.setInt(1, personID);
			ps1.executeUpdate();
			ps2 = conn.prepareStatement(INSERT_SQL);
			ps2.setInt(1, personID);
			ps2.setInt(2, targetPersonID);
			ps2.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			ps2.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps1);
			DatabaseUtil.safeCloseStatement(ps2);
		}
	}

	/**
	 * Logs the SQL text and rethrows so the caller can roll back. The stored time is the server's
	 * current clock.
	 */
	private void insertForwardTarget(Connection conn, int personID,
			int targetPersonID) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(INSERT_SQL);
			stmt.setInt(1, personID);
			stmt.setInt(2, targetPersonID);
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		} catch (SQLException sex) {
			LOGGER
					.error("Error happened when execute sql : " + INSERT_SQL);
			throw sex;
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Linear scan by person id over the targets already read; an empty array yields false.
	 */
	private boolean containTargetUser(PersonInfoItem[] userInfos,
			int targetUserID) {
		for (PersonInfoItem userInfo : userInfos) {
			if (userInfo.personID == targetUserID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Refreshing the timestamp moves the target to the top of the newest-first list without adding
	 * a row. Every row for that source and target pair is updated.
	 */
	private void updateForwardTarget(Connection conn, int personID,
			int targetPersonID) throws SQLException {
		String updateSQL = "UPDATE report_forward SET report_forward_time=?  WHERE from_person_id=? AND target_person_id=?";
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(updateSQL);
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setInt(2, personID);
			stmt.setInt(3, targetPersonID);
			stmt.executeUpdate();
		} catch (SQLException sex) {
			LOGGER.error("Error happened when execute sql : " + updateSQL);
			throw sex;
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}
	
	/**
	 * Delegates to the static DoctorDutyRelationDAO query and returns its SubInfo array as is; the
	 * connection is closed afterwards either way.
	 */
	public SubInfo[] getSubscribeInfosByPersonID(int personID) throws ServException {
        LOGGER.debug("GetSubscribeInfo personID:" + personID);
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            return DoctorDutyRelationDAO.getSubscribeInfoByPersonID(conn, personID);
        } catch(SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
	
	/**
	 * Same shape as above, but reads SubscribeInfo rows through DistributeTM.
	 */
	public SubscribeInfo[] getSubscribeInfos(int personID) throws ServException {
		LOGGER.debug("GetSubscribeInfo personID:" + personID);
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			return DistributeTM.getSubscribeInfos(conn, personID);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * Writes status "1" for the person. Any exception, not just SQLException, becomes
	 * SERVER_ERROR.
	 */
	public void pauseSubscribe(int personID) throws ServException {
		LOGGER.debug("Pause Subscribe. personID = " + personID);
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			DoctorDutyRelationDAO.setSubscribeInfoStatus(conn, personID, "1");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * Writes status "0". Only SQLException is converted here; other exceptions propagate
	 * unchanged.
	 */
	public void continueSubscribe(int personID) throws ServException {
		LOGGER.debug("Continue Subscribe. personID = " + personID);
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			DoctorDutyRelationDAO.setSubscribeInfoStatus(conn, personID, "0");
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

    /**
     * Ids of zero or below return an empty array without touching the database. Otherwise
     * DistributeTM obtains its own connection for the lookup.
     */
    public DistributeExamInfo[] getUnProcessedExamInfos(int personID) throws ServException {
        if (personID <= 0) {
            return new DistributeExamInfo[0];
        }

        try {
            return DistributeTM.getDistributeExamInfosByOwner(personID);
        } catch (SQLException ex) {
            LOGGER.error(ex.getMessage(),ex);
            throw new ServException(SERVER_ERROR);
        }
    }

	/**
	 * Returns the number of exams moved, counting every member of each moved group. With ids "10"
	 * and "11" on one order and one owner, the first call moves both, "11" is then skipped, and
	 * the result is 2. A SQLException stops the loop, and exams moved before it keep their new
	 * owner.
	 */
	public int forwardReport(int operatorID, int newOwnerID,
			String[] examIDs, AuditCommon auditCom) throws ServException {
		LOGGER.debug("Forward report to newOwnerID:" + newOwnerID
				+ "; operatorID: " + operatorID);
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		// An id already in either list was handled as part of an earlier id's group, so it is
		// skipped. A non-numeric id throws NumberFormatException out of the method.
		for (String examID : examIDs) {
			try {
				if (!inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams)) {
					forwardReport(examID, operatorID, newOwnerID, dealedExams, undealedExams, distributeSameOrderType, examIDs, auditCom);
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
		}
		return dealedExams.size();
	}

	/**
	 * Moves the requested exam together with the other requested exams of its order. Status "3"
	 * groups them by the exam's owner, and "7" or "5" groups them by report id. Any other status
	 * leaves the group empty, so nothing is written and true is returned. One locked member vetoes
	 * the whole group. An exam missing from the filtered list returns false with no audit event.
	 */
	private boolean forwardReport(String examID, int operatorID, int newOwnerID, List<DistributeExamInfo> dealedExams, List<DistributeExamInfo> undealedExams, 
			int distributeSameOrderType, String[] examIDs, AuditCommon auditCom) throws SQLException {
		LOGGER.debug("forward report. examID : " + examID + "; operatorID = "
				+ operatorID);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> forwardExams = new ArrayList<DistributeExamInfo>();
		boolean forward = true;
		try {
			// Which exams count as the same order depends on the configured
			// distributeSameOrderType.
			List<DistributeExamInfo> originalExams = OrderExamFetcherFactory.generateOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn, examID);
			// Narrowing to the requested ids means exams of the same order that were not selected
			// are never moved along.
			List<DistributeExamInfo> exams = filterExamInfo(originalExams,
					examIDs);
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer
					.parseInt(examID), exams);
			if (examInfo == null) {
				return false;
			}
			// The owner is taken from the requested exam, so only requested siblings with that
			// same owner form the group.
			if ("3".equals(examInfo.examStatus)) {
				forwardExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
				for (DistributeExamInfo myExam : forwardExams) {
					if (myExam.locked > 0) {
						LOGGER.debug("Report is locked, ExamInfo is:" + myExam);
						forward = false;
						break;
					}
				}
			} else if ("7".equals(examInfo.examStatus) || "5".equals(examInfo.examStatus)) {
				// For these statuses the group is every requested sibling sharing the exam's
				// report id, whatever their owners.
				forwardExams = getExamInfoByReportID(examInfo.reportID,exams);
				for (DistributeExamInfo myExam : forwardExams) {
					if (myExam.locked > 0) {
						LOGGER.debug("Report is locked, ExamInfo is:" + myExam);
						forward = false;
						break;
					}
				}
			}
			
			if (forward) {
				// One date string is shared by every history row of this group.
				String forwardDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : forwardExams) {
					// Each exam gets, in order: an owner change, clearing of the send-back doctor,
					// a level-owner update at its current status, a "Forward" history row, a
					// RISUnSynchroMess and a success audit with code 84.
					DistributeTM.changeOwnerByManualDistribute(conn, operatorID, newOwnerID, myExam.examID);
					DistributeTM.removeSendBackDoctor(Integer.valueOf(myExam.examID), conn);
					DistributeTM.setExamLevelOwner(Integer.valueOf(myExam.examID), myExam.getExamStatus(), newOwnerID, conn);
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(newOwnerID + "", forwardDate, 0, operatorID + "", "Forward");
					DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
					AuditUtil.auditOperationEventByExamID(
							userName,
							84,
							myExam.examID, auditCom, null, true, null);
				}
				// The whole group is recorded so the caller's loop skips its other ids.
				dealedExams.addAll(forwardExams);
			} else {
				// A veto is audited once, against the requested exam only, with the success flag
				// false.
				String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
				AuditUtil.auditOperationEventByExamID(
						userName,
						84,
						examID, auditCom, null, false, null);
				// Vetoed members go into the undealt list, so the caller skips them instead of
				// retrying them.
				undealedExams.addAll(forwardExams);
			}
		} finally {
			// The connection is closed without an explicit commit or rollback, so the writes above
			// take effect under the connection's own commit mode.
			DatabaseUtil.safeCloseConnection(conn);
		}
		return forward;
	}
	
	/**
	 * Same batch loop as forwardReport, calling the waiting variant for each id not yet handled.
	 */
	public int forwardWaitingReport(int operatorID, int newOwnerID,
			String[] examIDs, AuditCommon auditCom) throws ServException {
		LOGGER.debug("Forward waiting report to newOwnerID:" + newOwnerID
				+ "; operatorID: " + operatorID);
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs) {
			try {
				if (!inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams)) {
					forwardWaitingReport(examID, operatorID, newOwnerID, dealedExams, undealedExams, distributeSameOrderType, examIDs, auditCom);
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
		}
		return dealedExams.size();
	}

	/**
	 * In this waiting variant only status "3" or "7" qualifies. The group is the requested exams
	 * of the same order that share the requested exam's owner, and there is no lock check. Any
	 * other status leaves forward false, so the failure audit runs with an empty group.
	 */
	private boolean forwardWaitingReport(String examID, int operatorID, int newOwnerID, List<DistributeExamInfo> dealedExams, List<DistributeExamInfo> undealedExams, int distributeSameOrderType, String[] examIDs, AuditCommon auditCom) throws SQLException {
		LOGGER.debug("forward waiting report. examID : " + examID + "; operatorID = " + operatorID);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> forwardExams = new ArrayList<DistributeExamInfo>();
		boolean forward = false;
		try {
			List<DistributeExamInfo> originalExams = OrderExamFetcherFactory.generateOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn, examID);
			List<DistributeExamInfo> exams = filterExamInfo(originalExams, examIDs);
			DistributeExamInfo examInfo = getExamInfoByExamID(
					Integer.parseInt(examID), exams);
			if (examInfo == null) {
				return false;
			}
			// The owner group always contains the requested exam itself, since that exam matches
			// its own owner id.
			if (String.valueOf(3).equals(examInfo.examStatus) || String.valueOf(7).equals(examInfo.examStatus)) {
				forwardExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
				forward = !forwardExams.isEmpty();
			}

			if (forward) {
				String forwardDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : forwardExams) {
					// The in-memory status is set to "5" first, so setExamLevelOwner writes that
					// status, and the same objects then land in dealedExams. Unlike forwardReport,
					// this path makes no owner-change or send-back cleanup calls.
					myExam.setExamStatus(String.valueOf(5));
					DistributeTM.setExamLevelOwner(Integer.valueOf(myExam.examID), myExam.getExamStatus(),
							newOwnerID, conn);
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(newOwnerID + "", forwardDate, 0, operatorID + "", "Forward");
					DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
					AuditUtil.auditOperationEventByExamID(userName, 84, myExam.examID, auditCom, null, true, null);
				}
				dealedExams.addAll(forwardExams);
			} else {
				String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
				AuditUtil.auditOperationEventByExamID(userName, 84, examID, auditCom, null, false, null);
				undealedExams.addAll(forwardExams);
			}
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return forward;
	}

	/**
	 * Keeps the fetched exams whose id string equals one of the requested ids, in fetch order.
	 * Matching is exact string equality, so ids that differ only in leading zeros do not match.
	 */
	private List<DistributeExamInfo> filterExamInfo(List<DistributeExamInfo> originalExams, String[] examIDs) {
		List<DistributeExamInfo> exams = new ArrayList<DistributeExamInfo>();
		List<String> examIDList = Arrays.asList(examIDs);
		for (DistributeExamInfo exam : originalExams) {
			if (examIDList.contains(exam.examID)) {
				exams.add(exam);
			}
		}
		return exams;
	}

	/**
	 * Same loop as forwardReport; the per-exam step records the history type "ManualDistribute"
	 * instead of "Forward".
	 */
	public int distributeReport(int operatorID, int newOwnerID,
			String[] examIDs, AuditCommon auditCom) throws ServException {
		LOGGER.debug("distribute report newOwnerID:" + newOwnerID
				+ "; forwarder_ID:" + operatorID);
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs) {
			try {
				if (!inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams)) {
					distributeReport(examID, operatorID, newOwnerID,
							dealedExams, undealedExams, examIDs, distributeSameOrderType, auditCom);
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
		}
		return dealedExams.size();
	}

	/**
	 * Uses the same grouping, lock veto and writes as the private forwardReport and differs only
	 * in the history type. distributeReportToMultiPerson also calls it with a different owner for
	 * each exam.
	 */
	private boolean distributeReport(String examID, int operatorID,
			int newOwnerID, List<DistributeExamInfo> dealedExams,
			List<DistributeExamInfo> undealedExams, String[] examIDs,
			int distributeSameOrderType, AuditCommon auditCom) throws SQLException {
		LOGGER.debug("distribute report. examID : " + examID + "; operatorID = "
				+ operatorID);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> distributeExams = new ArrayList<DistributeExamInfo>();
		boolean distribute = true;
		try {
			List<DistributeExamInfo> originalExams = OrderExamFetcherFactory.generateOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn, examID);
			List<DistributeExamInfo> exams = filterExamInfo(originalExams, examIDs);
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer
					.parseInt(examID), exams);
			if (examInfo == null) {
				return false;
			}
			// A status outside "3", "7" and "5" leaves distribute true with an empty group, which
			// returns true without writing anything.
			if ("3".equals(examInfo.examStatus)) {
				distributeExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
				for (DistributeExamInfo myExam : distributeExams) {
					if (myExam.locked > 0) {
						LOGGER.debug("Report is locked, ExamInfo is:" + myExam);
						distribute = false;
						break;
					}
				}
			} else if ("7".equals(examInfo.examStatus) || "5".equals(examInfo.examStatus)) {
				distributeExams = getExamInfoByReportID(examInfo.reportID,exams);
				for (DistributeExamInfo myExam : distributeExams) {
					if (myExam.locked > 0) {
						LOGGER.debug("Report is locked, ExamInfo is:" + myExam);
						distribute = false;
						break;
					}
				}
			}

			if (distribute) {
				String distributeDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : distributeExams) {
					DistributeTM.changeOwnerByManualDistribute(conn,
							operatorID, newOwnerID, myExam.examID);
					DistributeTM.removeSendBackDoctor(Integer
							.valueOf(myExam.examID), conn);
					DistributeTM.setExamLevelOwner(Integer
							.valueOf(myExam.examID), myExam.getExamStatus(),
							newOwnerID, conn);
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(
							newOwnerID + "", distributeDate, 0, operatorID + "", 
							"ManualDistribute");
					DistributeHistoryDAO.saveDistributeHistory(myExam,
							repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
					AuditUtil.auditOperationEventByExamID(
							userName,
							84,
							myExam.examID, auditCom, null, true, null);
				}
				dealedExams.addAll(distributeExams);
			} else {
				String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
				AuditUtil.auditOperationEventByExamID(
						userName,
						84,
						examID, auditCom, null, false, null);
				undealedExams.addAll(distributeExams);
			}
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return distribute;
	}
	

	/**
	 * Batch loop for the waiting variant; every exam goes to the same newOwnerID.
	 */
	public int distributeWaitingReport(int operatorID, int newOwnerID,
			String[] examIDs, AuditCommon auditCom) throws ServException {
		LOGGER.debug("distribute report newOwnerID:" + newOwnerID
				+ "; forwarder_ID:" + operatorID);
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs) {
			try {
				if (!inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams)) {
					distributeWaitingReport(examID, operatorID, newOwnerID,
							dealedExams, undealedExams, examIDs, distributeSameOrderType, auditCom);
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
		}
		return dealedExams.size();
	}

	/**
	 * Batch loop. The count can include same-order exams that were not requested, because the
	 * per-exam step does not filter by examIDs.
	 */
	public int sendBackWaiting(String[] examIDs, int personID,
			AuditCommon auditCom) throws ServException {
		LOGGER.debug("Send back waiting report. examID : "
				+ ArrayUtils.toString(examIDs) + "; operatorID = " + personID);
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs) {
			try {
				if (!inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams)) {
					sendBackWaiting(examID, personID, dealedExams, undealedExams, distributeSameOrderType, auditCom);
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
		}
		return dealedExams.size();
	}

	/**
	 * Unlike the forward and distribute steps, the group is drawn from every exam of the order,
	 * not just the requested ones. Requesting only "10" also sends back sibling "11" when it has
	 * the same owner. Status "3" or "7" qualifies, with no lock check.
	 */
	private boolean sendBackWaiting(String examID, int personID, List<DistributeExamInfo> allSendBackExams,
			List<DistributeExamInfo> unSendBackExams, int distributeSameOrderType, AuditCommon auditCom) throws SQLException {
		LOGGER.debug("Send back waiting report. examID : " + examID
				+ "; operatorID = " + personID);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> sendBackExams = new ArrayList<DistributeExamInfo>();
		boolean sendBack = false;
		try {
			List<DistributeExamInfo> exams = OrderExamFetcherFactory.generateOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn, examID);
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), exams);
			if (examInfo == null) {
				return false;
			}
			if (String.valueOf(3).equals(examInfo.examStatus) || String.valueOf(7).equals(examInfo.examStatus)) { 
				sendBackExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
				sendBack = !sendBackExams.isEmpty();
			}

			if (sendBack) {
				String sendBackDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : sendBackExams) {
					// Status "5" is set in memory first, then the level owner is cleared to 0 with
					// that status.
					myExam.setExamStatus(String.valueOf(5));
					DistributeTM.setExamLevelOwner(Integer.valueOf(myExam.examID), myExam.getExamStatus(), 0, conn);
					// The history row names the operator as the person and "0" as the operator.
					// The audit overload used here takes no user name.
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(personID + "", sendBackDate, 0, "0", "Sendback");
					DistributeHistoryDAO.saveDistributeHistory(myExam,
							repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					AuditUtil.auditOperationEventByExamID(85, myExam.examID, auditCom, null, true, null);
				}
				allSendBackExams.addAll(sendBackExams);
			} else {
				AuditUtil.auditOperationEventByExamID(85, examID, auditCom, null, false, null);
				unSendBackExams.addAll(sendBackExams);
			}
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return sendBack;
	}

	/**
	 * Batch loop for send back. The count can include unrequested exams of the same order, as with
	 * sendBackWaiting.
	 */
	public int sendBack(String[] examIDs, int personID, AuditCommon auditCom)
			throws ServException {
		LOGGER.debug("Send back report. examID : "
				+ ArrayUtils.toString(examIDs) + "; operatorID = " + personID);
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs) {
			try {
				if (!inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams)) {
					sendBack(examID, personID, dealedExams, undealedExams, distributeSameOrderType, auditCom);
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
		}
		return dealedExams.size();
	}

	/**
	 * Compares by the decimal string of the id, so 12 matches "12"; a null list counts as empty.
	 */
	private boolean inExamList(int examID, List<DistributeExamInfo> exams) {
		for (int index = 0; exams != null && index < exams.size(); index++) {
			if (("" + examID).equals(exams.get(index).examID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the ids of all distributed exams, runs the redistribution in one transaction and
	 * returns its affected row count. Messages go out only after the commit, so a rollback sends
	 * none.
	 */
	public int redistribute(AuditCommon auditCom) throws ServException {
		LOGGER.debug("Redistribute all unprocessed reports.");

		Connection conn = null;
		int rows = 0;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			// The list is taken before the update, so it names the exams as they stood before
			// redistribution.
			List<String> exams = DistributeTM.getAllDistributedExam(conn);
			rows = DistributeTM.redistributeReports(conn);
			conn.commit();
			// A background thread sends one RISUnSynchroMess per exam so the caller does not wait
			// for them. The first send failure is logged and ends the loop, and nothing reports it
			// back to the caller.
			new Thread() {
				@Override
				public void run() {
					try {
						for (String sendExam : exams) {
							RISUnSynchroMess.send(sendExam);
						}
					} catch (Exception e) {
						LOGGER.error(e.getMessage(), e);
					}
				}
			}.start();
		} catch (Exception e) {
			// Any exception, not only SQLException, lands here; if it arises after the commit, the
			// rollback has nothing left to undo.
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(REDISTRIBUTE_FAILED);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return rows;
	}

	/**
	 * Status "3" qualifies only with a positive owner and groups by owner; "7" or "5" groups by
	 * report id. Both groups come from every exam of the order, not only the requested ones, and
	 * one locked member vetoes the group. Status "3" with owner 0 matches neither branch, so the
	 * group stays empty and true is returned with nothing written.
	 */
	private boolean sendBack(String examID, int personID,
			List<DistributeExamInfo> allSendBackExams,
			List<DistributeExamInfo> unSendBackExams, int distributeSameOrderType, AuditCommon auditCom) throws SQLException {
		LOGGER.debug("Send back report. examID : " + examID + "; operatorID = " + personID);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> sendBackExams = new ArrayList<DistributeExamInfo>();
		boolean sendBack = true;
		try {
			List<DistributeExamInfo> exams = OrderExamFetcherFactory.generateOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn, examID);
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), exams);
			if (examInfo == null) {
				return false;
			}
			if ("3".equals(examInfo.examStatus) && examInfo.ownerID > 0) { 
				sendBackExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
				for (DistributeExamInfo myExam : sendBackExams) {
					if (myExam.locked > 0) {
						LOGGER.debug("Report was locked, ExamInfo is:" + myExam);
						sendBack = false;
						break;
					}
				}
			} else if ("7".equals(examInfo.examStatus) || "5".equals(examInfo.examStatus)) {
				sendBackExams = getExamInfoByReportID(examInfo.reportID,exams);
				for (DistributeExamInfo myExam : sendBackExams) {
					if (myExam.locked > 0) {
						LOGGER.debug("Report was locked, ExamInfo is:" + myExam);
						sendBack = false;
						break;
					}
				}
			}

			if (sendBack) {
				String sendBackDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : sendBackExams) {
					// Each exam gets, in order: sendbackByExam with the operator, the level owner
					// cleared to 0 at its current status, a "Sendback" history row, a
					// RISUnSynchroMess and audit code 85.
					DistributeTM.sendbackByExam(conn, Integer.parseInt(myExam.examID), personID);
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(
							personID + "", sendBackDate, 0, "0", "Sendback");
					DistributeTM
							.setExamLevelOwner(Integer.valueOf(myExam.examID),
									myExam.getExamStatus(), 0, conn);
					DistributeHistoryDAO.saveDistributeHistory(myExam,
							repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					AuditUtil.auditOperationEventByExamID(
							85, myExam.examID, auditCom, null, true, null);
				}
				allSendBackExams.addAll(sendBackExams);
			} else {
				AuditUtil.auditOperationEventByExamID(
						85, examID, auditCom, null, false, null);
				unSendBackExams.addAll(sendBackExams);
			}
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return sendBack;
	}

	/**
	 * Returns the first exam whose id string equals the number's decimal form. It returns null
	 * when the exam was not fetched or was filtered out, and the callers then do nothing.
	 */
	private DistributeExamInfo getExamInfoByExamID(int examID,
			List<DistributeExamInfo> exams) {
		for (DistributeExamInfo exam : exams) {
			if (exam.examID.equals(String.valueOf(examID))) {
				return exam;
			}
		}
		return null;
	}

	/**
	 * Builds a new list, in input order, of every exam with that owner id; an owner of 0 collects
	 * all exams whose owner is 0.
	 */
	private List<DistributeExamInfo> getExamInfoByOwnerID(int ownerID,
			List<DistributeExamInfo> exams) {
		List<DistributeExamInfo> reportExams = new ArrayList<DistributeExamInfo>();
		for (DistributeExamInfo exam : exams) {
			if (exam.ownerID == ownerID) {
				reportExams.add(exam);
			}
		}
		return reportExams;
	}

	/**
	 * Same as above, but matches on report id by calling String.equals on each exam's report id.
	 */
	private List<DistributeExamInfo> getExamInfoByReportID(String reportID,
			List<DistributeExamInfo> exams) {
		List<DistributeExamInfo> reportExams = new ArrayList<DistributeExamInfo>();
		for (DistributeExamInfo exam : exams) {
			if (exam.reportID.equals(reportID)) {
				reportExams.add(exam);
			}
		}
		return reportExams;
	}
	

	/**
	 * Sets the owner of exactly the listed exams on one shared connection, with no order grouping,
	 * lock check or history row. The first failure stops the loop, earlier exams keep their new
	 * owner, and any exception becomes SERVER_ERROR.
	 */
	public void setReportOwner(int operatorID, int newOwnerID,
			String[] examIDs, AuditCommon auditCom) throws ServException {
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			for (String examID : examIDs) {
				DistributeTM.changeOwner(conn, newOwnerID, examID);
				RISUnSynchroMess.send(examID);
				String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
				AuditUtil.auditOperationEventByExamID(
						userName,
						84,
						examID, auditCom, null, true, null);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Deletes by repSetId. Here and in the other report-set methods, any exception reaches the
	 * client with its own message.
	 */
	public void deleteReportSetItem(ReportSetItem item) throws ServException {
		try {
			ReportSetDAO.getInstance().delete(item.repSetId);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(ex.getMessage());
		}
	}

	public ReportSetItem[] getAllReportSetItems() throws ServException {
		try {
			List<ReportSetItem> reportSetItems = ReportSetDAO.getInstance().get();
			return reportSetItems.toArray(new ReportSetItem[reportSetItems.size()]);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(ex.getMessage());
		}
	}

	/**
	 * Returns whether some duty uses the report set, as ReportSetDAO decides.
	 */
	public boolean isActiveReportSetItem(ReportSetItem item)
			throws ServException {
		try {
			return ReportSetDAO.getInstance().isUsedByDuty(item.repSetId);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(ex.getMessage());
		}
	}

	public void saveReportSetItem(ReportSetItem item) throws ServException {
		try {
			ReportSetDAO.getInstance().save(item);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(ex.getMessage());
		}
	}

	/**
	 * The delete uses only item.dutyId; the connection is closed whatever the outcome.
	 */
	public void deleteMyWorklistDutyItem(MyWorklistDutyItem item)
			throws ServException {
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			dutyDAO.deleteMyWorklistDutyItem(item.dutyId, conn);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(ex.getMessage());
		}finally{
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	public MyWorklistDutyItem[] getAllSubscribeMyWorklistDutyItems()
			throws ServException {
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			List<MyWorklistDutyItem> allSubscribeMyWorklistDutyItems = dutyDAO.getAllSubscribeMyWorklistDutyItems(conn);
			return allSubscribeMyWorklistDutyItems.toArray(new MyWorklistDutyItem[allSubscribeMyWorklistDutyItems.size()]);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(ex.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * Returns the DAO's result unchanged. The DAO receives the person, the duty and document-type
	 * pairs and the status, on a connection closed here.
	 */
	public boolean saveSubscribeDutys(int personID,DutyDocTypeInfo[] dutyDocTypeInfoArray,
			int status) throws ServException{
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			return doctorDutyRelationDAO.saveSubscribeInfo(personID,dutyDocTypeInfoArray,status,conn);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(ex.getMessage());
		}finally{
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * The DAO manages its own connection here; SQL failures reach the client as DB_QUERY_ERROR.
	 */
	public MyWorklistDutyItem[] getAllMyWorklistDutyItems()
			throws ServException {
		try {
			List<MyWorklistDutyItem> dutyList = dutyDAO.getAllMyWorklistDutyItems();
			return dutyList.toArray(new MyWorklistDutyItem[dutyList.size()]);
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(MessageConstants.DB_QUERY_ERROR);
		}
	}

	/**
	 * The date strings are passed through unchanged; their format is whatever the DAO expects.
	 */
	public DeptScheduleOnDutyItem[] getDeptScheduleOnDutyItems(String beginDate,
			String endDate) throws ServException {
		try {
			List<DeptScheduleOnDutyItem> scheduleInfo = DoctorDutyRelationDAO.getScheduleInfo(beginDate, endDate);
			return scheduleInfo.toArray(new DeptScheduleOnDutyItem[scheduleInfo.size()]);
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(MessageConstants.DB_QUERY_ERROR);
		}

	}

	public boolean isActiveMyWorklistDutyItem(MyWorklistDutyItem item)
			throws ServException {
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			return dutyDAO.isDutyActive(item.dutyId, conn);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(ex.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	public boolean isUsedMyWorklistDutyItem(MyWorklistDutyItem item) throws ServException{
		Connection conn = null;
		try{
			conn = ConnectionPool.getConnection();
			return dutyDAO.isDutyUsed(item.dutyId, conn);
		}catch(Exception ex){
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(ex.getMessage());
		}finally{
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	public void saveMyWorklistDutyItem(MyWorklistDutyItem item)
			throws ServException {
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			dutyDAO.saveMyWorklistDutyItem(item, conn);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(ex.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Saves all items in one transaction, so one failing item rolls back the whole array. An empty
	 * array commits nothing.
	 */
	public void saveDeptScheduleOnDutyItems(DeptScheduleOnDutyItem[] onDutyArray, AuditCommon auditCom)
			throws ServException {
		Connection conn = null;
		try{
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			for (DeptScheduleOnDutyItem onDutyItem : onDutyArray) {
				DoctorDutyRelationDAO.saveScheduleInfo(onDutyItem, conn);
			}
			conn.commit();
		}catch (Exception ex) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(ex.getMessage());
		} finally{
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Returns the result of isScheduleInfoEmpty for the date unchanged.
	 */
	public boolean hasDeptScheduleOnDutyItems(String scheduleDate)
			throws ServException {
		try {
			return DoctorDutyRelationDAO.isScheduleInfoEmpty(scheduleDate);
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(MessageConstants.DB_QUERY_ERROR);
		}
	}

	/**
	 * Removes the schedule of the given date; the DAO handles its own connection.
	 */
	public void deleteDeptScheduleOnDutyItems(String scheduleDate)
			throws ServException {
		try {
			DoctorDutyRelationDAO.deleteScheduleInfo(scheduleDate);
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(MessageConstants.DB_QUERY_ERROR);
		}
	}

	/**
	 * Delegates the existence check for the item's index to dutyDAO.
	 */
	public boolean isExistentIndex(MyWorklistDutyItem item)
		throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            return dutyDAO.isIndexExisted(item,conn);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(),ex);
            throw new ServException(ex.getMessage());
        } finally{
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
	
	/**
	 * Returns history rows for one person within the given datetime range; on failure the
	 * SQLException text is passed to the client.
	 */
	public DistributeHistory[] getDistributeHistoryByPersonId(int personId, String datetimeBegin, String datetimeEnd) throws ServException {
        try {
            return DistributeHistoryDAO.getDistributeHistoryByPersonId(
                    personId, datetimeBegin, datetimeEnd);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * Same range query, keyed by exam id.
     */
    public DistributeHistory[] getDistributeHistoryByExamId(int examId, String datetimeBegin, String datetimeEnd) throws ServException {
        try {
            return DistributeHistoryDAO.getDistributeHistoryByExamId(examId,
                    datetimeBegin, datetimeEnd);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

	/**
	 * Spreads the exams over the given owners, each exam going to the owner
	 * with the fewest exams distributed so far.
	 */
	public int distributeReportToMultiPerson(int operatorID, int[] newOwnerIDs,
			String[] examIDs, AuditCommon auditCom) throws ServException {
		LOGGER.debug("distribute report to multi owners. forwarder_ID:" + operatorID);
		// Every target starts at zero, and duplicate ids in newOwnerIDs merge into one entry. An
		// empty array with at least one exam id makes getNextOwnerID throw
		// IndexOutOfBoundsException.
		Hashtable<Integer,Integer> distributedCountTable = new Hashtable<Integer, Integer>();
		for (int i : newOwnerIDs) {
			distributedCountTable.put(i,0);
		}
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs) {
			// The owner is chosen before the skip check, so an id skipped as already handled still
			// picks an owner but adds nothing to its count.
			int nextOwnerID = getNextOwnerID(distributedCountTable);
			int oldSize = dealedExams.size();
			try {
				if (!inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams)) {
					distributeReport(examID, operatorID, nextOwnerID, dealedExams, undealedExams,
							 examIDs, distributeSameOrderType, auditCom);
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
			int newSize = dealedExams.size();
			Integer currentCount = distributedCountTable.get(nextOwnerID);
			// The count grows by the number of exams actually moved, which is the group size, and
			// a vetoed group adds zero. With owners 5 and 6 at 0, a two-exam group going to 5
			// raises it to 2, so the next single exam goes to 6, which then has 1.
			distributedCountTable.put(nextOwnerID, currentCount + newSize - oldSize);
		}
		return dealedExams.size();
	}

	/**
	 * Same least-loaded balancing as distributeReportToMultiPerson, using the post-processing step
	 * for each exam.
	 */
	public int distributePostProcessingExamToMultiPerson(int operatorID, int[] newOwnerIDs, String[] examIDs, AuditCommon auditCom) throws ServException {
		LOGGER.debug("distribute post processing exams to multi owners. forwarder_ID:" + operatorID);
		Hashtable<Integer,Integer> distributedCountTable = new Hashtable<Integer, Integer>();
		for (int i : newOwnerIDs) {
			distributedCountTable.put(i,0);
		}
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs) {
			int nextOwnerID = getNextOwnerID(distributedCountTable);
			int oldSize = dealedExams.size();
			try {
				if (!inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams)) {
					distributePostProcessingExam(examID, operatorID, nextOwnerID, dealedExams,
							undealedExams,examIDs, distributeSameOrderType, auditCom);
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
			int newSize = dealedExams.size();
			Integer currentCount = distributedCountTable.get(nextOwnerID);
			distributedCountTable.put(nextOwnerID, currentCount + newSize - oldSize);
		}
		return dealedExams.size();
	}

	/**
	 * Uses the post-processing fetcher, narrows to the requested ids and groups by the requested
	 * exam's owner, with no branch on status. A locked member or a member with status "1" vetoes
	 * the group. Each exam then gets the post-processing owner change, send-back cleanup, a
	 * "ManualDistributePPM" history row, a RISUnSynchroMess and audit code 115, but no level-owner
	 * update.
	 */
	private boolean distributePostProcessingExam(String examID, int operatorID,
			int newOwnerID, List<DistributeExamInfo> dealedExams, List<DistributeExamInfo> undealedExams, String[] examIDs, int distributeSameOrderType, AuditCommon auditCom) throws SQLException {
		LOGGER.debug("distribute post processing exam. examID : " + examID + "; operatorID = "
				+ operatorID + "; distributeSameOrderType = " + distributeSameOrderType);
		Connection conn = ConnectionPool.getConnection();
		boolean distribute = true;
		try {
			List<DistributeExamInfo> originalExams =OrderExamFetcherFactory.generatePostProcessOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn,examID);
			List<DistributeExamInfo> examList = filterExamInfo(originalExams, examIDs);
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), examList);
			if (examInfo == null) {
				return false;
			}
			List<DistributeExamInfo> exams = getExamInfoByOwnerID(examInfo.ownerID, examList);
			for (DistributeExamInfo myExam : exams) {
				if (myExam.locked > 0) {
					LOGGER.debug("post-processing exam is locked, ExamInfo is:" + myExam);
					// The requested exam is added here and the whole group again below; duplicates
					// are harmless because callers only test membership.
					undealedExams.add(examInfo);
					distribute = false;
					break;
				}
				// Checked after the lock test on the same member, so the first member failing
				// either test ends the scan.
				if (String.valueOf(1).equals(myExam.examStatus)) {
					LOGGER.debug("exam has finished post-processing, ExamInfo is:" + myExam);
					undealedExams.add(examInfo);
					distribute = false;
					break;
				}
			}
			if (distribute) {
				String distributeDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : exams) {
					DistributeTM.changePostProcessOwnerByManualDistribute(conn,
							operatorID, newOwnerID, myExam.examID);
					DistributeTM.removePostProcessingSendBackDoctor(Integer
							.valueOf(myExam.examID), conn);
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(newOwnerID + "",
							distributeDate, 0, operatorID + "", "ManualDistributePPM");
					DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
					AuditUtil.auditOperationEventByExamID(userName, 115, myExam.examID, auditCom, null, true, null);
				}
				dealedExams.addAll(exams);
			} else {
				String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
				AuditUtil.auditOperationEventByExamID(userName, 115, examID, auditCom, null, false, null);
				undealedExams.addAll(exams);
			}
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return distribute;
	}

	/**
	 * Batch loop for forwarding post-processing exams to one owner.
	 */
	public int forwardPostProcessingExam(int operatorID, int newOwnerID, String[] examIDs, AuditCommon auditCom) throws ServException {
		LOGGER.debug("Forward post processing exams to newOwnerID:" + newOwnerID	+ "; operatorID: " + operatorID);
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs) {
			try {
				if (!inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams)) {
					forwardPostProcessingExam(examID, operatorID, newOwnerID, dealedExams, undealedExams, distributeSameOrderType, examIDs, auditCom);
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
		}
		return dealedExams.size();
	}

	/**
	 * The group is every requested exam of the order, whatever its owner, so differing owners do
	 * not split it. The lock and status "1" vetoes and the writes match
	 * distributePostProcessingExam, with the history type "ForwardPPM".
	 */
	private boolean forwardPostProcessingExam(String examID, int operatorID,
			int newOwnerID, List<DistributeExamInfo> dealedExams, List<DistributeExamInfo> undealedExams, int distributeSameOrderType, String[] examIDs, AuditCommon auditCom) throws SQLException {
		LOGGER.debug("forward post processing exams. examID : " + examID + "; operatorID = "
				+ operatorID + "; distributeSameOrderType = " + distributeSameOrderType);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> forwardExams = new ArrayList<DistributeExamInfo>();
		boolean forward = true;
		try {
			List<DistributeExamInfo> originalExams =OrderExamFetcherFactory.generatePostProcessOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn,examID);
			forwardExams = filterExamInfo(originalExams,examIDs);
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), forwardExams);
			if (examInfo == null) {
				return false;
			}
			for (DistributeExamInfo myExam : forwardExams) {
				if (myExam.locked > 0) {
					LOGGER.debug("post-processing exam is locked, ExamInfo is:" + myExam);
					undealedExams.add(examInfo);
					forward = false;
					break;
				}
				if (String.valueOf(1).equals(myExam.examStatus)) {
					LOGGER.debug("exam has finished post-processing, ExamInfo is:" + myExam);
					undealedExams.add(examInfo);
					forward = false;
					break;
				}
			}

			if (forward) {
				String forwardDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : forwardExams) {
					DistributeTM.changePostProcessOwnerByManualDistribute(conn, operatorID, newOwnerID, myExam.examID);
					DistributeTM.removePostProcessingSendBackDoctor(Integer.valueOf(myExam.examID), conn);
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(newOwnerID + "", forwardDate,
									0, operatorID + "", "ForwardPPM");
					DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
					AuditUtil.auditOperationEventByExamID(userName, 115, myExam.examID,
							auditCom,null, true,null);
				}
				dealedExams.addAll(forwardExams);
			} else {
				String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
				AuditUtil.auditOperationEventByExamID(userName, 115, examID, auditCom, null, false, null);
				undealedExams.addAll(forwardExams);
			}
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return forward;
	}
	
	/**
	 * Batch loop. The count can include unrequested exams, because the per-exam step does not
	 * filter by examIDs.
	 */
	public int sendBackPostProcessingExam(String[] examIDs, int personID, AuditCommon auditCom) throws ServException {
		LOGGER.debug("Send back post processing exam. examID : "
				+ ArrayUtils.toString(examIDs) + "; operatorID = " + personID);
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs) {
			try {
				if (!inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams)) {
					sendBackPostProcessingExam(examID, personID, dealedExams, undealedExams, distributeSameOrderType, auditCom);
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
		}
		return dealedExams.size();
	}
	
	/**
	 * Groups by the requested exam's owner among every post-processing exam of the order,
	 * requested or not, with the same lock and status "1" veto. Each exam then gets
	 * sendBackPostProcessByExam with the operator, a "SendbackPPM" history row, a RISUnSynchroMess
	 * and audit code 116.
	 */
	private boolean sendBackPostProcessingExam(String examID,
			int personID, List<DistributeExamInfo> allSendBackExams,
			List<DistributeExamInfo> unSendBackExams, int distributeSameOrderType, AuditCommon auditCom) throws SQLException {
		LOGGER.debug("Send back post processing exam. examID : " + examID
				+ "; operatorID = " + personID +"; distributeSameOrderType = " + distributeSameOrderType);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> sendBackExams = new ArrayList<DistributeExamInfo>();
		boolean sendBack = true;
		try {
			List<DistributeExamInfo> exams = OrderExamFetcherFactory.generatePostProcessOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn, examID);
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), exams);
			if (examInfo == null) {
				return false;
			}
			sendBackExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
			for (DistributeExamInfo myExam : sendBackExams) {
				if (myExam.locked > 0) {
					LOGGER.debug("post-processing exam is locked, ExamInfo is:" + myExam);
					unSendBackExams.add(examInfo);
					sendBack = false;
					break;
				}
				if (String.valueOf(1).equals(myExam.examStatus)) {
					LOGGER.debug("exam has finished post-processing, ExamInfo is:" + myExam);
					unSendBackExams.add(examInfo); 
					sendBack = false;
					break;
				}
			}
			if (sendBack) {
				String sendBackDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : sendBackExams) {
					DistributeTM.sendBackPostProcessByExam(conn, Integer
							.parseInt(myExam.examID), personID);
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(
							personID + "", sendBackDate, 0, "0", "SendbackPPM");
					DistributeHistoryDAO.saveDistributeHistory(myExam,
							repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					AuditUtil.auditOperationEventByExamID(
						116, myExam.examID, auditCom, null, true, null);
				}
				allSendBackExams.addAll(sendBackExams);
			}else {
				AuditUtil.auditOperationEventByExamID(
					116, examID, auditCom, null, false, null);
				unSendBackExams.addAll(sendBackExams);
			}
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return sendBack;
	}

	// owner with the fewest exams distributed so far
	private int getNextOwnerID(Hashtable<Integer, Integer> distributedCountTable) {
		// Copies the entries and sorts them by count, ascending. Collections.sort is stable, so
		// ties keep the entry-set order, which Hashtable does not tie to insertion order. An empty
		// table makes get(0) throw IndexOutOfBoundsException.
		List<Map.Entry<Integer,Integer>> list = new ArrayList<Map.Entry<Integer,Integer>>(distributedCountTable.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });
		return list.get(0).getKey();
	}

	/**
	 * Spreads the waiting exams over the given owners, each exam going to the
	 * owner with the fewest exams distributed so far.
	 */
	public int distributeWaitingReportToMultiPerson(int operatorID, int[] newOwnerIDs, String[] examIDs, AuditCommon auditCom) throws ServException {
		LOGGER.debug("distribute waiting report to multi owners. operatorID is:" + operatorID);
		Hashtable<Integer,Integer> distributedCountTable = new Hashtable<Integer, Integer>();
		for (int i : newOwnerIDs) {
			distributedCountTable.put(i,0);
		}
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs) {
			// The owner is picked for each id before the skip check, as in
			// distributeReportToMultiPerson, and its count then grows by the number of exams
			// moved.
			int nextOwnerID = getNextOwnerID(distributedCountTable);
			int oldSize = dealedExams.size();
			try {
				if (!inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams)) {
					distributeWaitingReport(examID, operatorID, nextOwnerID, dealedExams,
							undealedExams,examIDs,distributeSameOrderType, auditCom);
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
			int newSize = dealedExams.size();
			Integer currentCount = distributedCountTable.get(nextOwnerID);
			distributedCountTable.put(nextOwnerID, currentCount + newSize - oldSize);
		}
		return dealedExams.size();
	}
	
	/**
	 * Follows the same rules as forwardWaitingReport: status "3" or "7", an owner group among the
	 * requested exams, status set to "5" and no lock check. The history type is
	 * "ManualDistribute".
	 */
	private boolean distributeWaitingReport(String examID, int operatorID,
			int newOwnerID, List<DistributeExamInfo> dealedExams,
			List<DistributeExamInfo> undealedExams, String[] examIDs,
			int distributeSameOrderType, AuditCommon auditCom) throws SQLException {
		LOGGER.debug("distribute waiting report. examID : " + examID + "; operatorID = " + operatorID);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> distributeExams = new ArrayList<DistributeExamInfo>();
		boolean distribute = false;
		try {
			List<DistributeExamInfo> originalExams = OrderExamFetcherFactory.generateOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn, examID);
			List<DistributeExamInfo> exams = filterExamInfo(originalExams,examIDs);
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), exams);
			if (examInfo == null) {
				return false;
			}
			if (String.valueOf(3).equals(examInfo.examStatus) || String.valueOf(7).equals(examInfo.examStatus)) {
				distributeExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
				distribute = !distributeExams.isEmpty();
			}
			if (distribute) {
				String distributeDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : distributeExams) {
					myExam.setExamStatus(String.valueOf(5));
					DistributeTM.setExamLevelOwner(Integer.valueOf(myExam.examID), myExam.getExamStatus(), newOwnerID, conn);
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(newOwnerID + "", distributeDate, 0, operatorID + "", "ManualDistribute");
					DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
					AuditUtil.auditOperationEventByExamID(userName, 84, myExam.examID, auditCom, null, true, null);
				}
				dealedExams.addAll(distributeExams);
			} else {
				String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
				AuditUtil.auditOperationEventByExamID(userName, 84, examID, auditCom, null, false, null);
				undealedExams.addAll(distributeExams);
			}
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		return distribute;
	}

	/**
	 * Creates a new DAO per call and replaces the SQLException with SERVER_ERROR without logging
	 * it here, as do the filter, parameter and factor methods below.
	 */
	@Override
	public ReportOrderField[] getReportOrderFields() throws ServException {
		try {
			ReportOrderFieldDAO dao = new ReportOrderFieldDAO();
			List<ReportOrderField> fieldList = dao.getReportOrderFields();
			return fieldList.toArray(new ReportOrderField[fieldList.size()]);
		} catch (SQLException e) {
			throw new ServException(SERVER_ERROR);
		}
	}

	public void saveReportOrderField(ReportOrderField reportOrderField) throws ServException {
		try {
			ReportOrderFieldDAO dao = new ReportOrderFieldDAO();
			dao.saveReportOrderField(reportOrderField);
		} catch (SQLException e) {
			throw new ServException(SERVER_ERROR);
		}
	}

	public void deleteReportOrderField(int fieldId) throws ServException {
		try {
			ReportOrderFieldDAO dao = new ReportOrderFieldDAO();
			dao.deleteReportOrderField(fieldId);
		} catch (SQLException e) {
			throw new ServException(SERVER_ERROR);
		}
	}
	
	/**
	 * Returns every filter group the DAO reads, as an array.
	 */
	@Override
	public ReportFilterGroup[] getAllReportFilterGroups() throws ServException {
		try {
			ReporterFilterDAO dao = new ReporterFilterDAO();
			List<ReportFilterGroup> groupList = dao.getReportFilterGroups();
			return groupList.toArray(new ReportFilterGroup[groupList.size()]);
		} catch (SQLException e) {
			throw new ServException(SERVER_ERROR);
		}
	}

	public void saveReportFilterGroup(ReportFilterGroup reportFilterGroup) throws ServException {
		try {
			ReporterFilterDAO dao = new ReporterFilterDAO();
			dao.saveReportFilterGroup(reportFilterGroup);
		} catch (SQLException e) {
			throw new ServException(SERVER_ERROR);
		}
	}

	public void deleteReportFilterGroup(int filterGroupId) throws ServException {
		try {
			ReporterFilterDAO dao = new ReporterFilterDAO();
			dao.deleteReportFilterGroup(filterGroupId);
		} catch (SQLException e) {
			throw new ServException(SERVER_ERROR);
		}
	}

	/**
	 * Returns all doctor distribute parameters as an array; a new DAO is created per call.
	 */
	public DocDistributeParameter[] getAllDoctorDistributeParameters() throws ServException {
		try {
			DocDistributeParameterDAO dao = new DocDistributeParameterDAO();
			List<DocDistributeParameter> items = dao.getAllDoctorDistributeParameters();
			return items.toArray(new DocDistributeParameter[items.size()]);
		} catch (SQLException ex) {
			throw new ServException(SERVER_ERROR);
		}
	}

	/**
	 * The DAO receives the audit context along with the parameter to save.
	 */
	public void saveDocDistributeParameter(
			DocDistributeParameter docDistributeParameter,
			AuditCommon auditCommon) throws ServException {
		try {
			DocDistributeParameterDAO dao = new DocDistributeParameterDAO();
			dao.saveDocDistributeParameter(docDistributeParameter, auditCommon);
		} catch( SQLException ex ) {
			throw new ServException(SERVER_ERROR);
		}
	}

	/**
	 * Removes the person's parameter row through deleteDocDistributeParameterInfo.
	 */
	public void deleteDocDistributeParameter(int personId, AuditCommon auditCommon) throws ServException {
		try {
			DocDistributeParameterDAO dao = new DocDistributeParameterDAO();
			dao.deleteDocDistributeParameterInfo(personId);
		} catch (SQLException ex) {
			throw new ServException(SERVER_ERROR);
		}
	}
	
	/**
	 * Returns all doctor distribute factors as an array; save and delete below pass the audit
	 * context on to the DAO.
	 */
	public DocDistributeFactor[] getAllDoctorDistributeFactors() throws ServException {
		try {
			DocDistributeFactorDAO dao = new DocDistributeFactorDAO();
			List<DocDistributeFactor> items = dao.getAllDoctorDistributeFactors();
			return items.toArray(new DocDistributeFactor[items.size()]);
		} catch (SQLException ex) {
			throw new ServException(SERVER_ERROR);
		}
	}

	public void saveDocDistributeFactor(DocDistributeFactor docDistributeFactor,
			AuditCommon auditCommon) throws ServException {
		try {
			DocDistributeFactorDAO dao = new DocDistributeFactorDAO();
			dao.saveDocDistributeFactor(docDistributeFactor, auditCommon);
		} catch( SQLException ex ) {
			throw new ServException(SERVER_ERROR);
		}
	}

	public void deleteDocDistributeFactor(int personId, AuditCommon auditCommon) throws ServException {
		try {
			DocDistributeFactorDAO dao = new DocDistributeFactorDAO();
			dao.deleteDocDistributeFactor(personId, auditCommon);
		} catch (SQLException ex) {
			throw new ServException(SERVER_ERROR);
		}
	}
}
