/*
 * Manages film-sharing jobs for exams: queues them with a configured delay, hands out the next due
 * one, and carries it through choosing a study UID, converting film images to DICOM, submitting
 * them and, for non-relate events, withdrawing the previously shared documents. Two DAOs back it:
 * one for the job and study-UID tables, one for RIS lookups such as image paths and the film
 * folder. Most public methods wrap a DAO SQLException as a logged ServException.
 * generatePJobSharingTaskStudyUID is called before processFilmImages and its result passed in,
 * because conversion stamps that UID on every image.
 */
package com.ge.med.xds;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.dragon.rispacs.utils.FileUtil;
import com.ge.med.util.ConfigUtil;
import com.ge.med.xds.dao.IPJobSharingJobDAO;
import com.ge.med.xds.dao.IPJobSharingJobRisDAO;
import com.ge.med.xds.dao.PJobSharingJobDAOImpl;
import com.ge.med.xds.dao.PJobSharingJobRisDAOImpl;
import com.ge.med.xds.loader.RISAssociationLoader;
import com.ge.med.xds.model.PJobSharingJob;
import com.ge.med.xds.model.PJobStudyFieldTagMapper;
import com.ge.med.xds.rule.PJobShareRule;
import com.ge.med.xds.service.DicomServiceImpl;
import com.ge.med.xds.util.Constants;
import com.ge.med.xds.util.DicomServiceUtil;
import com.ge.med.xds.util.PJobSharingTaskUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dcm4che2.data.Tag;

public class PJobSharingJobMgr {
    private static final Logger LOGGER = Logger.getLogger(PJobSharingJobMgr.class);

    /**
     * Pause in milliseconds between document entry lookups; with five attempts, a lookup that
     * never succeeds blocks for five pauses, 150 seconds.
     */
    private static final int QUERY_DOCUMENT_UID_SLEEP_TIME = 30000;

    private IPJobSharingJobDAO dao = null;
    private IPJobSharingJobRisDAO pJobSharingJobRisDAO = null;

    public PJobSharingJobMgr() {
        super();
        this.dao = new PJobSharingJobDAOImpl();
        this.pJobSharingJobRisDAO = new PJobSharingJobRisDAOImpl();
    }

    /**
     * Takes the DAOs from the caller instead of building the default implementations.
     */
    public PJobSharingJobMgr(IPJobSharingJobDAO dao, IPJobSharingJobRisDAO pJobSharingJobRisDAO) {
        super();
        this.dao = dao;
        this.pJobSharingJobRisDAO = pJobSharingJobRisDAO;
    }

