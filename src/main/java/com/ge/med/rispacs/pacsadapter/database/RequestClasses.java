package com.ge.med.rispacs.pacsadapter.database;

/**
 * Request class names passed to ReqClassMgr.getRequest; each must match a class name the database
 * knows.
 */
public interface RequestClasses {
    
    /**
     * Add procedure request class
     */
    public String AP = "RIFAddProcedure";
    
    /**
     * Add referring service request class
     */
    public String ARS = "RIFAddReferringService";
    
    /**
     * Add staff request class
     */
    public String AS = "RIFAddStaff";
    
    /**
     * Arrive order request class
     */
    public String AO = "RIFArriveOrder";
    
    /**
     * Cancel order request class
     */
    public String CO = "RIFCancelOrder";
    
    /**
     * Exam pull request class
     */
    public String EP = "RIFExamPull";
    
    /**
     * Update exam status request class
     */
    public String ESU = "RIFExamStatusUpdate";
    
    /**
     * Get exam status request class
     */
    public String GES = "RIFGetExamStatus";
    
    /**
     * Log error request class
     */
    public String LE = "RIFLogError";
    
    /**
     * New order request class
     */
    public String NO = "RIFNewOrder";
    
    /**
     * Patient admit request class
     */
    public String PA = "RIFPatientAdmit";
    
    /**
     * Patient discharge request class
     */
    public String PD = "RIFPatientDischarge";
    
    /**
     * Patient merge request class
     */
    public String PM = "RIFPatientMerge";
    
    /**
     * Patient transfer request class
     */
    public String PT = "RIFPatientTransfer";
    
    /**
     * Patient update request class
     */
    public String PU = "RIFPatientUpdate";
    
    /**
     * Read report request class
     */
    public String RR = "RIFReadReport";
    
    /**
     * Report amended request class
     */
    public String RA = "RIFReportAmended";
    
    /**
     * Report approved request class
     */
    public String RAP = "RIFReportApproved";
    
    /**
     * Report dictated request class
     */
    public String RD = "RIFReportDictated";
    
    /**
     * Report transcribed request class
     */
    public String RT = "RIFReportTranscribed";
    
    /**
     * Update order request class
     */
    public String UO = "RIFUpdateOrder";
    
    /**
     * Write report request class
     */
    public String WR = "RIFWriteReport";
    
    /**
     * Merge exam request class
     */
    public String ME = "MergeExam";
    
    /**
     * Merge patient request class
     */
    public String MP = "MergePatient";
    
    /**
     * Get default workstation authority request class
     */
    public String GDWA = "GetDefaultWorkstationAuthority";
    
    /**
     * Add update exam proc request class
     */
    public String AUEP = "AddUpdateExamProc";
    
    /**
     * gets this site name
     */
    public String GTSN = "GetThisSiteName";
    
    /**
     * gets all the examprocs of the given accession number
     */
    public String GTEP = "GetExamProcInfo";
    
}
