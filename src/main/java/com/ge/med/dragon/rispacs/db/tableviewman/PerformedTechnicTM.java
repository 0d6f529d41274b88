/*
 * Maintains the performed_technic table, which records for each exam the sub body parts and sub
 * procedure steps carried out and when. savePerformedTechnic and saveAllTechnics replace an exam's
 * rows as a whole: on one connection with auto-commit off they call the private
 * deletePerformedTechnic and then insertPerformedTechnic, then commit. In finally they roll back,
 * restore auto-commit and close the connection. deletePerformedTechnic(String,String) and
 * selPerformedTechnicByExamID each take their own pooled connection and run outside those
 * transactions. The read path joins the sub body part and sub procedure step tables to rebuild
 * complete PerformedTechnicInfo objects.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.catcorb.SubBodyPartOB;
import com.ge.med.catcorb.SubProcedureStepOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.dsa.technic.PerformedTechnicInfo;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 功能：保存已执行技术表
 * 
 */
public final class PerformedTechnicTM extends TVMbase
{

    private static final Logger LOGGER = Logger.getLogger(PerformedTechnicTM.class);
    /**
     * Created lazily inside the synchronized instance(), so at most one object is ever built
     * through it.
     */
    private static PerformedTechnicTM instance;

    private PerformedTechnicTM()
    {
    }

    public static synchronized PerformedTechnicTM instance()
    {
        if (instance == null) 
        {

            instance = new PerformedTechnicTM();
            // setTableName runs only once, on the first call, when the singleton is created.
            instance.setTableName("performed_technic");
        }
        return instance;
    }

    public int savePerformedTechnic(String examID, PerformedTechnicInfo[] performedTechnicInfos) throws SQLException
    {
        Connection conn = null;
        try 
        {
            conn = ConnectionPool.getConnection();
            // With auto-commit off, the delete and the insert that follow succeed or fail
            // together, so an insert failure cannot leave the exam with its old rows already gone.
            conn.setAutoCommit(false);
            // Deleting first makes this a full replacement: the exam ends up with exactly the rows
            // in performedTechnicInfos, and an empty array only clears it.
            deletePerformedTechnic(conn, examID);
            insertPerformedTechnic(conn, examID, performedTechnicInfos);
            conn.commit();
        } catch (SQLException e) 
        {
            // Only SQLException is caught here. A NumberFormatException from a non-numeric ID
            // passes through untouched, and the finally block rolls back any uncommitted work.
            DatabaseUtil.safeRollback(conn);
            throw e;
        } finally 
        {
            // This also runs after a successful commit, when no pending work is left to undo;
            // auto-commit is then restored before the connection is closed.
            DatabaseUtil.safeRollback(conn);
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }

        // Returns -1 whenever the save completes; failures reach the caller only as exceptions.
        return -1;
    }

    private void insertPerformedTechnic(Connection conn, String examID, PerformedTechnicInfo[] performedTechnicInfos) throws SQLException
    {
        String sqlStr = "insert into performed_technic(ExamID,SubBodyPartID,SubProcStepID,execute_time) values(?,?,?,?)";
        // Entries are inserted in array order, and each one gets its own prepared statement, which
        // is closed in finally before the next is made.
        for (PerformedTechnicInfo performedTechnicInfo : performedTechnicInfos) 
        {
            PreparedStatement pStat = null;
            try 
            {
                pStat = conn.prepareStatement(sqlStr);
                // examID and both nested IDs must be decimal integer strings, for example "42"; a
                // null subBodyPart or subProcedureStep throws NullPointerException on the next
                // lines.
                pStat.setInt(1, Integer.parseInt(examID));
                pStat.setInt(2, Integer.parseInt(performedTechnicInfo.subBodyPart.subBodyPartID));
                pStat.setInt(3, Integer.parseInt(performedTechnicInfo.subProcedureStep.subProcStepID));
                // executeTime is sent as text, so the database has to accept its format;
                // saveAllTechnics documents it as yyyy-MM-dd HH:mm.
                pStat.setString(4, performedTechnicInfo.executeTime);
                pStat.executeUpdate();
            } finally 
            {
                DatabaseUtil.safeCloseStatement(pStat);
            }
        }
    }

    private void deletePerformedTechnic(Connection conn, String examID) throws SQLException
    {
        // Removes every row of the exam on the caller's connection and never commits; the calling
        // save method commits or rolls back.
        String sqlStr = "delete from performed_technic where ExamID=?";
        PreparedStatement pStat = null;
        try 
        {
            pStat = conn.prepareStatement(sqlStr);
            pStat.setInt(1, Integer.parseInt(examID));
            pStat.executeUpdate();
        } finally 
        {
            DatabaseUtil.safeCloseStatement(pStat);
        }
    }

