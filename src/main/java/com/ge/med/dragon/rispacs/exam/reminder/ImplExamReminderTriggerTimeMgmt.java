package com.ge.med.dragon.rispacs.exam.reminder;

import com.ge.med.ServException;

import javax.jws.WebService;

/**
 * Web service whose operations have no effect; getAllTriggerTimes returns null rather than an
 * empty array.
 */
@WebService(name = "IExamReminderTriggerTimeMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.exam.reminder.IExamReminderTriggerTimeMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImplExamReminderTriggerTimeMgmt implements IExamReminderTriggerTimeMgmtOperations {

	@Override
	public void saveExamReminderTriggerTime(ExamReminderTriggerTime saveTriggerTime) throws ServException {
	}

	@Override
	public void deleteExamReminderTriggerTime(int triggerTimeId) throws ServException {
	}

	@Override
	public ExamReminderTriggerTime[] getAllTriggerTimes() throws ServException {
		return null;
	}

}
