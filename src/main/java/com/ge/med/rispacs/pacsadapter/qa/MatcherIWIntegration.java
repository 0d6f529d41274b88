package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.iwmatch.IWMatchRuleBuilder;
import com.ge.med.catcorb.iwmatch.IWMatchRuleItem;
import com.ge.med.dragon.rispacs.db.tableviewman.PacsStudyTM;
import com.ge.med.dragon.rispacs.integration.riscorba.XMLBuilder;
import com.ge.med.dragon.rispacs.jms.ActionCode;
import com.ge.med.dragon.rispacs.jms.IWUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.qa.match.MatchConfig;
import com.ge.med.dragon.rispacs.search.DBQueryer;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.ImplExamProcess;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.rispacs.registerserver.DcmTagOB;
import com.ge.med.rispacs.registerserver.OrderProcessOperations;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The MatcherIWIntegration matches PACS studies with exams using the IW match rules.
 * 
 * 
 */
public class MatcherIWIntegration implements IMatcherIntegration {
    private static final Logger LOGGER = Logger.getLogger(MatcherIWIntegration.class);

    private static final String PACSSTUDY_TABLE_NAME = "pacsstudy";

    private static final String STUDY_DATE_DESCRIPTION = "study_date";

    private static final String LIKE_OPERATOR = "Like";

    private OrderProcessOperations orderProcessOperations;

    private IWMatcher iwMatcher = new IWMatcher();

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public short autoMatch(String studyInstaceUID, String patientPrefexID, String archiveID) throws PacsException {
        // Rules are tried in order and the first rule whose whole match succeeds returns 0. A
        // PacsException from a rule moves on to the next rule, unless some exams of that rule were
        // already matched: then it is thrown. If every rule fails the method throws.
        LOGGER.debug("IW autoMatch interface is invoked!");
        String examID = null;
        String modalityName = null;
        List<List<IWMatchRuleItem>> rules = null;
        try {
            rules = IWMatchRuleBuilder.getMatchRule();
            LOGGER.debug("rules size:" + rules.size());
        } catch (ServException e1) {
            throw new PacsException("Get MatchRule Failed");
        }
        // try each rule in turn until one of them matches
        for (List<IWMatchRuleItem> rule : rules) {
            String[][] rawData;
            int matched = 0;
            try {
                SearchEngineerOperations searcher = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
                String[] responseSchema = new String[4];
                responseSchema[0] = "e:" + "WAIT,0004"; // Exam ID
                responseSchema[1] = "m:" + "WAIT,0270"; // modalityName
                responseSchema[2] = "e:" + "WAIT,0014"; // Exam status
                responseSchema[3] = "e:" + "WAIT,0110"; // Order ID
                // first get exam info from iw according to rule
                try {
                    // The search returns one row per exam, with columns in responseSchema order:
                    // exam ID, modality name, exam status, order ID. rawData[i][0..3] relies on
                    // that order.
                    rawData = searcher.search(buildSearchConditon(rule, studyInstaceUID), responseSchema);
                } catch (ServException e) {
                    throw new PacsException("Query ExamInfo Error. Auto match failed. studyInstaceUID = "
                            + studyInstaceUID);
                }
                // An empty result counts as a failure of this rule, not of the whole call, so the
                // next rule is still tried.
                if (rawData == null || rawData.length == 0) {
                    throw new PacsException("Query ExamInfo Error. Auto match failed. studyInstaceUID = "
                            + studyInstaceUID);
                }
                // all the results must have the same modality
                modalityName = getModalitName(studyInstaceUID, rawData);
                // the exam of the first record is used
                examID = rawData[0][0];
                boolean isOrderMatch = MatchConfig.isOrderMatchEnabled(modalityName);
                // multiple exams are only allowed when order match is enabled
                if (rawData.length > 1) {
                    if (!isOrderMatch) {
                        throw new PacsException("Auto match failed." + "Order Mathc is false."
                                + "Multi exam are found");
                    }
                    // all exams should belong to the same order
                    String orderID = rawData[0][3];
                    // With order match enabled, several rows are accepted only when every row has
                    // the same order ID as the first row.
                    for (int i = 0; i < rawData.length; i++) {
                        if (!orderID.equals(rawData[i][3])) {
                            throw new PacsException("Auto match failed."
                                    + "Order Match is ture. Exam is not belong to same order");
                        }
                    }
                }
                // collect all exams to be matched together
                String[] exams = getAllExmasUnderSameOrderWithSameModailtyID(examID, isOrderMatch);

                ClientInitiateInfoOperations clientInfo = (ClientInitiateInfoOperations) ServiceFactory
                        .getService("ClientInitiateInfo");
                // Only the exact text "true", in any case, turns on automatic examining after the
                // match. A missing property or any other value leaves it off.
                boolean isAutoExamed = "true".equalsIgnoreCase(clientInfo
                        .getGlobalProperty("ExamedAfterAutoMatch"));
                // The exams are matched one at a time. If one fails, the ones already matched stay
                // matched and no further rule is tried.
                for (int i = 0; i < exams.length; i++) {
                    doMatch(studyInstaceUID, exams[i], isAutoExamed);
                    matched++;
                }
                printRule(rule);
                return 0;
            } catch (PacsException e) {
                LOGGER.error("auto  Match failed in rule:");
                LOGGER.error(e.getMessage(), e);
                printRule(rule);
                if (matched > 0) {
                    throw e;
                }
            }
        }
        throw new PacsException("Auto Match Failed");
    }

