/*
 * Relates print jobs to exams, either through exam IDs already on the business object or by
 * searching for exactly one exam that matches the print job under configured match rules.
 * processPJob picks the path. When the automatic path finds a single exam, it fills in the exam
 * and print-job IDs and then runs the manual path. Relating writes relation rows and statuses
 * through the inherited connection, commits, and only then sends per-exam notifications. Automatic
 * matching tries each cached rule group with an exact search first. It falls back to a
 * per-character fuzzy comparison when the print job's SCU has fuzzy rules, and any search yielding
 * more than one exam counts as no match.
 */
package com.ge.med.dragon.rispacs.pcws.handler;

import com.ge.med.ServException;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamPJobRelationTM;
import com.ge.med.dragon.rispacs.db.tableviewman.FilmCountStatusTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PJobMatchRuleTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintSCUTM;
import com.ge.med.dragon.rispacs.jms.PCUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.model.pc.PrintJobStatus;
import com.ge.med.dragon.rispacs.pc.PJobMatchRule;
import com.ge.med.dragon.rispacs.pc.PrintJob;
import com.ge.med.dragon.rispacs.pcws.PCProviderServiceProxy;
import com.ge.med.dragon.rispacs.pcws.cache.MatchRuleCache;
import com.ge.med.dragon.rispacs.search.MultiPageSearchResultSet;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;
import com.ge.med.util.SystemInfo;
import com.ge.med.xds.PJobSharingJobMgr;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Works on pJobBO, conn and isProcessEnd, which are not declared here and so are inherited from
 * PJobHandler.
 */
public class RelateHandler extends PJobHandler {

    private final static Logger LOGGER = Logger.getLogger(RelateHandler.class);
    private final static String EQUAL = "equal";
    private final static String LIKE = "like";

    /**
     * Read once at construction; when true, a failed automatic match still lets the job go on to
     * printing.
     */
    private boolean isIgnoreRelateResult;
    /**
     * Keyed by print SCU ID as a string, then by print job field name; each Properties maps a
     * character to a string of acceptable substitutes.
     */
    private Map<String, Map<String, Properties>> fuzzyMatchRule;

    public RelateHandler() {
        ClientInitiateInfoOperations clientInitiateInfo = (ClientInitiateInfoOperations)
                ServiceFactory.getService("ClientInitiateInfo");
        // A missing property gives false, because the literal is the receiver of equalsIgnoreCase.
        this.isIgnoreRelateResult = "true".equalsIgnoreCase(clientInitiateInfo.getGlobalProperty("ignoreRelateResult"));
    }

    @Override
    public PJobBO processPJob() throws PCException {
        if (pJobBO.isAutoRelate())
            doAutoRelate();
        else
            doMunualRelate();
        return pJobBO;
    }

    private void doAutoRelate() throws PCException {
        // -1 means no rule group produced exactly one exam.
        int matchExamID = getMatchExamID(pJobBO.getPrintJob(), conn);
        if (matchExamID > 0) {
            pJobBO.setExamIDs(new String[]{matchExamID + ""});
            pJobBO.setPJobUIDs(new String[]{pJobBO.getPrintJob().pJobUID});
            // Reuses manual relate, so both paths write the same relation rows, statuses and
            // messages.
            doMunualRelate();
        } else {
            LOGGER.info("Auto relate failure, Not found match exam");
            // Decides whether processing of this job stops after a failed match: with
            // ignoreRelateResult set, the job is flagged as unrelated but still to be printed.
            if(isIgnoreRelateResult){
                pJobBO.isUnrelatedButNeedToPrint = true;
                isProcessEnd=false;
            }else{
                isProcessEnd=true;
            }
            //Set print job relation status = 0 (means not match any exam)
            try {
                PrintJobTM.getInstance().updatePJobRelationStatusAndInitialPrinterStatus(pJobBO.getPJobUIDs(),
                        0, conn);
                // Commits before the notification below, so a SQL failure throws and no addPJob
                // message is sent.
                conn.commit();
            } catch (SQLException e) {
                throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
            }
            //Send message to printer monitor for failure relate notification.
            PCUnSynchroMess.sendPrintJobMess("", pJobBO.getPJobUIDs(), "addPJob");
        }
    }

