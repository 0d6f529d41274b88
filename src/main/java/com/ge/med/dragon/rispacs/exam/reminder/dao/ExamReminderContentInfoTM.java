/*
 * Reads one active reminder content configuration by its id and returns its text plus its
 * parameter names split on semicolons. One overload runs on a connection the caller supplies and
 * leaves it open; the other borrows a pooled connection, delegates to the first and closes it. The
 * instance is created when the class loads.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamReminderContentInfo;
import com.ge.med.util.DatabaseUtil;

import edu.emory.mathcs.backport.java.util.Collections;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

//System Exam Reminder Content Config
public final class ExamReminderContentInfoTM {
    private static final Logger LOGGER = Logger.getLogger(ExamReminderContentInfoTM.class);

    private static ExamReminderContentInfoTM instance = new ExamReminderContentInfoTM();

    private ExamReminderContentInfoTM(){}

    public static synchronized ExamReminderContentInfoTM getInstance(){
        if(instance==null){
            instance = new ExamReminderContentInfoTM();
        }
        return(instance);
    }


    /**
     * The caller owns conn: only the statement and result set are closed here, so this can run
     * inside a larger unit of work on the same connection.
     */
    public ExamReminderContentInfo getReminderContentInfo(int contentId,Connection conn) throws SQLException{
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT config_id , content_text, parameters");
        sql.append(" FROM reminder_content_config ");
        sql.append(" WHERE active = 1 ");
        sql.append("  AND config_id = ? ");
        sql.append(" ORDER BY config_id LIMIT 1");

        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, contentId);
            rs = ps.executeQuery();
            // No active row with that id yields null rather than an exception, so callers must
            // check for it.
            if(!rs.next()){
                return(null);
            }
                ExamReminderContentInfo content = new ExamReminderContentInfo();

                content.setContentId(rs.getInt("config_id"));
                content.setContent(rs.getString("content_text"));
                String parameterStr = rs.getString("parameters");
                List<String> paramList = new ArrayList<String>();
                // A null or blank parameters column gives an empty list; "name;date" gives [name,
                // date], and "a;;b" keeps an empty middle entry.
                if(StringUtils.isNotBlank(parameterStr)){
                    String[] items = parameterStr.split(";");
                    Collections.addAll(paramList, items);
                }
                content.setParameters(paramList);
                return(content);

        } catch (SQLException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw(ex);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    public ExamReminderContentInfo getReminderContentInfo(int contentId) throws SQLException{
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            // finally runs after the inner call returns, so the borrowed connection is closed
            // whether a content object, null or an exception comes back.
            return(getReminderContentInfo(contentId,conn));
        } catch (SQLException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw(ex);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
}
