/*
 * Reads exam and film data from other services instead of local tables: tag values through a
 * search engine keyed by exam IDs, film image paths through the reportprocess service's GetData,
 * the film image directory from FTP settings, and the study UIDs linked to an exam.
 * searchRISValuesWithDistinctFolderAndUnderSameOrder first calls
 * getExamsWithDistinctFolderAndUnderSameOrder to widen one exam to the exams of its order, then
 * searches them together. Each call builds its own service objects and holds no state between
 * calls.
 */
package com.ge.med.xds.dao;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.report.reportprocessOperations;
import com.ge.med.rispacs.ImplExamProcess;
import com.ge.med.scan.FtpInfo;
import com.ge.med.scan.ImpScanProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PJobSharingJobRisDAOImpl implements IPJobSharingJobRisDAO {
    private static final Logger LOGGER = Logger.getLogger(PJobSharingJobRisDAOImpl.class);

    @Override
    public String[][] searchRISValuesByExamID(int examID, String[] tags) {
        SearchXML searchXml = new SearchXML();
        SearchItem searchItem = new SearchItem("e:WAIT,0004",
                examID, "e:WAIT,0004");
        searchXml.addSearchItem(searchItem);
        return new ImpSearchEngineer().search(searchXml.toXML(), tags);
    }

    @Override
    public String[][] searchRISValuesWithDistinctFolderAndUnderSameOrder(int examID, String[] tags) {
        List<String> examList = getExamsWithDistinctFolderAndUnderSameOrder(examID);
        LOGGER.debug("Get exams with distinct folder and under same order, examIDs[" + StringUtils.join(examList, ",") + "]");

        SearchXML searchXml = new SearchXML();
        // IDs are joined with semicolons for the search item, while the debug log above uses
        // commas; if the order lookup failed, the list holds only the given exam, so the search
        // covers just that exam.
        SearchItem searchItem = new SearchItem("e:WAIT,0004",
                StringUtils.join(examList, ";"), "e:WAIT,0004");
        searchXml.addSearchItem(searchItem);
        return new ImpSearchEngineer().search(searchXml.toXML(), tags);
    }

    /**
     * Lists image paths of films in print jobs linked to the exam, leaving out print jobs whose
     * PrintStatus is 7.
     */
    @Override
    public String[][] getImagePath(int examID) throws ServException {
       reportprocessOperations operations = (reportprocessOperations) ServiceFactory.getService("reportprocess");
       return operations.GetData("Film.ImagePath", "ExamPJobRelation, PrintJob, Film",
               "ExamPJobRelation.PJobUID=PrintJob.PJobUID and PrintJob.PJobUID=Film.PJobUID and PrintJob.PrintStatus<>7 and ExamPJobRelation.ExamID=" + examID, "");
    }

    /**
     * Unlike the exam overload, this query applies no PrintStatus filter.
     */
    @Override
    public String[][] getImagePath(String pjobUID) throws ServException {
        reportprocessOperations operations = (reportprocessOperations) ServiceFactory.getService("reportprocess");
        // The UID is a string (e.g. 1.2.840...), so it is quoted, with backslashes and single
        // quotes escaped.
        return operations.GetData("Film.ImagePath", "PrintJob, Film",
                "PrintJob.PJobUID=Film.PJobUID and PrintJob.PJobUID='" + StringUtils.replace(StringUtils.replace(pjobUID, "\\", "\\\\"), "'", "''") + "'", "");
    }

    @Override
    public String getFilmImageDir() throws ServException {
        ImpScanProcess impScanProcess = new ImpScanProcess();
        FtpInfo ftpInfo = impScanProcess.getFtpInfo("filmImage");
        // Only the path of the filmImage FTP settings is returned.
        return ftpInfo.path;
    }

    @Override
    public List<String> loadStudyInstanceIDs(int examID) {
        String[] suIDs = new ImplExamProcess().getLinkedSUIDs(examID);
        // Arrays.asList gives a fixed-size view of the array, so callers cannot add or remove
        // elements.
        return Arrays.asList(suIDs);
    }

    /**
     * Returns exam IDs of the exam's order, keeping the first exam seen for each OrderHISNumber.
     * Example: rows (11,H1), (12,H1), (13,H2) give [11, 13]. If the given exam has ExamSatus 4,
     * the inner select finds nothing and the list is empty. On ServException the given exam ID
     * alone is returned.
     */
    @Override
    public List<String> getExamsWithDistinctFolderAndUnderSameOrder(int examID) {
        List<String> result = new ArrayList<String>();
        reportprocessOperations operations = (reportprocessOperations) ServiceFactory.getService("reportprocess");
        try {
            String[][] dataArr = operations.GetData("ExamID, OrderHISNumber", "ExamInfo", "OrderID = (select OrderID from ExamInfo where ExamSatus<>4 and ExamID = "+examID+")","");

            Set<String> orderHISSet = new HashSet<String>();
            for (String[] data : dataArr) {
                if (!orderHISSet.contains(data[1])) { //赋值第一次这个OrderHIS相同的的ExamID
                    result.add(data[0]);
                    orderHISSet.add(data[1]);
                }
            }
        } catch (ServException e) {
            LOGGER.error(e.getMessage(), e);
            result.add(String.valueOf(examID));
        }

        return result;
    }
}
