/*
 * Selects which report distribution rules apply to a report order. Candidate ReportSetItem rules
 * come either from ReportSetDAO for a distribution mode's type or from a list the caller passes
 * in. A rule is kept when all its key/value conditions match the order's attribute values and its
 * date/time windows match. A window matches when the order's date attribute equals the date
 * derived from the window's period and the distribution date, and the order's time attribute falls
 * within the window's begin and end.
 */
package com.ge.med.dragon.rispacs.report.myworklist;

import com.ge.med.Pair;
import com.ge.med.dragon.rispacs.report.myworklist.dao.ReportSetDAO;
import com.ge.med.dragon.rispacs.report.myworklist.dto.DistributeMode;
import com.ge.med.dragon.rispacs.report.myworklist.dto.ReportOrder;
import com.ge.med.dragon.rispacs.report.myworklist.util.MyWorklistPeriodParser;
import com.ge.med.dragon.rispacs.utils.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class ReportOrderRuleFetcher {
    private static final Logger LOGGER = Logger.getLogger(ReportOrderRuleFetcher.class);
    /**
     * Compared case-sensitively, so an operator of "AND" falls into the OR branch.
     */
    private static final String AND = "and";
    private ReportSetDAO reportSetDAO = new ReportSetDAO();
    /**
     * Null until setDayTypeMap is called; it is passed unchanged to the period parser on every
     * date check.
     */
    private Map<String,Integer> dayTypeMap;

    /**
     * @throws SQLException
     *             if fetching report order rule from database failed
     */
    public List<ReportSetItem> getMatchedReportOrderRules(ReportOrder reportOrder, DistributeMode mode) throws SQLException {
        // Uses the current date as the distribution date.
        return getMatchedReportOrderRules(reportOrder, DateUtil.getCurrentDate(), mode);
    }
    
    public List<ReportSetItem> getMatchedReportOrderRules(ReportOrder reportOrder, List<ReportSetItem> reportSets) throws SQLException {
        // Uses the current date and passes nightShift as false, so the night-shift flag plays no
        // part in matching.
        return getMatchedReportOrderRules(reportOrder, DateUtil.getCurrentDate(), reportSets,false);
    }

	public List<ReportSetItem> getMatchedReportOrderRules(ReportOrder reportOrder, String distributeDate,
			List<ReportSetItem> reportSetList, boolean nightShift) throws SQLException {
		 List<ReportSetItem> rules = new ArrayList<ReportSetItem>();
        for (ReportSetItem rule : reportSetList) {
            // With nightShift true, only rules flagged for night shift can be kept; otherwise the
            // flag is ignored.
            if (nightShift){
            	if(rule.getNightShift() && match(reportOrder, rule, distributeDate)) {
                	rules.add(rule);
                }
            }else{
            	if(match(reportOrder, rule, distributeDate)) {
                	rules.add(rule);
                }
            }
        }
        return rules;
	}

    protected boolean match(ReportOrder reportOrder, ReportSetItem reportOrderRule, String distributeDate){
        // Conditions are checked first, and the && short-circuits, so date windows and their
        // period parsing are evaluated only when every condition matches.
        return isEveryConditionMatch(reportOrder,reportOrderRule.conditions) && isDateTimeMatch(reportOrder,reportOrderRule.examdatetimeItems, distributeDate);
    }

    /**
     * Windows are combined left to right with no precedence. Each later item's logicOperator joins
     * it to the result so far, where "and" means AND and anything else means OR. For example, A or
     * B and C gives (A||B)&&C. Every window is evaluated, so changing the evaluation order changes
     * the outcome.
     */
    private boolean isDateTimeMatch(ReportOrder reportOrder, ExamDateTimeItem[] dateTimes, String distributeDate) {
        // A rule with no date windows matches any order.
        if(dateTimes.length == 0){
            return true;
        }
        // The first window's logicOperator is never read; only later items use theirs.
        ExamDateTimeItem dateTime = dateTimes[0];
        boolean isMatch = isBetween(reportOrder, dateTime, distributeDate);
        for (int i = 1; i < dateTimes.length; i++) {
            dateTime = dateTimes[i];
            boolean isIMatch = isBetween(reportOrder, dateTime, distributeDate);
            if (AND.equals(dateTime.logicOperator)) {
                isMatch = isMatch && isIMatch;
            } else {
                isMatch = isMatch || isIMatch;
            }
        }
        return isMatch;
    }

    private boolean isEveryConditionMatch(ReportOrder reportOrder, Pair[] conditions){
        if(conditions.length == 0){
            return true;
        }
        boolean isMatch = true;
        for (Pair condition: conditions) {
            // The result is overwritten on each pass, and the loop stops at the first failure, so
            // the method returns false exactly when some condition fails.
            isMatch = isOneConditionMatch(reportOrder,condition);
            if(isMatch == false) break;
        }
        return isMatch;
    }

    private boolean isOneConditionMatch(ReportOrder reportOrder, Pair condition) {
        // A condition's value is a semicolon-separated list of accepted values; "CT;MR" accepts
        // "CT" or "MR". A value made only of semicolons splits to an empty set, because split
        // drops trailing empty strings, and such a condition accepts anything.
        Set<String> expectedValues = splitBySemicolon(condition.value);
        String actualValue = reportOrder.getValueByKey(condition.key);
        // A missing attribute is compared as the empty string.
        if (actualValue == null)
            actualValue = "";
        return expectedValues.size()==0 || expectedValues.contains(actualValue);
    }
    
    private boolean isBetween(ReportOrder reportOrder, ExamDateTimeItem dateTime, String distributeDate) {
        String actualDate = reportOrder.getValueByKey(dateTime.dateAttributeName);
        // If the period cannot be parsed, the expected date is "", so only an order whose date
        // attribute is also empty passes.
        String expectedDate = getExpectedDate(dateTime.period, distributeDate);
        if (!expectedDate.equals(actualDate))
            return false;

        String actualTime = reportOrder.getValueByKey(dateTime.timeAttributeName);
        if (actualTime == null)
            actualTime = "";
        String expectedBeginTime = dateTime.beginTime;
        String expectedEndTime = dateTime.endTime;
        // The comparison is lexical and inclusive at both ends, so times order correctly only when
        // they share a zero-padded format. With begin "08:00" and end "12:00", "09:15" passes but
        // "9:15" fails, because '9' sorts after '1'.
        return actualTime.compareTo(expectedBeginTime) >= 0 && actualTime.compareTo(expectedEndTime) <= 0;
    }

    private Set<String> splitBySemicolon(String value) {
        // The TreeSet drops duplicate values.
        Set<String> split = new TreeSet<String>();
        Collections.addAll(split, value.split(";"));
        return split;
    }

	private String getExpectedDate(MyWorklistPeriod period, String distributeDate) {
        String date = "";
        try {
            Date today = DateUtil.parse(distributeDate);
            date = MyWorklistPeriodParser.parseFormatter(period.periodFormatter, today, period.isWorkDay,dayTypeMap);
        } catch (Exception e) {
            // The failure is logged and not rethrown, so the empty date is returned.
            LOGGER.error("Error happened when parsing period(" + period.periodId + "): " + e.getMessage(),e);
        }
        return date;
    }
    
    /**
     * 获取匹配rule的列表
     * @throws SQLException
     */
    public List<ReportSetItem> getMatchedReportOrderRules(ReportOrder reportOrder, String distributeDate,DistributeMode mode)
            throws SQLException {
        List<ReportSetItem> rules = new ArrayList<ReportSetItem>();
        // Rules for the mode's type are loaded from the DAO on every call, with no night-shift
        // filtering.
        for (ReportSetItem rule : reportSetDAO.get(mode.getType())) {
            if(match(reportOrder, rule, distributeDate)) {
                rules.add(rule);
            }
        }
        return rules;
	}

	public Map<String, Integer> getDayTypeMap() {
		return dayTypeMap;
	}

	public void setDayTypeMap(Map<String, Integer> dayTypeMap) {
		this.dayTypeMap = dayTypeMap;
	}

}
