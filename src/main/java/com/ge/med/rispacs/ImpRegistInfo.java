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

        patientTM = PatientInfoTM.instance();
    }

    /**
     * Construct a Object for class ImpRegistInfo.
     * 
     * @param tag 
     *            - a given String to be merged into another String
     */
    public ImpRegistInfo(String tag) {

        tagAll = tag;
        patientTM = PatientInfoTM.instance();
    }

    public boolean updateOrder(String xmlPara) {

        LOGGER.debug("update order===" + xmlPara);

        XmlParaParser xmlPar;
        try {
            xmlPar = new XmlParaParser(xmlPara);
        } catch (Exception e) {
            return false;
        }

        Connection con = ConnectionPool.getConnection();
        boolean isSecBool = false;
        try {
            con.setAutoCommit(false);

            List<String> vecT = new ArrayList<String>();
            isSecBool = updateOrder(xmlPar, con, vecT);
            con.commit();

            String examID = vecT.get(0);
            RISUnSynchroMess.send(examID, "modifyOrder", true);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            DatabaseUtil.safeRollback(con);
        } finally {
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
        return isSecBool;
    }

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

    private boolean updateOrder(XmlParaParser xmlPar, Connection con,
            List<String> vecT) throws Exception {

        String upExam = updateSQL(xmlPar.getExamInfo(), EXAM);
        String examId = xmlPar.getExamInfo().get("WAIT,0004");

        maintainExamAttachedInfo(xmlPar, examId, con);
        if (null != vecT) {
            vecT.add(xmlPar.getExamInfo().get(TAG));
        }
        xmlPar.getExamInfo().remove(TAG);
        String upPatient = updateSQL(xmlPar.getPatientInfo(), PATIENT);

        String upOrder = getUpdateSQLforOrder(xmlPar.getOrder(), 
            xmlPar.getOrder().get("WAIT,0203"));
        LOGGER.debug("upPatient==" + upPatient + ",upExam==" + upExam);

        boolean suc = false;
        try {
            int updatePatientRows = modifyInfo(upPatient, con);
            int updateExamRows = modifyInfo(upExam, con);
            int updateOrderRows = modifyInfo(upOrder, con);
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
        }
        return suc;
    }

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
            sql.deleteCharAt(sql.length() - 1);
            tag = info.get("WAIT,0004");
            if (null == tag) {
                return null;
            }
            sql.append(" where ExamID='").append(L10NBean.escapeForSql(tag))
                    .append("'");
            info.put(TAG, tag);
        } else if (PATIENT.equals(tag)) {
            sql.append("update PatientInfo set ");
            for (Map.Entry<String, String> entry : info.entrySet()) {
                tag = entry.getKey();
                sql.append(FieldTagInfo.getPatientInfo().get(tag))
                        .append("='")
                        .append(L10NBean.escapeForSql(info.get(tag) + ""))
                        .append("',");
            }
            sql.deleteCharAt(sql.length() - 1);
            tag = info.get("WAIT,0128");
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
            if (!"".equals(sqlCondition)) {
                sqlCondition = sqlCondition.substring(0, sqlCondition
                    .lastIndexOf("and"));
            }
            // add status condition
            String statusCon = analysisStatus(status);

            String cond = "p.PatientIntraID=o.PatientIntraID and o.OrderID=e.OrderID ";

            if (!"".equals(sqlCondition)) {
                cond += " and " + sqlCondition;
            }
            if (!"".equals(statusCon)) {
                cond += " and " + statusCon;
            }
            String fildStr = analysisArray(tags);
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

        String registerXml = getRegisterNameAndIDXml(auditCom);
        String postfixXml = "</fields>";
        patAndOrderXml = patAndOrderXml.substring(0, 
            patAndOrderXml.length() - postfixXml.length()) + registerXml
                + postfixXml;
        LOGGER.debug("patAndOrderXml=" + patAndOrderXml);

        // Get the EventProperty before modifies the patient info
        EventProp[] upPatEventPropArray = null;
        if (StringUtils.isNotBlank(oldPatientIntraID)) {
            upPatEventPropArray = getEventProp(patAndOrderXml, 
                oldPatientIntraID, oldOrderID);
        }

        LOGGER.debug("scheduleXml=" + scheduleXml);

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
            AuditUtil.auditOperationEventByExamID(
                6, dataInfo.examID,
                auditCom, propArray, true, null);
        }

        return dataInfo;

    }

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
            LOGGER.error("Invalid exam status : " + examStatus);
            throw new ServException("Invalid exam status : " + examStatus
                    ,"ERROR_INVALID_EXAM_STATUS");
        }
        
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
        
        String hisPatientID = xmlOrder.getPatientInfo().get(TagHelper.getTagValue(patientIDType));
        String hisOrderID = xmlOrder.getOrder().get(TagHelper.getTagValue("o:WAIT,0266"));
        String hisExamID = xmlOrder.getExamInfo().get(TagHelper.getTagValue("e:WAIT,0267"));
        int risPatientID = RegisterHelper.getPatientIntraIDByHISPatientID(patientIDType, hisPatientID);
        int risOrderID = RegisterHelper.getOrderIDByHISOrderID(risPatientID, hisOrderID);
        Exam exam = RegisterHelper.getExamInfoByHISExamID(risOrderID, hisExamID);
        boolean isHistoryExam = RegisterHelper.isHistoryExam(exam, examStatus);
        int risExamID = isHistoryExam ? exam.getExamID() : 0;
        
        DataInfo dataInfo = scheduleHISOrder(patientAndOrderScheduleXml, xmlOrder,
                                        risPatientID, risOrderID, risExamID,
                                        examStatus, auditCom);
        
        if (examStatus == 2) {
            //change the exam state into arrived.
            ExamProcessOperations examProcess = (ExamProcessOperations)ServiceFactory.getService("ExamProcess");
            examProcess.arrival(dataInfo.examID, auditCom);
        }
        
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
}
