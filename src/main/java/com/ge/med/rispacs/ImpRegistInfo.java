/*
 * Serves the register web service: it creates and updates patient, order and exam rows from XML
 * parameter strings, reads them back as string grids, and manages per-modality schedule
 * configurations, capacity counts and call numbers. The main write paths parse XML with
 * XmlParaParser into per-table tag maps and map tags to columns through FieldTagInfo. They run
 * their statements on one pooled connection with auto-commit off, commit once, and roll back on
 * any exception. After the commit they notify PatientNotifier, build worklists, raise the order's
 * exam count and send RISUnSynchroMess messages, and the AuditCommon variants write audit events
 * last. Read paths build SQL from the same tags through analysisXml, analysisHash and
 * analysisArray.
 */
package com.ge.med.rispacs;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.catcorb.privilege.user.ImpUserMgmt;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.audittrail.EventPropertyConstants;
import com.ge.med.dragon.rispacs.bus.PatientNotifier;
import com.ge.med.dragon.rispacs.db.tableviewman.PatientInfoTM;
import com.ge.med.dragon.rispacs.domain.Exam;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.rispacs.registerserver.ExamProcessOperations;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;
import com.ge.med.util.TagHelper;
import com.ge.med.util.XmlParaParser;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.grouphospital.GroupHospitalDao;
import com.ge.med.dragon.rispacs.grouphospital.GroupHospitalInfo;
import com.ge.med.dragon.rispacs.grouphospital.ImpGroupHospitalMgmt;
import com.ge.med.dragon.rispacs.grouphospital.backup.PatientTagsStorage;
import com.ge.med.dragon.rispacs.grouphospital.backup.RecoverRecorder;
import com.ge.med.dragon.rispacs.integration.riscorba.XMLBuilder;
import com.ge.med.dragon.rispacs.search.DBQueryer;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.utils.TimeIdUIDGenerator;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.registerserver.OrderProcessOperations;
import com.ge.med.util.AccessionIDHelper;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import java.util.HashMap;
import com.ge.med.ExamInfo;
import com.ge.med.PatientIdentifierInfo;
import com.ge.med.dragon.rispacs.db.tableviewman.PatientIdentifierTM;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Properties;
import org.apache.commons.io.IOUtils;
import com.ge.med.DataMod;
import com.ge.med.util.TypeConvert;
import com.ge.med.ExamProcedureStepInfo;
import com.ge.med.ModalityScheduleConfigInfo;
import com.ge.med.dragon.rispacs.common.util.XmlParaBuilder;
import com.ge.med.dragon.rispacs.remote.ExamAssmbler;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.staff.OrgInfoMgmtTM;
import com.ge.med.rispacs.pacsadapter.utils.IntegXMLParaParser;
import com.ge.med.rispacs.registerserver.MultiPagePatientSearchResultSet;
import com.ge.med.util.SqlUtil;
import javax.xml.transform.TransformerException;
import org.xml.sax.SAXException;
import com.ge.med.ModalityScheduleInfo;
import com.ge.med.dragon.rispacs.domain.pid.PIDConfiguration;
import com.ge.med.rispacs.pid.PIDGeneraterHelper;
import com.ge.med.rispacs.registerserver.MultiPageModalityScheduleConfigInfoResultSet;
import com.ge.med.rispacs.registerserver.SameOrderScheduleInfo;
import com.ge.med.rispacs.registerserver.SchedulePeriodStatInfo;
import com.ge.med.rispacs.schedule.ScheduleStatFactory;
import com.ge.med.PatientInfo;
import com.ge.med.catcorb.CodeGenerator;
import com.ge.med.catcorb.ModalityInfoOB;
import com.ge.med.catcorb.modality.ModalityMgmtOperations;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.rispacs.registerserver.ModalityDateScheduleInfo;
import com.ge.med.rispacs.registerserver.ScheduleStatInfo;
import java.util.Collections;

/**
 * Class Name : ImpRegistInfo<br/>
 * Description: To solve the problem about Register<br/>
 */
@WebService(
        name = "RegistInfoService",
        endpointInterface = "com.ge.med.rispacs.registerserver.RegistInfoOperations",
        targetNamespace = "http://med.ge.com/rispacs/")
public class ImpRegistInfo implements RegistInfoOperations {
    /**
     * LOGGER is a log4j object used to record servant's message.
     */
    private static final Logger LOGGER = Logger.getLogger(ImpRegistInfo.class);

    /**
     * Constant; error message when fail to modify modality.
     */
    private static final String CHANGE_MODALITY_FAIL = 
        Messages.getString("ImpRegistInfo.CHANGE_MODALITY_FAIL");

    /**
     * Constant; error message when fail to access databases.
     */
    private static final String DB_ACCESS_ERROR = 
        Messages.getString("ImpRegistInfo.DB_ACCESS_ERROR");

    /**
     * Constant; error message when fail to update database.
     */
    private static final String DB_UPDATE_ERROR = 
        Messages.getString("DBUpdateFailed");

    /**
     * Constant; global error message.
     */
    private static final String SERVER_ERROR = 
        Messages.getString("ServerError");

    /**
     * Constant; error message when overlap the schedule period.
     */
    private static final String CROSSED_SCHEDULE_PERIOD = 
        Messages.getString("ImpRegistInfo.CrossedSchedulePeriod");

    /**
     * Constant; error message when create configName duplicate.
     */
    private static final String DUPLICATE_CONFIG_NAME = 
        Messages.getString("ImpRegistInfo.DuplicateConfigName");

    /**
     * Constant; a initializring string as "exam".
     */
    private static final String EXAM = "exam";

    /**
     * Constant; a initializing string as "tag".
     */
    private static final String TAG = "tag";

    /**
     * Selector that updateSQL compares by equality to choose the PatientInfo branch. EXAM picks
     * the ExamInfo branch, and TAG is the key under which that branch stores the exam ID back into
     * the caller's map.
     */
    private static final String PATIENT = "patient";

    /**
     * Private variable; a given string to be merged into.
     */
    private String tagAll = "";
    /**
     * PatientTableMan Object used for dealing with patientTable in database.
     * 
     */
    private PatientInfoTM patientTM;

    /**
     * Construct a Object for class ImpRegistInfo.
     */
    public ImpRegistInfo() {

        // patientTM is the shared PatientInfoTM instance that createPatient, updatePatient and
        // getPatientByPatientID use. Those methods open no connection of their own here.
        patientTM = PatientInfoTM.instance();
    }

    /**
     * Construct a Object for class ImpRegistInfo.
     * 
     * @param tag 
     *            - a given String to be merged into another String
     */
    public ImpRegistInfo(String tag) {

        // tagAll becomes the fallback PatientIntraID when updateSQL builds a patient update from a
        // map without WAIT,0128. With the default constructor it stays empty, and such a patient
        // update is then skipped entirely.
        tagAll = tag;
        patientTM = PatientInfoTM.instance();
    }

