/*
 * Holds a running text log plus the report order and candidate doctors shared by the rules of one
 * distribution, then saves that log against the exam. addLog only appends, so one instance serves
 * one report order. saveLog reads ExamID from the report order, so setReportOrder must come first.
 */
package com.ge.med.dragon.rispacs.report.myworklist;

import com.ge.med.dragon.rispacs.report.myworklist.dao.DistributeHistoryDAO;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Doctor;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is used to transfer data between decision rules.
 */
public class DistributeContext {

    private static final Logger LOGGER = Logger.getLogger(DistributeContext.class);

    /**
     * Starts with a fixed prefix and grows by plain concatenation; no separators are added between
     * entries.
     */
    private String processLog = "Executing: ";

    private ReportOrder reportOrder;

    private List<Doctor> doctors;

    public void addLog(Object arg) {
        processLog += arg;
    }

    public void saveLog(Doctor doctor) {
        DistributeHistoryDAO dao = new DistributeHistoryDAO();
        try{
        	String examId = reportOrder.getValueByKey("ExamID");
        	// A null doctor is stored as an empty owner id, so runs without a chosen doctor still
        	// save their log.
        	String ownerId = doctor == null ? "" : String.valueOf(doctor.getPersonId());
            dao.saveRuleExecutionHistory(examId, ownerId, processLog);
        }
        catch (SQLException e) {
            // Only SQL failures are caught here, and the caller is not told the save failed.
            LOGGER.error(e.getMessage(), e);
        }
    }

    public String getProcessLog() {
        return processLog;
    }

    public ReportOrder getReportOrder() {
        return reportOrder;
    }

    public void setReportOrder(ReportOrder reportOrder) {
        this.reportOrder = reportOrder;
    }

    public List<Doctor> getDoctors() {
        return doctors;
    }

    public void setDoctors(List<Doctor> doctors) {
        this.doctors = doctors;
    }
}
