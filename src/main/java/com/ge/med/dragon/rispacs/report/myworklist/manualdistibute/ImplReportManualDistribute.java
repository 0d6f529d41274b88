/*
 * Reassigns exam reports between users: manual distribution to one or several new owners,
 * forwarding, and sending back to an ownerless state, each with a plain and a waiting variant.
 * Each public method walks the requested exam IDs, skips any exam already collected in its dealt
 * or undealt list, and hands the rest to a private worker. The worker opens its own pooled
 * connection, loads the exams of the same order through the fetcher chosen by MyWlConfig, and
 * picks the group of exams that must move together. It then either updates every exam in that
 * group (owner rows, history, a RISUnSynchroMess message and an audit event) or, when a lock or
 * status check blocks it, records one failed audit event and files the group as undealt. The
 * public methods return how many exams were moved, group members included, and turn any
 * SQLException into a ServException that stops the batch.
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

public class ImplReportManualDistribute implements IManualDistributeExams
{
	private static final Logger LOGGER = Logger.getLogger(ImplReportManualDistribute.class);
	/**
	 * Loaded once when the class initialises, so every ServException thrown here carries the same
	 * message text and the SQLException detail reaches only the log.
	 */
	private static final String SERVER_ERROR = Messages.getString("ServerError");

	/**
	 * Distributes each requested exam, with its group, to newOwnerID. Every ID must parse as an
	 * integer, because a NumberFormatException is not caught here and escapes the loop. Example:
	 * for IDs 10 and 11 where 11 shares a report with 10, the first worker call moves both, the
	 * check then finds 11 in dealedExams and skips it, and the result is 2.
	 */
	@Override
	public int distributeReport(int operatorID, int newOwnerID, String[] examIDs, AuditCommon auditCom) throws ServException
	{
		LOGGER.debug("distribute report newOwnerID:" + newOwnerID + "; forwarder_ID:" + operatorID);
		// Both lists are shared by every worker call in the batch; they grow by whole groups and
		// serve as the skip set, and dealedExams also gives the count returned.
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		// Read once per batch, so every exam in one call is grouped by the same fetcher.
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs)
		{
			try
			{
				// An exam already moved or refused as part of an earlier exam's group is not
				// fetched again. An exam the worker could not find is in neither list, so it is
				// tried again if its ID appears twice.
				if ( !inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams))
				{
					this.distributeReport(examID, operatorID, newOwnerID, dealedExams, undealedExams, examIDs, distributeSameOrderType, auditCom);
				}
			}
			catch (SQLException e)
			{
				LOGGER.error(e.getMessage(), e);
				// The batch stops here; exams handled in earlier iterations are not revisited and
				// the caller receives no count.
				throw new ServException(SERVER_ERROR);
			}
		}
		// Counts every exam moved, including group members pulled in by another requested ID;
		// refused exams and IDs that were not found add nothing.
		return dealedExams.size();
	}

	/**
	 * Same batch loop as distributeReport, but each exam goes through the waiting worker, which
	 * groups by owner only and does not check locks.
	 */
	@Override
	public int distributeWaitingReport(int operatorID, int newOwnerID, String[] examIDs, AuditCommon auditCom) throws ServException
	{
		LOGGER.debug("distribute report newOwnerID:" + newOwnerID + "; forwarder_ID:" + operatorID);
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs)
		{
			try
			{
				if ( !inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams))
				{
					this.distributeWaitingReport(examID, operatorID, newOwnerID, dealedExams, undealedExams, examIDs, distributeSameOrderType, auditCom);
				}
			}
			catch (SQLException e)
			{
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
		}
		return dealedExams.size();
	}

	/**
	 * Exams are spread across newOwnerIDs by always giving the next one to the owner with the
	 * fewest exams so far. Every exam goes through the ordinary report path.
	 */
	@Override
	public int distributeReportToMultiPerson(int operatorID, int[] newOwnerIDs, String[] examIDs, AuditCommon auditCom) throws ServException
	{
		// The count table maps each candidate owner to the number of exams given so far; duplicate
		// owner IDs collapse into one entry. newOwnerIDs must be non-empty whenever examIDs is,
		// because getNextOwnerID reads the first entry of the sorted list and an empty table makes
		// that read throw.
		LOGGER.debug("distribute waiting report to multi owners. operatorID is:" + operatorID);
		Hashtable<Integer, Integer> distributedCountTable = new Hashtable<Integer, Integer>();
		for (int i : newOwnerIDs)
		{
			distributedCountTable.put(i, 0);
		}
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs)
		{
			// The owner is chosen before the skip check, so a skipped exam still uses up a choice
			// but adds zero to that owner's count.
			int nextOwnerID = getNextOwnerID(distributedCountTable);
			int oldSize = dealedExams.size();
			try
			{
				if ( !inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams))
				{
					this.distributeReport(examID, operatorID, nextOwnerID, dealedExams, undealedExams, examIDs, distributeSameOrderType, auditCom);
				}
			}
			catch (SQLException e)
			{
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
			int newSize = dealedExams.size();
			Integer currentCount = distributedCountTable.get(nextOwnerID);
			// The owner is charged for the whole group the worker moved, and a refused group adds
			// nothing. Example: owners 4 and 9 start at 0; exam 100 shares a report with 101 and
			// 102, so owner 4 reaches 3; 101 and 102 are then skipped, adding 0 to owner 9; exam
			// 103 then goes to owner 9.
			distributedCountTable.put(nextOwnerID, (currentCount.intValue() + newSize - oldSize));
		}
		return dealedExams.size();
	}

	/**
	 * Same least-loaded rotation as distributeReportToMultiPerson, driving the waiting worker
	 * instead; an owner is charged for every exam of the owner group that the worker moved to
	 * status 5.
	 */
	@Override
	public int distributeWaitingReportToMultiPerson(int operatorID, int[] newOwnerIDs, String[] examIDs, AuditCommon auditCom) throws ServException
	{
		LOGGER.debug("distribute waiting report to multi owners. operatorID is:" + operatorID);
		Hashtable<Integer, Integer> distributedCountTable = new Hashtable<Integer, Integer>();
		for (int i : newOwnerIDs)
		{
			distributedCountTable.put(i, 0);
		}
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs)
		{
			int nextOwnerID = getNextOwnerID(distributedCountTable);
			int oldSize = dealedExams.size();
			try
			{
				if ( !inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams))
				{
					this.distributeWaitingReport(examID, operatorID, nextOwnerID, dealedExams, undealedExams, examIDs, distributeSameOrderType, auditCom);
				}
			}
			catch (SQLException e)
			{
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
			int newSize = dealedExams.size();
			Integer currentCount = distributedCountTable.get(nextOwnerID);
			distributedCountTable.put(nextOwnerID, (currentCount.intValue() + newSize - oldSize));
		}
		return dealedExams.size();
	}

	/**
	 * Batch loop for forwarding; its worker checks and groups exactly like the distribution worker
	 * but clears the send-back doctor with removeSendBackDoctor and writes Forward history.
	 */
	@Override
	public int forwardReport(int operatorID, int newOwnerID, String[] examIDs, AuditCommon auditCom) throws ServException
	{
		LOGGER.debug("Forward report to newOwnerID:" + newOwnerID + "; operatorID: " + operatorID);
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs)
		{
			try
			{
				if ( !inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams))
				{
					// The forward workers take distributeSameOrderType before examIDs, the reverse
					// of the distribution workers' parameter order.
					this.forwardReport(examID, operatorID, newOwnerID, dealedExams, undealedExams, distributeSameOrderType, examIDs, auditCom);
				}
			}
			catch (SQLException e)
			{
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
		}
		return dealedExams.size();
	}

	/**
	 * Batch loop for forwarding waiting reports; each group is the requested exam's owner group,
	 * set to status 5 and recorded as Forward history.
	 */
	@Override
	public int forwardWaitingReport(int operatorID, int newOwnerID, String[] examIDs, AuditCommon auditCom) throws ServException
	{
		LOGGER.debug("Forward waiting report to newOwnerID:" + newOwnerID + "; operatorID: " + operatorID);
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs)
		{
			try
			{
				if ( !inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams))
				{
					this.forwardWaitingReport(examID, operatorID, newOwnerID, dealedExams, undealedExams, distributeSameOrderType, examIDs, auditCom);
				}
			}
			catch (SQLException e)
			{
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
		}
		return dealedExams.size();
	}

	/**
	 * Batch loop for sending exams back; personID is logged as the operator and passed to the
	 * worker, which hands it to sendbackByExam and to the history record.
	 */
	@Override
	public int sendBack(String[] examIDs, int personID, AuditCommon auditCom) throws ServException
	{
		LOGGER.debug("Send back report. examID : " + ArrayUtils.toString(examIDs) + "; operatorID = " + personID);
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs)
		{
			try
			{
				if ( !inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams))
				{
					// The send-back workers receive no examIDs, so their groups are drawn from the
					// whole order.
					this.sendBack(examID, personID, dealedExams, undealedExams, distributeSameOrderType, auditCom);
				}
			}
			catch (SQLException e)
			{
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
		}
		return dealedExams.size();
	}

	/**
	 * Batch loop for sending waiting reports back; unlike sendBack, its worker requires no
	 * positive owner and ignores locks.
	 */
	@Override
	public int sendBackWaiting(String[] examIDs, int personID, AuditCommon auditCom) throws ServException
	{
		LOGGER.debug("Send back waiting report. examID : " + ArrayUtils.toString(examIDs) + "; operatorID = " + personID);
		List<DistributeExamInfo> dealedExams = new ArrayList<DistributeExamInfo>();
		List<DistributeExamInfo> undealedExams = new ArrayList<DistributeExamInfo>();
		int distributeSameOrderType = MyWlConfig.getDistributeSameOrderType();
		for (String examID : examIDs)
		{
			try
			{
				if ( !inExamList(Integer.parseInt(examID), dealedExams) && !inExamList(Integer.parseInt(examID), undealedExams))
				{
					this.sendBackWaiting(examID, personID, dealedExams, undealedExams, distributeSameOrderType, auditCom);
				}
			}
			catch (SQLException e)
			{
				LOGGER.error(e.getMessage(), e);
				throw new ServException(SERVER_ERROR);
			}
		}
		return dealedExams.size();
	}

	/**
	 * Moves the requested exam and the exams that must travel with it, all through one pooled
	 * connection. Candidates are the order's exams narrowed to IDs also present in examIDs, so a
	 * sibling the caller did not request is never moved. Returns false when the exam is not found
	 * or a lock blocks the group, true otherwise; the public callers ignore the value and read the
	 * lists instead.
	 */
	private boolean distributeReport(String examID, int operatorID, int newOwnerID, List<DistributeExamInfo> dealedExams, List<DistributeExamInfo> undealedExams, String[] examIDs, int distributeSameOrderType, AuditCommon auditCom)
			throws SQLException
	{
		LOGGER.debug("distribute report. examID : " + examID + "; operatorID = " + operatorID);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> distributeExams = new ArrayList<DistributeExamInfo>();
		boolean distribute = true;
		try
		{
			// Loading the whole order lets the grouping and lock checks see the other exams of
			// that order, not just the requested one.
			List<DistributeExamInfo> originalExams = OrderExamFetcherFactory.generateOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn, examID);
			List<DistributeExamInfo> exams = filterExamInfo(originalExams, examIDs);
			// The requested ID is always in examIDs, so it is missing here only when the fetcher
			// did not return it; the early return then leaves both lists untouched and writes no
			// audit event.
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), exams);
			if (examInfo == null)
			{
				return false;
			}
			// Status 3 groups by current owner, statuses 7 and 5 by shared reportID; any other
			// status leaves the group empty, so the loop below changes nothing and the method
			// still returns true.
			if ("3".equals(examInfo.examStatus))
			{
				distributeExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
				for (DistributeExamInfo myExam : distributeExams)
				{
					// One locked exam blocks the whole group, so an exam is never moved apart from
					// the others it is grouped with.
					if (myExam.locked > 0)
					{
						distribute = false;
						LOGGER.debug("Report is locked, ExamInfo is:" + myExam);
						break;
					}
				}
			}
			else if ("7".equals(examInfo.examStatus) || "5".equals(examInfo.examStatus))
			{
				distributeExams = getExamInfoByReportID(examInfo.reportID, exams);
				for (DistributeExamInfo myExam : distributeExams)
				{
					if (myExam.locked > 0)
					{
						distribute = false;
						LOGGER.debug("Report is locked, ExamInfo is:" + myExam);
						break;
					}
				}
			}
			if (distribute)
			{
				// One timestamp is taken for the whole group, so all its history rows carry the
				// same date.
				String distributeDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : distributeExams)
				{
					DistributeTM.changeOwnerByManualDistribute(conn, operatorID, newOwnerID, myExam.examID);
					DistributeTM.removePostProcessingSendBackDoctor(Integer.valueOf(myExam.examID), conn);
					// setExamLevelOwner receives the exam's fetched status here, whereas the
					// waiting workers first set it to 5.
					DistributeTM.setExamLevelOwner(Integer.valueOf(myExam.examID), myExam.getExamStatus(), newOwnerID, conn);
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(newOwnerID + "", distributeDate, 0, operatorID + "", "ManualDistribute");
					DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					// The login name is looked up once per exam, so a group of n exams gives n
					// lookups and n success events with code 84.
					String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
					AuditUtil.auditOperationEventByExamID(userName, 84, myExam.examID, auditCom, null, true, null);
				}
				// Adding the whole group is what lets the caller's skip check pass over sibling
				// IDs later in the batch.
				dealedExams.addAll(distributeExams);
			}
			else
			{
				String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
				// A refusal is audited once, against the requested ID only, while every exam of
				// the blocked group goes to undealedExams so later IDs in it are skipped without
				// another audit.
				AuditUtil.auditOperationEventByExamID(userName, 84, examID, auditCom, null, false, null);
				undealedExams.addAll(distributeExams);
			}
		}
		finally
		{
			// Runs on every exit, including the early not-found return and any SQLException from
			// the steps above.
			DatabaseUtil.safeCloseConnection(conn);
		}
		return distribute;
	}

	/**
	 * Waiting distribution: ownership is written only through setExamLevelOwner, with no
	 * changeOwnerByManualDistribute call and no send-back cleanup.
	 */
	private boolean distributeWaitingReport(String examID, int operatorID, int newOwnerID, List<DistributeExamInfo> dealedExams, List<DistributeExamInfo> undealedExams, String[] examIDs, int distributeSameOrderType, AuditCommon auditCom)
			throws SQLException
	{
		LOGGER.debug("distribute waiting report. examID : " + examID + "; operatorID = " + operatorID);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> distributeExams = new ArrayList<DistributeExamInfo>();
		// Starts false, so a status other than 3 or 7 is refused and audited as a failure, unlike
		// the distribution worker.
		boolean distribute = false;
		try
		{
			List<DistributeExamInfo> originalExams = OrderExamFetcherFactory.generateOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn, examID);
			List<DistributeExamInfo> exams = filterExamInfo(originalExams, examIDs);
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), exams);
			if (examInfo == null)
			{
				return false;
			}
			if ((String.valueOf(3)).equals(examInfo.examStatus) || (String.valueOf(7)).equals(examInfo.examStatus))
			{
				distributeExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
				// The owner group always contains the requested exam itself, since it shares its
				// own ownerID, so for status 3 or 7 this is always true.
				distribute = !distributeExams.isEmpty();
			}
			if (distribute)
			{
				String distributeDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : distributeExams)
				{
					// The status is changed on the in-memory object before it reaches
					// setExamLevelOwner and saveDistributeHistory, so both record status 5 rather
					// than the fetched value.
					myExam.setExamStatus(String.valueOf(5));
					DistributeTM.setExamLevelOwner(Integer.valueOf(myExam.examID), myExam.getExamStatus(), newOwnerID, conn);
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(newOwnerID + "", distributeDate, 0, operatorID + "", "ManualDistribute");
					DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
					AuditUtil.auditOperationEventByExamID(userName, 84, myExam.examID, auditCom, null, true, null);
				}
				dealedExams.addAll(distributeExams);
			}
			else
			{
				String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
				AuditUtil.auditOperationEventByExamID(userName, 84, examID, auditCom, null, false, null);
				undealedExams.addAll(distributeExams);
			}
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(conn);
		}
		return distribute;
	}

	/**
	 * Same grouping as the distribution worker: status 3 by owner, 5 or 7 by report, and any
	 * locked exam blocks the group; the per-exam writes differ only in the send-back cleanup call
	 * and the Forward history type.
	 */
	private boolean forwardReport(String examID, int operatorID, int newOwnerID, List<DistributeExamInfo> dealedExams, List<DistributeExamInfo> undealedExams, int distributeSameOrderType, String[] examIDs, AuditCommon auditCom)
			throws SQLException
	{
		LOGGER.debug("forward report. examID : " + examID + "; operatorID = " + operatorID);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> forwardExams = new ArrayList<DistributeExamInfo>();
		boolean forward = true;
		try
		{
			List<DistributeExamInfo> originalExams = OrderExamFetcherFactory.generateOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn, examID);
			List<DistributeExamInfo> exams = filterExamInfo(originalExams, examIDs);
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), exams);
			if (examInfo == null)
			{
				return false;
			}
			if ("3".equals(examInfo.examStatus))
			{
				forwardExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
				for (DistributeExamInfo myExam : forwardExams)
				{
					if (myExam.locked > 0)
					{
						forward = false;
						LOGGER.debug("Report is locked, ExamInfo is:" + myExam);
						break;
					}
				}
			}
			else if ("7".equals(examInfo.examStatus) || "5".equals(examInfo.examStatus))
			{
				forwardExams = getExamInfoByReportID(examInfo.reportID, exams);
				for (DistributeExamInfo myExam : forwardExams)
				{
					if (myExam.locked > 0)
					{
						forward = false;
						LOGGER.debug("Report is locked, ExamInfo is:" + myExam);
						break;
					}
				}
			}
			if (forward)
			{
				String forwardDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : forwardExams)
				{
					DistributeTM.changeOwnerByManualDistribute(conn, operatorID, newOwnerID, myExam.examID);
					DistributeTM.removeSendBackDoctor(Integer.valueOf(myExam.examID), conn);
					DistributeTM.setExamLevelOwner(Integer.valueOf(myExam.examID), myExam.getExamStatus(), newOwnerID, conn);
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(newOwnerID + "", forwardDate, 0, operatorID + "", "Forward");
					DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
					AuditUtil.auditOperationEventByExamID(userName, 84, myExam.examID, auditCom, null, true, null);
				}
				dealedExams.addAll(forwardExams);
			}
			else
			{
				String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
				AuditUtil.auditOperationEventByExamID(userName, 84, examID, auditCom, null, false, null);
				undealedExams.addAll(forwardExams);
			}
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(conn);
		}
		return forward;
	}

	/**
	 * Forward variant of the waiting worker: the owner group of a status 3 or 7 exam is set to
	 * status 5 and given to newOwnerID without any lock check; other statuses are refused.
	 */
	private boolean forwardWaitingReport(String examID, int operatorID, int newOwnerID, List<DistributeExamInfo> dealedExams, List<DistributeExamInfo> undealedExams, int distributeSameOrderType, String[] examIDs, AuditCommon auditCom)
			throws SQLException
	{
		LOGGER.debug("forward waiting report. examID : " + examID + "; operatorID = " + operatorID);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> forwardExams = new ArrayList<DistributeExamInfo>();
		boolean forward = false;
		try
		{
			List<DistributeExamInfo> originalExams = OrderExamFetcherFactory.generateOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn, examID);
			List<DistributeExamInfo> exams = filterExamInfo(originalExams, examIDs);
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), exams);
			if (examInfo == null)
			{
				return false;
			}
			if ((String.valueOf(3)).equals(examInfo.examStatus) || (String.valueOf(7)).equals(examInfo.examStatus))
			{
				forwardExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
				forward = !forwardExams.isEmpty();
			}
			if (forward)
			{
				String forwardDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : forwardExams)
				{
					myExam.setExamStatus(String.valueOf(5));
					DistributeTM.setExamLevelOwner(Integer.valueOf(myExam.examID), myExam.getExamStatus(), newOwnerID, conn);
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(newOwnerID + "", forwardDate, 0, operatorID + "", "Forward");
					DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
					AuditUtil.auditOperationEventByExamID(userName, 84, myExam.examID, auditCom, null, true, null);
				}
				dealedExams.addAll(forwardExams);
			}
			else
			{
				String userName = UserMgmtProcess.getUserLoginName(newOwnerID);
				AuditUtil.auditOperationEventByExamID(userName, 84, examID, auditCom, null, false, null);
				undealedExams.addAll(forwardExams);
			}
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(conn);
		}
		return forward;
	}

	/**
	 * Unlike the distribution and forward workers, the order's exams are not narrowed to the
	 * requested IDs, so siblings the caller never named are sent back too and counted in the
	 * caller's result. allSendBackExams and unSendBackExams are the caller's dealt and undealt
	 * lists.
	 */
	private boolean sendBack(String examID, int personID, List<DistributeExamInfo> allSendBackExams, List<DistributeExamInfo> unSendBackExams, int distributeSameOrderType, AuditCommon auditCom) throws SQLException
	{
		LOGGER.debug("Send back report. examID : " + examID + "; operatorID = " + personID);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> sendBackExams = new ArrayList<DistributeExamInfo>();
		boolean sendBack = true;
		try
		{
			List<DistributeExamInfo> exams = OrderExamFetcherFactory.generateOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn, examID);
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), exams);
			if (examInfo == null)
			{
				return false;
			}
			// Status 3 qualifies only with a positive ownerID; a status 3 exam with owner 0 or
			// less matches neither branch, leaves the group empty, changes nothing and still
			// returns true.
			if ("3".equals(examInfo.examStatus) && examInfo.ownerID > 0)
			{
				sendBackExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
				for (DistributeExamInfo myExam : sendBackExams)
				{
					if (myExam.locked > 0)
					{
						sendBack = false;
						LOGGER.debug("Report was locked, ExamInfo is:" + myExam);
						break;
					}
				}
			}
			else if ("7".equals(examInfo.examStatus) || "5".equals(examInfo.examStatus))
			{
				sendBackExams = getExamInfoByReportID(examInfo.reportID, exams);
				for (DistributeExamInfo myExam : sendBackExams)
				{
					if (myExam.locked > 0)
					{
						sendBack = false;
						LOGGER.debug("Report was locked, ExamInfo is:" + myExam);
						break;
					}
				}
			}
			if (sendBack)
			{
				String sendBackDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : sendBackExams)
				{
					// sendbackByExam gets personID, while setExamLevelOwner is given owner 0.
					DistributeTM.sendbackByExam(conn, Integer.parseInt(myExam.examID), personID);
					// personID goes into the slot where the distribution workers put the new
					// owner, and the operator slot gets "0".
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(personID + "", sendBackDate, 0, "0", "Sendback");
					DistributeTM.setExamLevelOwner(Integer.valueOf(myExam.examID), myExam.getExamStatus(), 0, conn);
					DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					// Send-back events use code 85 and the overload without a login name.
					AuditUtil.auditOperationEventByExamID(85, myExam.examID, auditCom, null, true, null);
				}
				allSendBackExams.addAll(sendBackExams);
			}
			else
			{
				AuditUtil.auditOperationEventByExamID(85, examID, auditCom, null, false, null);
				unSendBackExams.addAll(sendBackExams);
			}
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(conn);
		}
		return sendBack;
	}

	/**
	 * Waiting send-back: takes the owner group of a status 3 or 7 exam from the whole order, sets
	 * each exam to status 5 and gives it level owner 0. Locks are not checked, and unlike sendBack
	 * no exam is passed to sendbackByExam.
	 */
	private boolean sendBackWaiting(String examID, int personID, List<DistributeExamInfo> allSendBackExams, List<DistributeExamInfo> unSendBackExams, int distributeSameOrderType, AuditCommon auditCom) throws SQLException
	{
		LOGGER.debug("Send back waiting report. examID : " + examID + "; operatorID = " + personID);
		Connection conn = ConnectionPool.getConnection();
		List<DistributeExamInfo> sendBackExams = new ArrayList<DistributeExamInfo>();
		boolean sendBack = false;
		try
		{
			List<DistributeExamInfo> exams = OrderExamFetcherFactory.generateOrderExamFetcherInstance(distributeSameOrderType).getSameOrderExams(conn, examID);
			DistributeExamInfo examInfo = getExamInfoByExamID(Integer.parseInt(examID), exams);
			if (examInfo == null)
			{
				return false;
			}
			if ((String.valueOf(3)).equals(examInfo.examStatus) || (String.valueOf(7)).equals(examInfo.examStatus))
			{
				sendBackExams = getExamInfoByOwnerID(examInfo.ownerID, exams);
				// As in the other waiting workers, the group holds at least the requested exam, so
				// status 3 or 7 always succeeds.
				sendBack = !sendBackExams.isEmpty();
			}
			if (sendBack)
			{
				String sendBackDate = DateUtil.getCurrentDate();
				for (DistributeExamInfo myExam : sendBackExams)
				{
					myExam.setExamStatus(String.valueOf(5));
					DistributeTM.setExamLevelOwner(Integer.valueOf(myExam.examID), myExam.getExamStatus(), 0, conn);
					ReportDistributeInfo repDistInfo = new ReportDistributeInfo(personID + "", sendBackDate, 0, "0", "Sendback");
					DistributeHistoryDAO.saveDistributeHistory(myExam, repDistInfo, conn);
					RISUnSynchroMess.send(myExam.examID);
					AuditUtil.auditOperationEventByExamID(85, myExam.examID, auditCom, null, true, null);
				}
				allSendBackExams.addAll(sendBackExams);
			}
			else
			{
				AuditUtil.auditOperationEventByExamID(85, examID, auditCom, null, false, null);
				unSendBackExams.addAll(sendBackExams);
			}
		}
		finally
		{
			DatabaseUtil.safeCloseConnection(conn);
		}
		return sendBack;
	}

	/**
	 * The int is turned back into its decimal text to match the string examID of each entry; a
	 * null list counts as empty.
	 */
	private boolean inExamList(int examID, List<DistributeExamInfo> exams)
	{
		for (int index = 0; ((exams != null) && (index < exams.size())); index++)
		{
			if ((examID + "").equals(exams.get(index).examID))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the order's exams whose ID text appears exactly in examIDs, in fetch order. Matching
	 * is on exact text, so if a request ID differs from the fetched one only by formatting, such
	 * as leading zeros, the requested exam is filtered out and then treated as not found.
	 */
	private List<DistributeExamInfo> filterExamInfo(List<DistributeExamInfo> originalExams, String[] examIDs)
	{
		List<DistributeExamInfo> exams = new ArrayList<DistributeExamInfo>();
		List<String> examIDList = Arrays.asList(examIDs);
		for (DistributeExamInfo exam : originalExams)
		{
			if (examIDList.contains(exam.examID))
			{
				exams.add(exam);
			}
		}
		return exams;
	}

	/**
	 * Returns the first exam whose ID text equals the decimal form of examID, or null, which every
	 * worker treats as nothing to do.
	 */
	private DistributeExamInfo getExamInfoByExamID(int examID, List<DistributeExamInfo> exams)
	{
		for (DistributeExamInfo exam : exams)
		{
			if (exam.examID.equals(String.valueOf(examID)))
			{
				return exam;
			}
		}
		return null;
	}

	/**
	 * No status filter is applied, so every exam in the list held by the same owner joins the
	 * group, whatever its status.
	 */
	private List<DistributeExamInfo> getExamInfoByOwnerID(int ownerID, List<DistributeExamInfo> exams)
	{
		List<DistributeExamInfo> reportExams = new ArrayList<DistributeExamInfo>();
		for (DistributeExamInfo exam : exams)
		{
			if (exam.ownerID == ownerID)
			{
				reportExams.add(exam);
			}
		}
		return reportExams;
	}

	/**
	 * Calls equals on each exam's reportID, so every exam in the list needs a non-null reportID;
	 * the group keeps fetch order and includes the requested exam.
	 */
	private List<DistributeExamInfo> getExamInfoByReportID(String reportID, List<DistributeExamInfo> exams)
	{
		List<DistributeExamInfo> reportExams = new ArrayList<DistributeExamInfo>();
		for (DistributeExamInfo exam : exams)
		{
			if (exam.reportID.equals(reportID))
			{
				reportExams.add(exam);
			}
		}
		return reportExams;
	}

	// Picks the owner that has received the fewest exams so far.
	private int getNextOwnerID(Hashtable<Integer, Integer> distributedCountTable)
	{
		// Entries are copied to a list and sorted by count ascending. Collections.sort is stable,
		// so among tied owners the one earlier in the Hashtable's iteration order wins, which need
		// not be the order of newOwnerIDs. Example: counts {4=3, 9=0} sort to owner 9 first, so 9
		// is returned.
		List<Map.Entry<Integer, Integer>> list = new ArrayList<Map.Entry<Integer, Integer>>(distributedCountTable.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<Integer, Integer>>()
		{
			@Override
			public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2)
			{
				// Counts are compared by value; every entry was stored from an int, so no value is
				// null.
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		return ((list.get(0)).getKey()).intValue();
	}
}
