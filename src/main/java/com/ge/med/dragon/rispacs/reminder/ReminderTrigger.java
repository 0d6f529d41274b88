/*
 * Keeps each exam's reminder tasks in step with its status, driven by exam messages from a JMS
 * queue. For each message the exam data becomes case-insensitive properties. traverseReminderTask
 * then deletes the exam's tasks whose start point ranks at or above the current status, or whose
 * end point was just reached, and logs a late result for those. traverseReminderRule then opens
 * tasks for matching active rules from the ReminderRuleData cache.
 */
package com.ge.med.dragon.rispacs.reminder;

import com.ge.med.dragon.rispacs.common.util.ExamInformationMatcher;
import com.ge.med.dragon.rispacs.jms.IgnoreCaseProperties;
import com.ge.med.dragon.rispacs.message.context.RISExamContext;
import com.ge.med.dragon.rispacs.message.handler.IMessageHandler;
import com.ge.med.dragon.rispacs.message.utils.HashMap2IgnoreCasePropertiesUtil;
import com.ge.med.dragon.rispacs.model.ConditionXMLParser;
import com.ge.med.dragon.rispacs.model.ExamStatus;
import com.ge.med.dragon.rispacs.reminder.data.ReminderRuleData;
import com.ge.med.dragon.rispacs.reminder.task.ReminderTask;
import com.ge.med.dragon.rispacs.reminder.time.ITimeExpression;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ReminderTrigger implements IMessageHandler<RISExamContext> {

    private static final Logger LOGGER = Logger.getLogger(ReminderTrigger.class);

    /**
     * traverse ReminderRule
     * Insert a task into ReminderTask if Condition of ReminderRule matched
     * @param examsProp e:,p:,s: of Exam
     */
    private void traverseReminderRule(IgnoreCaseProperties examsProp) {
        ReminderTask reminderTask = new ReminderTask();
        String milestoneTag = examsProp.getProperty("e:WAIT,0014");
        ReminderRule[] rules = ReminderRuleData.getInstance().getActiveReminderRuleList();
        if (rules.length > 0) {
            for (int i = 0; i < rules.length; i++) {
                // Each rule has its own catch, so a rule whose condition or timing cannot be
                // handled is logged and the remaining rules are still tried.
                try {
                    RuleJudge judge = new RuleJudge(rules[i]);
                    ITimeExpression itExpr = judge.getTimeExpression();
                    Properties ruleProp = ConditionXMLParser.buildProperties(rules[i].condition);
                    if (ExamInformationMatcher.isMatch(examsProp, ruleProp)) {
                        // A task opens only when the exam's status in e:WAIT,0014 equals the
                        // rule's start point as a string; a matching condition alone is not
                        // enough.
                        if (milestoneTag.equals(rules[i].startPointType)) {
                            reminderTask.insertReminderTask(examsProp, itExpr, rules[i]);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * traverse ReminderTask
     * Delete from ReminderTask if Many conditions be reached
     * @param examsProp e:,p:,s: of Exam
     */
    private void traverseReminderTask(IgnoreCaseProperties examsProp) {
        ReminderTask reminderTask = new ReminderTask();

        String milestoneTag = examsProp.getProperty("e:WAIT,0014");
        // A missing or non-numeric exam id throws NumberFormatException here, which handleMessage
        // catches and logs for this message only.
        int examID = Integer.parseInt(examsProp.getProperty("e:WAIT,0004"));

        ReminderTask[] reminderTaskArray = reminderTask.getReminderTaskArray(examID);
        if (reminderTaskArray.length > 0) {
            for (int i = 0; i < reminderTaskArray.length; i++) {
                // Status >= Current Status
                int StatusSort = ExamStatus.getSort(reminderTaskArray[i].getStartpointType());
                // A task whose start point sorts at or above the exam's current status is deleted.
                // A task that traverseReminderRule opens at the current status has an equal sort,
                // so that pass must run after this one or its new tasks would be deleted at once.
                if (StatusSort >= ExamStatus.getSort(examsProp.getProperty("e:WAIT,0014"))) {
                    reminderTask.delReminderTask(examID, reminderTaskArray[i].getRuleID());
                }

                // milestone matches conditon endpoint
                if (milestoneTag.equals(reminderTaskArray[i].getEndpointType())) {
                    reminderTask.delReminderTask(examID, reminderTaskArray[i].getRuleID());
                    // Reaching the end point ends the task; only when that happens after the
                    // overdue time is a result stored, holding both the overdue time and the
                    // actual time.
                    Date overDue = reminderTaskArray[i].getOverDueTime();
                    Date dt = new Date();
                    // current time larger than overdue

                    if (dt.after(overDue)) {
                        reminderTask.insertReminderResult(examID, reminderTaskArray[i].getRuleID(), overDue, dt);
                    }
                }
            }
        }
    }

    /**
     * handle the messages received from JMS Queue
     * @param messageEntityList List<RISExamContext>
     */
    public void handleMessage(List<RISExamContext> messageEntityList) {
        for (RISExamContext risExamEntity : messageEntityList) {
            try {
                IgnoreCaseProperties examsProp = HashMap2IgnoreCasePropertiesUtil.converter(risExamEntity.getExamData());
                // The action type joins the exam fields so it travels with the properties matched
                // against rule conditions.
                examsProp.put("JMS_ACTION_VALUE", risExamEntity.getActionType());
                traverseReminderTask(examsProp);
                traverseReminderRule(examsProp);
            } catch (Exception e) {
                LOGGER.error("Handle RISExamEntity ERROR: " + risExamEntity.toString());
                LOGGER.error(e.getMessage(), e);
            }
        }
    }
}
