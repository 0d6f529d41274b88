package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.catcorb.MultiPageSubProcedureStepInfoOBResultSet;
import com.ge.med.catcorb.SubProcedureStepOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Table manager of the SubProcedureStepInfo table
 *
 */
public final class SubProcedureStepTM extends TVMbase {

    private static final String SERVER_ERROR = Messages.getString("ServerError");
    private static final String INSERT_ROWCOUNT_ERROR = "insert error";
    private static final String UPDATE_ROWCOUNT_ERROR = "update error";
    private static final String DELETE_ROWCOUNT_ERROR = "delete error";

    private static final String NAME_DUPLICATE = Messages.getString("SubProcedureStepTM.SubProcedureStepNameDuplicated");

    private static final Logger logger = Logger.getLogger(SubBodyPartTM.class);

    private SubProcedureStepTM() {
    }

    private static SubProcedureStepTM inst;

    /**
     * Creates the single instance on first call and binds it to the SubProcedureStepInfo table.
     * The method is synchronized so two threads cannot each build an instance.
     */
    public static synchronized SubProcedureStepTM instance() {
        if (inst == null) {
            inst = new SubProcedureStepTM();
            inst.setTableName("SubProcedureStepInfo");
        }
        return inst;
    }

    /**
     * select all records of SubProcedureStepInfo ordered by index
     *
     * @return sub_proc_step_info[]
     * @throws java.sql.SQLException
     */
    public SubProcedureStepOB[] selectSubProcdureStep() throws SQLException {
        // Rows come back sorted by sub_proc_step_index, which is the order that
        // saveSubProcStepMoveResult writes.
        String sqlStr = "select * from SubProcedureStepInfo order by sub_proc_step_index";
        PreparedStatement pStat = null;
        ResultSet rs = null;

        List<SubProcedureStepOB> subProcedureStepList = new ArrayList<SubProcedureStepOB>();
        Connection conn = null;

        try {
            conn = ConnectionPool.getConnection();

            pStat = conn.prepareStatement(sqlStr);
            rs = pStat.executeQuery();
            while (rs.next()) {
                SubProcedureStepOB subProcedureStep = new SubProcedureStepOB();
                // NotNullFilter is applied to each column so that a NULL column value does not
                // reach the returned object as null.
                subProcedureStep.subProcStepID = NotNullFilter.assertNotNull(
                    rs.getString("SubProcStepID"));
                subProcedureStep.subProcStepName = NotNullFilter.assertNotNull(
                    rs.getString("SubProcStepName"));
                subProcedureStep.subProcStepIndex = NotNullFilter.assertNotNull(
                    rs.getString("sub_proc_step_index"));
                subProcedureStepList.add(subProcedureStep);
            }
        } finally {
            // close resultset, statement, connection
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(pStat);
            DatabaseUtil.safeCloseConnection(conn);
        }

        return subProcedureStepList.toArray(new SubProcedureStepOB[subProcedureStepList.size()]);
    }

