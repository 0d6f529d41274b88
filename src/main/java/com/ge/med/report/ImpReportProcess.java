/*
 * Serves report workflow, report data lookups and report template upkeep as a web service endpoint
 * over pooled JDBC connections. Most workflow methods follow one path. They resolve the report ID
 * from an exam ID, load every exam ID that shares that report, and check the current ExamSatus
 * with checkPreStatus. They then update all ExamInfo rows with that ReportID in one statement,
 * send a JMS notification, and write a success or failure audit entry for those exams. saveReport
 * creates the report on first save and attaches related exams; the status-changing calls validate
 * the report ID with ReportIDChecker, so they only succeed once a report exists. Template
 * categories, configs and items form a three-level tree whose reads and deletes walk from parent
 * to child.
 */
package com.ge.med.report;

import com.ge.med.AuditCommon;
import com.ge.med.OrderInfo;
import com.ge.med.PatientInfo;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.exception.CEInvalidParameterException;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.audittrail.EventPropertyConstants;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.common.util.SearchEngineUtil;
import com.ge.med.dragon.rispacs.db.mapper.ExamMapper;
import com.ge.med.dragon.rispacs.db.mapper.OrderMapper;
import com.ge.med.dragon.rispacs.db.mapper.PatientMapper;
import com.ge.med.dragon.rispacs.db.mapper.ReportEventMapper;
import com.ge.med.dragon.rispacs.db.mapper.ReportMapper;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.OrderInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.ReportActionTM;
import com.ge.med.dragon.rispacs.db.tableviewman.ReportParticipantTM;
import com.ge.med.dragon.rispacs.db.tableviewman.ReportTM;
import com.ge.med.dragon.rispacs.domain.Exam;
import com.ge.med.dragon.rispacs.domain.Order;
import com.ge.med.dragon.rispacs.domain.Patient;
import com.ge.med.dragon.rispacs.domain.UserSignture;
import com.ge.med.dragon.rispacs.domain.reporting.Report;
import com.ge.med.dragon.rispacs.domain.reporting.ReportEvent;
import com.ge.med.dragon.rispacs.excepation.CEInvalidPreConditionException;
import com.ge.med.dragon.rispacs.model.ActionStatusVerifier;
import com.ge.med.dragon.rispacs.model.QCType;
import com.ge.med.dragon.rispacs.model.RAITagSet;
import com.ge.med.dragon.rispacs.print.data.PrintRuleData;
import com.ge.med.dragon.rispacs.qc.QCManagerTM;
import com.ge.med.dragon.rispacs.remote.OrderAssmbler;
import com.ge.med.dragon.rispacs.remote.PatientAssmbler;
import com.ge.med.dragon.rispacs.remote.ReportAssmbler;
import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.dragon.rispacs.report.myworklist.dao.DistributeTM;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.tech.PsiDetailDescInfoOB;
import com.ge.med.dragon.rispacs.tech.PsiDetailDescMgmtOperations;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.login.ImpUserLogIn;
import com.ge.med.message.Messages;
import com.ge.med.report.mywk.ExamStatusChangeActionFactory;
import com.ge.med.report.util.ReportSaveHelper;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;
import com.ge.med.util.RuntimeUtil;
import com.ge.med.util.SystemInfo;
import com.ge.med.util.TypeConvert;
import com.ge.med.util.XmlParaParser;
import com.ge.med.xds.ReportSharingJobMgr;
import com.ge.med.xds.dao.ReportSharingJobDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Web service endpoint for report processing. Apart from the localized message constants, its only
 * state is the lazily filled clientInitiateInfoService field, so calls share nothing else between
 * requests.
 */
@WebService(endpointInterface = "com.ge.med.report.reportprocessOperations", targetNamespace = "http://med.ge.com/rispacs/", name = "ReportProcessService")
public class ImpReportProcess implements reportprocessOperations {

	private static final Logger LOGGER = Logger.getLogger(ImpReportProcess.class);
	/**
	 * Localized texts are read once, when the class initializes. Several are MessageFormat
	 * patterns that the methods below fill with an exam ID, a report ID, a tag value or the
	 * current status.
	 */
	private static final String REPORT_XML_FORMAT_ERROR = Messages
			.getString("ImpReportProcess.ReportXMLFormatError");
	private static final String CREATE_NEW_REPORT = Messages
			.getString("ImpReportProcess.CreateNewReport");
	private static final String UPDATE_REPORT = Messages
			.getString("ImpReportProcess.UpdateReport");
	private static final String INVALID_EXAM_ID_ARRAY = Messages
			.getString("ImpReportProcess.InvalidExamIDArray");
	private static final String INVALID_TAGVALUE = Messages
			.getString("ImpReportProcess.InvalidTagvalue");
	private static final String INVALID_PRECONDITION = Messages
			.getString("ImpReportProcess.InvalidPrecondition");
	private static final String REPORT_ISDISTRIBUTED = Messages
			.getString("ImpReportProcess.IsDistributed");
	private static final String REPORT_ISPRINTED = Messages
			.getString("ImpReportProcess.IsPrinted");
	/**
	 * Many catch blocks send callers this generic text and write the real exception only to the
	 * log.
	 */
	private static final String SERVER_ERROR_MESSAGE = Messages
			.getString("ServerError");

	/**
	 * Looked up from ServiceFactory on first use in verifyCancelApprovedCondition and reused
	 * afterwards by later calls on the same instance.
	 */
	private ClientInitiateInfoOperations clientInitiateInfoService;

	/**
	 * Turns a login name into the display user name. That name is written into the reporter,
	 * approver, completer and typist columns by the workflow methods.
	 */
	private String getUserName(String userLoginName) {
		ImpUserLogIn userLogin = new ImpUserLogIn();
		return userLogin.getUserInfo(userLoginName).userName;
	}

