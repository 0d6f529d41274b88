/*
 * Dispatcher whose send method returns without contacting anyone. The combined notice-and-SMS
 * dispatcher calls it after posting notices.
 */
package com.ge.med.dragon.rispacs.exam.reminder.task.dispatch;

import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderLevel;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskAction;

import java.util.List;

public class ImplSMSReminderMessageDispatcher implements IExamReminderMessageDispatcher {

	@Override
	public void sendMessage(List<Integer> owners, ExamReminderTaskAction taskAction, ExamReminderLevel level) throws Exception {
		// SMS sending is not implemented; this does nothing
	}

}