    /**
     * Public entry for updating one exam together with its patient and order from a single XML
     * string. A parse failure returns false before any connection is taken. The private overload
     * does the work on one transaction. After the commit, a modifyOrder message is sent for the
     * exam ID that updateSQL stored under TAG. Any exception is logged, rolled back and reported
     * as false, and auto-commit is restored before the connection goes back to the pool.
     */
    public boolean updateOrder(String xmlPara) {

        LOGGER.debug("update order===" + xmlPara);

        XmlParaParser xmlPar;
        try {
            xmlPar = new XmlParaParser(xmlPara);
        } catch (Exception e) {
            return false;
        }

        Connection con = ConnectionPool.getConnection();
        boolean success = false;
        try {
            // Auto-commit is off so that the attached-info maintenance and the patient, exam and
            // order updates commit or roll back as one unit.
            con.setAutoCommit(false);

            List<String> examIDs = new ArrayList<String>();
            success = updateOrder(xmlPar, con, examIDs);
            con.commit();

            // The private overload appends exactly one entry, the exam ID read from TAG. success
            // is already set when the message is sent, so a failure in send is logged and the
            // rollback finds nothing left to undo, yet the method still returns the committed
            // result.
            String examID = examIDs.get(0);
            RISUnSynchroMess.send(examID, "modifyOrder", true);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            DatabaseUtil.safeRollback(con);
        } finally {
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
        return success;
    }

    /**
     * Parses the patient tags from the XML, inserts them through PatientInfoTM and announces the
     * new PatientIntraID to PatientNotifier. Every failure, from parsing through notification, is
     * logged and rethrown as one generic ServException. A notification error after a successful
     * insert therefore also surfaces as a failure.
     */
    public int createPatient(String xmlPara) throws ServException {

        int patientIntraID = 0;

        LOGGER.debug("create Patient===" + xmlPara);

        try {
            XmlParaParser xmlPar = new XmlParaParser(xmlPara);

            Map<String, String> patientInfo = xmlPar.getPatientInfo();
            patientIntraID = patientTM.createPatient(patientInfo);

            PatientNotifier.getInstance().firePatientCreated(
                String.valueOf(patientIntraID));

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException("Error happened when create patient!");
        }
        return patientIntraID;
    }

    /**
     * Same flow as createPatient for an existing patient, followed by a firePatientRevised
     * notification. Every failure is reported with the same fixed message, whatever its actual
     * cause.
     */
    public void updatePatient(String xmlPara, String patientIntraID) 
    throws ServException {

        LOGGER.debug("update Patient===" + xmlPara);
        try {
            XmlParaParser xmlPar = new XmlParaParser(xmlPara);

            Map<String, String> patientInfo = xmlPar.getPatientInfo();
            patientTM.updatePatient(patientInfo, patientIntraID);

            PatientNotifier.getInstance().firePatientRevised(patientIntraID);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException("The_xml_is_not_contains_Id_and_HIS_MPI");
        }

    }

    /**
     * Shared worker for updateOrder(String) and modifyPatientOrderScheduleInfo. It runs on the
     * caller's connection, and the caller owns commit and rollback. The exam SQL must be built
     * first, because updateSQL stores the exam ID under TAG in the exam map. That ID is read into
     * examIDs and then removed before anything else uses the map.
     */
    private boolean updateOrder(XmlParaParser xmlPar, Connection con,
            List<String> examIDs) throws Exception {

        // updateSQL returns null and stores nothing under TAG when the exam map has no WAIT,0004.
        // The exam is then skipped, and examIDs receives a null entry.
        String upExam = updateSQL(xmlPar.getExamInfo(), EXAM);
        String examId = xmlPar.getExamInfo().get("WAIT,0004");

        // Runs before any of the three UPDATE statements. It parses examId as an integer, so a
        // missing or non-numeric exam ID throws here and the caller rolls back.
        maintainExamAttachedInfo(xmlPar, examId, con);
        if (null != examIDs) {
            examIDs.add(xmlPar.getExamInfo().get(TAG));
        }
        // TAG was added only after the exam SQL was built, so it is not in the statement. Removing
        // it keeps the helper key out of the map the caller still holds.
        xmlPar.getExamInfo().remove(TAG);
        // A null result, meaning no WAIT,0128 in the map and an empty tagAll, becomes a no-op
        // because modifyInfo returns 0 for empty SQL.
        String upPatient = updateSQL(xmlPar.getPatientInfo(), PATIENT);

        // The order row is chosen by the order map's own WAIT,0203 value. An empty order map
        // yields "", which modifyInfo skips.
        String upOrder = getUpdateSQLforOrder(xmlPar.getOrder(), 
            xmlPar.getOrder().get("WAIT,0203"));
        LOGGER.debug("upPatient==" + upPatient + ",upExam==" + upExam);

        boolean suc = false;
        try {
            int updatePatientRows = modifyInfo(upPatient, con);
            int updateExamRows = modifyInfo(upExam, con);
            int updateOrderRows = modifyInfo(upOrder, con);
            // A count of zero, including a statement that was skipped, still counts as success
            // here. Only the else branch reports a failure, and it returns false without throwing.
            if (updatePatientRows >= 0 && updateExamRows >= 0
                    && updateOrderRows >= 0) {
                LOGGER.info("update the info of an order and patient");
                suc = true;
            } else {
                LOGGER.error("don't modify the information of order or patient");
                return suc;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
        return suc;
    }

    /**
     * Builds a literal UPDATE for one table from a tag-to-value map. Each tag becomes a column
     * through FieldTagInfo and each value is escaped with L10NBean. The parameter tag is reused as
     * a scratch variable and ends up holding the row key. Example: {WAIT,0004=12, K=v} gives
     * "update ExamInfo set c1='12',c2='v' where ExamID='12'", where c1 and c2 are the columns
     * FieldTagInfo gives for those tags. Any selector other than EXAM or PATIENT returns "".
     */
    private String updateSQL(Map<String, String> info, String tag) {

        StringBuilder sql = new StringBuilder();
        if (EXAM.equals(tag)) {
            sql.append("update ExamInfo set ");
            for (Map.Entry<String, String> entry : info.entrySet()) {
                tag = entry.getKey();
                sql.append(FieldTagInfo.getExamInfo().get(tag)).append("='")
                        .append(L10NBean.escapeForSql(entry.getValue()))
                        .append("',");
            }
            // Drops the trailing comma left by the loop.
            sql.deleteCharAt(sql.length() - 1);
            // The row key is read after the SET list is built, so the key tag also appears among
            // the assignments.
            tag = info.get("WAIT,0004");
            if (null == tag) {
                return null;
            }
            sql.append(" where ExamID='").append(L10NBean.escapeForSql(tag))
                    .append("'");
            // The key is stored only after the SQL text is finished, so it never leaks into the
            // SET list. Callers read it back under TAG.
            info.put(TAG, tag);
        } else if (PATIENT.equals(tag)) {
            sql.append("update PatientInfo set ");
            for (Map.Entry<String, String> entry : info.entrySet()) {
                tag = entry.getKey();
                // info.get(tag) + "" turns a null value into the text "null" before escaping. The
                // exam branch escapes the raw value instead.
                sql.append(FieldTagInfo.getPatientInfo().get(tag))
                        .append("='")
                        .append(L10NBean.escapeForSql(info.get(tag) + ""))
                        .append("',");
            }
            sql.deleteCharAt(sql.length() - 1);
            tag = info.get("WAIT,0128");
            // The patient row key is WAIT,0128, with tagAll as the fallback. When both are
            // missing, null is returned and the patient update is skipped.
            if (null == tag && "".equals(tagAll)) {
                return null;
            } else if (null == tag && !"".equals(tagAll)) {
                tag = tagAll;
            }
            sql.append(" where PatientIntraID='")
                    .append(L10NBean.escapeForSql(tag)).append("'");
        }
        LOGGER.debug(sql.toString());
        return sql.toString();
    }

    /**
     * Executes one literal statement on the caller's connection and returns the affected-row
     * count. Null or empty SQL returns 0 without touching the database, which is how updateOrder
     * skips tables that have nothing to change. The statement is closed even when execution
     * throws.
     */
    private int modifyInfo(String sql, Connection connection) 
    throws SQLException {

        if (StringUtils.isEmpty(sql)) {
            return 0;
        }
        Statement stmt = null;
        try {

            stmt = connection.createStatement();
            return stmt.executeUpdate(sql);

        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * Inserts the schedule part of scheduleXml through RegisterHelper on the caller's connection.
     * An empty string counts as success, so orders without a schedule pass. A parse error is
     * logged and returns false, which newOrderSchedule turns into a rollback.
     */
    @SuppressWarnings("unused")
    private boolean scheduleExtWithConnection(String xmlPara, Connection con) {

        if ("".equals(xmlPara)) {
            return true;
        }

        XmlParaParser xmlPar;
        try {
            xmlPar = new XmlParaParser(xmlPara);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
        return RegisterHelper
            .insertScheduleinfo(xmlPar.getScheuleTemp(), con);
    }

    /**
     * Returns distinct rows over PatientInfo p, OrderInfo o and ExamInfo e, newest ExamID first.
     * The selected columns come from tags such as "e:WAIT,0004", filtered by the condition XML and
     * an optional list of exam statuses. Null tags returns an empty grid before any connection is
     * taken. Every error becomes SERVER_ERROR.
     */
    public String[][] search(String xmlCond, String[] tags, String[] status)
    throws ServException {

        String[][] data = new String[0][];
        LOGGER.debug(xmlCond);
        if (null == tags) {
            return data;
        }
        Connection connection = ConnectionPool.getConnection();
        try {

            QueryStatement qs = new QueryStatement(connection);
            // add condition
            String sqlCondition = analysisXml(xmlCond);
            // analysisXml ends every condition with " and ", so the text is cut at the last "and".
            // Example: "p.a='x'  and e.b='y'  and " becomes "p.a='x'  and e.b='y'  ".
            if (!"".equals(sqlCondition)) {
                sqlCondition = sqlCondition.substring(0, sqlCondition
                    .lastIndexOf("and"));
            }
            // add status condition
            String statusCon = analysisStatus(status);

            // The join condition always comes first, so the status and field conditions are
            // appended with a leading " and ".
            String cond = "p.PatientIntraID=o.PatientIntraID and o.OrderID=e.OrderID ";

            if (!"".equals(sqlCondition)) {
                cond += " and " + sqlCondition;
            }
            if (!"".equals(statusCon)) {
                cond += " and " + statusCon;
            }
            String fildStr = analysisArray(tags);
            // analysisArray ends every column with a comma, and dropping the last character gives
            // the select list. An empty tags array, or one whose prefixes are all unknown, gives
            // "". The substring then throws, and the error is reported as SERVER_ERROR.
            fildStr = fildStr.substring(0, fildStr.length() - 1);

            String sql = "select distinct " + fildStr
                    + " from PatientInfo p,OrderInfo o,ExamInfo e where "
                    + cond + " order by ExamID desc";

            LOGGER.debug(sql);
            data = qs.executeQueryExt(sql);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(connection);
        }
        return data;
    }

    /**
     * 
     * Create records (patient, order, exam and schedule if given), appending the
     * register's name and ID to the patient and order XML, and write the audit trail.
     * 
     * @param patAndOrderXml
     *            --String
     * @param scheduleXml
     *            --String
     * @param level
     *            --String
     * @param oldPatientIntraID
     *            --String
     * @param oldOrderID
     *            --String
     * @param accID
     *            --String
     * @param auditCom
     *            --AuditCommon
     * @return the created data --DataInfo
     * @throws ServException
     *             - if any exception occurs
     */
    public DataInfo newOrderSchedule(String patAndOrderXml, 
            String scheduleXml, String level,
            String oldPatientIntraID, String oldOrderID, String accID,
            AuditCommon auditCom)
            throws ServException {

        // Splices the register name and ID columns in front of the closing tag. The XML must end
        // exactly with "</fields>", because its last nine characters are cut without checking.
        // Example: "<fields><column .../></fields>" becomes "<fields><column .../>" + registerXml
        // + "</fields>". When no user is found, registerXml is "" and the XML is unchanged.
        String registerXml = getRegisterNameAndIDXml(auditCom);
        String postfixXml = "</fields>";
        patAndOrderXml = patAndOrderXml.substring(0, 
            patAndOrderXml.length() - postfixXml.length()) + registerXml
                + postfixXml;
        LOGGER.debug("patAndOrderXml=" + patAndOrderXml);

        // Get the EventProperty before modifies the patient info
        EventProp[] upPatEventPropArray = null;
        // The before-image for the audit has to be read before the inner newOrderSchedule writes.
        // Otherwise the diff would compare the new values with themselves.
        if (StringUtils.isNotBlank(oldPatientIntraID)) {
            upPatEventPropArray = getEventProp(patAndOrderXml, 
                oldPatientIntraID, oldOrderID);
        }

        LOGGER.debug("scheduleXml=" + scheduleXml);

        // A ServException from the work propagates from here before any audit event is written, so
        // failed registrations get no audit entry in this method.
        DataInfo dataInfo = newOrderSchedule(patAndOrderXml, scheduleXml,
            level, oldPatientIntraID, oldOrderID, accID);

        EventProp[] propArray = new EventProp[6];
        propArray[0] = new EventProp(EventPropertyConstants.PATANDORDERXML,
                patAndOrderXml, null);
        propArray[1] = new EventProp(EventPropertyConstants.SCHEDULEXML,
                scheduleXml, null);
        propArray[2] = new EventProp(EventPropertyConstants.LEVEL, level, null);
        propArray[3] = new EventProp(EventPropertyConstants.OLDPATIENTINTRAID,
                oldPatientIntraID, null);
        propArray[4] = new EventProp(EventPropertyConstants.OLDORDERID,
                oldOrderID, null);
        propArray[5] = new EventProp(EventPropertyConstants.ACCID, accID, null);
        // A blank old patient ID means the inner call created the patient, so event 1 is written
        // with all six parameters. Otherwise event 2 is written, and only when getEventProp found
        // fields whose values changed.
        if ("".equals(oldPatientIntraID.trim())) {
            // create patient audit
            AuditUtil.auditOperationEventByExamID(
                1, dataInfo.examID,
                auditCom, propArray, true, null);
        } else {
            // modify patient info audit
            if (upPatEventPropArray != null && upPatEventPropArray.length > 0) {
                AuditUtil.auditOperationEventByExamID(
                    2, dataInfo.examID,
                    auditCom, upPatEventPropArray, true, null);
            }
        }
        // create order and new exam audit
        AuditUtil.auditOperationEventByExamID(
            4, dataInfo.examID, auditCom,
            propArray, true, null);
        // schedule exam audit
        if (!"".equals(scheduleXml.trim())) {
            // Event 6 is written only when schedule XML was supplied. Event 4 above is written for
            // every successful call.
            AuditUtil.auditOperationEventByExamID(
                6, dataInfo.examID,
                auditCom, propArray, true, null);
        }

        return dataInfo;

    }

    /**
     * Looks up the acting user by auditCom.userID through ImpUserMgmt, using a query template with
     * empty group arrays and an empty log name. It renders two exam columns: WAIT,0015 carries the
     * first match's userName and WAIT,0087 carries the user ID. When no user is found it returns
     * "", and the caller's XML stays as it was.
     */
    private String getRegisterNameAndIDXml(AuditCommon auditCom)
            throws ServException {

        // get registe name
        ImpUserMgmt client = new ImpUserMgmt();
        UserInfoOB userInfoOB = new UserInfoOB();
        userInfoOB.w1_1groupID = new String[0];
        userInfoOB.w2_1groupName = new String[0];
        userInfoOB.userID = auditCom.userID + "";
        userInfoOB.userLogName = "";
        UserInfoOB[] userInfoOBs = client.disUserInfo(userInfoOB);

        if (null != userInfoOBs && userInfoOBs.length > 0) {
            String nameColumn = "<column name='e:WAIT,0015' value='"
                    + userInfoOBs[0].userName + "'/>";
            String idColumn = "<column name='e:WAIT,0087' value='" + auditCom.userID
                    + "'/>";
            return nameColumn + idColumn;
        }
        return "";
    }

    /**
     *  Create patient and order while receive HL7 from HIS system.
     */
    public DataInfo HISOrderSchedule(String patientAndOrderScheduleXml,
                                     int examStatus, AuditCommon auditCom) 
    throws ServException {
        //if examStatus isn't in (0, 1, 2) then throw exception.
        if (examStatus != 0 
                && examStatus != 1
                && examStatus != 2) {
            // Only exam statuses 0, 1 and 2 are accepted. Statuses 1 and 2 additionally get an
            // accession number, integration, a worklist and audit event 6. Status 2 also triggers
            // the arrival call after the records are saved.
            LOGGER.error("Invalid exam status : " + examStatus);
            throw new ServException("Invalid exam status : " + examStatus
                    ,"ERROR_INVALID_EXAM_STATUS");
        }
        
        // The configured HIS patient-ID tag decides which patient field identifies an existing
        // patient. Without it no patient could be matched, so the call is refused before the XML
        // is parsed.
        String patientIDType = RegisterHelper.getHISPatientIDTag();
        if (StringTools.isEmpty(patientIDType)) {
            LOGGER.error("The patientIDType is empty.");
            throw new ServException("Please set the patientIDType in RISServer's app_config!"
                                    , "ERROR_EMPTY_PAIENTIDTYPE");
        }
        LOGGER.debug("patientAndOrderScheduleXml=" + patientAndOrderScheduleXml);
        //parse patientAndOrderScheduleXml, if error then throw exception.
        XmlParaParser xmlOrder = parseScheduleXml(patientAndOrderScheduleXml);
        
        RegisterHelper.verifyScheduleInfo(xmlOrder, examStatus);
        
        // The HIS identifiers are read from the parsed maps using the tag values TagHelper
        // returns. The exam identifier comes from the exam map, not from the order map.
        String hisPatientID = xmlOrder.getPatientInfo().get(TagHelper.getTagValue(patientIDType));
        String hisOrderID = xmlOrder.getOrder().get(TagHelper.getTagValue("o:WAIT,0266"));
        String hisExamID = xmlOrder.getExamInfo().get(TagHelper.getTagValue("e:WAIT,0267"));
        // Each lookup narrows the previous one: HIS patient ID to RIS PatientIntraID, then the HIS
        // order ID within that patient, then the HIS exam within that order. scheduleHISOrder
        // treats an ID of 0 as an instruction to create the record.
        int risPatientID = RegisterHelper.getPatientIntraIDByHISPatientID(patientIDType, hisPatientID);
        int risOrderID = RegisterHelper.getOrderIDByHISOrderID(risPatientID, hisOrderID);
        Exam exam = RegisterHelper.getExamInfoByHISExamID(risOrderID, hisExamID);
        boolean isHistoryExam = RegisterHelper.isHistoryExam(exam, examStatus);
        // An existing exam is reused only when RegisterHelper.isHistoryExam returns true.
        // Otherwise 0 forces a new exam even though a matching HIS exam was found.
        int risExamID = isHistoryExam ? exam.getExamID() : 0;
        
        DataInfo dataInfo = scheduleHISOrder(patientAndOrderScheduleXml, xmlOrder,
                                        risPatientID, risOrderID, risExamID,
                                        examStatus, auditCom);
        
        // The arrival call happens after scheduleHISOrder has committed. If it fails, the saved
        // records stay in place and the ServException leaves before any audit event is written.
        if (examStatus == 2) {
            //change the exam state into arrived.
            ExamProcessOperations examProcess = (ExamProcessOperations)ServiceFactory.getService("ExamProcess");
            examProcess.arrival(dataInfo.examID, auditCom);
        }
        
        // Both XML properties carry the same combined HIS string. LEVEL and ACCID are blank
        // because this path receives neither value.
        EventProp[] propArray = new EventProp[6];
        propArray[0] = new EventProp(EventPropertyConstants.PATANDORDERXML,
                patientAndOrderScheduleXml, null);
        propArray[1] = new EventProp(EventPropertyConstants.SCHEDULEXML,
                patientAndOrderScheduleXml, null);
        propArray[2] = new EventProp(EventPropertyConstants.LEVEL, "", null);
        propArray[3] = new EventProp(EventPropertyConstants.OLDPATIENTINTRAID,
                ""+risPatientID, null);
        propArray[4] = new EventProp(EventPropertyConstants.OLDORDERID,
                ""+risOrderID, null);
        propArray[5] = new EventProp(EventPropertyConstants.ACCID, "", null);
        // risPatientID is still the value from the lookup, so 0 here means scheduleHISOrder
        // inserted the patient.
        if(risPatientID == 0) {
            // create patient audit
            AuditUtil.auditOperationEventByExamID(
                1, dataInfo.examID,
                auditCom, propArray, true, null);
        }
        // create order and new exam audit
        AuditUtil.auditOperationEventByExamID(
            4, dataInfo.examID, auditCom,
            propArray, true, null);
        // schedule or arrive exam audit.
        if (examStatus == 1 || examStatus == 2) {
            AuditUtil.auditOperationEventByExamID(
                6, dataInfo.examID,
                auditCom, propArray, true, null);
        }
        return dataInfo;
    }
    
    /**
     * Rejects blank input before parsing and turns any parser failure into
     * ERROR_INVALID_PARAMETER, so callers see one error code for both cases. A null string throws
     * NullPointerException from trim instead.
     */
    private XmlParaParser parseScheduleXml(String xml) throws ServException {
        if ("".equals(xml.trim())) {
            LOGGER.error("schedule XML is empty.");
            throw new ServException(
                    "Please set patient, order and schedule information!"
                    ,"ERROR_INVALID_PARAMETER");
        }
        try {
            return new XmlParaParser(xml);
        } catch (Exception ex) {
            LOGGER.error("Invalid Parameter patientAndOrderScheduleXml : "
                                + xml);
            LOGGER.error(ex.getMessage(), ex);
            throw new ServException(
                "Error happened when parse the patientAndOrderScheduleXml!"
                ,"ERROR_INVALID_PARAMETER");
        }
    
    }

	/**
	 * Schedule order from HIS: creates or updates the patient, order and exam records. <br>
	 *
	 * @param orderXml
	 *            : order and patient information
	 * @param xmlPatOrder
	 * @param patientIntraID
	 *            : Patient intra ID
	 * @param orderID
	 *            : order ID
	 * @param examId
	 * @return DataInfo: All table info.
	 * @throws ServException
	 */
	private DataInfo scheduleHISOrder(String orderXml, XmlParaParser xmlPatOrder, int patientIntraID, int orderID,
			int examId, int examStatus, AuditCommon auditCom) throws ServException {

		// Writes the patient first, then the order, then the exam, all in one transaction. For
		// each of them a non-zero ID means update in place and 0 means insert. The generated keys
		// flow forward: the patient ID goes into the new order's patient tag, and both IDs go into
		// the exam's link tags.
		DataInfo dataInfo = new DataInfo();
		boolean isNewPatient = (patientIntraID == 0);
		boolean isNewOrder = (orderID == 0);
		boolean isNewExam = (examId == 0);

		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);

			// A domain ID is filled in only when PID integration is on and the XML carries none.
			// For a new patient the ID passed here is "0".
			generatePatientDomainID(xmlPatOrder.getPatientInfo(), patientIntraID + "");

			// for insert exam info part, we must let the scheduled patient is
			// ready patient.
			preparePatientScheduleStatusExamInfo(xmlPatOrder, examStatus, dataInfo);

			// Update or insert patient information in Patient table
			if (!isNewPatient) {
				// For an existing patient, patientID and patientIntraID both receive the RIS key.
				// prepareIntParams later falls back to patientIntraID only when patientID is
				// blank.
				RegisterHelper.updateTableRecord(xmlPatOrder.getPatientInfo(), RegisterHelper.TABLE_PATIENT, patientIntraID + "", conn);
				dataInfo.patientID = patientIntraID + "";
				dataInfo.patientIntraID = String.valueOf(patientIntraID);
			} else {
				String patientIDKey = RegisterHelper.createTableRecord(xmlPatOrder.getPatientInfo(), RegisterHelper.TABLE_PATIENT, conn);
				dataInfo.patientID = patientIDKey;
				dataInfo.patientIntraID = patientIDKey;
			}

			// Update or insert order information in Order table
			if (!isNewOrder) {
				RegisterHelper.updateTableRecord(xmlPatOrder.getOrder(), RegisterHelper.TABLE_ORDER, orderID + "", conn);
				dataInfo.orderID = orderID + "";
			} else {
				// A new order needs its owning patient. dataInfo.patientID has already been set by
				// the patient step above.
				xmlPatOrder.getOrder().put(TagHelper.getTagValue("o:WAIT,0204"), dataInfo.patientID);
				dataInfo.orderID = RegisterHelper.createTableRecord(xmlPatOrder.getOrder(), RegisterHelper.TABLE_ORDER, conn);
			}

			// update or insert exam information in ExamInfo table. The exam is linked to the
			// patient and order IDs set above, so both must be written before the exam.
			xmlPatOrder.getExamInfo().put(TagHelper.getTagValue("e:WAIT,0019"), dataInfo.patientIntraID);
			xmlPatOrder.getExamInfo().put(TagHelper.getTagValue("e:WAIT,0110"), dataInfo.orderID);
			if (!isNewExam) {
				RegisterHelper.updateTableRecord(xmlPatOrder.getExamInfo(), RegisterHelper.TABLE_EXAM, examId + "", conn);
				dataInfo.examID = examId + "";
			} else {
				dataInfo.examID = RegisterHelper.createTableRecord(xmlPatOrder.getExamInfo(), RegisterHelper.TABLE_EXAM, conn);
			}

			// For statuses 1 and 2 an accession number already stored on the exam is reused, and a
			// new one is generated only when none exists. The exam row is then updated with
			// whichever number was chosen, on the same connection.
			if (examStatus == 1 || examStatus == 2) {
				String accessionID = DBQueryer.getAccessionNumByExamID(dataInfo.examID);
				if (StringTools.isEmpty(accessionID)) {
					dataInfo.accessionID = AccessionIDHelper.getInstance().generateAccessionID(dataInfo.examID, conn);
				} else {
					dataInfo.accessionID = accessionID;
				}

				ExamInfoTM.instance().updateAccessionNumer(dataInfo.examID, dataInfo.accessionID, conn);
			}

			LOGGER.debug(
					" PatientID = " + dataInfo.patientID
					+ "; OrderID = " + dataInfo.orderID
					+ "; ExamID = " + dataInfo.examID
					+ "; AccessionID = " + dataInfo.accessionID);

			if (examStatus == 1 || examStatus == 2) {
				Map<String, String> integrationParams = prepareIntParams(orderXml, "", dataInfo);
				// The exam's WAIT,0005 value from the XML is copied to the integration key
				// e:0020,000D, on top of the generated IDs that prepareIntParams sets.
				integrationParams.put("e:0020,000D", xmlPatOrder.getExamInfo().get("WAIT,0005"));
				// A new exam is reported to the integration as a new order and an existing one as
				// a modification. Both calls run on conn before the commit, so an integration
				// exception rolls back every record.
				if (isNewExam) {
					RXServerFactory.instance().createExamManIntegration().onNewOrderSchedule(integrationParams, conn);
				} else {
					RXServerFactory.instance().createExamManIntegration().onModifyExamInfo(integrationParams, conn);
				}
			}

			// Everything after this commit runs outside the transaction, so a failure from here on
			// cannot undo the saved records. The catch below still turns such a failure into a
			// ServException.
			conn.commit();

			if (isNewPatient) {
				PatientNotifier.getInstance().firePatientCreated(dataInfo.patientIntraID);
			} else {
				PatientNotifier.getInstance().firePatientRevised(dataInfo.patientIntraID);
			}

			if (examStatus == 1 || examStatus == 2) {
				LOGGER.debug("generate worklist..");
				WorklistManager worklistManager = new WorklistManager();
				worklistManager.manage(dataInfo.examID, "newOrder");
			}

			// update order info .
			if (isNewExam) {
				// The order's exam counter is raised only for a newly inserted exam. Updating an
				// existing exam leaves the count unchanged.
				OrderProcessOperations orderProcess = (OrderProcessOperations) ServiceFactory
						.getService("OrderProcess");
				orderProcess.addCountOfExam(dataInfo.orderID, 1);
			}

			// send the new order message
			RISUnSynchroMess.send(dataInfo.examID, "newOrder", true);

		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			DatabaseUtil.safeRollback(conn);

			// An SQLException becomes ERROR_DB_UPDATE with the generic server message. A
			// ServException from a helper passes through with its own code. Anything else keeps
			// only its message.
			if (ex instanceof SQLException) {
				throw new ServException(SERVER_ERROR, "ERROR_DB_UPDATE");
			} else if (ex instanceof ServException) {
				throw (ServException) ex;
			} else {
				throw new ServException(ex.getMessage());
			}

		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return dataInfo;
	}
	/**
	 * Runs before any record is written, so the dataInfo IDs passed to RegisterHelper have not
	 * been assigned by this method yet. Afterwards e:WAIT,0014 is forced to 1, whatever
	 * RegisterHelper put there.
	 */
	private void preparePatientScheduleStatusExamInfo(XmlParaParser xmlPatOrder, int examStatus, DataInfo dataInfo)
			throws ServException {

		RegisterHelper.preparePatietExamInfo(xmlPatOrder, examStatus, dataInfo.patientIntraID, dataInfo.orderID);

		// the scheduled patient should be in ready status
		xmlPatOrder.getExamInfo().put(TagHelper.getTagValue("e:WAIT,0014"),
				String.valueOf(1));
	}
	/**
	 * Schedule a new order with its patient and schedule information. <br>
	 *
	 * @param patAndOrderXml:
	 *            patient and order information
	 * @param scheduleXml:
	 *            schedule information
	 * @param level
	 *            order level
	 * @param oldPatientIntraID
	 *            : Patient intra ID
	 * @param oldOrderID
	 * @return DataInfo: All table info.
	 * @throws ServException
	 */
	@Override
	public DataInfo newOrderSchedule(String patAndOrderXml, String scheduleXml, String level, String oldPatientIntraID,
			String oldOrderID, String accID) throws ServException {

		// Picks one of three paths by which old IDs are given. Both IDs: update the existing
		// patient and order, and add or reuse an exam. Patient ID only: insert a new order for
		// that patient first. Neither: insert the patient and the order through insertExamInfo.
		// Each path writes the schedule with scheduleExtWithConnection and the exam through
		// updateInfo in one transaction. After the commit it notifies, builds a worklist when
		// schedule fields exist, raises the order's exam count and sends newOrder.
		DataInfo dataInfo = new DataInfo();
		XmlParaParser xmlPar1 = null;
		XmlParaParser xmlPar2 = null;
		LOGGER.debug("patAndOrderXml=" + patAndOrderXml);
		LOGGER.debug("scheduleXml=" + scheduleXml);

		// Only the case where both strings are empty is refused here. One empty string leaves the
		// matching parser null.
		if ("".equals(patAndOrderXml) && "".equals(scheduleXml)) {
			LOGGER.error("pls set patient and order and schedule information!");
			throw new ServException("Please set the Patient and Order Information!");
		}

		try {
			if (!"".equals(patAndOrderXml)) {
				xmlPar1 = new XmlParaParser(patAndOrderXml);
				String customerInstanceID = CustomerParam.getCustomerInstanceID();
				// A fresh instance UID, generated for the customer instance ID, is stored under
				// WAIT,0005 in the exam map before anything is written. The integration step later
				// copies it to e:0020,000D.
				String uid = TimeIdUIDGenerator.instance(customerInstanceID).generateInstanceUID();
				Map<String, String> examInfoxmlTable = xmlPar1.getExamInfo();
				examInfoxmlTable.put("WAIT,0005", uid);

				generatePatientDomainID(xmlPar1.getPatientInfo(), oldPatientIntraID);
			}
			if (!"".equals(scheduleXml)) {
				xmlPar2 = new XmlParaParser(scheduleXml);
			}
		} catch (Exception e2) {
			LOGGER.error(e2.getMessage(), e2);
			throw new ServException("error happen in parsing xml string");
		}

		// Runs before the connection opens. In single-hospital mode it writes the default hospital
		// ID into the order and schedule maps, and the later writes pick those values up.
		verifyHospitalID(xmlPar1, xmlPar2);

		RecoverRecorder recorder = new RecoverRecorder();

		Connection conn = null;
		try {
			boolean isNewPatient = false;
			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);
			boolean isSch;
			// The schedule insert and the backup read both happen before updateInfo changes any
			// row. The modify history therefore records the values the patient had before this
			// call.
			if (!"".equals(oldPatientIntraID) && !"".equals(oldOrderID)) {
				isSch = scheduleExtWithConnection(scheduleXml, conn);
				Map<String, String> patientOldData = recorder.getPatientOldData(oldPatientIntraID, oldOrderID, "",
						conn);
				dataInfo = updateInfo(xmlPar1, oldPatientIntraID, xmlPar2, oldOrderID, conn);
				// The modality's daily counter is incremented only when the caller supplied an
				// accession number, and only on this path.
				if (accID != null && accID.length() > 0) {
					updateModalityCount(dataInfo.examID, conn);
				}
				recorder.recordBackupModifyHistory(patientOldData, patAndOrderXml, dataInfo, conn);
				LOGGER.info("generate a piece of schedue info");
			} else if (!"".equals(oldPatientIntraID)) {
				Map<String, String> patientOldData = recorder.getPatientOldData(oldPatientIntraID, "", "", conn);
				// createOrder inserts a bare order row for the existing patient. Its ID comes from
				// RegisterHelper.getRecordID on the same connection, called directly after the
				// insert.
				addTableInfo(createOrder(oldPatientIntraID), conn);

				String orderID = RegisterHelper.getRecordID(conn);
				isSch = scheduleExtWithConnection(scheduleXml, conn);
				dataInfo = updateInfo(xmlPar1, oldPatientIntraID, xmlPar2, orderID, conn);
				recorder.recordBackupModifyHistory(patientOldData, patAndOrderXml, dataInfo, conn);
				LOGGER.info("generate a piece of order info and schedue info ");
			} else {
				// insertExamInfo with isNew true writes only the patient and the order. The exam
				// comes from updateInfo, and its examID is copied into dataInfo because
				// insertExamInfo left that field unset.
				dataInfo = insertExamInfo(xmlPar1, true, conn, level);
				isSch = scheduleExtWithConnection(scheduleXml, conn);
				DataInfo dain = updateInfo(xmlPar1, dataInfo.patientIntraID, xmlPar2, dataInfo.orderID, conn);
				dataInfo.examID = dain.examID;
				isNewPatient = true;
				LOGGER.info("generate a piece of patient info,order info and schedue info");
			}

			// An accession number is assigned only when scheduling succeeded and schedule XML was
			// given. A supplied accID is used as is; otherwise one is generated for the exam.
			if (isSch && !StringTools.isEmpty(scheduleXml)) {
				if (StringUtils.isEmpty(accID))
					dataInfo.accessionID = AccessionIDHelper.getInstance().generateAccessionID(dataInfo.examID, conn);
				else
					dataInfo.accessionID = accID;

				ExamInfoTM.instance().updateAccessionNumer(dataInfo.examID, dataInfo.accessionID, conn);
			}

			// isSch is false when the schedule XML failed to parse or
			// RegisterHelper.insertScheduleinfo returned false. The rollback happens before the
			// throw, and the catch below rolls back again and keeps only the message.
			if (!isSch) {
				LOGGER.error("fail to schedule the exam!" + "\r\n patAndOrderXml is : " + patAndOrderXml + ";"
						+ "\r\n scheduleXml is : " + scheduleXml);
				DatabaseUtil.safeRollback(conn);
				throw new ServException("Error happened when schedule the exam.");
			}

			if (!"".equals(scheduleXml.trim())) {
				Map<String, String> integrationParams = prepareIntParams(patAndOrderXml, scheduleXml, dataInfo);
				// The integration receives the merged parameters with the generated IDs and the
				// instance UID. It runs before the commit, so its failure rolls back the whole
				// registration.
				integrationParams.put("e:0020,000D", xmlPar1.getExamInfo().get("WAIT,0005"));

				RXServerFactory.instance().createExamManIntegration().onNewOrderSchedule(integrationParams, conn);
			}

			conn.commit();

			if (isNewPatient) {
				PatientNotifier.getInstance().firePatientCreated(dataInfo.patientIntraID);
			} else {
				PatientNotifier.getInstance().firePatientRevised(oldPatientIntraID);
			}

			if (xmlPar2 != null) { // an order without schedule info can't
									// generate worklist
				Map<String, String> schHas = xmlPar2.getScheuleTemp();
				// A schedule parser whose schedule map is empty produces no worklist, even though
				// the order and exam were saved.
				if (schHas != null && !schHas.isEmpty())
					if (!"".equals(dataInfo.examID)) {
						WorklistManager worklistManager = new WorklistManager();
						worklistManager.manage(dataInfo.examID, "newOrder");
					} else {
						LOGGER.error("examID is empty,can't generate worklist");
					}
			}

			// An empty examID skips both the counter and the newOrder message, and is only logged.
			if (!"".equals(dataInfo.examID)) {
				OrderProcessOperations orderProcess = (OrderProcessOperations) ServiceFactory
						.getService("OrderProcess");
				orderProcess.addCountOfExam(dataInfo.orderID, 1);
				// send the new order message
				RISUnSynchroMess.send(dataInfo.examID, "newOrder", true);
			} else {
				LOGGER.error("examID is empty,cann't dispatch message!");
			}

		} catch (Exception e2) {
			LOGGER.error(e2.getMessage(), e2);
			DatabaseUtil.safeRollback(conn);
			// Database errors are reported with the generic server message. Every other exception
			// keeps only its message text.
			if (e2 instanceof SQLException) {
				throw new ServException(SERVER_ERROR);
			}
			throw new ServException(e2.getMessage());
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return dataInfo;
	}
	/**
	 * Builds the before/after audit properties for a patient that newOrderSchedule is about to
	 * update. It reads the current patient row by PatientIntraID for exactly the tags present in
	 * the XML. Each tag whose new value differs is recorded with its table-prefixed name, the new
	 * value and the old value. When oldOrderID is given, order tags that PatientTagsStorage lists
	 * as patient tags are compared as well, read by order ID. Empty XML returns null.
	 */
	private EventProp[] getEventProp(String patAndOrderXml, String oldPatientIntraID, String oldOrderID)
			throws ServException {

		XmlParaParser patientTagsParser = null;
		try {
			if (!"".equals(patAndOrderXml)) {
				patientTagsParser = new XmlParaParser(patAndOrderXml);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		if (patientTagsParser == null) {
			return null;
		}

		List<EventProp> propList = new ArrayList<EventProp>();

		Map<String, String> patientInfo = patientTagsParser.getPatientInfo();

		String[] patientTags = patientInfo.keySet().toArray(new String[patientInfo.size()]);

		String[] patientTableTags = new String[patientTags.length];
		for (int i = 0; i < patientTags.length; i++) {
			patientTableTags[i] = FieldTagInfo.getTagNameWithTablePrefix(patientTags[i]);
		}

		XMLBuilder searchBuilder = new XMLBuilder();

		searchBuilder.addElement("p:WAIT,0128", oldPatientIntraID);

		// Results are matched by position: column i of row 0 belongs to patientTags[i], so both
		// arrays must keep the same order. An empty result makes patientInfoArray[0] throw.
		String[][] patientInfoArray = new ImpSearchEngineer().searchPatientInfo(searchBuilder.toXml(), patientTableTags);

		for (int i = 0; i < patientTags.length; i++) {
			if (patientInfo.containsKey(patientTags[i])) {
				if (!patientInfo.get(patientTags[i]).equals(patientInfoArray[0][i])) {
					propList.add(new EventProp(patientTableTags[i], patientInfo.get(patientTags[i]),
							patientInfoArray[0][i]));
				}
			}

		}

		if (StringUtils.isNotBlank(oldOrderID)) {
			Set<String> orderTagSet = new HashSet<String>();

			Map<String, String> orderInfo = patientTagsParser.getOrder();
			List<String> patientTagsScope = PatientTagsStorage.getInstance().getPatientTags();

			// Only order tags inside the patient-tag scope take part. Every other order tag is
			// left out of this comparison.
			for (String orderTableTag : orderInfo.keySet()) {
				if (patientTagsScope.contains(FieldTagInfo.getTagNameWithTablePrefix(orderTableTag))) {
					orderTagSet.add(orderTableTag);
				}
			}

			String[] orderTags = orderTagSet.toArray(new String[orderTagSet.size()]);

			String[] orderTableTags = new String[orderTags.length];
			for (int i = 0; i < orderTags.length; i++) {
				orderTableTags[i] = FieldTagInfo.getTagNameWithTablePrefix(orderTags[i]);
			}

			XMLBuilder searchBuilder2 = new XMLBuilder();

			// The order is looked up with the exam-table tag e:WAIT,0110. scheduleHISOrder uses
			// the same tag to link an exam to its order.
			searchBuilder2.addElement("e:WAIT,0110", oldOrderID);

			String[][] orderInfoArray = new ImpSearchEngineer()
					.searchPatientInfo(searchBuilder2.toXml(), orderTableTags);

			for (int i = 0; i < orderTags.length; i++) {
				if (orderInfo.containsKey(orderTags[i])) {
					if (!orderInfo.get(orderTags[i]).equals(orderInfoArray[0][i])) {
						propList.add(new EventProp(orderTableTags[i], orderInfo.get(orderTags[i]), orderInfoArray[0][i]));
					}

				}
			}
		}
		return propList.toArray(new EventProp[propList.size()]);
	}
	/**
	 * In group-hospital mode, the schedule's exam hospital ID must be absent or name an active
	 * hospital. In single-hospital mode, the default group hospital ID is written into the order
	 * map, and into the schedule's exam map when there is one, replacing any values from the XML.
	 * An empty default ID is refused with a ServException.
	 */
	private void verifyHospitalID(XmlParaParser xmlPar1, XmlParaParser xmlPar2) throws ServException {
		String examHospitalID = null;
		if (xmlPar2 != null) {
			examHospitalID = xmlPar2.getExamInfo().get(TagHelper.getTagValue("e:WAIT,0581"));
		}

		if (new ImpGroupHospitalMgmt().isGroupHospital()) {
			if (!isHospitalIDValidAndActive(examHospitalID)) {
				LOGGER.error("pls set right hospitalID in patient and order and schedule information!");
				throw new ServException("Please set right hospitalID in the Patient and Order Information!");
			}
		} else {
			GroupHospitalDao groupHospitalDao = new GroupHospitalDao();
			String defaultHospitalID = groupHospitalDao.getDefaultGroupHospitalID();
			if ("".equals(defaultHospitalID)) {
				LOGGER.error("Get default hospitalID wrong!");
				throw new ServException("Get default hospitalID wrong!");
			}
			xmlPar1.getOrder().put(TagHelper.getTagValue("o:WAIT,0582"), defaultHospitalID);
			if (xmlPar2 != null) {
				xmlPar2.getExamInfo().put(TagHelper.getTagValue("e:WAIT,0581"), defaultHospitalID);
			}
		}
	}
	/**
	 * Null is accepted, since no hospital was given. Blank or non-digit text is rejected without a
	 * query. A digit string is accepted only when the lookup returns a record with a non-zero id
	 * that is active. Example: "7" passes only if hospital 7 is active, and "7a" is rejected. A
	 * database error counts as invalid, but a digit string too large for int throws
	 * NumberFormatException, which is not caught here.
	 */
	private boolean isHospitalIDValidAndActive(String hospitalID) {
		boolean result = false;
		if (hospitalID == null) {
			result = true;
		} else if (StringUtils.isNotBlank(hospitalID) && hospitalID.matches("\\d+")) {
			GroupHospitalDao groupHospitalDao = new GroupHospitalDao();
			try {
				GroupHospitalInfo groupHospitalInfo = groupHospitalDao
						.getGroupHospitalByID(Integer.valueOf(hospitalID));
				if (groupHospitalInfo.id != 0 && groupHospitalInfo.isActive) {
					result = true;
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				//nothing to do. just return false
			}
		}
		return result;
	}

	/**
	 * Keeps a per-day counter on the exam's modality. If ModalityCountDate differs from today's
	 * yyyy-MM-dd text, the count restarts at 1 and the date is set to today; otherwise the count
	 * is incremented. Example: stored date is yesterday and the count is 9, giving count 1 and
	 * today's date. The lookup requires a GUI row with property e:WAIT,0046 matching the exam's
	 * PreExamFrom, and without one nothing is updated.
	 */
	private void updateModalityCount(String examid, Connection conn) throws Exception {
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;

		try {
			String sql = " select ModalityInfo.ModalityID,PinYin,ModalityCountDate,PreRegisteDate,ModalityAbbr,ModalityCount "
					+
					"from (ExamInfo inner join ModalityInfo on ExamInfo.ModalityID=ModalityInfo.ModalityID) inner join GUI on GUI.Item=ExamInfo.PreExamFrom where GUI.Property='e:WAIT,0046' and ExamID=?";
			preparedStatement = conn.prepareStatement(sql);
			preparedStatement.setString(1, examid);

			rs = preparedStatement.executeQuery();
			if (rs.next()) {
				// read the row before the query statement is closed
				String modalityID = rs.getString("ModalityID");
				String modalityCountDate = rs.getString("ModalityCountDate");
				// The query is closed early because preparedStatement is reassigned below, and the
				// finally block only sees the second statement.
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(preparedStatement);
				// Plain string comparison against today's yyyy-MM-dd text, so a stored date in any
				// other format restarts the count at 1.
				if (!GetSystemTime().equals(modalityCountDate)) {
					sql = "update ModalityInfo set ModalityCount=1 , ModalityCountDate=? where ModalityID =?";
					preparedStatement = conn.prepareStatement(sql);
					preparedStatement.setString(1, GetSystemTime());
					preparedStatement.setString(2, modalityID);

					LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));
					preparedStatement.executeUpdate();
				} else { // update db add one
					sql = "update ModalityInfo set ModalityCount=ModalityCount+1 where ModalityID =?";
					preparedStatement = conn.prepareStatement(sql);
					preparedStatement.setString(1, modalityID);

					LOGGER.debug(DatabaseUtil.getFormattedSQL(preparedStatement));
					preparedStatement.executeUpdate();
				}
			}

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(preparedStatement);
		}
	}


    /**
     * Returns {PreExamScheduleDate, PreExamScheduleTime} for the exam, or null when no row
     * matches. It uses its own pooled connection, outside the caller's transaction.
     */
    private String[] getScheduleDT(String examID) throws ServException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        String sql = "select PreExamScheduleDate,PreExamScheduleTime from ExamInfo where ExamID=?";

        try {

            conn = ConnectionPool.getConnection();

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, examID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String[] data = {rs.getString("PreExamScheduleDate"), rs.getString("PreExamScheduleTime")};
                LOGGER.debug("Schedule Date: " + rs.getString("PreExamScheduleDate") + "  Schedule start time " + rs.getString("PreExamScheduleTime"));

                return data;
            }
            return null;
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
     * True only when all four values are non-empty and either the date or the start-time text
     * differs after trimming, ignoring case. Any empty value counts as unknown and returns false,
     * so no change message is sent. Example: old (D1, "08:00--08:30") and new (D1, "09:00--09:30")
     * give true.
     */
    private boolean checkScheduleChanged(String oldSchUseDate, String oldSchStartTime, String newSchUseDate, String newSchStartTime) {
        if (StringTools.isEmpty(oldSchUseDate) || StringTools.isEmpty(oldSchStartTime) || StringTools.isEmpty(newSchUseDate) || StringTools.isEmpty(newSchStartTime)) {
            return false;
        }
        // check if new schedule date/time is same with old
        if (newSchUseDate.trim().equalsIgnoreCase(oldSchUseDate.trim()) && newSchStartTime.trim().equalsIgnoreCase(oldSchStartTime.trim()))
            return false;
        else
            return true;
    }

    /**
     * Updates an existing exam together with its patient and order in one transaction, then drives
     * the worklist and messages from the exam status before and after. Steps in order: read backup
     * data and the old status, capture the old schedule, merge the schedule into the exam tags,
     * compute audit diffs, and run updateOrder, the patient identifiers and the order-wide
     * ExamInfo update. It then sets the accession number and commits. Audit events are written
     * last, marked failed on any exception.
     */
    @Override
    public DataInfo modifyPatientOrderScheduleInfo(String patAndOrderXml,
                                                   String scheduleXml, String level, String oldPatientIntraID,
                                                   String orderID, String examID, String accessionNumber, AuditCommon auditCom) throws ServException {
        XmlParaParser xmlPar1;
        // Evaluated before any write. It is true when the order's only exam still has status 0,
        // and that chooses onNewOrderSchedule instead of onModifyExamInfo for the integration.
        boolean isFirstTime = isFirstNewExam(orderID);
        LOGGER.debug("Is first time :"+isFirstTime);
        // A missing accession number is read from the database so the steps below keep the stored
        // one. It stays empty if none was stored.
        if (accessionNumber == null || accessionNumber.trim().length() == 0) {
            accessionNumber = DBQueryer.getAccessionNumByExamID(examID);
            LOGGER.debug("AccessionNumber Query from DB: " + accessionNumber);

        }
        DataInfo dataInfo = new DataInfo();
        XmlParaParser xmlPar2 = null;
        LOGGER.debug("patAndOrderXml=" + patAndOrderXml);

        LOGGER.debug("scheduleXml=" + scheduleXml);
        // Empty patient and order XML returns an empty DataInfo without checking or writing
        // anything. No audit event is written in that case either.
        if ("".equals(patAndOrderXml)) {
            return dataInfo;
        }
        try {
            xmlPar1 = new XmlParaParser(patAndOrderXml);

            if (!"".equals(scheduleXml)) {
                xmlPar2 = new XmlParaParser(scheduleXml);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException("error happen in parsing xml string");
        }

        verifyHospitalID(xmlPar1, xmlPar2);

        Connection con = ConnectionPool.getConnection();

        RecoverRecorder recorder = new RecoverRecorder();
        Map<Integer, EventProp[]> eventMap = null;
        try {

            DatabaseUtil.safeSetAutoCommit(con, false);
            Map<String, String> patientOldData = recorder.getPatientOldData(oldPatientIntraID, orderID, examID, con);
            RegistInfoProcess process = new RegistInfoProcess(con);
            String oldStatus = process.getExamStatus(examID);

            String[] scheduleData = null;
            String scheduleDate = null;
            String scheduleTime = null;
            // The old schedule date and time are captured only when the exam was in status 1 and
            // schedule XML was given. getScheduleDT still sees the stored values because nothing
            // has been written yet.
            if ("1".equalsIgnoreCase(oldStatus) && xmlPar2 != null) {
                scheduleData = getScheduleDT(examID);

                Object dateObj = xmlPar2.getScheuleTemp().get("WAIT,0165");
                if (dateObj != null)
                    scheduleDate = ((String) dateObj).trim();
                Object timeObj = xmlPar2.getScheuleTemp().get("WAIT,0164");
                if (timeObj != null)
                    scheduleTime = ((String) timeObj).trim();

            }

            // The merged exam map holds xmlPar1's exam tags, the schedule time and date under
            // 0040,0003 and 0040,0002, and the schedule's exam tags. It is set back into xmlPar1
            // below so that updateOrder writes the merged tags.
            Map<String, String> examHas = transferData(xmlPar2, xmlPar1);
            // The exam key is forced to the caller's examID, so updateSQL targets that exam
            // whatever the XML says.
            examHas.put("WAIT,0004", examID);

            if (!StringTools.isEmpty(accessionNumber)) {
                examHas.put(TagHelper.getTagValue("e:0008,0050"), accessionNumber);
            }

            // Fallback patient key for updateSQL. Without WAIT,0128, and with tagAll empty, the
            // patient update would be skipped.
            String objPatientId = xmlPar1.getPatientInfo().get("WAIT,0128");
            if (StringUtils.isEmpty(objPatientId)) {
                xmlPar1.getPatientInfo().put("WAIT,0128", oldPatientIntraID);
            }
            xmlPar1.setExamInfo(examHas);

            // maybe update patient and order
            List<String> examIDs = new ArrayList<String>();
            // Same fallback for the order: getUpdateSQLforOrder reads the row key from WAIT,0203.
            if (xmlPar1.getOrder().get("WAIT,0203") == null) {
                xmlPar1.getOrder().put("WAIT,0203", orderID);
            }
            // Diffs are taken before updateOrder writes, because afterwards the database would
            // already hold the new values.
            eventMap = getEventProp(xmlPar1, xmlPar2, examID);
            boolean updateOrderStatus = updateOrder(xmlPar1, con, examIDs);
            // An SQLException from the identifier update comes back as false rather than as an
            // exception, so it rolls back through the status check below.
            boolean updatePatientStatus= updatePatientIdentifierWithResult(xmlPar1, oldPatientIntraID, con);

            // Writes the order-wide ExamInfo fields listed in OrderFields.properties to every exam
            // of the order. It returns -1 when the file cannot be read, which fails the check
            // below and rolls back.
            int num = modifyOrder(examHas, orderID, con);
            LOGGER.debug(" accessionNumber == " + accessionNumber);
            // A new accession number is generated only when none exists and the exam now carries a
            // schedule time or date. Otherwise the known number is written back, even when it is
            // empty.
            if (StringTools.isEmpty(accessionNumber) && (examHas.containsKey("0040,0003") || examHas.containsKey("0040,0002"))) {
                dataInfo.accessionID = AccessionIDHelper.getInstance().generateAccessionID(examID, con);
            }
            else {
                dataInfo.accessionID = accessionNumber;
            }
            ExamInfoTM.instance().updateAccessionNumer(examID, dataInfo.accessionID, con);
            dataInfo.examID = examID;
            dataInfo.patientIntraID = oldPatientIntraID;
            dataInfo.orderID = orderID;

            // set the dataInfo.patientExamInfo into an empty
            // object rather than a null value
            dataInfo.patientExamInfo = new String[0][];
            dataInfo.schedule = new String[0];

            // All three results must hold. A false result or -1 rolls back with DB_UPDATE_ERROR,
            // which the generic catch below rewraps as SERVER_ERROR and audits as failed.
            if (updateOrderStatus && updatePatientStatus && num >= 0) {

                recorder.recordBackupModifyHistory(patientOldData, patAndOrderXml, dataInfo, con);


                // The integration runs only when schedule XML was given and the exam has a
                // schedule time under 0040,0003. It runs before the commit, so an integration
                // failure rolls back the update.
                if (!"".equals(scheduleXml.trim()) && examHas.containsKey("0040,0003")) {
                    Map<String, String> integrationParams = prepareIntParams(patAndOrderXml, scheduleXml, dataInfo);

                    if (!isFirstTime)
                        RXServerFactory.instance().createExamManIntegration().onModifyExamInfo(integrationParams, con);
                    else {
                        RXServerFactory.instance().createExamManIntegration().onNewOrderSchedule(integrationParams, con);
                    }

                }
                con.commit();
                PatientNotifier.getInstance().firePatientRevised(dataInfo.patientIntraID);
            } else {
                con.rollback();
                throw new ServException(DB_UPDATE_ERROR);
            }

            // The status is read again after the commit to choose the worklist action: 1 manages
            // with modifyOrder, 2 generates the worklist, 4 manages with delExam. Any other status
            // leaves the worklist alone.
            String status = process.getExamStatus(examID);
            if (xmlPar2 != null && !"".equals(examID)) {
                WorklistManager worklistManager = new WorklistManager();
                if ("1".equals(status)) {
                    worklistManager.manage(examID, "modifyOrder");
                } else if ("2".equals(status)) {
                    worklistManager.generateWorklist(examID);
                } else if ("4".equals(status)) {
                    worklistManager.manage(examID, "delExam");
                }
            }

            if (examHas != null) {
                if (!"".equals(examID) && status != null) {
                    // A change from status 0 to 1 sends a schedule message. Every other case sends
                    // modifyOrder, plus ChangeScheduleDT when the exam stayed in status 1 and
                    // checkScheduleChanged reports a new date or time.
                    if ("0".equals(oldStatus) && "1".equalsIgnoreCase(status))
                        RISUnSynchroMess.send(examID, "schedule", true);
                    else {
                        RISUnSynchroMess.send(examID, "modifyOrder", true);

                        if ("1".equals(oldStatus) && "1".equalsIgnoreCase(status)) // check if the schedule date/time changed
                        {
                            if (scheduleData != null && checkScheduleChanged(scheduleData[0], scheduleData[1], scheduleDate, scheduleTime)) {
                                RISUnSynchroMess.send(examID, "ChangeScheduleDT", true);
                                LOGGER.info("Send a ChangeScheduleDT JMS message, examID " + examID);
                            } else
                                LOGGER.warn("This exam has problem, so will not send ChangeScheduleDT JMS message.");
                        }
                    }

                } else {
                    // With no examID, the first entry that getExamIDandStatus returns for the
                    // patient is sent instead.
                    if ("".equals(examID) && !"".equals(oldPatientIntraID)) {
                        String[] examIDandStatus = process.getExamIDandStatus(oldPatientIntraID);
                        RISUnSynchroMess.send(examIDandStatus[0]);
                    } else
                        LOGGER.error("examID is empty or/and status is null,cann't dispatch message!");
                }
            }
        } catch (PacsException e) {
            // A PacsException keeps its own message for the caller, and every other exception
            // below becomes SERVER_ERROR. Both roll back and write the computed events as failed.
            // eventMap is still null when the failure happened before the diff.
            LOGGER.error(e.getMessage(), e);
            dataInfo.isTrue = false;
            DatabaseUtil.safeRollback(con);
            auditOperationEventByExamID(eventMap, examID, auditCom, false);
            throw new ServException(e.getMessage());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            dataInfo.isTrue = false;
            DatabaseUtil.safeRollback(con);
            auditOperationEventByExamID(eventMap, examID, auditCom, false);
            throw new ServException(SERVER_ERROR);
        } finally {
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }

        // Successful audits are written after the connection is released. They use the diffs
        // computed before the update.
        auditOperationEventByExamID(eventMap, examID, auditCom, true);
        return dataInfo;
    }

    /**
     * Writes one audit event per map entry, with the key as the event code and the value as its
     * property array. A null map, meaning no tags were given or the failure came before diffing,
     * writes nothing.
     */
    private void auditOperationEventByExamID(Map<Integer, EventProp[]> eventMap, String examID, AuditCommon auditCom, boolean succeed) {
        if (eventMap == null)
            return;

        for (Map.Entry<Integer, EventProp[]> event : eventMap.entrySet()) {
            AuditUtil.auditOperationEventByExamID(event.getKey(), examID, auditCom, event.getValue(), succeed, null);

        }
    }

    /**
     * Sorts every tag of the patient, order and exam XML into patient scope or order/exam scope
     * using PatientTagsStorage, and adds the schedule's exam tags. It then reads all current
     * values for the exam in one search and creates a before/after EventProp for each value that
     * differs. Patient-scope changes go under event 2 and the rest under event 5. With no tags at
     * all it returns null; when nothing changed it returns an empty map.
     */
    private Map<Integer, EventProp[]> getEventProp(XmlParaParser xmlPar1, XmlParaParser xmlPar2, String examID) throws ServException {
        Set<String> patientTagSet = new HashSet<String>();
        Set<String> orderExamTagSet = new HashSet<String>();
        List<String> patientTagsScope = PatientTagsStorage.getInstance().getPatientTags();
        Map<Integer, EventProp[]> eventMap = new HashMap<Integer, EventProp[]>();

        // group all tag name into patient tag and exam/order tag
        if (xmlPar1 != null) {
            if (xmlPar1.getPatientInfo() != null && xmlPar1.getPatientInfo().size() != 0) {
                patientTagSet.addAll(xmlPar1.getPatientInfo().keySet());
            }

            if (xmlPar1.getOrder() != null && xmlPar1.getOrder().size() != 0) {
                for (String orderTableTag : xmlPar1.getOrder().keySet()) {
                    if (patientTagsScope.contains(FieldTagInfo.getTagNameWithTablePrefix(orderTableTag))) {
                        patientTagSet.add(orderTableTag);
                    } else {
                        orderExamTagSet.add(orderTableTag);
                    }
                }
            }

            if (xmlPar1.getExamInfo() != null && xmlPar1.getExamInfo().size() != 0) {
                for (String examTableTag : xmlPar1.getExamInfo().keySet()) {
                    if (patientTagsScope.contains(FieldTagInfo.getTagNameWithTablePrefix(examTableTag))) {
                        patientTagSet.add(examTableTag);
                    } else {
                        orderExamTagSet.add(examTableTag);
                    }
                }
            }
        }

        if (xmlPar2 != null && xmlPar2.getExamInfo() != null && xmlPar2.getExamInfo().size() != 0) {
            orderExamTagSet.addAll(xmlPar2.getExamInfo().keySet());
        }

        // get old info from DB
        Set<String> allSet = new HashSet<String>();
        if (patientTagSet.size() != 0)
            allSet.addAll(patientTagSet);
        if (orderExamTagSet.size() != 0)
            allSet.addAll(orderExamTagSet);
        if (allSet.size() == 0)
            return null;
        String[] tags = allSet.toArray(new String[allSet.size()]);
        String[] tableTags = new String[tags.length];
        for (int i = 0; i < tags.length; i++) {
            tableTags[i] = FieldTagInfo.getTagNameWithTablePrefix(tags[i]);
        }
        String xmlcond = "<?xml version='1.0' encoding='utf-8' ?><fields><column name='e:WAIT,0004' value='" + examID
                + "'/></fields>";
        // One search by exam ID returns row 0, whose column i belongs to tags[i]. The if/else
        // chain below looks each tag up in the patient, order, exam and schedule maps in that
        // order, so a tag present in several maps is compared using the first one only.
        String[][] info = new ImpSearchEngineer().search(xmlcond, tableTags);
        List<EventProp> patientPropList = new ArrayList<EventProp>();
        List<EventProp> examPropList = new ArrayList<EventProp>();
        String value = null;
        for (int i = 0; i < tags.length; i++) {
            if (xmlPar1 != null && xmlPar1.getPatientInfo() != null && xmlPar1.getPatientInfo().containsKey(tags[i])) {
                value = xmlPar1.getPatientInfo().get(tags[i]);
                if (!value.equals(info[0][i])) {
                    patientPropList.add(new EventProp(tableTags[i], value, info[0][i]));
                }
            } else if (xmlPar1 != null && xmlPar1.getOrder() != null && xmlPar1.getOrder().containsKey(tags[i])) {
                value = xmlPar1.getOrder().get(tags[i]);
                if (!value.equals(info[0][i])) {
                    if (patientTagSet.contains(tags[i])) {
                        patientPropList.add(new EventProp(tableTags[i], value, info[0][i]));
                    } else {
                        examPropList.add(new EventProp(tableTags[i], value, info[0][i]));
                    }
                }
            } else if (xmlPar1 != null && xmlPar1.getExamInfo() != null && xmlPar1.getExamInfo().containsKey(tags[i])) {
                value = xmlPar1.getExamInfo().get(tags[i]);
                if (!value.equals(info[0][i])) {
                    if (patientTagSet.contains(tags[i])) {
                        patientPropList.add(new EventProp(tableTags[i], value, info[0][i]));
                    } else {
                        examPropList.add(new EventProp(tableTags[i], value, info[0][i]));
                    }
                }
            } else if (xmlPar2 != null && xmlPar2.getExamInfo() != null && xmlPar2.getExamInfo().containsKey(tags[i])) {
                value = xmlPar2.getExamInfo().get(tags[i]);
                if (!xmlPar2.getExamInfo().get(tags[i]).equals(info[0][i])) {
                    examPropList.add(new EventProp(tableTags[i], value, info[0][i]));
                }
            }
        }

        // event 2: patient modified, event 5: exam modified
        if (patientPropList.size() > 0)
            eventMap.put(2,
                    patientPropList.toArray(new EventProp[patientPropList.size()]));
        if (examPropList.size() > 0)
            eventMap.put(5,
                    examPropList.toArray(new EventProp[examPropList.size()]));
        return eventMap;

    }

    /**
     * Builds an IN clause on e.ExamSatus from the escaped values. Example: {"1","2"} gives
     * "e.ExamSatus IN ('1','2')". A null or empty array gives "", which search then omits.
     */
    private String analysisStatus(String[] status) {
        if (status != null && status.length != 0) {

            StringBuilder sb = new StringBuilder();
            for (String s : status) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append('\'').append(L10NBean.escapeForSql(s)).append('\'');
            }
            return "e.ExamSatus IN (" + sb.toString() + ")";
        }

        return "";
    }

    /**
     * Runs searchExam with a fixed column list. The result columns follow this array's order,
     * beginning with the patient key p:WAIT,0128 and the exam key e:WAIT,0004.
     */
    @Override
    public String[][] checkRegistPatient(String cond) throws ServException {
        String[] patientTag = new String[]{"p:WAIT,0128",
                "e:WAIT,0004", "p:0010,0010",
                "p:WAIT,0115", "p:WAIT,0113",
                "p:0010,0040", "p:WAIT,0112", "e:WAIT,0098"};
        return searchExam(cond, patientTag);
    }


    /**
     * Inserts the patient from the XML and a bare order for it, and also an exam when isNew is
     * false. Each key is taken with RegisterHelper.getRecordID directly after its insert, on the
     * same connection. The caller passes isNew true, so the exam is written later by updateInfo.
     * The result carries today's date as systemTime and empty patient-exam and schedule arrays.
     */
    private DataInfo insertExamInfo(XmlParaParser xmlPar, boolean isNew,
                                    Connection con, String level) throws SQLException {
        String examId = null;
        DataInfo dataInfo = new DataInfo();
        // With type "patient", updateOrderInfo builds an INSERT into PatientInfo and ignores the
        // empty id.
        updateOrderInfo(xmlPar.getPatientInfo(), "patient", "", con);
        String patientIntraID = RegisterHelper.getRecordID(con);
        updateRadioSurgeryIDWithGroupHospital(patientIntraID, con);
        // The order is inserted only after the patient key is known, because createOrder writes
        // that key as the order's PatientIntraID.
        addTableInfo(createOrder(patientIntraID), con);
        String orderID = RegisterHelper.getRecordID(con);
        if (!isNew) {
            updateOrderInfo(xmlPar.getExamInfo(), "exam", orderID, con);
            examId = RegisterHelper.getRecordID(con);
            maintainExamAttachedInfo(xmlPar, examId, con);
        }
        LOGGER.debug("examId==" + examId + " orderId==" + orderID);
        if (GetSystemTime() != null) {
            dataInfo.systemTime = GetSystemTime();
        }
        if (examId != null) {
            dataInfo.examID = examId;
        }
        if (orderID != null) {
            dataInfo.orderID = orderID;
        }
        if (patientIntraID != null) {
            dataInfo.patientIntraID = patientIntraID;
        }

        dataInfo.isTrue = true;
        dataInfo.patientExamInfo = new String[0][];
        dataInfo.schedule = new String[0];
        return dataInfo;
    }

    /**
     * Does nothing outside group-hospital mode. Otherwise it sets RadiosurgeryID to
     * StringTools.reverseLastChar(patientIntraID) on the caller's connection, so the change
     * commits or rolls back with the new patient.
     */
    private void updateRadioSurgeryIDWithGroupHospital(String patientIntraID, Connection con) throws SQLException {
        ImpGroupHospitalMgmt impGroupHospitalMgmt = new ImpGroupHospitalMgmt();
        if (impGroupHospitalMgmt.isGroupHospital()) {
            PreparedStatement stmt = null;
            try {
                String updateRadioSurgeryID = "update PatientInfo set RadiosurgeryID = ? where PatientIntraID = ?";
                String radioSurgeryID = StringTools.reverseLastChar(patientIntraID);
                stmt = con.prepareStatement(updateRadioSurgeryID);
                stmt.setString(1, radioSurgeryID);
                stmt.setString(2, patientIntraID);
                stmt.executeUpdate();
            } finally {
                DatabaseUtil.safeCloseStatement(stmt);
            }
        }
    }

    /**
     * Keeps exam_attach_info in step with the XML's attached-info map. appendIsNeedPostprocesss
     * may first add a flag to that map. A non-empty map then updates the exam's existing row or
     * inserts a new one, and an empty map deletes the row. Example: map {T=1} with no row yet
     * gives an INSERT, and with a row present gives an UPDATE. examId must parse as an integer for
     * every query.
     */
    private void maintainExamAttachedInfo(XmlParaParser xmlPar, String examId,
                                          Connection conn) throws SQLException {

        final String DELETE_SQL = "DELETE FROM exam_attach_info where ExamID = ?";
        final String EXISTS_SQL = "SELECT ExamID FROM exam_attach_info WHERE ExamID = ?";
        PreparedStatement ps = null;
        Statement st = null;
        ResultSet rs = null;
        try {

            appendIsNeedPostprocesss(xmlPar, examId, conn);
            if (xmlPar.getExamAttachedInfo() != null && xmlPar.getExamAttachedInfo().size() != 0) {

                ps = conn.prepareStatement(EXISTS_SQL);
                ps.setInt(1, Integer.parseInt(examId));
                rs = ps.executeQuery();
                boolean update = false;
                if (rs.next()) {
                    update = true;
                }
                String sql = getExamAttachedInfoSQL(xmlPar.getExamAttachedInfo(), update, examId);
                st = conn.createStatement();
                st.executeUpdate(sql);
            } else {
                ps = conn.prepareStatement(DELETE_SQL);
                ps.setInt(1, Integer.parseInt(examId));
                ps.executeUpdate();
            }
        } finally {

            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseStatement(st);
        }
    } //$NON-NLS-1$
	
	
	
	/**
	 * Looks up the exam's procedure step (e:WAIT,0072). When that step has is_need_postproces=1,
	 * it adds eai:WAIT,0674=1 to the attached-info map. It never removes the flag, so a map that
	 * already holds it keeps it. A non-numeric step ID throws NumberFormatException.
	 */
	private void appendIsNeedPostprocesss(XmlParaParser xmlPar,String examId,Connection conn) throws SQLException {
		boolean examIsNeedPostprocesss = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			String stepId=xmlPar.getExamInfo().get(TagHelper.getTagValue("e:WAIT,0072"));
			if(!StringUtils.isEmpty(stepId)){
				String sql = "SELECT ProcedureStepID from ProcedureStepInfo where  is_need_postproces=1 and  ProcedureStepID=?";
				ps = conn.prepareStatement(sql);
				ps.setInt(1, Integer.parseInt(stepId));
				rs = ps.executeQuery();
				if(rs.next()){
					examIsNeedPostprocesss = true;
				}
			}
			LOGGER.info("examIsNeedPostprocesss="+examIsNeedPostprocesss);
			if (examIsNeedPostprocesss){
				xmlPar.getExamAttachedInfo().put(TagHelper.getTagValue("eai:WAIT,0674"), "1");
				
			}
		}finally{
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	/**
	 * Renders a literal UPDATE or INSERT for exam_attach_info, mapping tags to columns with
	 * FieldTagInfo and escaping the values. The UPDATE writes every entry, empty values included,
	 * but skips any field named ExamID. The INSERT always sets ExamID from examId and skips empty
	 * values. Example insert: {T=1} with exam 12 gives "INSERT INTO exam_attach_info ( ExamID ,c)
	 * VALUES ( '12','1')".
	 */
	private String getExamAttachedInfoSQL(Map<String, String> examAttachedInfo,boolean update,String examId){
		StringBuilder sql=new StringBuilder();
		if(update){
			sql.append("UPDATE exam_attach_info SET ");
			int index=0;
			for(Entry<String, String> item:examAttachedInfo.entrySet()){
				String field = item.getKey();
				String value = item.getValue();
				if (!"ExamID".equalsIgnoreCase(field)){
					if(index>=1) sql.append(", ");
					sql.append(FieldTagInfo.getExamAttachedInfo().get(field))
					.append("='").append(L10NBean.escapeForSql(value))
					.append("'");
				}
				index++;
			}
			sql.append(" WHERE ExamID = '").append(L10NBean.escapeForSql(examId)).append("'");
		}else{
			StringBuilder header = new StringBuilder("INSERT INTO exam_attach_info ( ExamID ");
			StringBuilder values = new StringBuilder(" VALUES ( '"+ L10NBean.escapeForSql(examId) + "'" );
			for(Entry<String, String> item:examAttachedInfo.entrySet()){
				String field = item.getKey();
				String value = item.getValue();
				if(!StringTools.isEmpty(value) && !"ExamID".equalsIgnoreCase(field)){
					header.append(",").append(FieldTagInfo.getExamAttachedInfo().get(field));
					values.append(",'").append(L10NBean.escapeForSql(value)).append("'");
				}
			}
			sql.append(header)
			.append(")")
			.append(values)
			.append(")");
		}
		LOGGER.debug("sql:"+sql.toString());
		return sql.toString();
	}
	
	/**
	 * 调用Hashtable获取WebService返回结果
	 * 
	 * @param xmlPar1
	 * @param patIntraID
	 * @param xmlPar2
	 * @param orderID
	 * @param con
	 * @return
	 * @throws ServException
	 */
	private DataInfo updateInfo(
			XmlParaParser xmlPar1,
			String patIntraID,
			XmlParaParser xmlPar2,
			String orderID,
			Connection con) throws ServException{
		
		// Writes the patient, its identifiers, the order and the exam on the caller's connection,
		// then returns the IDs. The exam tags are the patient XML's exam map merged with the
		// schedule by transferData. processOrderInfo decides whether an existing exam is reused or
		// a new one inserted. Any failure becomes a ServException carrying the original message,
		// and the caller is left to roll back.
		Map<String, String> examHas = transferData(xmlPar2, xmlPar1);
		
		DataInfo dataInfo = new DataInfo();
		try{
			// updatePatient returns -1 for an empty map without raising an error. The row counts
			// of these updates are not checked here.
			updatePatient(xmlPar1.getPatientInfo(), patIntraID, con);
			updatePatientIdentifier(xmlPar1,patIntraID,con);
			updateOrder(xmlPar1.getOrder(), orderID, con);
			String examId = processOrderInfo(examHas, patIntraID, orderID, con);
			
			maintainExamAttachedInfo(xmlPar1, examId, con);
			
			dataInfo.accessionID="";
			dataInfo.deptid="";
			if (examId != null) {
				dataInfo.examID=examId;
			}
						
			if (orderID != null) {
				dataInfo.orderID=orderID;
			}
			
			if (patIntraID != null) {
				dataInfo.patientIntraID=patIntraID;
			}
			
			dataInfo.schedule=new String[0];
			// patientExamInfo here is one empty row, whereas the other builders in this class use
			// zero rows.
			dataInfo.patientExamInfo=new String[][]{new String[0]};
			 
			String examHospitalID = null;
			if (xmlPar2 != null) {
				examHospitalID = xmlPar2.getExamInfo().get(TagHelper.getTagValue("e:WAIT,0581"));
			}
			// hospitalID is set only when the schedule's exam map carries one, after
			// verifyHospitalID may have filled in the default.
			if (examHospitalID != null) {
				dataInfo.hospitalID=examHospitalID;
			}

			return dataInfo;
			
		}catch (Exception t) {
			LOGGER.error(t.getMessage(), t);
			throw new ServException(t.getMessage());
		}
	}

	/**
	 * Reuses an exam instead of inserting one when the patient has exactly one exam not in status
	 * 4 and that exam is still in status 0. In that case the exam is moved to this order and
	 * updated with the merged tags. Otherwise a new exam is inserted for the patient and order,
	 * and its key is read back. Example: a patient with one status-0 exam 15 gets exam 15 updated
	 * and returned.
	 */
	private String processOrderInfo(Map<String, String> examHas, String patIntraID, String orderID, Connection con)
			throws SQLException {
		String examId;
		List<ExamInfo> examList = getExamListByPatientIntraID(patIntraID);
		if (examList != null && examList.size() == 1 && "0".equals(examList.get(0).status)) {
			examHas.put("WAIT,0004", examList.get(0).examID);
			examHas.put("WAIT,0110", orderID);

			// updateSQL also stores the exam ID under TAG in examHas.
			String upExam = updateSQL(examHas, EXAM);
			modifyInfo(upExam, con);
			examId = examList.get(0).examID;
		} else {
			// The id argument is "patientIntraID:orderID", which updateOrderInfo splits to fill
			// the PatientIntraID and OrderID columns.
			updateOrderInfo(examHas, "exam", patIntraID + ":" + orderID, con);
			examId = RegisterHelper.getRecordID(con);
		}
		return examId;
	}
	
	/**
	 * Lists the patient's exams across all orders whose status is not 4, reading the accession
	 * number, exam ID, order ID and status, with nulls turned into "". It uses its own connection,
	 * and the patient ID must parse as an integer.
	 */
	private List<ExamInfo> getExamListByPatientIntraID(String patientIntraID) throws SQLException {
		String sql = "select e.* from ExamInfo e, OrderInfo o, PatientInfo p where e.orderID=o.orderID and o.PatientIntraID=p.PatientIntraID and p.PatientIntraID=?";
		
		sql += " and e.ExamSatus != 4";
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = ConnectionPool.getConnection();
		List<ExamInfo> result = new ArrayList<ExamInfo>();
		try {

			ps = con.prepareStatement(sql);
			ps.setInt(1, Integer.parseInt(patientIntraID));
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();

			while (rs.next()) {
				ExamInfo exam = new ExamInfo();
				exam.accessionID = rs.getString("ExamAccessionID") == null ? "" : rs.getString("ExamAccessionID");
				exam.examID = rs.getInt("ExamID") + "";
				exam.orderID = rs.getInt("OrderID") + "";
				exam.status = rs.getString("ExamSatus") == null ? "" : rs.getString("ExamSatus");
				result.add(exam);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(con);
		}
		return result;
	}

	/**
	 * Turns an SQLException from the identifier update into false, so
	 * modifyPatientOrderScheduleInfo can treat it like its other failed checks.
	 */
	private boolean updatePatientIdentifierWithResult(XmlParaParser xmlPar1,String patIntraID,Connection con){
		boolean succ=true;
		
		try {
			updatePatientIdentifier(xmlPar1,patIntraID,con);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(),e);
			succ=false;
		}
		return succ;
	}
	
	/**
	 * Writes up to three patient identifiers for one hospital. When none are given, nothing
	 * happens. Otherwise the order's hospital tag o:WAIT,0582 picks the hospital: the patient's
	 * identifier row for that hospital is updated when it exists and inserted when it does not.
	 * Both the patient ID and the hospital ID must parse as integers, and a missing hospital ID
	 * throws NumberFormatException in assemblePatientIdentifier.
	 */
	private void updatePatientIdentifier(XmlParaParser xmlPar1,String patIntraID,Connection con) throws SQLException {
		Map<String, String> patientIdentifiers = getPatientIdentifiers(xmlPar1);
		if (patientIdentifiers.size() == 0)
			return;
		String hospitalID = xmlPar1.getOrder().get(TagHelper.getTagValue("o:WAIT,0582"));
		List<String> hospitalIds = PatientIdentifierTM.getInstance().getHospitalIdsByPatientIntraID(
				Integer.valueOf(patIntraID), con);
		PatientIdentifierInfo patientIdentifierInfo = assemblePatientIdentifier(patientIdentifiers, hospitalID, patIntraID);
		if(hospitalIds.contains(hospitalID)){
			PatientIdentifierTM.getInstance().updatePatientIdentifierByPatientIntraId(con,patientIdentifierInfo);
		}else{
			PatientIdentifierTM.getInstance().insertPatientIdentifier(con,patientIdentifierInfo);
		}
	}
	
	private PatientIdentifierInfo assemblePatientIdentifier(Map<String, String> patientIdentifiers, String hospitalID,String patIntraID) {
		// The record ID passed is 0. Identifier types that were not given pass null.
		return new PatientIdentifierInfo(0, patientIdentifiers.get("pid:WAIT,0595"), patientIdentifiers.get("pid:WAIT,0596"),
				patientIdentifiers.get("pid:WAIT,0597"), Integer.valueOf(patIntraID), Integer.valueOf(hospitalID));
	}
	
	

	/**
	 * Collects the non-blank identifier values, keyed by the prefixed type names that
	 * assemblePatientIdentifier reads back.
	 */
	private Map<String, String> getPatientIdentifiers(XmlParaParser xmlPar1) {
		String[] identifierTypes = new String[] { "pid:WAIT,0595", "pid:WAIT,0596", "pid:WAIT,0597" };
		Map<String, String> patientIdentifiers = new HashMap<String, String>();
		for (String identifierType : identifierTypes) {
			String idValue = xmlPar1.getPatientIdentifier().get(TagHelper.getTagValue(identifierType));
			if (!StringUtils.isBlank(idValue)) {
				patientIdentifiers.put(identifierType, idValue);
			}
		}
		return patientIdentifiers;
	}
	
	
	
	/**
	 * Builds a parameterized UPDATE of PatientInfo covering every tag in the map, with null values
	 * bound as "". An empty map returns -1 without running a query. Example: {A=x, B=null} gives
	 * "update PatientInfo set a=?,b=? where PatientIntraID=?" bound to x, "" and the ID. Any
	 * failure is rethrown as DB_ACCESS_ERROR.
	 */
	private int updatePatient(Map<String, String> info,String patientIntraID,Connection con) throws ServException{
		int rowNum = -1;
		if(info.size()==0) return rowNum;
		List<String> values = new ArrayList<String>();
		StringBuilder questionMark = new StringBuilder("update PatientInfo set ");
		String question = "?,";
		for(Entry<String, String> entry:info.entrySet()){
			String value = entry.getValue()==null?"":entry.getValue();
			values.add(value);
			questionMark.append(FieldTagInfo.getPatientInfo().get(entry.getKey()));
			questionMark.append("=");
			questionMark.append(question);
		}
		
		// substring drops the comma of the last "?," before the WHERE clause is appended.
		String querySql = String.format("%s where PatientIntraID=?", 
				questionMark.substring(0,questionMark.length()-1));
		PreparedStatement stmt = null;
		try {
			stmt=con.prepareStatement(querySql);
			for(int i=0;i<values.size();i++){
				stmt.setString(1+i, values.get(i)+"");
			}
			stmt.setString(values.size()+1, patientIntraID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
			rowNum = stmt.executeUpdate();
			LOGGER.debug("rowNum:"+rowNum);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		}finally{
			DatabaseUtil.safeCloseStatement(stmt);
		}
		
		return rowNum;
		
	}
	
	
	
	/**
	 * 更改OrderInfo表中的信息
	 * @param info
	 * @param orderid
	 * @param con
	 * @throws ServException
	 */
	public int updateOrder(Map<String, String> info,String orderid,Connection con) throws ServException{
		// Same construction as updatePatient, but for OrderInfo keyed by OrderID. -1 means there
		// was nothing to update.
		int rowNum = -1;
		if(info.size()==0) return rowNum;
		List<String> values = new ArrayList<String>();
		StringBuilder questionMark = new StringBuilder("update OrderInfo set ");
		String question = "?,";
		for(Entry<String, String> entry:info.entrySet()){
			String value = entry.getValue()==null?"":entry.getValue();
			values.add(value);
			questionMark.append(FieldTagInfo.getOrderInfo().get(entry.getKey()));
			questionMark.append("=");
			questionMark.append(question);
		}
		
		String querySql = String.format("%s where OrderID=?", 
				questionMark.substring(0,questionMark.length()-1));
		
		PreparedStatement stmt = null;
		try {
			stmt=con.prepareStatement(querySql);
			for(int i=0;i<values.size();i++){
				stmt.setString(1+i, values.get(i)+"");
			}
			stmt.setString(values.size()+1, orderid);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
			rowNum = stmt.executeUpdate();
			LOGGER.debug("rowNum:"+rowNum);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		}finally{
			DatabaseUtil.safeCloseStatement(stmt);
		}
		
		return rowNum;
	}
	
	/**
	 * 更新ExamInfo表里数据
	 * @param has
	 * @param orderID
	 * @param con
	 * @return
	 * @throws ServException
	 */
	private int modifyOrder(Map<String, String> has,String orderID,Connection con) throws ServException{
		// Copies the fields listed as values in ./config/OrderFields.properties from the exam map
		// to every ExamInfo row of the order, so sibling exams share them. Fields missing from the
		// map are written as "", which clears them. The file is read relative to the working
		// directory on every call. If it cannot be opened or read, -1 is returned and nothing is
		// written. A null map also returns -1.
		int rowNum = -1;
		if(has==null) return rowNum;
		
    	FileInputStream fileInputStream = null; 
    	Properties orderFields;
		try {
			fileInputStream = new FileInputStream("./config/OrderFields.properties");
			orderFields = new Properties();  
			orderFields.load(fileInputStream);  
		} catch (FileNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			return rowNum;
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			return rowNum;
		}finally{
			IOUtils.closeQuietly(fileInputStream);
		}
		
		List<String> values = new ArrayList<String>();
		StringBuilder questionMark = new StringBuilder("update ExamInfo set ");
		String question = "?,";
		// Properties.values() has no fixed order, but the values list and the column list are
		// filled in the same loop, so each placeholder stays aligned with its column.
		for (Object field1 : orderFields.values()) {
			String field = (String) field1;
			String value = has.get(field)==null?"":has.get(field);
			values.add(value);
			questionMark.append(FieldTagInfo.getExamInfo().get(field));
			questionMark.append("=");
			questionMark.append(question);
		}
				
		String querySql = String.format("%s where OrderID=?", 
				questionMark.substring(0,questionMark.length()-1));
		
		PreparedStatement stmt = null;
		try {
			stmt=con.prepareStatement(querySql);
			for(int i=0;i<values.size();i++){
				stmt.setString(1+i, values.get(i)+"");
			}
			stmt.setString(values.size()+1, orderID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
			rowNum = stmt.executeUpdate();
			LOGGER.debug("rowNum:"+rowNum);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		}finally{
			DatabaseUtil.safeCloseStatement(stmt);
		}
				
		return rowNum;		
	}
	
	/**
	 * Builds a literal UPDATE of OrderInfo covering every order tag, or returns "" for an empty
	 * map so that modifyInfo skips it. Example: {K=v} with order 7 gives "update OrderInfo set
	 * c='v' where OrderID = '7'".
	 */
	private String getUpdateSQLforOrder(Map<String, String> info,String orderid){
		Iterator iterator = info.entrySet().iterator();
		StringBuilder sql = new StringBuilder();
		if(!iterator.hasNext()){
			return "";
		}
		sql.append("update OrderInfo set ");
		for(Entry<String, String> entry:info.entrySet()){
			sql.append(FieldTagInfo.getOrderInfo().get(entry.getKey())).append("='")
			.append(L10NBean.escapeForSql(entry.getValue())).append("',");
		}
		sql.deleteCharAt(sql.length()-1);
		sql.append(" where OrderID = '").append(L10NBean.escapeForSql(orderid)).append("'");
		LOGGER.debug(sql.toString());
		return sql.toString();
	}
	

	/**
	 * 数据处理
	 * @param xmlParFr 带有检查信息的xml解析对象
	 * @param xmlParTo 带有患者信息的xml解析对象
	 * @return
	 */
	private Map<String, String> transferData(XmlParaParser xmlParFr,XmlParaParser xmlParTo) throws ServException {
		
		// Merges schedule data into the patient XML's exam map. The schedule time WAIT,0164 goes
		// to 0040,0003 and the date WAIT,0165 to 0040,0002 when non-empty, then every exam tag
		// from the schedule XML overwrites. Either parser may be null and then contributes
		// nothing; with no patient parser, a fresh map is used.
		Map<String, String> examHas =  new Hashtable<String, String>();
		if (xmlParTo != null) {
			examHas = xmlParTo.getExamInfo();
		}
		
		Map<String, String> scheHas = new Hashtable<String, String>();
		Map<String, String> exaSchHas = new Hashtable<String, String>();
		if (xmlParFr != null) {
			scheHas = xmlParFr.getScheuleTemp();
			exaSchHas = xmlParFr.getExamInfo();
		}
			
		try {
			String time = scheHas.get("WAIT,0164");
			String date = scheHas.get("WAIT,0165");
			if(StringUtils.isNotEmpty(time)){
				examHas.put("0040,0003", time);
			}
			if(StringUtils.isNotEmpty(date)){
				examHas.put("0040,0002", date);
			}
			
			transferData(examHas,exaSchHas);
			// WAIT,0014 and WAIT,0581 are defaulted together, so a status that is already present
			// also suppresses the hospital default.
			if(!examHas.containsKey("WAIT,0014")){
				examHas.put("WAIT,0014", "0");
				examHas.put("WAIT,0581", "0");
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException("error in handling data");
		}
		
		return examHas;
	}
	
	/**
	 * 数据合并，意思是把hash2放到hash1里面
	 * @param hash1
	 * @param hash2
	 */
	@SuppressWarnings("unchecked")
	private void transferData(Map<String, String> hash1,Map<String, String> hash2) throws Exception{
		// Copies every entry of hash2 over hash1, so later values replace earlier ones. A null
		// hash2 is a no-op.
		if (hash2 == null){
			return;
		}
		for (Entry<String, String> entry : hash2.entrySet()) {
			hash1.put(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * The INSERT sets only PatientIntraID, so every other OrderInfo column takes its database
	 * default. The caller reads the new key back with RegisterHelper.getRecordID.
	 */
	private String createOrder(String patientIntraID){
		return "insert into OrderInfo(PatientIntraID) values ( '" + L10NBean.escapeForSql(patientIntraID)+"')";
	}
	/**
	 * 插入一条记录
	 * @param hashInfo      带有信息的HashTable
	 * @param type			"exam":示检查表，其他：是患者表
	 * @param id			检查表时为"患者内部ID:订单ID"
	 * @param con			数据库连接
	 * @throws SQLException 
	 */
	public void updateOrderInfo(Map<String, String> hashInfo, String type,String id,Connection con) throws SQLException{
		
		// Despite its name it inserts: type "exam" builds an ExamInfo INSERT and any other type a
		// PatientInfo INSERT, with one ? per map entry in iteration order. For exams,
		// PatientIntraID and OrderID come from id split on ":". When WAIT,0014 is absent,
		// ExamSatus becomes '1' if 0040,0003 or 0040,0002 is present and '0' otherwise. Example:
		// id "5:9" with {0040,0002} gives "(c,PatientIntraID,OrderID,ExamSatus) values
		// (?,?,?,'1')".
		StringBuilder field = new StringBuilder("(");
		List<String> values = new ArrayList<String>();
		StringBuilder questionMark = new StringBuilder("(");
		String question = "?,";
		
		boolean isSch=false;
		Entry<String, String> entry = null;
		Iterator iterator = hashInfo.entrySet().iterator();
		
		if("exam".equals(type)){
			while(iterator.hasNext()){
				String tag;
				entry = (Entry<String, String>)iterator.next();
				tag = entry.getKey();    		//标签
				if("0040,0003".equals(tag) || "0040,0002".equals(tag)){
					isSch= true;
				}
				field.append(FieldTagInfo.getExamInfo().get(tag)).append(",");
				values.add(entry.getValue());
				questionMark.append(question);
			}
		}else{
			while(iterator.hasNext()){
				String tag;
				entry = (Entry<String, String>)iterator.next();
				tag = entry.getKey();    		//标签
				field.append(FieldTagInfo.getPatientInfo().get(tag)).append(",");
				values.add(entry.getValue());
				questionMark.append(question);
			}
		}

		

		String sql = null;
		if("exam".equals(type)){			
			if(hashInfo.containsKey("WAIT,0014")){
				field.append("PatientIntraID,OrderID)");
			}else{
				field.append("PatientIntraID,OrderID,ExamSatus)");
			}
			// An id without ":" fills only the patient. An id with more than two parts leaves both
			// values empty.
			String[] paOrdID = id.split(":");
			String patientIntralID = "";
			String orderid = "";
			if (paOrdID.length == 1) {
				patientIntralID = paOrdID[0];
			} else	if (paOrdID.length == 2) {
				patientIntralID = paOrdID[0];
				orderid = paOrdID[1];
			}
			
			
			values.add(patientIntralID);
			values.add(orderid);
			if(hashInfo.containsKey("WAIT,0014")){
				questionMark.append("?,?)");
			}else {
				if(isSch){
					questionMark.append("?,?,'1')");
				}else{
					questionMark.append("?,?,'0')");
				}
			}	
			sql = String.format("insert into ExamInfo %s values %s",field.toString(),questionMark);
		}else{
			// The trailing comma of the field list is removed here. The trailing comma of the ?
			// list is cut by substring, and the ")" in the format string closes it, e.g. "(?,?,"
			// becomes "(?,?)".
			field.deleteCharAt(field.length()-1);
			field.append(")");
			sql = String.format("insert into PatientInfo %s values %s)",field.toString() ,questionMark.substring(0,questionMark.length()-1));
		}

		PreparedStatement stmt = null;
		try {
			stmt=con.prepareStatement(sql);
			for(int i=0;i<values.size();i++){
				// A null map value is bound as the text "null", because of the + "" conversion.
				stmt.setString(1+i, values.get(i)+"");
			}
			LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
			stmt.executeUpdate();
		} finally{
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}
	/**
	 * Runs one literal statement on the caller's connection. Empty SQL returns 1, as if a row had
	 * been written, where modifyInfo returns 0.
	 */
	private int addTableInfo(String sql,Connection connection) throws SQLException{
		if(StringUtils.isEmpty(sql)){
			return 1;
		}
		Statement stmt =null;
		try {
			stmt=connection.createStatement();
			return stmt.executeUpdate(sql);
		} finally{
			DatabaseUtil.safeCloseStatement(stmt);
		}

	}
	
	/**
	 * Today's date in the JVM's default time zone as yyyy-MM-dd. A new SimpleDateFormat is built
	 * on each call because that class must not be shared across threads.
	 */
	public String GetSystemTime(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(Calendar.getInstance().getTime());
	}

	/**
	 * Returns distinct rows over PatientInfo p, ExamInfo e and OrderInfo o, with left joins to
	 * Report r and exam_attach_info eai, so columns from all five aliases can be selected. The
	 * trailing "and " from analysisXml is completed by the join condition, e.g. "e.x='1'  and
	 * p.PatientIntraID=o.PatientIntraID and o.OrderID=e.OrderID". A null fieldArr returns null,
	 * and parse or SQL errors become DB_ACCESS_ERROR.
	 */
	public String[][] searchExam(String xmlCond, String[] fieldArr) throws ServException {
		LOGGER.debug("xml:" + xmlCond);
		Connection connection = ConnectionPool.getConnection();
		QueryStatement qs = new QueryStatement(connection);
		if (fieldArr == null) {
			DatabaseUtil.safeCloseConnection(connection);
			return null;
		}
		String[][] dataArr = null;
		try {
			String sqlCondition = analysisXml(xmlCond);
			StringBuffer strBuf = new StringBuffer();
			strBuf.append(sqlCondition).append("p.PatientIntraID=o.PatientIntraID")
					.append(" and o.OrderID=e.OrderID  ");
			sqlCondition = strBuf.toString();
			String fildStr = analysisArray(fieldArr);
			fildStr = fildStr.substring(0, fildStr.length() - 1);
			StringBuffer sbBuffer = new StringBuffer();
			sbBuffer.append("select distinct ").append(fildStr)
					.append(" from (PatientInfo p,ExamInfo e, ")
					.append("OrderInfo o) left join Report r on e.ReportID=r.ReportID ")
					.append("left join exam_attach_info eai on e.ExamID=eai.ExamID where ")
					.append(sqlCondition);
			String sql = sbBuffer.toString();
			dataArr = qs.executeQueryExt(sql);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return dataArr;
	}

	/**
	 * Patient-only variant of searchExam. The condition's trailing "and " is closed with "1=1", so
	 * an empty condition selects every patient. Only p-prefixed columns resolve against this
	 * single-table FROM clause.
	 */
	public String[][] searchPatient(String xmlCond, String[] fieldArr) throws ServException {
		LOGGER.debug("xml:" + xmlCond);
		Connection connection = ConnectionPool.getConnection();
		QueryStatement qs = new QueryStatement(connection);
		if (fieldArr == null) {
			DatabaseUtil.safeCloseConnection(connection);
			return null;
		}
		String[][] dataArr = null;
		try {
			String sqlCondition = analysisXml(xmlCond);
			StringBuffer strBuf = new StringBuffer();
			strBuf.append(sqlCondition).append("1=1");
			sqlCondition = strBuf.toString();
			String fildStr = analysisArray(fieldArr);
			fildStr = fildStr.substring(0, fildStr.length() - 1);
			StringBuffer sbBuffer = new StringBuffer();
			sbBuffer.append("select distinct ").append(fildStr).append(" from PatientInfo p where ")
					.append(sqlCondition);
			String sql = sbBuffer.toString();
			LOGGER.debug(sql);
			dataArr = qs.executeQueryExt(sql);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return dataArr;
	}

	/**
	 * Turns a condition XML into a SQL fragment in which every field condition ends with " and ",
	 * in patient, exam, order, procedure-step order. Callers either append their join text or cut
	 * at the last "and". Example: one patient tag equal to 'a' gives "p.col='a'  and ". A
	 * ProcedureName condition under WAIT,0169 becomes a leading e.ProcedureStepID group.
	 */
	public String analysisXml(String xmlCond) throws Exception {
		XmlParaParser xmlPar = new XmlParaParser(xmlCond);
		String proCon = analysisPro(xmlPar.getProcedure());
		String strCond = "";
		Map<String, String> hash1 = xmlPar.getPatientInfo();
		Map<String, String> hash2 = xmlPar.getExamInfo();
		Map<String, String> hash3 = xmlPar.getOrder();
		Map<String, String> hash4 = xmlPar.getProcedureSetp();
		int size1 = hash1.size();
		int size2 = hash2.size();
		int size3 = hash3.size();
		int size4 = hash4.size();

		if (size1 > 0)
			strCond = strCond + analysisHash(hash1, "patientinfo", "p");
		if (size2 > 0)
			strCond = strCond + analysisHash(hash2, "examinfo", "e");
		if (size3 > 0)
			strCond = strCond + analysisHash(hash3, "orderinfo", "o");
		if (size4 > 0)
			strCond = strCond + analysisHash(hash4, "procedurestepinfo", "psi");
		// When only a procedure condition exists, the result is proCon + " and " with nothing
		// after it, so it still ends in "and " as callers expect.
		if (!"".equals(proCon))
			strCond = proCon + " and " + strCond;

		LOGGER.debug("cond=" + strCond);
		return strCond;
	}

	/*
	 * A tag suffix selects the operator: '*' like, '>' greater or equal,
	 * '<' less or equal, '!' not equal; no suffix means equality.
	 */
	private String analysisHash(Map<String, String> hash, String tabName, String name) throws Exception {
		// Each key is a tag, optionally followed by a marker, and RegistInfoProcess.getValue
		// splits the value into alternatives. A marker counts only when its index is above 0, and
		// the first match wins in the order *, >, <, !. Several like or = alternatives become an
		// OR group in parentheses; != alternatives become an AND chain. Example: tag "X*" with the
		// value "ab" gives "alias.col like '%ab%'".
		StringBuilder condition = new StringBuilder();
		try {
			for (Map.Entry<String, String> item : hash.entrySet()) {
				String tag = item.getKey();
				// 42, 62, 60 and 33 are the character codes of '*', '>', '<' and '!'.
				int ind1 = tag.indexOf(42);
				int ind2 = tag.indexOf(62);
				int ind3 = tag.indexOf(60);
				int ind4 = tag.indexOf(33);
				String oldTag = tag;
				if (ind1 > 0) {
					tag = tag.substring(0, ind1);
					String[] val = RegistInfoProcess.getValue(hash.get(oldTag));
					int size = val.length;
					Object fieldVal = FieldTagInfo.getTableStore(tabName).get(tag);
					if ((size > 0) && (size == 1))
						condition.append(name).append(".").append(fieldVal).append(" like '%")
								.append(com.ge.med.dragon.rispacs.utils.L10NBean.escapeForSqlLikeField(""
										+ hash.get(oldTag)))
								.append("%' ");
					else {
						condition.append("(");
						for (String aVal : val) {
							condition.append(name).append(".").append(fieldVal).append(" like '%")
									.append(L10NBean.escapeForSqlLikeField(aVal)).append("%' or ");
						}
						// Deletes from the last "or" up to, but not including, the final
						// character. This removes "or" and keeps one trailing space, e.g. "(a like
						// '%x%' or b like '%y%' or " becomes "(a like '%x%' or b like '%y%'  "
						// before ")" closes the group.
						condition.delete(condition.lastIndexOf("or"), condition.length() - 1);
						condition.append(")");
					}
				} else if (ind2 > 0) {
					tag = tag.substring(0, ind2);
					// Range bounds pass through dateFormat, which pads a single-digit month or
					// day, before the >= and <= comparisons.
					condition.append(name).append(".")
							.append(FieldTagInfo.getTableStore(tabName).get(tag)).append(" >= '")
							.append(L10NBean.escapeForSql(dateFormat(hash.get(oldTag)))).append("' ");
				} else if (ind3 > 0) {
					tag = tag.substring(0, ind3);
					condition.append(name).append(".")
							.append(FieldTagInfo.getTableStore(tabName).get(tag)).append(" <= '")
							.append(L10NBean.escapeForSql(dateFormat(hash.get(oldTag)))).append("' ");
				} else if (ind4 > 0) {
					tag = tag.substring(0, ind4);
					String[] val = RegistInfoProcess.getValue(hash.get(oldTag));
					int size = val.length;
					Object fieldVal = FieldTagInfo.getTableStore(tabName).get(tag);
					if (size > 0) {
						for (String aVal : val) {
							condition.append(name).append(".").append(fieldVal)
									.append(" != '").append(L10NBean.escapeForSql(aVal)).append("' and ");
						}

						// Same trimming as the OR case, removing the final "and" of the != chain.
						condition.delete(condition.lastIndexOf("and"), condition.length()
								- 1);
					}
				} else {
					String[] val = RegistInfoProcess.getValue(hash.get(oldTag));
					int size = val.length;

					Object fieldVal = FieldTagInfo.getTableStore(tabName).get(tag);
					if ((size > 0) && (size == 1))
						condition.append(name).append(".").append(fieldVal).append("='")
								.append(L10NBean.escapeForSql(hash.get(oldTag))).append("' ");
					else {
						condition.append("(");
						for (String aVal : val) {
							condition.append(name).append(".").append(fieldVal)
									.append("='").append(L10NBean.escapeForSql(aVal)).append("' or ");
						}

						condition.delete(condition.lastIndexOf("or"), condition.length()
								- 1);
						condition.append(")");
					}
				}
				condition.append(" and ");
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
		LOGGER.debug("condition===" + condition);
		return condition.toString();
	}

	/**
	 * Resolves procedure names to exam step IDs in two queries: names from WAIT,0169 give
	 * ProcedureInfo IDs, and those give ProcedureStepInfo IDs. The result has the form " (
	 * e.ProcedureStepID=a or  e.ProcedureStepID=b)". No name, no matching procedure or no step
	 * gives "", so no procedure filter applies. On a query error it returns whatever condition
	 * text had been built so far.
	 */
	private String analysisPro(Map<String, String> hash) {
		Object val = hash.get("WAIT,0169");
		if (val == null) {
			return "";
		}

		String[] valPr = RegistInfoProcess.getValue(val);
		for (int i = 0; i < valPr.length; ++i) {
			valPr[i] = L10NBean.escapeForSql(valPr[i]);
		}
		String condition = RegistInfoProcess.orgnizeString("ProcedureName", valPr);

		if ("".equals(condition)) {
			return "";
		}
		String sql = "select ProcedureID from ProcedureInfo where " + condition;
		StringBuilder builder = new StringBuilder();
		Connection connection = ConnectionPool.getConnection();
		QueryStatement qs = new QueryStatement(connection);
		try {
			String[][] strTmp = qs.executeQueryExt(sql);
			int len = strTmp.length;
			for (int i = 0; i < len; ++i) {
				if (i > 0) {
					builder.append(" or ");
				}
				builder.append(" ProcedureID=");
				builder.append(strTmp[i][0]);
			}
			condition = builder.toString();
			sql = "select ProcedureStepID from ProcedureStepInfo ";
			if (StringUtils.isEmpty(condition)) {
				return "";
			}
			sql = sql + " where " + condition;
			strTmp = qs.executeQueryExt(sql);
			len = strTmp.length;
			StringBuilder conditionBuilder = new StringBuilder();
			for (int i = 0; i < len; ++i) {
				if (i > 0) {
					conditionBuilder.append(" or ");
				}
				conditionBuilder.append(" e.ProcedureStepID=")
						.append(strTmp[i][0]);
			}
			if (!StringUtils.isEmpty(conditionBuilder.toString()))
				condition = " (" + conditionBuilder.toString() + ")";
			else {
				condition = "";
			}
			LOGGER.debug("condition=" + condition);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return condition;
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return condition;
	}

	/**
	 * Pads a date of the form yyyy-M-d to yyyy-MM-dd, and returns any 10-character input
	 * unchanged. Example: "YYYY-3-7" becomes "YYYY-03-07". Input with fewer than three
	 * dash-separated parts throws ArrayIndexOutOfBoundsException.
	 */
	public String dateFormat(String old) {
		if (old.length() == 10) {
			return old;
		}
		String[] data = old.split("-");
		if (data.length <= 0) {
			return "0";
		}
		String retDate = data[0];
		if (1 == data[1].length())
			retDate = retDate + "-0" + data[1];
		else {
			retDate = retDate + "-" + data[1];
		}
		if (1 == data[2].length())
			retDate = retDate + "-0" + data[2];
		else {
			retDate = retDate + "-" + data[2];
		}
		LOGGER.debug("retDate=" + retDate);
		return retDate;
	}

	/**
	 * Maps each "prefix:tag" entry to an "alias.column," piece using the FieldTagInfo table for
	 * that prefix (p, o, e, md, m, pi, psi, r, gh, eai, matched case-insensitively). Unknown
	 * prefixes are dropped, and every piece ends with a comma that callers remove. Example:
	 * {"p:T","e:U"} gives "p.cT,e.cU,". A known prefix without ":" throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String analysisArray(String[] fieldStr) throws Exception {
		String sqlPart = "";
		int length = fieldStr.length;
		for (int i = 0; i < length; ++i) {
			String[] fields = fieldStr[i].split(":");
			if ("p".equalsIgnoreCase(fields[0])) {
				String realField = FieldTagInfo.getPatientInfo()
						.get(fields[1]);
				sqlPart = sqlPart + "p." + realField + ",";
			} else if ("o".equalsIgnoreCase(fields[0])) {
				String realField = FieldTagInfo.getOrderInfo().get(
						fields[1]);
				sqlPart = sqlPart + "o." + realField + ",";
			} else if ("e".equalsIgnoreCase(fields[0])) {
				String realField = FieldTagInfo.getExamInfo().get(
						fields[1]);
				sqlPart = sqlPart + "e." + realField + ",";
			} else if ("md".equalsIgnoreCase(fields[0])) {
				String realField = FieldTagInfo.getModalityDept().get(
						fields[1]);
				sqlPart = sqlPart + "md." + realField + ",";
			} else if ("m".equalsIgnoreCase(fields[0])) {
				String realField = FieldTagInfo.getModalityInfo().get(
						fields[1]);
				sqlPart = sqlPart + "m." + realField + ",";
			} else if ("pi".equalsIgnoreCase(fields[0])) {
				String realField = FieldTagInfo.getProcedure().get(
						fields[1]);
				sqlPart = sqlPart + "pi." + realField + ",";
			} else if ("psi".equalsIgnoreCase(fields[0])) {
				String realField = FieldTagInfo.getProcedureStep()
						.get(fields[1]);
				sqlPart = sqlPart + "psi." + realField + ",";
			} else if ("r".equalsIgnoreCase(fields[0])) {
				String realField = FieldTagInfo.getReport().get(
						fields[1]);
				sqlPart = sqlPart + "r." + realField + ",";
			} else if ("gh".equalsIgnoreCase(fields[0])) {
				String realField = FieldTagInfo.getGrouphospital()
						.get(fields[1]);
				sqlPart = sqlPart + "gh." + realField + ",";
			} else if ("eai".equalsIgnoreCase(fields[0])) {
				String realField = FieldTagInfo.getExamAttachedInfo()
						.get(fields[1]);
				sqlPart = sqlPart + "eai." + realField + ",";
			}
		}

		return sqlPart;
	}

	/**
	 * Gathers everything about one exam: the patient grid from searchExam with pfieldArr, schedule
	 * columns from schfieldArr through constructSql, and key IDs from getAllID. The DataInfo
	 * constructor receives getAllID entries 2, 0, 1, 4 and 5 at fixed positions. A null pfieldArr
	 * returns an empty DataInfo.
	 */
	public DataInfo searchInfo(String examID, String[] pfieldArr,
			String[] schfieldArr) throws ServException {
		if (pfieldArr == null) {
			return new DataInfo();
		}
		String xmlStr = "<?xml version='1.0' encoding='UTF-8' ?><fields><column name='e:WAIT,0004' value='"
				+ examID + "'/>" + "</fields>";
		String[][] patientInfo = searchExam(xmlStr, pfieldArr);
		LOGGER.debug("examID:" + examID + ",patientInfo.length==" + patientInfo.length);
		Statement stmt = null;
		ResultSet rs = null;
		String fieldStr2;
		try {
			fieldStr2 = analysisArray(schfieldArr);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException(DB_ACCESS_ERROR);
		}
		String sqlSch = constructSql(examID, fieldStr2);
		String[] schInfo = new String[0];
		String[] allID = null;
		Connection con = ConnectionPool.getConnection();
		try {
			if (!"".equals(sqlSch)) {
				stmt = con.createStatement();
				rs = stmt.executeQuery(sqlSch);
				schInfo = TypeConvert.resultToOBArr(rs);
			}
			allID = getAllID(examID);
			// A missing exam yields six empty strings, so the constructor below still finds every
			// index.
			if (allID == null)
				allID = new String[] { "", "", "", "", "", "" };
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
		return new DataInfo(false, allID[2], "", "", allID[0],
				allID[1], examID, allID[4], allID[5], schInfo, patientInfo);
	}

	/**
	 * Builds the schedule SELECT around ExamInfo e. The inner join to grouphospital gh means an
	 * exam without a matching hospital returns no row. Left joins reach ModalityInfo m,
	 * ProcedureStepInfo psi, modalitydept md and ProcedureInfo pi on the columns FieldTagInfo
	 * gives for the listed tags. The last comma of the field list is cut with lastIndexOf. An
	 * empty field list returns "", and the query is skipped.
	 */
	private String constructSql(String examID, String fildstr) {
		if (StringUtils.isEmpty(fildstr))
			return "";
		StringBuffer frmSB = new StringBuffer();
		frmSB.append(
				" from ExamInfo e inner join grouphospital gh on e.hospital_id=gh.")
				.append(FieldTagInfo.getGrouphospital().get(
						"WAIT,0519"));
		frmSB.append(" left join ModalityInfo m on e.")
				.append(FieldTagInfo.getModalityInfo().get(
						"WAIT,0186"));
		frmSB.append("=m." + FieldTagInfo.getModalityInfo().get(
				"WAIT,0186"));
		frmSB.append(" left join ProcedureStepInfo psi on e.").append(
				FieldTagInfo.getProcedureStep().get("0040,0009"));
		frmSB.append("=psi.").append(
				FieldTagInfo.getProcedureStep().get("0040,0009"));
		frmSB.append(" left join modalitydept md on m.")
				.append(FieldTagInfo.getModalityDept().get(
						"WAIT,0199"));
		frmSB.append("=md.").append(
				FieldTagInfo.getModalityDept().get("WAIT,0199"));
		frmSB.append(" left join ProcedureInfo pi on psi.")
				.append(FieldTagInfo.getProcedure().get("0040,1001"));
		frmSB.append("=pi.").append(
				FieldTagInfo.getProcedure().get("0040,1001"));
		frmSB.append(" where e.ExamID='").append(L10NBean.escapeForSql(examID)).append("'");
		String sql = "select " + fildstr.substring(0, fildstr.lastIndexOf(","))
				+ frmSB;
		LOGGER.debug(sql);
		return sql;
	}

	/**
	 * Returns the modality's DefaultDays as a DataMod. On error it returns an empty DataMod with
	 * zero-size arrays.
	 */
	public DataMod disDay(String colvaulep, int rownp, String userID) {
		Connection connection = ConnectionPool.getConnection();
		QueryStatement qs = new QueryStatement(connection);
		DataMod dataMod = null;
		try {
			String sql = "select DefaultDays from ModalityInfo  where ModalityID='"
					+ L10NBean.escapeForSql(colvaulep) + "'";
			dataMod = qs.executeQuery(sql);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			dataMod = new DataMod();
			dataMod.data = new String[0][0];
			dataMod.name = new String[0];
			return dataMod;
		} finally {
			DatabaseUtil.safeCloseConnection(connection);
		}
		return dataMod;
	}

	/**
	 * Lists the exams in status 1 on the modality whose schedule date lies between today and today
	 * plus DefaultDays, compared as yyyy-MM-dd text. A missing or non-numeric DefaultDays counts
	 * as 0, which limits the window to today. Example: DefaultDays 3 covers today through three
	 * days ahead.
	 */
	public DataMod disRegist(String colvaulep, int rownp, String userID) {
		Connection con = ConnectionPool.getConnection();
		DataMod dataMod = null;
		try {
			QueryStatement qs = new QueryStatement(con);
			String sql = "SELECT DefaultDays FROM ModalityInfo where ModalityID='"
					+ L10NBean.escapeForSql(colvaulep) + "'";
			String[] data = qs.executeQueryExt3(sql);
			int days = 0;
			if (data.length > 0) {
				try {
					days = Integer.parseInt(data[0]);
				} catch (Exception e) {
					days = 0;
				}
			}
			Calendar date = Calendar.getInstance();
			date.add(Calendar.DATE, days);
			String sDate = new SimpleDateFormat("yyyy-MM-dd").format(date
					.getTime());

			sql = new StringBuilder()
					.append(" SELECT PatientNameChinese,ModalityName,PreExamScheduleDate,PreExamScheduleTime ")
					.append("  FROM ExamInfo,ModalityInfo,OrderInfo,PatientInfo ")
					.append(" WHERE ExamInfo.ModalityID=ModalityInfo.ModalityID ")
					.append("   AND ExamInfo.OrderID=OrderInfo.OrderID ")
					.append("   AND OrderInfo.PatientIntraID=PatientInfo.PatientIntraID ")
					.append("   AND ModalityInfo.ModalityID='")
					.append(L10NBean.escapeForSql(colvaulep))
					.append("'")
					.append("   AND PreExamScheduleDate<='")
					.append(sDate)
					.append("'")
					.append("   AND PreExamScheduleDate>='")
					.append(GetSystemTime())
					.append("'")
					.append("   AND ExamSatus = '")
					.append(1)
					.append("'")
					.toString();

			LOGGER.debug(sql);
			dataMod = qs.executeQuery(sql);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			dataMod = new DataMod("", new String[0], new String[0][0]);
			return dataMod;
		} finally {
			DatabaseUtil.safeCloseConnection(con);
		}
		return dataMod;
	}

	/**
	 * Lists the name, default interval, start and end times and ID of every modality in department
	 * colvaulep. Errors give an empty DataMod.
	 */
	public DataMod disAllRegist(String colvaulep, int rownp, String userID) {
		DataMod dataMod = null;
		Connection con = ConnectionPool.getConnection();
		try {
			QueryStatement qs = new QueryStatement(con);
			String sql = "SELECT ModalityInfo.ModalityName,ModalityInfo.DefaultInterval,ModalityInfo.DefaultStartTime,ModalityInfo.DefaultEndTime,ModalityInfo.ModalityID FROM ModalityInfo inner join modalitydept on ModalityInfo.deptid=modalitydept.deptid  where modalitydept.deptid='"
					+ L10NBean.escapeForSql(colvaulep) + "' ";
			dataMod = qs.executeQuery(sql);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);

			dataMod = new DataMod("", new String[0], new String[0][0]);
			return dataMod;
		} finally {
			DatabaseUtil.safeCloseConnection(con);
		}
		return dataMod;
	}

  /**
   * 函数功能： 根据examid检索该检查所在的医院ID.
   *
   * @param examID String
   * @throws Exception :Exception
   * @return String[] 下标0是PatientID,1是PatientIntraID,2是ExamAccessionID,3为OrderNumber
   */
  private String[] getAllID(String examID) throws Exception {
    // Returns six columns as strings, with nulls as "": PatientID, PatientIntraID,
    // ExamAccessionID, OrderNumber, OrderID and hospital_id. It returns null when the exam does
    // not exist, and a non-numeric examID throws NumberFormatException.
    String sql =
        "select p.PatientID,p.PatientIntraID,e.ExamAccessionID,e.OrderNumber,e.OrderID,e.hospital_id  from "
            + "PatientInfo p,ExamInfo e,OrderInfo o where o.OrderID=e.OrderID and o.PatientIntraID=p.PatientIntraID "
            + "and e.ExamID=?";
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = ConnectionPool.getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setInt(1, Integer.valueOf(examID));
      LOGGER.debug(sql);
      rs = stmt.executeQuery();
      if (rs != null && rs.next()) {
        String[] retID = new String[6];
        for (int i = 0; i < 6; i++) {
          retID[i] = (rs.getString(i + 1) == null) ? "" : rs.getString(i + 1);
        }
        return retID;
      }
    } finally {
      DatabaseUtil.safeCloseAll(con, stmt, rs);
    }
    return null;
  }

  /**
   * 函数功能 : 查询显示到预约申请单上的信息 参数examID根据examID查询信息 参数filedArr数组，存储要搜索的关键字
   *
   * @param examID String
   * @param fieldArr String[]
   * @throws ServException :ServException exception
   * @return String[][] 返回查询到的数据信息
   */
  public String[][] searchInfoForScheduleSheet(String examID, String[] fieldArr) throws ServException {
    // A null fieldArr returns null before any connection is taken. The inner joins require a
    // procedure step and procedure, so an exam without them yields no rows.
    if (fieldArr == null) {
      return null;
    }
    Connection con = ConnectionPool.getConnection();
    QueryStatement qs = new QueryStatement(con);
    String xmlCond = "<?xml version='1.0' encoding='UTF-8' ?><fields>"
        + "<column name=\"e:WAIT,0004\" value=\"" + examID + "\"/>" + "</fields>";
    String[][] data = null;
    try {
      String sqlCondition = analysisXml(xmlCond);
      sqlCondition += "p.PatientIntraID=o.PatientIntraID"
          + " and o.OrderID=e.OrderID and e.ProcedureStepID=psi.ProcedureStepID and pi.ProcedureID=psi.ProcedureID";
      String fildStr = analysisArray(fieldArr);
      fildStr = fildStr.substring(0, fildStr.length() - 1);
      String sql = "select distinct " + fildStr
          + " from (PatientInfo p," + "ExamInfo e, " + "OrderInfo o, ProcedureStepInfo psi, ProcedureInfo pi) where "
          + sqlCondition;

      LOGGER.debug(sql);
      data = qs.executeQueryExt(sql);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(DB_ACCESS_ERROR);
    } finally {
      DatabaseUtil.safeCloseConnection(con);
    }

    return data;
  }

  /**
   * 函数功能： 根据OrderID查得该预约号下的所有检查 参数fieldArr数组，存储要搜索的关键字.
   *
   * @param orderID String
   * @param fieldArr String[]
   * @throws ServException :ServException
   * @return String[][] :String[][]
   */
  public String[][] searchExamByOID(String orderID, String[] fieldArr) throws ServException {
    // orderID may carry a ":study" suffix, which restricts the result to exams in status 3 without
    // a StudyInstanceUID. Any other suffix is ignored. Example: "9:study" selects order 9 in
    // status 3 whose StudyInstanceUID is null or empty.
    String frmSql = " from ExamInfo e ";
    String[][] data = null;
    // orderID:type
    String[] orderIDAndType = orderID.split(":");
    String type = "";
    String tmpOrderID = "";
    if (orderIDAndType.length == 1) {
      tmpOrderID = orderIDAndType[0];
    } else if (orderIDAndType.length == 2) {
      tmpOrderID = orderIDAndType[0];
      type = orderIDAndType[1];
    }
    // escape quotes, the ID goes into a SQL literal
    tmpOrderID = tmpOrderID.replace("'", "''");

    Connection connection = ConnectionPool.getConnection();
    try {
      QueryStatement qs = new QueryStatement(connection);
      String condition = "";
      String fieldSql = analysisArray(fieldArr);
      fieldSql = fieldSql.substring(0, fieldSql.length() - 1);
      if ("study".equals(type)) {
        condition = " where e.OrderID='" + tmpOrderID
            + "' and ExamSatus='3' and (e.StudyInstanceUID is null or e.StudyInstanceUID='') ";
      } else {
        condition = " where e.OrderID='" + tmpOrderID + "' ";
      }

      String sql = "select distinct " + fieldSql + frmSql
          + condition;
      LOGGER.debug(sql);
      data = qs.executeQueryExt(sql);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(DB_ACCESS_ERROR);
    } finally {
      DatabaseUtil.safeCloseConnection(connection);
    }

    return data;
  }

  /**
   * Finds the exam's order and returns all exams of that order through searchExam. A missing exam,
   * a missing connection or any error gives an empty grid instead of an exception.
   */
  public String[][] getExamsInOrder(String examID, String[] fieldAddr) {
    String sql = "select OrderID from ExamInfo where ExamID = ?";
    Connection con = ConnectionPool.getConnection();
    PreparedStatement statement = null;
    ResultSet set = null;
    if (con == null) {
      LOGGER.error("Cannot get connection");
      return new String[][]{};
    }
    try {
      statement = con.prepareStatement(sql);
      statement.setString(1, examID);
      set = statement.executeQuery();
      if (set != null && set.next()) {
        String orderID = set.getString(1);
        String xmlStr = "<?xml version='1.0' encoding='UTF-8' ?><fields>"
            + "<column name=\"e:WAIT,0110\" value=\"" + orderID + "\"/>" + "</fields>";
        // The return still runs the finally block, which closes this connection. searchExam opens
        // its own.
        return searchExam(xmlStr, fieldAddr);
      }
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
    } catch (ServException e) {
      LOGGER.error(e.getMessage(), e);
    } finally {
      DatabaseUtil.safeCloseAll(con, statement, set);
    }
    return new String[][]{};
  }

  /**
   * Same pattern through the patient: returns all exams whose order carries the exam's patient in
   * o:WAIT,0204, the tag scheduleHISOrder fills with the patient ID.
   */
  public String[][] getExamsInPatient(String examID, String[] fieldAddr) {
    String sql = "select p.PatientIntraID from ExamInfo e, OrderInfo o, PatientInfo p where e.ExamID = ?"
        + " and p.PatientIntraID = o.PatientIntraID and o.OrderID = e.OrderID";
    Connection con = ConnectionPool.getConnection();
    PreparedStatement statement = null;
    ResultSet set = null;
    if (con == null) {
      LOGGER.error("Cannot get connection");
      return new String[][]{};
    }
    try {
      statement = con.prepareStatement(sql);
      statement.setString(1, examID);
      set = statement.executeQuery();
      if (set != null && set.next()) {
        String pIntraID = set.getString(1);
        String xmlStr = "<?xml version='1.0' encoding='UTF-8' ?><fields>"
            + "<column name=\"o:WAIT,0204\" value=\"" + pIntraID + "\"/>" + "</fields>";
        return searchExam(xmlStr, fieldAddr);
      }
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
    } catch (ServException e) {
      LOGGER.error(e.getMessage(), e);
    } finally {
      DatabaseUtil.safeCloseAll(con, statement, set);
    }
    return new String[][]{};
  }

  /**
   * Checks whether a patient field value is free for patientIntraID by asking for page 1 of size
   * 1. It returns true when no patient matches, or when the one row returned is this patient.
   * Example: a match "12" with patientIntraID "12" gives true, and a match "13" gives false. An
   * empty value is always allowed, and a search error returns false.
   */
  public boolean isPatientReletedIDExist(String tag, String value, String patientIntraID) {

    if ("".equals(value)) {
      return true;
    }
    String searchXML = "<?xml version='1.0' encoding='utf-8' ?><fields><column name='";
    searchXML += tag;
    searchXML += "' value='";
    searchXML += L10NBean.escapeForXml(value);
    searchXML += "'/></fields>";

    MultiPagePatientSearchResultSet patientResult;
    try {
      patientResult = multiPageSearchPatients(searchXML, new String[]{"p:WAIT,0128"}, 1, 1);
    } catch (ServException e) {
      LOGGER.error(e.getMessage(), e);
      return false;
    }
    String[][] result = patientResult.resultSet;

    return result.length <= 1 && (result.length != 1 || result[0][0].equals(patientIntraID));
  }

  /**
   * 解析参数XML，并把生成的ID重新设置进参数
   */
  private Map<String, String> prepareIntParams(String patAndOrderXml, String scheduleXml, DataInfo dataInfo)
      throws Exception {
    // Builds the integration parameters by parsing both XML strings, with schedule values
    // overwriting patient and order ones. The IDs are then replaced with those in dataInfo. The
    // patient ID and the HIS order ID are filled only when the XML left them empty. The department
    // name under e:WAIT,0043 is replaced by its org code, and stays as the name if the lookup
    // fails.
    Map<String, String> paramHT = new Hashtable<String, String>();

    if (!"".equals(patAndOrderXml)) {
      paramHT = IntegXMLParaParser.parse(patAndOrderXml);
    }

    if (!"".equals(scheduleXml)) {
      paramHT.putAll(IntegXMLParaParser.parse(scheduleXml));
    }

    {// 重新设置id
      // The accession, exam and order IDs always come from dataInfo, replacing any values from the
      // XML.
      paramHT.put("e:0008,0050", dataInfo.accessionID);
      paramHT.put("e:WAIT,0004", dataInfo.examID);
      paramHT.put("e:WAIT,0110", dataInfo.orderID);
      if (StringTools.isEmpty(paramHT.get("p:0010,0020"))) {
        paramHT.put("p:0010,0020",
            StringUtils.isBlank(dataInfo.patientID) ? dataInfo.patientIntraID : dataInfo.patientID);
      }
      if (StringTools.isEmpty(paramHT.get("o:WAIT,0266"))) {
        paramHT.put("o:WAIT,0266", dataInfo.orderID);
      }
      paramHT.put("p:WAIT,0128", dataInfo.patientIntraID);
      String departmentName = paramHT.get("e:WAIT,0043");
      try {
        paramHT.put("e:WAIT,0043", OrgInfoMgmtTM.getOrgCodeByName(departmentName));
      } catch (SQLException e) {
        LOGGER.error("Get department failed." +
            "department:" + departmentName);
      }
    }
    return paramHT;
  }

  public String[] getOtherModalitiesSameTypeandPSName(String examID, String modalityName, String userLoginName,
      String applicationName,
      String moduleName,
      String featureName)
      throws ServException {
    // Delegates unchanged to ChangeModalityHelper.
    return ChangeModalityHelper
        .getOtherModalitiesWithSameProcedureStepName(examID, modalityName, userLoginName, applicationName, moduleName,
            featureName);
  }

  /**
   * Switches the exam's modality, refreshes the worklist by status (1 manages with "default", 2
   * generates), calls RegisterHelper.changeCPACSModality, sends modifyOrder and audits event 5. No
   * transaction is opened here, and a later failure does not reverse earlier steps. Failures are
   * audited as unsuccessful and rethrown, with unexpected ones mapped to CHANGE_MODALITY_FAIL.
   */
  public void changeModality(final String examID, final String newModalityname, AuditCommon auditCom)
      throws ServException {
    Connection conn = null;
    try {
      conn = ConnectionPool.getConnection();
      RegisterHelper.changeModality(examID, newModalityname, conn);
      RegistInfoProcess process = new RegistInfoProcess(conn);
      String status = process.getExamStatus(examID);
      WorklistManager worklistManager = new WorklistManager();
      if ("1".equals(status)) {
        worklistManager.manage(examID, "default");
      } else if ("2".equals(status)) {
        worklistManager.generateWorklist(examID);
      }

      RegisterHelper.changeCPACSModality(examID, conn);

      {// 发送MQ
        RISUnSynchroMess.send(examID, "modifyOrder", true);
      }

      AuditUtil.auditOperationEventByExamID(5, examID, auditCom, null, true,
          null);
    } catch (ServException e) {
      LOGGER.error(e.getMessage(), e);
      AuditUtil.auditOperationEventByExamID(5, examID, auditCom, null, false,
          null);
      throw e;
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      AuditUtil.auditOperationEventByExamID(5, examID, auditCom, null, false,
          null);
      throw new ServException(CHANGE_MODALITY_FAIL);
    } finally {
      DatabaseUtil.safeCloseConnection(conn);
    }
  }

  /**
   * Leaves SQL building and paging to SqlUtil for PatientInfo, and reads the total count from the
   * same statement after the page query. Errors are logged and give an empty grid with count 0
   * instead of an exception.
   */
  public MultiPagePatientSearchResultSet multiPageSearchPatients(String xmlcond, String[] tags, int pageNum,
      int countPerPage)
      throws ServException {
    Connection connection = null;
    Statement statement = null;

    String[][] result = new String[0][0];
    int resultCount = 0;

    try {
      connection = ConnectionPool.getConnection();
      String sql = SqlUtil.getSQL(xmlcond, tags, "PatientInfo", countPerPage, pageNum);
      statement = connection.createStatement();
      result = QueryStatement.getResult(statement, sql);
      resultCount = SqlUtil.getResultCount(statement);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
    } finally {
      DatabaseUtil.safeCloseStatement(statement);
      DatabaseUtil.safeCloseConnection(connection);
    }

    MultiPagePatientSearchResultSet resultSet = new MultiPagePatientSearchResultSet();
    resultSet.resultSet = result;
    resultSet.countOfRecord = resultCount;
    return resultSet;
  }

  /**
   * Builds schedule XML from the first procedure step and registers through the auditing
   * newOrderSchedule. The exam's patient, order and accession IDs serve as the old values. The
   * stored exam is then reloaded by its ID and returned.
   */
  @Override
  public ExamInfo newRegisterInfo(ExamInfo examInfo, String patAndOrderXml, ExamProcedureStepInfo[] procedures, AuditCommon auditCom)
      throws ServException {
    String scheduleXml = buidlScheduleXml(examInfo, procedures, auditCom.userID);
    DataInfo dataInfo = newOrderSchedule(patAndOrderXml, scheduleXml,
        "", examInfo.patientIntraID, examInfo.orderID, examInfo.accessionID, auditCom);
    ExamAssmbler examAssmbler = new ExamAssmbler();
    return examAssmbler
        .writeExamInfo(ExamInfoTM.instance().getExamByExamID(Integer.parseInt(dataInfo.examID)));
  }

  /**
   * Update counterpart of newRegisterInfo: the same schedule XML goes through the auditing
   * modifyPatientOrderScheduleInfo, and the exam is then reloaded by its ID.
   */
  @Override
  public ExamInfo updateRegisterInfo(ExamInfo examInfo, String patAndOrderXml, ExamProcedureStepInfo[] procedures, AuditCommon auditCom)
      throws ServException {
    String scheduleXml = buidlScheduleXml(examInfo, procedures, auditCom.userID);
    DataInfo dataInfo = modifyPatientOrderScheduleInfo(patAndOrderXml, scheduleXml, "", examInfo.patientIntraID, examInfo.orderID,
        examInfo.examID + "", examInfo.accessionID, auditCom);
    ExamAssmbler examAssmbler = new ExamAssmbler();
    return examAssmbler
        .writeExamInfo(ExamInfoTM.instance().getExamByExamID(Integer.parseInt(dataInfo.examID)));
  }

  /**
   * Turns the first procedure step into schedule XML and ignores later steps; no steps, or step ID
   * "0", means no schedule (""). Times are cut at fixed offsets, so beginTime and endTime must
   * look like "yyyy-MM-dd HH:mm...". Example: begin "D 08:00:00" and end "D 08:30:00" give
   * s:WAIT,0164 = "08:00--08:30", and s:WAIT,0165 takes the first ten characters. An empty status
   * becomes 1 on the caller's object.
   */
  private String buidlScheduleXml(ExamInfo examInfo, ExamProcedureStepInfo[] procedures, int userID) {
    String scheduleXml = "";
    if (procedures.length > 0) {
      if ("0".equals(procedures[0].procedureStepID)) {
        return "";
      }
      XmlParaBuilder xmlbuilder = new XmlParaBuilder();
      try {
        if (StringUtils.isEmpty(examInfo.status) || examInfo.status.equals("0")) {
          // The user ID is added as e:WAIT,0087 only when the status is empty or "0", before the
          // empty status is replaced by 1.
          xmlbuilder.addNode("e:WAIT,0087", userID + "");
        }
        if (StringUtils.isEmpty(examInfo.status)) {
          examInfo.status = String.valueOf(1);
        }
        String beginDTStr = procedures[0].beginTime;
        String endDTStr = procedures[0].endTime;
        xmlbuilder.addNode("e:WAIT,0014", examInfo.status);
        xmlbuilder.addNode("s:WAIT,0161", "");
        xmlbuilder.addNode("s:WAIT,0164",
            beginDTStr.substring(11, 16) + "--" + endDTStr.substring(11, 16));
        xmlbuilder.addNode("s:WAIT,0165", beginDTStr.substring(0, 10));
        xmlbuilder.addNode("s:WAIT,0163", "");
        xmlbuilder.addNode("e:WAIT,0018", procedures[0].modalityID);
        xmlbuilder.addNode("e:WAIT,0072", procedures[0].procedureStepID);
        xmlbuilder.addNode("e:0008,0050", examInfo.accessionID);
        scheduleXml = xmlbuilder.getXMLString();
      } catch (SAXException e) {
        LOGGER.error(e.getMessage(), e);
      } catch (TransformerException e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
    return scheduleXml;
  }

  /**
   * Registers or updates one exam per procedure step, pairing procedures[i] with examInfos[i].
   * examInfos must be at least as long as procedures, and any extra result slots stay null. An
   * entry with an empty orderID inherits the patient and order of the previous result, so steps
   * after the first join the same order. An empty examID means a new exam; anything else is an
   * update.
   */
  @Override
  public ExamInfo[] saveRegisterInfo(ExamInfo[] examInfos, String patAndOrderXml,
      ExamProcedureStepInfo[] procedures, AuditCommon auditCom)
      throws ServException {
    ExamInfo[] result = new ExamInfo[examInfos.length];
    ExamInfo preExamInfo = null;
    //循环处理每条工单信息
    for (int i = 0; i < procedures.length; i++) {
      //如果不是第一次预约，刷新预约号和病人ID
      if (preExamInfo != null && "".equals(examInfos[i].orderID)) {
        examInfos[i].patientIntraID = preExamInfo.patientIntraID;
        examInfos[i].orderID = preExamInfo.orderID;
      }
      ExamProcedureStepInfo[] infors = new ExamProcedureStepInfo[]{procedures[i]};
      if (examInfos[i].examID.trim().length() == 0) {
        result[i] = newRegisterInfo(examInfos[i], patAndOrderXml, infors, auditCom);
      } else {
        result[i] = updateRegisterInfo(examInfos[i], patAndOrderXml, infors, auditCom);
      }
      preExamInfo = result[i];
    }
    return result;
  }

  /**
   * True only when the search for exams of this order returns exactly one row and its trimmed
   * status is "0". Several exams, or any other status, give false.
   */
  private boolean isFirstNewExam(String orderId) {
    List<String> fields = new ArrayList<String>();
    fields.add("e:WAIT,0014");
    Map<String, String> criteriaMap = new HashMap<String, String>();
    criteriaMap.put("e:WAIT,0110", orderId);
    XMLBuilder criteria = new XMLBuilder();
    criteria.addElement(criteriaMap);

    SearchEngineerOperations searcher = (SearchEngineerOperations) ServiceFactory
        .getService("SearchEngineer");
    String[][] examStatusArray = searcher.search(criteria.toXml(), fields.toArray(new String[fields.size()]));

    if (examStatusArray.length == 1 && examStatusArray[0][0] != null && "0".equals(examStatusArray[0][0].trim())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Validates before inserting: no other config of the modality may overlap the period or reuse
   * the name. Rows whose config_id equals scheduleConfig.configID are skipped by both checks.
   * Validation errors propagate as ServException, and SQL errors become DB_UPDATE_ERROR.
   */
  public void addModalityScheduleConfig(ModalityScheduleConfigInfo scheduleConfig)
      throws ServException {
    String sql = "insert into modality_schedule_config (config_name, ModalityID,"
        + " schedule_start_time, schedule_end_time, schedule_max_count, is_valid) "
        + " values(?, ?, ?, ?, ?, ?)";
    PreparedStatement pStat = null;
    Connection conn = null;
    try {
      conn = ConnectionPool.getConnection();
      //检查设置的检查配置名字不能重复，检查时间不能存在交叉
      if (existsCrossedPeriod(scheduleConfig, conn)) {
        throw new ServException(CROSSED_SCHEDULE_PERIOD);
      }
      if (existsDuplicatePeriodName(scheduleConfig, conn)) {
        throw new ServException(DUPLICATE_CONFIG_NAME);
      }
      pStat = conn.prepareStatement(sql);
      pStat.setString(1, scheduleConfig.configName);
      pStat.setString(2, scheduleConfig.modalityID);
      pStat.setString(3, scheduleConfig.startTime);
      pStat.setString(4, scheduleConfig.endTime);
      pStat.setInt(5, scheduleConfig.maxCount);
      pStat.setInt(6, scheduleConfig.isValid);
      LOGGER.debug(DatabaseUtil.getFormattedSQL(pStat));
      pStat.executeUpdate();
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      throw new ServException(DB_UPDATE_ERROR);
    } finally {
      DatabaseUtil.safeCloseStatement(pStat);
      DatabaseUtil.safeCloseConnection(conn);
    }

  }
	
	@Override
	public void updateModalityScheduleConfig(ModalityScheduleConfigInfo scheduleConfig) throws ServException {
		// Runs the same checks as addModalityScheduleConfig. The config's own row is excluded by
		// configID, so it does not clash with itself.
		String sql="update modality_schedule_config set config_name= ?, ModalityID=?, schedule_start_time=?, schedule_end_time=?, schedule_max_count=?, is_valid=? where config_id=?";
		PreparedStatement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			if (existsCrossedPeriod(scheduleConfig, conn))
				throw new ServException(CROSSED_SCHEDULE_PERIOD);
			if (existsDuplicatePeriodName(scheduleConfig, conn))
				throw new ServException(DUPLICATE_CONFIG_NAME);
			pStat = conn.prepareStatement(sql);
			pStat.setString(1, scheduleConfig.configName);
			pStat.setString(2, scheduleConfig.modalityID);
			pStat.setString(3, scheduleConfig.startTime);
			pStat.setString(4, scheduleConfig.endTime);
			pStat.setInt(5, scheduleConfig.maxCount);
			pStat.setInt(6, scheduleConfig.isValid);
			pStat.setInt(7, scheduleConfig.configID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(pStat));
			pStat.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_UPDATE_ERROR);
		} finally {
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	@Override
	public void deleteModalityScheduleConfig(int configId) throws ServException {
		// Deletes by ID. A missing ID deletes nothing and is not reported as an error.
		String sql="delete from modality_schedule_config where config_id=?";
		PreparedStatement pStat = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sql);
			pStat.setInt(1, configId);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(pStat));
			pStat.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_UPDATE_ERROR);
		} finally {
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Two periods overlap when the existing start is before the new end and the existing end is
	 * after the new start, compared as strings, so every time needs the same zero-padded HH:mm
	 * form. Periods that only touch do not overlap. Example: existing 08:00 to 10:00 and new 10:00
	 * to 11:00: "10:00" > "10:00" is false, so there is no overlap.
	 */
	private boolean existsCrossedPeriod(ModalityScheduleConfigInfo scheduleConfig, Connection conn) throws ServException {
		String sql = "select config_id, schedule_start_time, schedule_end_time from modality_schedule_config " +
					 " WHERE ModalityID=? ";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, scheduleConfig.modalityID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();
			while (rs.next()) {
				if (rs.getInt("config_id") != scheduleConfig.configID) {
					String startTime = rs.getString("schedule_start_time");
					String endTime = rs.getString("schedule_end_time");
					if (startTime.compareTo(scheduleConfig.endTime) < 0 && endTime.compareTo(scheduleConfig.startTime) > 0)
						return true;
				}
			}
			return false;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * An exact, case-sensitive name match among the modality's other configs. A null config_name
	 * in the table throws NullPointerException here.
	 */
	private boolean existsDuplicatePeriodName(
			ModalityScheduleConfigInfo scheduleConfig, Connection conn) throws ServException {
		String sql = "select config_id, config_name from modality_schedule_config " +
					 " WHERE ModalityID=? ";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, scheduleConfig.modalityID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();
			while (rs.next()) {
				if (rs.getInt("config_id") != scheduleConfig.configID &&
					rs.getString("config_name").equals(scheduleConfig.configName)) {
					return true;
				}
			}
			return false;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Checks valid configs that overlap the requested period, from the smallest max count up. It
	 * returns the max count of the first config whose bookings on scheduleDate reach that count.
	 * Configs with max count 0 are not checked. "" means every overlapping config still has room.
	 */
	@Override
	public String modalityScheduleOutOfBound(String modalityID, String scheduleDate, String startTime, String endTime) throws ServException {
		//get max count and period of the valid schedule configs overlapping the requested time
		StringBuffer sqlQuery = new StringBuffer("select msc.schedule_max_count, schedule_start_time, schedule_end_time");
		sqlQuery.append(" from modality_schedule_config msc left join ModalityInfo m on msc.ModalityID = m.ModalityID");
		sqlQuery.append(" where msc.is_valid=1 and msc.ModalityID = ? and");
        // The three OR clauses match configs that contain the start, that contain the end, or that
        // lie inside the requested period.
        sqlQuery.append(" ((msc.schedule_start_time<=? and msc.schedule_end_time>?)");
        sqlQuery.append(" or (msc.schedule_start_time<? and msc.schedule_end_time>=?)");
        sqlQuery.append(" or (msc.schedule_start_time>=? and msc.schedule_end_time<=?))");
		sqlQuery.append(" order by msc.schedule_max_count");
		PreparedStatement pStat = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);
			pStat = conn.prepareStatement(sqlQuery.toString());
			pStat.setString(1, modalityID);
		    pStat.setString(2, startTime);
		    pStat.setString(3, startTime);
		    pStat.setString(4, endTime);
		    pStat.setString(5, endTime);
		    pStat.setString(6, startTime);
		    pStat.setString(7, endTime);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(pStat));
			rs = pStat.executeQuery();
			
			//get the actual orders count per time per modality
			sqlQuery = new StringBuffer("select count(distinct ExamID) from ExamInfo where ModalityID = ? and PreExamScheduleDate=?");
			// PreExamScheduleTime is read as "HH:mm--HH:mm": characters 1 to 5 give the start and
			// position 8 onward the end, e.g. "08:00--08:30" gives 08:00 and 08:30.
			sqlQuery.append(" and ((substring(PreExamScheduleTime,1,5)>=? and substring(PreExamScheduleTime,1,5)<?)");
			sqlQuery.append(" or (substring(PreExamScheduleTime,8)>? and substring(PreExamScheduleTime,8)<=?)");
			sqlQuery.append(" or (substring(PreExamScheduleTime,1,5)<=? and substring(PreExamScheduleTime,8)>=?))");
			while (rs.next()) {
				int maxCount = rs.getInt(1);
				String scheduleStartTime = rs.getString(2);
				String scheduleEndTime = rs.getString(3);
				if (maxCount > 0) {
					ResultSet countResult= null;
					PreparedStatement countStmt = conn.prepareStatement(sqlQuery.toString());
					try {
						countStmt.setString(1, modalityID);
						countStmt.setString(2, scheduleDate);
						countStmt.setString(3, scheduleStartTime);
						countStmt.setString(4, scheduleEndTime);
						countStmt.setString(5, scheduleStartTime);
						countStmt.setString(6, scheduleEndTime);
						countStmt.setString(7, scheduleStartTime);
						countStmt.setString(8, scheduleEndTime);
						LOGGER.debug(DatabaseUtil.getFormattedSQL(countStmt));
						countResult = countStmt.executeQuery();
						while (countResult.next()) {
							int scheduledCount = countResult.getInt(1);
							// Returning from inside the loop skips conn.commit. The finally block
							// still restores auto-commit and closes every resource.
							if (scheduledCount >= maxCount){
								return maxCount+"";
							}
						}
					} finally {
						DatabaseUtil.safeCloseResultSet(countResult);
						DatabaseUtil.safeCloseStatement(countStmt);
					}
				}
			}
			conn.commit();
		} catch (Exception e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage(), e.getMessage());
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return "";
	}

	@Override
	public MultiPageModalityScheduleConfigInfoResultSet queryMultiPageModalityScheduleConfig(
			String modalityID, int isValid, int pageNum, int counterPerPage) throws ServException {
		// Counts the matching configs, then fetches one page with "limit offset,count" where
		// offset = (pageNum-1)*counterPerPage; page 3 with 10 per page gives "limit 20,10". A
		// non-blank modalityID is the only bound parameter. isValid filters only for 0 or 1, and
		// any other value lists both.
		MultiPageModalityScheduleConfigInfoResultSet mrs = new MultiPageModalityScheduleConfigInfoResultSet();
		StringBuilder sqlQuery = new StringBuilder("select count(distinct msc.config_id, msc.config_name, msc.ModalityID, msc.schedule_start_time, msc.schedule_end_time, msc.schedule_max_count, msc.is_valid)");
		sqlQuery.append(" from modality_schedule_config msc left join ModalityInfo m on msc.ModalityID = m.ModalityID");
		if (modalityID != null && modalityID.trim().length() > 0){
			sqlQuery.append(" where msc.ModalityID=?");
			if (isValid == 0 || isValid == 1){
				sqlQuery.append(" and msc.is_valid=");
				sqlQuery.append(isValid);
			}
		}
		else{
			if (isValid == 0 || isValid == 1){
				sqlQuery.append(" where msc.is_valid=");
				sqlQuery.append(isValid);
			}
		}
		int startIndex = (pageNum - 1) * counterPerPage;
		List<ModalityScheduleConfigInfo> configs = new ArrayList<ModalityScheduleConfigInfo>();

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);

			try {
				PreparedStatement countStmt = conn.prepareStatement(sqlQuery.toString());
				stmt = countStmt;
				if (modalityID != null && modalityID.trim().length() > 0){
					countStmt.setString(1, modalityID);
				}
				LOGGER.debug(sqlQuery);
				rs = countStmt.executeQuery();
				while (rs.next()) {
					mrs.countOfRecord = rs.getInt(1);
				}
			} finally {
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(stmt);
			}

			sqlQuery = new StringBuilder("select distinct msc.config_id, msc.config_name, m.ModalityID, m.ModalityName, msc.schedule_start_time, msc.schedule_end_time, msc.schedule_max_count, msc.is_valid");
			sqlQuery.append(" from modality_schedule_config msc left join ModalityInfo m on msc.ModalityID = m.ModalityID");
			if (modalityID != null && modalityID.trim().length() > 0){
				sqlQuery.append(" where msc.ModalityID=?");
				if (isValid == 0 || isValid == 1){
					sqlQuery.append(" and msc.is_valid=");
					sqlQuery.append(isValid);
				}
			}
			else{
				if (isValid == 0 || isValid == 1){
					sqlQuery.append(" where msc.is_valid=");
					sqlQuery.append(isValid);
				}
			}
			sqlQuery.append(" limit ");
			sqlQuery.append(startIndex);
			sqlQuery.append(",");
			sqlQuery.append(counterPerPage);
			LOGGER.debug(sqlQuery);
			PreparedStatement pageStmt = conn.prepareStatement(sqlQuery.toString());
			stmt = pageStmt;
			if (modalityID != null && modalityID.trim().length() > 0){
				pageStmt.setString(1, modalityID);
			}
			rs = pageStmt.executeQuery();
			while (rs.next()) {
				ModalityScheduleConfigInfo item = new ModalityScheduleConfigInfo();
				item.configID = rs.getInt("config_id");
				item.configName = getStringOrEmpty(rs, "config_name");
				item.modalityID = getStringOrEmpty(rs, "ModalityID");
				item.modalityName = getStringOrEmpty(rs, "ModalityName");
				item.startTime = getStringOrEmpty(rs, "schedule_start_time");
				item.endTime = getStringOrEmpty(rs, "schedule_end_time");
				item.maxCount = rs.getInt("schedule_max_count");
				item.isValid = rs.getInt("is_valid");
				configs.add(item);
			}

			conn.commit();
			mrs.resultSet = configs.toArray(new ModalityScheduleConfigInfo[configs.size()]);
			return mrs;
		} catch (Exception e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
	}
	
	/**
	 * Maps null and whitespace-only values to "".
	 */
	private String getStringOrEmpty(ResultSet rs, String columnName) throws SQLException {
		String value = rs.getString(columnName);
		return StringUtils.isBlank(value) ? "" : value;
	}

	@Override
	public ModalityScheduleInfo[] getDeptModalityScheduleConfig()
			throws ServException {
		// Lists every modality with its department and default schedule settings, and attaches its
		// valid configs sorted by start time. The nested query uses the same connection while the
		// outer result set is still open.
		String sql = " SELECT modalitydept.deptid, deptname, ModalityID, ModalityName, "
				+ "DefaultDays, DefaultStartTime,"
				+ "DefaultInterval, interval_max_count, DefaultEndTime"
				+ " FROM ModalityInfo INNER JOIN  modalitydept   "
				+ "\t ON ModalityInfo.deptid = modalitydept.deptid ";
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<ModalityScheduleInfo> mods = new ArrayList<ModalityScheduleInfo>();
		try {
			connection = ConnectionPool.getConnection();
			LOGGER.debug(sql);
			ps = connection.prepareStatement(sql);
			rs = ps.executeQuery();
			ModalityScheduleInfo ms;
			while (rs.next()) {
				ms = new ModalityScheduleInfo();
				ms.detpId = rs.getInt("deptid");
				ms.detpName = rs.getString("deptname");
				ms.modalityId = rs.getString("ModalityID");
				ms.modalityName = rs.getString("ModalityName");
				ms.scheduleDays = rs.getInt("DefaultDays");
				ms.interval = rs.getInt("DefaultInterval");
				ms.intervalMaxCount=rs.getInt("interval_max_count");
				ms.beginTime = rs.getString("DefaultStartTime");
				ms.endTime = rs.getString("DefaultEndTime");
				ms.scheduleConfigs = getModalityScheduleConfig(ms.modalityId, connection);
				mods.add(ms);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
		return mods.toArray(new ModalityScheduleInfo[mods.size()]);
	}

	private ModalityScheduleConfigInfo[] getModalityScheduleConfig(
			String modalityId, Connection connection) throws ServException {
		// modalityId must parse as an integer. Any failure, including that one, becomes
		// DB_ACCESS_ERROR.
		String sql = " SELECT config_id, config_name, ModalityID, schedule_start_time,"
				+ "        schedule_end_time, schedule_max_count, is_valid "
				+ " FROM modality_schedule_config "
				+ " WHERE ModalityID = ?   "
				+ " AND is_valid = 1 ORDER BY schedule_start_time";
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<ModalityScheduleConfigInfo> scs = new ArrayList<ModalityScheduleConfigInfo>();
		try {
			ps = connection.prepareStatement(sql);
			ps.setInt(1, Integer.parseInt(modalityId));
			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();
			ModalityScheduleConfigInfo sc;
			while (rs.next()) {
				sc = new ModalityScheduleConfigInfo();
				sc.configID = rs.getInt("config_id");
				sc.configName = rs.getString("config_name");
				sc.modalityID = rs.getString("ModalityID");
				sc.maxCount = rs.getInt("schedule_max_count");
				sc.startTime = rs.getString("schedule_start_time");
				sc.endTime = rs.getString("schedule_end_time");
				sc.isValid = rs.getInt("is_valid");
				scs.add(sc);
			}
		}catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return scs.toArray(new ModalityScheduleConfigInfo[scs.size()]);
	}

	/**
	 * When PID integration is on and the map has no domain ID, takes the one PIDGeneraterHelper
	 * finds for the patient, or generates a new one. It writes the value into the map so the
	 * following patient insert or update stores it. Otherwise the map is left unchanged.
	 */
	private void generatePatientDomainID(Map<String, String> info, String patientIntraID) {
		if(PIDConfiguration.isIntegatePID()){
			String domainTag = TagHelper.getTagValue("p:WAIT,0131");
			String domainID = info.get(domainTag);
			if(StringTools.isEmpty(domainID)){
				domainID = PIDGeneraterHelper.getDomainID(patientIntraID);
				if(StringTools.isEmpty(domainID))
					domainID = PIDGeneraterHelper.generateDomainID();
				info.put(domainTag,domainID);
			}
		}
	}
	
	@Override
	public SameOrderScheduleInfo[] getAllScheduleItem(String modalityId) throws ServException{
		// Delegates to the shared schedule-statistics instance and wraps any failure in a
		// ServException with a fixed message.
		try {
			return ScheduleStatFactory.getScheduleStatInstance().getAllScheduleInfos(modalityId);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("Error Happened when get Schedule Item Info!");
		}
	}

	@Override
	public SameOrderScheduleInfo[] getDayScheduleItem(String modalityId, String date)
			throws ServException{
		try {
			// Same delegation as getAllScheduleItem, limited to one date.
			return ScheduleStatFactory.getScheduleStatInstance().getDayScheduleInfos(modalityId, date);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("Error Happened when get Schedule Item Info!");
		}
	}

	@Override
	public SchedulePeriodStatInfo[] getSchedulePeriodStatInfo(String modalityId,
			String beginDate, String endDate) throws ServException {
		
		return null;
	}

	@Override
	public ScheduleStatInfo[] getScheduleStatInfo(String modalityId,
			String beginDate, String endDate) throws ServException {
		// Same delegation for the statistics of one modality over a date range.
		try {
			return ScheduleStatFactory.getScheduleStatInstance()
					.getModalityStat(modalityId, beginDate, endDate);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("Error Happened when get Schedule Stat Info!");
		}
	}

	@Override
	public ScheduleStatInfo[] getDepartmentScheduleStatInfo(String deptId,
			String beginDate, String endDate) throws ServException {
		// Concatenates the statistics of every modality in the department, found through the
		// ModalityMgmt service. Any failure aborts the whole result.
		List<ScheduleStatInfo> deptStatInfo = new ArrayList<ScheduleStatInfo>();
		try {
			for (ModalityInfoOB modality : getDeptModalities(deptId)) {
				Collections.addAll(deptStatInfo, ScheduleStatFactory
						.getScheduleStatInstance().getModalityStat(
								modality.getModalityId(), beginDate, endDate));
			}
			return deptStatInfo
					.toArray(new ScheduleStatInfo[deptStatInfo.size()]);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("Error Happened when get Schedule Stat Info!");
		}
	}

	private ModalityInfoOB[] getDeptModalities(String deptId)
			throws ServException {
		ModalityMgmtOperations service = (ModalityMgmtOperations) ServiceFactory
				.getService("ModalityMgmt");
		ModalityInfoOB modalityInfoOB = new ModalityInfoOB();
		modalityInfoOB.setW_21depid(deptId);
		return service.disModalityInfo(modalityInfoOB);
	}

	@Override
	public String getExamStatus(String examID) {
		// An empty or null examID gives "" without a query. Errors also give "".
		Connection conn = null;
		try {
			String examStatus = "";
			conn = ConnectionPool.getConnection();
			RegistInfoProcess process = new RegistInfoProcess(conn);
			if (!StringTools.isEmpty(examID)) {
				examStatus = process.getExamStatus(examID);
			}
			return examStatus;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return "";
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	@Override
	public boolean isPreExamed(String examID) {
		if (!StringTools.isEmpty(examID)) {
			// True only when the exam exists, its status is 3 or higher but not 4, and
			// PreExamExamDate sorts before PreExamScheduleDate as text. Equal dates give false. A
			// null in either date throws inside the try, is logged, and gives false.
			String queryDaySql = "SELECT PreExamExamDate, PreExamScheduleDate,ExamSatus FROM ExamInfo where ExamID=?";
			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				conn = ConnectionPool.getConnection();
				ps = conn.prepareStatement(queryDaySql);

				ps.setString(1, examID);
				LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
				rs = ps.executeQuery();
				if (rs.next()) {
					int examStatus = rs.getInt("ExamSatus");
					// 状态小于3或等于4的检查不算预检查
					if (examStatus < 3 || examStatus == 4) {
						return false;
					}
					String preExamDate = rs.getString("PreExamExamDate");
					String scheduleDate = rs.getString("PreExamScheduleDate");
					if (preExamDate.compareTo(scheduleDate) >= 0) {
						return false;
					}
					return true;
				} else {
					return false;
				}
			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
			}
				finally{
					DatabaseUtil.safeCloseAll(conn, ps, rs);
				}
		}
		return false;
	}

	/**
	 * 根据指定的modality在指定的时间区间内，获取此modality可容纳的最大的scan的人数。
	 * 
	 * @param modalityID
	 *            扫描Modality ID
	 * @param startTime
	 *            开始扫描时间
	 * @param endTime
	 *            结束扫描时间
	 */
	@Override
	public int getModalityScheduleMaxCount(String modalityID,
			String startTime, String endTime) throws ServException {
		// Returns the max count of the valid config containing startTime, or 0 when there is none
		// or an error occurs. endTime is passed along, but the lookup matches on startTime alone.
		Connection conn = null;
		int modalityScheduleMaxCount = 0;
		try {
			conn = ConnectionPool.getConnection();
			ModalityScheduleConfigInfo modalityScheduleConfigInfo = getModalityScheduleConfig(modalityID, startTime, endTime, conn);
			if (null != modalityScheduleConfigInfo) {
				modalityScheduleMaxCount = modalityScheduleConfigInfo.maxCount;
			}
			return modalityScheduleMaxCount;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return modalityScheduleMaxCount;
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * Finds a valid config with start <= startTime < end. When several match, the first row the
	 * database returns is used. modalityId must parse as an integer.
	 */
	private ModalityScheduleConfigInfo getModalityScheduleConfig(String modalityId,
			String startTime, String endTime, Connection connection) throws ServException {
		StringBuffer sqlQuery = new StringBuffer(
				"SELECT config_id, config_name, ModalityID, schedule_start_time,schedule_end_time, schedule_max_count, is_valid ");
		sqlQuery.append(" FROM modality_schedule_config msc");
		sqlQuery.append(" WHERE ModalityID = ? ");
		sqlQuery.append(" AND is_valid = 1 ");
		sqlQuery.append(" AND msc.schedule_start_time<=? ");
		sqlQuery.append(" AND msc.schedule_end_time>?");

		PreparedStatement ps = null;
		ResultSet rs = null;
		ModalityScheduleConfigInfo modalityScheduleConfigInfo = null;
		try {
			
			LOGGER.debug(sqlQuery);
			ps = connection.prepareStatement(sqlQuery.toString());
			ps.setInt(1, Integer.parseInt(modalityId));
			ps.setString(2, startTime);
			ps.setString(3, startTime);
			

			LOGGER.debug(DatabaseUtil.getFormattedSQL(ps));
			rs = ps.executeQuery();
			if (rs.next()) {
				modalityScheduleConfigInfo = new ModalityScheduleConfigInfo();
				modalityScheduleConfigInfo.configID = rs.getInt("config_id");
				modalityScheduleConfigInfo.configName = rs.getString("config_name");
				modalityScheduleConfigInfo.modalityID = rs.getString("ModalityID");
				modalityScheduleConfigInfo.maxCount = rs.getInt("schedule_max_count");
				modalityScheduleConfigInfo.startTime = rs.getString("schedule_start_time");
				modalityScheduleConfigInfo.endTime = rs.getString("schedule_end_time");
				modalityScheduleConfigInfo.isValid = rs.getInt("is_valid");
			}
			
			return modalityScheduleConfigInfo;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * 获取指定的modality在指定的时间区间内，已经被安排预约的scan的人数，同时也包括已检扫描的人数。
	 * 
	 * @param modalityID
	 *            扫描Modality ID
	 * @param scheduleDate
	 *            安排扫描的日期
	 * @param startTime
	 *            开始扫描时间
	 * @param endTime
	 *            结束扫描时间
	 * @param examId
	 *            受检者ID
	 */
	@Override
	public int getModalityScheduleCount(String modalityID, String scheduleDate,
			String startTime, String endTime, String examId)
			throws ServException {
		// Counts the booked slots in the config period containing startTime on scheduleDate. Exams
		// count when in status 1 or 2, or in status 3 or higher except 4 and examined on their
		// schedule date, excluding examId. Grouping by order, time, modality and date makes
		// several exams of one order at one time count once. Reserved periods starting inside the
		// config period are added. No config gives 0, and errors return the count reached so far.
		Connection conn = null;
		PreparedStatement pStatScheduleExam = null;
		ResultSet rsScheduleExam = null;
		PreparedStatement psReservedPeriod = null;
		ResultSet rsReservedPeriod = null;
		int totalExamCount = 0;
		ModalityScheduleConfigInfo modalityScheduleConfigInfo = null;
		try {
			conn = ConnectionPool.getConnection();
			
			modalityScheduleConfigInfo = getModalityScheduleConfig(modalityID, startTime, endTime, conn);
			if(modalityScheduleConfigInfo==null) {
				return 0;
			}
			
			String sqlStr = "select count(*) from ( select ExamID, OrderID, PreExamScheduleTime"
				+ " from ExamInfo where ModalityID = ? and PreExamScheduleDate=? "
				+ "and substring(PreExamScheduleTime,1,5)>=? and substring(PreExamScheduleTime,1,5)<? and ((ExamSatus ='1' or ExamSatus ='2') "
				+ " or (ExamSatus >='3' and ExamSatus != '4' and PreExamExamDate = PreExamScheduleDate)) and ExamID !=? "
				+ "group by OrderID ,PreExamScheduleTime ,ModalityID, PreExamScheduleDate ) a";

			pStatScheduleExam = conn.prepareStatement(sqlStr);
			pStatScheduleExam.setString(1, modalityID);
			pStatScheduleExam.setString(2, scheduleDate);
			pStatScheduleExam.setString(3, modalityScheduleConfigInfo.startTime);
			pStatScheduleExam.setString(4, modalityScheduleConfigInfo.endTime);
			pStatScheduleExam.setString(5, examId);

			LOGGER.debug(DatabaseUtil.getFormattedSQL(pStatScheduleExam));
			rsScheduleExam = pStatScheduleExam.executeQuery();
			if (rsScheduleExam.next()) {
				totalExamCount +=rsScheduleExam.getInt(1);
			}
			

			String reservedSqlStr = " select count(*) from modality_schedule_reserve_period "
				+ " where modality_id = ? "
				+ " and schedule_date = ? "
				+ " and period_start_time >= ? " + " and period_start_time < ? ";
			psReservedPeriod = conn.prepareStatement(reservedSqlStr);
			psReservedPeriod.setString(1, modalityID);
			psReservedPeriod.setString(2, scheduleDate);
			psReservedPeriod.setString(3, modalityScheduleConfigInfo.startTime);
			psReservedPeriod.setString(4, modalityScheduleConfigInfo.endTime);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(reservedSqlStr));
			rsReservedPeriod = psReservedPeriod.executeQuery();
			if (rsReservedPeriod.next()) {
				totalExamCount +=rsReservedPeriod.getInt(1);
			}
			
			return totalExamCount;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return totalExamCount;
		} finally {
			DatabaseUtil.safeCloseResultSet(rsScheduleExam);
			DatabaseUtil.safeCloseStatement(pStatScheduleExam);
			DatabaseUtil.safeCloseResultSet(rsReservedPeriod);
			DatabaseUtil.safeCloseStatement(psReservedPeriod);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * 产生扫描时指定的modality时间指定时间段的呼叫号码。
	 * 
	 * @param modalityStartTime
	 *            Modality实际开始时间
	 * @param scheduleDate
	 *            扫描日期
	 * @param scheduleBeginTime
	 *            扫描时间（开始时间）
	 * @param cellMax
	 *            获取号码数量
	 * @param cellRange
	 *            单位时间范围
	 * @param modalityId
	 *            扫描Modality
	 * @param examId
	 *            受检者ID
	 */
	@Override
	public int generateScheduleCallNumber(String modalityStartTime,
			String scheduleDate, String scheduleBeginTime, int cellMax,
			int cellRange, String modalityId, String examId)
			throws ServException {
		// Call numbers are given out in blocks of cellMax per cellRange-minute cell, counted from
		// the modality start. The first number in the block that no other exam at the same start
		// time uses is returned, and -1 when all are taken. Example: start 08:00, begin 08:40,
		// cellRange 20, cellMax 5 gives a block starting at (40/20)*5+1 = 11; with 11 and 12 used,
		// 13 is returned.
		int resultCallNumber = -1;
		int unitTimeStartNo = this.getCellTimeStartNo(modalityStartTime,
				scheduleBeginTime, cellMax, cellRange);
		List<Integer> resultList;
		try {
			resultList = queryCellTimeUsedCallNumbers(scheduleDate,
				scheduleBeginTime, modalityId, examId);
		} catch (SQLException e1) {
			LOGGER.error("SQLException happened when invoke method queryCellTimeUsedCallNumbers.");
			throw new ServException(DB_ACCESS_ERROR);
		}
		if ((null == resultList) || (resultList.size() == 0)) {
			return unitTimeStartNo;
		} else {
			for (int i = 0; i < cellMax; ++i) {
				if (!resultList.contains((unitTimeStartNo + i))) {
					return (unitTimeStartNo + i);
				}
			}
		}

		return resultCallNumber;
	}

	private int getCellTimeStartNo(String modalityStartTime,
			String scheduleBeginTime, int cellMax, int cellRange) {
		int totalMinutes = DateUtil.getMinutesBetweenTwoTimeOneDay(
				modalityStartTime, scheduleBeginTime);
		// Integer division puts every begin time within a cell into that cell's block. A cellRange
		// of 0 throws ArithmeticException.
		return (totalMinutes / cellRange) * cellMax + 1;
	}

	/**
	 * The used numbers are the call_number values of exams with the same modality, date and first
	 * five characters of start time. Statuses 0 and 4 are excluded, as are exams examined on a day
	 * other than their schedule date. examId, when given, is excluded as well, so the current
	 * exam's own number counts as free.
	 */
	private List<Integer> queryCellTimeUsedCallNumbers(String scheduleDate,
			String scheduleBeginTime, String modalityId, String examId)
			throws SQLException {
		Connection conn = null;
		PreparedStatement pStatExam = null;
		ResultSet rsExam = null;
		List<Integer> resultList = new ArrayList<Integer>();
		try {
			conn = ConnectionPool.getConnection();
			String sqlStr = "select call_number from ExamInfo where ModalityID = ? "
					+ " and PreExamScheduleDate=? and substring(PreExamScheduleTime,1,5)=? "
					+ " and ExamSatus!='0' "
					+ " and ExamSatus!='4' and( PreExamExamDate = PreExamScheduleDate or PreExamExamDate is null or PreExamExamDate='')";
			if (!StringTools.isEmpty(examId))
				sqlStr += " and ExamID!=?";
			sqlStr += " order by call_number ";
			pStatExam = conn.prepareStatement(sqlStr);
			pStatExam.setString(1, modalityId);
			pStatExam.setString(2, scheduleDate);
			pStatExam.setString(3, scheduleBeginTime);
			if (!StringTools.isEmpty(examId))
				pStatExam.setString(4, examId);
			
			
			LOGGER.debug(DatabaseUtil.getFormattedSQL(pStatExam));
			rsExam = pStatExam.executeQuery();
			while (rsExam.next()) {
				resultList.add(rsExam.getInt(1));
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;

		} finally {
			DatabaseUtil.safeCloseAll(conn, pStatExam, rsExam);
		}
		return resultList;
	}

	@Override
	public ModalityDateScheduleInfo[] getDayModalityScheduleItems(
			String[] modalityIds, String date) throws ServException {
		try {
			ModalityDateScheduleInfo[] modalityDateScheduleInfo = new ModalityDateScheduleInfo[modalityIds.length];
			for (int i = 0; i < modalityIds.length; i++) {
				ModalityDateScheduleInfo modality = new ModalityDateScheduleInfo();
				modality.modalityId = modalityIds[i];
				modality.sameOrderScheduleInfos = ScheduleStatFactory
						.getScheduleStatInstance().getDayScheduleInfos(
								modalityIds[i], date);
				modalityDateScheduleInfo[i] = modality;
			}

			return modalityDateScheduleInfo;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		}
	}

	@Override
	public boolean isSameScan(String modalityID, String scheduleDate,
			String startTime, String examID, String orderID)
			throws ServException {
		// True when another exam of the same order is already booked in the config period
		// containing startTime on that date. An empty orderID gives false, no matching config
		// gives true, and errors give false.
		if (StringTools.isEmpty(orderID))
			return false;

		Connection conn = null;
		PreparedStatement pStatScheduleExam = null;
		ResultSet rsScheduleExam = null;
		ModalityScheduleConfigInfo modalityScheduleConfigInfo = null;
		try {
			conn = ConnectionPool.getConnection();
			modalityScheduleConfigInfo = getModalityScheduleConfig(modalityID, startTime, startTime, conn);
			if(modalityScheduleConfigInfo==null) {
				return true;
			}
			String sqlStr = " select ExamID, OrderID from ExamInfo where ModalityID = ? "
					+ "and PreExamScheduleDate=? and substring(PreExamScheduleTime,1,5)>=? "
					+ "and substring(PreExamScheduleTime,1,5)<? and ((ExamSatus ='1' or ExamSatus ='2') "
					+ " or (ExamSatus >='3' and ExamSatus != '4' and PreExamExamDate = PreExamScheduleDate))";
			if (!StringTools.isEmpty(examID))
				sqlStr += " and ExamID !=?";
			sqlStr += " group by OrderID ,PreExamScheduleTime ,ModalityID, PreExamScheduleDate";

			pStatScheduleExam = conn.prepareStatement(sqlStr);
			pStatScheduleExam.setString(1, modalityID);
			pStatScheduleExam.setString(2, scheduleDate);
			pStatScheduleExam.setString(3, modalityScheduleConfigInfo.startTime);
			pStatScheduleExam.setString(4, modalityScheduleConfigInfo.endTime);
			if (!StringTools.isEmpty(examID))
				pStatScheduleExam.setString(5, examID);

			LOGGER.debug(DatabaseUtil.getFormattedSQL(pStatScheduleExam));
			rsScheduleExam = pStatScheduleExam.executeQuery();
			if (StringTools.isEmpty(examID)) {
				while (rsScheduleExam.next()) {
					String tempOrderID = rsScheduleExam.getString("OrderID");
					if (orderID.equals(tempOrderID))
						return true;
				}
			} else {
				while (rsScheduleExam.next()) {
					String tempOrderID = rsScheduleExam.getString("OrderID");
					String tempExamID = rsScheduleExam.getString("ExamID");
					if (orderID.equals(tempOrderID) && !examID.equals(tempExamID))
						return true;
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rsScheduleExam);
			DatabaseUtil.safeCloseStatement(pStatScheduleExam);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return false;
	}

	@Override
	public PatientInfo getPatientByPatientID(String patientID)
			throws ServException {
		try {
			// Looks the patient up by patient ID through PatientInfoTM. Any failure becomes
			// DB_ACCESS_ERROR.
			return this.patientTM.getPatientInfoByEMPID(patientID);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(DB_ACCESS_ERROR);
		}
	}

	@Override
	public String getEMPISequenceNumber() throws ServException {
		
		// Takes the next number from CodeGenerator. When it contains the digit 4, every 4 becomes
		// 5 and the result is written back to seq_table under the name EMPI. The method returns
		// "51" followed by the number. Example: 1404 becomes 1505, is stored, and "511505" is
		// returned. A failed write is only logged, and the replaced number is still returned.
		String aSCIIChar= "4";
		String gECChar = "5";
		String EMPIPrefix = "51";
		String seqNumber = CodeGenerator.getEMPISequenceNumber();
		if(seqNumber.contains(aSCIIChar)){
			seqNumber = seqNumber.replaceAll(aSCIIChar, gECChar);
			Connection conn = null;
			PreparedStatement  st = null;
			try {
				conn = ConnectionPool.getConnection();
				st  = conn.prepareStatement("update seq_table set seq_number = ? where seq_name = ?");
				st.setInt(1, Integer.parseInt(seqNumber));
				st.setString(2, "EMPI");
				LOGGER.debug(DatabaseUtil.getFormattedSQL(st));
				st.executeUpdate();
				
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
			}finally{
				DatabaseUtil.safeCloseAll(conn, st,null);
			}
		}
		
		return EMPIPrefix + seqNumber;
	}

	@Override
	public boolean isAbdominalGroup(String examid) {
		// True when the exam's row has spare3 = 'Y'. A missing exam or an SQL error gives false.
		Connection conn = null;
		PreparedStatement  st = null;
		try {
			conn = ConnectionPool.getConnection();
			st  = conn.prepareStatement("select * from ExamInfo where spare3='Y' and ExamID=? ");
			st.setString(1, examid);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(st));
			return st.executeQuery().next();
			
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}finally{
			DatabaseUtil.safeCloseAll(conn, st,null);
		}
	}
}