    /**
     * 删除已执行技术
     * @param examID
     * @param performedTechnicID
     * @throws SQLException
     */
    public void deletePerformedTechnic(String examID, String performedTechnicID) throws SQLException
    {
        // Both the exam and the row ID must match, so a row ID that belongs to another exam
        // deletes nothing, and a miss is silent because nothing is returned. It runs on its own
        // pooled connection, outside any save transaction.
        String sqlStr = "delete from performed_technic where ExamID=? and performed_technic_id=?";
        PreparedStatement pStat = null;
        Connection conn = null;
        try 
        {
            conn = ConnectionPool.getConnection();
            pStat = conn.prepareStatement(sqlStr);
            pStat.setInt(1, Integer.parseInt(examID));
            pStat.setInt(2, Integer.parseInt(performedTechnicID));
            pStat.executeUpdate();
        } finally 
        {
            DatabaseUtil.safeCloseStatement(pStat);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * 获取已执行技术
     * @param examID
     * @return
     * @throws SQLException
     */
    public PerformedTechnicInfo[] selPerformedTechnicByExamID(String examID) throws SQLException
    {
        // SubBodyPartInfo is inner joined and SubProcedureStepInfo is joined through the WHERE
        // clause, so a row whose sub body part or step has no match is left out. Rows come back in
        // ascending performed_technic_id order.
        String sqlStr = "select SubBodyPartInfo.*,SubProcedureStepInfo.*, execute_time, " + "p.performed_technic_id, p.ExamID from performed_technic p " + "inner join "
                + "SubBodyPartInfo on p.SubBodyPartID=SubBodyPartInfo.SubBodyPartID, SubProcedureStepInfo " + "where p.SubProcStepID=SubProcedureStepInfo.SubProcStepID and p.ExamID=? order by  p.performed_technic_id";

        PreparedStatement pStat = null;
        ResultSet rs = null;
        List<PerformedTechnicInfo> performedTechnicList = new ArrayList<PerformedTechnicInfo>();
        Connection conn = null;
        try 
        {
            conn = ConnectionPool.getConnection();
            pStat = conn.prepareStatement(sqlStr);
            // Here the exam ID is bound as a string rather than parsed, so a non-numeric value
            // reaches the database as is and does not throw NumberFormatException.
            pStat.setString(1, examID);
            rs = pStat.executeQuery();
            while (rs.next()) 
            {
                PerformedTechnicInfo performedTechnicInfo = new PerformedTechnicInfo();
                /* 已执行技术ID */
                performedTechnicInfo.performedTechnicID = NotNullFilter.assertNotNull(rs.getString("performed_technic_id"));
                /* 检查ID */
                performedTechnicInfo.examID = NotNullFilter.assertNotNull(rs.getString("ExamID"));
                /* 执行时间 */
                String executeTime = "";
                try
                {
                    // The pattern keeps hours and minutes but drops seconds. A null execute_time
                    // makes format throw; the exception is logged and executeTime stays the empty
                    // string.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Timestamp time = rs.getTimestamp("execute_time");
                    executeTime = sdf.format(time);
                }
                catch (Exception e)
                {
                    LOGGER.error(e.getMessage(), e);
                }
                performedTechnicInfo.executeTime = NotNullFilter.assertNotNull(executeTime);
                /* 部位子 */
                SubBodyPartOB subBodyPart = new SubBodyPartOB();
                // procedureInfo is set to a new, empty ProcedureInfoOB; no procedure columns are
                // read from the row.
                subBodyPart.procedureInfo = new ProcedureInfoOB();
                subBodyPart.subBodyPartID = NotNullFilter.assertNotNull(rs.getString("SubBodyPartID"));
                subBodyPart.subBodyPartName = NotNullFilter.assertNotNull(rs.getString("SubBodyPartName"));
                performedTechnicInfo.subBodyPart = subBodyPart;
                /* 技术名 */
                SubProcedureStepOB subProcedureStep = new SubProcedureStepOB();
                subProcedureStep.subProcStepID = NotNullFilter.assertNotNull(rs.getString("SubProcStepID"));
                subProcedureStep.subProcStepName = NotNullFilter.assertNotNull(rs.getString("SubProcStepName"));
                performedTechnicInfo.subProcedureStep = subProcedureStep;

                performedTechnicList.add(performedTechnicInfo);
            }
        } finally 
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(pStat);
            DatabaseUtil.safeCloseConnection(conn);
        }
        // An exam with no matching rows yields an empty array, not null.
        return performedTechnicList.toArray(new PerformedTechnicInfo[performedTechnicList.size()]);
    }

    /**
     * execute_time="yyyy-MM-dd HH:mm"格式
     * 
     * @param examID
     *            检查ID
     * @param performedTechnicInfo
     *            已执行技术
     * @return
     * @throws SQLException
     */
    public int saveAllTechnics(String[] examID, PerformedTechnicInfo[][] performedTechnicInfo) throws SQLException
    {
        Connection conn = null;
        try 
        {
            conn = ConnectionPool.getConnection();
            conn.setAutoCommit(false);

            for (int i = 0; i < examID.length; i++) 
            {
                deletePerformedTechnic(conn, examID[i]);
                insertPerformedTechnic(conn, examID[i], performedTechnicInfo[i]);
            }

            conn.commit();
        } catch (SQLException e) 
        {
            DatabaseUtil.safeRollback(conn);

            throw e;
        } finally 
        {
            DatabaseUtil.safeRollback(conn);
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }

        return -1;
    }
}