    /**
     * Only the first exam ID seeds the relate. The relation is extended to every continue-scan
     * exam returned for it, and those IDs replace the exam IDs on the business object.
     */
    private void doMunualRelate() throws PCException {
        String[] continueScanExamIDs = null;
        try {
            continueScanExamIDs = ExamInfoTM.instance().
                    getContinueScanExamIDs(Integer.parseInt(pJobBO.getExamIDs()[0]), conn);
            ExamPJobRelationTM.getInstance().addExamPJobRelation(continueScanExamIDs, pJobBO.getPJobUIDs(), conn);
            // Later steps, including updatePCServerWithPJob through getExamIDs()[0], read this
            // replaced list.
            pJobBO.setExamIDs(continueScanExamIDs);
            PrintJobTM.getInstance().
                    updatePJobRelationStatusExceptPrintStatus(pJobBO.getPJobUIDs(), 1, conn);
            PrintJobTM.getInstance().initialPJobPrintStatus(pJobBO.getPJobUIDs(), conn);
            ExamInfoTM.instance().updatePrinterPrintStatus(continueScanExamIDs, conn);
            updatePCServerWithPJob(pJobBO.getExamIDs()[0], pJobBO.getPJobUIDs(), conn);
            // All writes above share this one commit; a SQLException before it becomes a
            // PCException and no messages go out.
            conn.commit();
            // Film count status and sharing jobs are handled only after the commit has succeeded.
            FilmCountStatusTM.instance().updateFilmCountStatus(continueScanExamIDs);
            addPJobSharingJobs(pJobBO.getExamIDs()[0],pJobBO.getPJobUIDs());
        } catch (SQLException e) {
            throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
        }
        // Each related exam gets one RIS updatePrinter message and one relatePJob message carrying
        // all the print job UIDs.
        for (String examID : continueScanExamIDs) {
            RISUnSynchroMess.send(examID, "updatePrinter", false);
            PCUnSynchroMess.sendPrintJobMess(examID, pJobBO.getPJobUIDs(), "relatePJob");
        }
    }

    /**
     * A ServException ends the loop, so later UIDs get no sharing job; it is only logged and does
     * not fail the relate.
     */
    private void addPJobSharingJobs(String needShareExamID,String[] pjobUIDs){
        PJobSharingJobMgr pJobSharingJobMgr = new PJobSharingJobMgr();
        try {
            for(String pjobUID : pjobUIDs){
               pJobSharingJobMgr.addPJobSharingJob(Integer.parseInt(needShareExamID),pjobUID, SystemInfo.getSystemDateYMD(),SystemInfo.getSystemTimeInDay(),"relatePJob");
            }
        } catch (ServException e) {
            LOGGER.error(e.getMessage(),e);
        }
    }

    /**
     * Copies accession number, patient age, birthday, gender, name and scan date from the exam
     * onto each print job found. Missing print jobs are skipped, and the provider proxy is told
     * only when the database update reports success.
     */
    private void updatePCServerWithPJob(String examID, String[] pJobUIDs, Connection conn) throws PCException, SQLException {
        if (StringTools.isEmptyStringArray(pJobUIDs))
            return;
        Map<String, String> examMap = PrintJobTM.getInstance().getPartOfExamInfo(examID, conn);
        for (String pJobUID : pJobUIDs) {
            PrintJob pJob = PrintJobTM.getInstance().getPrintJobByID(pJobUID, conn);
            if (null != pJob) {
                pJob.accessionNumber = examMap.get("e:0008,0050");
                pJob.patientAge = examMap.get("o:WAIT,0348");
                pJob.patientBirthday = examMap.get("p:0010,0030");
                pJob.patientGender = examMap.get("p:0010,0040");
                pJob.patientName = examMap.get("p:0010,0010");
                pJob.scanDate = examMap.get("e:0008,0020");

                boolean optRs = PrintJobTM.getInstance().updatePrintJob(pJob,conn);
                if(optRs){
                    PCProviderServiceProxy.getServiceProxy().updatePrintJobInfo(pJob);
                }
            }
        }
    }

