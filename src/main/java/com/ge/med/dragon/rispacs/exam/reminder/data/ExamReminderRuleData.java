/*
 * Caches exam reminder rules in memory, keyed by rule id, and registers the tags each rule needs
 * with ImpTagRegistrar. The one eager instance loads every rule from ExamReminderRuleTM when the
 * class initialises. Callers then read snapshots and keep the cache in step through addData,
 * updateData and deleteData.
 */
package com.ge.med.dragon.rispacs.exam.reminder.data;

import com.ge.med.dragon.rispacs.exam.reminder.SearchCondition;
import com.ge.med.dragon.rispacs.exam.reminder.SearchGroup;
import com.ge.med.dragon.rispacs.exam.reminder.SearchSubGroup;
import com.ge.med.dragon.rispacs.exam.reminder.dao.ExamReminderRuleTM;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderLevel;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderRule;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTriggerTime;
import com.ge.med.dragon.rispacs.jms.ImpTagRegistrar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public final class ExamReminderRuleData {

	private static final Logger LOGGER = Logger.getLogger(ExamReminderRuleData.class);
	
	private static ExamReminderRuleData instance = new ExamReminderRuleData();

	private Map<Integer, ExamReminderRule> ruleMap;

	private ExamReminderRuleData() {
		ruleMap = new HashMap<Integer, ExamReminderRule>();
		try {
			// If this query throws SQLException, the error is only logged and the cache stays
			// empty with no retry, so rules then arrive only through addData or updateData.
			ExamReminderRule[] remRules = ExamReminderRuleTM.getInstance().getReminderRuleList();
			for (ExamReminderRule remRule : remRules) {
				LOGGER.debug(" remRules[i].ruleId=" + remRule.getRuleId());
				this.ruleMap.put(remRule.getRuleId(), remRule);
				// Every rule is cached, active or not, but only active ones get their tags
				// registered here.
				if (remRule.isActive())
					registrarTags(remRule);
			}

		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public static synchronized ExamReminderRuleData getInstance() {
		return instance;
	}

	public ExamReminderRule[] getReminderRuleList() {
		// Builds a new array of the map's values in HashMap order, not sorted by id; the array is
		// a copy but the rule objects in it are shared with the cache.
		return this.ruleMap.values().toArray(new ExamReminderRule[this.ruleMap.size()]);
	}

	public ExamReminderRule getReminderRule(int ruleID) {
		return this.ruleMap.get(ruleID);
	}

	public void addData(int ruleId, ExamReminderRule rule) {
		// Ids of zero or below are ignored. The rule is stored under the given id rather than
		// rule.getRuleId(), and its tags are registered even when it is inactive.
		if (ruleId > 0) {
			this.ruleMap.put(ruleId, rule);
			registrarTags(rule);
		}

	}

	public void updateData(ExamReminderRule rule) {
		if (rule != null) {
			this.ruleMap.put(rule.getRuleId(), rule);
			if (rule.isActive())
				registrarTags(rule);
		}
	}

	public void deleteData(int ruleID) {
		// Removing an id that is not cached does nothing, and any tags registered for the rule
		// stay registered.
		this.ruleMap.remove(Integer.valueOf(ruleID));
	}

	/**
	 * Collects every tag the rule depends on, from its search conditions, its levels' trigger time
	 * conditions and content parameters, plus the exam status and the rule's reference date and
	 * time that ExamReminderTrigger reads, and registers them under "RISTag". The set drops
	 * duplicate keys.
	 */
	private void registrarTags(ExamReminderRule rule) {
		// A set, so a key used both in the rule's search group and in a trigger time's group is
		// sent only once.
		Set<String> tags = new HashSet<String>();
		tags.add("e:WAIT,0581");
		tags.add("e:WAIT,0014");
		tags.add(rule.getReferenceDateTag());
		tags.add(rule.getReferenceTimeTag());
		List<SearchGroup> searchGroups = new ArrayList<SearchGroup>();
		searchGroups.add(rule.getSearchGroup());
		if (rule.getRemindLevelList() != null)
			for (ExamReminderLevel level : rule.getRemindLevelList())
				if (level.getTriggerTimeList() != null)
					for (ExamReminderTriggerTime triggerTime : level.getTriggerTimeList())
						searchGroups.add(triggerTime.getSearchGroup());
		for (SearchGroup searchGroup : searchGroups)
			if (searchGroup != null)
				for (SearchSubGroup subGroup : searchGroup.getSubGroups()) {
					for (SearchCondition condition : subGroup.getConditions())
						tags.add(condition.getKey());
				}
		// a rule saved without reference tags has none to register
		tags.remove(null);
		if (rule.getReminderContentConfig() != null)
			for (String tag : rule.getReminderContentConfig().getParameters())
				tags.add(tag);
		LOGGER.debug("register tags : " + tags);
		ImpTagRegistrar impTagRegistrar = new ImpTagRegistrar();
		
		impTagRegistrar.registerTags("RISTag", tags.toArray(new String[tags.size()]));
		LOGGER.debug("register exam reminder tags()");
	}

	public List<ExamReminderRule> getActiveReminderRuleList() {
		ExamReminderRule[] rules = getReminderRuleList();
		List<ExamReminderRule> activeRules = new ArrayList<ExamReminderRule>();
		// Filters a fresh snapshot, so the returned list is new and callers may change it without
		// touching the cache.
		for (ExamReminderRule rule : rules) {
			if (rule.isActive())
				activeRules.add(rule);
		}
		return activeRules;
	}

}