    /**
     * Queues a job for the exam, due at the add date and time plus the configured delay. Once the
     * exam has any queued unRelatePJob job, every later event is dropped without a log line. An
     * unRelatePJob event hands the current job list to resetPJobSharingJob; any other event
     * inserts a new row. Failures inside the try, including a non-numeric delay setting, become a
     * ServException.
     */
    public void addPJobSharingJob(int examID, String pjobUID, String addDate, String addTime, String triggerEvent)
            throws ServException {

        // Exams the share rule rejects are logged and skipped without reading or writing the job
        // table.
        if (!needShare(examID, triggerEvent)) {
            LOGGER.warn("The examID[" + examID + "] needn't share related film.");
            return;
        }
        try {
            Integer delayTime = getDelayTime();
            Date sendTime = DateUtil.addMillSecond(addDate, addTime, delayTime);
            List<PJobSharingJob> pJobSharingJobList = dao.getPJobSharingJobList(examID);
            boolean alreadyContainDeletePItem = false;
            for (PJobSharingJob job : pJobSharingJobList) {
                if ("unRelatePJob".equals(job.getSharingTriggerEvent())) {
                    alreadyContainDeletePItem = true;
                    break;
                }
            }
            if (alreadyContainDeletePItem) {
                return;
            }
            if ("unRelatePJob".equals(triggerEvent)) {
                LOGGER.debug("reset pjoblist with examID[" + examID + "]");
                dao.resetPJobSharingJob(examID, pjobUID, sendTime, triggerEvent, pJobSharingJobList);
            } else {
                dao.insertPJobSharingJob(examID, pjobUID, sendTime, triggerEvent);
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * Read from global configuration on every call; a missing or non-numeric value makes
     * Integer.valueOf throw NumberFormatException, which addPJobSharingJob wraps.
     */
    private Integer getDelayTime() {
        return Integer.valueOf(ConfigUtil.getGlobalPropertyValue(XDSConfiguration.XDS_SOURCE_SHARE_DELAY_TIME));
    }

    private boolean needShare(int examID, String triggerEvent) {
        return new PJobShareRule().needShare(examID, triggerEvent);
    }

    /**
     * The monitor keeps calling this with one fixed time until it returns null.
     */
    public PJobSharingJob getSinglePendingFilmSharingJob(Date sendTime) throws ServException {
        try {
            return dao.getSinglePendingFilmSharingJob(sendTime);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    public void addPJobSharingJobInfo(PJobSharingJob pjobSharingJob, int taskID) throws ServException {
        try {
            dao.insertPJobSharingJobInfo(pjobSharingJob, taskID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * Chooses the study UID for a job. A relatePJob job reuses the UID stored for the exam and
     * generates one only when none is stored. Any other event gets a fresh UID when the exam still
     * has image rows, and an empty string otherwise, which the monitor records with task ID 0
     * instead of creating a sharing task.
     */
    public String generatePJobSharingTaskStudyUID(PJobSharingJob pjobSharingJob) throws ServException {
        String studyInstanceUID = "";
        if ("relatePJob".equals(pjobSharingJob.getSharingTriggerEvent())) {
            try {
                studyInstanceUID = dao.getStudyUIDByExamID(pjobSharingJob.getExamID());
                if (StringUtils.isEmpty(studyInstanceUID)) {
                    studyInstanceUID = PJobSharingTaskUtil.generateStudyInstanceUID();
                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
                throw new ServException(e.getMessage());
            }
        } else {
            // The RIS DAO returns rows whose first column names an image folder; getRealImagePaths
            // builds file paths from it.
            String[][] imagePaths = pJobSharingJobRisDAO.getImagePath(pjobSharingJob.getExamID());
            if (imagePaths != null && imagePaths.length != 0) {
                studyInstanceUID = PJobSharingTaskUtil.generateStudyInstanceUID();
            } else {
                LOGGER.debug("The examID[" + pjobSharingJob.getExamID() + "] is unrelated.");
            }
        }
        return studyInstanceUID;
    }

    /**
     * Converts the job's film images and submits them under the given study UID. Every branch that
     * converts first checks that all image files listed for the exam exist, so a missing file
     * fails the job before any conversion. For relatePJob the images are looked up by print job
     * UID; otherwise they are the exam's images, and the earlier documents are withdrawn
     * afterwards even when nothing was converted.
     */
    public void processFilmImages(PJobSharingJob pjobSharingJob, String studyInstanceUID) throws Exception {
        if ("relatePJob".equals(pjobSharingJob.getSharingTriggerEvent())) {
            checkAllImagesExist(pjobSharingJob.getExamID());
            String[][] imagePaths = pJobSharingJobRisDAO.getImagePath(pjobSharingJob.getPjobUID());
            List<String> realImagePaths = getRealImagePaths(imagePaths);
            convertAndSubmit(realImagePaths, pjobSharingJob.getExamID(), studyInstanceUID);
        } else {
            String[][] imagePaths = pJobSharingJobRisDAO.getImagePath(pjobSharingJob.getExamID());
            if (imagePaths == null || imagePaths.length == 0) {
                LOGGER.debug("The examID[" + pjobSharingJob.getExamID() + "] is unrelated.");
            } else {
                checkAllImagesExist(pjobSharingJob.getExamID());
                List<String> realImagePaths = getRealImagePaths(imagePaths);
                convertAndSubmit(realImagePaths, pjobSharingJob.getExamID(), studyInstanceUID);
            }
            // Runs after the new submission; the UID read here is still the earlier one, because
            // the monitor saves the new UID only later, in loadSharingTask.
            withdrawDocuments(pjobSharingJob.getExamID());
        }
    }

    /**
     * Reads the study UID stored for the exam; with none stored, only an error is logged and
     * nothing is withdrawn. A failed withdrawal throws ServException.
     */
    private void withdrawDocuments(int examID) throws Exception {
        String lastStudyUUID = getStudyUIDByExamID(examID);
        if (StringUtils.isNotEmpty(lastStudyUUID)) {
            if (!withdrawDocuments(lastStudyUUID, examID)) {
                throw new ServException("Fail to withdraw documents. examID[" + examID + "]");
            }
        } else {
            LOGGER.error("The exam[" + examID + "] has not studyUUID");
        }
    }

    /**
     * Looks up the document entry for the study, polling up to five times, then withdraws it. Any
     * failure is logged and reported as false rather than thrown.
     */
    public boolean withdrawDocuments(String studyInstanceUID, int examID) {
        try {
            String lastStudyDocumentEntryUUID = queryStudyDocumentEntryUUID(studyInstanceUID);
            withdrawDocumentsByDocumentEntryUUID(lastStudyDocumentEntryUUID, examID);
            return true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Errors are logged and rethrown. An empty document UID is logged but the withdrawal still
     * goes ahead with it. The patient value comes from the first row and column of the
     * "p:0010,0020" search, so an empty result throws.
     */
    public void withdrawDocumentsByDocumentEntryUUID(String documentEntryUUID, int examID) throws Exception {
        try {
            String documentUID = PJobSharingTaskUtil.getDocumentUIDByEntryUUID(documentEntryUUID);
            if (StringUtils.isEmpty(documentUID)) {
                LOGGER.error("The document unique id can't be null.");
            }
            String[][] data = pJobSharingJobRisDAO.searchRISValuesByExamID(examID,
                    new String[] { "p:0010,0020" });
            DicomServiceImpl.getInstance().withdrawDocuments(data[0][0], documentUID);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Each row becomes film folder, separator, the row's first column, separator, big.jpg; for
     * example folder /films and row {"123"} give /films/123/big.jpg with a Unix separator. Null or
     * empty input throws, so an exam with no image rows fails here.
     */
    private List<String> getRealImagePaths(String[][] imagePaths) throws ServException {
        if (imagePaths == null || imagePaths.length == 0) {
            throw new ServException("The image path can't be null.");
        }
        String filmImageFolderPath = pJobSharingJobRisDAO.getFilmImageDir();
        List<String> realImagePaths = new ArrayList<String>();
        for (String[] path : imagePaths) {
            realImagePaths
                    .add(filmImageFolderPath + File.separator + path[0] + File.separator + "big.jpg");
        }
        return realImagePaths;
    }

    /**
     * Polls the loader up to five times, sleeping after every attempt that does not yield a
     * non-empty UUID, the last one included. ILLEGAL_ARGUMENT aborts at once without retrying; any
     * other code, or SUCCESS with an empty message, counts as not ready. Returns the message of
     * the first successful reply, or throws when all five attempts come back empty.
     */
    public String queryStudyDocumentEntryUUID(String studyInstanceUID) throws Exception {
        ReturnState returnState;
        String studyDocumentEntryUUID = null;
        for (int i = 0; i < 5; i++) {
            returnState = new RISAssociationLoader().doSearchStudyDocumentEntryUUID(studyInstanceUID);
            if (ReturnState.ILLEGAL_ARGUMENT.equals(returnState.getCode())) {
                LOGGER.error("Fail to query study document entry uuid. " + "studyInstanceUID["
                        + studyInstanceUID + "]");
                throw new Exception("Fail to query study document entry uuid. " + "studyInstanceUID["
                        + studyInstanceUID + "]");
            }
            if (ReturnState.SUCCESS.equals(returnState.getCode())
                    && StringUtils.isNotEmpty(returnState.getMessage())) {
                studyDocumentEntryUUID = returnState.getMessage();
                break;
            }
            // Also runs after the fifth failed attempt, so giving up takes about 150 seconds.
            Thread.sleep(QUERY_DOCUMENT_UID_SLEEP_TIME);
        }
        if (StringUtils.isEmpty(studyDocumentEntryUUID)) {
            LOGGER.error("Fail to query study document entry uuid. studyInstanceUID[" + studyInstanceUID + "]");
            throw new Exception("Fail to query study document entry uuid. studyInstanceUID[" + studyInstanceUID + "]");
        }
        LOGGER.debug("studyInstanceUID[" + studyInstanceUID + "]; studyDocumentEntryUUID["
                + studyDocumentEntryUUID + "]");
        return studyDocumentEntryUUID;
    }

    public String getStudyUIDByExamID(int examID) throws ServException {
        try {
            return dao.getStudyUIDByExamID(examID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * For each image, takes the exam's field map, overwrites the study instance UID and image file
     * entries, and converts it to a DICOM file; all files are then submitted in one call. A
     * conversion that throws stops the loop before anything is submitted.
     */
    private void convertAndSubmit(List<String> imagePaths, int examID, String studyInstanceUID) throws ServException {
        List<File> dicomFiles = new ArrayList<File>();
        LOGGER.debug("Start to convert. examID[" + examID + "]");
        PJobStudyFieldTagMapper mapper = new PJobStudyFieldTagMapper(examID);
        for (String imagePath : imagePaths) {
            Map<String, Object> fieldMapping = mapper.getFieldMap();
            // (0020,000D) Study Instance UID
            fieldMapping.put(Constants.TAG_PREFIX + DicomServiceUtil.toTagString(Tag.StudyInstanceUID),
                    studyInstanceUID);
            LOGGER.debug("Image path : " + imagePath);
            fieldMapping.put(Constants.IMAGE_FILE, new File(imagePath));
            File dicomFile = DicomServiceImpl.getInstance().convertImage2Dicom(fieldMapping, false);
            dicomFiles.add(dicomFile);
        }
        DicomServiceImpl.getInstance().submitDicomFiles(dicomFiles, true);
    }

    /**
     * Checks the exam's image rows, not the print job's; an exam with no image rows throws from
     * getRealImagePaths.
     */
    private void checkAllImagesExist(int examID) throws ServException {
        String[][] needCheckImagePaths = pJobSharingJobRisDAO.getImagePath(examID);
        List<String> needCheckRealImagePaths = getRealImagePaths(needCheckImagePaths);
        for (String imagePath : needCheckRealImagePaths) {
            if (!FileUtil.fileExists(imagePath)) {
                throw new ServException("File not found: " + imagePath);
            }
        }
    }

    /**
     * The monitor records this before processing images and removes it with
     * deleteCurrentPJobSharingStudy once the job has been deleted or rescheduled.
     */
    public void addCurrentPJobSharingStudy(int examID, String studyInstanceUID) throws ServException {
        try {
            dao.insertCurrentPJobSharingStudy(examID, studyInstanceUID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    public void deletePJobSharingJobByJobID(int jobID) throws ServException {
        try {
            dao.deletePJobSharingJobByJobID(jobID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * Persists what the monitor set on the job, such as the error message, fail count and next
     * send time.
     */
    public void handleFailedPJobSharingJob(PJobSharingJob pjobSharingJob) throws ServException {
        try {
            dao.updatePJobSharingJob(pjobSharingJob);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    public String getPJobCurrentStudyInstanceUID(int examID) throws ServException {
        try {
            return dao.getPJobCurrentStudyInstanceUID(examID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    public void deleteCurrentPJobSharingStudy(int examID) throws ServException {
        try {
            dao.deleteCurrentPJobSharingStudy(examID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * Inserts only when the lookup returns null and updates otherwise, so a stored empty string
     * counts as present and is overwritten.
     */
    public void saveStudyInstanceUID(int examID, String studyInstanceUID) throws ServException {
        try {
            String previousStudyInstanceUID = dao.getStudyUIDByExamID(examID);
            if (previousStudyInstanceUID == null) {
                dao.insertStudyInstanceUID(examID, studyInstanceUID);
            } else {
                dao.updateStudyUIDByExamID(examID, studyInstanceUID);
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }
    }

    /**
     * A database error is logged and read as no other failed job, so the monitor goes on to
     * process the job.
     */
    public boolean existOtherFailedSharingJobOfExam(int examID, String pjobUID) {
        try {
            return dao.existOtherFailedSharingJobOfExam(examID, pjobUID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

}
