/*
 * Reads and writes rows of the ProcedureInfo table over JDBC. prepareSequence opens a place in a
 * modality's procedure order: if another procedure of that modality already holds the requested
 * TreeIndex, it shifts that row and all later ones up by one. prepareSequence and its two private
 * helpers work on a Connection the caller passes in, and they never close it.
 * getProcedureWithPermission and addProcedure each take a connection from ConnectionPool and
 * release it in their finally blocks, together with the statement and result set. Text columns
 * read from the database are passed through defaultString, so a null column becomes an empty
 * string on the returned objects.
 */
package com.ge.med.catcorb.procedure;

import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.ProcedureSqlBuilder;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.SqlBuilder;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProcedureDao {
    private static final Logger LOGGER = Logger.getLogger(ProcedureDao.class);

    /**
     * Shifts every procedure of one modality whose treeindex is at or above the first parameter up
     * by one. This leaves the starting index free for the procedure being placed.
     */
    private static final String INCREASE_TREEINDEX = "update ProcedureInfo set treeindex = treeindex+1 where treeindex>=? and ProcedureIDType=?";

    /**
     * Example: index "3", modality "5", procedure "12". If a procedure other than 12 in modality 5
     * sits at treeindex 3, the rows at 3, 4 and so on become 4, 5 and so on. A blank or "0" index
     * does nothing. Non-numeric text throws NumberFormatException.
     */
    public void prepareSequence(String strIndex, String strProcedureId, String strModalityId, Connection conn) throws SQLException {

        if (StringUtils.isNotBlank(strIndex)) {
            int index = Integer.parseInt(strIndex);
            if (index != 0) {
                int modalityId = Integer.parseInt(strModalityId);
                // An empty id becomes 0, and that 0 is the ProcedureID value the lookup excludes.
                int procedureId = StringTools.isEmpty(strProcedureId) ? 0 : Integer.parseInt(strProcedureId);
                ProcedureInfoOB procedureInfoOB = getProcedureInfoBySequence(index, modalityId, procedureId, conn);
                // The shift runs only when the slot is held by a different procedure. If the slot
                // is free, or already held by this procedure, the order stays as it is.
                if (procedureInfoOB != null) {
                    increaseSequence(index, modalityId, conn);
                }
            }
        }

    }

    /**
     * Runs on the caller's connection, so it joins whatever transaction the caller has open. Only
     * the statement is closed here.
     */
    private void increaseSequence
        (final int startIndex, final int modalityId, final Connection conn) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(INCREASE_TREEINDEX);
            ps.setInt(1, startIndex);
            ps.setInt(2, modalityId);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Maps just the first matching row and returns null when none exists. prepareSequence looks
     * only at whether the result is null, not at the mapped fields.
     */
    private ProcedureInfoOB getProcedureInfoBySequence(int index, int modalityId, int procedureId, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = " select * from ProcedureInfo "
                     + " where treeindex=?  "
                     + " and ProcedureIDType=?  "
                     + " and ProcedureID != ?";
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, index);
            ps.setInt(2, modalityId);
            ps.setInt(3, procedureId);
            rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            ProcedureInfoOB procedureInfoOB = new ProcedureInfoOB();
            procedureInfoOB.procedureId = StringUtils.defaultString(rs.getString("ProcedureID"));
            procedureInfoOB.description = StringUtils.defaultString(rs.getString("ProcedureDescription"));
            procedureInfoOB.procedureName = StringUtils.defaultString(rs.getString("ProcedureName"));
            procedureInfoOB.w_modalityId = StringUtils.defaultString(rs.getString("ProcedureIDType"));
            procedureInfoOB.priorityId = StringUtils.defaultString(rs.getString("DefaultPriorityID"));
            procedureInfoOB.index = StringUtils.defaultString(rs.getString("TreeIndex"));
            return procedureInfoOB;
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * The column labels are table-qualified, so the SQL from ProcedureSqlBuilder must join
     * ProcedureInfo with ModalityInfo. If no rows match, an empty array is returned, not null.
     */
    public ProcedureInfoOB[] getProcedureWithPermission(Map<String,String> conditionMap) throws SQLException {
        SqlBuilder builder = new ProcedureSqlBuilder();
        String sql = builder.getSql(conditionMap);
        Connection connection = null;
        Statement statement = null;
        ResultSet results = null;
        try {
            connection = ConnectionPool.getConnection();
            statement = connection.createStatement();
            LOGGER.debug(sql);
            results = statement.executeQuery(sql);
            List<ProcedureInfoOB> procedures = new ArrayList<ProcedureInfoOB>();
            while (results.next()) {
                ProcedureInfoOB procedure = new ProcedureInfoOB();
                procedure.procedureId = StringUtils.defaultString(results.getString("ProcedureInfo.ProcedureID"));
                procedure.procedureName = StringUtils.defaultString(results.getString("ProcedureInfo.ProcedureName"));
                procedure.w_modalityId = StringUtils.defaultString(results.getString("ProcedureInfo.ProcedureIDType"));
                procedure.w_modalityTypeId = StringUtils.defaultString(results.getString("ModalityInfo.ModalityTypeID"));
                procedure.w_modality = StringUtils.defaultString(results.getString("ModalityInfo.ModalityName"));
                procedure.index = StringUtils.defaultString(results.getString("ProcedureInfo.TreeIndex"));
                procedure.status = StringUtils.defaultString(results.getString("ProcedureInfo.Status"));
                procedures.add(procedure);
            }
            return procedures.toArray(new ProcedureInfoOB[procedures.size()]);
        } finally {
            DatabaseUtil.safeCloseResultSet(results);
            DatabaseUtil.safeCloseStatement(statement);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }

    /**
     * Status is always inserted as "active", and the other seven values are bound as strings taken
     * from the object's getters. The return value is the first column of the first generated-key
     * row.
     */
    public int addProcedure(ProcedureInfoOB procedureInfoOB) throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet results = null;
        String sql = "insert into ProcedureInfo(DefaultPriorityID,ProcedureName,ProcedureDescription,"
                     + "ProcedureIDType,PinYin,TreeIndex,procedure_code,Status) values(?,?,?,?,?,?,?,?)";
        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setString(1, procedureInfoOB.getPriorityId());
            ps.setString(2, procedureInfoOB.getProcedureName());
            ps.setString(3, procedureInfoOB.getDescription());
            ps.setString(4, procedureInfoOB.getW_modalityId());
            ps.setString(5, procedureInfoOB.getPinyin());
            ps.setString(6, procedureInfoOB.getIndex());
            ps.setString(7, procedureInfoOB.getProcedureCode());
            ps.setString(8, "active");
            ps.executeUpdate();
            results = ps.getGeneratedKeys();
            // The key is read without checking the result of next(), so it depends on the insert
            // producing a generated key.
            results.next();
            return results.getInt(1);
        } finally {
            DatabaseUtil.safeCloseAll(connection, ps, results);
        }
    }


}
