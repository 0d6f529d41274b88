/*
 * Matches reminder-rule conditions against an exam's properties and derives trigger date-times.
 * getTriggerTime writes the reference time into the properties, picks the first trigger-time item
 * whose SearchGroup matches, and computes the time either as the reference plus a delay or from a
 * date formatter and a time formatter. Matching has two tiers. A group combines its subgroups, and
 * a subgroup combines its conditions, each with AND (1) or OR (2). Each tier's result goes through
 * getMatchedResult, which inverts it unless that tier's value is "true". The small helpers at the
 * end convert logic-type codes to and from "AND"/"OR" and split status strings.
 */
package com.ge.med.dragon.rispacs.exam.reminder.util;

import com.ge.med.dragon.rispacs.exam.reminder.SearchCondition;
import com.ge.med.dragon.rispacs.exam.reminder.SearchGroup;
import com.ge.med.dragon.rispacs.exam.reminder.SearchSubGroup;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderLevel;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTriggerTime;
import com.ge.med.dragon.rispacs.jms.IgnoreCaseProperties;
import com.ge.med.dragon.rispacs.report.myworklist.util.MyWorklistPeriodParser;
import com.ge.med.dragon.rispacs.searchrule.SearchRuleConditionHelper;
import com.ge.med.dragon.rispacs.searchrule.SearchRuleConditionItem;
import com.ge.med.dragon.rispacs.searchrule.formatter.ValueFormatterItem;
import com.ge.med.dragon.rispacs.searchrule.formatter.dao.ValueFormatterDAO;
import com.ge.med.dragon.rispacs.utils.DateUtil;

