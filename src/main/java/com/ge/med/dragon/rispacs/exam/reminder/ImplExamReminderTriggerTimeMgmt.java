/*
 * Web service endpoint that passes each call to the ExamReminderTriggerTimeTM singleton and holds
 * no state of its own. Each method logs the full exception before it throws.
 */
package com.ge.med.dragon.rispacs.exam.reminder;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.exam.reminder.dao.ExamReminderTriggerTimeTM;

import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * Keeps the trigger times that reminder levels link to; wraps any exception from the data layer
 * into a ServException with a fixed message. getAllTriggerTimes gives an empty array, never null.
 */
@WebService(name = "IExamReminderTriggerTimeMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.exam.reminder.IExamReminderTriggerTimeMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImplExamReminderTriggerTimeMgmt implements IExamReminderTriggerTimeMgmtOperations {
	private static final Logger LOGGER = Logger.getLogger(ImplExamReminderTriggerTimeMgmt.class);

	@Override
	public void saveExamReminderTriggerTime(ExamReminderTriggerTime saveTriggerTime) throws ServException {
		try {
			// Any exception, checked or unchecked, is caught; the caller sees only the fixed
			// message, and the cause is kept in the log alone.
			ExamReminderTriggerTimeTM.getInstance().saveTriggerTime(saveTriggerTime);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("更新数据库时发生错误!");
		}
	}

	@Override
	public void deleteExamReminderTriggerTime(int triggerTimeId) throws ServException {
		try {
			// Wrapped the same way as save; the id goes to the data layer without any check here.
			ExamReminderTriggerTimeTM.getInstance().deleteTriggerTime(triggerTimeId);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("更新数据库时发生错误!");
		}
	}

	@Override
	public ExamReminderTriggerTime[] getAllTriggerTimes() throws ServException {
		try {
			List<ExamReminderTriggerTime> triggerTimes = ExamReminderTriggerTimeTM.getInstance().getAllTriggerTimes();
			// toArray with an array of the list's size fills and returns that array, so its length
			// equals the number of trigger times.
			return triggerTimes.toArray(new ExamReminderTriggerTime[triggerTimes.size()]);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("查询数据库时发生错误!");
		}
	}

}
