/*
 * Reads and writes the ReminderTask table, where each row ties an exam and a rule to warning,
 * critical and overdue times, a status, and start and end point types. One lazily created instance
 * serves all callers. Each method uses the caller's Connection and closes only the statements and
 * result sets it opens. The read queries pass their rows to resultToOBArr, which builds a
 * ReminderTask from each row. The two list queries use ReminderConfig.lapseDays to split tasks
 * into those within the lapse window and those past it.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.rispacs.reminder.ReminderConfig;
import com.ge.med.dragon.rispacs.reminder.task.ReminderTask;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ReminderTaskTM extends TVMbase {

    private static final Logger LOGGER = Logger.getLogger(ReminderTaskTM.class);

    private static ReminderTaskTM inst;

    /**
     * Synchronized so concurrent first calls create only one instance, and the table name is set
     * once.
     */
    public static synchronized ReminderTaskTM instance() {
        if (inst == null) {
            inst = new ReminderTaskTM();
            inst.setTableName("ReminderTask");
        }

        return ReminderTaskTM.inst;
    }

    /**
     * get the reminderTask of an exam and rule
     * 
     * @param examID
     * @param ruleID
     * @param con
     * @return ReminderTask, or null if none is found or the query fails
     */
    public ReminderTask getReminderTask(int examID, int ruleID, Connection con) {
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql = "select * from ReminderTask " + "  where ExamID = ?" + "     AND RuleID = ? ";
        LOGGER.debug(sql);

        ReminderTask reminderTask = null;
        try {
            ps = con.prepareStatement(sql);
            ps.setInt(1, examID);
            ps.setInt(2, ruleID);
            rs = ps.executeQuery();
            ReminderTask[] rtArray = resultToOBArr(rs);
            if (rtArray.length > 0) {
                // If several rows share the exam and rule, only the first is returned, in whatever
                // order the database yields them.
                reminderTask = rtArray[0];
            }
        } catch (SQLException e) {
            // The exception is logged and swallowed, so a failed query returns null just as no
            // match does.
            LOGGER.error(e.getMessage(), e);
            return reminderTask;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return reminderTask;
    }

    /**
     * get the reminder tasks, optionally of one exam, that are not lapsed
     * 
     * @param con
     * @param examID
     * @return
     * @throws SQLException
     */
    public ReminderTask[] getReminderTaskArray(Connection con, int examID) throws SQLException {

        // WHERE 1 = 1 lets each optional filter below be appended with a leading AND.
        String sql = "SELECT * FROM ReminderTask WHERE 1 = 1 ";

        if (examID > 0) {
            sql += " AND ExamID = ? ";
        }

        // DATEDIFF(CURDATE(), OverDueTime) counts the whole days since the overdue time and is
        // negative while that time lies ahead. With lapseDays of 30, a task overdue 30 days ago is
        // kept and one overdue 31 days ago is not. A value of zero or less adds no date condition.
        int lapseDays = ReminderConfig.lapseDays();
        if (lapseDays > 0) {
            sql += " AND DATEDIFF(CURDATE(),OverDueTime) <= ? ";
        }

        LOGGER.debug("getReminderTasks:" + sql);

        PreparedStatement ps = null;
        ResultSet rs = null;
        ReminderTask rtArray[] = null;
        try {
            ps = con.prepareStatement(sql);
            // Placeholders are bound in the order the filters were appended: with examID 5 and
            // lapseDays 30, ExamID is 1 and the day count is 2; with examID 0 the day count is 1.
            int index = 1;
            if (examID > 0) {
                ps.setInt(index, examID);
                index++;
            }

            if (lapseDays > 0) {
                ps.setInt(index, lapseDays);
            }
            rs = ps.executeQuery();
            rtArray = resultToOBArr(rs);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return rtArray;
    }

    /**
     * Uses the same filters as getReminderTaskArray with the date test reversed, returning tasks
     * overdue by more than lapseDays days. With 30, a task overdue 31 days ago is included. A
     * lapseDays of zero or less leaves only the exam filter.
     */
    public ReminderTask[] getLapseReminderTaskArray(Connection con, int examID) throws SQLException {

        String sql = "SELECT * FROM ReminderTask WHERE 1 = 1 ";

        if (examID > 0) {
            sql += " AND ExamID = ? ";
        }

        int lapseDays = ReminderConfig.lapseDays();
        if (lapseDays > 0) {
            sql += " AND DATEDIFF(CURDATE(),OverDueTime)> ? ";
        }

        LOGGER.debug("getLapseReminderTaskArray:" + sql);

        PreparedStatement ps = null;
        ResultSet rs = null;
        ReminderTask rtArray[] = null;
        try {
            ps = con.prepareStatement(sql);
            int index = 1;
            if (examID > 0) {
                ps.setInt(index, examID);
                index++;
            }

            if (lapseDays > 0) {
                ps.setInt(index, lapseDays);
            }
            rs = ps.executeQuery();
            rtArray = resultToOBArr(rs);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return rtArray;
    }

    /**
     * Returns a zero-length array, never null, when there are no rows. Per JDBC, an SQL NULL reads
     * as 0 from an int column and as null from a timestamp or string column. The caller closes rs.
     */
    private ReminderTask[] resultToOBArr(ResultSet rs) throws SQLException {
        List<ReminderTask> reminderTaskList = new ArrayList<ReminderTask>();
        while (rs.next()) {
            ReminderTask task = new ReminderTask();

            task.setID(rs.getInt("TaskID"));
            task.setExamID(rs.getInt("ExamID"));
            task.setRuleID(rs.getInt("RuleID"));
            task.setWarningTime(rs.getTimestamp("WarningTime"));
            task.setCriticalTime(rs.getTimestamp("CriticalTime"));
            task.setOverDueTime(rs.getTimestamp("OverDueTime"));
            task.setStatus(rs.getInt("TaskStatus"));
            task.setStartpointType(rs.getString("StartpointType"));
            task.setEndpointType(rs.getString("EndpointType"));
            reminderTaskList.add(task);
        }
        return reminderTaskList.toArray(new ReminderTask[reminderTaskList.size()]);
    }

    /**
     * create task in db
     * 
     * @param reminderTask
     * @param con
     * @throws SQLException
     */
    public void createReminderTask(ReminderTask reminderTask, Connection con) throws SQLException {
        PreparedStatement stmt = null;

        // TaskID is not in the column list, so its value is left to the database.
        String sql = "insert into ReminderTask" + "(ExamID,RuleID," + "WarningTime,CriticalTime,OverDueTime,TaskStatus,StartpointType,EndpointType)" + " values (?, ?, ?, ?, ?, ?, ?, ?)";
        LOGGER.debug("insert ReminderTask--" + sql);

        try {
            stmt = con.prepareStatement(sql);
            stmt.setInt(1, reminderTask.getExamID());
            stmt.setInt(2, reminderTask.getRuleID());
            // Each time must be non-null, or getTime() throws a NullPointerException before the
            // insert runs.
            stmt.setTimestamp(3, new java.sql.Timestamp(reminderTask.getWarningTime().getTime()));
            stmt.setTimestamp(4, new java.sql.Timestamp(reminderTask.getCriticalTime().getTime()));
            stmt.setTimestamp(5, new java.sql.Timestamp(reminderTask.getOverDueTime().getTime()));
            stmt.setInt(6, reminderTask.getStatus());
            stmt.setString(7, reminderTask.getStartpointType());
            stmt.setString(8, reminderTask.getEndpointType());
            stmt.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * 删除提醒任务
     * 
     * @param examID
     * @param ruleID
     * @param con
     */
    public void delReminderTask(int examID, int ruleID, Connection con) throws SQLException {
        Statement stmt = null;
        // Deletes every row for the exam and rule pair; a pair with no rows changes nothing and
        // raises no error.
        String sql = "delete from ReminderTask where ExamID=" + examID + " AND " + " RuleID=" + ruleID;
        LOGGER.debug("delete ReminderTask--" + sql);
        try {
            stmt = con.createStatement();
            stmt.executeUpdate(sql);
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    public void updateReminderTask(int taskID, int taskStatus, Connection con) throws SQLException {
        Statement stmt = null;
        // Only the task with this TaskID changes; an unknown ID updates no rows and is not
        // reported.
        String sql = "update ReminderTask set TaskStatus= " + taskStatus + " where TaskID=" + taskID;
        LOGGER.debug("update ReminderTask--" + sql);

        try {
            stmt = con.createStatement();
            stmt.executeUpdate(sql);
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    public int getMaxTaskStatus(int examID, Connection con) throws SQLException {

        Statement stmt = null;
        ResultSet rs = null;
        // MAX with no GROUP BY returns one row even when the exam has no tasks. Its NULL then
        // reads as 0 through getInt, so such an exam yields 0.
        String sql = "select max(TaskStatus) as TaskStatus from ReminderTask where ExamID=" + examID;
        LOGGER.debug("select max task status examID:" + examID);

        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt("TaskStatus");
            } else {
                return 0;
            }
        } finally {
            DatabaseUtil.safeCloseAll(null, stmt, rs);
        }
    }

}
