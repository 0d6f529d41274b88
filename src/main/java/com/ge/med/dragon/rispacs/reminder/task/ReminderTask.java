/*
 * Serves both as the record for one reminder task row (exam, rule, warning, critical and overdue
 * times, status, start and end point) and as the helper that reads, creates, escalates and deletes
 * those rows through ReminderTaskTM. Each method takes its own pooled connection and closes it in
 * finally, and SQL errors are logged, not rethrown. Deleting or escalating a task also updates the
 * exam's ReminderPriority in the same transaction and, after commit, sends RISUnSynchroMess with
 * the exam id. ReminderTrigger creates and closes tasks from exam messages; ReminderMonitor
 * escalates and purges them on a timer.
 */
package com.ge.med.dragon.rispacs.reminder.task;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.ReminderResultTM;
import com.ge.med.dragon.rispacs.db.tableviewman.ReminderTaskTM;
import com.ge.med.dragon.rispacs.jms.IgnoreCaseProperties;
import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;
import com.ge.med.dragon.rispacs.model.ExamStatus;
import com.ge.med.dragon.rispacs.reminder.ReminderRule;
import com.ge.med.dragon.rispacs.reminder.time.ITimeExpression;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

public class ReminderTask {

    private final static Logger logger = Logger.getLogger(ReminderTask.class);
    private int id;
    private int examID;
    private int ruleID;
    private Date overDueTime;
    private Date warningTime;
    private Date criticalTime;
    /**
     * Escalation level set by ReminderMonitor: 0 when created, then 1 warning, 2 critical, 3
     * overdue.
     */
    private int status;
    /**
     * Start and end point are exam status values kept as text; getStartTime parses the start point
     * as an int.
     */
    private String startpointType;
    private String endpointType;

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getExamID() {
        return examID;
    }

    public void setExamID(int examID) {
        this.examID = examID;
    }

    public int getRuleID() {
        return ruleID;
    }

    public void setRuleID(int ruleID) {
        this.ruleID = ruleID;
    }

    public Date getOverDueTime() {
        return overDueTime;
    }

    public void setOverDueTime(Date overDueTime) {
        this.overDueTime = overDueTime;
    }

    public Date getWarningTime() {
        return warningTime;
    }

    public void setWarningTime(Date warningTime) {
        this.warningTime = warningTime;
    }

    public Date getCriticalTime() {
        return criticalTime;
    }

