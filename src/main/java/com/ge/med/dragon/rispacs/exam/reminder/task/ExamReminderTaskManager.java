/*
 * Keeps a map from exam ID to that exam's reminder tasks and updates it alongside the reminder
 * task table. Insert and remove calls read the exam ID from a property of the exam, with 0 when
 * the property is absent. Database rows are created or deleted first, or together with the map
 * change. saveTaskAction writes a task level update and a new task action in one transaction.
 * Overdue times are the reference time plus a configured number of days.
 */
package com.ge.med.dragon.rispacs.exam.reminder.task;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.exam.reminder.dao.ExamReminderTaskActionTM;
import com.ge.med.dragon.rispacs.exam.reminder.dao.ExamReminderTaskTM;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderContentInfo;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderRule;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTask;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskAction;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderTaskLevel;
import com.ge.med.dragon.rispacs.jms.IgnoreCaseProperties;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExamReminderTaskManager {
	private static final Logger LOGGER = Logger.getLogger(ExamReminderTaskManager.class);
	private static ExamReminderTaskManager instance = new ExamReminderTaskManager();
	/**
	 * Static and loaded on demand by getExamReminderTaskMap; the other methods change the map and
	 * its lists in place.
	 */
	private static Map<Integer, List<ExamReminderTask>> examReminderTaskMap = null;

	public static synchronized ExamReminderTaskManager getInstance() {
		return instance;
	}

	private ExamReminderTaskManager() {

	}
	
	/**
	 * Any failure, including a missing or non-numeric property that makes parseInt throw, is
	 * logged and falls back to 7 days.
	 */
	public static int getOverDueDays() {
		int DEFAULT_DAYS = 7;
		try {
			ClientInitiateInfoOperations service = (ClientInitiateInfoOperations)ServiceFactory.getService("ClientInitiateInfo");
			String reminderLapseDays =  service.getGlobalProperty("ReminderLapseDays");
			return Integer.parseInt(reminderLapseDays);			
		}
		catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		return DEFAULT_DAYS;
	}

	public synchronized Map<Integer, List<ExamReminderTask>> getExamReminderTaskMap() {
		// An empty map also triggers a reload, so after the last exam's tasks are removed the next
		// access reads the table again.
		if (examReminderTaskMap == null || examReminderTaskMap.isEmpty()) {
			ExamReminderTaskTM taskTM = new ExamReminderTaskTM();
			examReminderTaskMap = taskTM.getAllExamReminderTaskFromDB();
		}
		return examReminderTaskMap;
	}	
		
	/**
	 * Deletes every task of the exam in one transaction and drops the exam's whole entry from the
	 * map.
	 */
	public void removeReminderTask(IgnoreCaseProperties examProp) {
		int examID = Integer.parseInt(examProp.getProperty("e:WAIT,0004", "0"));
		LOGGER.warn("remove reminder task of exam id : " + examID);
		if(this.getExamReminderTaskMap().containsKey(examID)) {			
			ExamReminderTaskTM taskTM = new ExamReminderTaskTM();									
			Connection conn = null;
			try {
				conn = ConnectionPool.getConnection();
				DatabaseUtil.safeSetAutoCommit(conn, false);
				taskTM.delExamReminderTask(examID, conn);
				this.getExamReminderTaskMap().remove(examID);
				conn.commit();
			}
			catch(Exception ex) {
				DatabaseUtil.safeRollback(conn);
				LOGGER.error(ex.getMessage(), ex);
			}
			finally {
				DatabaseUtil.safeSetAutoCommit(conn, true);
				DatabaseUtil.safeCloseConnection(conn);
			}
		}		
	}
	
	/**
	 * Removes only the exam's tasks whose rule ID equals the rule's ID. A failed delete is logged,
	 * and the task is still taken out of the list.
	 */
	public void removeReminderTask(IgnoreCaseProperties examProp, ExamReminderRule rule) {
		int examID = Integer.parseInt(examProp.getProperty("e:WAIT,0004", "0"));	
		LOGGER.warn("remove reminder task of exam id : " + examID + "; rule id : " + rule.getRuleId());
		if(this.getExamReminderTaskMap().containsKey(examID)) {						
			List<ExamReminderTask> tasks = this.getExamReminderTaskMap().get(examID);
			for(Iterator<ExamReminderTask> it = tasks.iterator(); it.hasNext();) {
				ExamReminderTask task = it.next();
				if(task.getRuleId() == rule.getRuleId()) {					
					ExamReminderTaskTM taskTM = new ExamReminderTaskTM();
					try {
						taskTM.delReminderTask(examID, task.getRuleId());
					}
					catch (SQLException e) {
						LOGGER.error(e.getMessage(), e);
					}
					it.remove();
				}
			}
			// An exam left with no tasks is removed from the map, so it does not stay as an empty
			// entry.
			if(tasks.isEmpty()) {
				this.getExamReminderTaskMap().remove(examID);
			}
		}		
	}
	
	/**
	 * Does nothing when the exam already has a task for the same rule ID. When the exam property
	 * gives hospital ID 0, the ID is read from ExamInfo instead.
	 */
	public void insertReminderTask(IgnoreCaseProperties examProp, ExamReminderRule rule, String referenceDateTime, List<ExamReminderTaskLevel> matchedLevelList) {
		int examID = Integer.parseInt(examProp.getProperty("e:WAIT,0004", "0"));
		int hospitalId = Integer.parseInt(examProp.getProperty("e:WAIT,0581", "0"));
		if(hospitalId == 0) {
			hospitalId = this.getHospitalIdByExamID(examID);
		}
		List<ExamReminderTask> tasks;		
		if(this.getExamReminderTaskMap().containsKey(examID) ) {
			tasks = this.getExamReminderTaskMap().get(examID);
			if(this.containSameRuleTask(rule, tasks)){
				return;
			}
		}
		else {
			tasks = new ArrayList<ExamReminderTask>();
			// The new list is placed in the map before the database insert, so if
			// createReminderTask throws, the exam keeps an empty list.
			this.getExamReminderTaskMap().put(examID, tasks);			
		}	
		
		String warningContent = this.buildTaskMessage(rule.getReminderContentConfig(), examProp);
		ExamReminderTask task = this.buildReminderTask(rule, referenceDateTime, matchedLevelList, examID, hospitalId, warningContent);
		try {
			ExamReminderTaskTM taskTM = new ExamReminderTaskTM();
			// The task joins the list only after the insert returns its generated ID, so in-memory
			// tasks carry database IDs.
			int taskId = taskTM.createReminderTask(task);
			task.setTaskId(taskId);
			tasks.add(task);
		}
		catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}					
	}
			
	/**
	 * Returns 0 both when no row matches and when the query fails.
	 */
	private int getHospitalIdByExamID(int examID) {		
		String sql = "SELECT hospital_id FROM ExamInfo where ExamID = ?";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, examID);
			rs = ps.executeQuery();
			if(rs.next()){
				return rs.getInt("hospital_id");
			}
			else {
				return 0;
			}
		}
		catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return 0;
	}
	
	/**
	 * Each placeholder {i+1} is replaced by the exam property named by the i-th parameter. For
	 * example, parameters [A, B] fill {1} with property A and {2} with property B. A missing
	 * property becomes an empty string.
	 */
	private String buildTaskMessage(ExamReminderContentInfo content, IgnoreCaseProperties examProp) {
		String orgContent = content.getContent();
		List<String> tags = content.getParameters();
		for (int i=0; i<tags.size(); i++){
			String tag = tags.get(i);
			String value = examProp.getProperty(tag, "");
			orgContent = orgContent.replace("{" + (i+1) + "}", value);
		}		
		return orgContent;
	}
	
	/**
	 * Matches on rule ID alone; the other task fields are not compared.
	 */
	public boolean containSameRuleTask(ExamReminderRule rule, List<ExamReminderTask> tasks) {
		boolean existSameRuleTask = false;
		for(ExamReminderTask tmpTask : tasks) {
			if(tmpTask.getRuleId() == rule.getRuleId()){
				existSameRuleTask = true;
				break;
			}
		}
		return existSameRuleTask;
	}
		
	/**
	 * New tasks start at level 0 and inactive. They take the trigger and quit-trigger status lists
	 * from the rule.
	 */
	private ExamReminderTask buildReminderTask(ExamReminderRule rule, String referenceDateTime, List<ExamReminderTaskLevel> matchedLevelList, int examID, int hospitalId, String warningContent) {
		ExamReminderTask task = new ExamReminderTask();
		task.setExamId(examID);
		task.setHospitalId(hospitalId);
		task.setRuleId(rule.getRuleId());
		task.setCurrentLevelId(0);
		task.setReferenceDateTime(referenceDateTime);
		Date date = DateUtil.parse(referenceDateTime, "yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);		
		calendar.add(Calendar.DATE, getOverDueDays());  
		// The output pattern fixes the time part to midnight. With 7 days, a reference time of
		// 14:30 becomes 00:00:00 seven days later.
		task.setOverDueTime(DateUtil.formatDate(calendar.getTime(), "yyyy-MM-dd 00:00:00"));
		task.setTriggerExamStatusList(rule.getTriggerExamStatusList());
		task.setQuitTriggerExamStatusList(rule.getQuitTriggerExamStatusList());
		task.setActive(false);
		task.setTaskLevels(matchedLevelList);
		task.setWarningContent(warningContent);
		return task;		
	}	
	
	/**
	 * Builds a new flat list, but the task objects in it are the same ones held in the map.
	 */
	public List<ExamReminderTask> getAllReminderTasks() {
		Collection<List<ExamReminderTask>>  taskCols = this.getExamReminderTaskMap().values();
		List<ExamReminderTask> taskList = new ArrayList<ExamReminderTask>();
		for(List<ExamReminderTask> tasks : taskCols) {
			taskList.addAll(tasks);
		}
		return taskList;
	}
	
	/**
	 * Finds the task by task ID, but the database delete is keyed by exam ID and rule ID. The task
	 * is removed from the list even if the delete fails.
	 */
	public void removeReminderTask(ExamReminderTask removedTask) {
		int examID = removedTask.getExamId();
		if(this.getExamReminderTaskMap().containsKey(examID)) {						
			List<ExamReminderTask> tasks = this.getExamReminderTaskMap().get(examID);
			for(Iterator<ExamReminderTask> it = tasks.iterator(); it.hasNext();) {
				ExamReminderTask task = it.next();
				if(task.getTaskId() == removedTask.getTaskId()) {				
					ExamReminderTaskTM taskTM = new ExamReminderTaskTM();					
					Connection conn = null;
					try {
						conn = ConnectionPool.getConnection();
						DatabaseUtil.safeSetAutoCommit(conn, false);
						taskTM.delReminderTask(examID, task.getRuleId(), conn);
						conn.commit();
					}
					catch(Exception ex) {
						DatabaseUtil.safeRollback(conn);
						LOGGER.error(ex.getMessage(), ex);
					}
					finally {
						DatabaseUtil.safeSetAutoCommit(conn, true);
						DatabaseUtil.safeCloseConnection(conn);
					}									
					it.remove();
				}					
			}
			if(tasks.isEmpty()) {
				this.getExamReminderTaskMap().remove(examID);
			}
		}			
	}
	
	/**
	 * The level update and the action insert commit or roll back together. The true result comes
	 * only after the commit, although the action ID is already set just before it.
	 */
	public boolean saveTaskAction(ExamReminderTaskAction taskAction) {
		boolean result = false;
		ExamReminderTaskTM taskTM = new ExamReminderTaskTM();
		ExamReminderTaskActionTM taskActionTM = new ExamReminderTaskActionTM();								
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(conn, false);					
			taskTM.updateTaskLevel(taskAction, conn);
			int taskActionId = taskActionTM.saveTaskAction(taskAction, conn);										
			taskAction.setTaskActionId(taskActionId);
			conn.commit();
			result = true;
		}
		catch(Exception ex) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(ex.getMessage(), ex);
		}
		finally {
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}	
		return result;
	}
	
	/**
	 * Returns the live list, or null when the exam has no tasks in the map.
	 */
	public List<ExamReminderTask> getExamReminderTasks(int examID) {
		return this.getExamReminderTaskMap().get(examID);
	}	
	
}
