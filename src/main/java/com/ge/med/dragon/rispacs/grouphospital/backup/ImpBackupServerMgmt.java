/*
 * Web service endpoint that manages backup server records and tells whether a patient, order or
 * exam was created on the backup. The record operations delegate to BackupServerDao and turn any
 * SQLException into a logged ServException carrying a generic localized message. The
 * created-on-backup checks compare an ID with the matching start ID from BackupStatusStorage.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.grouphospital.BackupServer.BackupServerMgmtOperations;
import com.ge.med.dragon.rispacs.grouphospital.BackupServer.ServerInfo;
import com.ge.med.dragon.rispacs.grouphospital.ImpGroupHospitalMgmt;
import com.ge.med.message.Messages;

import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(
        name = "BackupServerMgmtService",
        endpointInterface = "com.ge.med.dragon.rispacs.grouphospital.BackupServer.BackupServerMgmtOperations",
        targetNamespace = "http://med.ge.com/rispacs/")
public class ImpBackupServerMgmt implements BackupServerMgmtOperations {

    private static final Logger logger = Logger.getLogger(ImpBackupServerMgmt.class);

    /**
     * Resolved once when the class loads; the SQL error detail goes only to the log.
     */
    private static final String SERVER_ERROR = Messages.getString("ServerError"); //$NON-NLS-1$
    
    /**
     * One DAO per endpoint instance.
     */
    BackupServerDao backupServerDao = new BackupServerDao();
    
    @Override
    public void addBackupServer(ServerInfo backupServer) throws ServException {
        try {
            backupServerDao.addBackupServer(backupServer);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }
    
    @Override
    public void deleteBackupServer(int backupServerID) throws ServException {
        try {
            backupServerDao.deleteBackupServer(backupServerID);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }
    
    @Override
    public ServerInfo[] getAllBackupServers() throws ServException {
        try {
            return backupServerDao.getAllBackupServers();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }
    
    @Override
    public void updateBackupServer(ServerInfo backupServer) throws ServException {
        try {
            backupServerDao.updateBackupServer(backupServer);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }
    }
    
    @Override
    public Pair[] getBackupStatus() throws ServException {
        // Always two entries, keyed startPatIntraID and startOrderID; the start exam ID is not
        // included.
        Pair[] status = new Pair[2];
        status[0] = new Pair("startPatIntraID", String.valueOf(BackupStatusStorage.getInstance().getStartPatIntraID()));
        status[1] = new Pair("startOrderID", String.valueOf(BackupStatusStorage.getInstance().getStartOrderId()));
        return status;
    }
    
    @Override
    public boolean isNewOrderCreatedOnBackup(String orderId) throws ServException {
        // A blank ID counts as created on the backup.
        if (StringUtils.isBlank(orderId)) {
            return true;
        }
        int startOrderID = BackupStatusStorage.getInstance().getStartOrderId();
        // Only a strictly greater ID counts as new: with start 500, "501" gives true and "500"
        // gives false.
        return Integer.valueOf(orderId) > startOrderID;
    }
    
    @Override
    public boolean isNewPatientCreatedOnBackup(String patIntraID) throws ServException {
        if (StringUtils.isBlank(patIntraID)) {
            return true;
        }
        int startPatIntraID = BackupStatusStorage.getInstance().getStartPatIntraID();
        // Same rule as isNewOrderCreatedOnBackup, checked against the start patient ID.
        return Integer.valueOf(patIntraID) > startPatIntraID;
    }
    
    @Override
    public boolean isNewExamCreatedOnBackup(String examId) throws ServException {
        if (StringUtils.isBlank(examId)) {
            return true;
        }
        int startExamID = BackupStatusStorage.getInstance().getStartExamID();
        // Same rule, checked against the start exam ID that ExamManCPXBackupIntegration also uses
        // to decide what to record.
        return Integer.valueOf(examId) > startExamID;
    }
    
    @Override
    public boolean isBackupServer() {
        // Delegates to ImpGroupHospitalMgmt, creating a new instance on each call.
        return new ImpGroupHospitalMgmt().isConnectedToBackupServer();
    }

}