    public void setCriticalTime(Date criticalTime) {
        this.criticalTime = criticalTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStartpointType() {
        return startpointType;
    }

    public void setStartpointType(String startpointType) {
        this.startpointType = startpointType;
    }

    public String getEndpointType() {
        return endpointType;
    }

    public void setEndpointType(String endpointType) {
        this.endpointType = endpointType;
    }

    /**
     * Returns an empty array when the query fails, so callers can iterate without checking.
     */
    public ReminderTask[] getReminderTaskArray(int examID) {
        Connection con = null;
        con = ConnectionPool.getConnection();
        ReminderTask[] reminderTaskArray = null;
        try {
            reminderTaskArray = ReminderTaskTM.instance().getReminderTaskArray(con, examID);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            reminderTaskArray = new ReminderTask[0];
        } finally {
            DatabaseUtil.safeCloseConnection(con);
        }
        // A SQLException is logged and the result is an empty array.
        return reminderTaskArray;
    }

    /**
     * Same failure handling as getReminderTaskArray: a SQLException gives an empty array.
     */
    public ReminderTask[] getLapseReminderTaskArray(int examID) {
        Connection con = null;
        con = ConnectionPool.getConnection();
        ReminderTask[] reminderTaskArray = null;
        try {
            reminderTaskArray = ReminderTaskTM.instance().getLapseReminderTaskArray(con, examID);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            reminderTaskArray = new ReminderTask[0];
        } finally {
            DatabaseUtil.safeCloseConnection(con);
        }
        return reminderTaskArray;
    }

    /**
     * Errors are logged, not thrown, so a failed insert leaves no task and the caller goes on. A
     * bad exam id or start point throws NumberFormatException before the insert.
     */
    public void insertReminderTask(IgnoreCaseProperties examProp, ITimeExpression itExpr, ReminderRule rule) {
        Connection con = null;
        try {
            con = ConnectionPool.getConnection();
            ReminderTask reminderTask = null;
            reminderTask = this.createReminderTaskOB(examProp, itExpr, rule);
            ReminderTaskTM.instance().createReminderTask(reminderTask, con);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    private ReminderTask createReminderTaskOB(IgnoreCaseProperties examProp, ITimeExpression itExpr, ReminderRule rule) {
        String dateTime = this.getStartTime(examProp, rule);
        ReminderTask reminderTask = new ReminderTask();

        reminderTask.setExamID(Integer.parseInt(examProp.getProperty("e:WAIT,0004")));
        reminderTask.setRuleID(rule.ruleId);
        // Each time is offset from the start milestone through the rule's time expression, with
        // warning and critical counted back from overdue. With overDue 60, warning 15 and critical
        // 5, the offsets are 45, 55 and 60.
        reminderTask.setWarningTime(itExpr.getTime(dateTime, rule.overDue - rule.warning));
        reminderTask.setCriticalTime(itExpr.getTime(dateTime, rule.overDue - rule.critical));
        reminderTask.setOverDueTime(itExpr.getTime(dateTime, rule.overDue));
        reminderTask.setStatus(0);
        reminderTask.setStartpointType(rule.startPointType);
        reminderTask.setEndpointType(rule.endPointType);
        return reminderTask;
    }

    public void delReminderTask(int examID, int ruleID) {
        Connection con = null;
        con = ConnectionPool.getConnection();
        try {
            DatabaseUtil.safeSetAutoCommit(con, false);
            ReminderTaskTM reminderTaskTM = ReminderTaskTM.instance();
            // An absent task returns early; finally still restores auto-commit and closes the
            // connection, and no message is sent.
            ReminderTask reminderTask = reminderTaskTM.getReminderTask(examID, ruleID, con);
            if (reminderTask == null) {
                return;
            }
            reminderTaskTM.delReminderTask(examID, ruleID, con);
            /*
             * Update exam's ReminderPriority
             */
            ExamInfoTM examInfoTM = ExamInfoTM.instance();
            // The exam's priority is reset to getMaxTaskStatus over its tasks after the delete, so
            // it can go down as well as up, unlike in updateReminderTask.
            int maxTaskStatus = reminderTaskTM.getMaxTaskStatus(examID, con);
            examInfoTM.setReminderPrioritybyID(examID, maxTaskStatus, con);
            con.commit();
            // The message is sent only after commit, so receivers hear of a change that is already
            // stored; a rollback skips it.
            RISUnSynchroMess.send(examID + "");
        } catch (SQLException e) {
            DatabaseUtil.safeRollback(con);
            logger.error(e.getMessage(), e);

        } finally {
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    /**
     * Records a late completion with the overdue time and the actual time; failures are only
     * logged.
     */
    public void insertReminderResult(int examID, int ruleID, Date overDue, Date dt) {
        Connection con = ConnectionPool.getConnection();
        try {
            ReminderResultTM.instance().createReminderResult(examID, ruleID, overDue, dt, con);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    public void updateReminderTask(int taskID, int examID, int taskStatus) {
        Connection con = null;
        ReminderTaskTM reminderTaskTM = ReminderTaskTM.instance();

        try {
            con = ConnectionPool.getConnection();
            DatabaseUtil.safeSetAutoCommit(con, false);
            reminderTaskTM.updateReminderTask(taskID, taskStatus, con);
            /*
             * Update exam's ReminderPriority
             */
            ExamInfoTM examInfoTM = ExamInfoTM.instance();
            int rPriority = examInfoTM.getReminderPrioritybyExamID(examID, con);
            // Priority is only raised here, never lowered. With priority 1 and taskStatus 2 the
            // exam becomes 2 and a message is sent; with priority 3, only the task row change is
            // committed.
            if (rPriority < taskStatus) {
                examInfoTM.setReminderPrioritybyID(examID, taskStatus, con);
                con.commit();
                RISUnSynchroMess.send(examID + "");
                logger.debug("send Reminder message to examID:" + examID);
            } else {
                con.commit();
            }

        } catch (SQLException e) {
            DatabaseUtil.safeRollback(con);
            logger.error(e.getMessage(), e);
        } catch (CEException e) {
            DatabaseUtil.safeRollback(con);
            logger.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    private String getStartTime(IgnoreCaseProperties examProp, ReminderRule rule) {
        // The start point number picks which exam date and time properties hold the start
        // milestone. The result is "date time", and an absent property appears as the text null.
        String milestoneTag = ExamStatus.getMilestoneTag(Integer.parseInt(rule.startPointType));
        String milestoneTimeTag = ExamStatus.getMilestoneTimeTag(Integer.parseInt(rule.startPointType));
        String date = examProp.getProperty(milestoneTag);
        String time = examProp.getProperty(milestoneTimeTag);
        return date + " " + time;
    }
}
