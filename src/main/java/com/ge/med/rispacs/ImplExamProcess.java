/*
 * Runs the exam workflow web service. It moves ExamInfo rows through status codes: status 0 for
 * cancel or cancelled schedule, 1 after cancelling arrival, 2 for arrival or cancelled examined, 3
 * for examined and 4 for deleted. It also handles report and film distribution, memos, radiologist
 * instructions and lookups between studies and exams. Most state-changing operations borrow a
 * pooled connection, check the current status with ActionStatusVerifier, write through the shared
 * executeUpdate/executeQuery helpers, then notify WorklistManager and RISUnSynchroMess and record
 * an audit event. The OrderProcess service's examed counter changes only when an exam enters or
 * leaves status 3. The only mutable shared state is the static integratedWithIW cache.
 */
package com.ge.med.rispacs;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.exception.CEInvalidParameterException;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.audittrail.AuditHelper;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.common.ExamBrakeHelper;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.consumablematerial.ExamConsumableMaterialDAO;
import com.ge.med.dragon.rispacs.consumablematerial.ExamConsumableMaterialManager;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobTM;
import com.ge.med.dragon.rispacs.integration.riscorba.XMLBuilder;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.connector.JMSHelper;
import com.ge.med.dragon.rispacs.model.ActionStatusVerifier;
import com.ge.med.dragon.rispacs.ppm.PostProcessInfoDao;
import com.ge.med.dragon.rispacs.qa.match.IMatchOperations;
import com.ge.med.dragon.rispacs.qa.match.MatchInfoHelper;
import com.ge.med.dragon.rispacs.search.DBQueryer;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.tech.StatisticInfoTranslator;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.message.Messages;
import com.ge.med.report.ReDiagnoseNoteHelper;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.exception.ImagesCountZeroException;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.exception.VerifiedImagesExistException;
import com.ge.med.rispacs.pacsadapter.qa.IWMatcher;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.rispacs.registerserver.ExamNotice;
import com.ge.med.rispacs.registerserver.ExamProcessOperations;
import com.ge.med.rispacs.registerserver.Instruction;
import com.ge.med.rispacs.registerserver.OrderProcessOperations;
import com.ge.med.rispacs.registerserver.RepDistrInfo;
import com.ge.med.rispacs.tech.DutyInformation;
import com.ge.med.rispacs.tech.DutyUsersFactory;
import com.ge.med.rispacs.tech.ImpTechInfo;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;
import com.ge.med.util.RuntimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Published as the ExamProcessService SOAP endpoint. examRISStudy reaches these operations through
 * ServiceFactory's "ExamProcess" service rather than calling this instance directly.
 */
