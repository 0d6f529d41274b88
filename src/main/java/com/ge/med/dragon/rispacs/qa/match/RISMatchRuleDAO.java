/*
 * Reads and writes QAMatchRules rows, each mapped to a MatchItem. Two lookups join with
 * ModalityInfo to pick rules by modality name or by station name. Add, update and delete work on
 * one row by id. copyMatchItem combines these calls to copy one modality's rules onto another.
 * Every method borrows its own connection from ConnectionPool and closes the result set, statement
 * and connection in finally. No connection is shared between calls, so the steps of a copy run on
 * separate connections.
 */
package com.ge.med.dragon.rispacs.qa.match;

import com.ge.med.ServException;
import com.ge.med.catcorb.modality.ImpModalityMgmt;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RISMatchRuleDAO {
    /**
     * Static and shared by all instances. Only copyMatchItem uses it, to turn modality ids into
     * the names that getMatchRule needs.
     */
    protected static ImpModalityMgmt modalityMgmt = new ImpModalityMgmt();

    /**
     * Returns an empty array, not null, when the modality has no rules.
     */
    public MatchItem[] getMatchRule(String modalityName) throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_BY_MODALITYNAME);
            ps.setString(1, modalityName);
            rs = ps.executeQuery();
            List<MatchItem> rules = getMatchItemsFromResultSet(rs);

            return rules.toArray(new MatchItem[] {});

        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }

    }

    /**
     * Works like getMatchRule but filters on ModalityInfo.StationName instead of ModalityName.
     */
    public MatchItem[] getMatchRuleByStationName(String stationName) throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_BY_STATION);
            ps.setString(1, stationName);
            rs = ps.executeQuery();
            List<MatchItem> rules = getMatchItemsFromResultSet(rs);
            return rules.toArray(new MatchItem[] {});

        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }

    }

    public int addMatchItem(MatchItem matchItem) throws SQLException {
        // The connection is taken before try, so if prepareStatement fails, the finally block
        // still returns it to the pool.
        Connection con = ConnectionPool.getConnection();
        PreparedStatement ps = null;
        ResultSet results = null;
        try {
            ps = con.prepareStatement(ADD, Statement.RETURN_GENERATED_KEYS);
            // modalityID is stored as a String, so a null or non-numeric value throws
            // NumberFormatException before anything is written. matchItem.id is ignored, and the
            // database supplies the new key.
            ps.setInt(1, Integer.parseInt(matchItem.modalityID));
            ps.setString(2, matchItem.pacsVR);
            ps.setString(3, matchItem.description);
            ps.setString(4, matchItem.pacsTag);
            ps.setString(5, matchItem.risTag);
            ps.setString(6, matchItem.risTable);
            ps.executeUpdate();

            results = ps.getGeneratedKeys();
            // The result of next() is not checked. The code relies on the insert producing exactly
            // one generated key, which is returned.
            results.next();

            return results.getInt(1);

        } finally {
            DatabaseUtil.safeCloseResultSet(results);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    public void updateMatchItem(MatchItem matchItem) throws SQLException {
        Connection con = ConnectionPool.getConnection();
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(UPDATE);
            // The bind positions follow the column order in UPDATE, with the row id at position 7
            // in the where clause.
            ps.setInt(1, Integer.parseInt(matchItem.modalityID));
            ps.setString(2, matchItem.pacsVR);
            ps.setString(3, matchItem.description);
            ps.setString(4, matchItem.pacsTag);
            ps.setString(5, matchItem.risTag);
            ps.setString(6, matchItem.risTable);
            ps.setInt(7, Integer.parseInt(matchItem.id));
            
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    public void deleteMatchItem(int matchItemID) throws SQLException {
        Connection con = ConnectionPool.getConnection();
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(DELETE);
            ps.setInt(1, matchItemID);
            
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    /**
     * Both rule lists are loaded before any change, keyed by modality names looked up from the
     * ids. In append mode, a destination rule with the same pacsTag (ignoring case) is deleted
     * before each source rule is inserted. In replace mode, every destination rule is deleted
     * first. Any other copyMode changes nothing. Example: source tags A,B and destination tags a,C
     * give C,A,B after append and A,B after replace.
     */
    public void copyMatchItem(String sourceModalityID, String destModalityID, String copyMode) throws ServException, SQLException {
        String sourceModalityName = modalityMgmt.getModalityInfo(sourceModalityID).modalityName;
        String destModalityName = modalityMgmt.getModalityInfo(destModalityID).modalityName;

        MatchItem[] sourceMatchRule = getMatchRule(sourceModalityName);
        MatchItem[] destMatchRule = getMatchRule(destModalityName);

        if ("append".equals(copyMode)) {
            for (MatchItem smatchItem : sourceMatchRule) {
                //check whether the pacstag is existing
                boolean isExist = false;
                String dMatchItemID = null;

                // Compares against the snapshot taken before the loop. Only the first destination
                // rule with a matching tag is removed, and rules inserted earlier in this loop are
                // never compared.
                for (MatchItem dmatchItem : destMatchRule) {
                    if (smatchItem.pacsTag.equalsIgnoreCase(dmatchItem.pacsTag)) {
                        isExist = true;
                        dMatchItemID = dmatchItem.id;
                        break;
                    }
                }
                if (isExist) {
                    deleteMatchItem(Integer.parseInt(dMatchItemID));
                }
                // The source MatchItem objects are changed in place. Their id still holds the
                // source row id, which addMatchItem does not use.
                smatchItem.modalityID = destModalityID;
                addMatchItem(smatchItem);

            }

        } else if ("replace".equals(copyMode)) {
            for (MatchItem matchItem : destMatchRule) {

                deleteMatchItem(Integer.parseInt(matchItem.id));
            }
            for (MatchItem matchItem : sourceMatchRule) {
                matchItem.modalityID = destModalityID;
                addMatchItem(matchItem);
            }
        }

    }
    
    /**
     * A null result set yields an empty list. Numeric columns are turned into Strings to fit
     * MatchItem's String fields.
     */
    private List<MatchItem> getMatchItemsFromResultSet(ResultSet rs) throws SQLException{
        List<MatchItem> configs = new ArrayList<MatchItem>();
        if (rs == null) {
            return configs;
        }
        while (rs.next()) {
            MatchItem item = new MatchItem();
            // getInt returns 0 for SQL NULL, so a null id or modalityID becomes "0".
            item.id = rs.getInt("id") + "";
            item.modalityID = rs.getInt("modalityID") + "";
            item.pacsTag = rs.getString("pacsTag");
            item.pacsVR = rs.getString("pacsVR");
            item.risTag = rs.getString("risTag");
            item.description = rs.getString("description");
            item.risTable = rs.getString("ristable");

            configs.add(item);
        }

        return configs;
    }

    /**
     * The column order of ADD and UPDATE fixes the setter positions 1 to 6 used in addMatchItem
     * and updateMatchItem.
     */
    private static final String ADD =
        "INSERT INTO QAMatchRules (modalityID, pacsVR, description, pacstag, ristag, ristable) values (?,?,?,?,?,?)";
    private static final String UPDATE =
        "update QAMatchRules set modalityID = ?, pacsVR=?, description=?, pacstag=?, ristag=?, ristable=? where id=?";

    private static final String DELETE = "delete from QAMatchRules where id=?";

    /**
     * The join through ModalityInfo lets callers select by name, while QAMatchRules stores only
     * the numeric modalityID.
     */
    private static final String GET_BY_MODALITYNAME =
        "select QAMatchRules.* from  QAMatchRules, ModalityInfo where QAMatchRules.modalityID = ModalityInfo.ModalityID and ModalityInfo.ModalityName = ?";

    private static final String GET_BY_STATION =
        "select QAMatchRules.* from  QAMatchRules, ModalityInfo where QAMatchRules.modalityID = ModalityInfo.ModalityID and ModalityInfo.StationName = ?";

}
