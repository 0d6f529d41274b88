package com.ge.med.dragon.rispacs.report.myworklist.manualdistibute;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;

/**
 * Operations that hand exams to a new owner, forward them or send them back; each returns how many
 * exams were actually moved, which can exceed the number of IDs passed when whole same-order
 * groups move together.
 */
public interface IManualDistributeExams {
    /**
     * Distribute Completed\Waiting report
     * @param forwarder_ID The Person who call this method
     * @param newOwnerID new owner ID
     * @throws ServException
     */
    public int distributeReport(int forwarder_ID, int newOwnerID, String[] examIDs,
            AuditCommon auditCom) throws ServException;

    /**
     * Same as distributeReport, for waiting reports.
     */
    public int distributeWaitingReport(int forwarder_ID, int newOwnerID, String[] examIDs,
            AuditCommon auditCom) throws ServException;

    /**
     * Spreads the exams over several owners, each call going to whoever has received the fewest so
     * far.
     */
    public int distributeReportToMultiPerson(int forwarder_ID, int[] newOwnerIDs, String[] examIDs,
            AuditCommon auditCom) throws ServException;

    public int distributeWaitingReportToMultiPerson(int forwarder_ID, int[] newOwnerIDs,
            String[] examIDs, AuditCommon auditCom) throws ServException;

    /**
     * Forward Completed\Waiting report
     * @param forwarder_ID The Person who call this method
     * @param newOwnerID new owner ID
     * @throws ServException
     */
    public int forwardReport(int forwarder_ID, int newOwnerID, String[] examIDs,
            AuditCommon auditCom) throws ServException;

    public int forwardWaitingReport(int forwarder_ID, int newOwnerID, String[] examIDs,
            AuditCommon auditCom) throws ServException;

    /**
     * Send back Completed\Waiting report
     * @param forwarder_ID The Person who call this method
     * @throws ServException
     */
    public int sendBack(String[] examIDs, int forwarder_ID,
            AuditCommon auditCom) throws ServException;

    /**
     * Same as sendBack, for waiting reports.
     */
    public int sendBackWaiting(String[] examIDs, int forwarder_ID,
            AuditCommon auditCom) throws ServException;
}