	/**
	 * Runs the given SQL text unchanged on a pooled connection. TypeConvert turns the whole result
	 * set into a row-by-column String matrix. On any failure the user and the SQL are logged, and
	 * the caller gets only the generic server error.
	 */
	public String[][] queryData(String sql, String userID) throws ServException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		LOGGER.debug("queryData By User : " + userID + "; sql is : " + sql);
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			return TypeConvert.resultSetToConvert(rs);
		} catch (Exception e) {
			LOGGER.error("queryData By User : " + userID + "; sql is : " + sql);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	@Override
	public String[][] GetData(String columnNames, String tableNames, String condition, String userID) throws ServException {
		Connection con = null;
		Statement stmt = null;
		ResultSet re = null;
		// The where keyword is always emitted, so condition must not be empty. For example,
		// columnNames "ExamID", tableNames "ExamInfo" and condition "ReportID=7" give "select
		// ExamID from ExamInfo where ReportID=7".
		String sql = "select " + columnNames + " from " + tableNames + " where " + condition;
		LOGGER.debug(sql);
		try {
			con = ConnectionPool.getConnection();
			stmt = con.createStatement();
			re = stmt.executeQuery(sql);
			
			return TypeConvert.resultSetToConvert(re);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} finally {
			DatabaseUtil.safeCloseResultSet(re);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	/**
	 * Same select-building scheme as GetData, but against the separate knowledge-base connection
	 * from ConnectionPool.getKBConnection.
	 */
	public String[][] getKnowbaseData(String columnName, String tableName,
			String condition) throws ServException {
		Connection con = null;
		Statement stmt = null;
		ResultSet re = null;
		try {
			con = ConnectionPool.getKBConnection();
			stmt = con.createStatement();
			String sql = "select " + columnName + " from " + tableName
					+ " where " + condition;
			LOGGER.debug(sql);
			re = stmt.executeQuery(sql);

			return TypeConvert.resultSetToConvert(re);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} finally{
			DatabaseUtil.safeCloseResultSet(re);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	/**
	 * Saves report content parsed from the XML. If the exam has no valid report yet, a new report
	 * is created and sibling exams may be attached to it; otherwise the existing report is updated
	 * together with its exam and order fields. Returns false, without throwing, when the status
	 * forbids saving or when anything fails.
	 */
	public boolean saveReport(String xmlPara, AuditCommon auditCom) {
		LOGGER.debug("report xml = " + xmlPara);
		java.util.List<String> examList = null;
		Connection conn = null;
		// Audit event type used for both success and failure. It starts at 20 and becomes 21 only
		// on the update branch, so a failure before the branch is decided is audited as 20.
		int eventTypeID = 20;
		try {
			XmlParaParser xmlParser = new XmlParaParser(xmlPara);
			// The exam ID comes from the exam tag map under key WAIT,0004. The XML is parsed
			// before a connection is taken, so malformed input ends in the generic catch without
			// ever holding a connection.
			String examID = xmlParser.getExamInfo().get("WAIT,0004");
			conn = ConnectionPool.getConnection();
			int status = ExamInfoTM.instance().getExamStatus(examID, conn);
			
			// ActionStatusVerifier first classifies the current status. Both rejection kinds below
			// return false early, without writing an audit entry.
			int verifyValue = ActionStatusVerifier.validSaveReportStatus(status);
			if (ActionStatusVerifier.isInvalidStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is not allowed to do saveReport action.");
				return false;
			}
			if (ActionStatusVerifier.isFinalStatus(verifyValue)) {
				LOGGER.warn("Exam Status of exam id " + examID + " is final status("+ status + ").");
				return false;
			}
			
			// The report ID stored on the exam decides the branch. An ID that ReportIDChecker
			// rejects means no report exists yet.
			String reportID = ExamInfoTM.instance().getReportIDbyExamID(examID, conn);
			Map<String, String> reportTagHashtable = xmlParser.getReport();
			Map<String, String> orderTagHashtable = xmlParser.getOrder();
			Map<String, String> examTagHashtable = xmlParser.getExamInfo();
			
			if (!ReportIDChecker.isValidReportID(reportID)) {
				eventTypeID = 20;
				LOGGER.debug(MessageFormat.format(CREATE_NEW_REPORT, examID));
				// Inserts the report row from the report tags and returns the new report ID as a
				// string. The Exam and Report objects are then loaded fresh so the in-memory
				// relation can be built.
				reportID = ReportTM.instance().insertNewRecord(examID,
						reportTagHashtable, conn);
				Exam exam = ExamInfoTM.instance().getExamByExamID(
						Integer.parseInt(examID));
				Report report = ReportTM.instance().getReportByReportID(
						Integer.parseInt(reportID));
				report.addExam(exam);
				// Only status 3 triggers gathering siblings. The relation type configured for the
				// exam picks the rule. With "order", every available exam of the order is
				// attached. With "orderAndModalityType", exams with the same modality type are
				// attached, filtered by isAvailableExam. Any other value attaches nothing beyond
				// the first exam.
				if (exam.getStatus() == 3) // exam status 3: collect the other exams that may share this new report
				{
					String relationType = ExamInfoTM.instance().getRelationShipTypeByExamId(Integer.parseInt(examID));
					if ("order".equals(relationType)) {
						LOGGER.debug("open report by relationship : order");
						Order order = OrderInfoTM.instance().getOrderByOrderID(exam.getOrderID());
						List<?> availableExams = order.getAvailableExams(report);
						for (java.util.Iterator iterator = availableExams.iterator(); iterator.hasNext();) {
							Exam availableExam = (Exam) iterator.next();
							// The contains check keeps an exam that is already attached from being
							// added a second time.
							if (!report.getExams().contains(availableExam)) {
								LOGGER.debug("examId : " + availableExam.getExamID());
								report.addExam(availableExam);
							}
						}
					} else if ("orderAndModalityType".equals(relationType)) {
						LOGGER.debug("open report by relationship : order + modalitytype");
						List<Exam> availableExams = OrderInfoTM.instance().getExamsSameModalityType(exam.getExamID());
						for (java.util.Iterator iterator = availableExams.iterator(); iterator.hasNext();) {
							Exam availableExam = (Exam) iterator.next();
							// Both tests must pass. For example, an exam that is locked, or whose
							// status is not 3, is skipped even if its modality type matches.
							if ((isAvailableExam(report.getReportID(), availableExam))
									&& (!report.getExams().contains(availableExam))) {
								LOGGER.debug("examId : " + availableExam.getExamID());
								report.addExam(availableExam);
							}
						}
					}
				}
				// Persists the complete exam set in one call, once all siblings are attached. The
				// default procedure step description is then set for the originating exam alone,
				// and mergePPSD combines the descriptions across the whole report.
				ReportTM.instance().updateRelationReportAndExam(report);
				setDefaultPPSD(examID);
				ExamInfoTM.instance().mergePPSD(report.getReportID());

				// Taken from the in-memory report, so the typist update, the notifications and the
				// audit below cover every attached exam and not only the one in the XML.
				examList = report.getExamIDs();
				if (MyWlConfig.isIntegWithMyWl()) {
					freeRedistTimeOutFlags(conn, examList);
				}
				// On the create branch the flag passed is false; the update branch passes true for
				// its first notification.
				JMSHelper.sentJMSMessage(examList, "default", false);
			}
			else {
				eventTypeID = 21;
				// The exam list is read before the update, so it reflects the exams already
				// attached to this report.
				examList = ExamInfoTM.instance().getExamIDListByReportID(reportID, conn);
				LOGGER.info(MessageFormat.format(UPDATE_REPORT, reportID));
				ReportTM.instance().updateReport(reportID, reportTagHashtable,conn);
				// Only fields that ReportSaveHelper accepts are written back to ExamInfo. The same
				// filter is applied to the order tags below.
				examTagHashtable = ReportSaveHelper.filterValidReportField(examTagHashtable);
				
				if (examTagHashtable.containsKey("e:WAIT,0305")) {	//Set status for recheck to 1 if has RAI update
					examTagHashtable.put("e:WAIT,0306", "1");
				}
				
				// The update is skipped when filtering leaves no exam fields. This avoids issuing
				// an update that has nothing to set.
				if (examTagHashtable.size() > 0)
					ReportTM.instance().updateExamInfoByReport(reportID,
							examTagHashtable, conn);
				
				// The order tag map is checked for null after filtering and applied only when it
				// still has entries.
				orderTagHashtable = ReportSaveHelper.filterValidReportField(orderTagHashtable);
				if(null!=orderTagHashtable && orderTagHashtable.size()>0)
				{
					ReportTM.instance().updateOrderInfoByReport(reportID,orderTagHashtable, conn);
				}
				
				// Wrapped so that a failure while freeing redistribution flags is logged and the
				// save still completes. freeRedistTimeOutFlags also catches errors for each exam
				// on its own.
				try {
					if (MyWlConfig.isIntegWithMyWl()) {
						freeRedistTimeOutFlags(conn, examList);
					}
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				}
				JMSHelper.sentJMSMessage(examList, "default", true);
			}

			// Both branches meet here. The saving user's display name is recorded as typist on
			// every exam of the report, through the same connection.
			String userName = getUserName(auditCom.username);
			for (Iterator examIterator = examList.iterator(); examIterator.hasNext();) {
				String tempExamId = (String) examIterator.next();
				ExamInfoTM.instance().savePostExamTypistName(tempExamId,userName,conn);
			}
			// Sent on both branches after the typist update, so a successful save produces two
			// notifications for the same exams.
			JMSHelper.sentJMSMessage(examList, "default", false);
			AuditUtil.auditOperationEventByExamIDs(eventTypeID, examList, auditCom, null, true, null);
			return true;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(eventTypeID, examList, auditCom, null, false, null);
			return false;
		} catch (Exception e) {
			LOGGER.error(MessageFormat.format(REPORT_XML_FORMAT_ERROR, xmlPara), e);
			AuditUtil.auditOperationEventByExamIDs(eventTypeID, examList, auditCom, null, false, null);
			return false;
		} finally{
			// Only the connection is closed here; statements are opened and closed inside the
			// helper classes.
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Clears the redistribution time-out flag for each exam through DistributeTM. A null or empty
	 * list does nothing. A failure on one exam is logged and the loop moves on to the next.
	 */
	private void freeRedistTimeOutFlags(Connection conn, java.util.List<String> examList) {
		if (null != examList && examList.size() > 0) {
			for (String examID : examList) {
				try {
					DistributeTM.freeRedistTimeOutFlagByExamID(conn, examID);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Reads three search columns for the exam through the SearchEngineer service: procedure step,
	 * modality type and e:WAIT,0306. Only when that third value is not "1" does it look up the
	 * step descriptions for that step and modality. It then writes the first description found to
	 * this single exam.
	 */
	private void setDefaultPPSD(String examID) throws ServException {
		String xml = SearchEngineUtil.getSearchXMLByExamID(examID);
		SearchEngineerOperations search = (SearchEngineerOperations) ServiceFactory
				.getService("SearchEngineer");
		String[][] data = search.search(xml, new String[] { "psi:WAIT,0181",
				"mt:WAIT,0275", "e:WAIT,0306" });
		// Only the first row of the search result is used, and an empty result leaves the exam
		// unchanged.
		if (data.length > 0) {
			String proStep = data[0][0];
			String modalityName = data[0][1];
			boolean isValidate = data[0][2].equals("1");
			if (!isValidate) {
				PsiDetailDescInfoOB[] detailOBs = ((PsiDetailDescMgmtOperations) ServiceFactory
						.getService("PsiDetailDescMgmt")).getPsiDetailDescs(
						proStep, modalityName);
				// With no matching description, nothing is written.
				if (detailOBs.length > 0)
					((PsiDetailDescMgmtOperations) ServiceFactory
							.getService("PsiDetailDescMgmt"))
							.updateExamPsiDetailDesc(new String[] { examID },
									detailOBs[0].detailDesc, false);
			}
		}
	}

	/**
	 * Makes the report's exam set exactly equal to examIDs and locks each of those exams to the
	 * calling user. A null or empty array is rejected with the generic server error. Example: a
	 * report holding exams 1, 2 and 3 with examIDs {2, 4} loses 1 and 3; exam 2 is relocked, and
	 * exam 4 is loaded, locked and added. Returns false when lockReport refuses.
	 */
	public boolean updateRelationReportAndExam(int reportID, int[] examIDs,
			AuditCommon auditCom) throws ServException {
		if ((examIDs == null) || (examIDs.length == 0)) {
			LOGGER.error(INVALID_EXAM_ID_ARRAY);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} else {
			Report report = ReportTM.instance().getReportByReportID(reportID);
			// Exams to drop are collected first and removed in a second loop. Removing them inside
			// the indexed loop would shift the list and skip elements.
			List<Exam> removedExams = new ArrayList<Exam>();
			for (int i = 0; i < report.getExams().size(); i++) {
				Exam exam = (Exam) report.getExams().get(i);
				if (!ArrayUtils.contains(examIDs, exam.getExamID())) {
					removedExams.add(exam);
				}
			}

			for (Exam removedExam : removedExams) {
				report.removeExam(removedExam);
			}

			// Exams already on the report are relocked in place. Missing ones are loaded from
			// ExamInfo, locked and attached.
			for (int examID : examIDs) {
				Exam exam = report.getExam(examID);
				if (exam == null) {
					exam = ExamInfoTM.instance().getExamByExamID(examID);
					exam.setLocked(auditCom.userID);
					report.addExam(exam);
				} else {
					exam.setLocked(auditCom.userID);
				}
			}

			// Nothing is persisted unless lockReport succeeds. On refusal only the in-memory
			// Report has changed, and the method returns false.
			if (ReportTM.instance().lockReport(report)) {
				ReportTM.instance().updateRelationReportAndExam(report);

				// Each detached exam is saved, and its procedure step description and typist are
				// cleared. The descriptions of the exams that remain are then merged again.
				for (Exam removedExam : removedExams) {
					ExamInfoTM.instance().updateExam(removedExam);
					ExamInfoTM.instance().clearPPSDAndReportTypistByExam(removedExam);
				}

				ExamInfoTM.instance().mergePPSD(report.getReportID());

				log4updateRelationReportAndExams(auditCom, report);
				// Both the kept exams and the detached ones are notified. A messaging SQLException
				// is only logged, so the method still returns true.
				try {
					JMSHelper.sentJMSMessage(report.getExamIDs(), "default", false);
					java.util.List<String> removedExamIDs = new ArrayList<String>();

					for (Exam removedExam : removedExams) {
						// Exam IDs are ints; concatenating with an empty string gives the String
						// IDs that JMSHelper expects.
						removedExamIDs.add(removedExam.getExamID() + "");
					}

					JMSHelper.sentJMSMessage(removedExamIDs, "default", false);
				} catch (SQLException e) {
					LOGGER.error(e.getMessage(), e);
				}
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Debug trace of the final exam set. Every ID is followed by a comma, so exams 4 and 5 log as
	 * "...exams 4,5,.".
	 */
	private void log4updateRelationReportAndExams(AuditCommon auditCom,
			Report report) {
		StringBuilder builder = new StringBuilder("User " + auditCom.username
				+ " has update relation between report and exams ");
		for (int i = 0; i < report.getExams().size(); i++) {
			builder.append(((Exam) report.getExams().get(i)).getExamID()).append(",");
		}
		builder.append(".");
		LOGGER.debug(builder.toString());
	}

	/**
	 * Moves every exam of the report to status '5' and records the calling user as reporter.
	 * Allowed only from status 3 or 7. Any failure, a forbidden status included, is audited and
	 * returned as false.
	 */
	public boolean submitReport(String examID, AuditCommon auditCom) {
		Connection conn = null;
		PreparedStatement stat = null;
		java.util.List<String> examList = null;
		try {
			conn = ConnectionPool.getConnection();
			// The status is checked before the report ID is validated, so a forbidden status is
			// reported even for an exam without a report.
			checkPreStatus(examID, new String[] { "3", "7" }, conn);
			String reportID = ExamInfoTM.instance().getReportIDbyExamID(examID, conn);
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID, conn);
			
			ReportIDChecker.checkValidReportID(reportID);
			// Stays empty when the worklist integration is off or when reading the approver fails.
			// The worklist action then receives the empty string.
			String refusedUserId = "";
			if (MyWlConfig.isIntegWithMyWl()) {
				try {
					refusedUserId = ExamInfoTM.instance().getApproverID(examID, conn);
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				}
			}

			// One update covers every exam row of the report. Parameters 1 to 5 are the date,
			// time, reporter name, reporter ID and report ID. Approver, owner and forwarder fields
			// are reset at the same time.
			String sql = "update ExamInfo set "
					+ " PostExamReportDate=?, PostExamReportTime=?, PostExamReporterName=?,"
					+ " PostExamReporterID=?, ExamSatus='5', PostExamApproveName='',"
					+ " PostExamApproveID=0, OwnerID=0, OwnerName='', forwarder_id=0, forwarder_name=''"
					+ " where ReportID=?";
			stat = conn.prepareStatement(sql);
			stat.setString(1, SystemInfo.getSystemDateYMD());
			stat.setString(2, SystemInfo.getSystemTimeInDay());
			stat.setString(3, getUserName(auditCom.username));
			stat.setInt(4, auditCom.userID);
			stat.setInt(5, Integer.valueOf(reportID));
			LOGGER.debug("submit report=" + DatabaseUtil.getFormattedSQL(stat));
			stat.executeUpdate();

			// The worklist action runs after the status update and on the same connection. An
			// exception here ends in the outer catch, so the call returns false after ExamInfo has
			// already been updated.
			if (MyWlConfig.isIntegWithMyWl())
				ExamStatusChangeActionFactory.genearateActionInstance().submitReport(examID, refusedUserId, examList, conn);

			JMSHelper.sentJMSMessage(examList, "reportSubmittd", true);
			LOGGER.info("User " + auditCom.username + " has submit a report, reportID is " + reportID);
			AuditUtil.auditOperationEventByExamIDs(
					22, examList, auditCom, null,
					true, null);
			// The QC result is recomputed for each exam of the report after the submission is
			// audited.
			for (Iterator examIterator = examList.iterator(); examIterator.hasNext();) {
				String tempExamId = (String) examIterator.next();
				QCManagerTM.updateQCResult(tempExamId, QCType.TYPE_REPORT);
			}
			// A history entry is written last, and its boolean result is ignored.
			saveReportHistory(Integer.parseInt(reportID), 
			"submit", auditCom);
			return true;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					22, examList, auditCom, null,
					false, null);
			return false;
		}finally{
			DatabaseUtil.safeCloseStatement(stat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Reverts a submission: the exam must be at status '5' and the report moves back to '3', with
	 * the reporter fields cleared. A blank exam ID is rejected before any connection is taken.
	 * Returns true only when the code after the finally block is reached.
	 */
	public boolean cancelSubmitReport(java.lang.String examID,
			com.ge.med.AuditCommon auditCom) {
		Connection conn = null;
		PreparedStatement stat = null;
		String reportID = null;
		java.util.List<String> examList = null;
		try {
			checkValidExamID(examID);
			conn = ConnectionPool.getConnection();
			reportID = ExamInfoTM.instance().getReportIDbyExamID(examID, conn);
			ReportIDChecker.checkValidReportID(reportID);
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID, conn);
			// Unlike submitReport, the report ID is validated and the exam list loaded before the
			// status check, so the failure audit already has the exam list.
			checkPreStatus(examID, new String[] { "5" }, conn);
			// Worklist failures are logged and swallowed, so they never block the database change
			// below.
			if (MyWlConfig.isIntegWithMyWl()) {
				try {
					String submitterID = ExamInfoTM.instance().getSubmitterID(examID, conn);
					ExamStatusChangeActionFactory.genearateActionInstance().cancelSubmitReport(examID, submitterID, examList, conn);
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				}
			}

			String sqlup = "update ExamInfo set ExamSatus='3', PostExamReportDate='', "
					+ "PostExamReportTime='', PostExamReporterName='', "
					+ "PostExamReporterID=0 where ReportID=?";
			LOGGER.debug(sqlup);
			stat = conn.prepareStatement(sqlup);
			stat.setInt(1, Integer.valueOf(reportID));
			stat.executeUpdate();
			LOGGER.debug("Has submit a report, reportID is " + reportID);

			{
				// The plain block only scopes the event type. A report event with status 3 and
				// type cancel_submited is stored for the report.
				String type = "cancel_submited";
				ReportEventMapper.instance().insert(getReportEvent(auditCom, 3, type),
						Integer.parseInt(reportID));
			}
			
			JMSHelper.sentJMSMessage(examList, "cancelReportSubmittd", true);
			AuditUtil.auditOperationEventByExamIDs(
					23, examList, auditCom,
					null, true, null);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					23, examList, auditCom,
					null, false, null);
			return false;
		}finally{
			DatabaseUtil.safeCloseStatement(stat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return true;
	}

	/**
	 * Withdraws a submission to a specialist: allowed only from status '8', and every exam of the
	 * report goes to status 5. The reporter date, time and name are cleared, while the reporter ID
	 * is kept.
	 */
	public boolean cancelSubmitToSpecialist(String examID,
			com.ge.med.AuditCommon auditCom) {
		Connection conn = null;
		PreparedStatement stat = null;
		java.util.List<String> examList = null;
		String reportID = null;
		try {
			checkValidExamID(examID);
			conn = ConnectionPool.getConnection();
			reportID = ExamInfoTM.instance().getReportIDbyExamID(examID, conn);
			ReportIDChecker.checkValidReportID(reportID);
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID, conn);
			checkPreStatus(examID, new String[] { "8" }, conn);
			if (MyWlConfig.isIntegWithMyWl()) {
				try {
					String approverId = "";

					// Scans the report's events from the end of the list backwards and takes the
					// user of the last "submit_specialist" event as the approver. If there is
					// none, the approver ID stays empty.
					List<?> reportEvents = ReportEventMapper.instance().findByReportID(Integer.parseInt(reportID));
					int size = reportEvents.size();
					for (int i = size - 1; i >= 0; i--) {
						ReportEvent reportEvent = (ReportEvent) reportEvents.get(i);
						if ("submit_specialist"
								.equalsIgnoreCase(reportEvent.getType())) {
							approverId = String.valueOf(reportEvent.getUser().getId());
							break;
						}
					}
					LOGGER.debug(" approverId is : " + approverId);
					ExamStatusChangeActionFactory.genearateActionInstance().cancelSubmitSpecialist(examID, approverId, examList, conn);
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				}
			}

			String sqlup = "update ExamInfo set ExamSatus=?, PostExamReportDate='',"
					+ "PostExamReportTime='',PostExamReporterName=''"
					+ " where ReportID=?";
			LOGGER.debug(sqlup);
			stat = conn.prepareStatement(sqlup);
			// The status is bound as the int 5, whereas most other updates here write it as a
			// quoted string literal.
			stat.setInt(1, 5);
			stat.setInt(2, Integer.valueOf(reportID));
			stat.executeUpdate();
			LOGGER.debug("Has submit a report, reportID is " + reportID);

			JMSHelper.sentJMSMessage(examList, "cancel2Specialist", true);
			AuditUtil.auditOperationEventByExamIDs(
					23, examList, auditCom,
					null, true, null);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					23, examList, auditCom,
					null, false, null);
			return false;
		}finally{
			DatabaseUtil.safeCloseStatement(stat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return true;
	}

	/**
	 * Allowed only from status '7'. Every exam of the report is moved back to status 5 and the
	 * reporter date, time and name are cleared. It uses the same worklist action as
	 * cancelSubmitReport and the same notification type as cancelSubmitToSpecialist.
	 */
	public boolean cancelRefuseToSubmit(String examID,
			com.ge.med.AuditCommon auditCom) {
		Connection conn = null;
		PreparedStatement stat = null;
		java.util.List<String> examList = null;
		String reportID = null;
		try {
			checkValidExamID(examID);
			conn = ConnectionPool.getConnection();
			reportID = ExamInfoTM.instance().getReportIDbyExamID(examID, conn);
			ReportIDChecker.checkValidReportID(reportID);
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID, conn);
			checkPreStatus(examID, new String[] { "7" }, conn);
			if (MyWlConfig.isIntegWithMyWl()) {
				try {
					String submitterID = ExamInfoTM.instance().getSubmitterID(examID, conn);
					ExamStatusChangeActionFactory.genearateActionInstance().cancelSubmitReport(examID, submitterID, examList, conn);
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				}
			}

			String sqlup = "update ExamInfo set ExamSatus=?,PostExamReportDate='',"
					+ "PostExamReportTime='',PostExamReporterName='' where ReportID=?";
			LOGGER.debug(sqlup);
			stat = conn.prepareStatement(sqlup);
			stat.setInt(1, 5);
			stat.setInt(2, Integer.valueOf(reportID));
			stat.executeUpdate();
			LOGGER.debug("Has submit a report, reportID is " + reportID);

			// The notification type "cancel2Specialist" and audit event 23 are shared with
			// cancelSubmitToSpecialist.
			JMSHelper.sentJMSMessage(examList, "cancel2Specialist", true);
			AuditUtil.auditOperationEventByExamIDs(
					23, examList, auditCom,
					null, true, null);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			AuditUtil.auditOperationEventByExamIDs(
					23, examList, auditCom,
					null, false, null);
			return false;
		}finally{
			DatabaseUtil.safeCloseStatement(stat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return true;
	}

	/**
	 * Approves the report from status 5 or 8, setting every exam to '6'. The approval is stamped
	 * with the calling user; typist, owner and forwarder are cleared. After the connection is
	 * closed, a report sharing job is queued.
	 */
	public boolean approveReport(String examID, AuditCommon auditCom) {
		Connection conn = null;
		PreparedStatement stat = null;
		java.util.List<String> examList = null;
		String reportID = null;
		// Date and time are captured once, before the try block. The database stamp and the
		// sharing job therefore carry identical values.
		String approveDate = SystemInfo.getSystemDateYMD();
		String approveTime = SystemInfo.getSystemTimeInDay();
		try {
			checkValidExamID(examID);
			conn = ConnectionPool.getConnection();
			reportID = ExamInfoTM.instance().getReportIDbyExamID(examID, conn);
			ReportIDChecker.checkValidReportID(reportID);
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID, conn);
			checkPreStatus(examID, new String[] { "5", "8" }, conn);

			String sql = "update ExamInfo e set PostExamApproveDate=?,PostExamApproveTime=?,"
					+ "PostExamApproveName=?,PostExamApproveID=?, ExamSatus='6',"
					+ " OwnerID=0, OwnerName='', forwarder_id=0, forwarder_name=''"
					+ ", PostExamTypistName ='' where ReportID=?";
			LOGGER.debug("---approveReport="+sql);
			stat = conn.prepareStatement(sql);
			stat.setString(1, approveDate);
			stat.setString(2, approveTime);
			stat.setString(3, getUserName(auditCom.username));
			stat.setInt(4, auditCom.userID);
			stat.setInt(5, Integer.valueOf(reportID));
			stat.executeUpdate();
			JMSHelper.sentJMSMessage(examList, "reportApproved", true);
			// The approval hook is given only the exam ID passed in, not the rest of the report's
			// exams.
			RXServerFactory.instance().createExamManIntegration().onReportApproved(examID);
			LOGGER.debug("User " + auditCom.username + " has approved a report, reportID is " + reportID);
			AuditUtil.auditOperationEventByExamIDs(24, examList, auditCom, null,true, null);
			// The approval history entry is saved, and its boolean result is not checked.
			saveReportHistory(Integer.parseInt(reportID), "approve", auditCom);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(24, examList, auditCom, null,false, null);
			return false;
		} finally {
			DatabaseUtil.safeCloseStatement(stat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		// Reached only after a successful approval, because the catch block returns false first. A
		// failure while queueing the sharing job is logged, and the method still returns true.
		try {
			new ReportSharingJobMgr(new ReportSharingJobDAO()).addReportSharingJob(Integer.valueOf(reportID),
					approveDate, approveTime, "reportApproved");
		} catch (Exception e) {
			LOGGER.error("sharing job of report id:" + reportID + " is failed", e);
		}
		return true;
	}

	/**
	 * Refuses a submitted report (status '5'), moving every exam to '7'. The refusing user is
	 * stored in the PostExamApprove name and ID columns, and the approve date and time are
	 * cleared.
	 */
	public boolean refuseReport(String examID, AuditCommon auditCom) {
		Connection conn = null;
		PreparedStatement stat = null;
		java.util.List<String> examList = null;
		try {
			conn = ConnectionPool.getConnection();
			String reportID = ExamInfoTM.instance().getReportIDbyExamID(examID,conn);
			// The exam list is loaded before the report ID is validated, so even an invalid-report
			// failure is audited against whatever exams the ID lookup returned.
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID, conn);
			ReportIDChecker.checkValidReportID(reportID);
			checkPreStatus(examID, new String[] { "5" }, conn);
			if (MyWlConfig.isIntegWithMyWl()) {
				try {
					String submitterID = ExamInfoTM.instance().getSubmitterID(examID, conn);
					ExamStatusChangeActionFactory.genearateActionInstance().refuseReport(examID, submitterID, examList, conn);
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				}
			}

			String sql = "update ExamInfo set "
					+ "PostExamApproveDate='',PostExamApproveTime='',"
					+ "PostExamApproveName=?,PostExamApproveID=?, "
					+ "ExamSatus='7' where ReportID=?";
			LOGGER.debug("---refuseReport="+sql);
			stat = conn.prepareStatement(sql);
			stat.setString(1, getUserName(auditCom.username));
			stat.setInt(2, auditCom.userID);
			stat.setInt(3, Integer.valueOf(reportID));
			stat.executeUpdate();
			JMSHelper.sentJMSMessage(examList, "reportRefused", true);

			LOGGER.info("User " + auditCom.username + " has refused a report, reportID is " + reportID);
			AuditUtil.auditOperationEventByExamIDs(25, examList, auditCom, null,true, null);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(25, examList, auditCom, null,false, null);
			return false;
		}finally{
			DatabaseUtil.safeCloseStatement(stat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return true;
	}

	/**
	 * Same status change as refuseReport, from '5' to '7'. It also stores a "reject" report action
	 * carrying the comment and a participant row naming the caller as "rejecter". It uses the same
	 * notification type and audit event 25.
	 */
	@Override
	public boolean rejectReport(@WebParam(name = "ExamID", targetNamespace = "http://med.ge.com/rispacs/", partName = "examID") String examID,
			@WebParam(name = "Comment", targetNamespace = "http://med.ge.com/rispacs/", partName = "comment") String comment,
			@WebParam(name = "AuditCommon", targetNamespace = "http://med.ge.com/rispacs/", partName = "auditCom") AuditCommon auditCom) {
		Connection conn = null;
		PreparedStatement stat = null;
		java.util.List<String> examList = null;
		try {
			conn = ConnectionPool.getConnection();
			String reportID = ExamInfoTM.instance().getReportIDbyExamID(examID,
					conn);
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID,
					conn);
			ReportIDChecker.checkValidReportID(reportID);
			checkPreStatus(examID, new String[] { "5" }, conn);
			if (MyWlConfig.isIntegWithMyWl()) {
				try {
					String submitterID = ExamInfoTM.instance().getSubmitterID(
							examID, conn);
					// The worklist integration uses cancelApproveReport here rather than
					// refuseReport.
					ExamStatusChangeActionFactory.genearateActionInstance()
							.cancelApproveReport(examID, submitterID, examList,
									conn);
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				}
			}

			String sql = "update ExamInfo set "
					+ "PostExamApproveDate='',PostExamApproveTime='',"
					+ "PostExamApproveName=?,PostExamApproveID=?, "
					+ "ExamSatus='7' where ReportID=?";
			LOGGER.debug("---refuseReport="+sql);
			stat = conn.prepareStatement(sql);
			stat.setString(1, getUserName(auditCom.username));
			stat.setInt(2, auditCom.userID);
			stat.setInt(3, Integer.valueOf(reportID));
			stat.executeUpdate();

			// The action row is inserted first, because the participant row needs the action ID it
			// returns.
			String reportActionID = ReportActionTM.instance().insertNewRecord(reportID,
							"reject", comment, "",String.valueOf(auditCom.userID), conn);
			
			ReportParticipantTM.instance().insertNewRecord(reportActionID,String.valueOf(auditCom.userID),"rejecter",conn);
			
			JMSHelper.sentJMSMessage(examList, "reportRefused", true);

			LOGGER.info("User " + auditCom.username
					+ " has refused a report, reportID is " + reportID);
			AuditUtil.auditOperationEventByExamIDs(
					25, examList, auditCom, null,
					true, null);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			AuditUtil.auditOperationEventByExamIDs(
					25, examList, auditCom, null,
					false, null);
			return false;
		}finally{
			DatabaseUtil.safeCloseStatement(stat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return true;
	}

	/**
	 * Reverses an approval: the exam must be at '6' and the global cancel rule must allow it.
	 * Every exam then returns to '5' with the approval fields cleared. Unlike most workflow
	 * methods, failures are thrown as ServException instead of returning false.
	 */
	public boolean cancelApproveReport(java.lang.String examID, AuditCommon auditCom) throws ServException {
		Connection conn = null;
		PreparedStatement stat = null;
		java.util.List<String> examList = null;
		String reportID = null;
		try {
			conn = ConnectionPool.getConnection();
			reportID = ExamInfoTM.instance().getReportIDbyExamID(examID, conn);
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID, conn);
			ReportIDChecker.checkValidReportID(reportID);
			checkPreStatus(examID, new String[] { "6" }, conn);
			// Can veto the cancellation when the configured rule says printed or distributed
			// reports may not be cancelled.
			verifyCancelApprovedCondition(reportID, conn);

			if (MyWlConfig.isIntegWithMyWl()) {
				try {
					String approverID = ExamInfoTM.instance().getApproverID(examID, conn);
					ExamStatusChangeActionFactory.genearateActionInstance().
							cancelApproveReport(examID, approverID, examList, conn);
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				}
			}

			String sql = "update ExamInfo e set "
					+ "PostExamApproveDate='',PostExamApproveTime='', "
					+ "PostExamApproveName='',ExamSatus='5',PostExamApproveID=0 "
					+ "where ReportID=?";
			LOGGER.debug("--- cancel approveReport="+sql);
			stat = conn.prepareStatement(sql);
			stat.setInt(1, Integer.valueOf(reportID));
			stat.executeUpdate();
			// Records a report event with status 5 and type cancel_approved for the report.
			ReportEventMapper.instance().insert(getReportEvent(auditCom, 5, "cancel_approved"),
					Integer.parseInt(reportID));
			JMSHelper.sentJMSMessage(examList, "cancelReportApproved", true);
			LOGGER.info("User has approved a report, reportID is " + reportID);
			AuditUtil.auditOperationEventByExamIDs(
					26, examList, auditCom,
					null, true, null);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					26, examList, auditCom,
					null, false, null);
			throw new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeCloseStatement(stat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		// Queued with a fresh timestamp, only after a successful cancellation. Its failure is
		// logged and does not change the result.
		try {
			new ReportSharingJobMgr(new ReportSharingJobDAO()).addReportSharingJob(Integer.valueOf(reportID),
							SystemInfo.getSystemDateYMD(),SystemInfo.getSystemTimeInDay(),
							"cancelReportApproved");
		} catch (Exception e) {
			LOGGER.error("add sharing job of report id:" + reportID+ " is failed", e);
		}
		return true;
	}

	/**
	 * Completes an approved report. The exam must be at '6'; every exam moves to '8' and is
	 * stamped with the completion date, time and user name.
	 */
	public boolean completeReport(java.lang.String examID, AuditCommon auditCom) {
		Connection connection = null;
		PreparedStatement stat = null;
		java.util.List<String> examList = null;

		try {
			connection = ConnectionPool.getConnection();
			String reportID = ExamInfoTM.instance().getReportIDbyExamID(examID, connection);
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID, connection);
			ReportIDChecker.checkValidReportID(reportID);
			checkPreStatus(examID, new String[] { "6" }, connection);

			String sql = "update ExamInfo e set ExamSatus='8',PostExamCompleteDate=?,"
					+ "PostExamCompleteTime=?,PostExamCompleteName=? where ReportID=?";
			LOGGER.debug("---accomplishReport="+sql);
			stat = connection.prepareStatement(sql);
			stat.setString(1, SystemInfo.getSystemDateYMD());
			stat.setString(2, SystemInfo.getSystemTimeInDay());
			stat.setString(3, getUserName(auditCom.username));
			stat.setInt(4, Integer.valueOf(reportID));
			stat.executeUpdate();
			JMSHelper.sentJMSMessage(examList, "reportCompleted", true);

			LOGGER.info("User " + auditCom.username + " has accomplish a report, reportID is "  + reportID);
			AuditUtil.auditOperationEventByExamIDs(27, examList, auditCom, null, true, null);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(27, examList, auditCom, null, false, null);
			return false;
		}finally{
			DatabaseUtil.safeCloseStatement(stat);
			DatabaseUtil.safeCloseConnection(connection);
		}
		return true;
	}

	/**
	 * Recalls an approved report inside a single transaction. It records who recalled it along
	 * with the previous approver and submitter, returns every exam to '5', removes the approval
	 * information, and clears the stored report path. On failure the work is rolled back and a
	 * ServException is thrown.
	 */
	public boolean recallReport(java.lang.String examID, java.lang.String recalledFileName, java.lang.String comments,
			AuditCommon auditCom) throws ServException {
		Connection conn = null;
		java.util.List<String> examList = null;
		String reportID = null;
		try {
			conn = ConnectionPool.getConnection();
			// Auto-commit is turned off so that the action rows, the status change and the path
			// reset commit or roll back together.
			DatabaseUtil.safeSetAutoCommit(conn,false);
			// The status is checked before the report ID is even looked up; only status '6' may be
			// recalled.
			checkPreStatus(examID, new String[] { "6" }, conn);

			reportID = ExamInfoTM.instance().getReportIDbyExamID(examID, conn);
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID,
					conn);
			ReportIDChecker.checkValidReportID(reportID);
			String reportActionID = ReportActionTM.instance().insertNewRecord(
					reportID, "recall", comments, recalledFileName, conn);

			// The submitter and approver IDs are read here, before removeApproveInformation runs
			// below. Reversing that order would lose the approver recorded on the participant row
			// and in the audit.
			String submitterID = ExamInfoTM.instance().getSubmitterID(examID,
					conn);
			String approverID = ExamInfoTM.instance().getApproverID(examID,
					conn);

			// Three participant rows are linked to the same recall action ID, with roles recaller,
			// approver and submitter.
			ReportParticipantTM.instance().insertNewRecord(reportActionID,
					String.valueOf(auditCom.userID),
					"recaller", conn);
			ReportParticipantTM.instance().insertNewRecord(reportActionID,
					approverID, "approver",
					conn);
			ReportParticipantTM.instance().insertNewRecord(reportActionID,
					submitterID,
					"submitter", conn);

			ExamInfoTM.instance().setStatusByReportID(
					"5",
					reportID, conn);
			ExamInfoTM.instance().removeApproveInformation(reportID, conn);
			ReportTM.instance().updateReportPath(reportID, "", conn);
			
			// The worklist action runs inside the transaction. Its failure is only logged, so it
			// cannot roll back the recall.
			if (MyWlConfig.isIntegWithMyWl()) {
				try {
					ExamStatusChangeActionFactory
							.genearateActionInstance().
								cancelApproveReport(examID, approverID, examList, conn);
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				}
			}
			conn.commit();
			LOGGER.info("User " + auditCom.userID
					+ " has recall a report, reportID is " + reportID);
			// The audit carries the submitter, approver, report ID and recalled file name as
			// properties, plus the comments.
			EventProp[] propArray = new EventProp[4];
			propArray[0] = new EventProp(
					EventPropertyConstants.SUBMITTERID, submitterID, null);
			propArray[1] = new EventProp(
					EventPropertyConstants.APPROVERID, approverID, null);
			propArray[2] = new EventProp(
					EventPropertyConstants.REPORTID, reportID, null);
			propArray[3] = new EventProp(
					EventPropertyConstants.RECALLEDFILENAME,
					recalledFileName, null);

			AuditUtil.auditOperationEventByExamIDs(
					28, examList, auditCom,
					propArray, true, comments);
			JMSHelper.sentJMSMessage(examList, "reportRecalled", true);
		} catch (Exception e) {
			// Rolls back all recall writes. The finally block then restores auto-commit before the
			// connection goes back to the pool.
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					28, examList, auditCom, null,
					false, comments);
			throw new ServException(e.getMessage());
		}finally{
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
		// Uses the same sharing job type as a cancelled approval, "cancelReportApproved".
		try {
			new ReportSharingJobMgr(new ReportSharingJobDAO()).addReportSharingJob(
							Integer.valueOf(reportID),SystemInfo.getSystemDateYMD(),
							SystemInfo.getSystemTimeInDay(),"cancelReportApproved");
		} catch (Exception e) {
			LOGGER.error("add sharing job of report id:" + reportID+ " is failed", e);
		}
		return true;
	}

	// 用户打印后，设置检查状态从待打印到已打印
	public boolean setPrint(java.lang.String examID, int printStatus,
			AuditCommon auditCom) {
		// The connection is taken before the try block, so an error while obtaining it reaches the
		// caller directly rather than returning false.
		Connection connection = ConnectionPool.getConnection();
		QueryStatement qs = new QueryStatement(connection);
		String[] date = RuntimeUtil.getSystemTime();
		String query = "select ReportID from ExamInfo where ExamID=";
		java.util.List<String> examList = null;
		try {
			// The exam ID is parsed as an int before being appended, so a non-numeric ID fails
			// here and is audited as a failure.
			String[][] data = qs.executeQueryExt(query + Integer.parseInt(examID.trim()));
			// Exactly one row is required. A missing exam returns false without an audit entry.
			if (null == data || data.length != 1) {
				return false;
			}
			String reportID = data[0][0];
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID,
					connection);
			String sql;

			// printStatus 1 sets the Printed flag and PrintTime; 2 sets temp_printed and
			// temp_print_time instead. Any other value returns false without an audit entry. The
			// timestamp is the two parts from RuntimeUtil joined by a space.
			if (printStatus == 1) {
				sql = "update Report set Printed='1', PrintTime='"
						+ date[0] + " " + date[1] + "'"
						+ " where ReportID='" + reportID + "'";
			} else {
				if (printStatus == 2) {
					sql = "update Report set temp_printed=1, temp_print_time='"
							+ date[0]
							+ " "
							+ date[1]
							+ "'"
							+ " where ReportID='"
							+ reportID
							+ "'";
				} else {
					return false;
				}
			}
			LOGGER.debug("set print==" + sql);
			qs.executeUpdate(sql);
			// Notifies with type "reportPrint" and then audits event 29 for every exam of the
			// report.
			JMSHelper.sentJMSMessage(examList, "reportPrint", true);
			AuditUtil.auditOperationEventByExamIDs(
					29, examList, auditCom, null,
					true, null);
			return true;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					29, examList, auditCom, null,
					false, null);
			return false;
		}finally{
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	// 用户取消打印后，设置检查状态从已打印到待打印
	public boolean cancelPrint(java.lang.String examID, AuditCommon auditCom) {
		Connection connection = null;
		java.util.List<String> examList = null;
		try {
			// The exam ID is parsed as an int before it goes into the query, so a non-numeric ID
			// ends in the catch block and is audited as a failure.
			String query = "select ReportID from ExamInfo where ExamID="
					+ Integer.parseInt(examID.trim());
			connection = ConnectionPool.getConnection();
			QueryStatement qs = new QueryStatement(connection);
			String[][] data = qs.executeQueryExt(query);

			if (null == data || data.length != 1) {
				return false;
			}
			String reportID = data[0][0];
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID,connection);
			// Only Printed and PrintTime are reset. The temp_printed fields set by setPrint with
			// status 2 are left as they are.
			String sql = "update Report set Printed='0', PrintTime='' where ReportID='"+ reportID + "'";
			LOGGER.debug("set print==" + sql);
			qs.executeUpdate(sql);
			JMSHelper.sentJMSMessage(examList, "default", false);
			AuditUtil.auditOperationEventByExamIDs(
					30, examList, auditCom,
					null, true, null);
			return true;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					30, examList, auditCom,
					null, false, null);
			return false;
		}finally{
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Database failures become the generic server error. A CEException keeps its own message for
	 * the caller.
	 */
	public String getLockedUsername(String examID) throws ServException {
		Connection connection = null;
		try {
			connection = ConnectionPool.getConnection();
			return ExamInfoTM.instance().getLockedUsername(examID,
					connection);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Passes silently when the exam's current status string equals one of validStatus. Otherwise
	 * it throws with the actual status filled into the message. Example: status "6" against {"5",
	 * "8"} throws; status "8" returns.
	 */
	private void checkPreStatus(String examID, String[] validStatus,
			Connection connection) throws CEInvalidPreConditionException,
			SQLException, CEException {
		String status = ExamInfoTM.instance().getStatusbyExamID(examID,
				connection);
		for (int i = 0; i < validStatus.length; i++) {
			if (status.equals(validStatus[i])) {
				return;
			}
		}
		throw new CEInvalidPreConditionException(MessageFormat.format(
				INVALID_PRECONDITION, status));
	}

	/**
	 * Rejects null, empty and whitespace-only exam IDs before any database work is done.
	 */
	private void checkValidExamID(String examID)
			throws CEInvalidParameterException {
		if (StringUtils.isBlank(examID)) {
			String errorMessage = "Invalid parameter; examID is null.";
			throw new CEInvalidParameterException(errorMessage);
		}
	}

	/**
	 * Only tags listed in RAITagSet are mapped to a database column. Any other tag is rejected
	 * before SQL is built from the field name.
	 */
	private String getFieldName(String tagValue)
			throws CEInvalidParameterException {
		if (RAITagSet.containsTagValue(tagValue)) {
			return FieldTagInfo.getFieldNameByTag(tagValue);
		} else {
			throw new CEInvalidParameterException(MessageFormat.format(
					INVALID_TAGVALUE, tagValue));
		}
	}

	/**
	 * A new RAIArchiveManager is created on each call, and the configuration is returned as XML
	 * text.
	 */
	public String getRAIConfiguration() throws ServException {
		RAIArchiveManager raiArchiveManager = new RAIArchiveManager();
		return raiArchiveManager.getAttachingInformation().xmlText();
	}

	/**
	 * Archives the RAI configuration and writes security audit event 81. The raw XML is attached
	 * as a property to both the success and the failure entry. Only ServException is caught; it is
	 * audited and rethrown unchanged.
	 */
	public void setRAIConfiguration(String raixml, AuditCommon auditCom)
			throws ServException {
		LOGGER.debug("Try to save RAI configuration: " + raixml);
		RAIArchiveManager raiArchiveManager = new RAIArchiveManager();
		EventProp[] propArray = new EventProp[1];
		propArray[0] = new EventProp(
				EventPropertyConstants.RAICONFIGURATION, raixml, null);
		try {
			raiArchiveManager.archiveAttachingInformationList(raixml);
			AuditUtil.auditSecurityEvent(81,
					auditCom, 0, null, propArray, true, null);
		} catch (ServException e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditSecurityEvent(81,
					auditCom, 0, null, propArray, false, null);
			throw e;
		}
	}

	/**
	 * The report ID and the tag are both validated before a connection is taken, so invalid input
	 * never opens a connection.
	 */
	public String getRAIValue(String reportID, String tagValue)
			throws ServException {
		Connection connection = null;
		try {
			ReportIDChecker.checkValidReportID(reportID);
			String fieldName = getFieldName(tagValue);
			connection = ConnectionPool.getConnection();
			return ReportTM.instance().getRAIValue(reportID,
					fieldName, connection);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} catch (CEInvalidParameterException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Writes one RAI field of the report. The tag and value are recorded as an audit property
	 * under event 21, the same event type as a report update. A bad report ID or tag is audited as
	 * a failure and rethrown with its own message.
	 */
	public boolean setRAIValue(String reportID, String tagValue, String value,
			AuditCommon auditCom) throws ServException {
		Connection connection = null;
		java.util.List<String> examList = null;
		EventProp[] propArray = new EventProp[1];
		propArray[0] = new EventProp(tagValue, value,
				null);
		try {
			connection = ConnectionPool.getConnection();
			// The exam list is loaded before validation, so the failure audit can name the exams
			// when the tag is rejected.
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID,
					connection);
			ReportIDChecker.checkValidReportID(reportID);
			String fieldName = getFieldName(tagValue);
			ReportTM.instance().setRAIValue(reportID,
					fieldName, value, connection);
			LOGGER.info("User " + auditCom.username
					+ " has set report " + fieldName + " to " + value
					+ ", reportID is " + reportID);
			JMSHelper.sentJMSMessage(examList, "default", false);
			AuditUtil.auditOperationEventByExamIDs(
					21, examList, auditCom,
					propArray, true, null);
			return true;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					21, examList, auditCom,
					propArray, false, null);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} catch (CEInvalidParameterException e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					21, examList, auditCom,
					propArray, false, null);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Writes the procedure step description of the report. The text is escaped through L10NBean
	 * before it is placed in the SQL. The report ID is validated first. Audited as event 21; no
	 * JMS notification is sent.
	 */
	@Override
	public void setProcedureStepDes(String reportID, String psd, AuditCommon auditCom) throws ServException {
		Connection connection = null;
		EventProp[] propArray = new EventProp[1];
		propArray[0] = new EventProp(EventPropertyConstants.PROCSTEPDESC, psd, null);
		java.util.List<String> examList = null;
		
		try {
			ReportIDChecker.checkValidReportID(reportID);
			connection = ConnectionPool.getConnection();
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID,
					connection);

			String sql = "update Report set ProcedureStepDes = '"
					+ L10NBean.escapeForSql(psd) + "' where ReportID="
					+ reportID;
			LOGGER.debug(sql);

			ReportTM.instance().doUpdate(connection,sql);

			LOGGER.info("User " + auditCom.username
						+ " has set report ProcedureStepDes to " + psd
						+ ", reportID is " + reportID);
			AuditUtil.auditOperationEventByExamIDs(
					21, examList, auditCom,
					propArray, true, null);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					21, examList, auditCom,
					propArray, false, null);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} catch (CEInvalidParameterException e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					21, examList, auditCom,
					propArray, false, null);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Same flow as setProcedureStepDes, but for the performed_technic_des column and with its own
	 * audit property.
	 */
	@Override
	public void setPerformedTechnicDes(String reportID, String ptd, AuditCommon auditCom) throws ServException {
		Connection connection = null;
		EventProp[] propArray = new EventProp[1];
		propArray[0] = new EventProp(EventPropertyConstants.PERFORMEDTECHNICDESC, ptd, null);
		java.util.List<String> examList = null;
		
		try {
			ReportIDChecker.checkValidReportID(reportID);
			connection = ConnectionPool.getConnection();
			examList = ExamInfoTM.instance().getExamIDListByReportID(reportID,
					connection);

			String sql = "update Report set performed_technic_des = '"
					+ L10NBean.escapeForSql(ptd) + "' where ReportID="
					+ reportID;
			LOGGER.debug(sql);

			ReportTM.instance().doUpdate(connection,sql);

			LOGGER.info("User " + auditCom.username
						+ " has set report performed_technic_des to " + ptd
						+ ", reportID is " + reportID);
			AuditUtil.auditOperationEventByExamIDs(
					21, examList, auditCom,
					propArray, true, null);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					21, examList, auditCom,
					propArray, false, null);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} catch (CEInvalidParameterException e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					21, examList, auditCom,
					propArray, false, null);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Print status comes from the PrintRuleData singleton rather than from this class's own
	 * queries.
	 */
	public PrintStatus getPrintStatus(String examID) {
		return PrintRuleData.getInstance().getPrintStatus(examID);
	}

	/**
	 * The code setters below delegate to helper classes. Their getters turn a null result into an
	 * empty string before returning it.
	 */
	@Override
	public void setICD10Code(String reportID, String icd10Code,
			AuditCommon auditCom) throws ServException {
		ICDHelper.setICD10Code(reportID, icd10Code, auditCom);
	}

	@Override
	public String getICD10Code(String reportID) throws ServException {
		return StringTools.nullToEmptyString(ICDHelper.getICD10Code(reportID));
	}

	/**
	 * The parameter is named icd10Code, but it is passed on as the ACR code.
	 */
	@Override
	public void setACRCode(String reportID, String icd10Code,
			AuditCommon auditCom) throws ServException {
		ACRHelper.setACRCode(reportID, icd10Code, auditCom);
	}

	@Override
	public String getACRCode(String reportID) throws ServException {
		return StringTools.nullToEmptyString(ACRHelper.getACRCode(reportID));
	}

	@Override
	public void setReDiagnoseNote(String reportID, String reDiagnoseNote,
			AuditCommon auditCom) throws ServException {
		ReDiagnoseNoteHelper.setReDiagnoseNote(reportID, reDiagnoseNote,
				auditCom);
	}

	@Override
	public String getReDiagnoseNote(String reportID) throws ServException {
		return StringTools.nullToEmptyString(ReDiagnoseNoteHelper
				.getReDiagnoseNote(reportID));
	}

	/**
	 * Claims or releases every exam of the report for the caller. Claiming sets each exam's lock
	 * to the user and goes through lockReport, which may refuse. Releasing sets each lock to 0 and
	 * persists the relation. Watchers are notified only on success; otherwise false is returned.
	 */
	@Override
	public boolean claimInProgress(String reportID, boolean isInProgress, AuditCommon auditCom) throws ServException {
		try {
			ReportIDChecker.checkValidReportID(reportID);
			Report report = ReportTM.instance().getReportByReportID(Integer.parseInt(reportID));
			boolean isSuccess = false;

			if (isInProgress) {
				for (int i = 0; i < report.getExams().size(); i++) {
					Exam exam = (Exam) report.getExams().get(i);
					exam.setLocked(auditCom.userID);
				}
				isSuccess = ReportTM.instance().lockReport(report);
			} else {
				for (int i = 0; i < report.getExams().size(); i++) {
					Exam exam = (Exam) report.getExams().get(i);
					exam.setLocked(0);
				}
				isSuccess = ReportTM.instance().updateRelationReportAndExam(report);
			}

			if (isSuccess) {
				JMSHelper.sentJMSMessage(report.getExamIDs(), "default", false);
			} else {
				return false;
			}
		} catch (CEInvalidParameterException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		}

		return true;
	}

	/**
	 * Returns the IDs of all exams in the same order as the given exam whose status is 1, 2 or 3.
	 * The given exam is included when its own status qualifies. A non-numeric examID raises
	 * NumberFormatException, which is not converted to ServException.
	 */
	@Override
	public String[] getExamsUnderOrder(String examID) throws ServException {
		String sql = "select ExamID from ExamInfo "
			+ "where OrderID = (select OrderID from ExamInfo where ExamID =?) and "
			+ "ExamSatus in ('1','2','3')";
		Connection conn = ConnectionPool.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, Integer.valueOf(examID));
			rs = stmt.executeQuery();
			List<String> result = new ArrayList<String>();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
			return result.toArray(new String[result.size()]);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
	}

	/**
	 * Stores a report sent by the client. Its exam list is replaced by the exams found for its
	 * report ID before the update. The last event in the events array then decides whether a
	 * worklist follow-up runs. Follow-up failures are only logged, and all of the report's exams
	 * are notified at the end.
	 */
	@Override
	public void setReport(ReportInfo reportInfo) throws ServException {
		try {
			Report report = new Report();
			new ReportAssmbler().writeReport(reportInfo, report);
			report.setExams(ExamMapper.instance().findByReportID(report.getReportID()));

			ReportMapper.instance().update(report);
			// An empty events array falls back to a new ReportEventInfo, so neither follow-up
			// branch below applies.
			ReportEventInfo event = reportInfo.events.length > 0 ? reportInfo.events[reportInfo.events.length - 1] : new ReportEventInfo();
			if ("submit_specialist".equalsIgnoreCase(event.getType())) {
				LOGGER.info(" SUBMIT_SPECIALIST action ");
				Connection conn = null;
				try {
					conn = ConnectionPool.getConnection();
					// The first exam ID of the report stands for the whole report when the
					// worklist is told about a submission to a specialist.
					ExamStatusChangeActionFactory.genearateActionInstance().submitToSpecialist(report.getExamIDs().get(0), report.getExamIDs(), conn);
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				} finally {
					DatabaseUtil.safeCloseConnection(conn);
				}
			} else if ("cancel_submit_specialist".equalsIgnoreCase(event.getType())) {
				LOGGER.info(" CANCEL_SUBMIT_SPECIALIST action ");
				Connection conn = null;

				String approverId = "";
				try {
					conn = ConnectionPool.getConnection();

					// Uses the same backwards scan as cancelSubmitToSpecialist. The user of the
					// most recent "submit_specialist" event becomes the approver; if there is
					// none, the approver stays empty.
					List<?> reportEvents = ReportEventMapper.instance().findByReportID(reportInfo.getReportID());
					int size = reportEvents.size();
					for (int i = size - 1; i >= 0; i--) {
						ReportEvent reportEvent = (ReportEvent) reportEvents.get(i);
						if ("submit_specialist".equalsIgnoreCase(reportEvent.getType())) {
							approverId = String.valueOf(reportEvent.getUser().getId());
							break;
						}
					}
					LOGGER.info(" approverId is : " + approverId);

					ExamStatusChangeActionFactory.genearateActionInstance().cancelSubmitSpecialist(report.getExamIDs().get(0), approverId, report.getExamIDs(), conn);
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				} finally {
					DatabaseUtil.safeCloseConnection(conn);
				}
			}
			JMSHelper.sentJMSMessage(report.getExamIDs(), true);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		}
	}

	/**
	 * The report, order and patient lookups below each load the domain object through its mapper
	 * and convert it with the matching assembler. SQL failures become the generic server error.
	 */
	@Override
	public ReportInfo getReportByExamID(int examID) throws ServException {
		try {
			Report report = ReportMapper.instance().findByExamID(examID);
			return new ReportAssmbler().writeReportInfo(report);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		}
	}

	@Override
	public OrderInfo getOrderByExamID(int examID) throws ServException {
		try {
			Order order = OrderMapper.instance().findByExamID(examID);
			return new OrderAssmbler().writeOrderInfo(order);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		}
	}

	@Override
	public PatientInfo getPatientByExamID(int examID) throws ServException {
		try {
			Patient patient = PatientMapper.instance().findByExamID(examID);
			return new PatientAssmbler().writePatientInfo(patient);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		}
	}

	/**
	 * Reads the global property CancelApprovedReport.FobiddenAction. "Printed" forbids cancelling
	 * a printed report, and "Distributed" forbids cancelling a distributed one, compared without
	 * regard to case. Any other value imposes no check. If the property cannot be read, the
	 * cancellation is blocked with the generic error.
	 */
	private void verifyCancelApprovedCondition(String reportID, Connection conn) throws CEInvalidParameterException {
		String type = "";
		try {
			if (clientInitiateInfoService == null) {
				clientInitiateInfoService = (ClientInitiateInfoOperations) ServiceFactory.getService("ClientInitiateInfo");
			}
			type = clientInitiateInfoService.getGlobalProperty("CancelApprovedReport.FobiddenAction");
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new CEInvalidParameterException(SERVER_ERROR_MESSAGE);
		}
		if ("Printed".equalsIgnoreCase(type))
			checkIsPrintedReport(reportID, conn);
		else if ("Distributed".equalsIgnoreCase(type))
			checkIsDistributedReport(reportID, conn);

	}

	/**
	 * Throws with the localized distributed message when the report has been distributed. A lookup
	 * failure is also turned into an exception, so the cancellation does not go ahead.
	 */
	private void checkIsDistributedReport(String reportID, Connection connection) throws CEInvalidParameterException {
		boolean distributed;
		try {
			distributed = ReportTM.instance().isDistributedReport(reportID, connection);
		} catch (SQLException e) {
			LOGGER.debug(e.getMessage(), e);
			throw new CEInvalidParameterException(SERVER_ERROR_MESSAGE);
		}
		if (distributed) {
			LOGGER.debug(reportID + ":" + REPORT_ISDISTRIBUTED);
			throw new CEInvalidParameterException(REPORT_ISDISTRIBUTED);
		}
	}

	/**
	 * Same pattern as checkIsDistributedReport, but for the printed state of the report.
	 */
	private void checkIsPrintedReport(String reportID, Connection connection) throws CEInvalidParameterException {
		boolean printed;
		try {
			printed = ReportTM.instance().isPrintedReport(reportID, connection);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new CEInvalidParameterException(SERVER_ERROR_MESSAGE);
		}
		if (printed) {
			LOGGER.debug(reportID + ":" + REPORT_ISPRINTED);
			throw new CEInvalidParameterException(REPORT_ISPRINTED);
		}
	}

	/**
	 * An exam may join the report only if it is unlocked and either unattached or already on this
	 * report, and its status is 3. Example: lock 0, reportID 0, status 3 gives true; lock 0,
	 * reportID 9 while reportID 7 is checked gives false.
	 */
	private boolean isAvailableExam(int reportID, Exam examItem) {
		if ((examItem.getLocked() == 0)
				&& ((examItem.getReportID() == 0) || (examItem.getReportID() == reportID))
				&& (examItem.getStatus() == 3)) {
			return true;
		}
		return false;
	}

	/**
	 * Updates PreClinicalSymptom for one exam. The text is escaped through L10NBean and the exam
	 * ID is parsed as an int before both go into the SQL. Audited as event 21 for that exam alone;
	 * no notification is sent.
	 */
	@Override
	public void setExamClinicalInfo(java.lang.String examID, java.lang.String ptd, AuditCommon auditCom) throws ServException {
		Connection connection = null;
		java.util.List<String> examList = null;

		try {
			connection = ConnectionPool.getConnection();
			examList = new ArrayList<String>();
			examList.add(examID);

			String sql = "update ExamInfo set PreClinicalSymptom = '"
					+ L10NBean.escapeForSql(ptd) + "' where ExamID="
					+ Integer.parseInt(examID.trim());
			LOGGER.debug(sql);

			ReportTM.instance().doUpdate(connection, sql);

			LOGGER.debug("User " + auditCom.username
						+ " has set Exam PreClinicalSymptom to " + ptd
						+ ", ExamID is " + examID);
			AuditUtil.auditOperationEventByExamIDs(21,
					examList, auditCom, null, true, null);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(21,
					examList, auditCom, null, false, null);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Server clock as epoch milliseconds in decimal, for example "1700000000000".
	 */
	public String getServerTime() throws ServException {
		return System.currentTimeMillis() + "";
	}

	/**
	 * Inserts a category and returns it with its generated ID and an empty config array.
	 */
	@Override
	public TemplateCategory addTemplateCategory(String name) throws ServException {
		String sql = "insert into enhancement_template_category(category_name) values(?)";
		Connection conn = null;
		PreparedStatement pStat = null;
		
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			pStat = conn.prepareStatement(sql);
			pStat.setString(1, name);
			pStat.executeUpdate();
			// The ID is read on the same connection, before commit. LAST_INSERT_ID is kept per
			// connection, so a different connection would not return this insert's ID.
			int categoryId = getRecordID(conn);
			conn.commit();
			TemplateCategory category = new TemplateCategory();
			category.categoryName = name;
			category.categoryID = categoryId;
			category.configs = new TemplateConfig[0];
			return category;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(),e.getMessage());
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Inserts a config under categoryID and returns it with its generated ID and an empty item
	 * array. Same transaction pattern as addTemplateCategory.
	 */
	@Override
	public TemplateConfig addTemplateConfig(String name, int categoryID) throws ServException {
		String sql = "insert into enhancement_template_config(config_name, category_id) values(?, ?)";
		Connection conn = null;
		PreparedStatement pStat = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			pStat = conn.prepareStatement(sql);
			pStat.setString(1, name);
			pStat.setInt(2, categoryID);
			pStat.executeUpdate();
			int configId = getRecordID(conn);
			TemplateConfig config = new TemplateConfig();
			config.configName = name;
			config.configID = configId;
			config.items = new TemplateConfigItem[0];
			conn.commit();
			return config;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(),e.getMessage());
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	private int getRecordID(Connection connection) throws Exception {
		int recordID = 0;
		String sql = "select Last_insert_ID()";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(sql);
			rs = stmt.executeQuery();
            if (rs.next()) {
            	recordID = rs.getInt(1);
            }
		} finally {
			DatabaseUtil.safeCloseAll(null, stmt, rs);
		}
        return recordID;
	}
	
	/**
	 * Appends an item to a config at one position past the current highest item_index. Example:
	 * existing indexes 1, 2 and 5 give 6; a config with no items gives 1. The read and the insert
	 * run in one transaction.
	 */
	@Override
	public TemplateConfigItem addTemplateConfigItem(String name, int configID) throws ServException {
		String sql = "select item_index from enhancement_template_config_item where config_id = ? order by item_index desc limit 1";
		Connection conn = null;
		PreparedStatement stat = null;
		PreparedStatement pStat = null;
		
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			int index = 0;
			ResultSet rs = null;
			try {
				stat = conn.prepareStatement(sql);
				stat.setInt(1, configID);
				rs = stat.executeQuery();
				if (rs.next()) {
					index = rs.getInt(1);
				}
			} finally {
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(stat);
			}

			// index stays 0 when the config has no items, so the increment makes the first item 1.
			index++;
			String sql2 = "insert into enhancement_template_config_item(item_name, config_id, item_index) values(?, ?, ?)";
			pStat = conn.prepareStatement(sql2);
			pStat.setString(1, name);
			pStat.setInt(2, configID);
			pStat.setInt(3, index);
			pStat.executeUpdate();
			int itemId = getRecordID(conn);
			TemplateConfigItem item = new TemplateConfigItem();
			item.itemID = itemId;
			item.itemName = name;
			item.index = index;

			conn.commit();
			return item;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(), e.getMessage());
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Loads the whole template tree in three nested levels: categories ordered by ID, then configs
	 * by ID, then items by item_index. Each category and each config runs its own query on the one
	 * shared connection. Every statement is closed before moving on.
	 */
	@Override
	public TemplateCategory[] getReportTemplateCategories() throws ServException {
		List<TemplateCategory> categories = new ArrayList<TemplateCategory>();
		String sqlQuery = "select category_id, category_name from enhancement_template_category order by category_id";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			stmt = conn.prepareStatement(sqlQuery);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int categoryId = rs.getInt(1);
				String categoryName = rs.getString(2);
				TemplateCategory category = new TemplateCategory();
				category.categoryID = categoryId;
				category.categoryName = categoryName;
				categories.add(category);
				
				// sqlQuery is reassigned only after the outer statement was prepared and executed,
				// so the category loop keeps its own result set.
				sqlQuery = "select config_id, config_name from enhancement_template_config where category_id=? order by config_id";

				java.util.List<TemplateConfig> configs = new ArrayList<TemplateConfig>();
				ResultSet configRs = null;
				PreparedStatement configStmt = null;
				try {
					configStmt = conn.prepareStatement(sqlQuery);
					configStmt.setInt(1, categoryId);
					configRs = configStmt.executeQuery();
					while (configRs.next()) {
						int configId = configRs.getInt(1);
						String configName = configRs.getString(2);
						TemplateConfig config = new TemplateConfig();
						config.configID = configId;
						config.configName = configName;
						configs.add(config);

						sqlQuery = "select item_id, item_name, item_index from enhancement_template_config_item where config_id=? order by item_index";

						java.util.List<TemplateConfigItem> items = new ArrayList<TemplateConfigItem>();
						ResultSet itemRs = null;
						PreparedStatement itemStmt = null;
						try {
							itemStmt = conn.prepareStatement(sqlQuery);
							itemStmt.setInt(1, configId);
							itemRs = itemStmt.executeQuery();
							while (itemRs.next()) {
								int itemId = itemRs.getInt(1);
								String itemName = itemRs.getString(2);
								int index = itemRs.getInt(3);
								TemplateConfigItem item = new TemplateConfigItem();
								item.itemID = itemId;
								item.itemName = itemName;
								item.index = index;
								items.add(item);
							}
						} finally {
							DatabaseUtil.safeCloseResultSet(itemRs);
							DatabaseUtil.safeCloseStatement(itemStmt);
						}
						config.items = items.toArray(new TemplateConfigItem[items.size()]);
					}
				} finally {
					DatabaseUtil.safeCloseResultSet(configRs);
					DatabaseUtil.safeCloseStatement(configStmt);
				}
				category.configs = configs.toArray(new TemplateConfig[configs.size()]);
			}
			// A commit is needed only because auto-commit was switched off for these reads.
			conn.commit();
			return categories.toArray(new TemplateCategory[categories.size()]);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
	}
	
	/**
	 * Loads one category with its configs and items, in the same way as
	 * getReportTemplateCategories. An unknown ID returns a category with default field values and
	 * no configs array.
	 */
	private TemplateCategory getReportTemplateCategoryByID(int id) throws ServException {
		TemplateCategory category = new TemplateCategory();
		String sqlQuery = "select category_id, category_name from enhancement_template_category where category_id=?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			stmt = conn.prepareStatement(sqlQuery);
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int categoryId = rs.getInt(1);
				String categoryName = rs.getString(2);
				category.categoryID = categoryId;
				category.categoryName = categoryName;
				
				sqlQuery = "select config_id, config_name from enhancement_template_config where category_id=? order by config_id";

				java.util.List<TemplateConfig> configs = new ArrayList<TemplateConfig>();
				ResultSet configRs = null;
				PreparedStatement configStmt = null;
				try {
					configStmt = conn.prepareStatement(sqlQuery);
					configStmt.setInt(1, categoryId);
					configRs = configStmt.executeQuery();
					while (configRs.next()) {
						int configId = configRs.getInt(1);
						String configName = configRs.getString(2);
						TemplateConfig config = new TemplateConfig();
						config.configID = configId;
						config.configName = configName;
						configs.add(config);

						sqlQuery = "select item_id, item_name, item_index from enhancement_template_config_item where config_id=? order by item_index";

						java.util.List<TemplateConfigItem> items = new ArrayList<TemplateConfigItem>();
						ResultSet itemRs = null;
						PreparedStatement itemStmt = null;
						try {
							itemStmt = conn.prepareStatement(sqlQuery);
							itemStmt.setInt(1, configId);
							itemRs = itemStmt.executeQuery();
							while (itemRs.next()) {
								int itemId = itemRs.getInt(1);
								String itemName = itemRs.getString(2);
								int index = itemRs.getInt(3);
								TemplateConfigItem item = new TemplateConfigItem();
								item.itemID = itemId;
								item.itemName = itemName;
								item.index = index;
								items.add(item);
							}
						} finally {
							DatabaseUtil.safeCloseResultSet(itemRs);
							DatabaseUtil.safeCloseStatement(itemStmt);
						}
						config.items = items.toArray(new TemplateConfigItem[items.size()]);
					}
				} finally {
					DatabaseUtil.safeCloseResultSet(configRs);
					DatabaseUtil.safeCloseStatement(configStmt);
				}
				category.configs = configs.toArray(new TemplateConfig[configs.size()]);
			}
			conn.commit();
			return category;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
	}

	/**
	 * Deletes a category with all its configs and items in one batch and one transaction, rolling
	 * back on failure. The tree is read first, on a separate connection, so the config IDs whose
	 * items must go are known.
	 */
	@Override
	public void delTemplateCategory(int categoryId) throws ServException {
		TemplateCategory category = getReportTemplateCategoryByID(categoryId);
		String sqlDeleteconfig = "delete  from enhancement_template_config where category_id=" + categoryId;
		String sqlCategory = "delete from enhancement_template_category where category_id=" + categoryId;
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			stmt = conn.createStatement();
			// Children are queued before parents: items for each config, then the configs, then
			// the category. An unknown category has no configs array, so only the last two deletes
			// run.
			if (category.configs != null) {
				for (int i = 0; i < category.configs.length; i++) {
					String sql = "delete from enhancement_template_config_item where config_id=" + category.configs[i].configID;
					stmt.addBatch(sql);
				}
			}
			stmt.addBatch(sqlDeleteconfig);
			stmt.addBatch(sqlCategory);
			stmt.executeBatch();
			conn.commit();
		} catch (Exception e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(), e.getMessage());
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Deletes the config's items and then the config, in one batch and one transaction that is
	 * rolled back on failure.
	 */
	@Override
	public void delTemplateConfig(int configId) throws ServException {
		String sqlDeleteconfigitem = "delete  from enhancement_template_config_item where config_id=" + configId;
		String sqlConfig = "delete from enhancement_template_config where config_id=" + configId;
		
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			stmt = conn.createStatement();
			stmt.addBatch(sqlDeleteconfigitem);
			stmt.addBatch(sqlConfig);
			stmt.executeBatch();
			conn.commit();
		} catch (Exception e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(), e.getMessage());
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Deletes several items at once. value is a comma-separated ID list, rebuilt through toIdList
	 * so that only integers reach the SQL.
	 */
	@Override
	public void delTemplateConfigItem(String value) throws ServException {
		String sql = "delete from enhancement_template_config_item where item_id in (" +toIdList(value)+" )";
		LOGGER.debug(sql);
		Statement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.createStatement();
			pStat.executeUpdate(sql);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(), e.getMessage());
		}finally{
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Parses each comma-separated piece as an int and rejoins them with bare commas. Example: " 3,
	 * 7" becomes "3,7". An empty string or any non-numeric piece raises the generic ServException.
	 */
	private String toIdList(String value) throws ServException {
		StringBuilder sb = new StringBuilder();
		try {
			for (String id : value.split(",")) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(Integer.parseInt(id.trim()));
			}
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		}
		return sb.toString();
	}

	/**
	 * Single-item delete by ID. No row is affected when the ID is unknown.
	 */
	public void delTemplateConfigItem(int id) throws ServException {
		String sql = "delete from enhancement_template_config_item where item_id = ?";
		PreparedStatement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sql);
			pStat.setInt(1, id);
			pStat.executeUpdate();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(), e.getMessage());
		}finally{
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Renames a category by ID. An unknown ID updates nothing and raises no error.
	 */
	@Override
	public void modifyTemplateCategory(String name, int categoryID) throws ServException {
		String sql = "update enhancement_template_category set category_name=? where category_id=?";
		PreparedStatement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sql);
			pStat.setString(1, name);
			pStat.setInt(2, categoryID);
			pStat.executeUpdate();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(), e.getMessage());
		}finally{
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Renames a config by ID. An unknown ID updates nothing and raises no error.
	 */
	@Override
	public void modifyTemplateConfig(String name, int configID) throws ServException {
		String sql = "update enhancement_template_config set config_name=? where config_id=?";
		Connection conn = null;
		PreparedStatement pStat = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sql);
			pStat.setString(1, name);
			pStat.setInt(2, configID);
			pStat.executeUpdate();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(), e.getMessage());
		} finally{
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Sets both the name and the position of an item. updateTemplateConfigItems uses it to
	 * renumber items by their array order.
	 */
	@Override
	public void modifyTemplateConfigItem(String name, int itemID,int index) throws ServException {
		String sql = "update enhancement_template_config_item set item_name=? ,item_index=? where item_id=?";
		PreparedStatement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sql);
			pStat.setString(1, name);
			pStat.setInt(2, index);
			pStat.setInt(3, itemID);
			pStat.executeUpdate();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(), e.getMessage());
		}finally{
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Swaps the two items' positions in one transaction, using the index values in the objects
	 * passed in rather than those in the database. Example: item1 (ID 10, index 1) and item2 (ID
	 * 11, index 2) leave ID 11 at index 1 and ID 10 at index 2.
	 */
	@Override
	public void swapConfigItemIndex(TemplateConfigItem item1,TemplateConfigItem item2) throws ServException {
		String sql = "update enhancement_template_config_item set item_index=? where item_id=?";
		PreparedStatement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			pStat = conn.prepareStatement(sql);
			pStat.setInt(1, item1.index);
			pStat.setInt(2, item2.itemID);
			pStat.executeUpdate();
			
			pStat.setInt(1, item2.index);
			pStat.setInt(2, item1.itemID);
			pStat.executeUpdate();
			
			conn.commit();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(), e.getMessage());
		}finally{
			DatabaseUtil.safeSetAutoCommit(conn,true);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Brings a category's configs in line with the client's new list. Old configs missing from the
	 * new list are deleted, and items dropped from a kept config are deleted. New configs are
	 * inserted, existing configs are renamed, and their items are saved. Each step uses its own
	 * connection and commit. The returned array is the input array, with new IDs filled in.
	 */
	@Override
	public TemplateConfig[] updateTemplateConfig(int categoryID, TemplateConfig[] olditems,TemplateConfig[] items) throws ServException {
		if((olditems != null) && (olditems.length > 0)) {
			java.util.List<TemplateConfigItem> deleteConfigItems = new ArrayList<TemplateConfigItem>();
			// Configs are matched by configID. For a match, each old item whose itemID is absent
			// from the new config's items is queued for deletion.
			for(TemplateConfig tempOld : olditems) {
				boolean isExit = false;
				for(TemplateConfig item : items) {
					if(tempOld.configID == item.configID) {
						if((tempOld.items != null) && (tempOld.items.length > 0)) {
							for(int m =0;m < tempOld.items.length;m++){
								TemplateConfigItem templateItemValue = tempOld.items[m];
								boolean isDelete = true;
								if(item.items != null) {
									for(int n =0;n < item.items.length;n++){
										if(templateItemValue.itemID == item.items[n].itemID){
											isDelete = false;
											break;
										}
									}
								}
								if(isDelete) {
									deleteConfigItems.add(templateItemValue);
								}
							}
						}
						isExit = true;
						break;
					}
				}
				// Joins the queued item IDs with commas. Example: items 4 and 9 give "4,9".
				if(deleteConfigItems.size() > 0){
					StringBuilder sb = new StringBuilder();
					for(int d = 0 ; d < deleteConfigItems.size()-1;d++){
						TemplateConfigItem configItem = deleteConfigItems.get(d);
						sb.append(configItem.itemID).append(",");
					}
					sb.append(deleteConfigItems.get(deleteConfigItems.size() - 1).itemID);
					delTemplateConfigItem(sb.toString());
				}
				
				if(!isExit) {// the config no longer exists
					delTemplateConfig(tempOld.configID);
				}
			}
		}
		
		// A negative configID marks a config the client created. Its generated ID is written back
		// into the array before its items are saved.
		for(TemplateConfig item : items){ 
			if(item.configID < 0) {// new config
				TemplateConfig config = addTemplateConfig(item.configName, categoryID);
				item.configID = config.configID;
				updateTemplateConfigItems(item.items,item.configID);
			}else{// existing config: update its name
				modifyTemplateConfig(item.configName,item.configID);
				updateTemplateConfigItems(item.items,item.configID);
			}
		}
	
		return items;
	}
	
	/**
	 * Saves a config's items in array order. Items with itemID 0 are inserted, and their new ID
	 * and index are written back into the array. Existing items are renamed and renumbered to
	 * their 1-based position. Example: [A (ID 5), B (ID 0), C (ID 8)] gives A index 1, B one past
	 * the highest stored index, and C index 3.
	 */
	private void updateTemplateConfigItems(TemplateConfigItem[] configItems,int configID) throws ServException {
		if((configItems != null) && (configItems.length > 0)) {
			for(int j = 0 ; j < configItems.length;j++) {
				TemplateConfigItem item = configItems[j];
				if(item.itemID == 0) {//add configItem
					TemplateConfigItem tempItem = addTemplateConfigItem(item.itemName, configID);
					item.index = tempItem.index;
					item.itemID = tempItem.itemID;
				} else{//update configItem name
					modifyTemplateConfigItem(item.itemName, item.itemID, j+1);	
				}
			}
		}
	}

	/**
	 * Inserts every text as a new diagnose result in one batch and one transaction. An empty array
	 * commits an empty batch and returns true.
	 */
	@Override
	public boolean addTemplateDiagnosResults(String[] items) throws ServException {
		String sql = "insert into enhancement_template_diagnose_result(diagnose_result_content) values(?)";
		Connection conn = null;
		PreparedStatement pStat = null;
		
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			pStat = conn.prepareStatement(sql);
			for(String item : items){
				pStat.setString(1, item);
				pStat.addBatch();
			}
			pStat.executeBatch();
			conn.commit();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			throw new ServException(e.getMessage(),e.getMessage());
		}finally{
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return true;
	}

	/**
	 * Updates each result's content by ID in one batch and one transaction. IDs with no matching
	 * row are ignored.
	 */
	@Override
	public boolean updateTemplateDiagnosResults(final TemplateDiagnosResult[] items) throws ServException {
		String sql = "update enhancement_template_diagnose_result set diagnose_result_content=? where diagnose_result_id=?";
		Connection conn = null;
		PreparedStatement pStat = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			pStat = conn.prepareStatement(sql);
			for(TemplateDiagnosResult item : items){
				pStat.setString(1, item.diagnosResultContent);
				pStat.setInt(2, item.diagnosResultID);
				pStat.addBatch();
			}
			pStat.executeBatch();
			conn.commit();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			throw new ServException(e.getMessage(),e.getMessage());
		}finally{
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return true;
	}

	/**
	 * Deletes the given result IDs with a single "in" list, for example {1, 2, 3} gives "in (1,2,3
	 * )".
	 */
	@Override
	public boolean deleteTemplateDiagnosResults(int[] items) throws ServException {
		StringBuilder sb = new StringBuilder();
		for(int i = 0 ; i < items.length-1;i++){
			sb.append(items[i]).append(",");
		}
		// Runs before the try block. An empty array therefore raises
		// ArrayIndexOutOfBoundsException rather than ServException.
		sb.append(items[items.length - 1]).append(" ");
		
		String sql = "delete from enhancement_template_diagnose_result where diagnose_result_id in ("+sb.toString()+" )";
		LOGGER.debug(sql);
		
		Connection conn = null;
		Statement pStat = null;
		
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.createStatement();
			pStat.executeUpdate(sql);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			throw new ServException(e.getMessage(),e.getMessage());
		}finally{
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return true;
	}

	/**
	 * Returns every stored diagnose result. The result is an empty array when the table has no
	 * rows.
	 */
	@Override
	public TemplateDiagnosResult[] getTemplateDiagnosResults() throws ServException {
		java.util.List<TemplateDiagnosResult> resultList = new ArrayList<TemplateDiagnosResult>();
		// Because of select *, the first column must be the ID and the second the content.
		String sql = "select * from enhancement_template_diagnose_result";
		Statement stat = null;
		Connection conn = null;
		ResultSet set = null;
		
		try {
			conn = ConnectionPool.getConnection();
			stat = conn.createStatement();
			set = stat.executeQuery(sql);
			while(set.next()){
				TemplateDiagnosResult tempResult = new TemplateDiagnosResult();
				tempResult.diagnosResultID = set.getInt(1);
				tempResult.diagnosResultContent = set.getString(2);
				resultList.add(tempResult);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			throw new ServException(e.getMessage(),e.getMessage());
		}finally{
			DatabaseUtil.safeCloseResultSet(set);
			DatabaseUtil.safeCloseStatement(stat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		return resultList.toArray(new TemplateDiagnosResult[resultList.size()]);
	}

	/**
	 * Builds the signature from the audit context's user ID and user name.
	 */
	private UserSignture getUserSignture(AuditCommon auditCom) {
		UserSignture signture = new UserSignture();
		signture.setId(auditCom.userID);
		signture.setName(auditCom.username);
		return signture;
	}
	
	/**
	 * Creates an unsaved report event by the calling user with the given status and type. The
	 * callers store it through ReportEventMapper.
	 */
	private ReportEvent getReportEvent(AuditCommon auditCom, int status, String actionType) {
		ReportEvent event = new ReportEvent(getUserSignture(auditCom));
		event.setType(actionType);
		event.setStatus(status);
		
		return event;
	}

	/**
	 * Detaches the report from its exams and notifies all exams that were on it. Refused when the
	 * exam's status is above 4. SQL errors become the generic error, and CEException keeps its own
	 * message.
	 */
	@Override
	public void unMappingReport(String examID) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		try {
			int examStatus = ExamInfoTM.instance().getExamStatus(examID, conn);
			if (examStatus > 4) {
				LOGGER.warn("The exam status is greater than examed, so it cannot be unmapped. ExamID: " + examID);
				throw new ServException(SERVER_ERROR_MESSAGE);
			}

			String reportID = ExamInfoTM.instance().getReportIDbyExamID(examID, conn);
			// Read before unMappingReport runs, so the notification reaches the exams that were
			// attached at that moment.
			java.util.List<String> relatedExamIDs = ExamInfoTM.instance().getExamIDListByReportID(reportID, conn);
			ExamInfoTM.instance().unMappingReport(reportID, conn);

			JMSHelper.sentJMSMessage(relatedExamIDs, "default", false);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR_MESSAGE);
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * Delegates to ReportHistoryProcess; callers here ignore the returned boolean.
	 */
	private boolean saveReportHistory(int reportID, String reportActionType, AuditCommon auditCom) {
		return new ReportHistoryProcess().saveReportHistory(reportID, reportActionType, auditCom);
	}

	/**
	 * Returns the report's history records. A SQL failure is logged and gives null rather than an
	 * exception.
	 */
	public RptHistoryInfo[] queryReportHistory(int reportID, AuditCommon auditCom) {
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			return ReportTM.instance().queryReportHistory(reportID, conn);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
}
