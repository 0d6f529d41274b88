/*
 * Queues, removes and cleans up delayed report sharing jobs. addReportSharingJob first filters a
 * report through RISShareRule. It then looks at the trigger event, whether the report already has
 * queued jobs, and whether it is the report currently being shared. From these it inserts a new
 * job, replaces the queued ones, deletes them or does nothing. The monitor pulls due jobs with
 * getSinglePendingReportSharingJob, deletes them on success and passes failures to
 * handleFailedReportSharingJob. The monitor reference is static, so all instances share it.
 */
package com.ge.med.xds;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.util.ConfigUtil;
import com.ge.med.xds.dao.CurrentProcessingReportDAO;
import com.ge.med.xds.dao.ReportSharingJobDAO;
import com.ge.med.xds.model.ReportSharingJob;
import com.ge.med.xds.rule.RISShareRule;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ReportSharingJobMgr {
	private static final Logger logger = Logger
			.getLogger(ReportSharingJobMgr.class);
	/**
	 * Supplied by the caller; every job query and change goes through it.
	 */
	private ReportSharingJobDAO dao;
	/**
	 * Set by the ReportSharingJobMonitor constructor and null until one is built.
	 */
	private static ReportSharingJobMonitor monitor;
	
	public static void setReportSharingJobMonitor(ReportSharingJobMonitor reportSharingJobMonitor){
		monitor = reportSharingJobMonitor;
	}
	
	public static ReportSharingJobMonitor getMonitor() {
		return monitor;
	}

	public ReportSharingJobMgr(ReportSharingJobDAO dao) {
		this.dao = dao;
	}

	public void addReportSharingJob(int reportID, String addDate,
			String addTime, String triggerEvent) throws ServException {

		try {
			if (!needShare(reportID, triggerEvent)) {
				logger.warn("The report needn't share. [" + reportID + "]");
				return;
			}

			List<ReportSharingJob> reportSharingJobs = dao
					.getReportSharingJob(reportID);
			// Id of the report the monitor is sharing at this moment. Comparing it with reportID
			// decides whether queued jobs may be replaced or the new job must be added beside
			// them.
			int processingReportID = new CurrentProcessingReportDAO()
					.getCurrentProcessingReportID();

			// The due time is the add date and time plus the configured delay, combined by
			// DateUtil.addMillSecond.
			Date sendTime = DateUtil.addMillSecond(addDate, addTime,
					getDelayTime());

			// An approval with queued jobs replaces them unless the report is mid-share, in which
			// case the new job is added beside them. With no queued jobs the approval is simply
			// inserted.
			if (triggerEvent.equals("reportApproved")) {

				if (reportSharingJobs.size() > 0) {

					if (processingReportID != reportID) {
						dao.replaceOldJob(reportID, sendTime, triggerEvent,
								reportSharingJobs);
					} else {
						dao.insertReportSharingJob(reportID, sendTime,
								triggerEvent);
					}
				} else {
					dao.insertReportSharingJob(reportID, sendTime, triggerEvent);
				}
			}

			// A cancel while the report is mid-share is queued. Otherwise it replaces the queued
			// jobs when the first of them is an image match, and clears them in any other case.
			// With nothing queued, the cancel is queued only if the report was shared before (last
			// task id not 0).
			if (triggerEvent.equals("cancelReportApproved")) {
				if (reportSharingJobs.size() > 0) {

					if (processingReportID == reportID) {
						dao.insertReportSharingJob(reportID, sendTime,
								triggerEvent);
					} else {
						if (reportSharingJobs.get(0).getSharingTriggerEvent().equals("match")) {
							dao.replaceOldJob(reportID, sendTime, triggerEvent,
									reportSharingJobs);
						} else {
							dao.deleteReportSharingJob(reportID);
						}
					}

				} else {
					if (getLastSharingTaskID(reportID) != 0) {
						dao.insertReportSharingJob(reportID, sendTime,
								triggerEvent);
					} else {
						dao.deleteReportSharingJob(reportID);
					}
				}

			}

			// An image match is queued only if the report is mid-share with jobs waiting or, with
			// none waiting, has been shared before; every other case adds nothing.
			if (triggerEvent.equals("match")) {
				if (reportSharingJobs.size() > 0) {

					if (processingReportID == reportID) {
						dao.insertReportSharingJob(reportID, sendTime,
								triggerEvent);
					}

				} else {
					if (getLastSharingTaskID(reportID) != 0) {
						dao.insertReportSharingJob(reportID, sendTime,
								triggerEvent);
					}
				}

			}

		} catch (Exception e) {
			// Every failure, runtime errors included, is logged and rethrown as ServException
			// carrying only the message.
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}

	}

	protected Integer getDelayTime() {
		return Integer.valueOf(ConfigUtil
				.getGlobalPropertyValue(XDSConfiguration.XDS_SOURCE_SHARE_DELAY_TIME));
	}

	protected boolean needShare(int reportID, String triggerEvent)
			throws ServException {
		return new RISShareRule().needShare(reportID, triggerEvent);
	}

	public void deleteReportSharingJobByJobID(int jobID) throws ServException {
		try {
			dao.deleteReportSharingJobByJobID(jobID);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * @return ReportSharingJob or null
	 */
	public ReportSharingJob getSinglePendingReportSharingJob(Date sendTime)
			throws ServException {
		try {
			return dao.getSinglePendingReportSharingJob(sendTime);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Decides which of the report's jobs to drop after a failure. A failed approval drops any
	 * match or cancel jobs queued for the report, and a queued cancel also drops the failed
	 * approval itself. A failed match or cancel is always dropped. Otherwise clearUpSharingJob
	 * gets needDeleteCurrentJob false, along with the error and send time the caller set on the
	 * job.
	 */
	public void handleFailedReportSharingJob(ReportSharingJob reportSharingJob)
			throws ServException {
		try {
			List<Integer> deleteJobIds = new ArrayList<Integer>();
			List<ReportSharingJob> reportSharingJobs = dao
					.getReportSharingJob(reportSharingJob.getReportId());
			boolean needDeleteCurrentJob = false;
			if (reportSharingJob.getSharingTriggerEvent().equals(
					"reportApproved")) {
				for (ReportSharingJob postSharingJob : reportSharingJobs) {
					if (postSharingJob.getSharingTriggerEvent().equals("match")) {
						deleteJobIds.add(postSharingJob.getId());
					}
					if (postSharingJob.getSharingTriggerEvent().equals(
							"cancelReportApproved")) {
						deleteJobIds.add(postSharingJob.getId());
						needDeleteCurrentJob = true;
					}
				}
			}
			if (reportSharingJob.getSharingTriggerEvent().equals("match")) {
				needDeleteCurrentJob = true;
			}

			if (reportSharingJob.getSharingTriggerEvent().equals(
					"cancelReportApproved")) {
				needDeleteCurrentJob = true;
			}
			if (needDeleteCurrentJob){
				deleteJobIds.add(reportSharingJob.getId());
			}
			
			dao.clearUpSharingJob(reportSharingJob, deleteJobIds,
					needDeleteCurrentJob);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Resolves exam ids to report ids and queues each report in turn. Null or empty input does
	 * nothing, and a ServException for one report stops the loop, so later reports are not queued.
	 */
	public void addReportSharingJob(String[] examIDs, String addDate,
			String addTime, String triggerEvent) throws ServException {

		try {
			if (examIDs == null || examIDs.length == 0) {
				return;
			}
			String[] reportIDs = ExamInfoTM.instance()
					.getReportIDsbyExamIDs(examIDs);

			for (String reportID : reportIDs) {
				addReportSharingJob(Integer.valueOf(reportID).intValue(),
						addDate, addTime, triggerEvent);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * The cancel and match branches above treat a return of 0 as never shared.
	 */
	protected int getLastSharingTaskID(int reportID) throws Exception {
		return new RISSharingInfoMgr().getLastSharingTaskIDByReportID(reportID);
	}
}
