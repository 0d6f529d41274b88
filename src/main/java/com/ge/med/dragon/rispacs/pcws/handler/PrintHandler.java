/*
 * Chain step that sends a recorded print job to the printer service after updating the printer and
 * print-status columns, then marks the chain as ended. Jobs flagged isUnrelatedButNeedToPrint get
 * only the printer update and the print. For other jobs, film jobs go through printFilms,
 * auto-printed jobs without auto-relate print only the UIDs still at status 0, and the rest print
 * every UID; RIS and PC messages are then sent for every exam. Database errors become a
 * PCException with the SQL_EXCEPTION code.
 */
package com.ge.med.dragon.rispacs.pcws.handler;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobTM;
import com.ge.med.dragon.rispacs.jms.PCUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.model.pc.PrintJobStatus;
import com.ge.med.dragon.rispacs.pc.PrintExam;
import com.ge.med.dragon.rispacs.pc.PrintJob;
import com.ge.med.dragon.rispacs.pc.PrintPJob;
import com.ge.med.dragon.rispacs.pcws.InitPCDataService;
import com.ge.med.dragon.rispacs.pcws.PCProviderServiceProxy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PrintHandler extends PJobHandler
{
    private static final Logger LOGGER = Logger.getLogger(PrintHandler.class);

    @Override
    public PJobBO processPJob() throws PCException
    {
        try
        {
            if (!pJobBO.isUnrelatedButNeedToPrint)
            {

                if (PJobBOHelper.isFilmPrint(pJobBO))
                {// film print
                    printFilms();
                }
                else if (pJobBO.isAutoPrint() && !pJobBO.isAutoRelate()){

                    String[] pJobUIDs = pJobBO.getPJobUIDs();
                    // Example: UIDs [A,B,C] with stored statuses A=0, B=1 and no row for C leave
                    // only A to print. The inner loop stops at the first record that matches each
                    // UID.
                    PrintJob[] printJobs = PrintJobTM.getInstance().getPrintJobsByIDs(pJobUIDs,conn);
                    List<String> needPrintJobUIDList = new ArrayList<String>();
                    for (int i = 0; i < pJobUIDs.length; i++) {
                        for (PrintJob printJob : printJobs) {
                            if(pJobUIDs[i].equals(printJob.pJobUID)){
                                if (printJob.printStatus == 0) {
                                    needPrintJobUIDList.add(pJobUIDs[i]);
                                }
                                break;
                            }

                        }
                    }

                    if (needPrintJobUIDList.size() > 0) {
                        // The job's UID list is narrowed to the unprinted jobs, so the printer
                        // update and printPJobs below act only on them. If none remain, nothing is
                        // printed.
                        pJobBO.setPJobUIDs(needPrintJobUIDList.toArray(new String[needPrintJobUIDList.size()]));
                        //update printer
                        PrintJobTM.getInstance().updatePJobPrinter(pJobBO.getPJobUIDs(), pJobBO.getPrinterID(),conn);
                        //exam info table update column
                        ExamInfoTM.instance().updatePrinterPrintStatus(pJobBO.getExamIDs(),pJobBO.getPrinterID(),conn);
                        printPJobs();
                    }
                }
                else
                {// normal print
                    //update printer
                    PrintJobTM.getInstance().updatePJobPrinter(pJobBO.getPJobUIDs(), pJobBO.getPrinterID(),conn);
                    //exam info table update column
                    ExamInfoTM.instance().updatePrinterPrintStatus(pJobBO.getExamIDs(),pJobBO.getPrinterID(),conn);
                    printPJobs();
                }
                // This is set after any of the three branches, so no later handler runs. The
                // messages below are still sent for every exam, even when the auto-print branch
                // printed nothing.
                this.isProcessEnd=true;

                sendPrintMessage(pJobBO.getPrintExams());
            }
            else{//Only print
                //update printer
                PrintJobTM.getInstance().updatePJobPrinter(pJobBO.getPJobUIDs(), pJobBO.getPrinterID(),conn);
                printPJobs();
                this.isProcessEnd=true;
            }
        }
        catch (SQLException e)
        {
            LOGGER.error("SQL ERROR: save report print record failure", e);
            throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
        }

        return pJobBO;
    }

    private void printFilms() throws PCException
    {
        // Film printing passes the distinct PrintPJob objects, not just their UIDs, together with
        // the printer ID.
        PCProviderServiceProxy.getServiceProxy().printFilms(PJobBOHelper.getDistinctPJobs(pJobBO), pJobBO.getPrinterID());
    }

    private void printPJobs() throws PCException
    {
        int printerID = pJobBO.getPrinterID();
        // The slot number is looked up for this printer ID and sent along with the UIDs.
        int slotNumber = InitPCDataService.getInstance().getPrinterSlotSequence(printerID);

        PCProviderServiceProxy.getServiceProxy().printPJobs(pJobBO.getPJobUIDs(), printerID, slotNumber);
    }

    private void sendPrintMessage(PrintExam[] exams){

        for(PrintExam exam: exams){

            List<String> pJobUIDs=new ArrayList<String>();

            // Each exam gets its own PC message carrying only its own jobs' UIDs, preceded by a
            // RIS message for the same exam.
            for (PrintPJob pJob:exam.printPJobs)
            {
                pJobUIDs.add(pJob.pJobUID);
            }

            RISUnSynchroMess.send(StringTools.int2String(exam.examID), "updatePrinter", false);
            PCUnSynchroMess.sendPrintJobMess(StringTools.int2String(exam.examID),
                    pJobUIDs.toArray(new String[]{}), "pJobStatusChange");

        }

    }

    @Override
    public boolean validateBO()
    {

        if(pJobBO.isUnrelatedButNeedToPrint){
            return true;
        }

        // getExamIDs must be non-null. An empty array makes dealHandler end the chain without
        // printing.
        if (pJobBO.getExamIDs().length == 0)
        {
            LOGGER.error("VALIDATEBO ERROR: examIDs.length is 0");
            return false;
        }
        return true;
    }
}
