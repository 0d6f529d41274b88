/*
 * Checks a batch of schedule items against per-modality schedule rules and returns the items that
 * would break them. getInvalidScheduleItems first loads the stored versions of any already-saved
 * exams through the search engine and subtracts them from an in-memory per-rule counter. It then
 * checks each submitted item and adds each accepted one to that counter. A rule has room when the
 * exam count from the database plus the counter is still below its limit, so items earlier in the
 * array take capacity before later ones. The counter lives as long as the validator instance and
 * is never reset.
 */
package com.ge.med.dragon.rispacs.modalityschedule;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.ModalitySchedule.ModalityScheduleDate;
import com.ge.med.dragon.rispacs.ModalitySchedule.ModalityScheduleRule;
import com.ge.med.dragon.rispacs.ModalitySchedule.ScheduleItem;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ModalityScheduleRuleValidator {

    private static final Logger LOGGER = Logger.getLogger(ModalityScheduleRuleValidator.class);

    private ModalityScheduleDAO modalityScheduleDAO;

    /**
     * Per-rule adjustments to the database count: -1 for each stored exam being replaced and +1
     * for each accepted item. It is created once per validator and never cleared.
     */
    private ScheduleItemCountCache countCache;

    public ModalityScheduleRuleValidator(ModalityScheduleDAO modalityScheduleDAO) {
        this.modalityScheduleDAO = modalityScheduleDAO;
        this.countCache = new ScheduleItemCountCache();
    }

    /**
     * Returns the invalid items in input order; an empty list means every item was accepted.
     * Failures in rule lookups surface as ServException.
     */
    public List<ScheduleItem> getInvalidScheduleItems(ScheduleItem[] scheduleItemArray)
            throws ServException {
        List<ScheduleItem> invalidScheduleItems = new ArrayList<ScheduleItem>();
        // Stored versions of the submitted exams are taken out of the counts before re-checking.
        List<ScheduleItem> oldScheduleItemFromDB = getScheduleItemFromDB(scheduleItemArray);
        for (ScheduleItem oldScheduleItem : oldScheduleItemFromDB) {
            updateCache(oldScheduleItem, -1);
        }

        for (ScheduleItem scheduleItem : scheduleItemArray) {
            // Items with status 4 are neither checked nor counted, so they never appear in the
            // result and take no capacity.
            if (scheduleItem.examStatus == 4) {
                continue;
            }
            if (!isValid(scheduleItem)) {
                invalidScheduleItems.add(scheduleItem);
            } else {
                // Counting only accepted items lets later items in the same batch see the capacity
                // these use; rejected items add nothing.
                updateCache(scheduleItem, 1);
            }
        }
        return invalidScheduleItems;
    }

    /**
     * Decides in order: no rules for the modality, date and start time means valid; a single
     * forbidding rule means invalid; otherwise the item's procedure must match at least one rule,
     * and every matching rule must still have room. SQL errors are logged and rethrown as
     * ServException with the same message.
     */
    private boolean isValid(ScheduleItem scheduleItem)
            throws ServException {
        boolean isValid = true;
        try {
            List<ModalityScheduleRule> modalityRules =
                    modalityScheduleDAO.getRules(String.valueOf(scheduleItem.modalityID),
                            scheduleItem.date, scheduleItem.startTime);
            if (modalityRules.size() == 0) {
                return true;
            }
            if (isForbiddenRules(modalityRules)) {
                return false;
            }
            List<ModalityScheduleRule> procedureRules =
                    getProcedureRules(modalityRules, scheduleItem);
            // Rules exist for the slot but none lists this procedure, so the procedure is not
            // allowed here.
            if (procedureRules.size() == 0) {
                isValid = false;
            }

            // The loop does not stop at the first full rule, so every matching rule is queried,
            // though one failure is enough to reject.
            for (ModalityScheduleRule modalityScheduleRule : procedureRules) {
                if (!checkScheduleItemCount(modalityScheduleRule)) {
                    isValid = false;
                }
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }

        return isValid;
    }

    // A single rule without procedures and with a zero limit blocks the whole slot.
    private boolean isForbiddenRules(List<ModalityScheduleRule> rules) {

        return rules.size() == 1 && StringUtils.isEmpty(rules.get(0).procedureIDs)
                && rules.get(0).limitNumber == 0;
    }

    /**
     * Looks up the rule's time slot and counts stored exams for the rule's procedures within the
     * slot's first time range, then adds the in-memory adjustment. For example, with a limit of 5,
     * 3 stored exams and an adjustment of 1 give 4 < 5, so there is room; an adjustment of 2 gives
     * 5, and the item is rejected.
     */
    private boolean checkScheduleItemCount(ModalityScheduleRule modalityScheduleRule)
            throws SQLException {
        ModalityScheduleDate timeSlot =
                modalityScheduleDAO.getModalityScheduleDate(modalityScheduleRule.modalityScheduleRuleID);
        // A rule with no slot is treated as full.
        if (timeSlot == null) {
            return false;
        }
        int persistentCount = modalityScheduleDAO.getExamCount(modalityScheduleRule.procedureIDs,
                timeSlot.date, timeSlot.modalityScheduleDateTimes[0].startTime,
                timeSlot.modalityScheduleDateTimes[0].endTime);
        int cacheCount = countCache.getCountByRule(modalityScheduleRule.modalityScheduleRuleID);
        return (persistentCount + cacheCount) < modalityScheduleRule.limitNumber;
    }

    /**
     * Keeps the rules whose comma-separated procedure list contains the item's procedure ID as an
     * exact string, without trimming: "12,15" matches 15, but "12, 15" does not.
     */
    private List<ModalityScheduleRule> getProcedureRules(List<ModalityScheduleRule> rules,
            ScheduleItem scheduleItem) {
        List<ModalityScheduleRule> validRules = new ArrayList<ModalityScheduleRule>();
        for (ModalityScheduleRule modalityScheduleRule : rules) {
            if (isContain(modalityScheduleRule.procedureIDs.split(","),
                    String.valueOf(scheduleItem.procedureID))) {
                validRules.add(modalityScheduleRule);
            }
        }
        return validRules;
    }

    private boolean isContain(String[] srcProcedureIDs, String destProcedureID) {
        boolean isContain = false;
        for (String procedureID : srcProcedureIDs) {
            if (procedureID.equals(destProcedureID)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * Adds number to the counter of every rule that matches the item's procedure in its slot.
     * Unlike isValid, it does not look at the forbidding rule, and an item with no matching rules
     * changes nothing.
     */
    private void updateCache(ScheduleItem oldScheduleItem, int number)
            throws ServException {
        try {
            List<ModalityScheduleRule> modalityRules =
                    modalityScheduleDAO.getRules(String.valueOf(oldScheduleItem.modalityID),
                            oldScheduleItem.date, oldScheduleItem.startTime);
            List<ModalityScheduleRule> procedureRules =
                    getProcedureRules(modalityRules, oldScheduleItem);
            for (ModalityScheduleRule modalityScheduleRule : procedureRules) {
                countCache.add(modalityScheduleRule.modalityScheduleRuleID, number);
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(e.getMessage());
        }

    }

    /**
     * Rebuilds stored items from search results, reading each row's columns by position in the
     * same order as the tags in searchExamDatas. A non-numeric ID, status or procedure column
     * throws NumberFormatException.
     */
    protected List<ScheduleItem> getScheduleItemFromDB(ScheduleItem[] scheduleItemArray) {
        List<ScheduleItem> items = new ArrayList<ScheduleItem>();
        List<String> examIDs = getExamIDs(scheduleItemArray);
        if (examIDs.isEmpty()) {
            return items;
        }
        String[][] results = searchExamDatas(examIDs);
        for (String[] result : results) {
            int examID = Integer.valueOf(result[0]);
            int examStatus = Integer.valueOf(result[1]);
            int modalityID = Integer.valueOf(result[2]);
            String scheduleDate = result[3];
            // The time column holds "start-end".
            String startTime = result[4].substring(0, result[4].indexOf("-"));
            // For "08:00-08:30" the start is "08:00" and the end is "08:30". A value without a
            // dash makes indexOf return -1, and substring then throws.
            String endTime =
                    result[4].substring(result[4].indexOf("-") + 1, result[4].length());
            int procedureID = Integer.valueOf(result[5]);
            int procedureStepID = Integer.valueOf(result[6]);
            ScheduleItem scheduleItem =
                    new ScheduleItem(examID, examStatus, modalityID, scheduleDate, startTime,
                            endTime, procedureID, procedureStepID);
            items.add(scheduleItem);
        }
        return items;
    }

    /**
     * Searches for all given exam IDs joined with semicolons and asks for seven columns. The tag
     * order fixes the column positions read by getScheduleItemFromDB, so both must change
     * together.
     */
    protected String[][] searchExamDatas(List<String> examIDs) {
        SearchXML searchXML = new SearchXML();
        searchXML.addSearchItem(new SearchItem("e:WAIT,0004", StringUtils.join(examIDs, ";"),
                "e:WAIT,0004"));
        String[] tags = new String[] {"e:WAIT,0004", "e:WAIT,0014", "e:WAIT,0018", "e:0040,0002",
                "e:0040,0003", "pi:0040,1001", "e:WAIT,0072"};
        return new ImpSearchEngineer().search(searchXML.toXML(), tags);
    }

    /**
     * Items whose examID is 0 are left out, so they have no stored version to subtract.
     */
    private List<String> getExamIDs(ScheduleItem[] scheduleItemArray) {
        List<String> examIds = new ArrayList<String>();
        for (ScheduleItem scheduleItem : scheduleItemArray) {
            if (scheduleItem.examID != 0) {
                examIds.add(String.valueOf(scheduleItem.examID));
            }
        }
        return examIds;
    }

}
