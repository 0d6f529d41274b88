/*
 * Serves the technician web service: it writes per-exam statistic values and the TechVerified flag
 * into ExamInfo, reads and writes per-modality duty users in DutyUser, marks exams verified in
 * bulk and reads default procedure-step counts. Writes build SQL from tag arrays, mapping each tag
 * to a column through AllTableFieldInfo and binding the values as parameters in tag order. A
 * successful exam update is followed by a RISUnSynchroMess notification and audit events, and a
 * statistic update also refreshes the image QC result. Reading the duty users of an exam returns
 * either stored values or computed defaults, depending on TechVerified.
 */
package com.ge.med.rispacs.tech;

import com.ge.med.AuditCommon;
import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.UserInfoItem;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.model.QCType;
import com.ge.med.dragon.rispacs.qc.QCManagerTM;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.tech.StatisticInfoTranslator;
import com.ge.med.message.Messages;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The Implementation of TechInfo Web Service
 * 
 * @see TechInfoOperations
 */
@WebService(name = "TechInfoService", endpointInterface = "com.ge.med.rispacs.tech.TechInfoOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpTechInfo implements TechInfoOperations {

	/**
	 * Message texts are resolved once when the class loads and are reused as ServException
	 * messages.
	 */
	private static final String PARAMETER_ERROR = Messages
			.getString("ImpTechInfo.PARAMETER_ERROR");
	private static final String SERVER_ERROR = Messages
			.getString("ServerError");
	private static final String UPDATE_EXAMINFO_FAILED = Messages
			.getString("ImpTechInfo.UPDATE_EXAMINFO_FAILED");

	/**
	 * VM standard of Log
	 */
	private static final Logger LOGGER = Logger.getLogger(ImpTechInfo.class);

	/**
	 * Default Construct Method
	 */
	public ImpTechInfo() {
		// Default Construct Method
	}

	/**
	 * @see TechInfoOperations#updateStatisticInfo(String, String[], String[],
	 *      boolean, AuditCommon)
	 */
	public void updateStatisticInfo(String examID, String[] tags,
			String[] values, boolean shouldVerify, AuditCommon auditCom)
			throws ServException {
		// The pooled connection is owned here and closed in the finally block, while the overload
		// below only uses it. A ServException is logged and rethrown, but any other exception is
		// only logged, so the call then returns normally.
		Connection conn = ConnectionPool.getConnection();
		try {
			updateStatisticInfo(examID, tags, values, shouldVerify, auditCom,
					conn);
		} catch (ServException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Update statistic information of one exam.
	 * 
	 * @param examID
	 *            ExamID of one patient.
	 * @param tags
	 *            user tags.
	 * @param values
	 *            user values.
	 * @param shouldVerify
	 *            whether about to verify
	 * @param auditCom
	 *            audit object.
	 * @param conn
	 *            database connection
	 * @throws ServException
	 *             when tags and values aren't pairs.
	 */
	public void updateStatisticInfo(String examID, String[] tags,
			String[] values, boolean shouldVerify, AuditCommon auditCom,
			Connection conn) throws ServException {
		List<EventProp> propList = new ArrayList<EventProp>();
		// Both arrays must be non-empty and of equal length, because tag i is paired with value i
		// for both the column list and the bind parameters.
		if (null == tags || 0 >= tags.length || null == values
				|| 0 >= values.length || tags.length != values.length) {
			LOGGER.error(PARAMETER_ERROR);
			throw new ServException(PARAMETER_ERROR);
		}

		String xmlcond = "<?xml version='1.0' encoding='utf-8' ?><fields>"
				+ "<column name='e:WAIT,0004' value='"
				+ escapeXmlAttribute(examID) + "'/>"
				+ "</fields>";
		// Reads the current values of the same tags for this exam so they can be compared below;
		// the columns of row 0 follow the order of tags.
		String[][] oldStatisticInfo = new ImpSearchEngineer().search(xmlcond,
				tags);

		StringBuilder sqlUpdate = new StringBuilder(
				"update ExamInfo set ");
		for (int i = 0; i < tags.length; i++) {
			sqlUpdate.append(AllTableFieldInfo.getFieldNameByTag(tags[i]))
					.append("=").append("?")
					.append(",");
			// Only changed tags become audit properties, each holding the new and the old value.
			// For tags [A,B], values [3,5] and stored [3,4], only B is recorded, with 5 replacing
			// 4. This relies on the search returning at least one row.
			if (!values[i].equals(oldStatisticInfo[0][i])) {
				propList.add(new EventProp(tags[i], values[i],
						oldStatisticInfo[0][i]));
			}
		}

		EventProp[] propArray = propList.toArray(new EventProp[propList.size()]);
		/*
		 * Determine the setting of TechVerified flag according to current pass.
		 */
		int verifyStatus;
		// When shouldVerify is true the flag is stored as 1, the same value techVerify writes.
		// When it is false the flag is stored as 2.
		if (shouldVerify) {
			verifyStatus = 1;
		} else {
			verifyStatus = 2;
		}
		// The flag is added as a literal rather than a placeholder, and it also closes the column
		// list: for two tags the SQL reads update ExamInfo set F1=?,F2=?,TechVerified='1' where
		// ExamID=?.
		sqlUpdate.append("TechVerified=").append("'").append(verifyStatus)
				.append("'");

		sqlUpdate.append(" where ExamID=?");
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sqlUpdate.toString());
			for (int i = 0; i < values.length; i++) {
				stmt.setString(i + 1, values[i]);
			}
			// The values take placeholders 1..n in tag order, so the ExamID is bound at n+1.
			stmt.setString(values.length + 1, examID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
			stmt.executeUpdate();
			// The notification is sent only after executeUpdate returns, so a SQLException skips
			// it.
			RISUnSynchroMess.send(examID);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			// On failure, event 82 is audited with the changed properties and a false result
			// before the generic update error is thrown.
			AuditUtil.auditOperationEventByExamID(82, examID,
					auditCom, propArray, false, null);
			throw new ServException(UPDATE_EXAMINFO_FAILED);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}

		// Reached only when the update succeeded: event 82 carries the changed properties and
		// event 83 carries none.
		AuditUtil.auditOperationEventByExamID(82, examID, auditCom,
				propArray, true, null);
		AuditUtil.auditOperationEventByExamID(83,
				examID, auditCom, null, true, null);

		try {
			// Runs after the audits, so a failure here surfaces as SERVER_ERROR even though
			// ExamInfo has already been updated and audited.
			QCManagerTM.updateQCResult(examID, QCType.TYPE_IMAGE);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}

	/**
	 * Escapes a value for use inside a single-quoted XML attribute.
	 * 
	 * @param value
	 *            the attribute value.
	 * @return the escaped value.
	 */
	private static String escapeXmlAttribute(String value) {
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped again. A null value becomes the text null through String.valueOf.
		return String.valueOf(value).replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	/**
	 * @see TechInfoOperations#getDutyUsers(String, String[])
	 */
	public String[] getDutyUsers(String modalityName, String[] tags)
			throws ServException {
		try {
			// Delegates to the provider from DutyUsersFactory. Its CEException is logged and
			// rethrown as a ServException with the same message.
			return DutyUsersFactory.getProvider().getDutyUsers(modalityName,
					tags);
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * @see TechInfoOperations#getDutyUserInfoArray(String, String)
	 */
	public UserInfoItem[] getDutyUserInfoArray(String modalityName, String tag)
			throws ServException {
		try {
			// Uses the same delegation and error mapping as getDutyUsers, asking the provider for
			// the user details of one tag.
			return DutyUsersFactory.getProvider().getUserInfo(modalityName,
					tag);
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}

	}

	/**
	 * @see TechInfoOperations#updateDutyUsers(String, String[], String[],
	 *      AuditCommon)
	 */
	public void updateDutyUsers(String modalityName, String[] tags,
			String[] values, AuditCommon auditCom) throws ServException {
		// Empty or length-mismatched arrays are rejected with PARAMETER_ERROR in the else branch.
		if (tags.length != 0 && values.length != 0 && tags.length == values.length) {

			String sqlQuery = "select * from DutyUser where ModalityID=(select ModalityID from ModalityInfo where ModalityName=?)";
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			boolean alreadyExists = false;
			try {
				conn = ConnectionPool.getConnection();
				try {
					stmt = conn.prepareStatement(sqlQuery);
					stmt.setString(1, modalityName);
					rs = stmt.executeQuery();
					// Whether any DutyUser row exists for the modality decides between update and
					// insert. This first statement and its result set are closed before stmt is
					// reused below.
					alreadyExists = rs.next();
				} finally {
					DatabaseUtil.safeCloseResultSet(rs);
					DatabaseUtil.safeCloseStatement(stmt);
				}

				// values bound to the placeholders, in order
				List<String> params = new ArrayList<String>();
				StringBuilder sqlUpdate = new StringBuilder();
				if (alreadyExists) {
					sqlUpdate.append("update DutyUser set ");
					for (int i = 0; i < tags.length; i++) {
						// Empty or null values are written as a literal NULL without a
						// placeholder, so params holds only the non-empty values. For values [x,
						// '', y] the SQL becomes F1=?,F2= NULL,F3=? and params is [x, y].
						if (StringUtils.isEmpty(values[i])){
							sqlUpdate
								.append(AllTableFieldInfo.getFieldNameByTag(tags[i]))
								.append("= NULL");
						}
						else {
							sqlUpdate
								.append(AllTableFieldInfo.getFieldNameByTag(tags[i]))
								.append("=").append("?");
							params.add(values[i]);
						}
								
						// A comma goes only between fields, because the where clause follows
						// directly.
						if (tags.length - 1 > i) {
							sqlUpdate.append(",");
						}
					}
					sqlUpdate
							.append(" where ModalityID=(select ModalityID from ModalityInfo where ModalityName=?)");
				} else {
					LOGGER.debug("DO Insert DutyUserInfo of "
							+ modalityName);
					// Uses the insert ... set form. Every field is followed by a comma because
					// ModalityID is always appended as the last column.
					sqlUpdate.append("insert DutyUser set ");
					for (int i = 0; i < tags.length; i++) {
						if (StringUtils.isEmpty(values[i])){
							sqlUpdate
								.append(AllTableFieldInfo.getFieldNameByTag(tags[i]))
								.append("= NULL");
						}
						else {
							sqlUpdate
								.append(AllTableFieldInfo.getFieldNameByTag(tags[i]))
								.append("=").append("?");
							params.add(values[i]);
						}
						sqlUpdate.append(",");
					}
					sqlUpdate
							.append("ModalityID=(select ModalityID from ModalityInfo where ModalityName=?)");
				}

				try {
					stmt = conn.prepareStatement(sqlUpdate.toString());
					for (int i = 0; i < params.size(); i++) {
						stmt.setString(i + 1, params.get(i));
					}
					// The modality name fills the last placeholder, after the non-empty values:
					// with params [x, y] it is bound at 3, matching the subquery in either SQL
					// form.
					stmt.setString(params.size() + 1, modalityName);
					LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
					stmt.executeUpdate();
				} finally {
					DatabaseUtil.safeCloseStatement(stmt);
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			} finally {
				// The connection opened above is closed whether the update succeeds or fails. A
				// SQLException from either statement becomes SERVER_ERROR.
				DatabaseUtil.safeCloseConnection(conn);
			}

		} else {
			throw new ServException(PARAMETER_ERROR);
		}
	}

	/**
	 * @see TechInfoOperations#getDutyUsersForExam(String, String[])
	 */
	public DutyInformation getDutyUsersForExam(String examID, String[] tags)
			throws ServException {

		DutyInformation info = null;

		try {
			info = getDutyInformation(examID);
			List<Pair> userList = new ArrayList<Pair>();
			// A TechVerified of 0 selects defaults: user tags come from the duty-user provider,
			// and PSI tags come through InformationHelper with defaults on. Any other value reads
			// the stored values of the given tags directly.
			if (info.verifyStatus == 0) {
				List<Pair> userTagsInformation = DutyUsersFactory
						.getProvider().getDefaultInformation(examID,
								StatisticInfoTranslator.getUserTags(tags));
				userList.addAll(userTagsInformation);
				List<Pair> psiTagsInformation = getDefaultInformation(examID,
						StatisticInfoTranslator.getPsiTags(tags));
				userList.addAll(psiTagsInformation);
			} else {
				userList = getInformation(examID, tags);
			}
			info.users = userList.toArray(new Pair[userList.size()]);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} catch (CEException e) {
			// A CEException from the provider is passed on with its message and is not logged.
			throw new ServException(e.getMessage());
		}
		return info;
	}

	/**
	 * For the default information display without choosing an ExamID in Client.
	 * 
	 * @param examID
	 *            ExamID of one patient.
	 * @param tags
	 *            user-selected statistic tags.
	 * @return a list of information.
	 */
	private List<Pair> getDefaultInformation(String examID, String[] tags) {
		InformationHelper helper = new InformationHelper();
		return helper.getInformation(examID, tags, true);
	}

	/**
	 * Get duty information for a certain exam after verifying.
	 * 
	 * @param examID
	 *            ExamID of one patient.
	 * @return DutyInformation object
	 * @throws SQLException
	 *             should be handled in the up layer.
	 */
	private DutyInformation getDutyInformation(String examID)
			throws SQLException {
		DutyInformation info = new DutyInformation();
		info.examID = examID;

		// The column name ExamSatus is used as it stands in both the query and the read below.
		String sqlQuery = "select TechVerified, ExamSatus from ExamInfo where ExamID = ?";

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, examID);
			rs = stmt.executeQuery();

			// With no matching row only examID is set, and the status fields keep whatever a new
			// DutyInformation holds.
			if (rs.next()) {
				info.verifyStatus = rs.getShort("TechVerified");
				info.examStatus = rs.getString("ExamSatus");
			}
		} finally {
			// A SQLException is not caught here; getDutyUsersForExam maps it to SERVER_ERROR.
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}

		return info;
	}

	/**
	 * @param examID
	 *            ExamID of one patient.
	 * @param tags
	 *            user-selected statistic tags.
	 * @return a list of information.
	 */
	private List<Pair> getInformation(String examID, String[] tags) {
		InformationHelper helper = new InformationHelper();
		return helper.getInformation(examID, tags, false);
	}

	/**
	 * @see TechInfoOperations#techVerify(String[], AuditCommon)
	 */
	public void techVerify(String[] examIDs, AuditCommon auditCom)
			throws ServException {
		// One placeholder is built per ID, so three IDs give in (?,?,?), and each ID is then bound
		// in order.
		String sql = "update ExamInfo set TechVerified=1 where ExamID in ("
				+ StringUtils.repeat("?", ",", examIDs.length) + ")";
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < examIDs.length; i++) {
				stmt.setString(i + 1, examIDs[i]);
			}
			LOGGER.debug(sql);
			stmt.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
		// Notifications and audit event 83 are issued per exam only after the single update has
		// succeeded. On failure the method throws before any of them are sent.
		for (String examID : examIDs) {
			RISUnSynchroMess.send(examID, "techVerify",
					true);
			AuditUtil.auditOperationEventByExamID(
					83, examID, auditCom, null,
					true, null);
		}
	}

	/**
	 * @see TechInfoOperations#getDefaultTechnicalParameters()
	 */
	public String[][] getDefaultTechnicalParameters() {
		Connection connection = ConnectionPool.getConnection();
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			String sql = "select ProcedureStepID, InjectCount, ExposeCount, FilmCount, SpareCount1, SpareCount2 from ProcedureStepInfo where Status='active'";
			// Returns the counts of the active procedure steps as rows of strings. On SQLException
			// the error is logged and an empty array is returned instead.
			return QueryStatement.getResult(stmt, sql);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(connection);
		}
		return new String[0][0];
	}

	/**
	 * @see TechInfoOperations#getTechVerifyStatus(String)
	 */
	public short getTechVerifyStatus(String examId) {

		short techVerifyStatus = 0;

		String sqlQuery = "select TechVerified from ExamInfo where ExamID=?";

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setString(1, examId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				techVerifyStatus = rs.getShort(1);
			}
		} catch (SQLException s) {
			LOGGER.error(s.getMessage(), s);
			// A query failure and a missing exam both yield 0.
			techVerifyStatus = 0;
		} finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}

		return techVerifyStatus;
	}

}