@WebService(name = "ExamProcessService", endpointInterface = "com.ge.med.rispacs.registerserver.ExamProcessOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImplExamProcess implements ExamProcessOperations {
	private static final Logger LOGGER = Logger.getLogger(ImplExamProcess.class);
	/**
	 * Localized messages are resolved once when the class loads and become the text of
	 * ServException faults sent to clients.
	 */
	private static final String SERVER_ERROR = Messages.getString("ServerError");
	private static final String DB_ACCESS_ERROR = Messages.getString("ImpRegistInfo.DB_ACCESS_ERROR"); //$NON-NLS-1$
	private static final String INVALID_EXAMED_STATUS = Messages.getString("ImplExamProcess.InvalidExamedStatus"); //$NON-NLS-1$
	private static final String LOCKED_EXAM = Messages.getString("ImplExamProcess.LockedExam"); //$NON-NLS-1$
	private static final String CANCEL_MATCH_FAILED = Messages.getString("ImplExamProcess.CancelMatchFailed"); //$NON-NLS-1$
	/**
	 * Tri-state cache filled by isIntegratedWithIW: -1 means not read yet, 1 means backendPACS is
	 * IW, 0 means any other value.
	 */
	private static int integratedWithIW = -1;

	@Override
	public boolean arrival(String examID, AuditCommon auditCom) {
		Connection connection = ConnectionPool.getConnection();
		boolean success = false;

		try {
			int status = ExamInfoTM.instance().getExamStatus(examID, connection);
			int verifyValue = ActionStatusVerifier.validArrivedStatus(status);
			if (ActionStatusVerifier.isInvalidStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is not registered or scheduled.");

				return true;
			} else if (ActionStatusVerifier.isFinalStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is final status(" + status + ").");
				return true;
			}

			// The modality name is only used to ask the duty-user provider who is on duty. It is
			// null when the join finds no row or the lookup fails.
			String modalityName = getModalityNameByExamID(examID, connection);
			// getSystemTime yields a two-element array: index 0 is the date and index 1 is the
			// time. Every method here uses it that way.
			String[] date = RuntimeUtil.getSystemTime();
			StringBuilder sql = new StringBuilder();
			List<String> params = new ArrayList<String>();

			// Only literal text and column names from getOnDutyUsers go into the SQL string; all
			// values are bound. Example with two duty columns A and B: "update ExamInfo set
			// ExamSatus='2',ExamArrivalDate=?,ExamArrivalTime=?,A=?,B=? where ExamID=?" with
			// params [date, time, a, b, examID].
			sql.append("update ExamInfo set ExamSatus='");
			sql.append(2);
			sql.append("',ExamArrivalDate=?,ExamArrivalTime=?");
			params.add(date[0]);
			params.add(date[1]);

			if (shouldUpdateDutyUserWhenArriving()) {
				Map<String, String> onDutyUsers = getOnDutyUsers(modalityName);

				// Placeholders and params are appended in the same loop, so they stay aligned. The
				// TreeMap keeps the column order sorted and repeatable.
				for (Map.Entry<String, String> entry : onDutyUsers.entrySet()) {
					sql.append(",");
					sql.append(entry.getKey());
					sql.append("=?");
					params.add(entry.getValue());
				}
			}

			sql.append(" where ExamID=?");
			params.add(examID);

			// The inner catch logs failures of the update or the notifications without rethrowing.
			// Once the update has returned true, a notification failure still leaves success true.
			try {
				success = executeUpdate(connection, sql.toString(), params.toArray(new String[params.size()]));
				if (!"".equals(examID)) {
					WorklistManager worklistManager = new WorklistManager();
					worklistManager.manage(examID, "arrived");
					RISUnSynchroMess.send(examID, "arrived", true);
				} else {
					LOGGER.error("examID is empty,cann't dispatch message!");
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		} finally {
			// The connection is closed before consumable generation, because that manager does not
			// take this connection.
			DatabaseUtil.safeCloseConnection(connection);
		}

		// Consumables are generated only after a successful status update. Integer.parseInt here
		// sits outside any try, so a non-numeric examID propagates as NumberFormatException.
		if (success && isConsumableManagementEnabled()) {
			generateExamConsumableMaterial(examID);
		}

		LOGGER.info(" a patient arrive to exam. The ExamID is " + examID);
		AuditUtil.auditOperationEventByExamID(8, examID, auditCom, null, success, null);

		return success;
	}

	/**
	 * The property is read from the ClientInitiateInfo service on each call. Only a
	 * case-insensitive "true" enables it; null or any other text disables it.
	 */
	private boolean shouldUpdateDutyUserWhenArriving() {
		ClientInitiateInfoOperations clientInfo = (ClientInitiateInfoOperations) ServiceFactory
				.getService("ClientInitiateInfo");

		return StringUtils.equalsIgnoreCase("true", clientInfo.getGlobalProperty("UpdateDutyUserWhenArriving"));
	}

	/**
	 * Binds every parameter as a string in positions 1..n. Returns true only when at least one row
	 * changed, so an examID that matches nothing yields false. The statement is closed here; the
	 * connection stays owned by the caller.
	 */
	private static boolean executeUpdate(Connection connection, String sql, String... params) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			return ps.executeUpdate() > 0;
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Copies every row into String arrays so the result set can be closed before returning. No
	 * rows yields a zero-length array, which callers test with length before indexing [0].
	 */
	private static String[][] executeQuery(Connection connection, String sql, String... params) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			int columnCount = rs.getMetaData().getColumnCount();
			List<String[]> rows = new ArrayList<String[]>();
			while (rs.next()) {
				String[] row = new String[columnCount];
				for (int i = 0; i < columnCount; i++) {
					row[i] = rs.getString(i + 1);
				}
				rows.add(row);
			}
			return rows.toArray(new String[rows.size()][]);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Same lookup rule as shouldUpdateDutyUserWhenArriving, on the isConsumableManagementEnabled
	 * property.
	 */
	private boolean isConsumableManagementEnabled() {
		ClientInitiateInfoOperations clientInfo = (ClientInitiateInfoOperations) ServiceFactory.getService("ClientInitiateInfo");

		return StringUtils.equalsIgnoreCase("true", clientInfo.getGlobalProperty("isConsumableManagementEnabled"));
	}

	private void generateExamConsumableMaterial(String examID) {
		new ExamConsumableMaterialManager().saveExamConsumableMaterial(Integer.parseInt(examID));
	}

	/**
	 * Builds the ExamInfo column-to-user map used by arrival. A provider error returns the empty
	 * map, so arrival then updates only status and time.
	 */
	private Map<String, String> getOnDutyUsers(String modalityName) {
		Map<String, String> columnNameAndValue = new TreeMap<String, String>();
		// Positionally paired with examInfoStatisticTags below: the provider's answer for
		// dutyUserTags[i] is stored in the column for examInfoStatisticTags[i]. Reordering one
		// array requires reordering the other.
		String[] dutyUserTags = {
				"du:WAIT,0314", "du:WAIT,0450",
				"du:WAIT,0315", "du:WAIT,0451",
				"du:WAIT,0317", "du:WAIT,0453",
				"du:WAIT,0318", "du:WAIT,0454",
				"du:WAIT,0316", "du:WAIT,0452",
				"du:WAIT,0662", "du:WAIT,0661"
		};
		String[] dutyUserInfo;

		try {
			dutyUserInfo = DutyUsersFactory.getProvider().getDutyUsers(modalityName, dutyUserTags);
		} catch (CEException ex) {
			LOGGER.error(ex.getMessage(), ex);

			return columnNameAndValue;
		}

		// ExamInfo statistic tags, in the same order as the duty user tags above
		String[] examInfoStatisticTags = {
				"e:WAIT,0282", "e:0008,1070",
				"e:WAIT,0286", "e:WAIT,0285",
				"e:WAIT,0288", "e:WAIT,0287",
				"e:WAIT,0290", "e:WAIT,0289",
				"e:WAIT,0284", "e:WAIT,0283",
				"e:WAIT,0660", "e:WAIT,0659"
		};

		// The loop runs over the provider's answer, which must not be longer than the twelve tags.
		// Empty answers are skipped, so their columns keep their current values. Example: a
		// non-empty dutyUserInfo[1] fills the column named for "e:0008,1070".
		for (int i = 0; i < dutyUserInfo.length; i++) {
			if (StringUtils.isNotEmpty(dutyUserInfo[i])) {
				try {
					// A tag that FieldTagInfo cannot resolve is logged and skipped; the remaining
					// entries are still added.
					columnNameAndValue.put(FieldTagInfo.getFieldNameByTag(examInfoStatisticTags[i]),
							dutyUserInfo[i]);
				} catch (CEInvalidParameterException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}

		return columnNameAndValue;
	}

	/**
	 * Joins ExamInfo to ModalityInfo on ModalityID. Integer.valueOf runs inside the try, so a
	 * non-numeric examID, like a missing row or any SQL error, yields null.
	 */
	private String getModalityNameByExamID(String examID, Connection con) {
		PreparedStatement stmt = null;
		ResultSet re = null;
		String sql = "select ModalityName from ExamInfo, ModalityInfo where ExamInfo.ModalityID = ModalityInfo.ModalityID and examID =?";

		try {
			stmt = con.prepareStatement(sql);
			stmt.setInt(1, Integer.valueOf(examID));
			re = stmt.executeQuery();
			if (re == null || (!re.next())) {
				return null;
			} else {
				return re.getString(1);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		} finally {
			DatabaseUtil.safeCloseResultSet(re);
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Returns an arrived exam to status 1, clears the arrival date, time and printer fields,
	 * resets related print jobs, drops its ExamPJobRelation rows and, when enabled, its
	 * consumables. Invalid or final status returns true with no change and no audit.
	 */
	public boolean cancelArrival(String examID, String user, AuditCommon auditCom) {
		Connection connection = ConnectionPool.getConnection();
		String sql = "update ExamInfo set ExamSatus='1', ExamArrivalDate='' " +
				",ExamArrivalTime='' " +
				",printer='',printStatus='' " + " where ExamID=?";
		String sql2 = "select ExamArrivalDate,ExamArrivalTime from ExamInfo where ExamID=?";
		boolean success = false;
		// Starts as an empty array so the log after finally can test length even if the query
		// threw.
		String[][] data = new String[0][];

		try {
			int status = ExamInfoTM.instance().getExamStatus(examID, connection);
			int verifyValue = ActionStatusVerifier.validCancelArrivedStatus(status);
			if (ActionStatusVerifier.isInvalidStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is not Arrived.");

				return true;
			} else if (ActionStatusVerifier.isFinalStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is final status(" + status + ").");
				return true;
			}

			LOGGER.debug(sql2);
			// The old arrival date and time are read before the update so the log can report what
			// was cleared.
			data = executeQuery(connection, sql2, examID);
			LOGGER.debug(sql);
			// success reflects only this ExamInfo update. The print job, relation and consumable
			// steps run in autocommit mode; an exception in them is logged and success keeps its
			// value.
			success = executeUpdate(connection, sql, examID);

			String deleteExamPJobRelationSQL = "DELETE FROM ExamPJobRelation WHERE  ExamID=?";
			//update printjob status to pending
			PrintJobTM.getInstance().updateRelationPJobStatusByExamID(examID, connection);
			LOGGER.debug(deleteExamPJobRelationSQL);
			executeUpdate(connection, deleteExamPJobRelationSQL, examID);

			if (StringUtils.isNotEmpty(examID)) {
				// Consumable rows are removed on the same connection before the worklist and
				// message notifications.
				deleteExamConsumableMaterialIfEnabled(examID, connection);
				WorklistManager worklistManager = new WorklistManager();
				worklistManager.manage(examID, "cancleArrived");
				RISUnSynchroMess.send(examID, "cancleArrived", true);
			} else {
				LOGGER.error("examID is empty,cann't dispatch message!");
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}

		if (success) {
			if (data.length > 0) {
				LOGGER.info("user " + user + " cancel an arrival-exam whose ExamID is " + examID + " whose old data is " + " the examArrivalDate " + data[0][0] + " and examArrivalTime " + data[0][1]);
			}
		}
		AuditUtil.auditOperationEventByExamID(9, examID, auditCom, null, success, null);
		return success;
	}

	private void deleteExamConsumableMaterialIfEnabled(String examID, Connection connection) throws SQLException {
		if (isConsumableManagementEnabled()) {
			ExamConsumableMaterialDAO examConsumableMaterialDAO = new ExamConsumableMaterialDAO();
			examConsumableMaterialDAO.deleteExamConsumableMaterialByExamID(Integer.parseInt(examID), connection);
		}
	}

	/**
	 * Empty date and time make examedOnStudyDateTime keep the current system date and time.
	 */
	public boolean examed(String examID, AuditCommon auditCom) {

		return examedOnStudyDateTime(examID, "", "", auditCom);
	}

	/**
	 * Returns an exam to status 0, clearing schedule, arrival, exam, print and study fields,
	 * setting cancel_action=1 and ReportID=0. The steps run in order: status check, snapshot read,
	 * external onCancelExam, update, ScheduleTemp delete, print job and relation cleanup, order
	 * counter, notifications, post-processing removal, snapshot log. A locked exam returns false
	 * with no audit.
	 */
	public boolean cancelExam(String examID, AuditCommon auditCom) {
		Connection connection = ConnectionPool.getConnection();
		ResultSet data = null;
		PreparedStatement ps = null;
		String[] date = RuntimeUtil.getSystemTime();

		// ExamCanceledDate receives the date and time joined by a space (see the call below).
		String sql = "update ExamInfo set ExamSatus='0', ExamCanceledDate=?"
				+ ",PreExamExamDate=''"
				+ ",PreExamExamTime=''"
				+ ", ExamArrivalDate=''"
				+ ",ExamArrivalTime=''"
				+ ",PreExamScheduleDate='' "
				+ " ,PreExamScheduleTime=''"
				+ ",ScheduleTempID=''"
				+ ",StudyInstanceUID=''"
				+ " ,cancel_action=1"
				+ " ,ReportID=0 "
				+ " ,PostExamTypistName = '' "
				+ " ,printer= '' "
				+ " ,printStatus= '' "
				+ " where ExamID=?";

		// Snapshot of the row before cancelling. It supplies the Locked check, the ScheduleTempID
		// to delete and the old-value log at the end.
		String sql2 = "select ExamSatus, ScheduleTempID,PreExamExamDate,PreExamExamTime"
				+ ", ExamArrivalDate,ExamArrivalTime, ProcedureStepID, ModalityID, PreExamModality, PreExamScheduleDate, PreExamScheduleTime, Locked from ExamInfo where ExamID=?";
		String sql3 = "delete from ScheduleTemp where ScheduleTempID=?";
		String deleteExamPJobRelationSQL = "DELETE FROM ExamPJobRelation WHERE  ExamID=?";
		boolean success = false;

		try {
			int status = ExamInfoTM.instance().getExamStatus(examID, connection);
			int verifyValue = ActionStatusVerifier.validCancelArrivedExamStatus(status);
			if (ActionStatusVerifier.isInvalidStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is not Arrived.");

				return true;
			} else if (ActionStatusVerifier.isFinalStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is final status(" + status + ").");
				return true;
			}

			ps = connection.prepareStatement(sql2);
			ps.setString(1, examID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			data = ps.executeQuery();
			if (data.next()) {
				// Any non-zero Locked value stops the cancel before any external or local change.
				if (data.getInt("Locked") != 0) {
					return false;
				}
			}
			//CPACS Cancel Exam.
			RXServerFactory.instance().createExamManIntegration().onCancelExam(examID);

			LOGGER.debug(sql);
			success = executeUpdate(connection, sql, date[0] + " " + date[1], examID);
			// Reads ScheduleTempID from the still-open snapshot cursor, which stays on its row
			// until finally closes it.
			executeUpdate(connection, sql3, data.getString("ScheduleTempID"));
			//update printjob status to pending
			PrintJobTM.getInstance().updateRelationPJobStatusByExamID(examID, connection);
			executeUpdate(connection, deleteExamPJobRelationSQL, examID);

			// Uses the status read before the update, so only a cancel from status 3 lowers the
			// order's examed count. Example: from 3, the count drops by 1; from 2, it is
			// unchanged.
			if ((success) && (status == 3)) {
				String orderID = ExamInfoTM.instance().getOrderIDByExamID(examID, connection);
				OrderProcessOperations orderProcess = (OrderProcessOperations) ServiceFactory.getService("OrderProcess");

				orderProcess.addCountOfExamed(orderID, -1);
			}

			if (!StringUtils.isEmpty(examID) && success) {
				deleteExamConsumableMaterialIfEnabled(examID, connection);
				WorklistManager worklistManager = new WorklistManager();
				worklistManager.manage(examID, "cancelExam");
				RISUnSynchroMess.send(examID, "cancelExam", true);
			} else {
				LOGGER.error("examID is empty,cann't dispatch message!");
			}

			// Post-processing rows for the exam are removed and a removeppmhistoryChange JMS
			// message carries the examID.
			if (StringUtils.isNotEmpty(examID) && success) {
				new PostProcessInfoDao().removePostProcess(examID);
				if (null != examID && !examID.isEmpty()) {
					JMSHelper.sendMessage("removeppmhistoryChange", examID);
				}
			} else {
				LOGGER.error("examID is empty");
			}

			StringBuilder oldInfo = new StringBuilder();
			oldInfo.append("the exam of a patient is canceled. The ExamID is ").append(examID).append(" whose old data is" + " :");

			// The old-value log lists every snapshot column as name=value, read from the same
			// cursor row.
			ResultSetMetaData rsMetaData = data.getMetaData();
			int columnCount = rsMetaData.getColumnCount();

			for (int i = 1; i <= columnCount; i++) {
				oldInfo.append(rsMetaData.getColumnName(i)).append("=").append(data.getString(i));
			}
			LOGGER.info(oldInfo.toString());
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			// Closes the connection, statement and snapshot result set together.
			DatabaseUtil.safeCloseAll(connection, ps, data);
		}

		AuditUtil.auditOperationEventByExamID(18, examID, auditCom, null, success, null);
		return success;
	}

	@Override
	public String[] getLinkedStudies(long examID) {
		if (isBackupServerIntegratedWithCPACS()) {
			return getLinkedStudiesOnBackupServer(examID);
		}

		return getMatchedStudies(examID, MatchInfoHelper.getStudyIdentifierColumn());
	}

	/**
	 * Same lookup as getLinkedStudies, but always reads the SUID column and never uses the
	 * backup-server branch.
	 */
	public String[] getLinkedSUIDs(long examID) {
		return getMatchedStudies(examID, "SUID");
	}

	/**
	 * Collects the MPPS study identifiers linked to an exam. With IW as backend, only studies
	 * whose pacsstudy status is 'CM' are returned, and the single selected column is aliased SUID.
	 * examID is a long, so only its decimal digits enter the SQL text.
	 */
	private String[] getMatchedStudies(long examID, final String studyIdentifierColumn) {
		Connection connection = ConnectionPool.getConnection();
		final QueryStatement qs = new QueryStatement(connection);
		String sql;

		//when integrated with IW(backend IW)
		if (isIntegratedWithIW()) {
			sql = " SELECT  study_id AS SUID " +
					"   FROM pacsstudy INNER JOIN MPPS " +
					"ON pacsstudy.study_instance_uid = MPPS.SUID " +
					" WHERE pacsstudy.study_status = 'CM' " +
					"    AND MPPS.ExamID = '" + examID + "'";
		} else {
			sql = "select * from MPPS where ExamID='" + examID + "'";
		}

		LOGGER.debug(sql);

		try {
			final List<String> linkedStudies = new ArrayList<String>();

			// The handler fills the enclosing list; its return value is not used, and the result
			// is built from that list.
			qs.executeQueryExT(sql, new QueryStatement.ResultSetHandler() {
				@Override
				public Object handleResultSet(ResultSet resultSet) throws SQLException {
					while (resultSet.next()) {
						linkedStudies.add(resultSet.getString(studyIdentifierColumn));
					}

					return linkedStudies;
				}
			});

			return linkedStudies.toArray(new String[linkedStudies.size()]);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);

			// A query failure returns an empty array, which callers cannot tell apart from an exam
			// with no links.
			return new String[0];
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Both global properties must equal the given constants exactly (case-sensitive) for the
	 * backup-server path.
	 */
	private boolean isBackupServerIntegratedWithCPACS() {
		String serverType = ConfigUtil.getGlobalPropertyValue("ServerType");
		String pacsType = ConfigUtil.getGlobalPropertyValue("backendPACS");

		return ("GEMINI".equals(pacsType)) && ("BACKUP".equals(serverType));
	}

	/**
	 * Returns at most one element: the exam's StudyInstanceUID, or an empty array when that is
	 * empty or null.
	 */
	private String[] getLinkedStudiesOnBackupServer(long examID) {
		String studyUID = ExamInfoTM.instance().getStudyUIDByExamID(String.valueOf(examID));
		if (!StringUtils.isEmpty(studyUID)) {
			String[] studyUIDs = new String[1];
			studyUIDs[0] = studyUID;

			return studyUIDs;
		}

		return new String[0];
	}

	// The IW integration flag is read once and cached; changing the setting needs a server restart.
	private boolean isIntegratedWithIW() {
		// The comparison trims the value and ignores case; a missing property counts as not IW.
		if (integratedWithIW == -1) {
			ImpClientInitiateInfo globalInfo = new ImpClientInitiateInfo();
			String backend = globalInfo.getGlobalProperty("backendPACS");

			if ((backend != null) && (backend.trim().equalsIgnoreCase("IW"))) {
				integratedWithIW = 1;
			} else {
				integratedWithIW = 0;
			}
		}

		return (integratedWithIW == 1);
	}

	/**
	 * Reverse of getMatchedStudies. The identifier column name comes from MatchInfoHelper and is
	 * placed in the SQL text; suid is bound. Every matching MPPS row's ExamID is returned, and a
	 * SQL error yields an empty array.
	 */
	public String[] getLinkedExams(String suid) {
		Connection connection = ConnectionPool.getConnection();
		final String studyIdentifierColumn = MatchInfoHelper.getStudyIdentifierColumn();
		String sql = "select * from MPPS where " + studyIdentifierColumn + "=?";
		PreparedStatement ps = null;
		ResultSet resultSet = null;

		try {
			final List<String> vecLinkedExams = new ArrayList<String>();

			ps = connection.prepareStatement(sql);
			ps.setString(1, suid);
			resultSet = ps.executeQuery();
			while (resultSet.next()) {
				vecLinkedExams.add(resultSet.getString("ExamID"));
			}

			return vecLinkedExams.toArray(new String[vecLinkedExams.size()]);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);

			return new String[0];
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, resultSet);
		}
	}

	/**
	 * Marks the exam as status 4 instead of removing the row. A locked exam throws ServException.
	 * When the exam has an accession number, the external deletion runs first. Its
	 * VerifiedImagesExist and ImagesCountZero outcomes do not stop the local delete but are
	 * rethrown as a ServException afterward.
	 */
	public void deleteExam(String examID, AuditCommon auditCom) throws ServException {
		String sql = "update ExamInfo set ExamSatus='4' where ExamID=?";

		String sql2 = "select Locked, ExamSatus from ExamInfo where ExamID=?";
		Connection connection = ConnectionPool.getConnection();
		ResultSet data = null;
		PreparedStatement ps = null;
		// Stays 0 when no ExamInfo row exists, so the examed counter is then left alone while the
		// exam counter is still lowered.
		int status = 0;
		String warnMsg = "";
		try {
			ps = connection.prepareStatement(sql2);
			ps.setString(1, examID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			data = ps.executeQuery();

			if (data.next()) {
				if (data.getInt("Locked") != 0) {
					LOGGER.error("The requested procedure is locked, you can't delete the requested procedure.");
					throw new ServException("The requested procedure is locked, you can't delete the requested procedure.");
				}
				status = data.getInt("ExamSatus");
			}

			//Only delete the CPACS exam when the exam has an accession number
			if (StringUtils.isNotEmpty(DBQueryer.getAccessionNumByExamID(examID))) {

				LOGGER.debug("CPACS Exam need be Deleted!");

				try {
					// Only these two exception types are turned into a deferred warning. Any other
					// PacsException skips the local update and reaches the PacsException catch,
					// which audits a failure.
					RXServerFactory.instance().createExamManIntegration().onDeleteExam(examID);
				} catch (VerifiedImagesExistException vex) {
					LOGGER.error(vex.getMessage(), vex);
					warnMsg = vex.getMessage();
				} catch (ImagesCountZeroException ex) {
					LOGGER.error(ex.getMessage(), ex);
					warnMsg = ex.getMessage();
				}
			} else {
				LOGGER.debug("CPACS Exam needn't be Deleted!");
			}

			//delete exam after the CPACS deletion.
			if (!StringUtils.isEmpty(examID)) {
				// The update count is not checked; both order counters are adjusted whatever it
				// returned.
				executeUpdate(connection, sql, examID);

				String orderID = ExamInfoTM.instance().getOrderIDByExamID(examID, connection);
				OrderProcessOperations orderProcess = (OrderProcessOperations) ServiceFactory.getService("OrderProcess");

				// status is the value read before the update. Example: deleting an exam in status
				// 3 lowers both examed and exam counts by 1; in status 2, only the exam count.
				if (status == 3) {
					orderProcess.addCountOfExamed(orderID, -1);
				}
				orderProcess.addCountOfExam(orderID, -1);

				WorklistManager worklistManager = new WorklistManager();
				worklistManager.manage(examID, "delExam");
				RISUnSynchroMess.send(examID, "delExam", true);
			} else {
				LOGGER.error("examID is empty,cann't dispatch message!");
			}
		} catch (PacsException e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamID(19, examID, auditCom, null, false, null);
			throw new ServException(e.getMessage());
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamID(19, examID, auditCom, null, false, null);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(data);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}

		// The success audit is written before the deferred warning is thrown, so a caller can
		// receive a ServException for an exam that was deleted.
		AuditUtil.auditOperationEventByExamID(19, examID, auditCom, null, true, null);

		if (!StringTools.isEmpty(warnMsg)) {
			throw new ServException(warnMsg);
		}
	}

	/**
	 * Takes an examined exam back to status 2 and clears the exam date and time, owner, forwarder,
	 * ReportID and typist. ExamCanceledDate is set to the date only, without the time. Matching
	 * owner data in exam_attach_info is cleared as well. A locked exam returns false with no
	 * audit.
	 */
	public boolean cancelExamed(String examID, AuditCommon auditCom) {
		Connection connection = ConnectionPool.getConnection();
		String[] date = RuntimeUtil.getSystemTime();
		// Back to arrived and clear the post exam information.
		String sql = "update ExamInfo set ExamSatus='2' " +
				",ExamCanceledDate=?" + ",PreExamExamDate=''" + ",PreExamExamTime='' " +
				" ,OwnerID=0 " +
				" ,OwnerName='' " +
				" ,forwarder_id=0 " +
				" ,forwarder_name='' " +
				" ,ReportID=0 " +
				" ,PostExamTypistName = '' " +
				" where ExamID=?";

		String sql2 = "select PreExamExamDate,PreExamExamTime,Locked,ExamSatus from ExamInfo where ExamID=?";

		boolean success = false;
		String[][] data = new String[0][];

		try {
			int status = ExamInfoTM.instance().getExamStatus(examID, connection);
			int verifyValue = ActionStatusVerifier.validCancelExamedStatus(status);
			if (ActionStatusVerifier.isInvalidStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is not examed.");

				return true;
			} else if (ActionStatusVerifier.isFinalStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is final status(" + status + ").");
				return true;
			}

			LOGGER.debug(sql2);
			// Column indexes in the returned rows: 0 PreExamExamDate, 1 PreExamExamTime, 2 Locked,
			// 3 ExamSatus. If no row exists, data[0] throws and the catch leaves success false.
			data = executeQuery(connection, sql2, examID);

			if (Integer.valueOf(data[0][2]).intValue() != 0) {
				return false;
			}

			LOGGER.debug(sql);
			success = executeUpdate(connection, sql, date[0], examID);
			// Clear the owner information in exam_attach_info as well.
			clearOwnerInfoInExamAttachInfoTable(examID, connection);
			if (success) {
				if (data.length > 0) {

					// Compares with the status read before the update, so only an exam that was in
					// status 3 lowers the order's examed count.
					if (data[0][3].equals("3")) {
						String orderID = ExamInfoTM.instance().getOrderIDByExamID(examID, connection);
						OrderProcessOperations orderProcess = (OrderProcessOperations) ServiceFactory.getService("OrderProcess");

						orderProcess.addCountOfExamed(orderID, -1);
						LOGGER.info("the exam of a patient is canceled examed. The ExamID is " + examID + " whose old data is " + " the PreExamExamDate " + data[0][0] + " and the PreExamExamTime " + data[0][1]);
					}
				}
			}

			if (StringUtils.isNotEmpty(examID) && success) {
				WorklistManager worklistManager = new WorklistManager();
				worklistManager.manage(examID, "cancelExamed");
				RISUnSynchroMess.send(examID, "cancelExamed", true);
			} else {
				LOGGER.error("examID is empty,cann't dispatch message!");
			}

			// Only the post-processing history message is sent here; unlike cancelExam, no
			// PostProcessInfoDao rows are removed.
			if (StringUtils.isNotEmpty(examID) && success) {
				if (null != examID && !examID.isEmpty()) {
					JMSHelper.sendMessage("removeppmhistoryChange", examID);
				}
			} else {
				LOGGER.error("examID is empty");
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}

		if (success) {
			if (data.length > 0) {
				LOGGER.info("the exam of a patient is canceled examed. The ExamID is " + examID + " whose old data is " + " the PreExamExamDate " + data[0][0] + " and the PreExamExamTime " + data[0][1]);
			}
		}
		AuditUtil.auditOperationEventByExamID(11, examID, auditCom, null, success, null);
		return success;
	}

	// Clears the owner, forwarder and post processing information of the exam.
	private void clearOwnerInfoInExamAttachInfoTable(String examID, Connection conn) throws SQLException {
		String sql = "UPDATE exam_attach_info SET  "
				+ " level1_owner_id = 0 "
				+ ", level1_owner_name = '' "
				+ ", level2_owner_id = 0 "
				+ ", level2_owner_name = '', "
				+
				" ppm_owner_id = 0, ppm_owner_name = '', ppm_forwarder_id = 0, "
				+ " ppm_forwarder_name = '', ppm_distribute_time = '' "
				+ " WHERE ExamID = ? ";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			// examID is parsed as an int, so a non-numeric id fails with NumberFormatException
			// rather than SQLException. The row count is not checked, so an exam with no
			// exam_attach_info row is left as is.
			ps.setInt(1, Integer.parseInt(examID));
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Returns a scheduled exam to status 0 and removes its ScheduleTemp row. onCancelSchedule is
	 * called before the local transaction, so a later rollback does not undo the external call.
	 * Invalid or final status returns true with no change and no audit.
	 */
	public boolean cancelSchedule(String examID, AuditCommon auditCom) {
		String sql1 = " select ScheduleTempID from ExamInfo where ExamID=?";
		String sql2 = " update ExamInfo set PreExamScheduleDate='' ,PreExamScheduleTime='' " +
				",ExamSatus='0'  where ExamID=?";
		String sql3 = " delete from ScheduleTemp where ScheduleTempID=?";
		Connection con = ConnectionPool.getConnection();
		boolean success = false;

		try {
			int status = ExamInfoTM.instance().getExamStatus(examID, con);
			int verifyValue = ActionStatusVerifier.validCancelScheduleStatus(status);
			if (ActionStatusVerifier.isInvalidStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is not Scheduled.");

				return true;
			} else if (ActionStatusVerifier.isFinalStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is final status(" + status + ").");
				return true;
			}

			//CPACS(Clinical PACS) Integration: CPACS Cancel Schedule.
			LOGGER.debug("CPACS Cancel Schedule.");
			RXServerFactory.instance().createExamManIntegration().onCancelSchedule(examID);

			LOGGER.debug(sql1);

			String[][] scheduleRows = executeQuery(con, sql1, examID);
			// null when no ExamInfo row exists; then only the ExamInfo update runs.
			String[] scheduleID = scheduleRows.length > 0 ? scheduleRows[0] : null;

			// Autocommit is switched off only after the reads, so the ExamInfo update and the
			// ScheduleTemp delete commit together. Any exception rolls both back, and finally
			// restores autocommit before the connection returns to the pool.
			con.setAutoCommit(false);
			LOGGER.debug(sql2);
			executeUpdate(con, sql2, examID);
			if (scheduleID != null) {
				LOGGER.debug(sql3);
				executeUpdate(con, sql3, scheduleID[0]);
			}

			success = true;
			LOGGER.info("cancel schedule of exam,the ExamID is  " + examID);
			con.commit();

			// Notifications run after commit. An exception there is logged, the rollback finds
			// nothing pending, and success stays true.
			if (StringUtils.isNotEmpty(examID)) {
				WorklistManager worklistManager = new WorklistManager();
				worklistManager.manage(examID, "cancelSchedule");
				RISUnSynchroMess.send(examID, "cancelSchedule", true);
			} else {
				LOGGER.error("examID is empty,cann't dispatch message!");
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
		} finally {
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}

		AuditUtil.auditOperationEventByExamID(7, examID, auditCom, null, success, null);
		return success;
	}

	/**
	 * Same transaction shape as cancelSchedule, with two differences. It also clears
	 * ProcedureStepID, ModalityID and PreExamModality, and it makes no external integration call.
	 * It reuses the cancelSchedule status check, notification action and audit code.
	 */
	public boolean cancelDSASchedule(String examID, AuditCommon auditCom) {
		final String sql1 = "select ScheduleTempID from ExamInfo where ExamID=?";
		final String sql2 = "update ExamInfo set ProcedureStepID='',ModalityID='',PreExamModality='',PreExamScheduleDate='',PreExamScheduleTime='',ExamSatus='0'"
				+ " where ExamID=?";
		String sql3 = "delete from ScheduleTemp where ScheduleTempID=?";
		final Connection con = ConnectionPool.getConnection();
		boolean success = false;
		try {
			int status = ExamInfoTM.instance().getExamStatus(examID, con);
			int verifyValue = ActionStatusVerifier.validCancelScheduleStatus(status);
			if (ActionStatusVerifier.isInvalidStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is not Scheduled.");
				return true;
			} else if (ActionStatusVerifier.isFinalStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is final status(" + status + ").");
				return true;
			}
			LOGGER.debug(sql1);
			String[][] scheduleRows = executeQuery(con, sql1, examID);
			String[] scheduleID = scheduleRows.length > 0 ? scheduleRows[0] : null;
			con.setAutoCommit(false);
			LOGGER.debug(sql2);
			executeUpdate(con, sql2, examID);
			if (scheduleID != null) {
				LOGGER.debug(sql3);
				executeUpdate(con, sql3, scheduleID[0]);
			}
			success = true;
			LOGGER.info("cancel schedule of exam,the ExamID is  " + examID);
			con.commit();

			if (StringUtils.isNotEmpty(examID)) {
				WorklistManager worklistManager = new WorklistManager();
				worklistManager.manage(examID, "cancelSchedule");
				RISUnSynchroMess.send(examID, "cancelSchedule", true);
			} else {
				LOGGER.error("examID is empty,cann't dispatch message!");
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
		} finally {

			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}

		AuditUtil.auditOperationEventByExamID(7, examID, auditCom, null, success, null);
		return success;
	}

	/**
	 * Finds the report joined to the exam and returns false when there is none or its Distributed
	 * value is 0. Otherwise every exam sharing that report loses its ReportDistribute rows and the
	 * report flag is reset, all in one transaction. Audits and messages go out per exam after
	 * commit.
	 */
	public boolean cancelDistributeReport(String examID, String userID, AuditCommon auditCom) {
		Connection con = ConnectionPool.getConnection();
		PreparedStatement statement = null;
		// Starts true; only an exception sets it false.
		boolean success = true;
		try {
			String query = "select Report.ReportID,Report.Distributed from Report,ExamInfo "
					+ "where Report.ReportID=ExamInfo.ReportID and ExamInfo.ExamID=?";
			statement = con.prepareStatement(query);
			statement.setString(1, examID);
			LOGGER.debug(query);
			ResultSet set = statement.executeQuery();
			if (set.next()) {
				String reportID = set.getString(1);
				int distributed = set.getInt(2);
				// Closed here because this result set is not closed in the finally block.
				DatabaseUtil.safeCloseResultSet(set);

				if (distributed == 0) {
					return false;
				}

				DatabaseUtil.safeSetAutoCommit(con, false);

				// The list is found by ReportID, so it includes the requested exam itself.
				List<Integer> examList = getExamListByReportID(con, reportID);
				// Lets only the first exam reset Report.Distributed. Example: for exams 10 and 11
				// on one report, the call for 10 deletes its rows and sets Distributed='0'; the
				// call for 11 only deletes its rows.
				boolean hasUpdated = false;
				for (int tmpExamID : examList) {
					cancelDistributeOneExam(reportID, tmpExamID + "", userID, con, hasUpdated);
					hasUpdated = true;
				}
				con.commit();

				for (int tmpExamID : examList) {
					AuditUtil.auditOperationEventByExamID(32, tmpExamID + "", auditCom, null, success, null);
					RISUnSynchroMess.send(tmpExamID + "", "cancelDisRep", true);
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			success = false;
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
		} finally {
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(con);
		}
		return success;
	}

	/**
	 * Errors roll back the caller's connection and are then rethrown unchecked, so the caller
	 * reports failure.
	 */
	private void cancelDistributeOneExam(String reportID, String examID, String userID, Connection con,
			boolean hasUpdated) {

		PreparedStatement ps = null;

		try {
			String sql = "delete from ReportDistribute where ExamID=?";
			try {
				ps = con.prepareStatement(sql);
				ps.setString(1, examID);
				ps.executeUpdate();

				LOGGER.info(userID + " has delete an report for exam " + examID);
			} finally {
				DatabaseUtil.safeCloseStatement(ps);
			}

			// Skipped once an earlier exam of the same report has already reset the flag in this
			// transaction.
			if (!hasUpdated) {
				sql = "update Report set Distributed='0' where ReportID=?";
				ps = con.prepareStatement(sql);
				ps.setString(1, reportID);
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
			throw new IllegalStateException(e);
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Records a report distribution for every exam sharing the requested exam's report, in one
	 * transaction. The caller's RepDistrInfo is reused for each exam, and its examID field ends
	 * holding the last exam in the list. Returns false when the exam has no report or any step
	 * fails.
	 */
	public boolean distributeReport(RepDistrInfo distrInfo, String userID, AuditCommon auditCom) {
		Connection con = ConnectionPool.getConnection();
		boolean success = true;
		try {
			String query = "select Report.ReportID,Report.Distributed from Report,ExamInfo "
					+ "where Report.ReportID=ExamInfo.ReportID and ExamInfo.ExamID=?";
			PreparedStatement statement = null;
			ResultSet set = null;
			// Read once before the loop, so every exam takes the same insert-or-update branch even
			// though the first insert sets the flag to 1. Example: Distributed 0 with two exams
			// gives two inserted rows and two flag updates.
			int distributed = 0;
			String reportID = null;
			try {
				statement = con.prepareStatement(query);
				statement.setString(1, distrInfo.examID);
				set = statement.executeQuery();
				if (set.next()) {
					reportID = set.getString(1);
					distributed = set.getInt(2);
				} else {
					return false;
				}
			} finally {
				DatabaseUtil.safeCloseResultSet(set);
				DatabaseUtil.safeCloseStatement(statement);
			}

			// Read while still in autocommit mode; only the writes below share the transaction.
			List<Integer> examList = getExamListByReportID(con, reportID);

			DatabaseUtil.safeSetAutoCommit(con, false);
			for (int tmpExamID : examList) {
				// The shared info object is retargeted to each exam before distributeOneExam reads
				// it.
				distrInfo.examID = tmpExamID + "";
				distributeOneExam(reportID, distributed, distrInfo, userID, con);

			}
			con.commit();


			for (int tmpExamID : examList) {
				AuditUtil.auditOperationEventByExamID(31, tmpExamID + "", auditCom, null, success, null);
				RISUnSynchroMess.send(tmpExamID + "", "DisRep", true);
			}
			return success;
		} catch (Exception e) {
			success = false;
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
			return success;
		} finally {
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	/**
	 * Inserts one ExamFilmDistribute row with count 1 and the current date and time, so each call
	 * adds another row. A non-numeric examID or userID is caught like a SQL error and returns
	 * false.
	 */
	public boolean distributeFilm(String examID, String userID) {
		boolean success = true;
		String[] date = RuntimeUtil.getSystemTime();
		String sql = "INSERT INTO ExamFilmDistribute "
				+ "(ExamID,DistributeCount,DistributeDate,DistributeTime,UserID) "
				+ "VALUES (?,?,?,?,?)";
		PreparedStatement ps = null;
		Connection con = ConnectionPool.getConnection();
		try {
			ps = con.prepareStatement(sql);
			ps.setInt(1, Integer.parseInt(examID));
			ps.setInt(2, 1);
			ps.setString(3, date[0]);
			ps.setString(4, date[1]);
			ps.setInt(5, Integer.parseInt(userID));
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			ps.executeUpdate();
			LOGGER.info(userID + " has distributed an film for exam " + examID);

			RISUnSynchroMess.send(examID + "", "DisFilm", true);
		} catch (Exception e) {
			success = false;
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
			return success;
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(con);
		}
		return success;
	}

	/**
	 * Deletes every film distribution row of the exam and returns true even when none existed.
	 */
	public boolean cancelDistributeFilm(String examID, String userID) {
		boolean success = true;
		String sql = "DELETE FROM ExamFilmDistribute WHERE ExamID=?";
		PreparedStatement ps = null;
		Connection con = ConnectionPool.getConnection();
		try {
			ps = con.prepareStatement(sql);
			ps.setInt(1, Integer.parseInt(examID));

			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			ps.executeUpdate();
			LOGGER.info(userID + " has canceled distributed an film for exam " + examID);

			RISUnSynchroMess.send(examID + "", "cancelDisFilm", true);
		} catch (Exception e) {
			success = false;
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
			return success;
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(con);
		}
		return success;
	}

	/**
	 * Returns the ids of all exams on the report; reportID must parse as an int. A null connection
	 * is passed to safeCloseAll so the caller's connection and transaction stay open.
	 */
	private List<Integer> getExamListByReportID(Connection con, String reportID) throws SQLException {
		String query = "select ExamID from ExamInfo where ReportID=?";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = con.prepareStatement(query);
			pstmt.setInt(1, Integer.parseInt(reportID));
			LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
			rs = pstmt.executeQuery();
			List<Integer> examList = new ArrayList<Integer>();
			while (rs.next()) {
				examList.add(rs.getInt(1));
			}

			return examList;
		} finally {
			DatabaseUtil.safeCloseAll(null, pstmt, rs);
		}
	}

	/**
	 * A distributed value of 1 updates the exam's existing ReportDistribute row. Any other value
	 * inserts a row and sets Report.Distributed='1'. SQL errors roll back the caller's connection
	 * and are rethrown as IllegalStateException, which distributeReport catches and turns into
	 * false.
	 */
	private void distributeOneExam(String reportID, int distributed, RepDistrInfo distrInfo, String userID,
			Connection con) {
		PreparedStatement ps = null;
		try {
			boolean isDistributedBefore = (distributed == 1) ? true : false;
			String[] date = RuntimeUtil.getSystemTime();

			if (!isDistributedBefore) {
				String sql = "insert ReportDistribute (ExamID,FilmPages,CDNumber,DistributeDate,DistributeTime,UserID,GetMan) "
						+ "values (?,?,?,?,?,?,?)";
				try {
					ps = con.prepareStatement(sql);
					ps.setString(1, distrInfo.examID);
					ps.setShort(2, distrInfo.filmPages);
					ps.setShort(3, distrInfo.diskNumbers);
					ps.setString(4, date[0]);
					ps.setString(5, date[1]);
					ps.setString(6, userID);
					ps.setString(7, distrInfo.receiver);
					LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
					ps.executeUpdate();
					LOGGER.info(userID + " has ditributed an report for exam " + distrInfo.examID);
				} finally {
					DatabaseUtil.safeCloseStatement(ps);
				}

				// ps is reassigned after the inner finally closed the insert statement; the outer
				// finally closes this one.
				sql = "update Report set Distributed='1' where ReportID=?";
				ps = con.prepareStatement(sql);
				ps.setString(1, reportID);
				LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
				ps.executeUpdate();
			} else {
				String sql = "update ReportDistribute set FilmPages=?, CDNumber=?, "
						+ "DistributeDate=?, DistributeTime=?,UserID=?,GetMan=? where ExamID=?";
				//update the report distribution info
				ps = con.prepareStatement(sql);
				ps.setShort(1, distrInfo.filmPages);
				ps.setShort(2, distrInfo.diskNumbers);
				ps.setString(3, date[0]);
				ps.setString(4, date[1]);
				ps.setString(5, userID);
				ps.setString(6, distrInfo.receiver);
				ps.setString(7, distrInfo.examID);
				LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
				ps.executeUpdate();
				LOGGER.info(userID + " has changed the information for an distribution");
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
			throw new IllegalStateException(e);
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}

	}

	/**
	 * Inserts a memo and sets ExamInfo.IsHasMemo='1' in one transaction, then notifies through
	 * sendJMS. Returns false when the insert affects no row or SQL fails.
	 */
	public boolean addMemo(String content, int userID, String userName, String examID) {
		Connection con = ConnectionPool.getConnection();
		PreparedStatement ps = null;
		try {
			DatabaseUtil.safeSetAutoCommit(con, false);
			String addMemo = "insert into MemoInfo(Content,UserName,NoteTime,ExamID,UserID)" + "VALUES(?,?,?,?,?)";
			ps = con.prepareStatement(addMemo);

			String[] date = RuntimeUtil.getSystemTime();
			ps.setString(1, content);
			ps.setString(2, userName);
			// NoteTime stores the date and time joined by a space.
			ps.setString(3, date[0] + " " + date[1]);
			ps.setString(4, examID);
			ps.setInt(5, userID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			int updateRow = ps.executeUpdate();
			if (updateRow < 1) {
				return false;
			}
			DatabaseUtil.safeCloseStatement(ps);

			String updateExam = "update ExamInfo set IsHasMemo='1' where ExamID=?";
			ps = con.prepareStatement(updateExam);
			ps.setString(1, examID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			ps.executeUpdate();

			con.commit();
			// Runs after commit on the same connection. An SQLException from it goes to the catch
			// and returns false even though the memo is already stored.
			sendJMS(examID, con);

		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
			return false;
		} finally {
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(con);
		}
		return true;
	}

	/**
	 * Marks the memo 'inactive' instead of deleting it, then sets IsHasMemo from the exam's
	 * remaining active memos. Example: with two active memos, removing one leaves count 1 and the
	 * flag "1"; removing the last gives "0". The count uses the examID argument, so it must be the
	 * memo's own exam.
	 */
	public boolean deleteMemo(@WebParam(partName = "memoID", name = "MemoID", targetNamespace = "http://med.ge.com/rispacs/") String memoID,
			@WebParam(partName = "examID", name = "ExamID", targetNamespace = "http://med.ge.com/rispacs/") String examID) {
		Connection con = ConnectionPool.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			DatabaseUtil.safeSetAutoCommit(con, false);
			String deleteMemo = "update MemoInfo set Status='inactive' where MemoID=?";
			ps = con.prepareStatement(deleteMemo);
			ps.setString(1, memoID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			int updateRow = ps.executeUpdate();
			if (updateRow < 1) {
				return false;
			}
			DatabaseUtil.safeCloseStatement(ps);

			String searchSql = "select count(*) memoCount from MemoInfo where ExamID=? and Status='active'";
			ps = con.prepareStatement(searchSql);
			ps.setString(1, examID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();
			String hasMemo = "0";
			if (rs.next() && (rs.getInt("memoCount") > 0)) {
				hasMemo = "1";
			}
			// Closing the statement also closes its result set under JDBC; rs is closed again in
			// finally.
			DatabaseUtil.safeCloseStatement(ps);

			String updateExam = "update ExamInfo set IsHasMemo=? where ExamID=?";
			ps = con.prepareStatement(updateExam);
			ps.setString(1, hasMemo);
			ps.setString(2, examID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			ps.executeUpdate();

			con.commit();
			sendJMS(examID, con);

		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(con);
			return false;
		} finally {
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseAll(con, ps, rs);
		}
		return true;
	}

	/**
	 * Sends the single-argument RISUnSynchroMess message only when the exam row exists with a
	 * non-null ExamSatus; otherwise it returns false without sending.
	 */
	private boolean sendJMS(String examID, Connection con) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select ExamSatus from ExamInfo where ExamID=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, examID);
			rs = ps.executeQuery();
			String examStatus = null;
			if (rs.next()) {
				examStatus = rs.getString("ExamSatus");
			}
			if (examStatus == null) {
				return false;
			}

			RISUnSynchroMess.send(examID);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}

		return true;
	}

	@Override
	public boolean examedOnStudyDateTime(String examID, String studyDate, String studyTime, AuditCommon auditCom) {
		Connection connection = ConnectionPool.getConnection();
		boolean success = false;
		try {
			success = examedOnStudyDateTime(examID, studyDate, studyTime, auditCom, connection);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}

		return success;
	}

	/**
	 * The caller owns the connection. Unlike arrival, no ActionStatusVerifier check is made: any
	 * exam row is set to status 3 with the given or current date and time.
	 */
	public boolean examedOnStudyDateTime(String examID, String studyDate, String studyTime, AuditCommon auditCom, Connection connection) throws SQLException, ServException {
		// The examed count of the order only changes when the exam status changes.
		int examStatus = ExamInfoTM.instance().getExamStatus(examID, connection);
		String[] date = RuntimeUtil.getSystemTime();
		boolean success = false;

		// studyDate goes through DateUtil.convertDateValue; studyTime is stored as given. Empty
		// values keep the system date or time.
		if (!StringTools.isEmpty(studyDate)) {
			date[0] = DateUtil.convertDateValue(studyDate);
		}

		if (!StringTools.isEmpty(studyTime)) {
			date[1] = studyTime;
		}

		String sql = "update ExamInfo set ExamSatus='3',PreExamExamDate=?,PreExamExamTime=?"
				+ " where ExamID=?";

		LOGGER.debug("update PreExamExamDate for exam:" + examID);
		LOGGER.debug(sql);
		success = executeUpdate(connection, sql, date[0], date[1], examID);

		// The counter rises only on a transition into status 3. Example: from 2 it is incremented
		// by 1; a repeat call on an exam already at 3 only refreshes the date and time.
		if ((success) && (examStatus != 3)) {
			String orderID = ExamInfoTM.instance().getOrderIDByExamID(examID, connection);
			OrderProcessOperations orderProcess = (OrderProcessOperations) ServiceFactory.getService("OrderProcess");

			orderProcess.addCountOfExamed(orderID, 1);
			LOGGER.info("a patient come to exam");
		}

		// The worklist and message notifications are sent even when the update changed no row.
		if (StringUtils.isNotEmpty(examID)) {
			WorklistManager worklistManager = new WorklistManager();
			worklistManager.manage(examID, "examed");
			RISUnSynchroMess.send(examID, "examed", true);
		} else {
			LOGGER.error("examID is empty,cann't dispatch message!");
		}

		if (success) {
			LOGGER.info("a patient come to exam");

			ImpTechInfo service = new ImpTechInfo();
			int techVerifyStatus = service.getTechVerifyStatus(examID);

			// Duty users are copied into statistics only when getTechVerifyStatus returns 0. Blank
			// values are skipped in one loop so tags and values stay paired by index.
			if (techVerifyStatus == 0) {
				try {
					DutyInformation dutyUsersForExam = service
							.getDutyUsersForExam(examID, StatisticInfoTranslator.getExamTags());
					List<String> tags = new ArrayList<String>();
					List<String> values = new ArrayList<String>();
					for (int i = 0; i < dutyUsersForExam.users.length; i++) {
						if (StringUtils.isNotBlank(dutyUsersForExam.users[i].value)) {
							tags.add(dutyUsersForExam.users[i].key);
							values.add(dutyUsersForExam.users[i].value);
						}
					}
					if (!tags.isEmpty()) {

						// Runs on the caller's connection, so it shares any transaction the caller
						// has open.
						service.updateStatisticInfo(examID, tags.toArray(new String[tags.size()]),
								values.toArray(new String[values.size()]), false, AuditHelper.getAuditCommon(8), connection);
					}
				} catch (ServException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}

		AuditUtil.auditOperationEventByExamID(10, examID, auditCom, null, success, null);
		return success;
	}

	/**
	 * Returns the first RadiologistInstruction row for the exam, or null when there is none.
	 * editTime is rendered with Timestamp.toString.
	 */
	private Instruction getInstructionFromDatabase(Connection connection, int requestedProcedureId) throws SQLException {
		PreparedStatement ps = null;
		ResultSet result = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select content, userId, editTime ").append("from RadiologistInstruction  ").append("where ExamId=? ");

		try {
			Instruction instruction = null;

			ps = connection.prepareStatement(sql.toString());
			ps.setInt(1, requestedProcedureId);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			result = ps.executeQuery();

			if (result.next()) {
				instruction = new Instruction();
				instruction.content = result.getString("content");
				instruction.userId = result.getInt("userId");
				instruction.editTime = result.getTimestamp("editTime").toString();
			}

			return instruction;
		} finally {
			DatabaseUtil.safeCloseResultSet(result);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Never returns null: a missing instruction becomes an empty Instruction. SQL errors become
	 * ServException with SERVER_ERROR.
	 */
	public Instruction getInstruction(int requestedProcedureId) throws ServException {
		Connection connection = ConnectionPool.getConnection();

		try {
			Instruction instruction = null;

			try {
				instruction = getInstructionFromDatabase(connection, requestedProcedureId);

				if (instruction == null) {
					instruction = new Instruction();
				}

				return instruction;
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);

				throw new ServException(SERVER_ERROR);
			}
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Stores an instruction as follows: an existing row with blank content is deleted, an existing
	 * row with text is updated, no row with text is inserted, and no row with blank content
	 * changes nothing. The caller's object gets the server time as editTime and is returned. The
	 * message is sent in every case, including no change.
	 */
	public Instruction updateInstruction(int requestedProcedureId, Instruction instruction) throws ServException {
		if (instruction == null) {
			return null;
		}

		Connection connection = ConnectionPool.getConnection();
		PreparedStatement ps = null;
		String content = instruction.content;
		String[] date = RuntimeUtil.getSystemTime();

		instruction.editTime = date[0] + " " + date[1];

		try {
			StringBuilder sql = new StringBuilder();
			Instruction databaseInstruction = getInstructionFromDatabase(connection, requestedProcedureId);

			if (databaseInstruction != null) {
				if (StringUtils.isBlank(content)) {
					sql.append("delete from RadiologistInstruction where ExamId=? ");
					ps = connection.prepareStatement(sql.toString());
					ps.setInt(1, requestedProcedureId);
				} else {
					sql.append("update RadiologistInstruction set content=?,editTime=?,userId=? ").append("where ExamId=?");
					ps = connection.prepareStatement(sql.toString());
					ps.setString(1, content);
					ps.setString(2, instruction.editTime);
					ps.setInt(3, instruction.userId);
					ps.setInt(4, requestedProcedureId);
				}

				LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
				ps.executeUpdate();
			} else if (!StringUtils.isBlank(content)) {
				sql.append("insert RadiologistInstruction(ExamId,content,userId,editTime)").append("values(?,?,?,?)");
				ps = connection.prepareStatement(sql.toString());
				ps.setInt(1, requestedProcedureId);
				ps.setString(2, content);
				ps.setInt(3, instruction.userId);
				ps.setString(4, instruction.editTime);
				LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
				ps.executeUpdate();
			}

			RISUnSynchroMess.send(String.valueOf(requestedProcedureId));
			return instruction;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);

			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, null);
		}
	}

	/**
	 * Finds the patient through the exam's OrderID. Returns an empty string when no row matches;
	 * any failure becomes ServException with SERVER_ERROR.
	 */
	public String getPatientIDByExamID(String examID) throws ServException {
		StringBuilder sqlQuery = new StringBuilder();

		sqlQuery.append("SELECT PatientIntraID FROM OrderInfo WHERE OrderID = ");
		sqlQuery.append("(SELECT OrderID FROM ExamInfo WHERE ExamID = ?)");

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			LOGGER.debug(sqlQuery);

			stmt = conn.prepareStatement(sqlQuery.toString());
			stmt.setString(1, examID);

			rs = stmt.executeQuery();

			rs.last();

			String patientID = "";

			rs.beforeFirst();

			if (rs.next()) {
				patientID = rs.getString(1);
			}

			return patientID;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	public void setExamNoticeByOrderID(int orderID, String reDiagnoseNote, String userName) throws ServException {
		// Note storage and history are handled entirely by ReDiagnoseNoteHelper; the next two
		// methods delegate the same way.
		ReDiagnoseNoteHelper.setExamNoticeByOrderID(orderID, reDiagnoseNote, userName);
	}

	public ExamNotice getExamNoticeByOrderID(int orderID) throws ServException {
		return ReDiagnoseNoteHelper.getExamNoticeByOrderID(orderID);
	}

	public ExamNotice[] getExamNoticeHistoryByOrderID(int orderID) throws ServException {
		return ReDiagnoseNoteHelper.getExamNoticeHistoryByOrderID(orderID);
	}

	/**
	 * Concatenates the matched exams of each UID in input order, keeping duplicates. A
	 * ServException from the matcher is replaced by a fixed message. The outer catch then wraps
	 * that again, so callers receive the fixed text.
	 */
	public String[] getExamIDsByStudyInstanceUID(String[] studyInstanceUIDs) throws ServException {

		try {
			IWMatcher iwMatcher = new IWMatcher();
			List<String> examIds = new ArrayList<String>();
			try {

				for (String studyInstanceUID : studyInstanceUIDs) {
					examIds.addAll(iwMatcher.getMatchedExams(studyInstanceUID));
				}

				return examIds.toArray(new String[examIds.size()]);
			} catch (ServException e) {
				LOGGER.error(e.getMessage(), e);

				throw new ServException("选择的检查在RIS系统中不存在，请先同步该检查");
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Undoes an examined exam. The search must return exactly one row, whose two requested columns
	 * are read as status (must be 3) and lock flag (empty counts as 0, must be 0). Then
	 * cancelExamed runs and each linked study is unmatched.
	 */
	public void redoExam(String examID, AuditCommon auditCom) throws ServException {
		XMLBuilder searchBuilder = new XMLBuilder();
		searchBuilder.addElement("e:WAIT,0004", examID);

		SearchEngineerOperations searcher = (SearchEngineerOperations) ServiceFactory
				.getService("SearchEngineer");
		String[][] searchData = searcher.search(searchBuilder.toXml(), new String[]{"e:WAIT,0014",
				"e:WAIT,0017"});

		if ((searchData == null) || (searchData.length != 1)) {
			LOGGER.error(" get exam data failed!");

			throw new ServException(DB_ACCESS_ERROR);
		}

		if (3 != Integer.parseInt(searchData[0][0])) {
			LOGGER.error("The exam status is not examed");

			throw new ServException(INVALID_EXAMED_STATUS);
		}

		int locked = Integer.parseInt(StringTools.isEmpty(searchData[0][1]) ? "0" : searchData[0][1]);

		if (locked > 0) {
			LOGGER.error("The exam is locked");

			throw new ServException(LOCKED_EXAM);
		}

		// The return value is ignored. On success cancelExamed already sends the worklist and
		// message notifications, so they are sent a second time at the end.
		cancelExamed(examID, auditCom);

		String[] studies = getLinkedStudies(Integer.parseInt(examID));
		IMatchOperations matchClient = (IMatchOperations) ServiceFactory.getService("match");

		// The first failed unmatch throws; the cancel and any earlier unmatches stay in effect.
		for (int i = 0; (studies != null) && (i < studies.length); i++) {
			if (!matchClient.unMatch(studies[i], examID, false, "" + auditCom.userID, auditCom)) {
				LOGGER.error("Cancel match failed. " + "studyInstanceUID=" + studies[i] + "; " + "examID="
						+ examID);

				throw new ServException(CANCEL_MATCH_FAILED);
			}
		}
		WorklistManager worklistManager = new WorklistManager();
		worklistManager.manage(examID, "cancelExamed");
		RISUnSynchroMess.send(examID, "cancelExamed", true);
	}

	/**
	 * ReportID > 0 keeps an exam without a report from matching every other ReportID 0 exam.
	 * Example: an exam with ReportID 0 yields an empty array, while one with ReportID 7 yields
	 * every exam on report 7, itself included.
	 */
	public String[] getSameReportExamListByEaxmID(String examID) throws ServException {
		Connection con = ConnectionPool.getConnection();
		List<String> examList = new ArrayList<String>();
		PreparedStatement pstmt = null;
		ResultSet reset = null;
		try {
			String query = " SELECT ExamID " +
					"FROM ExamInfo " +
					"  WHERE ReportID = " +
					"(SELECT ReportID FROM ExamInfo WHERE ExamID = ? ) " +
					"    AND ReportID > 0 ";
			pstmt = con.prepareStatement(query);
			pstmt.setInt(1, Integer.parseInt(examID));

			LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
			reset = pstmt.executeQuery();
			while (reset.next()) {
				examList.add(reset.getInt(1) + "");
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(reset);
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseConnection(con);
		}

		return examList.toArray(new String[examList.size()]);
	}

	/**
	 * Two updates in autocommit mode: if the PatientInfo update fails, the ExamInfo flag stays
	 * set. patientIntroID and examID must parse as ints.
	 */
	public void updateTeachingFileFlag(String patientIntroID, String examID)
			throws ServException {
		Connection con = ConnectionPool.getConnection();
		PreparedStatement pstmt = null;

		try {
			String sql = " update ExamInfo set is_export_to_tf = '1' where examID = ?";
			try {
				pstmt = con.prepareStatement(sql);
				pstmt.setInt(1, Integer.parseInt(examID));
				LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
				pstmt.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(pstmt);
			}

			sql = "update PatientInfo set is_export_to_tf='1' where PatientIntraID = ?";
			pstmt = con.prepareStatement(sql);
			pstmt.setInt(1, Integer.parseInt(patientIntroID));
			LOGGER.debug(DatabaseUtil.getFormattedSQL(pstmt));
			pstmt.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	/**
	 * Bulk-sets status 4 on exams still in examStatus whose date column is earlier than
	 * overtimeDay. Status 0 uses PreRegisteDate, 1 PreExamScheduleDate and 2 ExamArrivalDate.
	 * overtimeDay is bound as a string, so it must match the stored date format.
	 */
	public void updateOvertimeExam(int examStatus, String overtimeDay)
			throws ServException {
		Connection con = ConnectionPool.getConnection();
		PreparedStatement ps = null;
		try {
			StringBuilder sql = new StringBuilder("UPDATE ExamInfo SET ");
			sql.append("ExamSatus='4' where ExamSatus=? and ");
			if (0 == examStatus) {
				sql.append(" PreRegisteDate<?");
			} else if (1 == examStatus) {
				sql.append(" PreExamScheduleDate<?");
			} else if (2 == examStatus) {
				sql.append(" ExamArrivalDate<?");
			}

			ps = con.prepareStatement(sql.toString());
			ps.setString(1, examStatus + "");
			ps.setString(2, overtimeDay);

			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			ps.executeUpdate();

		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseAll(con, ps, null);
		}

	}

	/**
	 * Maps an external status to the workflow. "1" runs arrival, then examed if arrival returned
	 * true; "2" and "3" run examed only; anything else changes nothing. Exams flagged by
	 * ExamBrakeHelper are skipped entirely. Calls go through the ExamProcess service, and
	 * SOAPFaultException is caught only around arrival.
	 */
	public void examRISStudy(String examID, String status, String studyDate, String studyTime) {
		LOGGER.debug("AutoExam invoked! SUID=" + examID + "\t status=" + status);

		if (ExamBrakeHelper.isBrakedExam(examID)) {
			LOGGER.error("The examID " + examID + " has been braked.");

			return;
		}

		ExamProcessOperations examProcess = (ExamProcessOperations) ServiceFactory
				.getService("ExamProcess");

		if (status.equals(String.valueOf(1))) {
			boolean result = false;

			try {
				// arrival also returns true when the exam is already past arrival, so an examined
				// update still follows in that case.
				result = examProcess.arrival(examID, AuditHelper.getAuditCommon(8));
			} catch (SOAPFaultException e) {
				LOGGER.error(e.getMessage(), e);
			}

			if (result) {
				result = examProcess.examedOnStudyDateTime(examID, studyDate, studyTime, AuditHelper.getAuditCommon(8));

				if (!result) {
					LOGGER.debug("set Exam as \"Examed\" failed!");
				}
			} else {
				LOGGER.debug("set Exam as \"Arrived\" failed!");
			}
		} else if (status.equals(String.valueOf(2))) {
			boolean result = examProcess.examedOnStudyDateTime(examID, studyDate, studyTime, AuditHelper.getAuditCommon(8));

			if (!result) {
				LOGGER.debug("set Exam as \"Examed\" failed!");
			}
		} else if (status.equals(String.valueOf(3))) {
			boolean result = examProcess.examedOnStudyDateTime(examID, studyDate, studyTime, AuditHelper.getAuditCommon(8));

			if (!result) {
				LOGGER.debug("set Exam as \"Examed\" failed!");
			}
		} else {
			LOGGER.debug("Exam status needn't be changed!");
		}
	}
}
