/*
 * Defines how a reminder is sent to a list of user ids, plus a factory that builds an
 * implementation from a fully qualified class name by reflection. The executor takes that class
 * name from the reminder type, so each implementation needs a public no-argument constructor.
 */
package com.ge.med.dragon.rispacs.exam.reminder.task.dispatch;

import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderLevel;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskAction;

import java.util.List;

import org.apache.log4j.Logger;

public interface IExamReminderMessageDispatcher {

	public void sendMessage(List<Integer> owners,
			ExamReminderTaskAction taskAction, ExamReminderLevel level) throws Exception;

	public static class ExamReminderNoticeFactory {
		private static final Logger LOGGER = Logger
				.getLogger(ExamReminderNoticeFactory.class);

		/**
		 * A new instance is made on every call. Any lookup, instantiation or cast failure is
		 * logged and then reported as one Exception naming the class.
		 */
		public static IExamReminderMessageDispatcher generateInstance(
				String className) throws Exception {
			Class<?> clazz;
			try {
				clazz = Class.forName(className);
				return (IExamReminderMessageDispatcher) clazz.newInstance();
			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
			}
			throw new Exception("Invalid IExamReminderNotice class name : "
					+ className);
		}
	}
}
