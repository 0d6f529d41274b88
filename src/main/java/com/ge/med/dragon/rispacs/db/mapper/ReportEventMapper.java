/*
 * Stores and loads a report's action history in ReportAction. The acting user is linked separately
 * in ReportParticipant under a role that rulebook derives from the event type. Loading lists the
 * events in ReportActionDataTime order and runs a second query per event, on its own connection,
 * to resolve the user through UserMapper. Inserting writes the action row first. When a user is
 * present, it then reads the generated ID on the same connection to link the participant row.
 */
package com.ge.med.dragon.rispacs.db.mapper;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.domain.UserSignture;
import com.ge.med.dragon.rispacs.domain.reporting.ReportEvent;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ReportEventMapper extends AbstractMapper {

	private static final Logger logger = Logger.getLogger(ReportEventMapper.class);
	/**
	 * The ascending time order lets findLatestByReportID take the last element of the list.
	 */
	private static final String FIND_REPORTID_STATEMENT = "select * from ReportAction where ReportID=? order by ReportActionDataTime";
	private static final String FIND_PARTICIPANT_STATEMENT = "select * from ReportParticipant where ReportActionID=?";
	/**
	 * The acting user's ID is written here as well as in ReportParticipant.
	 */
	private static final String INSERT_STATEMENT = "insert ReportAction (ReportActionType, ReportActionDataTime, Comments, Description, ReportID,UserID) values(?,?,?,?,?,?)";
	private static final String INSERT_PARTICIPANT_STATEMENT = "insert ReportParticipant (ReportParticipantRole, UserID, ReportActionID) values(?,?,?)";

	private static ReportEventMapper instance;
	// event type -> participant role recorded for that event
	private Map<String, String> rulebook = new Hashtable<String, String>();

	/**
	 * Each event type maps to one role. An event type not listed here has no role, so isMatching
	 * is false for every participant of such an event.
	 */
	private ReportEventMapper() {
		rulebook.put("recall", "recaller");
		rulebook.put("reject", "rejecter");
		rulebook.put("submit_specialist", "specialist_submitter");
		rulebook.put("cancel_submit_specialist", "cancel_specialist_submitter");
		rulebook.put("cancel_approved", "cancel_approved_submitter");
		rulebook.put("cancel_submited", "cancel_submited_submitter");
		rulebook.put("submit", "submitter");
		rulebook.put("approve", "approver");
	}

	public static ReportEventMapper instance() {
		if (instance == null) {
			instance = new ReportEventMapper();
		}
		return instance;
	}

	@Override
	protected Object getEmptyObject() {
		return new ReportEvent();
	}

	public List findByReportID(int reportID) throws SQLException {
		return abstractFindAll(FIND_REPORTID_STATEMENT, reportID);
	}

	@Override
	protected Object doLoad(ResultSet result) throws SQLException {
		ReportEvent reportEvent = new ReportEvent();
		reportEvent.setComments(result.getString("Comments"));
		reportEvent.setDate(result.getTimestamp("ReportActionDataTime"));
		reportEvent.setDescription(result.getString("Description"));
		reportEvent.setType(result.getString("ReportActionType"));
		// ReportActionID is not stored on the event; it is used only for the participant lookup.
		int reportActionID = result.getInt("ReportActionID");

		// Runs while the outer result set is still open, on a separate pooled connection.
		UserSignture user = getUserSigntureOfEvent(reportActionID, reportEvent.getType());

		reportEvent.setUser(user);
		return reportEvent;
	}

	/**
	 * Scans the action's participant rows. Each row whose role equals rulebook's role for
	 * eventType replaces user with the one UserMapper loads. The first row with any other role
	 * ends the scan and returns what was found so far. Example for approve: rows [approver/7] give
	 * user 7, while [reviewer/3, approver/7] give a blank UserSignture. No rows also give a blank
	 * UserSignture.
	 */
	private UserSignture getUserSigntureOfEvent(int reportActionID, String eventType) throws SQLException {
		UserSignture user = new UserSignture();

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet result = null;
		try {
			conn = ConnectionPool.getConnection();
			logger.debug("Trying to " + FIND_PARTICIPANT_STATEMENT + "; reportActionID = " + reportActionID);
			pstmt = conn.prepareStatement(FIND_PARTICIPANT_STATEMENT);
			pstmt.setInt(1, reportActionID);
			result = pstmt.executeQuery();
			while (result.next()) {
				String role = result.getString("ReportParticipantRole");
				if (!isMatching(role, eventType)) {
					return user;
				}
				int userID = result.getInt("UserID");
				user = UserMapper.instance().findUserSignture(userID);
				logger.debug("reportActionID = " + reportActionID + "UserInfo  UserID = " + user.getId() + "; UserName = " + user.getName());
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(result);
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return user;
	}

	private boolean isMatching(String role, String eventType) {
		// Checking containsKey first keeps get from returning null for an unlisted type before
		// equals is called.
		return rulebook.containsKey(eventType) && rulebook.get(eventType).equals(role);
	}

	/**
	 * Left empty: events are only inserted through insert, never updated.
	 */
	@Override
	protected void doUpdate(PreparedStatement updatePstmt, Object subject) throws SQLException {
	}

	/**
	 * Returns null, not an empty event, when the report has no archived events. Otherwise it
	 * returns the one with the latest ReportActionDataTime.
	 */
	public ReportEvent findLatestByReportID(int reportID) throws SQLException {
		List archivedEvents = instance().findByReportID(reportID);
		if (!archivedEvents.isEmpty()) {
			return (ReportEvent) archivedEvents.get(archivedEvents.size() - 1);
		} else
			return null;
	}

	public void insert(ReportEvent reportEvent, int reportID) throws SQLException {
		// The connection is taken outside the try blocks, and the outer finally closes it whether
		// or not either insert fails.
		Connection connection = ConnectionPool.getConnection();
		PreparedStatement pstmt = null;
		try {
			try {
				pstmt = connection.prepareStatement(INSERT_STATEMENT);
				pstmt.setString(1, reportEvent.getType());
				// getDate must be non-null; its millisecond value becomes the Timestamp.
				pstmt.setTimestamp(2, new Timestamp(reportEvent.getDate().getTime()));
				pstmt.setString(3, reportEvent.getComments());
				pstmt.setString(4, reportEvent.getDescription());
				pstmt.setInt(5, reportID);
				// A null user is stored as a null UserID.
				if (reportEvent.getUser() != null) {
					pstmt.setInt(6, reportEvent.getUser().getId());
				} else {
					pstmt.setNull(6, Types.INTEGER);
				}
				pstmt.executeUpdate();
			} finally {
				// The statement is closed here, but the connection is kept open because the
				// generated ID is only visible on this connection.
				DatabaseUtil.safeCloseStatement(pstmt);
			}
			if (reportEvent.getUser() != null) {
				try {
					// Read straight after the ReportAction insert, so it returns that row's
					// generated ID.
					int eventID = getLastInsertID(connection);
					pstmt = connection.prepareStatement(INSERT_PARTICIPANT_STATEMENT);
					pstmt.setString(1, rulebook.get(reportEvent.getType()) + "");
					pstmt.setInt(2, reportEvent.getUser().getId());
					// Links the participant row to the action row just inserted.
					pstmt.setInt(3, eventID);
					pstmt.executeUpdate();
				} finally {
					DatabaseUtil.safeCloseStatement(pstmt);
				}
			}
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
}
