package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Exam's PJob(EPR) Relation Table Management.
 *
 */
public final class ExamPJobRelationTM extends TVMbase {
    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(ExamPJobRelationTM.class);

    /** ExamPJobRelationTM instance. */
    private static ExamPJobRelationTM instance;

    /**
     * Constructor.
     */
    private ExamPJobRelationTM() {

    }

    /**
     * getInstance.
     *
     * @return the shared instance.
     */
    public static synchronized ExamPJobRelationTM getInstance() {
        if (instance == null) {
            instance = new ExamPJobRelationTM();
            // The table name is set once, when the single instance is created, before any caller
            // receives it.
            instance.setTableName("ExamPJobRelation");
        }
        return instance;
    }

    /**
     * Add multi EPR relations to database, skipping pairs that are already related.
     *
     * @param examIDs examIDs.
     * @param pJobUIDs pJobUIDs.
     * @param conn Connection.
     * @return add number.
     * @throws SQLException When error occurs.
     */
    public int[] addExamPJobRelation(final String[] examIDs, final String[] pJobUIDs, final Connection conn) throws SQLException {
        // A single timestamp is formatted once and shared by every row in this batch.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
        String relationTime = df.format(new Date());// new Date()为获取当前系统时间
        String sql = "INSERT INTO ExamPJobRelation(ExamID,PJobUID,RelationTime)  VALUES(?,?,?)";
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            // Every examID is paired with every pJobUID. For example, 2 exams and 3 jobs give up
            // to 6 rows, minus pairs that are already related.
            for (String eid : examIDs) {
                for (String pJobUID : pJobUIDs) {
                    // The existence check sees only committed or same-connection rows, not rows
                    // queued earlier in this batch. A pair repeated in the input arrays is
                    // therefore inserted twice.
                    if (!isExamPJobRelated(eid, pJobUID, conn)) {
                        LOGGER.debug("SQL=" + sql + " [" + eid + ", " + pJobUID + ", " + relationTime + "]");
                        stmt.setString(1, eid);
                        stmt.setString(2, pJobUID);
                        stmt.setString(3, relationTime);
                        stmt.addBatch();
                    }
                }
            }
            // If every pair was skipped, an empty batch is executed. The returned array holds one
            // update count per queued row.
            return stmt.executeBatch();
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * Check whether the exam and the PJob are already related.
     *
     * @param examID examID.
     * @param pJobUID pJobUID.
     * @param conn Connection.
     * @return true if a relation row exists.
     * @throws SQLException When error occurs.
     */
    private boolean isExamPJobRelated(final String examID, final String pJobUID, final Connection conn) throws SQLException {
        String sql = "select * from ExamPJobRelation where ExamID=? and PJobUID=?";
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = conn.prepareStatement(sql);
            pst.setString(1, examID);
            pst.setString(2, pJobUID);
            rs = pst.executeQuery();
            // Only whether a row exists matters.
            return rs.next();
        } finally {
            DatabaseUtil.safeCloseStatement(pst);
            DatabaseUtil.safeCloseResultSet(rs);
        }
    }

    /**
     * 删除实检单和划价单的关联（数据库操作）.
     *
     * @param pJobUIDs pJobUIDs.
     * @param conn Connection.
     * @return true if any row was deleted.
     * @throws SQLException When error occurs.
     */
    public boolean deleteExamPJobRelation(final String[] pJobUIDs, final Connection conn) throws SQLException {
        // Returns early for an empty input, which also avoids building an invalid "IN()" clause.
        if (StringTools.isEmptyStringArray(pJobUIDs)) {
            return false;
        }
        PreparedStatement stmt = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE  FROM ExamPJobRelation WHERE PJobUID IN(");
            // Builds one placeholder per UID. For example, 3 UIDs give "IN(?,?,?)", and the values
            // are bound at positions 1 to 3.
            for (int i = 0; i < pJobUIDs.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append('?');
            }
            sb.append(")");
            LOGGER.debug("SQL=" + sb.toString());
            stmt = conn.prepareStatement(sb.toString());
            for (int i = 0; i < pJobUIDs.length; i++) {
                stmt.setString(i + 1, pJobUIDs[i]);
            }

            // Returns false when no relation matched the given UIDs.
            return stmt.executeUpdate() != 0;
        } finally {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }
}
