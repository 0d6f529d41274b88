/*
 * Handles RIS exam events for EA, and only the two cancel events do work: both unmatch every study
 * linked to the exam. The other hooks do nothing, or return a fixed empty array, false or 0.
 */
package com.ge.med.rispacs.pacsadapter.register;

import com.ge.med.AuditCommon;
import com.ge.med.dragon.rispacs.audittrail.AuditHelper;
import com.ge.med.dragon.rispacs.qa.match.IMatchOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.registerserver.ExamProcessOperations;

import java.sql.Connection;
import java.util.Map;

public class ExamManEAIntegration implements IExamManIntegration
{

    @Override
    public void onNewOrderSchedule(Map<String, String> integParams, Connection conn) throws PacsException
    {

    }

    @Override
    public void onModifyExamInfo(Map<String, String> integParams, Connection conn) throws PacsException
    {

    }

    @Override
    public void onCancelSchedule(String examID) throws PacsException
    {
        unMatchStudies(examID);
    }

    @Override
    public void onCancelExam(String examID) throws PacsException
    {
        unMatchStudies(examID);
    }

    @Override
    public void onDeleteExam(String examID) throws PacsException {};

    private void unMatchStudies(String examID) throws PacsException
    {
        // The exam ID must parse as a long, or NumberFormatException is thrown before any unmatch.
        ExamProcessOperations examProcess = (ExamProcessOperations)ServiceFactory.getService("ExamProcess");
        String[] linkedStudies = examProcess.getLinkedStudies(Long.parseLong(examID));
        IMatchOperations implMatch = (IMatchOperations)ServiceFactory.getService("match");
        for(String linkedStudy : linkedStudies)
        {
            // Each unmatch runs as "Temp user" with audit code 8. The first failure throws, and
            // studies unmatched before it stay unmatched.
            if(!implMatch.unMatch(linkedStudy, examID, false, "Temp user", AuditHelper.getAuditCommon(8)))
            {
                throw new PacsException("UnMatch EA Study failed");
            }
        }
    }

    @Override
    public String[][] onQueryExamFolderView(String xmlcon, String[] columns, short rowcount) throws PacsException
    {
        return new String[0][0];
    }

    @Override
    public int onMergeUnspecifiedExam(String src_examUID, String dest_risExamID, boolean rejectedfromsrc, AuditCommon auditCom)
    {
        // 0 is the success code in the C-PACS integration, so here a merge always reports success
        // without doing anything.
        return 0;
    }

    @Override
    public boolean onHasOtherSpecifiedExams(String RISExamUID) throws PacsException
    {
        return false;
    }

    @Override
    public boolean onHasPatientHistoricalExams(String RISExamUID) throws PacsException
    {
        return false;
    }

    @Override
    public String[] onGetStudyInstanceIDByAccessionNum(String accNo) throws PacsException
    {
        return new String[0];
    }

    @Override
    public void onReportApproved(String examID) throws PacsException
    {}
}
