/*
 * Sends a reminder both as an in-app notice and through the SMS dispatcher, in that order. If
 * posting the notice throws, the SMS step is not reached and the exception goes to the caller.
 */
package com.ge.med.dragon.rispacs.exam.reminder.task.dispatch;

import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderLevel;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskAction;

import java.util.List;

public class ImplRISSMSReminderMessageDispatcher implements
		IExamReminderMessageDispatcher {

	@Override
	public void sendMessage(List<Integer> owners,
			ExamReminderTaskAction taskAction, ExamReminderLevel level)
			throws Exception {
		ImplRISNoticeReminderMessageDispatcher risDispatcher = new ImplRISNoticeReminderMessageDispatcher();
		risDispatcher.sendMessage(owners, taskAction, level);

		ImplSMSReminderMessageDispatcher smsDispatcher = new ImplSMSReminderMessageDispatcher();
		smsDispatcher.sendMessage(owners, taskAction, level);
	}

}
