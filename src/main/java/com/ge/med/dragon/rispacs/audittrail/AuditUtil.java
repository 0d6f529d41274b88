/*
 * Builds audit-log requests for clinical and security events and hands them to the log service
 * from AuditLogManager. The exam, order and patient entry points take an ID string and convert it
 * to an int. They look up exam, modality and patient details with a JDBC join through
 * ConnectionPool, then fill one OperationEventRequest per exam found. Security events skip the
 * lookup and describe an account instead. Each path drops the event when isDefaultAuditCommon
 * reports a placeholder AuditCommon, except type 12 sent through the six-argument exam method.
 * OBtoPropArray turns resource objects into EventProp arrays that callers pass in as detail
 * information.
 */
package com.ge.med.dragon.rispacs.audittrail;

import com.ge.med.AuditCommon;
import com.ge.med.CategoryInfoOB;
import com.ge.med.catcorb.BodyPartOB;
import com.ge.med.catcorb.DeptInfoOB;
import com.ge.med.catcorb.DiagGroupInfoOB;
import com.ge.med.catcorb.ItemInfoOB;
import com.ge.med.catcorb.ModalityInfoOB;
import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.ScpInfoOB;
import com.ge.med.catcorb.ScuInfoOB;
import com.ge.med.catcorb.privilege.UserGroupInfoOB;
import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.omg.CORBA.portable.IDLEntity;

/**
 * Stateless helper: all members are static, and each lookup opens and closes its own pooled
 * connection, so calls share nothing but the logger.
 */
public final class AuditUtil {
    private static final Logger LOGGER = Logger.getLogger(AuditUtil.class);

    /**
     * Private so the class cannot be instantiated; every method is called statically.
     */
    private AuditUtil() {
    }

    /**
     * Converts an ID string for the SQL lookups. Any value Integer.parseInt rejects becomes -1
     * after an error is logged, so callers always get an int. That covers null, "12a" and
     * "3000000000", which is past int range.
     */
    private static int stringToInt(String id) {
        int intID;
        try {
            intID = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            LOGGER.error(id + " is not integer format.");
            intID = -1;
        }
        return intID;
    }

    /**
     * @param eventTypeID
     *            operation event type ID
     * @param examList
     *            list of exams' id
     * @param auditCom
     *            user information
     * @param propArray
     *            detail information
     */
    public static void auditOperationEventByExamIDs(int eventTypeID, List examList, AuditCommon auditCom,
            EventProp[] propArray, boolean result, String desc) {
        // A null list audits nothing. There is no default-user check at this level, because each
        // element goes through auditOperationEventByExamID, which makes it.
        if (examList == null) {
            return;
        }
        for (Object anExamList : examList) {
            // Elements become IDs through toString, so the list may hold Integers or Strings. A
            // non-numeric element turns into -1 in stringToInt and is still processed.
            auditOperationEventByExamID(eventTypeID, anExamList.toString(), auditCom, propArray, result, desc);
        }
    }

