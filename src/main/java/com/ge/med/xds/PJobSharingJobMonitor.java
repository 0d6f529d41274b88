/*
 * Runs a background thread that repeatedly drains due film-sharing jobs and drives each one
 * through PJobSharingJobMgr and SharingTaskMgr. The constructor registers the thread with the
 * thread monitor and starts it, so creating an instance starts polling. Each job passes through a
 * check for other failed jobs of its exam, study UID choice and image submission, creation of a
 * sharing task, then deletion on success or rescheduling after retryIntervalTime on failure. The
 * steps report failure only by setting the errorMessage field, and each later step checks it.
 */
package com.ge.med.xds;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.management.GeneralMonitoredThread;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.xds.model.DocumentInfo;
import com.ge.med.xds.model.DocumentPropertyKey;
import com.ge.med.xds.model.PJobSharingJob;
import com.ge.med.xds.model.SharingTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class PJobSharingJobMonitor implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(PJobSharingJobMonitor.class);

    private static final String PJOB_SHARING_JOB_MONITOR_NAME = "PJobSharingJob Monitor";

    /**
     * Built here with the default DAOs rather than passed in.
     */
    private PJobSharingJobMgr pjobSharingJobMgr = new PJobSharingJobMgr();

    private SharingTaskMgr sharingTaskMgr;

    /**
     * Milliseconds slept between passes.
     */
    private long period;

    /**
     * Milliseconds added to the current time to give a failed job its next send time.
     */
    private long retryIntervalTime;

    private String errorMessage;

    /**
     * The fields are assigned before the thread starts, so run sees them set; passing null for
     * either Long throws NullPointerException when it is unboxed.
     */
    public PJobSharingJobMonitor(SharingTaskMgr sharingTaskMgr, Long period,
            Long retryIntervalTime) {
        super();

        this.sharingTaskMgr = sharingTaskMgr;
        this.period = period;
        this.retryIntervalTime = retryIntervalTime;
        LOGGER.debug("period[" + period + "]; retryIntervalTime[" + retryIntervalTime + "]");
        IMonitoredThread monitoredThread = new GeneralMonitoredThread(PJOB_SHARING_JOB_MONITOR_NAME,
                this);
        ThreadMonitor.getInstance().addThread(monitoredThread);
        monitoredThread.start();
    }

    /**
     * Drains every job due at the time fixed at the start of the pass, stopping early when a job
     * could not be deleted or rescheduled, then sleeps. A
     * ServException from the fetch ends the thread for good.
     */
    @Override
    public void run() {
        PJobSharingJob pjobSharingJob;
        Date sendTime;
        try {
            while (true) {
                // Fixing sendTime once per pass means jobs that fall due during the pass wait for
                // the next pass.
                sendTime = new Date(System.currentTimeMillis());
                LOGGER.debug("Start to getSinglePendingFilmSharingJob " + sendTime);
                // Each processed job must be deleted or moved to a later send time, or this inner
                // loop returns the same job again; when neither worked, the pass ends here.
                while ((pjobSharingJob = pjobSharingJobMgr
                        .getSinglePendingFilmSharingJob(sendTime)) != null) {
                    if (!processFilmSharingJob(pjobSharingJob)) {
                        break;
                    }
                }
                Thread.sleep(period);
            }
        } catch (InterruptedException e) {
            LOGGER.debug(PJOB_SHARING_JOB_MONITOR_NAME + " is interrupted.");
        } catch (ServException e) {
            LOGGER.error(e.getMessage(), e);
            LOGGER.error(PJOB_SHARING_JOB_MONITOR_NAME + " is shutdown by exception.");
        }
    }

    /**
     * errorMessage is instance state shared by the helper steps; it is reset here so one job's
     * failure does not carry into the next. Returns false when the job could be neither deleted
     * nor rescheduled.
     */
    private boolean processFilmSharingJob(PJobSharingJob pjobSharingJob) {
        errorMessage = null;
        LOGGER.debug("Start to process film sharing job : " + pjobSharingJob.toString());
        // A job whose exam already has another failed job is rescheduled with this message instead
        // of processed; if rescheduling throws, the code falls through and processes the job
        // anyway.
        if (existOtherFailedSharingJobOfExam(pjobSharingJob)) {
            errorMessage = "Ignore the print job [" + pjobSharingJob.getPjobUID() + "], "
                    + "because the exam has contained failed job.";
            try {
                handleFailedPJobSharingJob(pjobSharingJob);
                return true;
            } catch (ServException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        // On failure this sets errorMessage and may still return a generated UID, which then goes
        // unused because loadSharingTask is skipped.
        String studyInstanceUID = processFilmImages(pjobSharingJob);

        // only load the sharing task when the film images were processed without error
        if (StringUtils.isEmpty(errorMessage)) {
            loadSharingTask(pjobSharingJob, studyInstanceUID);
        }
        try {
            if (StringUtils.isEmpty(errorMessage)) {
                pjobSharingJobMgr.deletePJobSharingJobByJobID(pjobSharingJob.getId());
            } else {
                // failed, should handle for retry
                handleFailedPJobSharingJob(pjobSharingJob);
            }
            // Runs after either delete or reschedule, so the current-study row added in
            // processFilmImages is cleared unless the call before it throws.
            pjobSharingJobMgr.deleteCurrentPJobSharingStudy(pjobSharingJob.getExamID());

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    private boolean existOtherFailedSharingJobOfExam(PJobSharingJob sharingJob) {
        return pjobSharingJobMgr.existOtherFailedSharingJobOfExam(sharingJob.getExamID(),
                sharingJob.getPjobUID());
    }

    /**
     * Uses whatever errorMessage holds, so callers set it first; with retryIntervalTime 60000 the
     * job falls due again one minute from now.
     */
    private void handleFailedPJobSharingJob(PJobSharingJob pjobSharingJob) throws ServException {
        pjobSharingJob.setErrorMessage(errorMessage);
        pjobSharingJob.setSendTime(new Date(System.currentTimeMillis() + retryIntervalTime));
        pjobSharingJobMgr.handleFailedPJobSharingJob(pjobSharingJob);
    }

    /**
     * A relatePJob job, or an unRelatePJob job with a UID, gets a sharing task for the exam; any
     * other job is recorded with task ID 0. Either way the UID is saved for the exam. The fail
     * count is raised only here, so failures in image processing leave it unchanged.
     */
    private void loadSharingTask(PJobSharingJob pjobSharingJob, String studyInstanceUID) {
        try {
            if ("relatePJob".equals(pjobSharingJob.getSharingTriggerEvent())
                    || ("unRelatePJob"
                            .equals(pjobSharingJob.getSharingTriggerEvent())
                            && StringUtils.isNotEmpty(studyInstanceUID))) {
                LOGGER.debug("Create document with examID[" + pjobSharingJob.getExamID() + "],"
                        + "triggerEvent[" + pjobSharingJob.getSharingTriggerEvent() + "]");
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put(DocumentPropertyKey.TRIGGER_EVENT.name(),
                        pjobSharingJob.getSharingTriggerEvent());
                DocumentInfo documentInfo = new DocumentInfo(
                        String.valueOf(pjobSharingJob.getExamID()), properties);
                List<DocumentInfo> documentInfos = new ArrayList<DocumentInfo>();
                documentInfos.add(documentInfo);

                SharingTask sharingTask = sharingTaskMgr.addSharingTask(documentInfos);
                LOGGER.debug(ReflectionToStringBuilder.reflectionToString(sharingTask));
                pjobSharingJobMgr.addPJobSharingJobInfo(pjobSharingJob, sharingTask.getId());
                pjobSharingJobMgr.saveStudyInstanceUID(pjobSharingJob.getExamID(),
                        studyInstanceUID);
            } else {
                pjobSharingJobMgr.addPJobSharingJobInfo(pjobSharingJob, 0);
                pjobSharingJobMgr.saveStudyInstanceUID(pjobSharingJob.getExamID(),
                        studyInstanceUID);
            }
        } catch (ServException e) {
            errorMessage = e.message;
            LOGGER.error("Print job sharing job : [" + pjobSharingJob.getExamID() + "] processed "
                    + "failed, " + "error:" + errorMessage, e);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            LOGGER.error("Print job sharing job : [" + pjobSharingJob.getExamID() + "] processed "
                    + "failed, " + "error:" + errorMessage, e);
        }
        if (StringUtils.isNotEmpty(errorMessage)) {
            // increase fail times
            increaseFailTimes(pjobSharingJob);
            try {
                // Withdraws only when no UID is stored for the exam but one was generated; the
                // false result of withdrawDocuments is not checked, so only the UID lookup can
                // reach the catch.
                if (StringUtils.isEmpty(
                        pjobSharingJobMgr.getStudyUIDByExamID(pjobSharingJob.getExamID()))
                        && StringUtils.isNotEmpty(studyInstanceUID)) {
                    LOGGER.debug("Withdraw dicom file. studyInstanceUID[" + studyInstanceUID + "]");
                    pjobSharingJobMgr.withdrawDocuments(studyInstanceUID, pjobSharingJob.getExamID());
                }
            } catch (ServException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    private void increaseFailTimes(PJobSharingJob pjobSharingJob) {
        pjobSharingJob.setFailTimes(pjobSharingJob.getFailTimes() + 1);
    }

    /**
     * Generates the UID, records it as the exam's current study, then converts and submits; any
     * exception becomes errorMessage, and the UID obtained so far is still returned.
     */
    private String processFilmImages(PJobSharingJob pjobSharingJob) {
        String studyInstanceUID = null;
        try {
            studyInstanceUID = pjobSharingJobMgr.generatePJobSharingTaskStudyUID(pjobSharingJob);
            pjobSharingJobMgr.addCurrentPJobSharingStudy(pjobSharingJob.getExamID(),
                    studyInstanceUID);
            pjobSharingJobMgr.processFilmImages(pjobSharingJob, studyInstanceUID);
        } catch (ServException e) {
            errorMessage = e.message;
            LOGGER.error("Process film images : [" + pjobSharingJob.getExamID() + "] failed, "
                    + "error:" + errorMessage, e);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            LOGGER.error("Process film images : [" + pjobSharingJob.getExamID() + "] failed, "
                    + "error:" + errorMessage, e);
        }
        return studyInstanceUID;
    }
}
