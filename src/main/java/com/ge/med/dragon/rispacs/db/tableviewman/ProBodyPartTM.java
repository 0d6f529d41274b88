/*
 * Maintains the ProcBodyPart table that links procedure steps to body parts, through a lazily
 * created singleton that uses the caller's Connection. String IDs from callers are parsed with
 * Integer.parseInt before binding, so a null or non-numeric ID throws NumberFormatException
 * instead of reaching the database. Reads return either full BodyPartLookup rows converted to
 * BodyPartOB by TypeConvert, or the raw BodyPartID values as strings. Create and delete delegate
 * straight to private helpers, and update is delete-all followed by insert on the same connection.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.catcorb.BodyPartOB;
import com.ge.med.catcorb.bodypart.AttriToValBodyPart;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ProBodyPartTM extends TVMbase {
    private static final Logger LOGGER = Logger.getLogger(BodyPartTM.class);
    
    /**
     * Written only inside the synchronized instance method.
     */
    private static ProBodyPartTM inst;

    private ProBodyPartTM() {
    }

    /**
     * @return ProBodyPartTM
     */
    public static synchronized ProBodyPartTM instance() {
        // Creation and setTableName run once, under the class lock.
        if (inst == null) {
            inst = new ProBodyPartTM();
            inst.setTableName("ProcBodyPart");
        }
        return inst;
    }

    /**
     * Get Bodypart Object by procedure id
     * @param con
     * @param procStepId
     * @return BodyPartOB[]
     * @throws Exception
     */
    public BodyPartOB[] getProcBodyPartOBs(Connection con, String procStepId) throws Exception {

        // Implicit join: one BodyPartLookup row per ProcBodyPart link of the step.
        String sql = "select b.* from BodyPartLookup b,ProcBodyPart p"
                + " where p.ProcedureStepID = ? and b.BodyPartID = p.BodyPartID";
        LOGGER.debug("SQL=" + "select b.* from BodyPartLookup b,ProcBodyPart p where p.ProcedureStepID = ? and b.BodyPartID = p.BodyPartID"
                + "; procStepId = " + procStepId);
        BodyPartOB[] bodyPartOb = null;
        // An empty BodyPartOB and an AttriToValBodyPart are handed to TypeConvert.resultToOBArr
        // along with the result set, and each element it returns is cast back to BodyPartOB.
        BodyPartOB bpo = new BodyPartOB();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement(sql);
            // Parsing happens before the query runs, so a bad procStepId fails without touching
            // the database.
            ps.setInt(1, Integer.parseInt(procStepId));
            rs = ps.executeQuery();
            AttriToValBodyPart atv = new AttriToValBodyPart();
            Object[] itemObjTem = TypeConvert.resultToOBArr(rs, bpo, atv);
            int len = itemObjTem.length;
            bodyPartOb = new BodyPartOB[len];
            // resultToOBArr returns Object[], so elements are copied into a typed array of the
            // same length.
            for (int i = 0; i < len; i++) {
                bodyPartOb[i] = (BodyPartOB) itemObjTem[i];
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        return bodyPartOb;
    }

    /**
     * get ProcBodyPart ids from ProcBodyPart
     * @param con
     * @param procStepId
     * @return String[]
     * @throws SQLException
     */
    public String[] getProcBodyPart(Connection con, String procStepId) throws SQLException {
        String sql = "select p.BodyPartID from ProcBodyPart p" + " where p.ProcedureStepID = ? ";
        LOGGER.debug("SQL=" + "select p.BodyPartID from ProcBodyPart p where p.ProcedureStepID = ? "
                + "; procStepId = " + procStepId);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement(sql);
            // A non-numeric procStepId throws the unchecked NumberFormatException, even though
            // only SQLException is declared.
            ps.setInt(1, Integer.parseInt(procStepId));
            rs = ps.executeQuery();
            List<String> ids = new ArrayList<String>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            // Empty array when the step has no links.
            return ids.toArray(new String[ids.size()]);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * 添加ProcBodyPart数据库记录
     * @param con
     * @param bodyPartIDs
     * @param procStepId
     * @throws SQLException
     */
    public void createProcBodyPart(Connection con, String[] bodyPartIDs, String procStepId) throws SQLException {
        addProcBodyPart(con, bodyPartIDs, procStepId);
    }

    /**
     * 更新ProcBodyPart数据库记录
     * @param con
     * @param bodyPartIDs
     * @param procStepId
     * @throws SQLException
     */
    public void updateProcBodyPart(Connection con, String[] bodyPartIDs, String procStepId) throws SQLException {

        // Deleting first makes the new list replace the old links instead of adding to them;
        // whether both steps commit together depends on the caller's connection settings.
        delProcBodyPart(con, procStepId);
        addProcBodyPart(con, bodyPartIDs, procStepId);
    }

    /**
     * 删除ProcBodyPart数据库记录
     * @param con
     * @param procStepId
     * @throws SQLException
     */
    public void deleteProcBodyPart(Connection con, String procStepId) throws SQLException {
        delProcBodyPart(con, procStepId);
    }

    /**
     * add bodypart and procedure
     * @param con
     * @param bodypartIDs
     * @param procStepId
     * @throws SQLException
     */
    private void addProcBodyPart(Connection con, String[] bodypartIDs, String procStepId) throws SQLException {
        // One prepared statement is reused for every body part ID.
        String sql = "insert into ProcBodyPart (BodyPartID,ProcedureStepID) values(?, ?)";
        LOGGER.debug("insert Procbodypart--" + sql + "; procStepId = " + procStepId);
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(sql);
            // Each ID is inserted separately; an empty array inserts nothing, and a failing or
            // non-numeric ID stops the loop with earlier rows already inserted.
            for (String bodypartID : bodypartIDs) {
                ps.setInt(1, Integer.parseInt(bodypartID));
                ps.setInt(2, Integer.parseInt(procStepId));
                ps.executeUpdate();
            }
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * delete bodypart and procstep relationships
     * @param con
     * @param procStepId
     * @throws SQLException
     */
    private void delProcBodyPart(Connection con, String procStepId) throws SQLException {
        // Removes every link of the step; matching zero rows is not an error, since the update
        // count is ignored.
        String sql = "delete from ProcBodyPart where ProcedureStepID=?";
        LOGGER.debug("delete Procbodypart--" + sql + "; proStepId = " + procStepId);
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(sql);
            ps.setInt(1, Integer.parseInt(procStepId));
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
}
