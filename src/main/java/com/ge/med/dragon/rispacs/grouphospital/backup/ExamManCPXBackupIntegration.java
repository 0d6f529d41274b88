/*
 * Records exam changes for the backup in a change-record table through a DAO, driven by exam
 * lifecycle callbacks. New schedules get a NEW record. Modifications and deletions of exams whose
 * ID is at or below the start exam ID from BackupStatusStorage are recorded as UPDATE or DELETE,
 * while deleting an exam above it removes its record. Cancellations drop any existing record. All
 * instances share one static DAO, which the constructor installs and the static setter can
 * replace; the merge and query callbacks return empty defaults.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.register.IExamManIntegration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ExamManCPXBackupIntegration implements IExamManIntegration {
    private static final Logger LOGGER = Logger.getLogger(ExamManCPXBackupIntegration.class);
    private static ExamManCPXBackupIntegration examManCPXBackupIntegration;
    /**
     * Static, so the DAO installed by the constructor or by setBackupExamChangeRecordDao is the
     * one every call in this class uses.
     */
    private static BackupExamChangeRecordDAO backupExamChangeRecordDao;

    private ExamManCPXBackupIntegration() {
        setBackupExamChangeRecordDao(new BackupExamChangeRecordDAO());
    }

    public static ExamManCPXBackupIntegration getInstance() {
        if (examManCPXBackupIntegration == null) {
            examManCPXBackupIntegration = new ExamManCPXBackupIntegration();
        }

        return examManCPXBackupIntegration;
    }

    @Override
    public void onNewOrderSchedule(Map<String, String> integParams, Connection conn) throws PacsException {
        // The exam ID is passed on as the raw string, and unlike the other callbacks a NEW record
        // is inserted without checking for an existing record or the start exam ID.
        String examID = integParams.get("e:WAIT,0004");
        try {
            insertExamChangeRecord(examID, ExamChangeType.NEW);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }
    }

    @Override
    public void onModifyExamInfo(Map<String, String> integParams, Connection conn) throws PacsException {
        // Parsed to int so it can be compared with the start exam ID.
        int examID = Integer.parseInt(integParams.get("e:WAIT,0004"));
        int startExamID;
        try {
            startExamID = getStartExamID();
            // Only exams at or below the start ID get an UPDATE, and only when no record exists
            // yet, so an exam already marked NEW or DELETE keeps that type; with start 100,
            // modifying exam 90 with no record inserts UPDATE, while modifying exam 120 does
            // nothing.
            if (examID <= startExamID) {
                if (!isRecordExisted(examID)) insertExamChangeRecord(String.valueOf(examID), ExamChangeType.UPDATE);
            }
        } catch (ServException e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }
    }

    /**
     * Protected, so a subclass can override where the start exam ID comes from.
     */
    protected int getStartExamID() throws ServException {
        return BackupStatusStorage.getInstance().getStartExamID();
    }

    @Override
    public void onCancelSchedule(String examID) throws PacsException {
        try {
            // Removes the record only if the DAO reports one for this exam; onCancelExam below
            // does the same.
            if (isRecordExisted(Integer.parseInt(examID))) deleteExamChangeRecord(examID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }
    }

    @Override
    public void onCancelExam(String examID) throws PacsException {
        try {
            if (isRecordExisted(Integer.parseInt(examID))) deleteExamChangeRecord(examID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }
    }

    @Override
    public void onDeleteExam(String examID) throws PacsException {
        try {
            int startExamID = getStartExamID();
            // With start 100, deleting exam 90 inserts a DELETE record or turns an existing one
            // into DELETE, while deleting exam 120 removes its record without first checking that
            // it exists.
            if (Integer.parseInt(examID) <= startExamID) {
                if (!isRecordExisted(Integer.parseInt(examID))) insertExamChangeRecord(examID, ExamChangeType.DELETE);
                else updateExamChangeRecord(examID);
            } else deleteExamChangeRecord(examID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        } catch (ServException e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        }
    }

    @Override
    public void onReportApproved(String examID) throws PacsException {
        // do nothing         
    }

    /**
     * A record exists exactly when the DAO returns a non-null change type for the exam.
     */
    private boolean isRecordExisted(int examID) throws SQLException {
        ExamChangeType type = backupExamChangeRecordDao.getExamChangeType(examID);
        return type != null;
    }

    protected void insertExamChangeRecord(String examID, ExamChangeType eventType) throws SQLException {
        backupExamChangeRecordDao.insertExamChangeRecord(examID, eventType);
    }

    protected void updateExamChangeRecord(String examID) throws SQLException {
        // Always rewrites the record's type to DELETE; onDeleteExam is its only caller here.
        backupExamChangeRecordDao.updateExamChangeRecord(examID, ExamChangeType.DELETE);
    }

    protected void deleteExamChangeRecord(String examID) throws SQLException {
        backupExamChangeRecordDao.deleteExamChangeRecord(examID);
    }

    @Override
    public int onMergeUnspecifiedExam(String srcExamUID, String destRisExamID, boolean rejectedFromSrc,
            AuditCommon auditCom) {
        return 0;
    }

    @Override
    public String[][] onQueryExamFolderView(String xmlcon, String[] columns, short rowcount) throws PacsException {
        return new String[0][0];
    }

    @Override
    public boolean onHasOtherSpecifiedExams(String risExamUID) throws PacsException {
        return false;
    }

    @Override
    public boolean onHasPatientHistoricalExams(String risExamUID) throws PacsException {
        return false;
    }

    @Override
    public String[] onGetStudyInstanceIDByAccessionNum(String accNo) throws PacsException {
        return new String[0];
    }

    public static void setBackupExamChangeRecordDao(BackupExamChangeRecordDAO backupExamChangeRecordDao) {
        ExamManCPXBackupIntegration.backupExamChangeRecordDao = backupExamChangeRecordDao;
    }
}