    /**
     * insert the record into SubProcedureStepInfo table
     *
     * @param value object of SubProcedureStepOB
     * @throws java.sql.SQLException
     * @throws com.ge.med.dragon.rispacs.common.exception.CEException
     */
    public void insertSubProcdureStep(final SubProcedureStepOB value) throws SQLException, CEException {
        // The new step goes one past the current highest index, so it sorts last. The maximum is
        // read on a separate connection before the insert, so two concurrent inserts can both get
        // the same index.
        int index = getMaxSubProcdureStepIndex();

        PreparedStatement stmt = null;
        String sql = "insert into SubProcedureStepInfo(SubProcStepName,sub_proc_step_index)" +
            " values(?,?)";
        logger.debug("insert SubProcedureStepInfo--" + sql);
        Connection conn = null;

        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sql);
            // The name is bound as given, the same as in update and in both name checks. This
            // keeps the stored text and the lookup text in the same form.
            stmt.setString(1, value.subProcStepName);
            stmt.setInt(2, index);
            // Exactly one row must be affected. Any other count is logged and reported to the
            // caller as a generic server error.
            if (stmt.executeUpdate() != 1) {
                logger.error(INSERT_ROWCOUNT_ERROR);
                throw new CEException(SERVER_ERROR);
            }
        } finally {
            // close statement, connection
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * update the record in SubProcedureStepInfo table
     *
     * @param value object of SubProcedureStepOB
     * @throws java.sql.SQLException
     * @throws com.ge.med.dragon.rispacs.common.exception.CEException
     */
    public void updateSubProcdureStep(final SubProcedureStepOB value) throws SQLException, CEException {
        PreparedStatement stmt = null;
        String sql = "update SubProcedureStepInfo set SubProcStepName=? where SubProcStepID=?";
        logger.debug("update SubProcedureStepInfo--" + sql);
        Connection conn = null;

        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, value.subProcStepName);
            // The ID is held as a String but bound as an int. A blank or non-numeric ID makes
            // Integer.valueOf throw NumberFormatException before the database is reached.
            stmt.setInt(2, Integer.valueOf(value.subProcStepID));
            // A count of zero means no row had this ID. The caller receives this as the same
            // server error as any other failure.
            if (stmt.executeUpdate() != 1) {
                logger.error(UPDATE_ROWCOUNT_ERROR);
                throw new CEException(SERVER_ERROR);
            }
        } finally {
            // close statement, connection
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * delete record in the SubProcedureStepInfo table
     *
     * @param value object of SubProcedureStepOB
     * @throws java.sql.SQLException
     * @throws com.ge.med.dragon.rispacs.common.exception.CEException
     */
    public void deleteSubProcdureStep(final SubProcedureStepOB value) throws SQLException, CEException {
        PreparedStatement stmt = null;
        String sql = "delete from SubProcedureStepInfo where SubProcStepID=?";
        logger.debug("delete SubProcedureStepInfo--" + sql);
        Connection conn = null;

        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sql);
            // A count of zero means no row had this ID. The caller receives this as the same
            // server error as any other failure.
            stmt.setInt(1, Integer.valueOf(value.subProcStepID));
            if (stmt.executeUpdate() != 1) {
                logger.error(DELETE_ROWCOUNT_ERROR);
                throw new CEException(SERVER_ERROR);
            }
        } finally {
            // close statement, connection
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * check whether the SubProcStepName was duplicated.
     *
     * @param name SubProcStepName
     * @param id   SubProcStepID
     * @throws com.ge.med.dragon.rispacs.common.exception.CEException
     * @throws java.sql.SQLException
     */
    public void checkNameRedundance(final String name, final String id) throws CEException, SQLException {
        // The row being edited is excluded, so keeping an unchanged name does not count as a
        // duplicate. Use this method when updating and assertNameDoesNotExist when inserting.
        String sql = "select * from  SubProcedureStepInfo where SubProcStepName=? and SubProcStepID !=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Connection conn = null;

        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, name);
            stmt.setInt(2, Integer.valueOf(id));
            rs = stmt.executeQuery();
            // Finding any other row with this name is enough to reject it.
            if (rs.next()) {
                throw new CEException(NAME_DUPLICATE);
            }
        } finally {
            // close resultset, statement, connection
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * check whether the SubProcStepName was duplicated.
     *
     * @param name SubProcStepName
     * @throws com.ge.med.dragon.rispacs.common.exception.CEException
     * @throws java.sql.SQLException
     */
    public void assertNameDoesNotExist(final String name) throws CEException, SQLException {
        String sql = "select * from  SubProcedureStepInfo where SubProcStepName=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Connection conn = null;

        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            if (rs.next()) {
                throw new CEException(NAME_DUPLICATE);
            }
        } finally {
            // close resultset, statement, connection
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @param id SubProc StepID
     * @return whether a record with the id exists
     */
    public boolean isIdExist(final String id) {
        // A null, empty or whitespace ID returns false without opening a connection.
        if (StringUtils.isBlank(id)) {
            return false;
        }
        String sql = "select * from SubProcedureStepInfo where SubProcStepID=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Connection conn = null;

        boolean result = false;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(sql);
            // A non-numeric ID makes Integer.valueOf throw NumberFormatException. This is not a
            // SQLException, so the catch below does not handle it and it reaches the caller.
            stmt.setInt(1, Integer.valueOf(L10NBean.escapeForSql(id)));
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (SQLException e) {
            // A database error is logged and reported as "not found" rather than thrown.
            logger.error(e.getMessage(), e);
        } finally {
            // close resultset, statement, connection
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return result;
    }

    /**
     * query the sub procedure steps by the criterias indicated in the object.
     *
     * @param pio object
     * @return object:MultiPageSubProcedureStepInfoOBResultSet ,empty object is returned if
     * there are no records.
     * @throws CEException
     */
    public MultiPageSubProcedureStepInfoOBResultSet getMultiPageSubProcedureStepRs(SubProcedureStepOB pio)
        throws SQLException,
        CEException {

        MultiPageSubProcedureStepInfoOBResultSet mpRs = new MultiPageSubProcedureStepInfoOBResultSet();
        int totalCount = 0;
        String sql = getSQLCriteria(pio);
        Connection con = ConnectionPool.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        List<SubProcedureStepOB> subProcedureStepOBList = new ArrayList<SubProcedureStepOB>();
        try {
            stmt = con.prepareStatement(sql);
            // The parameter is bound only under the same condition that makes getSQLCriteria add
            // the placeholder. If the two conditions differ, the placeholder count will not match
            // the bound values. A '*' becomes the SQL LIKE wildcard, so "ab*" matches names
            // starting with "ab".
            if (pio != null && StringUtils.isNotBlank(pio.subProcStepName)) {
                stmt.setString(1, pio.subProcStepName.replaceAll("\\*", "%"));
            }
            rs = stmt.executeQuery();
            getSubProcedureStepOBList(rs, subProcedureStepOBList);
            // The total comes from SqlUtil.getResultCount run on the same statement after the rows
            // have been read.
            totalCount = SqlUtil.getResultCount(stmt);
        } catch (Exception e) {
            // Every failure, including SQLException, is wrapped as a CEException that carries only
            // the text of the original exception.
            throw new CEException(e.toString());
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(con);
        }
        mpRs.resultSet = subProcedureStepOBList.toArray(new SubProcedureStepOB[subProcedureStepOBList.size()]);
        mpRs.countOfRecord = totalCount;
        return mpRs;
    }

    /**
     * get subProcedureStepOBList from result set
     *
     * @param rs
     * @param list
     * @throws SQLException
     */
    private void getSubProcedureStepOBList(ResultSet rs, List<SubProcedureStepOB> list) throws SQLException {
        // A null result set or null list leaves the list unchanged.
        if (rs == null || list == null) {
            return;
        }
        while (rs.next()) {
            SubProcedureStepOB subProcedureStepOB = new SubProcedureStepOB();
            subProcedureStepOB.subProcStepID = NotNullFilter.assertNotNull(rs.getString("SubProcStepID"));
            subProcedureStepOB.subProcStepName = NotNullFilter.assertNotNull(rs.getString("SubProcStepName"));
            subProcedureStepOB.subProcStepIndex = NotNullFilter.assertNotNull(rs.getString("sub_proc_step_index"));
            list.add(subProcedureStepOB);
        }
    }

    /**
     * get the query SQL with different criterias
     *
     * @param pio
     * @return
     */
    private String getSQLCriteria(SubProcedureStepOB pio) {

        String sql = "select * from SubProcedureStepInfo ";
        if (pio != null) {
            // filter by name when a sub procedure step name is given; '*' acts as wildcard
            if (StringUtils.isNotBlank(pio.subProcStepName)) {
                sql += "where SubProcStepName like ? ";
            }
        }
        sql += " order by sub_proc_step_index ";
        return sql;
    }

    /**
     * get maximal index of the table SubProcedureStepInfo
     *
     * @return int
     * @throws java.sql.SQLException
     */
    private int getMaxSubProcdureStepIndex() throws SQLException {
        // The default of 1 is used only if the query returns no row. When the table is empty, MAX
        // gives SQL NULL, getInt returns 0, and the result is 0 + 1 = 1.
        int index = 1;
        String sqlStr = "select max(sub_proc_step_index) as maxIndex from SubProcedureStepInfo";

        Connection conn = null;
        PreparedStatement pStat = null;
        ResultSet rs = null;

        try {
            conn = ConnectionPool.getConnection();
            pStat = conn.prepareStatement(sqlStr);
            rs = pStat.executeQuery();
            if (rs.next()) {
                index = rs.getInt("maxIndex") + 1;
            }
        } finally {
            // close resultset, statement, connection
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(pStat);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return index;
    }

    /**
     * save sub procedure step Move result
     *
     * @param stepIDs
     * @param indexs
     * @throws SQLException
     */
    public void saveSubProcStepMoveResult(final String[] stepIDs, final String[] indexs) throws SQLException {

        // A null or empty ID array returns without touching the database.
        if (stepIDs == null || stepIDs.length == 0) {
            return;
        }

        Connection conn = null;
        PreparedStatement stmt = null;

        String sqlUpdate = "update SubProcedureStepInfo set sub_proc_step_index=? where SubProcStepID=?";

        try {
            conn = ConnectionPool.getConnection();
            // Auto-commit is turned off so that all index updates are applied together. Turning it
            // back on commits them under standard JDBC rules.
            conn.setAutoCommit(false);

            // stepIDs[i] is the step ID and indexs[i] is its new index. indexs must be at least as long
            // as stepIDs, and every entry in both must be numeric.
            for (int i = 0; i < stepIDs.length; i++) {
                // A new statement is prepared on each pass. The previous one is closed first, and
                // the one from the last pass is closed in finally.
                DatabaseUtil.safeCloseStatement(stmt);
                stmt = conn.prepareStatement(sqlUpdate);
                stmt.setInt(1, Integer.parseInt(indexs[i]));
                stmt.setInt(2, Integer.parseInt(stepIDs[i]));
                // The row count is not checked, so an ID that matches no row is skipped silently.
                stmt.executeUpdate();
            }

            conn.setAutoCommit(true);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Any failure, including a bad number, is rethrown as a SQLException that keeps only
            // the message.
            throw new SQLException(e.getMessage());
        } finally {
            // close statement, connection
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
}