    /**
     * gets ModalitName from rawDate and checks whether multi result with different modality
     * 
     * @param rawData
     *            The search result from IW
     * @return modalityName
     * 
     * @throws PacsException if modality are different
     */
    private String getModalitName(String studyInstaceUID, String[][] rawData) throws PacsException {
        // Every row must carry the first row's modality. The first value is trimmed before
        // comparing but the other rows are not, so trailing spaces on a later row count as a
        // different modality.
        String modalityName = null;
        if (rawData.length == 1) {
            modalityName = rawData[0][1];
        } else if (rawData.length > 1) {
            modalityName = rawData[0][1];
            for (int i = 0; i < rawData.length; i++) {
                if (!modalityName.trim().equals(rawData[i][1])) {
                    throw new PacsException("Query ExamInfo Error."
                            + "Multi result with different modality. Auto match failed. studyInstaceUID = "
                            + studyInstaceUID);
                }
            }
        }
        return modalityName;
    }

    private void printRule(List<IWMatchRuleItem> rule) {
        LOGGER.debug("-----RULE-----");
        for (IWMatchRuleItem matchRuleItem : rule) {
            LOGGER.debug("risTag:" + matchRuleItem.risTag);
            LOGGER.debug("operator:" + matchRuleItem.operator);
            LOGGER.debug("iwfield:" + matchRuleItem.iwField);
        }
    }

    /**
     * get PacsStudyID By StudyInstanceUID
     * 
     * @param studyInstaceUID
     */
    private String getPacsStudyIDByStudyInstanceUID(String studyInstaceUID) throws PacsException {
        // An empty or null PACS study ID for the UID is reported as a PacsException.
        String pacsStudyID = PacsStudyTM.getInstance().getStudyPacsIDByStudyInstanceUID(studyInstaceUID);
        if (StringUtils.isEmpty(pacsStudyID)) {
            throw new PacsException("Query Study by studyInstaceUID Error. " + "studyInstaceUID = " + studyInstaceUID);
        }
        return pacsStudyID;
    }

