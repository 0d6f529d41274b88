/*
 * Moves post-processing exams between owners: it assigns them to one user, spreads them over
 * several users, forwards them, or sends them back. Each public method walks the requested exam
 * IDs and passes each ID not yet seen to a private worker. The worker fetches the exam's order
 * group, keeps the members that share the requested exam's owner, and changes the whole group only
 * if none of them is locked, finished or deleted. Two lists, shared across the loop, record
 * handled and refused groups, so later IDs from a group already seen are skipped. The size of the
 * handled list is the return value.
 */
package com.ge.med.dragon.rispacs.report.myworklist.manualdistibute;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.user.UserMgmtProcess;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.report.myworklist.DistributeExamInfo;
import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.dragon.rispacs.report.myworklist.dao.DistributeHistoryDAO;
import com.ge.med.dragon.rispacs.report.myworklist.dao.DistributeTM;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportDistributeInfo;
import com.ge.med.dragon.rispacs.report.myworklist.order.OrderExamFetcherFactory;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class ImplPostProcessManualDistribute implements IManualDistributeExams {
    private static final Logger LOGGER = Logger
            .getLogger(ImplPostProcessManualDistribute.class);
    /**
     * Read once at class load. Every SQLException below is logged with its stack trace and then
     * rethrown as a ServException that carries only this message.
     */
    private static final String SERVER_ERROR = Messages
            .getString("ServerError");

    /**
     * Assigns the group of each requested exam to newOwnerID. operatorID is recorded as the acting
     * user in the owner change and in the history.
     */
    @Override
    public int distributeReport(int operatorID, int newOwnerID,
            String[] examIDs, AuditCommon auditCom) throws ServException {
        LOGGER.debug("distribute report newOwnerID:" + newOwnerID
                + "; forwarder_ID:" + operatorID);
        // Both lists are shared with every worker call in this loop. A group that reaches a
        // decision is added to one of them, and the inExamList checks below rely on this.
        List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
        List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
        // Read once per call, so every ID in the request is grouped by the same fetcher even if
        // the setting changes during the loop.
        int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();

        for (String examID : examIDs) {

            try {
                // An ID already in either list belongs to a group decided earlier in this call, so
                // it is skipped. For example, if IDs 10 and 11 share an order and an owner, 10
                // moves both and 11 is skipped. A non-numeric ID throws NumberFormatException,
                // which is not caught here and so is not wrapped in ServException.
                if (!inExamList(Integer.parseInt(examID), dealedExams)
                        && !inExamList(Integer.parseInt(examID), undealedExams)) {

                    distributeReport(examID, operatorID, newOwnerID, dealedExams, undealedExams,
                            examIDs, distributeSameOrderType, auditCom);

                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
                throw new ServException(SERVER_ERROR);
            }

        }
        // Counts exams, not groups: a group of three counts 3. Refused groups and skipped IDs add
        // nothing.
        return dealedExams.size();
    }

    @Override
    public int distributeWaitingReport(int operatorID, int newOwnerID, String[] examIDs,
            AuditCommon auditCom) throws ServException {
        return 0;
    }

    @Override
    public int distributeReportToMultiPerson(int operatorID, int[] newOwnerIDs,
            String[] examIDs, AuditCommon auditCom) throws ServException {
        LOGGER.debug("distribute post process exams to multi owners. forwarder_ID:"
                + operatorID);
        // Every owner starts at zero. A duplicate ID in newOwnerIDs collapses into one entry.
        Hashtable<Integer, Integer> distributedCountTable = new Hashtable<Integer, Integer>();
        for (int i : newOwnerIDs) {
            distributedCountTable.put(i, 0);
        }
        List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
        List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
        int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();

        for (String examID : examIDs) {
            // Chosen before the skip check, so an already-handled ID still consults the table, but
            // it adds 0 to that owner's count.
            int nextOwnerID = getNextOwnerID(distributedCountTable);
            int oldSize = dealedExams.size();
            try {
                if (!inExamList(Integer.parseInt(examID), dealedExams)
                        && !inExamList(Integer.parseInt(examID), undealedExams)) {

                    distributeReport(examID, operatorID, nextOwnerID, dealedExams, undealedExams,
                            examIDs, distributeSameOrderType, auditCom);

                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
                throw new ServException(SERVER_ERROR);
            }
            int newSize = dealedExams.size();
            Integer currentCount = distributedCountTable.get(nextOwnerID);
            // Adds the number of exams this step actually assigned. Example: owners 5 and 7 both
            // start at 0. If the first group has 3 exams and goes to 5, the counts become 5→3 and
            // 7→0, so the following groups go to 7 until its count reaches 3. A refused group adds
            // nothing, so that owner stays the least loaded.
            distributedCountTable.put(nextOwnerID, currentCount + newSize - oldSize);
        }
        return dealedExams.size();
    }

    @Override
    public int distributeWaitingReportToMultiPerson(int operatorID, int[] newOwnerIDs,
            String[] examIDs, AuditCommon auditCom) throws ServException {
        return 0;
    }

    /**
     * Same loop as distributeReport, but it calls the forward worker, which uses a different
     * history tag and a different order of checks.
     */
    @Override
    public int forwardReport(int operatorID, int newOwnerID,
            String[] examIDs, AuditCommon auditCom) throws ServException {
        LOGGER.debug("Forward post process exams to newOwnerID:" + newOwnerID
                + "; operatorID: "
                + operatorID);
        List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
        List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
        int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();

        for (String examID : examIDs) {

            try {
                if (!inExamList(Integer.parseInt(examID), dealedExams)
                        && !inExamList(Integer.parseInt(examID), undealedExams)) {

                    forwardReport(examID, operatorID, newOwnerID, dealedExams, undealedExams,
                            distributeSameOrderType, examIDs, auditCom);

                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
                throw new ServException(SERVER_ERROR);
            }

        }
        return dealedExams.size();
    }

    @Override
    public int forwardWaitingReport(int operatorID, int newOwnerID,
            String[] examIDs, AuditCommon auditCom) throws ServException {
        return 0;
    }

    /**
     * No new owner is given: the groups are sent back, and operatorID is passed to the worker as
     * the person sending back.
     */
    @Override
    public int sendBack(String[] examIDs, int operatorID,
            AuditCommon auditCom) throws ServException {
        LOGGER.debug("Send back post process exams. examID : " + ArrayUtils.toString(examIDs)
                + "; operatorID = " + operatorID);
        List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
        List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
        int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();

        for (String examID : examIDs) {

            try {
                if (!inExamList(Integer.parseInt(examID), dealedExams)
                        && !inExamList(Integer.parseInt(examID), undealedExams)) {

                    sendBack(examID, operatorID, dealedExams, undealedExams,
                            distributeSameOrderType, auditCom);
                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
                throw new ServException(SERVER_ERROR);
            }

        }
        return dealedExams.size();
    }

    @Override
    public int sendBackWaiting(String[] examIDs, int operatorID,
            AuditCommon auditCom) throws ServException {
        return 0;
    }

    /**
     * Handles one requested exam, together with the members of its order group that are also in
     * examIDs and share its current owner. On success it fills dealedExams; on refusal it fills
     * undealedExams. It uses its own pooled connection, which the finally block closes on every
     * path.
     */
    private boolean distributeReport(String examID, int operatorID, int newOwnerID,
            List<DistributeExamInfo> dealedExams, List<DistributeExamInfo> undealedExams,
            String[] examIDs, int distributeSameOrderType, AuditCommon auditCom) throws SQLException {
        LOGGER.debug("distribute post process exams. examID : " + examID + "; operatorID = "
                + operatorID);
        Connection conn = ConnectionPool.getConnection();
        List<DistributeExamInfo> distributedExams = new ArrayList<DistributeExamInfo>();
        boolean distribute = true;
        try {
            List<DistributeExamInfo> originalExams = OrderExamFetcherFactory.generatePostProcessOrderExamFetcherInstance(distributeSameOrderType)
                    .getSameOrderExams(conn, examID);
            // Keeps only group members that the caller also asked for, so unrequested exams of the
            // same order are never moved here.
            List<DistributeExamInfo> exams = filterExamInfo(originalExams, examIDs);
            // Null if the exam itself drops out of the filtered list; it then returns without an
            // audit record and without marking anything as handled.
            DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), exams);
            if (examInfo == null) {
                return false;
            }

            // Collected before the status checks. A refused group, including one whose requested
            // exam is finished or deleted, is therefore still recorded in undealedExams, and the
            // caller skips its other IDs.
            distributedExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
            if (ppmExamHasFinishedOrDeleted(examInfo)) {
                distribute = false;
            } else {
                for (DistributeExamInfo myExam : distributedExams) {
                    // One locked, finished or deleted exam blocks the whole group; the status
                    // tests below check each member.
                    if (myExam.locked > 0) {
                        distribute = false;
                        LOGGER.debug("Post Process Exam is locked, ExamInfo is:" + myExam);
                        break;
                    } else if (String.valueOf(1).equals(
                            myExam.getExamStatus())) {
                        distribute = false;
                        LOGGER.debug("Post Process Exam is finished, ExamInfo is:" + myExam);
                        break;
                    } else if (String.valueOf(2).equals(
                            myExam.getExamStatus())) {
                        distribute = false;
                        LOGGER.debug("Post Process Exam is deleted, ExamInfo is:" + myExam);
                        break;
                    }
                }
            }

            if (distribute) {
                String distributeDate = DateUtil.getCurrentDate();
                // The name looked up is the new owner's, not the operator's, and it is used in
                // every audit record for this group.
                String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
                for (DistributeExamInfo myExam : distributedExams) {
                    // Each exam goes through the same steps on this connection: change owner,
                    // clear the send-back doctor, set the post-process owner with the exam's
                    // current status, write a history row tagged ManualDistributePPM, send a
                    // message by exam ID, and write a success audit. A SQLException part-way
                    // through propagates, and the group then lands in neither list.
                    DistributeTM.changePostProcessOwnerByManualDistribute(conn, operatorID,
                            newOwnerID, myExam.examID);
                    DistributeTM.removePostProcessingSendBackDoctor(Integer.valueOf(myExam.examID),
                            conn);

                    DistributeTM.setExamPostProcessOwner(Integer.valueOf(myExam.examID),
                            myExam.getExamStatus(), newOwnerID, conn);
                    ReportDistributeInfo repDistInfo = new ReportDistributeInfo(newOwnerID + "",
                            distributeDate, 0, operatorID + "", "ManualDistributePPM");
                    DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);
                    RISUnSynchroMess.send(myExam.examID);

                    AuditUtil.auditOperationEventByExamID(userName,
                            115, myExam.examID, auditCom, null,
                            true, null);
                }
                // Added only after the loop over every member has finished, so the caller's count
                // grows by the whole group or not at all.
                dealedExams.addAll(distributedExams);
            } else {
                String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
                // A refused group produces one failure audit, for the requested exam only, not one
                // per group member.
                AuditUtil.auditOperationEventByExamID(userName,
                        115, examID, auditCom, null, false,
                        null);
                undealedExams.addAll(distributedExams);
            }
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }

        return distribute;
    }

    /**
     * A null status fails both equals tests, so such an exam counts as active.
     */
    private boolean ppmExamHasFinishedOrDeleted(DistributeExamInfo examInfo) {
        // status 1 is finished, status 2 is deleted
        return (String.valueOf(1).equals(examInfo.getExamStatus()) || String.valueOf(2).equals(examInfo.getExamStatus()));
    }

    /**
     * Same flow as distributeReport, but the history is tagged ForwardPPM and the group is built
     * only after the requested exam passes the finished/deleted test.
     */
    private boolean forwardReport(String examID, int operatorID, int newOwnerID,
            List<DistributeExamInfo> dealedExams, List<DistributeExamInfo> undealedExams,
            int distributeSameOrderType, String[] examIDs, AuditCommon auditCom)
            throws SQLException {
        LOGGER.debug("forward post process exam. examID : " + examID + "; operatorID = "
                + operatorID);
        Connection conn = ConnectionPool.getConnection();
        List<DistributeExamInfo> forwardExams = new ArrayList<DistributeExamInfo>();
        boolean forward = true;
        try {
            List<DistributeExamInfo> originalExams = OrderExamFetcherFactory.generatePostProcessOrderExamFetcherInstance(distributeSameOrderType)
                    .getSameOrderExams(conn, examID);
            List<DistributeExamInfo> exams = filterExamInfo(originalExams, examIDs);
            DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), exams);
            if (examInfo == null) {
                return false;
            }
            // forwardExams stays empty when the requested exam itself is finished or deleted.
            // Nothing goes into undealedExams in that case, so other IDs from that order are tried
            // one by one when the loop reaches them.
            if (ppmExamHasFinishedOrDeleted(examInfo)) {
                forward = false;
            } else {
                forwardExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
                for (DistributeExamInfo myExam : forwardExams) {
                    // Locked, finished and deleted are folded into one test and one log message
                    // here.
                    if (myExam.locked > 0 || ppmExamHasFinishedOrDeleted(myExam)) {
                        forward = false;
                        LOGGER.debug("Post Process Exam is locked/finished, ExamInfo is:"
                                + myExam);
                        break;
                    }
                }
            }

            if (forward) {
                String forwardDate = DateUtil.getCurrentDate();
                for (DistributeExamInfo myExam : forwardExams) {

                    DistributeTM.changePostProcessOwnerByManualDistribute(conn, operatorID,
                            newOwnerID, myExam.examID);
                    DistributeTM.removePostProcessingSendBackDoctor(Integer.valueOf(myExam.examID),
                            conn);
                    DistributeTM.setExamPostProcessOwner(Integer.valueOf(myExam.examID),
                            myExam.getExamStatus(), newOwnerID, conn);

                    ReportDistributeInfo repDistInfo = new ReportDistributeInfo(newOwnerID + "",
                            forwardDate, 0, operatorID + "", "ForwardPPM");
                    DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);

                    RISUnSynchroMess.send(myExam.examID);

                    // Looked up inside the loop, once per exam, but it always resolves newOwnerID.
                    String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
                    AuditUtil.auditOperationEventByExamID(userName,
                            115, myExam.examID, auditCom, null,
                            true, null);
                }
                dealedExams.addAll(forwardExams);
            } else {
                String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
                AuditUtil.auditOperationEventByExamID(userName,
                        115, examID, auditCom, null, false,
                        null);
                undealedExams.addAll(forwardExams);
            }
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
        return forward;
    }

    /**
     * Sends the requested exam and its same-owner order members back, with personID as the acting
     * user. It gates the group the same way forwardReport does.
     */
    private boolean sendBack(String examID, int personID, List<DistributeExamInfo> allSendBackExams,
            List<DistributeExamInfo> unSendBackExams, int distributeSameOrderType,
            AuditCommon auditCom) throws SQLException {
        LOGGER.debug("Send back post process exam. examID : " + examID + "; operatorID = "
                + personID);
        Connection conn = ConnectionPool.getConnection();
        List<DistributeExamInfo> sendBackExams = new ArrayList<DistributeExamInfo>();
        boolean sendBack = true;
        try {
            // Unlike the other workers, this one does not call filterExamInfo: every same-owner
            // member of the order is sent back even if its ID was not in the request.
            List<DistributeExamInfo> exams = OrderExamFetcherFactory.generatePostProcessOrderExamFetcherInstance(distributeSameOrderType)
                    .getSameOrderExams(conn, examID);
            DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), exams);
            if (examInfo == null) {
                return false;
            }
            if (ppmExamHasFinishedOrDeleted(examInfo)) {
                sendBack = false;
            } else {
                sendBackExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
                for (DistributeExamInfo myExam : sendBackExams) {
                    if (myExam.locked > 0 || ppmExamHasFinishedOrDeleted(myExam)) {
                        sendBack = false;
                        LOGGER.debug("post process exam is locked/finished, ExamInfo is:" + myExam);
                        break;
                    }
                }
            }
            if (sendBack) {
                String sendBackDate = DateUtil.getCurrentDate();
                for (DistributeExamInfo myExam : sendBackExams) {
                    // This call takes the place of the owner change used by the other workers, and
                    // the post-process owner is then set to 0 instead of to a user.
                    DistributeTM.sendBackPostProcessByExam(conn, Integer.parseInt(myExam.examID),
                            personID);
                    // personID goes where the other workers put the new owner, and "0" goes where
                    // they put the operator. The row is tagged SendbackPPM.
                    ReportDistributeInfo repDistInfo = new ReportDistributeInfo(personID + "",
                            sendBackDate, 0, "0", "SendbackPPM");

                    DistributeTM.setExamPostProcessOwner(Integer.valueOf(myExam.examID),
                            myExam.getExamStatus(), 0, conn);

                    DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);

                    RISUnSynchroMess.send(myExam.examID);

                    // This audit overload takes no user name, unlike the distribute and forward
                    // paths.
                    AuditUtil.auditOperationEventByExamID(115,
                            myExam.examID, auditCom, null, true, null);
                }
                allSendBackExams.addAll(sendBackExams);
            } else {
                AuditUtil.auditOperationEventByExamID(115,
                        examID, auditCom, null, false, null);
                unSendBackExams.addAll(sendBackExams);
            }
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }

        return sendBack;
    }

    private boolean inExamList(int examID, List<DistributeExamInfo> exams) {
        // A null list is treated as empty. Matching uses the decimal string of examID, so 42
        // matches only an examID field equal to "42".
        for (int index = 0; exams != null && index < exams.size(); index++) {
            if (("" + examID).equals(exams.get(index).examID)) {
                return true;
            }
        }
        return false;
    }

    private List<DistributeExamInfo> filterExamInfo(List<DistributeExamInfo> originalExams,
            String[] examIDs) {
        List<DistributeExamInfo> exams = new ArrayList<DistributeExamInfo>();
        // Arrays.asList gives a fixed-size view of the request. contains scans it linearly, so the
        // cost is group size times request size.
        List<String> examIDList = Arrays.asList(examIDs);

        for (DistributeExamInfo exam : originalExams) {
            // Compares the raw request strings with String.equals, without parsing them to
            // numbers.
            if (examIDList.contains(exam.examID)) {
                exams.add(exam);
            }
        }
        return exams;
    }

    /**
     * Returns the first match, or null when the ID is absent. The workers rely on that null to
     * stop early.
     */
    private DistributeExamInfo getExamInfoByExamID(int examID, List<DistributeExamInfo> exams) {
        for (DistributeExamInfo exam : exams) {
            if (exam.examID.equals(String.valueOf(examID))) {
                return exam;
            }
        }
        return null;
    }

    private List<DistributeExamInfo> getExamInfoByOwnerID(int ownerID,
            List<DistributeExamInfo> exams) {
        List<DistributeExamInfo> reportExams = new ArrayList<DistributeExamInfo>();
        for (DistributeExamInfo exam : exams) {
            // Plain int comparison: every exam whose ownerID equals the requested exam's owner
            // joins the group.
            if (exam.ownerID == ownerID) {
                reportExams.add(exam);
            }
        }
        return reportExams;
    }

    private List<DistributeExamInfo> getExamInfoByReportID(String reportID,
            List<DistributeExamInfo> exams) {
        List<DistributeExamInfo> reportExams = new ArrayList<DistributeExamInfo>();
        for (DistributeExamInfo exam : exams) {
            if (exam.reportID.equals(reportID)) {
                reportExams.add(exam);
            }
        }
        return reportExams;
    }

    /**
     * Returns the owner with the smallest count. Example: counts {5:2, 7:0, 9:1} sort to 7, 9, 5,
     * so 7 is returned. Collections.sort is stable, so tied owners keep the Hashtable's iteration
     * order, which does not follow insertion order. An empty table makes list.get(0) throw
     * IndexOutOfBoundsException.
     */
    private int getNextOwnerID(Hashtable<Integer, Integer> distributedCountTable) {
        List<Map.Entry<Integer, Integer>> list = new ArrayList<Map.Entry<Integer, Integer>>(
                distributedCountTable.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
                // Integer.compareTo orders the counts ascending without subtracting, so large
                // counts cannot overflow the comparison.
                return o1.getValue().compareTo(o2.getValue());
            }
        });

        return list.get(0).getKey().intValue();
    }
}
