/*
 * Reacts to exam change messages by keeping each exam's reminder tasks in step with the active
 * reminder rules. handleMessage turns each message's exam data into case-insensitive properties,
 * adds the action type, and runs traverseReminderRule, which tests every active rule from
 * ExamReminderRuleData against the exam. A rule whose search group matches and whose trigger
 * status list holds the exam status gets a task inserted through ExamReminderTaskManager, carrying
 * the levels that yield a trigger time. Other rules have their task for this exam removed. When no
 * rule's group matches at all, every task of the exam is removed.
 */
package com.ge.med.dragon.rispacs.exam.reminder;

import com.ge.med.dragon.rispacs.exam.reminder.data.ExamReminderRuleData;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderLevel;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderRule;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskLevel;
import com.ge.med.dragon.rispacs.exam.reminder.task.ExamReminderTaskManager;
import com.ge.med.dragon.rispacs.exam.reminder.util.ReminderRuleHelper;
import com.ge.med.dragon.rispacs.jms.IgnoreCaseProperties;
import com.ge.med.dragon.rispacs.message.context.RISExamContext;
import com.ge.med.dragon.rispacs.message.handler.IMessageHandler;
import com.ge.med.dragon.rispacs.message.utils.HashMap2IgnoreCasePropertiesUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.httpclient.util.DateUtil;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ExamReminderTrigger implements IMessageHandler<RISExamContext> {
	private final static Logger LOGGER = Logger.getLogger(ExamReminderTrigger.class);

	static {
		// Reads the shared active rule list once when the class loads, before any message is
		// handled.
		ExamReminderRuleData.getInstance().getActiveReminderRuleList();
	}

	public void traverseReminderRule(IgnoreCaseProperties examProp) {
		List<ExamReminderRule> rules = ExamReminderRuleData.getInstance().getActiveReminderRuleList();
		boolean matchedReminderRule = false;
		List<ExamReminderRule> removedRules = new ArrayList<ExamReminderRule>();
		for (ExamReminderRule rule : rules) {
			// The status falls back to "-1" when absent, which triggers a rule only if its trigger
			// list holds that exact text.
			String examStatus = examProp.getProperty("e:WAIT,0014", "-1");
			try {
				boolean isMatched = ReminderRuleHelper.matchedGroupCondtions(rule.getSearchGroup(), examProp);
				if (isMatched){
					LOGGER.debug("matched rule : " + rule.getRuleName() + "; examStatus = " + examStatus);
					if (rule.getTriggerExamStatusList().contains(examStatus)) {
						List<ExamReminderTaskLevel> matchedLevelList = new ArrayList<ExamReminderTaskLevel>();
						String referenceDate = examProp.getProperty(rule.getReferenceDateTag(), "");
						String referenceTime = examProp.getProperty(rule.getReferenceTimeTag(), "");
						// With both tags absent this is a single space; the same string goes to
						// every level and to the stored task.
						String referenceDateTime = referenceDate + " " + referenceTime;
						// for each level
						for (ExamReminderLevel level : rule.getRemindLevelList()) {
							String triggerTime = ReminderRuleHelper.getTriggerTime(level, referenceDateTime,
									examProp);
							// Levels without a trigger time are left out; the task is still
							// inserted even when no level remains.
							if (!StringUtils.isEmpty(triggerTime)) {
								ExamReminderTaskLevel taskLevel = new ExamReminderTaskLevel();
								taskLevel.setLevelId(level.getLevelId());
								taskLevel.setPriority(level.getPriority());
								taskLevel.setTriggerDateTime(triggerTime);

								matchedLevelList.add(taskLevel);
							}
						}
						LOGGER.debug("create reminder task : " + rule.getRuleName());
						ExamReminderTaskManager.getInstance().insertReminderTask(examProp, rule, referenceDateTime,
								matchedLevelList);
					} else {
						removedRules.add(rule);
					}
					// A group match counts even when the status is not a trigger, so the removal
					// below goes rule by rule instead of clearing every task of the exam.
					matchedReminderRule = true;
				} else {
					removedRules.add(rule);
				}
			} catch (Exception e) {
					// A rule that throws is neither counted as matched nor listed for removal, so
					// its existing task stays as it was.
					LOGGER.error(e.getMessage(), e);
			}
		}

		/*
		 * discard the task when all rules don't match the conditions of the exam
		 */
		if (!matchedReminderRule) {
			LOGGER.debug("remove reminder task of exam : " + examProp.getProperty("e:WAIT,0004"));
			ExamReminderTaskManager.getInstance().removeReminderTask(examProp);
		} else {
			// Example: rule A matches with a trigger status and rule B's group does not match, so
			// A's task was inserted above and only B's task is removed here.
			for (ExamReminderRule rule : removedRules) {
				LOGGER.debug("remove reminder task : " + rule.getRuleName());
				ExamReminderTaskManager.getInstance().removeReminderTask(examProp, rule);
			}
		}
	}

	@Override
	public void handleMessage(List<RISExamContext> messageEntityList) {
		for (RISExamContext risExamEntity : messageEntityList) {
			try {
				LOGGER.debug("JMS Data :" + risExamEntity.getExamData());

				IgnoreCaseProperties examsProp = HashMap2IgnoreCasePropertiesUtil
						.converter(risExamEntity.getExamData());
				// Put into the same properties that rule matching and trigger time calculation
				// receive, so the action type is visible to them like any exam field.
				examsProp.put("JMS_ACTION_VALUE", risExamEntity.getActionType());
				traverseReminderRule(examsProp);
			} catch (Exception e) {
				// A failing message is logged and skipped; later messages in the list are still
				// handled.
				LOGGER.error("Handle RISExamEntity ERROR: " + risExamEntity.toString());
				LOGGER.error(e.getMessage(), e);
			}

		}
	}

	public static void main(String[] args) {
		String[] formaters = new String[] { "E", "a" };
		for (String formater : formaters) {
			System.out.println(DateUtil.formatDate(new Date(), formater));
		}
	}
}