    /**
     * @param eventTypeID
     *            operation event type ID
     * @param examID
     *            ID of exam that you want to audit
     * @param auditCom
     *            user information
     * @param propArray
     *            detail information
     */
    public static void auditOperationEventByExamID(int eventTypeID, String examID, AuditCommon auditCom,
            EventProp[] propArray, boolean result, String desc) {
        // event type 12 is audited even for a default audit common
        if (eventTypeID != 12 && isDefaultAuditCommon(auditCom)) {
            return;
        }

        // The lookup never throws to here, because query errors are logged inside it. The request
        // is then sent with an exam and patient that may be partly or wholly unset.
        OperationEventRequest request = getBasicOperEventRequestByExamID(eventTypeID, stringToInt(examID), auditCom,
                propArray, result, desc);
        try {
            // A failure in the log service is logged and not rethrown, so the calling operation
            // continues.
            AuditLogManager.getInstance().getLogService().auditEvent(request);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Same as the six-argument exam variant but also records userLoginName. Here the default-user
     * check has no exemption for event type 12.
     */
    public static void auditOperationEventByExamID(String userLoginName, int eventTypeID, String examID,
            AuditCommon auditCom, EventProp[] propArray, boolean result, String desc) {
        if (isDefaultAuditCommon(auditCom)) {
            return;
        }

        OperationEventRequest request = getBasicOperEventRequestByExamID(eventTypeID, stringToInt(examID), auditCom,
                propArray, result, desc);
        // Set on the finished request, after the fields taken from the lookup and from auditCom.
        request.setUserLoginName(userLoginName);
        try {
            AuditLogManager.getInstance().getLogService().auditEvent(request);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * @param eventTypeID
     *            operation event type ID
     * @param orderIds
     *            ID of order that you want to audit
     * @param auditCom
     *            user information
     * @param propArray
     *            detail information
     */

    public static void auditOperationEventByOrderIDs(int eventTypeID, String[] orderIds, AuditCommon auditCom,
            EventProp[] propArray, boolean result, String desc) {
        // Checked once here and again per order inside auditOperationEventByOrderID. A placeholder
        // user therefore sends nothing for any order.
        if (isDefaultAuditCommon(auditCom)) {
            return;
        }
        // A null array audits nothing. A null element still reaches stringToInt and becomes -1.
        if (orderIds == null) {
            return;
        }
        for (String orderId : orderIds) {
            auditOperationEventByOrderID(eventTypeID, orderId, auditCom, propArray, result, desc);
        }
    }

    /**
     * @param eventTypeID
     *            operation event type ID
     * @param orderID
     *            ID of order that you want to audit
     * @param auditCom
     *            user information
     * @param propArray
     *            detail information
     */
    public static void auditOperationEventByOrderID(int eventTypeID, String orderID, AuditCommon auditCom,
            EventProp[] propArray, boolean result, String desc) {
        if (isDefaultAuditCommon(auditCom)) {
            return;
        }
        // Builds one request per exam row of the order. An order with no exam rows, or a query
        // that fails before the first row, yields an empty array and so no audit record at all.
        OperationEventRequest[] requestArray = getBasicOperEventRequestByOrderID(eventTypeID, stringToInt(orderID),
                auditCom, result, desc);
        for (OperationEventRequest aRequestArray : requestArray) {
            // A null propArray is simply not set on the requests, whereas the exam path sets it
            // unconditionally.
            if (propArray != null) {
                aRequestArray.setPropArray(propArray);
            }
            // auditEvent is not wrapped in try/catch here. A failure propagates to the caller and
            // the remaining requests of this loop are not sent.
            AuditLogManager.getInstance().getLogService().auditEvent(aRequestArray);
        }
    }

    /**
     * @param eventTypeID
     *            operation event type ID
     * @param patID
     *            ID of patient that you want to audit
     * @param auditCom
     *            user information
     * @param propArray
     *            detail information
     */
    public static void auditOperationEventByPatID(int eventTypeID, String patID, AuditCommon auditCom,
            EventProp[] propArray, boolean result, String desc) {
        if (isDefaultAuditCommon(auditCom)) {
            return;
        }
        // Unlike the order path, this always returns at least one request, so a patient without
        // exams is still audited once.
        OperationEventRequest[] requestArray = getBasicOperEventRequestByPatID(eventTypeID, stringToInt(patID),
                auditCom, result, desc);
        for (OperationEventRequest aRequestArray : requestArray) {
            if (propArray != null) {
                aRequestArray.setPropArray(propArray);
            }
            // As in the order path, an exception here reaches the caller and skips the remaining
            // requests.
            AuditLogManager.getInstance().getLogService().auditEvent(aRequestArray);
        }
    }

    /**
     * @param eventTypeID
     *            operation event type ID
     * @param orderID
     *            ID of order that you want to audit
     * @param auditCom
     *            user information
     * @return convenient request of operationEvent
     */
    private static OperationEventRequest[] getBasicOperEventRequestByOrderID(int eventTypeID, int orderID,
            AuditCommon auditCom, boolean result, String desc) {
        // Raw list that the helper fills with AuditExam objects. The single pat object is shared
        // by every request built below.
        ArrayList examList = new ArrayList();
        AuditPatient pat = new AuditPatient();

        // The helper reads every matching row, so examList holds one exam per exam of the order.
        setAuditPatientExamByOrderId(orderID, pat, examList);

        // Copied into a typed array; the cast holds because the helper adds only AuditExam
        // instances.
        AuditExam[] examArray = (AuditExam[]) examList.toArray(new AuditExam[examList.size()]);
        int len = examArray.length;
        OperationEventRequest[] requestArray = new OperationEventRequest[len];

        for (int i = 0; i < len; i++) {
            OperationEventRequest request = new OperationEventRequest();
            request.setAuditCommon(auditCom);
            request.setAuditExam(examArray[i]);
            request.setAuditPatient(pat);
            // Each request takes its own clock reading, so requests from one call can differ by a
            // few milliseconds.
            request.setAuditTimeStamp(new Timestamp(System.currentTimeMillis()));
            // Result is encoded as 1 when the operation succeeded and 2 when it failed. The same
            // mapping is used in every request builder here.
            request.setResult(result ? 1 : 2);
            request.setEventType(eventTypeID);
            request.setDesc(desc);
            requestArray[i] = request;
        }
        return requestArray;
    }

    /**
     * @param eventTypeID
     *            operation event type ID
     * @param patID
     *            ID of patiemt that you want to audit
     * @param auditCom
     *            user information
     * @return convenient request of operationEvent
     */
    private static OperationEventRequest[] getBasicOperEventRequestByPatID(int eventTypeID, int patID,
            AuditCommon auditCom, boolean result, String desc) {
        // Raw list of AuditExam objects. pat is filled by the join and, if needed, by the
        // patient-only query, then shared by all requests.
        ArrayList examList = new ArrayList();
        AuditPatient pat = new AuditPatient();

        // Every joined row is read, so each exam of the patient is audited.
        setAuditPatientExamByPatId(patID, pat, examList);
        // True when the join filled none of the patient fields. That happens when no row came
        // back, for example a patient with no orders dropped by the INNER JOINs, or when the query
        // failed before the first row. A second query on PatientInfo alone then supplies name and
        // IDs.
        if (pat.getPatId() == 0 && pat.getPatientID() == null && pat.getPatName() == null) {
            setAuditPatientByPatId(patID, pat);
        }
        AuditExam[] examArray = (AuditExam[]) examList.toArray(new AuditExam[examList.size()]);
        int len = examArray.length;
        OperationEventRequest[] requestArray;

        // With len 0 the else branch runs and audits the patient once with a blank AuditExam.
        if (len != 0) {
            requestArray = new OperationEventRequest[len];
            for (int i = 0; i < len; i++) {
                OperationEventRequest request = new OperationEventRequest();
                request.setAuditCommon(auditCom);
                request.setAuditExam(examArray[i]);
                request.setAuditPatient(pat);
                request.setAuditTimeStamp(new Timestamp(System.currentTimeMillis()));
                request.setResult(result ? 1 : 2);
                request.setEventType(eventTypeID);
                request.setDesc(desc);
                requestArray[i] = request;
            }
        } else {
            requestArray = new OperationEventRequest[1];
            OperationEventRequest request = new OperationEventRequest();
            request.setAuditCommon(auditCom);
            // A fresh AuditExam with no fields set stands for "no exam" in this single request.
            request.setAuditExam(new AuditExam());
            request.setAuditPatient(pat);
            request.setAuditTimeStamp(new Timestamp(System.currentTimeMillis()));
            request.setResult(result ? 1 : 2);
            request.setEventType(eventTypeID);
            request.setDesc(desc);
            requestArray[0] = request;
        }
        return requestArray;
    }

    /**
     * @param patID
     *            input patient ID
     * @param pat
     *            put into query information of patient
     */
    private static void setAuditPatientByPatId(int patID, AuditPatient pat) {
        // Selects name, internal ID and PatientID in that order, and the reads below depend on
        // these positions.
        String sqlQuery = " SELECT PatientInfo.PatientNameChinese,PatientInfo.PatientIntraID, PatientInfo.PatientID     FROM PatientInfo   WHERE PatientInfo.PatientIntraID = ?";
        LOGGER.debug(sqlQuery);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setInt(1, patID);
            rs = stmt.executeQuery();
            // Only the first match is used. With no match, pat keeps the values it already held.
            if (rs.next()) {
                pat.setPatName(rs.getString(1));
                pat.setPatId(rs.getInt(2));
                pat.setPatientID(rs.getString(3));
            }
        } catch (Exception e) {
            // Errors are only logged. The caller then builds its request from whatever pat holds.
            LOGGER.error(e.getMessage(), e);

        } finally {
            // Closed in reverse order of opening and inside finally, so a failed query still
            // releases its result set, statement and connection.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @param eventTypeID
     *            operation event type ID
     * @param auditCom
     *            user information
     */
    public static void auditSecurityEvent(int eventTypeID, AuditCommon auditCom, int obID, String obName,
            EventProp[] propArray, boolean result, String desc) {
        // A placeholder user skips security auditing too, with no exemption for any event type.
        if (isDefaultAuditCommon(auditCom)) {
            return;
        }
        // No database lookup is done here; obID and obName go straight into the account fields.
        SecurityEventRequest request = getSecurityEventRequest(eventTypeID, auditCom, obID, obName, propArray, result,
                desc);
        // Not wrapped in try/catch, so an exception from the log service reaches the caller.
        AuditLogManager.getInstance().getLogService().auditEvent(request);
    }

    /**
     * @param eventTypeID
     *            operation event type ID
     * @param examID
     *            ID of exam that you want to audit
     * @param auditCom
     *            user information
     * @param propArray
     *            detail informaion
     * @return convenient request of operationEvent
     */
    private static OperationEventRequest getBasicOperEventRequestByExamID(int eventTypeID, int examID,
            AuditCommon auditCom, EventProp[] propArray, boolean result, String desc) {
        AuditExam exam = new AuditExam();
        AuditPatient pat = new AuditPatient();
        // exam and pat start empty and stay that way when no row matches or the query fails.
        setAuditPatientExamByExamId(examID, pat, exam);
        OperationEventRequest request = new OperationEventRequest();
        request.setAuditCommon(auditCom);
        request.setAuditExam(exam);
        request.setAuditPatient(pat);
        request.setAuditTimeStamp(new Timestamp(System.currentTimeMillis()));
        request.setResult(result ? 1 : 2);
        request.setDesc(desc);
        request.setEventType(eventTypeID);
        // Set even when null, unlike the order and patient paths, which skip a null array.
        request.setPropArray(propArray);
        return request;
    }

    /**
     * Security requests carry no exam or patient data. The affected account is described only by
     * obID and obName.
     */
    private static SecurityEventRequest getSecurityEventRequest(int eventTypeID, AuditCommon auditCom, int obID,
            String obName, EventProp[] propArray, boolean result, String desc) {
        SecurityEventRequest request = new SecurityEventRequest();
        request.setAuditCommon(auditCom);
        request.setAuditTimeStamp(new Timestamp(System.currentTimeMillis()));
        request.setResult(result ? 1 : 2);
        request.setEventType(eventTypeID);
        request.setAccountId(obID);
        request.setAccountName(obName);
        request.setDesc(desc);
        request.setPropArray(propArray);
        return request;
    }

    /**
     * @param orderId
     *            input order ID
     * @param pat
     *            put into query information of patient
     * @param examList
     *            put into query information of patient
     */
    private static void setAuditPatientExamByOrderId(int orderId, AuditPatient pat, ArrayList examList) {
        // Positions read below are: 1 status, 2 exam ID, 3 report ID, 4 modality ID, 5 modality
        // name, 6 modality type name, 7 PatientIntraID and 8 PatientNameChinese. The INNER JOINs
        // drop exams whose order or patient row is missing. The LEFT JOINs keep exams without a
        // report or modality; for those, getInt reads the missing numeric columns as 0 and
        // getString reads text as null.
        String sqlQuery = "SELECT ExamInfo.ExamSatus,ExamInfo.ExamID,ExamInfo.ReportID,ModalityInfo.ModalityID,ModalityInfo.ModalityName, ModalityTypeInfo.ModalityTypeName,PatientInfo.PatientIntraID,PatientInfo.PatientNameChinese, PatientInfo.PatientID  FROM (((((ExamInfo INNER JOIN OrderInfo ON ExamInfo.OrderID=OrderInfo.OrderID)INNER JOIN PatientInfo ON OrderInfo.PatientIntraID=PatientInfo.PatientIntraID)LEFT JOIN Report ON Report.ReportID=ExamInfo.ReportID)LEFT JOIN ModalityInfo ON ExamInfo.ModalityID=ModalityInfo.ModalityID)LEFT JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID )WHERE OrderInfo.OrderID = ?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setInt(1, orderId);
            rs = stmt.executeQuery();
            // Every exam row is read; PatientID is fetched by label while the other
            // columns are read by position, so reordering the select list changes the positional
            // reads only.
            while (rs.next()) {
                AuditExam auditExam = new AuditExam();
                auditExam.setExamStatus(rs.getString(1));
                auditExam.setExamId(rs.getInt(2));
                auditExam.setReportId(rs.getInt(3));
                auditExam.setModalityId(rs.getInt(4));
                auditExam.setModalityName(rs.getString(5));
                auditExam.setModalityType(rs.getString(6));
                // Patient fields are rewritten on every row, so pat ends with the last row's
                // values.
                pat.setPatId(rs.getInt(7));
                pat.setPatientID(rs.getString("PatientID"));
                pat.setPatName(rs.getString(8));
                // OrderID is not in the select list, so the method parameter supplies it.
                auditExam.setOrderId(orderId);
                examList.add(auditExam);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, keeping only the exams read before the error, which
            // the caller treats as the exams of the order.
            LOGGER.error(e.toString(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @param patID
     *            input patient ID
     * @param pat
     *            put into query information of patient
     * @param examList
     *            put into query information of patient
     */
    private static void setAuditPatientExamByPatId(int patID, AuditPatient pat, ArrayList examList) {
        // Positions read below are: 1 status, 2 exam ID, 3 report ID, 4 modality ID, 5 modality
        // name, 6 modality type name, 7 OrderID and 8 PatientNameChinese. Column 9,
        // PatientIntraID, is never read, and PatientID is fetched by label.
        String sqlQuery = "SELECT ExamInfo.ExamSatus,ExamInfo.ExamID,ExamInfo.ReportID,ModalityInfo.ModalityID,ModalityInfo.ModalityName, ModalityTypeInfo.ModalityTypeName,ExamInfo.OrderID,PatientInfo.PatientNameChinese,PatientInfo.PatientIntraID, PatientInfo.PatientID FROM (((((ExamInfo INNER JOIN OrderInfo ON ExamInfo.OrderID=OrderInfo.OrderID)INNER JOIN PatientInfo ON OrderInfo.PatientIntraID=PatientInfo.PatientIntraID)LEFT JOIN Report ON Report.ReportID=ExamInfo.ReportID)LEFT JOIN ModalityInfo ON ExamInfo.ModalityID=ModalityInfo.ModalityID)LEFT JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID )WHERE PatientInfo.PatientIntraID = ?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setInt(1, patID);
            rs = stmt.executeQuery();
            // Every exam row that the patient matches is read.
            while (rs.next()) {
                AuditExam auditExam = new AuditExam();
                auditExam.setExamStatus(rs.getString(1));
                auditExam.setExamId(rs.getInt(2));
                auditExam.setReportId(rs.getInt(3));
                auditExam.setModalityId(rs.getInt(4));
                auditExam.setModalityName(rs.getString(5));
                auditExam.setModalityType(rs.getString(6));
                auditExam.setOrderId(rs.getInt(7));
                // The internal patient ID comes from the parameter rather than the result set.
                // Name and PatientID are rewritten on each row, so the last row wins.
                pat.setPatId(patID);
                pat.setPatName(rs.getString(8));
                pat.setPatientID(rs.getString("PatientID"));
                examList.add(auditExam);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed. Exams read before the error stay in the list and
            // are the only ones audited. If none were read, the caller falls back to the
            // patient-only query.
            LOGGER.error(e.toString(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @param examId
     *            input exam ID
     * @param pat
     *            put into query information of patient
     * @param exam
     *            put into query information of patient
     */
    private static void setAuditPatientExamByExamId(int examId, AuditPatient pat, AuditExam exam) {
        // Same join as the order lookup, except position 2 here is OrderID and the filter is on
        // ExamID.
        String sqlQuery = "SELECT ExamInfo.ExamSatus,ExamInfo.OrderID,ExamInfo.ReportID,ModalityInfo.ModalityID,ModalityInfo.ModalityName, ModalityTypeInfo.ModalityTypeName,PatientInfo.PatientIntraID,PatientInfo.PatientNameChinese, PatientInfo.PatientID  FROM (((((ExamInfo INNER JOIN OrderInfo ON ExamInfo.OrderID=OrderInfo.OrderID)INNER JOIN PatientInfo ON OrderInfo.PatientIntraID=PatientInfo.PatientIntraID)LEFT JOIN Report ON Report.ReportID=ExamInfo.ReportID)LEFT JOIN ModalityInfo ON ExamInfo.ModalityID=ModalityInfo.ModalityID)LEFT JOIN ModalityTypeInfo ON ModalityInfo.ModalityTypeID = ModalityTypeInfo.ModalityTypeID )WHERE ExamInfo.ExamID = ?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sqlQuery);
            stmt.setInt(1, examId);
            rs = stmt.executeQuery();
            // Only the first row is read. examId is set only on a match, so an unknown ID leaves
            // the exam entirely unset.
            if (rs.next()) {
                exam.setExamStatus(rs.getString(1));
                exam.setOrderId(rs.getInt(2));
                exam.setReportId(rs.getInt(3));
                exam.setModalityId(rs.getInt(4));
                exam.setModalityName(rs.getString(5));
                exam.setModalityType(rs.getString(6));
                pat.setPatId(rs.getInt(7));
                pat.setPatName(rs.getString(8));
                pat.setPatientID(rs.getString("PatientID"));
                exam.setExamId(examId);
            }

        } catch (Exception e) {
            // Errors are logged only. The request is still built and sent with whatever exam and
            // pat hold.
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @param idlentity
     *            idlentity of resource object
     * @return detail informaion
     */
    public static EventProp[] OBtoPropArray(IDLEntity idlentity) {
        // Picks a converter by runtime type; each branch casts and builds a fixed-length array. It
        // returns null for null input, since instanceof is false for null, and for any type not
        // listed.
        EventProp[] propArray = null;
        if (idlentity instanceof UserInfoOB) {
            propArray = userInfoOB2EventProp((UserInfoOB) idlentity);
        } else if (idlentity instanceof DeptInfoOB) {
            propArray = deptOBToPropArray((DeptInfoOB) idlentity);
        } else if (idlentity instanceof ProcedureStepInfoOB) {
            propArray = proStepOBToPropArray((ProcedureStepInfoOB) idlentity);
        } else if (idlentity instanceof BodyPartOB) {
            propArray = bodyPartOBToPropArray((BodyPartOB) idlentity);
        } else if (idlentity instanceof CategoryInfoOB) {
            propArray = categoryOBToPropArray((CategoryInfoOB) idlentity);
        } else if (idlentity instanceof ModalityInfoOB) {
            propArray = modalityOBToPropArray((ModalityInfoOB) idlentity);
        } else if (idlentity instanceof ScpInfoOB) {
            propArray = scpOBToPropArray((ScpInfoOB) idlentity);
        } else if (idlentity instanceof ScuInfoOB) {
            propArray = scuOBToPropArray((ScuInfoOB) idlentity);
        } else if (idlentity instanceof ProcedureInfoOB) {
            propArray = procedureOBToPropArray((ProcedureInfoOB) idlentity);
        } else if (idlentity instanceof ItemInfoOB) {
            propArray = itemOBToPropArray((ItemInfoOB) idlentity);
        } else if (idlentity instanceof DiagGroupInfoOB) {
            propArray = diagGroupOBToPropArray((DiagGroupInfoOB) idlentity);
        } else if (idlentity instanceof UserGroupInfoOB) {
            propArray = userGroupInfoOB2EventProp((UserGroupInfoOB) idlentity);
        } else if (idlentity instanceof com.ge.med.catcorb.category.CategoryInfoOB) {
            propArray = DicCategoryToPropArray((com.ge.med.catcorb.category.CategoryInfoOB) idlentity);
        }
        return propArray;
    }

    /**
     * Adds ", " after every element, including the last. So {"a","b"} gives "a, b, ", an empty
     * array gives "", and a null element is appended as the text null.
     */
    private static String stringArrayToString(String[] stringArray) {
        StringBuilder ret = new StringBuilder();
        for (String aStringArray : stringArray) {
            ret.append(aStringArray).append(", ");
        }
        return ret.toString();
    }

    /**
     * Five properties: group ID, name and description, then category IDs and feature IDs, each
     * flattened into one comma-joined string.
     */
    private static EventProp[] userGroupInfoOB2EventProp(UserGroupInfoOB ob) {
        EventProp[] propArray = new EventProp[5];

        propArray[0] = new EventProp(EventPropertyConstants.USERGROUPID, ob.groupID, null);
        propArray[1] = new EventProp(EventPropertyConstants.USERGROUPNAME, ob.groupName, null);
        propArray[2] = new EventProp(EventPropertyConstants.USERGROUPDESC, ob.description, null);
        // Concatenates every category's w1dataCategoryID array. For example, categories {"1"} and
        // {"2","3"} give "1, 2, 3, ".
        StringBuilder cateName = new StringBuilder();
        for (int i = 0; i < ob.categoryInfo.length; i++) {
            cateName.append(stringArrayToString(ob.categoryInfo[i].w1dataCategoryID));
        }
        // This key is a literal text rather than an EventPropertyConstants entry.
        propArray[3] = new EventProp("Category Name", cateName.toString(), null);

        StringBuilder featureName = new StringBuilder();
        for (int i = 0; i < ob.featureInfo.length; i++) {
            featureName.append(ob.featureInfo[i].featureID).append(", ");
        }
        propArray[4] = new EventProp(EventPropertyConstants.FUNCTIONPRIVILEGE, featureName.toString(), null);
        return propArray;
    }

    /**
     * Eight properties in a fixed order. The last three flatten department IDs, diagnostic group
     * IDs and w1_1groupID into comma-joined strings with a trailing separator.
     */
    private static EventProp[] userInfoOB2EventProp(UserInfoOB ob) {
        EventProp[] propArray = new EventProp[8];
        propArray[0] = new EventProp(EventPropertyConstants.USERID, ob.userID, null);

        propArray[1] = new EventProp(EventPropertyConstants.USERLOGINNAME, ob.userLogName, null);

        propArray[2] = new EventProp(EventPropertyConstants.USERNAME, ob.userName, null);

        propArray[3] = new EventProp(EventPropertyConstants.ABRRIVATION, ob.pyAbbr, null);

        propArray[4] = new EventProp(EventPropertyConstants.STATUS, ob.status, null);

        // Lists each department's deptId, and the result is stored under the DEPARTMENTNAME key.
        StringBuilder dept = new StringBuilder();
        for (int i = 0; i < ob.arrDeptInfo.length; i++) {
            dept.append(ob.arrDeptInfo[i].deptId).append(", ");
        }
        propArray[5] = new EventProp(EventPropertyConstants.DEPARTMENTNAME, dept.toString(), null);

        StringBuilder diag = new StringBuilder();
        for (int i = 0; i < ob.arrDiagGroup.length; i++) {
            diag.append(ob.arrDiagGroup[i].diagGroupId).append(", ");
        }
        propArray[6] = new EventProp(EventPropertyConstants.DIAGNOSTICGROUP, diag.toString(), null);

        propArray[7] = new EventProp(EventPropertyConstants.USERGROUPNAME, stringArrayToString(ob.w1_1groupID), null);
        return propArray;

    }

    /**
     * Five properties copied field by field, with hisId stored under the PREPOSTFIX key.
     */
    private static EventProp[] itemOBToPropArray(ItemInfoOB ob) {

        EventProp[] propArray = new EventProp[5];

        propArray[0] = new EventProp(EventPropertyConstants.ID, ob.itemId, null);

        propArray[1] = new EventProp(EventPropertyConstants.PREPOSTFIX, ob.hisId, null);

        propArray[2] = new EventProp(EventPropertyConstants.NAME, ob.item, null);

        propArray[3] = new EventProp(EventPropertyConstants.SHORTCUT, ob.pyabbr, null);

        propArray[4] = new EventProp(EventPropertyConstants.TYPE, ob.type, null);

        return propArray;
    }

    /**
     * Four properties for the dictionary category type: name, description, status and tag.
     */
    private static EventProp[] DicCategoryToPropArray(com.ge.med.catcorb.category.CategoryInfoOB ob) {
        EventProp[] propArray = new EventProp[4];
        propArray[0] = new EventProp(EventPropertyConstants.DICCATEGORY_NAME, ob.name, null);
        propArray[1] = new EventProp(EventPropertyConstants.DICCATEGORY_DESCRITPTION, ob.description, null);
        propArray[2] = new EventProp(EventPropertyConstants.DICCATEGORY_STATUS, ob.status, null);
        propArray[3] = new EventProp(EventPropertyConstants.DICCATEGORY_TAG, ob.tag, null);
        return propArray;
    }

    private static EventProp[] procedureOBToPropArray(ProcedureInfoOB ob) {
        EventProp[] propArray;
        // A procedureId that is empty or only whitespace is left out. "  " gives four properties,
        // while "P01" gives five with the ID first. The remaining four keep the same relative
        // order in both branches.
        if (ob.procedureId.trim().length() == 0) {

            propArray = new EventProp[4];

            propArray[0] = new EventProp(EventPropertyConstants.PROCEDURENAME, ob.procedureName, null);

            propArray[1] = new EventProp(EventPropertyConstants.DESC, ob.description, null);

            propArray[2] = new EventProp(EventPropertyConstants.PRIORITY, ob.priority, null);

            propArray[3] = new EventProp(EventPropertyConstants.MODALITYID, ob.w_modalityId, null);
        } else {
            propArray = new EventProp[5];
            propArray[0] = new EventProp(EventPropertyConstants.PROCEDUREID, ob.procedureId, null);

            propArray[1] = new EventProp(EventPropertyConstants.PROCEDURENAME, ob.procedureName, null);

            propArray[2] = new EventProp(EventPropertyConstants.DESC, ob.description, null);

            propArray[3] = new EventProp(EventPropertyConstants.PRIORITY, ob.priority, null);

            propArray[4] = new EventProp(EventPropertyConstants.MODALITYID, ob.w_modalityId, null);
        }
        return propArray;
    }

    /**
     * Three properties, with the modality and SCP references stored under the name and AE-title
     * keys.
     */
    private static EventProp[] scuOBToPropArray(ScuInfoOB ob) {
        EventProp[] propArray = new EventProp[3];
        propArray[0] = new EventProp(EventPropertyConstants.SCUAETITLE, ob.stationAETitle, null);

        propArray[1] = new EventProp(EventPropertyConstants.MODALITYNAME, ob.w_11modalityId, null);

        propArray[2] = new EventProp(EventPropertyConstants.SCPAETITLE, ob.w_21scpId, null);

        return propArray;
    }

    /**
     * Five properties describing the SCP: ID, AE title, IP, path and port.
     */
    private static EventProp[] scpOBToPropArray(ScpInfoOB ob) {
        EventProp[] propArray = new EventProp[5];

        propArray[0] = new EventProp(EventPropertyConstants.ID, ob.scpId, null);

        propArray[1] = new EventProp(EventPropertyConstants.SCPAETITLE, ob.aetitle, null);

        propArray[2] = new EventProp(EventPropertyConstants.IP, ob.ipAddress, null);

        propArray[3] = new EventProp(EventPropertyConstants.PATH, ob.path, null);

        propArray[4] = new EventProp(EventPropertyConstants.PORT, ob.port, null);

        return propArray;
    }

    /**
     * Twelve properties in fixed index order, copied one field each from the modality object.
     */
    private static EventProp[] modalityOBToPropArray(ModalityInfoOB ob) {
        EventProp[] propArray = new EventProp[12];

        propArray[0] = new EventProp(EventPropertyConstants.MODALITYID, ob.modalityId, null);

        propArray[1] = new EventProp(EventPropertyConstants.DAYS, ob.days, null);

        propArray[2] = new EventProp(EventPropertyConstants.ENDTIME, ob.endTime, null);

        propArray[3] = new EventProp(EventPropertyConstants.INTERVAL, ob.interval, null);

        propArray[4] = new EventProp(EventPropertyConstants.MODALITYABBR, ob.modalityAbbr, null);

        propArray[5] = new EventProp(EventPropertyConstants.MODALITYTYPE, ob.w_11modalityTypeId, null);

        propArray[6] = new EventProp(EventPropertyConstants.MODALITYDEPT, ob.w_21depid, null);

        propArray[7] = new EventProp(EventPropertyConstants.MODALITYLOCATION, ob.modalityLocation, null);

        propArray[8] = new EventProp(EventPropertyConstants.MODALITYNAME, ob.modalityName, null);

        propArray[9] = new EventProp(EventPropertyConstants.MATCHRULE, ob.OrderMatch, null);

        propArray[10] = new EventProp(EventPropertyConstants.STARTTIME, ob.startTime, null);

        propArray[11] = new EventProp(EventPropertyConstants.STATIONNAME, ob.stationName, null);

        return propArray;
    }

    /**
     * Six properties; two of them are keyed by literal strings instead of EventPropertyConstants.
     */
    private static EventProp[] categoryOBToPropArray(CategoryInfoOB ob) {
        EventProp[] propArray = new EventProp[6];
        propArray[0] = new EventProp(EventPropertyConstants.NAME, ob.categoryName, null);

        propArray[1] = new EventProp("DB field Name", ob.dbFieldName, null);

        propArray[2] = new EventProp(EventPropertyConstants.DESC, ob.descriptionXml, null);

        propArray[3] = new EventProp(EventPropertyConstants.ID, ob.idXml, null);

        propArray[4] = new EventProp("query DB", ob.querydbXml, null);

        propArray[5] = new EventProp(EventPropertyConstants.STATUS, ob.statusXml, null);

        return propArray;
    }

    /**
     * Three properties: ID, name and description.
     */
    private static EventProp[] bodyPartOBToPropArray(BodyPartOB ob) {

        EventProp[] propArray = new EventProp[3];
        propArray[0] = new EventProp(EventPropertyConstants.ID, ob.id, null);

        propArray[1] = new EventProp(EventPropertyConstants.NAME, ob.name, null);

        propArray[2] = new EventProp(EventPropertyConstants.DESC, ob.description, null);

        return propArray;
    }

    /**
     * Two properties: the department's ID and name.
     */
    private static EventProp[] deptOBToPropArray(DeptInfoOB deptInfoOB) {
        EventProp[] propArray = new EventProp[2];
        propArray[0] = new EventProp(EventPropertyConstants.ID, deptInfoOB.deptId, null);
        propArray[1] = new EventProp(EventPropertyConstants.NAME, deptInfoOB.deptName, null);
        return propArray;

    }

    /**
     * Two properties: the diagnostic group's ID and name.
     */
    private static EventProp[] diagGroupOBToPropArray(DiagGroupInfoOB diagGroupOB) {
        EventProp[] propArray = new EventProp[2];
        propArray[0] = new EventProp(EventPropertyConstants.ID, diagGroupOB.diagGroupId, null);
        propArray[1] = new EventProp(EventPropertyConstants.NAME, diagGroupOB.diagGroupName, null);
        return propArray;
    }

    /**
     * Eighteen properties in fixed index order. Index 0 holds w_21procedureId under PROCEDURENAME,
     * and index 4 uses the literal key "loc".
     */
    private static EventProp[] proStepOBToPropArray(ProcedureStepInfoOB proStepOB) {

        EventProp[] propArray = new EventProp[18];

        propArray[0] = new EventProp(EventPropertyConstants.PROCEDURENAME, proStepOB.w_21procedureId, null);

        propArray[1] = new EventProp(EventPropertyConstants.ID, proStepOB.procedureStepId, null);

        propArray[2] = new EventProp(EventPropertyConstants.PROCSTEPNAME, proStepOB.procedureStepName, null);

        propArray[3] = new EventProp(EventPropertyConstants.PROCSTEPDESC, proStepOB.procedureStepDescription, null);

        propArray[4] = new EventProp("loc", proStepOB.procedureStepLocation, null);

        propArray[5] = new EventProp(EventPropertyConstants.STATUS, proStepOB.status, null);

        propArray[6] = new EventProp(EventPropertyConstants.MEMO, proStepOB.procedureStepComment, null);

        propArray[7] = new EventProp(EventPropertyConstants.PREEXAM, proStepOB.procedureStepPreMedication, null);

        propArray[8] = new EventProp(EventPropertyConstants.EXPOSURETIMES, proStepOB.exposeCount, null);

        propArray[9] = new EventProp(EventPropertyConstants.FILMAMOUNT, proStepOB.filmCount, null);

        propArray[10] = new EventProp(EventPropertyConstants.INJECTTIMES, proStepOB.injectCount, null);

        propArray[11] = new EventProp(EventPropertyConstants.ENHANCEMENT, proStepOB.isEnhanced, null);

        propArray[12] = new EventProp(EventPropertyConstants.PROCEDURECODE, proStepOB.procedureStepContrastAgent,
                null);

        propArray[13] = new EventProp(EventPropertyConstants.RESERVEDACCOUNT1, proStepOB.spareCount1, null);

        propArray[14] = new EventProp(EventPropertyConstants.RESERVEDACCOUNT2, proStepOB.spareCount2, null);

        propArray[15] = new EventProp(EventPropertyConstants.DIAGNOSTICGROUP, proStepOB.w_31diagGroupId, null);

        propArray[16] = new EventProp(EventPropertyConstants.WORKLOAD, proStepOB.workload, null);

        // Flattens bodyPartIDArray with a trailing separator; IDs 4 and 9 give "4, 9, ".
        StringBuilder bodypart = new StringBuilder();
        for (int i = 0; i < proStepOB.bodyPartIDArray.length; i++) {
            bodypart.append(proStepOB.bodyPartIDArray[i]).append(", ");
        }

        propArray[17] = new EventProp(EventPropertyConstants.BODYPART, bodypart.toString(), null);

        return propArray;
    }

    /**
     * Treats auditCom as a placeholder when any one of three tests holds. The tests are userID 0,
     * hostname exactly "unknown" (case-sensitive), and an IP that StringUtils.isBlank finds null,
     * empty or whitespace. For example, userID 5, hostname "ws1" and IP " " counts as default.
     * Callers skip auditing entirely on true.
     */
    public static boolean isDefaultAuditCommon(AuditCommon auditCom) {
        int userId = auditCom.userID;
        if (userId == 0 || auditCom.hostname.equals("unknown") || StringUtils.isBlank(auditCom.IP)) {
            LOGGER.debug(auditCom.userID + "," + auditCom.username + "," + auditCom.hostname + " is a default audit common");
            return true;
        }
        return false;

    }
}
