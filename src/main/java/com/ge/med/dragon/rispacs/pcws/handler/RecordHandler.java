/*
 * Chain step that writes print history before printing. For related jobs it first replaces the
 * job's exams with their continue-scan exams. It then adds one exam print record per exam and,
 * under each, print-job records, film records and print-job cache entries, both in the database
 * and in PrintJobCache. Jobs flagged isUnrelatedButNeedToPrint instead get a single print-job
 * record with no exam record. All writes use the connection passed down the chain, so they commit
 * or roll back with the later print step; SQL errors are rethrown as PCException with the
 * SQL_EXCEPTION code.
 */
package com.ge.med.dragon.rispacs.pcws.handler;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamPRecordTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PJobPRecordTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobCacheTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobTM;
import com.ge.med.dragon.rispacs.jms.PCUnSynchroMess;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.model.pc.PrintJobStatus;
import com.ge.med.dragon.rispacs.pc.FilmPRecord;
import com.ge.med.dragon.rispacs.pc.PJobPRecord;
import com.ge.med.dragon.rispacs.pc.PrintExam;
import com.ge.med.dragon.rispacs.pc.PrintJob;
import com.ge.med.dragon.rispacs.pc.PrintPJob;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCache;
import com.ge.med.dragon.rispacs.pcws.cache.PrintJobCachePO;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class RecordHandler extends PJobHandler{
    private static final Logger logger = Logger.getLogger(RecordHandler.class);

    private static final String DATA_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    public PJobBO processPJob() throws PCException{
        try {
            if (!  pJobBO.isUnrelatedButNeedToPrint) {

                // This also resets the exam ID list, which PrintHandler later validates and uses
                // for the exam-info update.
                addContinueScanExamsToPrintedExams(); // set child studies to parent pjobBO

                writeExamPRecord();
            }else{
                writePrintJobRecord();
            }
        }catch (SQLException e) {
            throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
        }

        return pJobBO;
    };

    // If the study is  conitnue scan, after response the print request.
// we need put all child studies to the print job.
    private void addContinueScanExamsToPrintedExams() {
        // The map is keyed by exam ID, so a child reached from several parents appears once. It
        // keeps the reprint flag and job array of the last parent processed.
        Map<Integer,PrintExam>  examMap = new HashMap<Integer,PrintExam>();

        try {
            for (PrintExam exam : pJobBO.getPrintExams()) {
                // The job's exams are rebuilt only from these returned IDs, so a parent stays in
                // the list only if this lookup returns it.
                String[] continueScanExamIDs = ExamInfoTM.instance().getContinueScanExamIDs(exam.examID, conn);
                for (String strContinueScanExamID : continueScanExamIDs) {
                    int continueScanExamID = Integer.parseInt(strContinueScanExamID);
                    PrintExam pexam = new PrintExam();
                    pexam.examID = (continueScanExamID);
                    pexam.isReprint = (exam.isReprint);
                    pexam.printPJobs = (exam.printPJobs);
                    examMap.put(continueScanExamID, pexam);
                }
            }
        }
        catch (SQLException e){
            // A lookup failure is only logged. Exams collected before the failure still replace
            // the list, which may then be empty.
            logger.error(e.toString(), e);
        }

        Collection<PrintExam> values = examMap.values();

        // The new exam array follows HashMap iteration order, not the order of the original exams.
        pJobBO.setPrintExams(values.toArray(new PrintExam[values.size()]));
        pJobBO.setExamIDs(PJobBOHelper.getExamIDsFromPJobBO(pJobBO));
    }

    private void writeExamPRecord() throws PCException, SQLException
    {
        String currentTime = getCurrentTime();
        int epRecordID = 0;
        for (PrintExam exam : pJobBO.getPrintExams())
        {
            int reportID =0;
            if(pJobBO.isPrintReport()){
                try
                {
                    // The report ID is looked up only for report printing. If the lookup throws
                    // CEException, the error is logged and 0 is recorded.
                    String strReportID = ExamInfoTM.instance().getReportIDbyExamID(String.valueOf(exam.examID),this.conn);
                    reportID = Integer.parseInt(strReportID);
                }catch(CEException e){
                    logger.error(e.toString(), e);
                }

            }

            // isReprint is stored as 1 or 0, and every exam record written in this call shares the
            // same timestamp string.
            epRecordID = ExamPRecordTM.getInstance().addExamPRecord(exam.examID, (exam.isReprint == true
                    ? 1 : 0), pJobBO.getReason(), pJobBO.getDistributorID(), pJobBO.getDistributorName(),
                    currentTime, reportID,this.conn);

            // A non-positive ID means no exam record was created, so no job records are written.
            // The history message below is still sent with that ID.
            if (epRecordID> 0)
            {// write succeed
                writePJobPRecord(epRecordID, pJobBO.getPrinterID(), exam);
            }
            PCUnSynchroMess.sendExamPrintHistoryMess(epRecordID+"",exam.examID+"","addExamPrinthistory");
        }


    }

    private void writePJobPRecord(int examPRecordID, int printerID, PrintExam exam) throws SQLException, PCException
    {

        // For auto-print without auto-relate, a job already printed (status 1) keeps its existing
        // job record. If that record has exam record ID 0, it is linked to this exam record;
        // otherwise a new record copies its printer and status. Unprinted jobs get a fresh record,
        // as in the other branch.
        if(pJobBO.isAutoPrint() && !pJobBO.isAutoRelate())
        {
            // already printed jobs reuse their existing record
            for (PrintPJob printPJob : exam.printPJobs)
            {
                boolean isPrinted = isPrinted(printPJob.pJobUID);
                if(isPrinted){
                    PJobPRecord pJobPRecord = PJobPRecordTM.getInstance().getPJobRecordByPJobUID(printPJob.pJobUID,this.conn);
                    // If no existing record is found, the printed job gets no record for this
                    // exam.
                    if(pJobPRecord!=null){
                        if(pJobPRecord.examPRecordID == 0){
                            PJobPRecordTM.getInstance().updatePJobRecordExamPRecordID(printPJob.pJobUID,examPRecordID,this.conn);
                        } else{
                            recordPrintedPrintJob(examPRecordID, printPJob, pJobPRecord.printerID, pJobPRecord.printStatus);

                        }
                    }
                }else{
                    recordPrintJob(printPJob, examPRecordID, printerID);
                }
            }
        }else
        {
            for (PrintPJob printPJob : exam.printPJobs)
            {
                recordPrintJob(printPJob, examPRecordID, printerID);
            }
        }

    }

    private void recordPrintedPrintJob(int examPRecordID, PrintPJob printPJob, int printerID, int printStatus) throws SQLException, PCException{
        // Unlike recordPrintJob, no cache entries are added; only the job record and its film
        // records are written.
        int pJobPRecordID = PJobPRecordTM.getInstance().addPJobPRecord(examPRecordID, printPJob.pJobUID, printStatus,
                printerID, conn);
        if (printPJob.filmUIDs != null && printPJob.filmUIDs.length != 0)
        {
            writeFilmPRecord(pJobPRecordID, printPJob);
        }
    }

    private void recordPrintJob(PrintPJob printPJob, int examPRecordID, int printerID) throws SQLException, PCException{
        // A new job record starts with status 0 and this exam's record ID.
        int pJobPRecordID = PJobPRecordTM.getInstance().addPJobPRecord(examPRecordID, printPJob.pJobUID,
                0, printerID, conn);

        Set<Integer> pJobPRecordIDSet = new HashSet<Integer>();
        pJobPRecordIDSet.add(pJobPRecordID);
        // The cache entry holds a set with this one record ID, the job UID, the literal 4 and the
        // printer. It is written to the cache table first and then to the in-memory PrintJobCache,
        // whose entries PrintProcess removes if the transaction fails.
        PrintJobCachePO newPrintJob = new PrintJobCachePO(pJobPRecordIDSet, printPJob.pJobUID,
                4, printerID);

        PrintJobCacheTM.getInstance().addPrintJobCache(newPrintJob, conn);
        PrintJobCache.getInstance().addPjobAndRecord(printPJob.pJobUID, printerID, pJobPRecordID);

        if (printPJob.filmUIDs != null && printPJob.filmUIDs.length != 0)
        {
            writeFilmPRecord(pJobPRecordID, printPJob);
        }
    }

    private boolean isPrinted(String pjobUID){

        try{
            PrintJob printJob = PrintJobTM.getInstance().getPrintJobByID(pjobUID,this.conn);
            // Only printStatus 1 counts as printed. A missing job or a SQL error reads as not
            // printed, so the caller writes a new record.
            if(printJob!=null && printJob.printStatus==1){
                logger.debug("print job is printed whose print job UID is "+pjobUID);
                return true;
            }
        }catch (SQLException e){
            logger.error("search print job from DB failed ,print job UID is "+pjobUID);
            logger.error(e.getMessage(),e);
        }
        return false;
    }

    private void writeFilmPRecord(int pjRecordID, PrintPJob printPJob) throws PCException, SQLException
    {
        // One film record is built per film UID, all pointing to the same job record. For example,
        // 3 UIDs give 3 records sent in a single addFilmPRecord call.
        FilmPRecord[] fpRecords = new FilmPRecord[printPJob.filmUIDs.length];
        for (int i = 0; i < printPJob.filmUIDs.length; i++)
        {
            FilmPRecord fpRecord = new FilmPRecord();
            fpRecord.filmUID = printPJob.filmUIDs[i];
            fpRecord.pJobPRecordID = pjRecordID;
            fpRecords[i] = fpRecord;
        }

        PJobPRecordTM.getInstance().addFilmPRecord(fpRecords, conn);
    }

    private void writePrintJobRecord() throws  PCException,SQLException{
        // Exam record ID 0 marks a job record not tied to any exam. The job data comes from
        // getPrintJob rather than from the exam list.
        int pJobPRecordID = PJobPRecordTM.getInstance().addPJobPRecord(0, pJobBO.getPrintJob().pJobUID,
                0, pJobBO.getPrinterID(), conn);

        Set<Integer> pJobPRecordIDSet = new HashSet<Integer>();
        pJobPRecordIDSet.add(pJobPRecordID);
        PrintJobCachePO newPrintJob = new PrintJobCachePO(pJobPRecordIDSet, pJobBO.getPrintJob().pJobUID,
                4, pJobBO.getPrinterID());

        PrintJobCacheTM.getInstance().addPrintJobCache(newPrintJob, conn);
        PrintJobCache.getInstance().addPjobAndRecord(pJobBO.getPrintJob().pJobUID, pJobBO.getPrinterID(), pJobPRecordID);

        // Films come from the PrintJob's film objects, so writeFilmPRecordByPrintJob copies each
        // object's filmUID field.
        if (pJobBO.getPrintJob().films != null && pJobBO.getPrintJob().films.length != 0)
        {
            writeFilmPRecordByPrintJob(pJobPRecordID, pJobBO.getPrintJob());
        }
    }

    private void writeFilmPRecordByPrintJob(int pjRecordID, PrintJob printPJob) throws PCException, SQLException
    {
        FilmPRecord[] fpRecords = new FilmPRecord[printPJob.films.length];
        for (int i = 0; i < printPJob.films.length; i++)
        {
            FilmPRecord fpRecord = new FilmPRecord();
            fpRecord.filmUID = printPJob.films[i].filmUID;
            fpRecord.pJobPRecordID = pjRecordID;
            fpRecords[i] = fpRecord;
        }

        PJobPRecordTM.getInstance().addFilmPRecord(fpRecords, conn);
    }

    private String getCurrentTime()
    {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe.
        DateFormat df = new SimpleDateFormat(DATA_TIME_FORMAT);
        return df.format(new Date());
    }

    @Override
    public boolean validateBO() {

        if(pJobBO.isUnrelatedButNeedToPrint){
            return true;
        }

        // Report printing needs exams plus a non-zero distributor ID and a non-empty distributor
        // name. The printer and per-job checks apply only to non-report printing.
        if (pJobBO.isPrintReport())
        {
            // The exam array must be non-null here; only the non-report branch checks it for null.
            if (pJobBO.getPrintExams().length == 0 || pJobBO.getDistributorID() == 0
                    || StringTools.isEmpty(pJobBO.getDistributorName()))
            {
                logger.error("VALIDATEBO ERROR: examID.length is 0, distributorID and distributorName is null");
                return false;
            }
        }
        else
        {
            if (pJobBO.getPrintExams() == null || pJobBO.getPrinterID() == 0 || pJobBO.getPrintExams().length == 0)
            {
                logger.error("VALIDATEBO ERROR: command is null, printID is 0 or exams.length is 0");
                return false;
            }

            for (PrintExam exam : pJobBO.getPrintExams())
            {
                // Any failing exam rejects the whole job, and returning false makes dealHandler
                // end the chain, so nothing is recorded or printed.
                if (exam.examID == 0 || exam.printPJobs.length == 0)
                {
                    logger.error("VALIDATEBO ERROR: examID is 0, printjobs.length is 0");
                    return false;
                }

                // A reprint needs a reason, and that one reason is shared by all exams of the job.
                if (exam.isReprint && StringTools.isEmpty(pJobBO.getReason()))
                {
                    logger.error("VALIDATEBO ERROR: resson is empty");
                    return false;
                }

                for (PrintPJob pJob : exam.printPJobs)
                {
                    if (StringTools.isEmpty(pJob.pJobUID))
                    {
                        logger.error("VALIDATEBO ERROR: pjobUID is empty");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    }
