/*
 * Static helpers that read and derive data from a PJobBO: exam IDs as strings, the distinct
 * print-job UIDs or job objects collected across all exams, and whether the job is a film print.
 * convertCommandToPJobBO builds a PJobBO from a Command and fills its UID list with the
 * distinct-UID helper. The exams must therefore be set before that helper runs.
 */
package com.ge.med.dragon.rispacs.pcws.handler;

import com.ge.med.dragon.rispacs.pc.Command;
import com.ge.med.dragon.rispacs.pc.PrintExam;
import com.ge.med.dragon.rispacs.pc.PrintPJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PJobBOHelper
{
    private PJobBOHelper()
    {
    }

    public static String[] getExamIDsFromPJobBO(PJobBO pJobBO)
    {
        // A null exam array gives an empty array rather than null, so callers can test its length
        // directly.
        if (null == pJobBO.getPrintExams())
        {
            return new String[0];
        }

        List<String> examIDLs = new ArrayList<String>();
        for (int i = 0; i < pJobBO.getPrintExams().length; i++)
        {
            // Each int examID is turned into a string with String.valueOf; the order follows the
            // exam array and duplicate IDs are kept.
            examIDLs.add(String.valueOf(pJobBO.getPrintExams()[i].examID));
        }
        return examIDLs.toArray(new String[] {});
    }

    public static PJobBO convertCommandToPJobBO(Command command) {
        PJobBO pJobBO = new PJobBO();
        pJobBO.setPrintExams(command.exams);
        pJobBO.setPrintReport(command.isReportPrint);
        pJobBO.setReason(command.reason);
        pJobBO.setPrinterID(command.printerID);
        pJobBO.setDistributorID(command.distributorID);
        pJobBO.setDistributorName(command.distributorName);
        // This has to come after setPrintExams, because the UIDs are gathered from the exams just
        // copied in.
        pJobBO.setPJobUIDs(getDistinctPJobUIDsFromPJobBO(pJobBO));
        return pJobBO;
    }

    public static String[] getDistinctPJobUIDsFromPJobBO(PJobBO pJobBO)
    {
        List<String> uIDList = new ArrayList<String>();
        // The printExams array and each exam's printPJobs array must be non-null. Example: exams
        // with jobs [A,B] and [B,C] give [A,B,C], in first-seen order.
        for (PrintExam exam : pJobBO.getPrintExams())
        {
            for (PrintPJob PJob : exam.printPJobs)
            {
                if (!uIDList.contains(PJob.pJobUID))
                {
                    uIDList.add(PJob.pJobUID);
                }
            }
        }
        return uIDList.toArray(new String[] {});
    }

    public static PrintPJob[] getDistinctPJobs(PJobBO pJobBO)
    {
        // The map is keyed by UID, so a job shared by several exams appears once. The last
        // PrintPJob seen for a UID wins, and the result follows HashMap order, not exam order.
        Map<String,PrintPJob> pJobMap = new HashMap<String,PrintPJob>();
        for (PrintExam exam : pJobBO.getPrintExams())
        {
            for (PrintPJob PJob : exam.printPJobs)
            {
                pJobMap.put(PJob.pJobUID,PJob);
            }
        }
        return pJobMap.values().toArray(new PrintPJob[] {});
    }

    public static boolean isFilmPrint(PJobBO pJobBO)
    {
        // Only the first exam's first job is checked. The job counts as a film print when that job
        // has at least one film UID.
        if (null != pJobBO.getPrintExams() && pJobBO.getPrintExams().length > 0 && null != pJobBO.getPrintExams()[0].printPJobs
            && pJobBO.getPrintExams()[0].printPJobs.length > 0 && null != pJobBO.getPrintExams()[0].printPJobs[0].filmUIDs
            && pJobBO.getPrintExams()[0].printPJobs[0].filmUIDs.length > 0)
        {
            return true;
        }

        return false;
    }
}
