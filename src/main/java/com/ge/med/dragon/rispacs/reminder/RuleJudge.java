/*
 * Pairs a reminder rule with the time expression TimeExpressionFactory returns for its TimingType;
 * setting the rule, including through the constructor, refreshes the expression so the two stay in
 * step.
 */
package com.ge.med.dragon.rispacs.reminder;

import com.ge.med.dragon.rispacs.reminder.time.ITimeExpression;
import com.ge.med.dragon.rispacs.reminder.time.TimeExpressionFactory;

public class RuleJudge {

    private ReminderRule reminderRule;
    private ITimeExpression timeExpression;

    public ReminderRule getReminderRule() {
        return reminderRule;
    }

    public void setReminderRule(ReminderRule reminderRule) {
        this.reminderRule = reminderRule;
        this.setTimeExpression(TimeExpressionFactory.getTimeExpression(reminderRule.TimingType));
    }

    public ITimeExpression getTimeExpression() {
        return timeExpression;
    }

    private void setTimeExpression(ITimeExpression timeExpression) {
        this.timeExpression = timeExpression;
    }

    public RuleJudge(ReminderRule rule) {
        this.setReminderRule(rule);
    }
}
