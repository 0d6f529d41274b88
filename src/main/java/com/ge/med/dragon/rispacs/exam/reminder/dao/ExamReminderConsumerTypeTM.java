/*
 * Loads every reminder consumer type row, ordered by its id, into ExamConsumerType objects
 * carrying the type name, input parameter, person-id flag and implementation class name. Access
 * goes through a lazily created singleton, and each call borrows a pooled connection and releases
 * it before returning.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.exam.reminder.dto.ExamConsumerType;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * DB tm for reminder consumer type
 *
 */
public final class ExamReminderConsumerTypeTM {
    private static final Logger LOGGER = Logger.getLogger(ExamReminderConsumerTypeTM.class);
    private static ExamReminderConsumerTypeTM instance = null;

    private ExamReminderConsumerTypeTM(){}

    /**
     * synchronized keeps two first callers from each creating an instance.
     */
    public static synchronized ExamReminderConsumerTypeTM getInstance(){
        if(instance == null){
            instance = new ExamReminderConsumerTypeTM();
        }
        return(instance);
    }
    public List<ExamConsumerType> getAllReminderConsumerTypes() throws SQLException{
        // An empty table gives an empty list, never null.
        List<ExamConsumerType> types = new ArrayList();
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT consumer_type_id, type_name, in_param, person_id, impl_class_name");
        sql.append(" FROM reminder_consumer_type ");
        sql.append(" ORDER BY consumer_type_id");

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(sql.toString());
            rs = ps.executeQuery();
            while (rs.next()) {
                ExamConsumerType type = new ExamConsumerType();
                type.setConsumerTypeId(rs.getInt("consumer_type_id"));
                type.setConsumerTypeName(rs.getString("type_name"));
                type.setInParameter(rs.getString("in_param"));
                // Under JDBC getBoolean, an SQL NULL in person_id reads as false.
                type.setPersonId(rs.getBoolean("person_id"));
                type.setImplClassName(rs.getString("impl_class_name"));
                types.add(type);
            }
        } catch (SQLException ex) {
             // The exception is logged and rethrown unchanged, so callers still see the
             // SQLException.
             LOGGER.error(ex.getMessage(), ex);
            throw(ex);
        }  finally{
            // Closed in reverse order of opening, and in finally so the pooled connection goes
            // back even when the query fails.
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return(types);
    }
}
