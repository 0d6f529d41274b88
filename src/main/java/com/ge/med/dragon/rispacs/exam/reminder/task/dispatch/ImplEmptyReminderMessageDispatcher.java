/*
 * Dispatcher that accepts the recipients and sends nothing, so a reminder type mapped to it
 * completes without error.
 */
package com.ge.med.dragon.rispacs.exam.reminder.task.dispatch;

import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderLevel;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskAction;

import java.util.List;

public class ImplEmptyReminderMessageDispatcher implements IExamReminderMessageDispatcher {

	@Override
	public void sendMessage(List<Integer> owners, ExamReminderTaskAction taskAction, ExamReminderLevel level) throws Exception {
		
	}

}
