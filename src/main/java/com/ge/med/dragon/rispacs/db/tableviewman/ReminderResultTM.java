/*
 * Writes one ReminderResult row per call, which records the rule that fired for an exam along with
 * its overdue and resolve times. The caller supplies the connection and keeps ownership of it, and
 * only the statement is closed here.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class ReminderResultTM extends TVMbase {

    private final static Logger LOGGER = Logger.getLogger(ReminderResultTM.class);

    private static ReminderResultTM inst;

    public static synchronized ReminderResultTM instance() {
        if (inst == null) {
            inst = new ReminderResultTM();
            inst.setTableName("ReminderResult"); //$NON-NLS-1$
        }
        return inst;
    }

    public void createReminderResult(int examID, int ruleID, Date overdueTime, Date resolveTime, Connection con)
            throws SQLException {
        // A new formatter is made on each call, because SimpleDateFormat is not thread-safe and
        // this object is a shared singleton; the times are written as text in the JVM's default
        // time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sql = "insert into ReminderResult(ExamID,RuleID,OverDueTime,ResolveTime) values(?, ?, ?, ?)";
        LOGGER.debug("insert ReminderResult--" + sql);
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(sql);
            ps.setInt(1, examID);
            ps.setInt(2, ruleID);
            ps.setString(3, format.format(overdueTime));
            ps.setString(4, format.format(resolveTime));
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

}