    /**
     * get All Exmas Under Same Order With Same ModailtyID
     * 
     */
    private String[] getAllExmasUnderSameOrderWithSameModailtyID(String examID, boolean isOrderMatch) {
        // With order match enabled the result always contains examID. It is appended at the end
        // when the order service leaves it out, so 2 sibling exams give an array of 3.
        String[] exams = new String[0];
        if (isOrderMatch) {
            String[] emamsTmp = getOrderProcessOperations().getOtherAllowMatchedExamsSameOrderMod(examID);
            if (!Arrays.asList(emamsTmp).contains(examID)) {
                exams = new String[emamsTmp.length + 1];
                System.arraycopy(emamsTmp, 0, exams, 0, emamsTmp.length);
                exams[emamsTmp.length] = examID;
            } else {
                exams = emamsTmp;
            }
        } else {
            exams = new String[] {examID};
        }
        LOGGER.debug("exams Length: " + exams.length);
        return exams;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public short manualMatch(String studyInstanceUID, String modality, String examID, boolean isOrderMatch,
            boolean isAutoExamed, String userID, AuditCommon auditCom) throws PacsException {
        // Errors are returned as codes, never thrown: a PacsException gives its own error code and
        // any other exception gives -12.
        LOGGER.debug("IW manualMatch interface is invoked. studyInstanceUID:" + studyInstanceUID + " userID:" + userID);
        String[] examIDs = getAllExmasUnderSameOrderWithSameModailtyID(examID, isOrderMatch);
        try {
            doManualMatch(studyInstanceUID, examID, examIDs, isOrderMatch, isAutoExamed);
        } catch (PacsException e) {
            return (short) e.getErrorCode();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return -12;
        }
        return 0;
    }

    /**
     * do manual match
     * 
     * @param studyInstanceUID
     *            The Exam StudyInstanceUID
     * @param examID
     *            The exam id selected
     * @param examIDs
     *            The cluster of all exams to be match based on matching order option
     * @param isOrderMatch
     *            The Order match switch on registerserver.xml
     * @param isAutoExamed
     *            The isAutoExamed switch on registerserver.xml
     * 
     * @throws PacsException
     *             throw PacsException if some error happened during matching
     */
    private void doManualMatch(String studyInstanceUID, String examID, String[] examIDs, boolean isOrderMatch,
            boolean isAutoExamed) throws PacsException {
        List<String> matchedExamIDs;
        try {
            // A study that already has matched exams may only be matched again to exams of the
            // same patient. Only the first matched exam is used for the patient comparison.
            matchedExamIDs = iwMatcher.getMatchedExams(studyInstanceUID);
        } catch (ServException e) {
            throw new PacsException(-12, "Query exams by pacsStudyID Error. "
                    + "pacsStudyID = " + studyInstanceUID);
        }
        if (matchedExamIDs.isEmpty()) {
            LOGGER.debug("manual match with unmatched study");
            // unmatched status - as long as examID can match pacsStudy
        } else {
            LOGGER.debug("manual match with matched study");
            // matched status - to avoid "double" match
            // - should only match with the patientID of the matched exam
            if (!checkISSamePatientWithMatchedRP(matchedExamIDs.get(0), examID)) {
                throw new PacsException(-14,
                        "The exam is not belong to same patient with other matched exams." + "studyInstanceUID = "
                                + studyInstanceUID + "examID =" + examID);
            }
        }
        // The patient check above looks only at the selected examID, yet every exam in examIDs is
        // matched.
        for (int i = 0; i < examIDs.length; i++) {
            doMatch(studyInstanceUID, examIDs[i], isAutoExamed);
        }
    }

    /**
     * check whether the PatientID of the matched exam and patient to match is same patient
     * 
     * @param matchedExamID
     *            The matched exam ID
     * @param examID
     *            The exam to be matched
     * @return true if they are same patiented else false
     */
    private boolean checkISSamePatientWithMatchedRP(String matchedExamID, String examID) {
        String patientIntraID = getPatientIntraID(examID);
        String matchedpatientIntraID = getPatientIntraID(matchedExamID);
        if (patientIntraID.equals(matchedpatientIntraID)) {
            return true;
        }
        return false;
    }

    /**
     * get patientIntraID by ExamID
     * 
     * @param examID
     *            The exam ID of particular exam
     */
    private String getPatientIntraID(String examID) {
        // This assumes the search returns at least one row. With no row, result[0] throws.
        List<String> resultSchema = new ArrayList<String>();

        resultSchema.add("p:WAIT,0128");
        XMLBuilder criteria = new XMLBuilder();
        criteria.addElement("e:WAIT,0004", examID);
        SearchEngineerOperations searcher = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
        String[][] result = searcher.search(criteria.toXml(), resultSchema.toArray(new String[resultSchema.size()]));

        return result[0][0];
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean unMatch(String studyInstanceUID, String examID, boolean isOrderMatch, String userID)
            throws PacsException {
        // With order match enabled, every matched exam of the same order and modality is
        // unmatched. The result is true only if every unmatch returned true.
        boolean ret = true;
        if (isOrderMatch) {
            String[] exams = getOrderProcessOperations().getMatchedExamsSameOrderMod(examID, studyInstanceUID);
            for (int i = 0; i < exams.length; i++) {
                ret &= iwMatcher.unMatchExam(studyInstanceUID, exams[i]);
            }

        } else {
            ret = iwMatcher.unMatchExam(studyInstanceUID, examID);
        }
        return ret;
    }

    /**
     * This function do the match
     * 
     * @param examID
     *            exam id
     * @param studyInstanceUID
     *            study instance uid
     * @param isAutoExamed
     *            whether attach rp automatically
     * @throws PacsException
     */
    private void doMatch(String studyInstanceUID, String examID, boolean isAutoExamed) throws PacsException {
        // Any failure in the steps below, including a PacsException, is logged and rethrown as a
        // PacsException with code -12.
        LOGGER.debug("Match SUID " + studyInstanceUID + "\t" + "examID " + examID);
        try {
            // get pacsStudyID
            String pacsStudyID = getPacsStudyIDByStudyInstanceUID(studyInstanceUID);

            // The exam is matched before the study rows are read. If no study row is found, the
            // match made here stays in place even though -1 is thrown and then wrapped as -12.
            iwMatcher.matchExam(examID, studyInstanceUID);
            String[][] studys = PacsStudyTM.getInstance().getStudyByPacsStudyID(pacsStudyID);
            if (studys.length == 0) {
                throw new PacsException(-1, "pacs study not existed");
            }
            // The study date-time is read from column 14 of the first study row.
            if (isAutoExamed) {
                String examStatus = DBQueryer.getExamStatusByExamID(examID);
                if (examStatus != null) {
                    ImplExamProcess implExamProcess = new ImplExamProcess();
                    // the format is "yyyy-MM-dd HH:mm:ss"
                    String[] studyDateTime = splitDateAndTime(studys[0][14]);
                    // splitDateAndTime always returns an array of length 2, so the else branch
                    // never runs. When parsing fails, both elements are null and nulls are passed
                    // on.
                    if (studyDateTime.length == 2) {
                        implExamProcess.examRISStudy(examID, examStatus, studyDateTime[0], studyDateTime[1]);
                    } else {
                        implExamProcess.examRISStudy(examID, examStatus, "", "");
                    }
                } else {
                    LOGGER.error("Query NULL ExamStatus from ExamInfo." + "ExamID: " + examID);
                }
            }
            // add match status and send to search engineer
            MatchStudyIWSynchroMess.send(pacsStudyID, examID);
            LOGGER.debug("Match pacsStudyID " + pacsStudyID + "\t" + "examID " + examID + " success.");
            // Notify unsychronization message after match has been done.
            RISUnSynchroMess.send(examID);
            IWUnSynchroMess.send(pacsStudyID, ActionCode.UPDATE);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(-12, e.getMessage());
        }
    }

    /**
     * split date and time
     * 
     * @param dateTime
     *            Date time
     */
    private String[] splitDateAndTime(String dateTime) {
        // For example, "2020-01-02 03:04:05" gives {"2020-01-02", "03:04:05"}. Empty input or text
        // that does not parse leaves both elements null.
        String[] dateAndTime = new String[2];
        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
            if (!StringUtils.isEmpty(dateTime)) {
                Date date = sdf.parse(dateTime);
                dateAndTime[0] = sdfDate.format(date);
                dateAndTime[1] = sdfTime.format(date);
            }
        } catch (Exception e) {
            LOGGER.error("split date and time error in Match." + dateTime, e);
        }
        return dateAndTime;
    }

    /**
     * Build search condition based on the match rule list
     */
    public static String buildSearchConditon(List<IWMatchRuleItem> rule, String studyInstaceUID) throws ServException {
        // get pacsStudy
        Map<String, String> pacsStudyMap = getPacsStudyInfo(rule, studyInstaceUID);
        StringBuilder searchXML = new StringBuilder("<?xml version='1.0' encoding='utf-8' ?><fields>");
        for (IWMatchRuleItem matchRuleItem : rule) {
            // Values are inserted into the XML without escaping, so a quote or an angle bracket in
            // study data would change the search XML.
            searchXML.append("<column name='").append(matchRuleItem.risTag).append("' value='").append(
                    parseValue(matchRuleItem, pacsStudyMap)).append("'/>");
        }
        // Exam status is always limited to the values 1, 2 and 3, in addition to the rule's
        // columns.
        searchXML.append("<column name='").append("e:" + "WAIT,0014").append("' value='1;2;3'/>");
        searchXML.append("</fields>");
        return searchXML.toString();
    }

    /**
     * Parse Search value
     * 
     * @param matchRuleItem
     * @param pacsStudyMap
     * @return
     */
    private static String parseValue(IWMatchRuleItem matchRuleItem, Map<String, String> pacsStudyMap) {
        // Get value from pacs study
        String value = pacsStudyMap.get(matchRuleItem.iwField);

        // If iw_field is STUDY_DATE then truncate the string to 10 characters
        if (matchRuleItem.iwField.equals(MatcherIWIntegration.STUDY_DATE_DESCRIPTION) && value != null
                && value.length() > 10) {
            // This keeps the date part of a date-time value, for example "2020-01-02 03:04:05"
            // becomes "2020-01-02".
            value = value.substring(0, 10);
        }

        // If operator is "like" then add wildcards
        if (matchRuleItem.operator.equals(MatcherIWIntegration.LIKE_OPERATOR)) {
            value = "*" + value + "*";
        }

        return value;
    }

    /**
     * Return the pacsStudy data by the matchRuleItem
     * 
     * @param rule
     *            the match rule item
     * @return Map<String, String> pacs study map
     */
    public static Map<String, String> getPacsStudyInfo(List<IWMatchRuleItem> rule, String studyInstaceUID)
            throws ServException {
        Map<String, String> pacsStudyMap = new HashMap<String, String>();
        String searchXML = "<?xml version='1.0' encoding='utf-8' ?><fields>";
        searchXML += "<column name='" + "ps:" + "WAIT,0493" + "' value='" + studyInstaceUID + "'/>";
        searchXML += "</fields>";

        List<String> columnList = new ArrayList<String>();

        // Columns are added in rule order, so column i of the result belongs to rule.get(i). The
        // mapping below depends on this.
        for (IWMatchRuleItem matchRuleItem : rule) {
            String iwTAG = getIWTag(matchRuleItem.iwField);

            // Add Table Name To Tag String. Used by TableViewMan
            iwTAG = "ps:" + iwTAG;
            columnList.add(iwTAG);
        }

        String[] columns = columnList.toArray(new String[0]);
        // Only the first matching study is read. With no study the map stays empty.
        String[][] pacsStudy = PacsStudyTM.getInstance().searchStudy(searchXML, columns, 1);
        if (pacsStudy.length > 0) {
            for (int i = 0; i < columns.length; i++) {
                pacsStudyMap.put(rule.get(i).iwField, pacsStudy[0][i]);
            }
        }
        return pacsStudyMap;
    }

    /**
     * Get the IW Tag of this IW column's description.
     * 
     * @param iwFieldDescription
     *            the iw field description
     * 
     * @return the IW tag
     * 
     * @throws ServException
     *             the exception
     */
    private static String getIWTag(String iwFieldDescription) throws ServException {
        // get dcm_ob for PacsStudy
        ClientInitiateInfoOperations clientMgt = (ClientInitiateInfoOperations) ServiceFactory
                .getService("ClientInitiateInfo");
        DcmTagOB[] dcmTags = clientMgt.getRisDcmTagInfoByTableName(PACSSTUDY_TABLE_NAME);
        for (DcmTagOB dcmTagOB : dcmTags) {
            // The description is trimmed before comparing but the stored description is not. An
            // unknown field throws, and the whole rule fails.
            if (iwFieldDescription.trim().equals(dcmTagOB.description)) {
                return dcmTagOB.tag;
            }
        }
        LOGGER.debug("Invalid iwField:" + iwFieldDescription);
        // Not found the description
        throw new ServException("Invalid iwField");
    }

    private OrderProcessOperations getOrderProcessOperations() {
        // This lazy lookup is not synchronized.
        if (orderProcessOperations == null) {
            orderProcessOperations = (OrderProcessOperations) ServiceFactory.getService("OrderProcess");
        }
        return orderProcessOperations;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public short manualMatchMultiExams(String studyInstanceUID, String modality, String[] examIDs,
            boolean isOrderMatch, boolean isAutoExamed, String userID, AuditCommon auditCom) throws PacsException {
        // Matching several exams at once is not supported and always returns -12.
        return -12;
    }
}
