/*
 * Decides whether a job should be printed automatically and, if so, fills the shared PJobBO with a
 * printer, distributor and print exams. processPJob runs a chain of loaders that each return false
 * to stop: active rules first, then the exam's status and source with a PrintLimit check, then the
 * print jobs for the BO's UIDs. Any false result or unmatched rule sets isProcessEnd instead. SQL
 * failures in any loader are rethrown as PCException with the SQL_EXCEPTION code, and jobs flagged
 * isUnrelatedButNeedToPrint skip the exam lookup and the source match.
 */
package com.ge.med.dragon.rispacs.pcws.handler;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.db.tableviewman.AutoPrintRuleTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobTM;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.model.pc.PrintJobStatus;
import com.ge.med.dragon.rispacs.pc.AutoPrintRule;
import com.ge.med.dragon.rispacs.pc.PrintExam;
import com.ge.med.dragon.rispacs.pc.PrintJob;
import com.ge.med.dragon.rispacs.pc.PrintPJob;
import com.ge.med.util.ConfigUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class AutoPrintHandler extends PJobHandler {
    
    private static final Logger LOGGER = Logger.getLogger(AutoPrintHandler.class);
    
    private String examStatus = "";
    private String preExamFrom = "";
    private AutoPrintRule[] autoprints;
    private PrintJob[] printJobs;
    
    @Override
    public PJobBO processPJob() throws PCException {
    	if(initAutoPrints(conn)){
    		AutoPrintRule rule = matchAutoPrintRule();
    		if(rule != null){
    			pJobBO.setDistributorID(rule.distributorID);
    			pJobBO.setDistributorName(rule.distributorName);
    			createPrintInfoByAutoPrintRule(rule, pJobBO);
    			pJobBO.setAutoPrint(true);
    		} else {
    			isProcessEnd = true;
    			LOGGER.info("There isn't any auto print rule matched.");
    		}
    	} else{
    		isProcessEnd = true;
    		LOGGER.info("There isn't any auto print rule acitved.");
    	}    	
    	
        return pJobBO;
    }
    
    private boolean initAutoPrints(Connection conn) throws PCException {
    	try {
    	    if(pJobBO.isUnrelatedButNeedToPrint){
                autoprints = AutoPrintRuleTM.getInstance().getActiveEmptyPatientFromAutoPrintRules(conn);
            }else{
                autoprints = AutoPrintRuleTM.getInstance().getActiveAutoPrintRules(conn);
            }
		} catch (SQLException e) {
			LOGGER.error("SQL ERROR: init auto print rules");
			throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
		}
    	
        // The && short-circuit means exam and print job data are loaded only when at least one
        // active rule exists; a null or empty rule list returns false without further queries.
        return (autoprints!=null && autoprints.length !=0 ) && initExamInfo(conn);
    }

    private boolean initExamInfo(Connection conn) throws PCException {
    	try {
    		if(!pJobBO.isUnrelatedButNeedToPrint){
    			// Only the first exam ID is used for the status check, even when the BO carries
    			// several.
    			int examID = Integer.parseInt(pJobBO.getExamIDs()[0]);
    			
        		String[] result = AutoPrintRuleTM.getInstance().getExamStatusAndPreExamFrom(examID, conn);
        		if(result.length !=2){
        			LOGGER.debug("Get ExamStatus and PreExamFrom fail! ExamID is"+pJobBO.getExamIDs()[0]);
        			
        			return false;
        		}
        		
        		examStatus = result[0];
        		preExamFrom = result[1];
        		
        		if(!isMatchPrintLimit(examStatus)){
        			return false;
        		}
    		}    		
    	} catch (SQLException e) {
    		LOGGER.error("SQL ERROR: Get ExamStatus and PreExamFrom fail!", e);
    		throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
    	} 
    	
    	return initPrintJobs(conn);
    }
	
	/**
	 * Passes when the PrintLimit property is empty or the exam status is at least the limit. For
	 * example, a limit of 3 passes statuses 5 and 3 and rejects 2. Both strings must parse as
	 * integers, or NumberFormatException escapes.
	 */
	private boolean isMatchPrintLimit(String examStatus){
		String value = ConfigUtil.getGlobalPropertyValue("PrintLimit");
		if(StringTools.isEmpty(value) || Integer.parseInt(examStatus) >= Integer.parseInt(value)){
			return true;
		}
		
		return false;
	}
	
	private boolean initPrintJobs(Connection conn) throws PCException{
		try {
			printJobs = PrintJobTM.getInstance().getPrintJobs(pJobBO.getPJobUIDs(), conn);
			
			if(printJobs ==null || printJobs.length==0){
				LOGGER.debug("Get PrintJob by pJobUID is null!");
				return false;
			}
		} catch (SQLException e) {
			LOGGER.error("SQL ERROR: init print job");
			throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
		}	
    	
        return true;
	}
	
    /**
     * Returns the first rule, in the order returned, that fits; related jobs also need an exact
     * preExamFrom match.
     */
    private AutoPrintRule matchAutoPrintRule(){
    	if(pJobBO.isUnrelatedButNeedToPrint){
    		for(AutoPrintRule rule:autoprints){
        		if(matchPJobSCU(rule)){
        			return rule;
        		}        		
        	}
    	} else {
	    	for(AutoPrintRule rule:autoprints){
	    		if(rule.preExamFrom.equals(preExamFrom) && matchPJobSCU(rule)){
	    			return rule;
	    		}        		
	    	}
    	}
		
		return null;
    }
    
    /**
     * A rule fits only if every loaded print job uses the rule's print SCU ID; one mismatch
     * rejects it.
     */
    private boolean matchPJobSCU(AutoPrintRule rule){
    	for(PrintJob pJob:printJobs){
			if(rule.printSCUID != pJob.pSCUObj.printSCUID){
				
				return false;
			}
		}
    	
    	return true;
    }
    
    /**
     * Every PrintExam receives the same printPJobs array, which holds one PrintPJob per job UID.
     * setPrintExams stores a copy of an array of nulls, so the slots must be filled through
     * setPrintExam rather than through a copy from the getter.
     */
    private PJobBO createPrintInfoByAutoPrintRule(AutoPrintRule rule, PJobBO pJobbo){
		//Create print pjobs
		PrintPJob[] printPJobs = new PrintPJob[pJobbo.getPJobUIDs().length];
		for(int i=0; i<pJobbo.getPJobUIDs().length; i++){
			PrintPJob pJob = new PrintPJob();
			pJob.pJobUID = pJobbo.getPJobUIDs()[i];		
			
			printPJobs[i] = pJob;
		}
		
		//Create print exams
		pJobbo.setPrinterID(rule.printerID);
		pJobbo.setDistributorID(rule.distributorID);
		pJobbo.setDistributorName(rule.distributorName);

		pJobbo.setPrintExams(new PrintExam[pJobBO.getExamIDs().length]);
		for(int i=0; i<pJobbo.getExamIDs().length; i++){
			pJobbo.setPrintExam(i, new PrintExam(Integer.parseInt(pJobbo.getExamIDs()[i]), false, printPJobs));
		}
		
		return pJobbo;
		
	}    

    @Override
    public boolean validateBO() {
        // Auto-relate requests need only job UIDs; otherwise a positive first exam ID and at least
        // one job UID are required.
        if (pJobBO.isAutoRelate()) {
            if (pJobBO.getPJobUIDs().length == 0) {
                return false;
            }
        } else if (pJobBO.getExamIDs() == null
                || pJobBO.getExamIDs().length == 0
                || pJobBO.getPJobUIDs().length == 0
                || Integer.parseInt(pJobBO.getExamIDs()[0]) <= 0) {
            LOGGER.error("VALIDATE ERROR: examID < 0 or pJobUIDs.length is 0");            
            
            return false;
        }

        return true;
    }

}
