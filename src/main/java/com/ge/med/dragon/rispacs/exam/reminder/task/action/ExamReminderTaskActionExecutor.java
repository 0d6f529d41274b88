/*
 * Runs a batch of reminder task actions on its own thread. For each action it looks up the
 * action's level, gets the owner and admin recipient ids through a consumer parser, and sends to
 * each group through a dispatcher picked by class name. After every attempt, even one that throws,
 * the outcome is written back through ExamReminderTaskActionTM: success flag, recipients, reminder
 * type names, memo and execution time. Levels, consumer types and reminder types are loaded on
 * first use and kept in fields for the life of the executor, so all actions in one batch share the
 * same lookup data.
 */
package com.ge.med.dragon.rispacs.exam.reminder.task.action;

import com.ge.med.dragon.rispacs.exam.reminder.ExamReminderType;
import com.ge.med.dragon.rispacs.exam.reminder.consumer.IReminderConsumerParser;
import com.ge.med.dragon.rispacs.exam.reminder.dao.ExamReminderConsumerTypeTM;
import com.ge.med.dragon.rispacs.exam.reminder.dao.ExamReminderRuleLevelTM;
import com.ge.med.dragon.rispacs.exam.reminder.dao.ExamReminderTaskActionTM;
import com.ge.med.dragon.rispacs.exam.reminder.dao.ExamReminderTypeTM;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamConsumerType;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderLevel;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskAction;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskActionResult;
import com.ge.med.dragon.rispacs.exam.reminder.task.dispatch.IExamReminderMessageDispatcher;
import com.ge.med.dragon.rispacs.utils.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExamReminderTaskActionExecutor extends Thread {
	private static final Logger LOGGER = Logger
			.getLogger(ExamReminderTaskActionExecutor.class);

	/**
	 * Actions run in list order; a null or empty list makes run() return at once.
	 */
	private List<ExamReminderTaskAction> taskActionList;

	/**
	 * Levels keyed by level id, built once by getLevelMap on the first lookup.
	 */
	private Map<Integer, ExamReminderLevel> levelMap;

	/**
	 * Loaded by getConsumerTypes and searched by name in getConumerType.
	 */
	private List<ExamConsumerType> consumerTypes;

	/**
	 * Loaded by getReminderTypes and searched by id in getReminderType.
	 */
	private List<ExamReminderType> reminderTypes;

	public ExamReminderTaskActionExecutor(
			List<ExamReminderTaskAction> taskActionList) {
		this.taskActionList = taskActionList;
	}

	@Override
	public void run() {
		if (taskActionList == null || taskActionList.isEmpty()) {
			return;
		}

		ExamReminderTaskAction taskAction;

		ExamReminderTaskActionResult result;
		for (Iterator<ExamReminderTaskAction> iterator = taskActionList
				.iterator(); iterator.hasNext();) {
			taskAction = iterator.next();
			// Reset on each pass so an action whose execution throws does not save the previous
			// action's result.
			result = null;
			try {
				result = executeTaskAction(taskAction);
			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
			} finally {
				// Placed in finally so a status write is attempted for each action, and an
				// exception in one action does not stop the loop.
				saveTaskActionStatus(result);
			}
		}
	}

	/**
	 * A failed database write is logged and swallowed, so the batch moves on to the next action.
	 */
	private void saveTaskActionStatus(ExamReminderTaskActionResult result) {
		try {
			new ExamReminderTaskActionTM().updateActionResult(result);
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	/**
	 * The result starts with success true. Each failed send step sets it to false and appends a
	 * line to memo, so one result can record both an owner failure and an admin failure. The owner
	 * and admin steps are independent, and a failure in the first does not skip the second.
	 */
	public ExamReminderTaskActionResult executeTaskAction(
			ExamReminderTaskAction taskAction) {
		LOGGER.debug("executeTaskAction : " + taskAction.getTaskActionId());

		ExamReminderTaskActionResult result = new ExamReminderTaskActionResult();
		result.setAction(taskAction);
		result.setSuccess(true);

		ExamReminderLevel level = getLevelMap()
				.get(taskAction.getLevelId());
		String memo = "";
		// An unknown level id, which includes the case of a level cache that failed to load, marks
		// the action failed with an invalid-level memo and sends nothing.
		if (level != null) {
			ExamConsumerType ownerConsumerType = getConumerType(level
					.getOwnerType());
			ExamReminderType ownerReminderType = getReminderType(level
					.getOwnerReminderTypeId());
			// If either the consumer type or the reminder type is not found, the owner step is
			// skipped without changing success.
			if (ownerConsumerType != null && ownerReminderType != null) {
				try {
					List<Integer> allOwners = getConsumer(ownerConsumerType,
							taskAction.getExamId());
					// only the first owner is notified
					List<Integer> owners = new ArrayList<>();
					// Example: if the parser returns [7, 12], only user 7 is notified; an empty
					// list sends to nobody.
					if (allOwners.size() >= 1) {
						owners.add(allOwners.get(0));
					}

					result.setOwners(owners);
					result.setOwnerReminderType(ownerReminderType.getTypeName());

					// The dispatcher class comes from the reminder type. An unknown class name
					// throws here and is caught below, which records the failure in memo.
					IExamReminderMessageDispatcher notice = IExamReminderMessageDispatcher.ExamReminderNoticeFactory
							.generateInstance(ownerReminderType
									.getImplClassName());
					notice.sendMessage(owners, taskAction, level);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
					result.setSuccess(false);
					memo = memo
							+ "发送消息到检查负责人时,执行消息发送类型: "
							+ ownerReminderType.getTypeName()
							+ " 时发生错误; 详细信息: " + e.getMessage() + "\r\n";
				}
			}

			ExamConsumerType adminConsumerType = getConumerType(level
					.getAdminType());
			ExamReminderType adminReminderType = getReminderType(level
					.getAdminReminderTypeId());
			// Unlike owners, every admin id the parser returns is passed to the dispatcher.
			if (adminConsumerType != null && adminReminderType != null) {
				try {
					List<Integer> admins = getConsumer(adminConsumerType,
							taskAction.getExamId());

					result.setAdmins(admins);
					result.setAdminReminderType(adminReminderType.getTypeName());

					IExamReminderMessageDispatcher notice = IExamReminderMessageDispatcher.ExamReminderNoticeFactory
							.generateInstance(adminReminderType
									.getImplClassName());
					notice.sendMessage(admins, taskAction, level);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
					result.setSuccess(false);
					memo = memo
							+ "发送消息到检查管理人员时,执行消息发送类型: "
							+ adminReminderType.getTypeName()
							+ " 时发生错误; 详细信息: " + e.getMessage() + "\r\n";
				}
			}
		} else {
			result.setSuccess(false);
			memo = "Invalid task level id : " + taskAction.getLevelId();
		}
		result.setMemo(memo);
		result.setActionExecuteTime(DateUtil.getCurrentDateTime());
		LOGGER.debug("executeTaskAction result is : " + result.isSuccess()
				+ "; " + result.getMemo());
		return result;
	}

	/**
	 * A null parser from the factory throws an Exception naming the implementation class. A parser
	 * failure is rethrown as a new Exception that keeps only the original message.
	 */
	private List<Integer> getConsumer(ExamConsumerType consumerType, int examId)
			throws Exception {
		IReminderConsumerParser consumerParser = IReminderConsumerParser.ReminderConsumerParserFactory
				.generateInstance(consumerType.getImplClassName());
		if (consumerParser != null) {
			try {
				return consumerParser.getReminderConsumer(examId,
						consumerType.getInParameter(), consumerType.isPersonId());
			} catch (Exception ex) {
				throw new Exception(
						"Error happened when get the exam's owners! Exception is : "
								+ ex.getMessage());
			}
		}
		throw new Exception("Invalid ConsumerParser Implements Class Name : "
				+ consumerType.getImplClassName());
	}

	/**
	 * Linear search; null on no match makes the caller skip that send step.
	 */
	private ExamReminderType getReminderType(int reminderTypeId) {
		for (ExamReminderType reminderType : getReminderTypes()) {
			if (reminderType.getTypeId() == reminderTypeId) {
				return reminderType;
			}
		}
		return null;
	}

	/**
	 * Compares the consumer type name with equals and returns null when nothing matches.
	 */
	private ExamConsumerType getConumerType(String ownerType) {
		for (ExamConsumerType consumerType : getConsumerTypes()) {
			if (consumerType.getConsumerTypeName().equals(ownerType)) {
				return consumerType;
			}
		}

		return null;
	}

	/**
	 * Once the map exists it is never rebuilt. A load error is swallowed, so the map stays as
	 * filled so far, possibly empty, for the rest of this executor's life.
	 */
	private Map<Integer, ExamReminderLevel> getLevelMap() {
		if (levelMap == null) {
			levelMap = new HashMap<>();
			try {
				List<ExamReminderLevel> levels = ExamReminderRuleLevelTM
						.getInstance().getAllRuleRemindLevels();
				for (ExamReminderLevel level : levels) {
					levelMap.put(level.getLevelId(), level);
				}
			} catch (Exception ex) {
			}
		}
		return levelMap;
	}

	/**
	 * A failed load is swallowed and leaves the field null, so the next call tries the load again.
	 */
	public List<ExamConsumerType> getConsumerTypes() {
		if (consumerTypes == null) {
			try {
				consumerTypes = ExamReminderConsumerTypeTM.getInstance()
						.getAllReminderConsumerTypes();
			} catch (Exception ex) {
			}
		}
		return consumerTypes;
	}

	/**
	 * Same caching as getConsumerTypes: it loads once on success and retries while the field is
	 * still null.
	 */
	public List<ExamReminderType> getReminderTypes() {
		if (reminderTypes == null) {
			try {
				reminderTypes = ExamReminderTypeTM.getInstance()
						.getAllReminderTypes();
			} catch (Exception ex) {
			}
		}
		return reminderTypes;
	}

}
