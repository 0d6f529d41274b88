/*
 * Posts a reminder as an in-app notice for each recipient through the NotificationMgmt service
 * from ServiceFactory. The notice body is a short run of XML item elements holding the level name,
 * the priority and the warning text. One Notice object is filled in once with the exam, hospital,
 * type and expiry, then sent once per owner with that owner as its reference id. Any exception
 * from the service goes to the caller, which marks the action failed.
 */
package com.ge.med.dragon.rispacs.exam.reminder.task.dispatch;

import com.ge.med.dragon.rispacs.adminNotice.Notice;
import com.ge.med.dragon.rispacs.adminNotice.NoticeServiceMgmtOperations;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderLevel;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskAction;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.dragon.rispacs.utils.L10NBean;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ImplRISNoticeReminderMessageDispatcher implements
		IExamReminderMessageDispatcher {
	private static final Logger LOGGER = Logger
			.getLogger(ImplRISNoticeReminderMessageDispatcher.class);

	@Override
	public void sendMessage(List<Integer> owners,
			ExamReminderTaskAction taskAction, ExamReminderLevel level)
			throws Exception {
		// Used for the log line below; the notice content is built again from the same inputs.
		String message = buildNoticeContent(taskAction, level);

		NoticeServiceMgmtOperations service = (NoticeServiceMgmtOperations) ServiceFactory
				.getService("NotificationMgmt");

		Notice notice = new Notice();
		notice.setExamID(taskAction.getExamId());
		notice.setContent(buildNoticeContent(taskAction, level));
		notice.setCreateUserID(0);
		notice.setHospitalID(taskAction.getHospitalId());
		notice.setCreateDateTime(DateUtil.getCurrentDateTime());
		notice.setNoticeType("Reminder");
		// the notice expires one day from now
		java.util.Date date = new java.util.Date(System.currentTimeMillis()
				+ 24 * 60 * 60 * 1000);
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic.
		notice.setEndDateTime(DateUtil.formatDate(date, "yyyy-MM-dd HH:mm:ss"));
		// An empty owner list posts no notice. The same Notice instance is passed on each call,
		// with only its reference id changed between addNotice calls.
		for (int owner : owners) {
			LOGGER.warn("send sms message to user : " + owner
					+ ";\r\n message is : " + message);

			notice.setReferenceID(owner);
			service.addNotice(notice);
		}
	}

	/**
	 * The level name and warning text go through L10NBean.escapeForXml, while the numeric priority
	 * is appended as is. Each item line ends with CRLF.
	 */
	private String buildNoticeContent(ExamReminderTaskAction taskAction,
			ExamReminderLevel level) {
		StringBuilder sb = new StringBuilder("");

		sb.append("<item name=\"level_name\" value=\""
				+ L10NBean.escapeForXml(level.getLevelName()) + "\"></item>\r\n");
		sb.append("<item name=\"level_priority\" value=\""
				+ level.getPriority() + "\"></item>\r\n");
		sb.append("<item name=\"warning_message\" value=\""
				+ L10NBean.escapeForXml(taskAction.getWarningContent())
				+ "\"></item>\r\n");

		return sb.toString();
	}

}
