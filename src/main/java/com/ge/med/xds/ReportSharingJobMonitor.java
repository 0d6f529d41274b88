/*
 * Runs a background loop that turns due report sharing jobs into sharing tasks. The constructor
 * wires its managers, registers itself with ReportSharingJobMgr and starts a monitored thread, so
 * polling begins before the constructor returns. Each pass fetches due jobs one at a time. For
 * each job it marks the report as being processed and creates a sharing task through
 * SharingTaskMgr. It then writes the task's document files from the stored report, records the
 * studies shared, and deletes or reschedules the job. ReportSharingJobMgr reads the
 * current-processing id written here when deciding how to queue new events.
 */
package com.ge.med.xds;

import com.ge.med.dragon.rispacs.db.tableviewman.ReportTM;
import com.ge.med.dragon.rispacs.management.GeneralMonitoredThread;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.dragon.rispacs.utils.FileUtil;
import com.ge.med.xds.dao.CurrentProcessingReportDAO;
import com.ge.med.xds.dao.ReportSharingJobDAO;
import com.ge.med.xds.model.DocumentInfo;
import com.ge.med.xds.model.DocumentPropertyKey;
import com.ge.med.xds.model.ReportSharingJob;
import com.ge.med.xds.model.SharingTask;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ReportSharingJobMonitor implements Runnable {
	private static final Logger LOGGER = Logger
			.getLogger(SharingTaskMonitor.class);
	
	private static final String REPORT_SHARING_JOB_MONITOR_NAME = "ReportSharingJob Monitor";
	
	/**
	 * Pause in milliseconds between polling passes, passed to Thread.sleep.
	 */
	private long period;
	/**
	 * Added to the current time to give a failed job its next send time.
	 */
	private long retryIntervalTime;
	private SharingTaskMgr sharingTaskMgr;
	private ReportSharingJobMgr reportSharingJobMgr;
	private RISSharingInfoMgr sharingInfoMgr;

	public ReportSharingJobMonitor(SharingTaskMgr sharingTaskMgr, long period,
			long retryIntervalTime) {
		this.period = period;
		this.retryIntervalTime = retryIntervalTime;
		this.sharingTaskMgr = sharingTaskMgr;
		this.sharingInfoMgr=new RISSharingInfoMgr();
		ReportSharingJobMgr.setReportSharingJobMonitor(this);
		this.reportSharingJobMgr = new ReportSharingJobMgr(
				new ReportSharingJobDAO());
		// Registering with ThreadMonitor before the start lets it track the thread. Setters called
		// after construction change fields that the running loop already reads.
		IMonitoredThread monitoredThread = new GeneralMonitoredThread<>(REPORT_SHARING_JOB_MONITOR_NAME, this);
		ThreadMonitor.getInstance().addThread(monitoredThread);
		monitoredThread.start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				// The cutoff stays fixed for the whole pass, so any job rescheduled during the
				// pass gets a send time later than it.
				Date sendTime = new Date(System.currentTimeMillis());
				LOGGER.debug("Start get single pending report sharing job when "
						+ sendTime);
				ReportSharingJob reportSharingJob = null;
				// A job that could not be deleted or rescheduled ends the pass, or it would be
				// fetched again at once.
				while ((reportSharingJob = reportSharingJobMgr
						.getSinglePendingReportSharingJob(sendTime)) != null) {
					if (!processReportSharingJob(reportSharingJob)) {
						break;
					}
				}
				// Runs after the inner loop drains or breaks. An interrupt during the sleep ends
				// the thread quietly, while any other exception stops it for good after logging.
				Thread.sleep(this.period);
			}
		} catch(InterruptedException e){
			LOGGER.debug("ReportSharingJob Monitor is interrupted.");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			LOGGER.error("ReportSharingJob Monitor is shutdown by exception.");
		}
	}

	/**
	 * Returns false only when the follow-up delete or reschedule fails, which tells the caller to
	 * end the pass. A failed share still returns true once its retry is recorded.
	 */
	private boolean processReportSharingJob(ReportSharingJob reportSharingJob) {
		String errorMessage = null;
		try {
			LOGGER.debug("Process report sharing job : ["
					+ reportSharingJob.getId() + "] ...");
			CurrentProcessingReportDAO currentProcessingReportDAO = new CurrentProcessingReportDAO();
			// Marks this report as in progress, so events arriving meanwhile are queued beside
			// this job rather than replacing it; the mark is reset to 0 after the share.
			currentProcessingReportDAO.updateCurrentProcessingReportID(reportSharingJob.getReportId());
			Map<String, Object> properties = new HashMap<String, Object>();
			// The trigger event travels as a document property, which RISShareTypeMgr reads to
			// choose the task type.
			properties.put(DocumentPropertyKey.TRIGGER_EVENT.name(), reportSharingJob.getSharingTriggerEvent());
			DocumentInfo documentInfo = new DocumentInfo(String.valueOf(reportSharingJob.getReportId()), properties);
			List<DocumentInfo> documentInfos = new ArrayList<DocumentInfo>();
			documentInfos.add(documentInfo);
			SharingTask sharingTask = sharingTaskMgr.addSharingTask(documentInfos);
			// The document files are written after the task exists, because their target paths
			// come from the task.
			createXDSDocument(reportSharingJob.getReportId(),sharingTask.getDocumentPaths());
			sharingInfoMgr.addSharingInfo(reportSharingJob,
					sharingTask.getId());
			currentProcessingReportDAO.updateCurrentProcessingReportID(0);
			LOGGER.debug("Report sharing job :["+reportSharingJob.getId()+"] processed successful.");
		} catch (Exception e) {
			errorMessage = e.getMessage();
			LOGGER.error("Report sharing job : [" + reportSharingJob.getId()
					+ "] processed failed, error:" + errorMessage, e);
		}

		try {
			if (errorMessage == null) {
				reportSharingJobMgr.deleteReportSharingJobByJobID(reportSharingJob.getId());
			} else {
				// A failure keeps the error text and moves the send time retryIntervalTime
				// milliseconds ahead before the failure rules decide which jobs to drop.
				reportSharingJob.setErrorMessage(errorMessage);
				reportSharingJob.setSendTime(new Date(System.currentTimeMillis()
						+ retryIntervalTime));
				reportSharingJobMgr.handleFailedReportSharingJob(reportSharingJob);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
		return true;
	}
	
	public RISSharingInfoMgr getSharingInfoMgr() {
		return sharingInfoMgr;
	}

	public void setSharingInfoMgr(RISSharingInfoMgr sharingInfoMgr) {
		this.sharingInfoMgr = sharingInfoMgr;
	}

	/**
	 * Fills every document path of the task with the same content. When the stored report file's
	 * path is known, each path gets a copy of it; otherwise each gets a one-page A4 PDF saying the
	 * previous report is invalid. PDF errors are rethrown as IOException, and the PDF document is
	 * closed in every case.
	 */
	protected void createXDSDocument(int reportID, Map<String, String> documentPaths)
			throws SQLException, IOException {
		String reportFileName = getReportFileName(reportID);
		for(String documentPath : documentPaths.values()){
			if (StringUtils.isEmpty(reportFileName)) {
				Document document = new Document(PageSize.A4);
				try {
					PdfWriter.getInstance(document, new FileOutputStream(
							documentPath));
					document.open();
					Paragraph p = new Paragraph("previous report is invalid");
					document.add(p);
				} catch (DocumentException e) {
					throw new IOException(e.getMessage(), e);
				} finally {
					document.close();
				}
			} else {
				FileUtil.copy(new File(reportFileName), new File(documentPath));
			}
		}
		
	}

	protected String getReportFileName(int reportID) throws SQLException {
		return ReportTM.instance().queryReportPath(String.valueOf(reportID));
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public long getRetryIntervalTime() {
		return retryIntervalTime;
	}

	public void setRetryIntervalTime(long retryIntervalTime) {
		this.retryIntervalTime = retryIntervalTime;
	}

	public SharingTaskMgr getSharingTaskMgr() {
		return sharingTaskMgr;
	}

	public void setSharingTaskMgr(SharingTaskMgr sharingTaskMgr) {
		this.sharingTaskMgr = sharingTaskMgr;
	}

	public ReportSharingJobMgr getReportSharingJobMgr() {
		return reportSharingJobMgr;
	}

	public void setReportSharingJobMgr(ReportSharingJobMgr reportSharingJobMgr) {
		this.reportSharingJobMgr = reportSharingJobMgr;
	}
	
	
}
