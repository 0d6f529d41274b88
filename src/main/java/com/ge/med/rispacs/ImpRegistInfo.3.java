package com.ge.med.rispacs;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.bus.PatientNotifier;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.grouphospital.ImpGroupHospitalMgmt;
import com.ge.med.dragon.rispacs.grouphospital.backup.PatientTagsStorage;
import com.ge.med.dragon.rispacs.grouphospital.backup.RecoverRecorder;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.search.DBQueryer;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.registerserver.DataInfo;
import com.ge.med.rispacs.registerserver.RegistInfoOperations;
import com.ge.med.util.AccessionIDHelper;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;
import com.ge.med.util.TagHelper;
import com.ge.med.util.XmlParaParser;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(name = "RegistInfoService", endpointInterface = "com.ge.med.rispacs.registerserver.RegistInfoOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpRegistInfo implements RegistInfoOperations {
    private static final Logger LOGGER = Logger.getLogger(ImpRegistInfo.class);
    private static final String SERVER_ERROR = Messages.getString("ServerError");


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

    @Override
    public DataInfo modifyPatientOrderScheduleInfo(String patAndOrderXml,
                                                   String scheduleXml, String level, String oldPatientIntraID,
                                                   String orderID, String examID, String accessionNumber, AuditCommon auditCom) throws ServException {
        XmlParaParser xmlPar1;
        boolean isFirstTime = isFirstNewExam(orderID);
        LOGGER.debug("Is first time :"+isFirstTime);
        if (accessionNumber == null || accessionNumber.trim().length() == 0) {
            accessionNumber = DBQueryer.getAccessionNumByExamID(examID);
            LOGGER.debug("AccessionNumber Query from DB: " + accessionNumber);

        }
        DataInfo dataInfo = new DataInfo();
        XmlParaParser xmlPar2 = null;
        LOGGER.debug("patAndOrderXml=" + patAndOrderXml);

        LOGGER.debug("scheduleXml=" + scheduleXml);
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
            if ("1".equalsIgnoreCase(oldStatus)) {
                scheduleData = getScheduleDT(examID);

                Object dateObj = xmlPar2.getScheuleTemp().get("WAIT,0165");
                if (dateObj != null)
                    scheduleDate = ((String) dateObj).trim();
                Object timeObj = xmlPar2.getScheuleTemp().get("WAIT,0164");
                if (timeObj != null)
                    scheduleTime = ((String) timeObj).trim();

            }

            Map<String, String> examHas = transferData(xmlPar2, xmlPar1);
            examHas.put("WAIT,0004", examID);

            if (!StringTools.isEmpty(accessionNumber)) {
                examHas.put(TagHelper.getTagValue("e:0008,0050"), accessionNumber);
            }

            String objPatientId = xmlPar1.getPatientInfo().get("WAIT,0128");
            if (StringUtils.isEmpty(objPatientId)) {
                xmlPar1.getPatientInfo().put("WAIT,0128", oldPatientIntraID);
            }
            xmlPar1.setExamInfo(examHas);

            // maybe update patient and order
            List<String> vecT = new ArrayList<String>();
            if (xmlPar1.getOrder().get("WAIT,0203") == null) {
                xmlPar1.getOrder().put("WAIT,0203", orderID);
            }
            eventMap = getEventProp(xmlPar1, xmlPar2, examID);
            boolean updateOrderStatus = updateOrder(xmlPar1, con, vecT);
            boolean updatePatientStatus= updatePatientIdentifierWithResult(xmlPar1, oldPatientIntraID, con);

            int num = modifyOrder(examHas, orderID, con);
            LOGGER.debug(" accessionNumber == " + accessionNumber);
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

            if (updateOrderStatus && updatePatientStatus && num >= 0) {

                recorder.recordBackupModifyHistory(patientOldData, patAndOrderXml, dataInfo, con);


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
            }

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
                    if ("".equals(examID) && !"".equals(oldPatientIntraID)) {
                        String[] examIDandStatus = process.getExamIDandStatus(oldPatientIntraID);
                        RISUnSynchroMess.send(examIDandStatus[0]);
                    } else
                        LOGGER.error("examID is empty or/and status is null,cann't dispatch message!");
                }
            }
        } catch (PacsException e) {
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

        auditOperationEventByExamID(eventMap, examID, auditCom, true);
        return dataInfo;
    }

    private void auditOperationEventByExamID(Map<Integer, EventProp[]> eventMap, String examID, AuditCommon auditCom, boolean succeed) {
        if (eventMap == null)
            return;

        for (Map.Entry<Integer, EventProp[]> event : eventMap.entrySet()) {
            AuditUtil.auditOperationEventByExamID(event.getKey(), examID, auditCom, event.getValue(), succeed, null);

        }
    }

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

    private String analysisStatus(String[] status) {
        if (status != null && status.length != 0) {

            return "e.ExamSatus IN (" + StringUtils.join(status, ',') + ")";
        }

        return "";
    }

    @Override
    public String[][] checkRegistPatient(String cond) throws ServException {
        String[] patientTag = new String[]{"p:WAIT,0128",
                "e:WAIT,0004", "p:0010,0010",
                "p:WAIT,0115", "p:WAIT,0113",
                "p:0010,0040", "p:WAIT,0112", "e:WAIT,0098"};
        return searchExam(cond, patientTag);
    }


    private DataInfo insertExamInfo(XmlParaParser xmlPar, boolean isNew,
                                    Connection con, String level) throws SQLException {
        String examId = null;
        DataInfo dataInfo = new DataInfo();
        updateOrderInfo(xmlPar.getPatientInfo(), "patient", "", con);
        String patientIntraID = RegisterHelper.getRecordID(con);
        updateRadioSurgeryIDWithGroupHospital(patientIntraID, con);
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
    }
}