    /**
     * Rule groups are tried in the cache map's iteration order, and the first group giving a
     * positive exam ID wins; an empty map gives -1.
     */
    private int getMatchExamID(PrintJob pJob, Connection conn) throws PCException {
        int examID = -1;
        Map<Integer, List<PJobMatchRule>> pJobMatchRuleMap = MatchRuleCache.getInstance().getpJobMatchRuleMap();
        for (Map.Entry<Integer, List<PJobMatchRule>> entry : pJobMatchRuleMap.entrySet()) {
            examID = queryExamID(entry.getValue(), pJob, conn);
            LOGGER.debug("Get examID is:" + examID);
            if (examID > 0)
                break;
        }
        return examID;
    }

    private int queryExamID(List<PJobMatchRule> rules, PrintJob pJob, Connection conn) throws PCException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "";
        try {
            SearchXML searchXML = new SearchXML();
            // Limits candidates to exams with one of these status codes, a wider set than the
            // fuzzy search uses.
            searchXML.addSearchItem(new SearchItem("e:WAIT,0014", "2;3;5;6;7;8", "ExamStatus"));
            List<SearchItem> searchItems = constrctSearchItem(rules, pJob);
            // An empty list means too few usable conditions, so no query runs and -1 is returned.
            if(searchItems!=null && searchItems.size()>0){
                searchXML.addSearchGroup("&&", searchItems);
                // Requests the e:WAIT,0004 column, which is read back below as ExamID.
                sql = SqlUtil.getExamSQL(searchXML.toXML(), new String[]{"e:WAIT,0004"});
                LOGGER.debug("Query examID-SQL is :" + sql);

                stmt = conn.prepareStatement(sql);
                rs = stmt.executeQuery();
                int i=0;
                int examId=-1;
                // More than one matching exam is ambiguous, so no exam is matched.
                while (rs.next()) {
                    examId = rs.getInt("ExamID");
                    if(++i>1){
                        return -1;
                     }
                }
                // The fuzzy fallback runs only when no row came back, since an ambiguous result
                // has already returned -1.
                if(examId==-1 && needFuzzyMatch(pJob))  
                    examId=tryFuzzyMatch(rules,pJob,conn);
                return examId;
            }
            return -1;
        } catch (SQLException e) {
            throw new PCException(e.getMessage(), PrintJobStatus.ErrorCode.SQL_EXCEPTION);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * Reloads fuzzyMatchRule on every call. tryFuzzyMatch reads that field without loading it, so
     * this must run first for the same print job.
     */
    private boolean needFuzzyMatch(PrintJob pJob)throws SQLException{
        int printSCUID=pJob.getPSCUObj().getPrintSCUID();
        fuzzyMatchRule = PJobMatchRuleTM.getInstance().getFuzzyMatchRule(); 
        if( fuzzyMatchRule.get(String.valueOf(printSCUID))!=null)
            return true;
        else
            return false;
    }
    // Match patient by ignoring the diff. of Chinese alike characters like 曰/日.
    private int tryFuzzyMatch(List<PJobMatchRule> rules, PrintJob pJob, Connection conn) throws PCException {
        // Each field with a fuzzy rule for this SCU is tried in map order, and the first positive
        // exam ID is returned.
        Map<String, Properties> fuzzyMatchRules=fuzzyMatchRule.get(String.valueOf(pJob.getPSCUObj().getPrintSCUID()));
        for(Map.Entry<String, Properties> entry : fuzzyMatchRules.entrySet()){
            String fuzzyMatchRuleFieldName=entry.getKey();
            Properties fuzzyMatchRuleItem=entry.getValue();
            int examID=tryFuzzyMatchOneRule(fuzzyMatchRuleFieldName,fuzzyMatchRuleItem,rules, pJob, conn);    
            if(examID>0) return examID;
       }
       
       return -1; 
    }
    
    /**
     * A rule whose field is the fuzzy field is not searched on; its RIS tag becomes a result
     * column in rule order. e:WAIT,0004 is appended last, so row[k] pairs with pJobFields[k] and
     * the final column is the exam ID. Every other rule with a non-null value becomes a condition,
     * and an empty or "0" value aborts with -1 instead of being skipped.
     */
    private int tryFuzzyMatchOneRule(String fuzzyMatchRuleFieldName,Properties fuzzyMatchRuleItem,List<PJobMatchRule> rules, PrintJob pJob, Connection conn) throws PCException {

        List<String> risTags=new ArrayList<String>();
        List<String> pJobFields=new ArrayList<String>();
        List<SearchItem> searchGroup = new ArrayList<SearchItem>();
        for (PJobMatchRule rule : rules) {
            Object fieldObject = getFieldValue(pJob, rule.pJobField, rule.operator);
            if(rule.getPJobField().equalsIgnoreCase(fuzzyMatchRuleFieldName)){
                risTags.add(rule.getRisTag());
                pJobFields.add(rule.getPJobField());
                continue;
            }
            if (null != fieldObject) {
                String pJobFieldValue = fieldObject.toString();
                if (!StringTools.isEmpty(pJobFieldValue) && !pJobFieldValue.equals("0")) {
                    LOGGER.debug("Add new search item-tag: " + rule.risTag + " value: " + pJobFieldValue);
                    searchGroup.add(new SearchItem(rule.risTag, pJobFieldValue, "NULL"));
                } else {
                    //Value is null, do not search by this condition
                    LOGGER.debug("Add new search item-tag: " + rule.risTag + " value is null.");
                    return -1;
                }
            }
         }
        
        // Without at least one exact condition, every exam of the allowed statuses would be a
        // candidate, so the search is refused.
        if (searchGroup.size() < 1)
            return -1;
        
        SearchXML searchXML = new SearchXML();
        // Narrower status set than the one queryExamID uses.
        searchXML.addSearchItem(new SearchItem("e:WAIT,0014", "2;3;5", "ExamStatus"));
        searchXML.addSearchGroup("&&", searchGroup);
        risTags.add("e:WAIT,0004");
        SearchEngineerOperations searchEngineerService = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
        MultiPageSearchResultSet multiPageSearch = searchEngineerService.multiPageSearch(searchXML.toXML(), risTags.toArray(new String[0]), "0", "100");
        String[][] resultSet = multiPageSearch.resultSet;
        int i=0,examId=-1;
        for(int j=0;j<resultSet.length;j++){
            String[] row=resultSet[j];
            boolean fuzzyMatched=true;
            for(int k=0;k<pJobFields.size();k++){
                  String potentialValue=row[k];
                  String fieldName=pJobFields.get(k);
                  // The print job value is read with EQUAL whatever the rule's operator was, and
                  // must be a String.
                  String recognizedValue=(String)getFieldValue(pJob, fieldName, EQUAL);
                  if(!matchedFuzzyQuery(recognizedValue,potentialValue,fuzzyMatchRuleItem)){
                      fuzzyMatched=false;
                      break;
                  }
             }
             if(fuzzyMatched){
                examId=Integer.valueOf(row[row.length-1]);
                // Two or more fuzzy-matching rows are ambiguous and give -1, as in queryExamID.
                if(++i>1){
                    return -1;
                 }
             }
        }
        return examId;
    }
  
    /**
     * Equal-length strings match when each differing position has the recognized character mapped
     * in properties to a string containing the found character, with at most two such positions.
     * For example, ABCD against ABXD with property C=XY has one substitution, so it is true. With
     * three mapped differences, it returns false on the third.
     */
    private boolean matchedFuzzyQuery(String recognizedValue,String potentialValue, Properties properties) {
       if(recognizedValue==null || potentialValue==null) return false;
       if(recognizedValue.length()!=potentialValue.length()) return false;
       int fuzzyCharacterCount=0;
       for(int i=0,length=recognizedValue.length();i<length;i++){
           char recognizedCharacter=recognizedValue.charAt(i);
           char potentialCharacter=potentialValue.charAt(i);
           if(recognizedCharacter!=potentialCharacter){
               String candidateCharacters=properties.getProperty(String.valueOf(recognizedCharacter));
               if(candidateCharacters==null) return false;
               if(!candidateCharacters.contains(String.valueOf(potentialCharacter))) return false;
               if(++fuzzyCharacterCount>2) return false;
           }
       }
       return true;
    }

    /**
     * Keeps only conditions whose value is non-null, non-empty and not "0", so an unset numeric
     * field adds no condition.
     */
    private List<SearchItem> constrctSearchItem(List<PJobMatchRule> rules, PrintJob pJob) throws PCException, SQLException {
        List<SearchItem> searchGroup = new ArrayList<SearchItem>();
        for (PJobMatchRule rule : rules) { // for each rule, we need to get the corresponding value from current pjob, and prepare the search condition e:tag = value.
            Object fieldObject = getFieldValue(pJob, rule.pJobField, rule.operator);
            if (null != fieldObject) {
                String pJobFieldValue = fieldObject.toString();
                if (!StringTools.isEmpty(pJobFieldValue) && !pJobFieldValue.equals("0")) {
                    LOGGER.debug("Add new search item-tag: " + rule.risTag + " value: " + pJobFieldValue);
                    searchGroup.add(new SearchItem(rule.risTag, pJobFieldValue, "NULL"));
                } else {
                    //Value is null, do not search by this condition
                    LOGGER.debug("Add new search item-tag: " + rule.risTag + " value is null.");
                }
            }
        }
        //Here, if the printjob is only related by accession no and the scu is not in the partial match supported list, cancel the relate.
        if (searchGroup.size() == 1) {
            // For example, a job whose only usable value is the patient name gives an empty list.
            // So does an accession number alone on an SCU outside the supported list.
            String tag = searchGroup.get(0).getTag();
            if (!tag.equalsIgnoreCase("e:0008,0050") || !isPartialMatchSupported(pJob.getPSCUObj().getPrintSCUID())) {
                return new ArrayList<SearchItem>();
            }
        }

        return searchGroup;
    }

    /**
     * Queries the supported SCU list on each call, using the inherited connection.
     */
    private boolean isPartialMatchSupported(int printSCUID) throws SQLException {
        List<Integer> scuIds = PrintSCUTM.getInstance().getPartialMatchSupportedSCUIds(conn);
        return scuIds.contains(printSCUID);
    }

    /**
     * Get the field value from pJob object. for example, we get the field 'fieldName-acessionNo' value from pJob object.
     * @param fieldName name of the print job field
     * @param operator "equal" or "like"
     */
    private Object getFieldValue(PrintJob printJob, String fieldName, String operator) throws PCException {
        // Only fields declared on the print job's runtime class are searched, not inherited ones.
        // The first hit wins, in getDeclaredFields order, which Java does not specify.
        for (Field field : printJob.getClass().getDeclaredFields()) {
            if (operator.equalsIgnoreCase(EQUAL)) {
                if (field.getName().toLowerCase().equals(fieldName.toLowerCase())) {
                    try {
                        LOGGER.debug("Get field value-field name is: " + fieldName);
                        return field.get(printJob);
                    } catch (Exception e) {
                        LOGGER.error("Get field value from print job object by field name failure.");
                        throw new PCException(e.getMessage(), e);
                    }
                }
            } else if (operator.equalsIgnoreCase(LIKE)) {
                // LIKE lowercases only the declared field name, so fieldName must contain it in
                // lowercase; for example, accessionnumber contains the lowercased field
                // accessionNumber.
                if (fieldName.contains(field.getName().toLowerCase()))
                    try {
                        LOGGER.debug("Get field value-field name is: " + fieldName);
                        return field.get(printJob);
                    } catch (Exception e) {
                        LOGGER.error("Get field value from print job object by field name failure.");
                        throw new PCException(e.getMessage(), e);
                    }
            }
        }
        // Returned when no field matches or the operator is neither EQUAL nor LIKE; the search
        // builders then add no condition for that rule.
        return null;
    }

    /**
     * Auto relate needs only a print job. Manual relate needs a non-empty exam ID array, a
     * non-empty print job UID array and a first exam ID that parses to a positive integer.
     */
    @Override
    public boolean validateBO() {
        if (pJobBO.isAutoRelate())
            if (pJobBO.getPrintJob() == null) {
                LOGGER.error("VALIDATE ERROR: pJobBO.printJob is null");
                return false;
            }
            else ;
        else if (
                pJobBO.getExamIDs() == null ||
                        pJobBO.getExamIDs().length == 0 ||
                        pJobBO.getPJobUIDs().length == 0 ||
                        Integer.parseInt(pJobBO.getExamIDs()[0]) <= 0
                ) {
            LOGGER.error("VALIDATE ERROR: examID < 0 or pJobUIDs.length is 0");
            return false;
        }
        return true;
    }
}