import edu.emory.mathcs.backport.java.util.Collections;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ReminderRuleHelper {
	/**
	 * Key under which getTriggerTime stores the reference time in the exam properties, so rule
	 * conditions can test it like any other property key.
	 */
	public static final String TAG_REFERENCE_DATE_TIME = "ReferenceDateTimeRRTag";
	private static final Logger LOGGER = Logger.getLogger(ReminderRuleHelper.class);
	/**
	 * Gets the trigger time.
	 * @param level
	 * @param referenceDateTime
	 * @return
	 * @throws Exception 
	 */
	public static String getTriggerTime(ExamReminderLevel level, String referenceDateTime, 
			IgnoreCaseProperties examProp) throws Exception {
		// The properties are changed here, before the empty check, even when no trigger time is
		// produced.
		examProp.put(TAG_REFERENCE_DATE_TIME, referenceDateTime);
		String triggerDateTime = "";
		// An empty reference time, or a level without trigger times, yields an empty trigger time.
		if ( !StringUtils.isEmpty(referenceDateTime) && level.getTriggerTimeList() != null ) {
			
			// The first item whose group matches decides the result, because the loop breaks after
			// it. Later items are never examined, even when that item yields an empty string.
			for (ExamReminderTriggerTime timeItem : level.getTriggerTimeList()) {
				
				boolean matched = matchedGroupCondtions(timeItem.getSearchGroup(), examProp);
				if ( matched ) {
					// The reference time must follow the pattern yyyy-MM-dd HH:mm:ss to be parsed.
					Date date = DateUtil.parse(referenceDateTime, "yyyy-MM-dd HH:mm:ss");
					// 2: delay in minutes, 1: fixed date/time formatter
					if ( ExamReminderTriggerTime.TRIGGER_TIME_TYPE_DELAY == timeItem.getTriggerTimeType() ) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						// Calendar arithmetic rolls over hours and days, and a negative delay
						// moves earlier. Example: reference 10:15:42 plus 30 minutes gives
						// 10:45:42, written as 10:45:00 because the output pattern fixes the
						// seconds at 00.
						calendar.add(Calendar.MINUTE, timeItem.getDelayMinutes());
						triggerDateTime = DateUtil.formatDate(calendar.getTime(), "yyyy-MM-dd HH:mm:00");
					}else if ( ExamReminderTriggerTime.TRIGGER_TIME_TYPE_EXPRESSION == timeItem.getTriggerTimeType() ) {
						try {
							// The date part comes from the date formatter applied to the reference
							// date, and the time part from formatting that same reference with the
							// time formatter; the two are joined by one space. On a ParseException
							// the error is logged, the result stays empty and the loop still
							// stops.
							String triggerDate = MyWorklistPeriodParser.parseFormatter(timeItem.getTriggerDateFormatter(), date, false);
							String triggerTime = DateUtil.formatDate(date, timeItem.getTriggerTimeFormatter());
							triggerDateTime = triggerDate + " " + triggerTime;
						} catch (ParseException e) {
							LOGGER.error(e.getMessage(), e);
						}
					}else {
						// An unknown trigger-time type aborts the whole call with an exception
						// instead of trying later items.
						throw new Exception("不支持的时间类型 : " + timeItem.getTriggerTimeType());
					}
					break;
				}
			}
		}
		
		return triggerDateTime;
	}
	
	/**
	 * 判断预约即将超时提醒规则，是否满足<br/>
	 * @param searchGroup
	 * @param examProp
	 * @return
	 */
	public static boolean matchedGroupCondtions(SearchGroup searchGroup, IgnoreCaseProperties examProp) {
		// A null group, or one without subgroups, returns false directly and skips the value
		// inversion, so such a group never matches.
		if ( searchGroup == null || searchGroup.getSubGroups() == null || searchGroup.getSubGroups().length == 0 ) {
			return false;
		}
		
		Map<String, ValueFormatterItem> formatterMap = new HashMap<String, ValueFormatterItem>();
		// Every call reloads all value formatters through the DAO and keys them by name; when two
		// formatters share a name, the later one in the list wins.
		List<ValueFormatterItem> formatterList = new ValueFormatterDAO().getAllValueFormatters();
		for (ValueFormatterItem valueFormatterItem : formatterList) {
			formatterMap.put(valueFormatterItem.getFormatterName(), valueFormatterItem);
		}
		
		// A logic type other than 1 or 2 leaves matched at false, which getMatchedResult then
		// turns into true unless the group's value is "true".
		boolean matched = false;
		//组件逻辑策略层 (1: AND, 2: OR)
		if(searchGroup.getLogicType() == 1){
			for(SearchSubGroup subGroup : searchGroup.getSubGroups()){
				matched = matchedSubGroupCondtions(subGroup, examProp, formatterMap);
				if ( !matched ) {
					break;
				}
			}
		}else if(searchGroup.getLogicType() == 2){
			// OR stops at the first subgroup that passes, so matched is false only when none of
			// them does.
			for(SearchSubGroup subGroup : searchGroup.getSubGroups()){
				matched = matchedSubGroupCondtions(subGroup, examProp, formatterMap);
				if ( matched ) {
					break;
				}
			}
		}
        
		return getMatchedResult(searchGroup.getValue(), matched);
	}

	/**
	 * Matched sub group condtions.
	 * @param subGroup
	 * @param examProp
	 * @param formatterMap
	 * @return
	 */
	private static boolean matchedSubGroupCondtions(SearchSubGroup subGroup, 
			IgnoreCaseProperties examProp, Map<String, ValueFormatterItem> formatterMap) {
		// matched starts at true. A subgroup with an empty condition list, or a logic type other
		// than 1 or 2, therefore yields true before the inversion step.
		boolean matched = true;
		//子组件逻辑策略层 (1: AND, 2: OR)
		if(subGroup.getLogicType() == 1){
			for(SearchCondition condition : subGroup.getConditions()){
				// A property missing from the exam is tested as an empty string, not skipped.
				String value = examProp.getProperty(condition.getKey(), "");
				
				// Each SearchCondition is copied into a SearchRuleConditionItem because that is
				// the type SearchRuleConditionHelper evaluates against.
				SearchRuleConditionItem tmpCondition = new SearchRuleConditionItem();
				tmpCondition.setKey(condition.getKey());
				tmpCondition.setOperator(condition.getOperator());
				tmpCondition.setValue(condition.getValue());
				tmpCondition.setValueFormatter(condition.getValueFormatter());
				
				matched = matched && SearchRuleConditionHelper.valueMatchRuleCondition(value, tmpCondition, formatterMap);
				if ( !matched ) {
					break;
				}
			}
		}else if(subGroup.getLogicType() == 2){
			for(SearchCondition condition : subGroup.getConditions()){
				String value = examProp.getProperty(condition.getKey(), "");
				
				SearchRuleConditionItem tmpCondition = new SearchRuleConditionItem();
				tmpCondition.setKey(condition.getKey());
				tmpCondition.setOperator(condition.getOperator());
				tmpCondition.setValue(condition.getValue());
				tmpCondition.setValueFormatter(condition.getValueFormatter());
				
				// Under OR each condition's result replaces the previous one, and the loop keeps
				// the first true.
				matched = SearchRuleConditionHelper.valueMatchRuleCondition(value, tmpCondition, formatterMap);
				if ( matched ) {
					break;
				}
			}
		}
        
		return getMatchedResult(subGroup.getValue(), matched);
	}
	
	/**
	 * Gets the matched result.
	 * @param value
	 * @param matched
	 * @return
	 */
	public static boolean getMatchedResult(String value, boolean matched){
		// Only "true", in any letter case, keeps matched as it is. Example: value "TRUE" with
		// matched false gives false, while value null, "false" or any other text with matched
		// false gives true.
		if (Boolean.TRUE.toString().equalsIgnoreCase(value)) {
			return matched;
		}else{
			return !matched;
		}
	}

	public static List<String> parseExamStatus(String examStatusStr) {
		List<String> statusList = new ArrayList<String>();
		
		// Blank input gives an empty list. String.split drops trailing empty parts, so "A;B;"
		// gives [A, B], while "A;;B" keeps an empty middle entry.
		if ( StringUtils.isNotBlank(examStatusStr) ) {
			String[] items = examStatusStr.split(";");
			Collections.addAll(statusList, items);
		}
		return statusList;
	}

	public static int parseLogicType(String logicOperator) {
		// Only the exact text "AND" maps to 1. Lower-case "and", null and any other text all map
		// to 2.
		return "AND".equals(logicOperator) ? 1 : 2;
	}

	public static String transferLogicType(int logicType) {
		// Every code other than 1 is reported as "OR".
		return logicType == 1 ? "AND" : "OR";
	}
}
