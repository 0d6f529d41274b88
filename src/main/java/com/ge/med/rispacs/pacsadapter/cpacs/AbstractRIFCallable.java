/*
 * Provides the shared logic that RIS-to-PACS callables use to send order, patient and exam-status
 * requests and to look up patients and exams in two PACS database views. Each lookup builds a
 * small XML condition with constuctCond and passes it to queryExamFolderViewWithAuthority or
 * queryPatientViewWithAuthority. These turn the condition into a SELECT on one view, optionally
 * limited to one authority_ckey and capped at a row count. Writes go one of three ways:
 * CPXRunnable objects handed to CPXUtilities.invokeLater, PacsUtil requests for patient admit and
 * merge, or direct UPDATE statements on the examination table. Subclasses supply the abstract
 * public lookups and the exam merge, and can build them on the protected WithAuthority helpers.
 */
package com.ge.med.rispacs.pacsadapter.cpacs;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.connection.QueryStatement;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.search.SearchConditionConstructor;
import com.ge.med.dragon.rispacs.search.SearchSqlStatements;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.database.CPXExamStatusDBConstants;
import com.ge.med.rispacs.pacsadapter.database.Dataserver;
import com.ge.med.rispacs.pacsadapter.database.PacsUtil;
import com.ge.med.rispacs.pacsadapter.database.RequestClasses;
import com.ge.med.rispacs.pacsadapter.exception.AccessionNumberNullException;
import com.ge.med.rispacs.pacsadapter.exception.ImagesCountZeroException;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.exception.PatientAdmitException;
import com.ge.med.rispacs.pacsadapter.exception.PatientMergeException;
import com.ge.med.rispacs.pacsadapter.exception.ServerException;
import com.ge.med.rispacs.pacsadapter.exception.VerifiedImagesExistException;
import com.ge.med.rispacs.pacsadapter.utils.ServerSettings;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractRIFCallable implements RIFHelper, RequestClasses {
    /**
     * Localized messages are looked up once, at class load, and used as the texts of the
     * exceptions thrown below.
     */
    protected static final String ACCESSION_NUMBER_IS_NULL = Messages
        .getString("AbstractRIFCallable.ACCESSION_NUMBER_IS_NULL");//$NON-NLS-1$

    protected static final String VERIFIED_IMAGES_EXIST = Messages
        .getString("AbstractRIFCallable.VERIFIED_IMAGES_EXIST");//$NON-NLS-1$

    protected static final String PACS_CONNECT_FAILED = Messages
        .getString("AbstractRIFCallable.PACS_CONNECT_FAILED");//$NON-NLS-1$

    private static final Logger LOGGER = Logger
        .getLogger(AbstractRIFCallable.class);

    private static final String DELETE_IMAGES_COUNT_ZERO = Messages
        .getString("AbstractRIFCallable.DELETE_IMAGES_COUNT_ZERO");//$NON-NLS-1$

    private static final String CREATE_PATIENT_FAILED = Messages
        .getString("AbstractRIFCallable.CREATE_PATIENT_FAILED");//$NON-NLS-1$

    private static final String MERGE_PATIENT_FAILED = Messages
        .getString("AbstractRIFCallable.MERGE_PATIENT_FAILED");//$NON-NLS-1$

    //view
    private static final String PATIENT_VIEW_CWS = "dbo.patient_view_cws";//$NON-NLS-1$

    /**
     * queryViewWithAuthority compares the view name with equals to pick the sort column, so a view
     * passed in must match one of these constants exactly.
     */
    private static final String EXAM_FOLDER_VIEW = "dbo.exam_folder_view";//$NON-NLS-1$

    /**
     * Matched against the procedure_desc# field in hasOtherSpecifiedExamsWithAuthority.
     */
    private static final String UNSPECIFIED_PROC_DESC = "Unspecified";//$NON-NLS-1$

    public AbstractRIFCallable() {
    }

    /**
     * Requires a non-blank RIS_EXAM_ID, then hands the whole map unchanged to
     * CPXUtilities.invokeLater as a RIFNewOrder runnable.
     */
    public void newOrder(Map<String, String> hashParams) throws PacsException {
        try {
            String risExamID = hashParams.get("RIS_EXAM_ID").trim();//$NON-NLS-1$
            // A value made only of spaces is empty after trim and counts as missing.
            if (risExamID == null || risExamID.length() <= 0) {
                throw new AccessionNumberNullException(ACCESSION_NUMBER_IS_NULL);
            }

            CPXRunnable runnable = new CPXRunnable("RIFNewOrder", hashParams);//$NON-NLS-1$ 
            CPXUtilities.invokeLater(runnable);
        } catch (PacsException pex) {
            LOGGER.error(pex.getMessage(), pex);
            throw new PacsException(PACS_CONNECT_FAILED);
        }
    }

    public abstract void updateOrder(Map<String, String> hashParams)
        throws PacsException;

    public abstract void deleteExam(String examUID) throws PacsException;

    public abstract String getPatientUIDByExamUID(String examUID)
        throws PacsException;

    public abstract String[][] getPatientExamByRisExamID(String risExamID,
        int rowCount) throws PacsException;

    public abstract String getExamUIDByRisExamID(String risExamID)
        throws PacsException;

    public abstract String[] getStudyDateTimeByRisExamID(String risExamID)
        throws PacsException;

    public abstract boolean hasOtherSpecifiedExams(String patientUID)
        throws PacsException;

    public abstract String[][] queryExamFolderView(String xmlcond,
        String[] columns, int rownum) throws PacsException;

    public abstract boolean patientExist(String patientID)
        throws PacsException;

    public abstract String getPatientUIDByPatientID(String patientID)
        throws PacsException;

    public abstract String getExamStatusByExamUID(String examUID)
        throws PacsException;

    public abstract boolean mergeExams(String sourceID, String destID,
        boolean rejectedFromSrc);

    /**
     * Sends a MergePatient request with destID as PUID, sourceID as UID2 and the configured RIF
     * user's staff id as STID. It returns true on success and otherwise throws; it never returns
     * false.
     */
    public boolean mergePatients(String sourceID, String destID)
        throws PatientMergeException {
        Map<String, String> hashParams = new HashMap<String, String>();
        hashParams.put("PUID", destID);//$NON-NLS-1$
        hashParams.put("UID2", sourceID);//$NON-NLS-1$
        // getStaffID returns 0 when the user is not found or the lookup fails, and STID is then
        // the string "0".
        hashParams.put("STID", ""//$NON-NLS-1$ 
            + getStaffID(ServerSettings.CONN_RIF_USERNAME));

        try {
            PacsUtil.getInstance().dbAccess("MergePatient", PacsUtil.IMS_PARIS_CLASS, PacsUtil.IMS_PARIS_CLASS_PREFIX,//$NON-NLS-1$
                hashParams);
            return true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new PatientMergeException(MERGE_PATIENT_FAILED);
        }
    }

    /**
     * Passes the caller's map unchanged as a RIFPatientAdmit request. Like mergePatients, it
     * returns true or throws PatientAdmitException.
     */
    public boolean createPatient(Map<String, String> hashParams)
        throws PatientAdmitException {
        try {
            PacsUtil.getInstance().doRequest("RIFPatientAdmit", hashParams);//$NON-NLS-1$ 
            return true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new PatientAdmitException(CREATE_PATIENT_FAILED);
        }
    }

    /**
     * Reads the newest matching exam row under the given authority and refuses the update when its
     * exam_stat is at or above VERIFIED. If no exam is found, the update is still handed on.
     */
    protected void updateOrderWithAuthority(Map<String, String> hashParams,
        int authorityCkey) throws PacsException {
        String risExamID = hashParams.get("RIS_EXAM_ID").trim();//$NON-NLS-1$
        if (risExamID == null || risExamID.length() <= 0) {
            throw new AccessionNumberNullException(ACCESSION_NUMBER_IS_NULL);
        }

        //check mod verify image
        String[][] patientExam = getPatientExamByRisExamIDWithAuthority(
            risExamID, authorityCkey, 1);
        if (patientExam != null && patientExam.length > 0) {
            // Index 3 is exam_stat, from the column order requested in
            // getPatientExamByRisExamIDWithAuthority. Here an exam exactly at VERIFIED is already
            // blocked, while validateExam only blocks statuses above it.
            int oldExamStatus = Integer.valueOf(patientExam[0][3]);
            int verified = Integer.valueOf(CPXExamStatusDBConstants.VERIFIED);
            if (oldExamStatus >= verified) {
                throw new VerifiedImagesExistException(VERIFIED_IMAGES_EXIST);
            }
        }

        CPXRunnable runnable = new CPXRunnable("RIFUpdateOrder", hashParams);//$NON-NLS-1$ 
        CPXUtilities.invokeLater(runnable);
    }

    /**
     * Nothing is sent when no exam row matches. Otherwise validateExam decides, and may throw,
     * before the status update is handed on.
     */
    public void updateExamStatusWithAuthority(String risExamID,
        String newExamStatus, int authorityCkey) throws PacsException {
        String[][] patientExam = getPatientExamByRisExamIDWithAuthority(
            risExamID, authorityCkey, 1);
        if (examExists(patientExam)) {
            updateExamStatus(risExamID, newExamStatus, patientExam);
        }
    }

    /**
     * Precondition: patientExam is non-null. The WithAuthority lookups return an empty array, not
     * null, when nothing matches.
     */
    protected boolean examExists(String[][] patientExam) {
        return patientExam.length > 0;
    }

    private void updateExamStatus(String risExamID, String newExamStatus,
        String[][] patientExam) throws PacsException {
        if (validateExam(patientExam)) {
            Map<String, String> hashParams = new HashMap<String, String>();
            hashParams.put("RIS_EXAM_ID", risExamID);//$NON-NLS-1$
            hashParams.put("EXAM_STAT", newExamStatus);//$NON-NLS-1$
            // U_RIS_PAT_ID comes from column 0, ris_pat_id, of the first and newest exam row.
            hashParams.put("U_RIS_PAT_ID", patientExam[0][0]);//$NON-NLS-1$

            CPXRunnable runnable = new CPXRunnable("RIFExamStatusUpdate",
                hashParams);
            CPXUtilities.invokeLater(runnable);
        }
    }

    /**
     * Reads exam_stat from column 3 and image_cnt from column 4 of the first row, so patientExam
     * must be a non-empty result of getPatientExamByRisExamIDWithAuthority. It never returns
     * false: it either returns true or throws.
     */
    protected boolean validateExam(String[][] patientExam) throws PacsException {
        int oldExamStatus = Integer.valueOf(patientExam[0][3]);
        int verified = Integer.valueOf(CPXExamStatusDBConstants.VERIFIED);
        // The test is strictly greater, so an exam whose status equals VERIFIED passes this check.
        if (oldExamStatus > verified) {
            throw new VerifiedImagesExistException(VERIFIED_IMAGES_EXIST);
        }
        // Any positive image count rejects the exam, and only a count of 0 lets the status update
        // go ahead. A non-numeric image_cnt raises NumberFormatException.
        if (Integer.parseInt(patientExam[0][4]) > 0) {
            throw new ImagesCountZeroException(DELETE_IMAGES_COUNT_ZERO);
        }
        return true;
    }

    /**
     * Both elements come from the same study_dttm value, which DateUtil splits into a date part
     * and a time part. An empty array means no exam matched.
     */
    protected String[] getStudyDateTimeByRisExamIDWithAuthority(
        String risExamID, int authorityCkey) throws PacsException {
        String[][] strings = queryExamFolderViewWithAuthority(
            constructCondByRisExamID(risExamID), new String[] { "study_dttm" },//$NON-NLS-1$
            1, authorityCkey);
        if (strings.length > 0) {
            return new String[] {
                DateUtil.convertDateValue(strings[0][0]),
                DateUtil.convertTimeValue(strings[0][0]) };
        }
        return new String[] {};
    }

    /**
     * Existence is decided by a non-empty pat_uid, since the lookup returns "" when no row
     * matches.
     */
    protected boolean patientExistWithAuthority(String patientID,
        int authorityCkey) throws PacsException {
        String patientUID = getPatientUIDByPatientIDWithAuthority(patientID,
            authorityCkey);
        return (patientUID.length() > 0);
    }

    /**
     * Looks up ris_pat_id in the patient view, newest pat_ckey first, and returns the first
     * pat_uid or an empty string.
     */
    protected String getPatientUIDByPatientIDWithAuthority(String patientID,
        int authorityCkey) throws PacsException {
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<?xml version='1.0' encoding='utf-8' ?>");//$NON-NLS-1$
        xmlBuilder.append("<fields>");//$NON-NLS-1$
        constuctCond(xmlBuilder, "ris_pat_id", patientID);//$NON-NLS-1$
        xmlBuilder.append("</fields>");//$NON-NLS-1$

        String[][] strings = queryPatientViewWithAuthority(xmlBuilder
            .toString(), new String[] { "pat_uid" }, 1, authorityCkey);//$NON-NLS-1$
        if (strings.length > 0) {
            return strings[0][0];
        }
        return "";//$NON-NLS-1$
    }

    /**
     * This column order fixes the indexes used elsewhere: 0 ris_pat_id, 1 pat_uid, 2 exam_uid, 3
     * exam_stat, 4 image_cnt. Rows come newest exam_ckey first, at most rowCount of them.
     */
    protected String[][] getPatientExamByRisExamIDWithAuthority(
        String risExamID, int authorityCkey, int rowCount)
        throws PacsException {
        String[][] strings = queryExamFolderViewWithAuthority(
            constructCondByRisExamID(risExamID), new String[] { "ris_pat_id",//$NON-NLS-1$
                "pat_uid", //$NON-NLS-1$
                "exam_uid", //$NON-NLS-1$
                "exam_stat", //$NON-NLS-1$
                "image_cnt" }, //$NON-NLS-1$
            rowCount, authorityCkey);

        if (strings.length > 0) {
            return strings;
        }
        return new String[][] {};
    }

    /**
     * Returns "" rather than null when no exam matches, so callers can test the length.
     */
    protected String getExamUIDByRisExamIDWithAuthority(String risExamID,
        int authorityCkey) throws PacsException {
        String[][] strings = queryExamFolderViewWithAuthority(
            constructCondByRisExamID(risExamID),
            new String[] { "exam_uid" }, 1, authorityCkey);//$NON-NLS-1$
        if (strings.length > 0) {
            return strings[0][0];
        }
        return "";//$NON-NLS-1$
    }

    /**
     * Produces an XML header, a fields element and a single column element for ris_exam_id, the
     * same shape as every other condition in this class.
     */
    private String constructCondByRisExamID(String risExamID) {
        StringBuilder xmlbuffer = new StringBuilder();
        xmlbuffer.append("<?xml version='1.0' encoding='utf-8' ?>");//$NON-NLS-1$
        xmlbuffer.append("<fields>");//$NON-NLS-1$
        constuctCond(xmlbuffer, "ris_exam_id", risExamID);//$NON-NLS-1$
        xmlbuffer.append("</fields>");//$NON-NLS-1$

        return xmlbuffer.toString();
    }

    /**
     * The status is returned as the raw column text, or "" when the exam is not found.
     */
    protected String getExamStatusByExamUIDWithAuthority(String examUID,
        int authorityCkey) throws PacsException {
        String[][] strings = queryExamFolderViewWithAuthority(
            constructCondByExamUID(examUID), new String[] { "exam_stat" },//$NON-NLS-1$
            1, authorityCkey);
        if (strings.length > 0) {
            return strings[0][0];
        }
        return "";//$NON-NLS-1$
    }

    /**
     * The ckey is returned as text, and CPX30RIFCallable puts it straight into a MergeExam
     * request.
     */
    protected String getExamCkeyByExamUIDWithAuthority(String examUID,
        int authorityCkey) throws PacsException {
        String[][] strings = queryExamFolderViewWithAuthority(
            constructCondByExamUID(examUID),
            new String[] { "exam_ckey" }, 1, authorityCkey);//$NON-NLS-1$
        if (strings.length > 0) {
            return strings[0][0];
        }
        return "";//$NON-NLS-1$
    }

    private String constructCondByExamUID(String examUID) {
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<?xml version='1.0' encoding='utf-8' ?>");//$NON-NLS-1$
        xmlBuilder.append("<fields>");//$NON-NLS-1$
        constuctCond(xmlBuilder, "exam_uid", examUID);//$NON-NLS-1$
        xmlBuilder.append("</fields>");//$NON-NLS-1$

        return xmlBuilder.toString();
    }

    /**
     * Unlike the sibling lookups, this one also accepts a null query result and returns "" for it.
     */
    protected String getPatientUIDByExamUIDWithAuthority(String examUID,
        int authorityCkey) throws PacsException {
        String[][] strings = queryExamFolderViewWithAuthority(
            constructCondByExamUID(examUID), new String[] { "pat_uid" }, 1,//$NON-NLS-1$ $NON-NLS-2$
            authorityCkey);
        if (strings != null && strings.length > 0) {
            return strings[0][0];
        }
        return "";//$NON-NLS-1$
    }

    /**
     * Adds a second column element, procedure_desc# with the value Unspecified, to the pat_uid
     * condition; SearchConditionConstructor decides how that field name is applied. Returns true
     * when at least one exam row matches, and fetches at most one row.
     */
    protected boolean hasOtherSpecifiedExamsWithAuthority(String patientUID,
        int authorityCkey) throws PacsException {
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<?xml version='1.0' encoding='utf-8' ?>");//$NON-NLS-1$
        xmlBuilder
                .append("<fields>");//$NON-NLS-1$
        constuctCond(xmlBuilder,
                "pat_uid", patientUID);//$NON-NLS-1$
        constuctCond(xmlBuilder, "procedure_desc#",//$NON-NLS-1$
            UNSPECIFIED_PROC_DESC);
        xmlBuilder.append("</fields>");//$NON-NLS-1$

        String[][] strings = queryExamFolderViewWithAuthority(xmlBuilder
            .toString(), new String[] { "exam_uid" }, 1,//$NON-NLS-1$
            authorityCkey);
        return strings.length > 0 ? true : false;
    }

    /**
     * Runs the condition against the patient view, with rows sorted by pat_ckey in descending
     * order.
     */
    protected String[][] queryPatientViewWithAuthority(String xmlcond,
        String[] columns, int rownum, int authorityCkey) throws PacsException {
        return queryViewWithAuthority(xmlcond, columns, rownum, authorityCkey,
            PATIENT_VIEW_CWS, "ris_pat_id");//$NON-NLS-1$ 
    }

    /**
     * Opens its own pooled connection on each call, and closes the statement and the connection in
     * finally. The SQL has the shape SELECT cols FROM view [WHERE cond [AND authority_ckey=N]]
     * ORDER BY key DESC, with the key chosen from the view name.
     */
    private String[][] queryViewWithAuthority(String xmlCond, String[] columns,
        int rownum, int authorityCkey, String dboView, String orderBy)
        throws PacsException {
        Connection connection = null; //new connection
        String[][] result = null;
        Statement stmt = null;
        try {
            connection = ConnectionPool.getCPacsConnection();
            stmt = connection.createStatement();
            // JDBC applies the row cap, where 0 means no limit. Combined with the descending ORDER
            // BY, a cap of 1 yields the newest row.
            stmt.setMaxRows(rownum);
            StringBuilder sql = new StringBuilder("SELECT");//$NON-NLS-1$
            sql.append(" ");//$NON-NLS-1$
            //select fields
            for (String column : columns) {
                sql.append(column).append(",");//$NON-NLS-1$
            }
            // Removes the trailing comma. columns must be non-empty, or this step would remove the
            // space after SELECT instead.
            sql.delete(sql.length() - 1, sql.length());
            sql.append(" ");//$NON-NLS-1$
            sql.append(StringTools.concatWithSpace("FROM")).append(//$NON-NLS-1$
                dboView).append(" ");//$NON-NLS-1$
            // The search classes parse the XML condition and turn it into a WHERE fragment in the
            // CPACS dialect.
            SearchSqlStatements sqlStatements = new SearchSqlStatements(xmlCond,
                columns);
            String condition = SearchConditionConstructor
                .constructCondition(sqlStatements, "CPACS");//$NON-NLS-1$
            if (condition.length() > 0) {
                sql.append(StringTools.concatWithSpace("WHERE")).append(//$NON-NLS-1$
                    condition);
                // The authority filter is added only when a condition exists and authorityCkey is
                // 0 or more; a negative value leaves results unfiltered by authority.
                if (authorityCkey >= 0) {
                    sql.append(StringTools.concatWithSpace("AND"))//$NON-NLS-1$
                        .append("authority_ckey").append("=") //$NON-NLS-1$ $NON-NLS-2$
                            .append(authorityCkey);
                }
            }
            sql.append(StringTools.concatWithSpace("ORDER BY"));//$NON-NLS-1$
            // The sort column follows the view: exam_ckey for the exam folder view and pat_ckey
            // for the patient view.
            if (dboView.equals(EXAM_FOLDER_VIEW)) {
                sql.append("exam_ckey");//$NON-NLS-1$
            } else if (dboView.equals(PATIENT_VIEW_CWS)) {
                sql.append("pat_ckey");//$NON-NLS-1$
            } else {
                LOGGER.error("Unknow dboview.");
            }
            sql.append(" ").append("DESC");//$NON-NLS-1$ $NON-NLS-2$
            LOGGER.debug(sql);
            // The SQL text goes through convertUnicode8859 before it runs, and each returned cell
            // goes through convert8859Unicode, so the text is converted in both directions.
            result = QueryStatement.getResult(stmt, StringTools
                .convertUnicode8859(sql.toString()));
            for (int i = 0; i < result.length; i++) {
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = StringTools.convert8859Unicode(result[i][j]);
                }
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return result;
    }

    protected String[][] queryExamFolderViewWithAuthority(String xmlcond,
        String[] columns, int rownum, int authorityCkey) throws PacsException {
        return queryViewWithAuthority(xmlcond, columns, rownum, authorityCkey,
            EXAM_FOLDER_VIEW, "acq_dttm");//$NON-NLS-1$
    }

    /**
     * Returns the stid of the staff_user row whose user_name equals username, bound as a
     * parameter. It returns 0 when no row matches or the query fails, and logs errors instead of
     * throwing them.
     */
    protected static int getStaffID(String username) {
        int stid = 0;
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            connection = ConnectionPool.getCPacsConnection();
            StringBuilder buffer = new StringBuilder();
            buffer.append("SELECT");//$NON-NLS-1$
            buffer.append(" ");//$NON-NLS-1$
            buffer.append("stid");//$NON-NLS-1$
            buffer.append(StringTools.concatWithSpace("FROM"));//$NON-NLS-1$
            buffer.append("staff_user");//$NON-NLS-1$
            buffer.append(StringTools.concatWithSpace("WHERE"));//$NON-NLS-1$
            buffer.append("user_name");//$NON-NLS-1$
            buffer.append("=");//$NON-NLS-1$
            buffer.append("?");//$NON-NLS-1$
            pstmt = connection.prepareStatement(buffer.toString());
            pstmt.setString(1, username);

            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                stid = resultSet.getInt(1);
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            // Rolls back on the failing connection before safeCloseAll closes it.
            DatabaseUtil.safeRollback(connection);
        } finally {
            DatabaseUtil.safeCloseAll(connection, pstmt, resultSet);
        }
        return stid;
    }

    /**
     * Appends one column element whose name and value attributes are each passed through
     * concatWithSingleQuotation. It returns the same builder, so calls can be chained.
     */
    public StringBuilder constuctCond(StringBuilder xmlBuilder,
        String queryColumn, String queryValue) {
        xmlBuilder.append("<column name=");//$NON-NLS-1$
        xmlBuilder.append(StringTools.concatWithSingleQuotation(queryColumn));
        xmlBuilder.append(" ");//$NON-NLS-1$
        xmlBuilder.append("value=");//$NON-NLS-1$
        xmlBuilder.append(StringTools.concatWithSingleQuotation(queryValue));
        xmlBuilder.append("/>");//$NON-NLS-1$
        return xmlBuilder;
    }

    /**
     * Same as the lookup by RIS exam id, but matched on exam_uid; an empty array means no exam.
     */
    protected String[] getStudyDateTimeByExamUIDWithAuthority(
        String examUID, int authorityCkey) throws PacsException {
        String[][] strings = queryExamFolderViewWithAuthority(
            constructCondByExamUID(examUID),
            new String[] { "study_dttm" }, 1, authorityCkey);//$NON-NLS-1$
        if (strings.length > 0) {
            return new String[] {
                DateUtil.convertDateValue(strings[0][0]),
                DateUtil.convertTimeValue(strings[0][0]) };
        }
        return new String[] {};
    }

    /**
     * Runs only when both examUID and studyTime are non-empty; otherwise it does nothing. The
     * update goes through a Dataserver that wraps a new pooled connection, and the connection is
     * released in finally.
     */
    protected void updateStudyTimeByExamUID(String examUID, String studyTime)
        throws PacsException {
        Dataserver dataServer = null;
        if (!StringUtils.isEmpty(examUID) && !StringUtils.isEmpty(studyTime)) {
            // quotes are doubled so the values stay inside their SQL literals
            String sql = " update  examination set study_dttm='" + StringUtils.replace(studyTime, "'", "''")
                + "' where exam_uid='" + StringUtils.replace(examUID, "'", "''") + "' ";//$NON-NLS-1$
            try {
                Connection connection = ConnectionPool.getCPacsConnection();
                dataServer = new Dataserver(connection);
                dataServer.doRequest(sql);
                LOGGER
                    .debug("update studyTime:" + studyTime + " successful to ExamUID:" + examUID);
            } catch (ServerException e) {
                LOGGER.error(e.getMessage(), e);
                // The ServerException error code is kept when it is mapped to PacsException.
                throw new PacsException(e.getErrorCode(), e.getMessage());
            } finally {
                if (dataServer != null) {
                    dataServer.releaseConnection();
                }
            }
        }
    }

    /**
     * Parses status to an int before building the SQL, so only a number reaches the statement. For
     * example, " 7 " becomes 7, while "abc" raises PacsException before any connection is taken.
     */
    protected void updateExamStatusByExamUID(String examUID, String status)
        throws PacsException {
        Dataserver dataServer = null;
        if (!StringUtils.isEmpty(examUID) && !StringUtils.isEmpty(status)) {
            // quotes are doubled so the value stays inside its SQL literal
            int examStatus;
            try {
                examStatus = Integer.parseInt(status.trim());
            } catch (NumberFormatException e) {
                LOGGER.error(e.getMessage(), e);
                throw new PacsException(e.getMessage());
            }
            String sql = " update  examination set exam_stat=" + examStatus + " where exam_uid='"
                + StringUtils.replace(examUID, "'", "''") + "' ";//$NON-NLS-1$
            try {
                Connection connnection = ConnectionPool.getCPacsConnection();
                dataServer = new Dataserver(connnection);
                dataServer.doRequest(sql);
                LOGGER.debug("update status:" + status + " succussful to ExamUID:" + examUID);
            } catch (ServerException e) {
                LOGGER.error(e.getMessage(), e);
                throw new PacsException(e.getErrorCode(), e.getMessage());
            } finally {
                if (dataServer != null) {
                    dataServer.releaseConnection();
                }
            }
        }
    }
}
