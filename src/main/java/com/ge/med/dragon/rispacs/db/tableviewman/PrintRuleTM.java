/*
 * Inserts, lists, updates and deletes print rules in the PrintRule table on a Connection the
 * caller supplies, closing only its own statements and result sets. Column lists are kept in
 * constants. Inserts and updates leave out ruleid, which insertPrintRule reads back with MySQL's
 * LAST_INSERT_ID(), while updates and deletes select the row by that id. The active flag is stored
 * as 1 or 0 and read back as a boolean.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.rispacs.print.PrintRule;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class PrintRuleTM extends TVMbase
{

    private static final Logger LOGGER = Logger.getLogger(PrintRuleTM.class);

    private static final String TABLE_NAME_PRINTRULE = "PrintRule";

    /**
     * condition is wrapped in backquotes because it is a reserved word in MySQL; the other columns
     * need no quoting.
     */
    private static final String FIELDS_NAME_PRINTRULE  = "ruleid, ruleName, ruleDesc, `condition`, printableStatus, tempTip, active ";

    /**
     * ruleid is left out because the new id is read back through Last_insert_ID() after the
     * insert.
     */
    private static final String INSERT_FIELDS_NAME_PRINTRULE = "ruleName, ruleDesc, `condition`, printableStatus, tempTip, active ";

    private static final String UPDATE_FIELDS_NAME_PRINTRULE = "ruleName, ruleDesc, `condition`, printableStatus, tempTip, active ";

    /**
     * Key column for the WHERE clause of the generated UPDATE; its value is bound last, after the
     * six updated columns.
     */
    private static final String UPDATE_FIELDS_WHERE_PRINTRULE = "ruleId ";

    /**
     * Rules are returned in ascending ruleid order.
     */
    private static final String SQL_QUERYALL_PRINTRULE = "SELECT " + FIELDS_NAME_PRINTRULE + " FROM " + TABLE_NAME_PRINTRULE + 
                                                        " ORDER BY ruleid ";

    private static PrintRuleTM instance;


    private PrintRuleTM()
    {
    }

    public static synchronized PrintRuleTM getInstance()
    {
        if (instance == null) 
        {
            // Unlike the other table managers here, no table name is set on the instance; every
            // statement names PrintRule directly.
            instance = new PrintRuleTM();
        }
        return instance;
    }

    /**
     * 插入打印规则
     * 
     * @param conn
     * @param rule
     * @throws SQLException
     */
    public int insertPrintRule(Connection conn, PrintRule rule) throws SQLException
    {

        SqlUtil sqlUtil = new SqlUtil(TABLE_NAME_PRINTRULE);
        // The bind order below follows the column order of INSERT_FIELDS_NAME_PRINTRULE, so
        // reordering that constant needs the same change to the setString and setInt calls.
        String sql = sqlUtil.getInsertSQL(INSERT_FIELDS_NAME_PRINTRULE);

        LOGGER.debug("getInsertSQL() sql=" + sql);

        PreparedStatement prestmt = null;
        ResultSet re = null;
        try 
        {
            prestmt = conn.prepareStatement(sql);

            //参照设置字段过程设置内容
            prestmt.setString(1, rule.ruleName);
            prestmt.setString(2, rule.ruleDesc);
            prestmt.setString(3, rule.condition);
            prestmt.setString(4, rule.printableStatus);
            prestmt.setString(5, rule.tempTip);
            // true is stored as 1 and false as 0; getPrintRuleList reads the value back with
            // getBoolean.
            prestmt.setInt(6, rule.active ? 1 : 0);

            prestmt.executeUpdate();

            // LAST_INSERT_ID() is kept per connection, so it has to run on the same connection
            // right after the insert to return this rule's new id and not one from another
            // session.
            re = prestmt.executeQuery("select Last_insert_ID()");

            if (re.next()) 
            {
                return re.getInt(1);
            }
            else 
            {
                // An empty result becomes an SQLException, so the method never returns an id it
                // did not read.
                throw new SQLException("Get last insert PrintRule ID error");
            }

        } finally 
        {
            DatabaseUtil.safeCloseResultSet(re);
            DatabaseUtil.safeCloseStatement(prestmt);

        }
    }

    /**
     * 返回所有规则
     * 
     * @param con
     * @return
     * @throws SQLException
     */
    public PrintRule[] getPrintRuleList(Connection con) throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<PrintRule> result = new ArrayList<PrintRule>();

        try 
        {
            ps = con.prepareStatement(SQL_QUERYALL_PRINTRULE);
            rs = ps.executeQuery();

            while (rs.next()) 
            {
                PrintRule rule = new PrintRule();
                // Columns are read by label, including condition, which comes back without its
                // backquotes.
                rule.ruleName = rs.getString("ruleName");
                rule.ruleId = rs.getInt("ruleid");
                rule.ruleDesc = rs.getString("ruleDesc");
                rule.condition = rs.getString("condition");
                rule.active = rs.getBoolean("active");
                rule.printableStatus = rs.getString("printableStatus");
                rule.tempTip = rs.getString("tempTip");

                result.add(rule);
            }

        } finally 
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }

        return result.toArray(new PrintRule[result.size()]);
    }

    /**
     * 更新规则
     * 
     * @param conn
     * @param rule
     * @throws SQLException
     */
    public void updatePrintRule(Connection conn, PrintRule rule) throws SQLException
    {
        PreparedStatement prestmt = null;

        SqlUtil sqlUtil = new SqlUtil(TABLE_NAME_PRINTRULE);
        // Parameters are bound below as the six columns of UPDATE_FIELDS_NAME_PRINTRULE in order,
        // then ruleId as parameter 7; a change to either constant must keep this order.
        String sql = sqlUtil.getUpdateSQL(UPDATE_FIELDS_NAME_PRINTRULE, UPDATE_FIELDS_WHERE_PRINTRULE);

        LOGGER.debug("getUpdateSQL()=" + sql);

        try 
        {
            prestmt = conn.prepareStatement(sql);

            //参照设置字段过程设置内容
            prestmt.setString(1, rule.ruleName);
            prestmt.setString(2, rule.ruleDesc);
            prestmt.setString(3, rule.condition);
            prestmt.setString(4, rule.printableStatus);
            prestmt.setString(5, rule.tempTip);
            prestmt.setInt(6, rule.active ? 1 : 0);

            //设置搜索条件
            prestmt.setInt(7, rule.ruleId);

            // The updated row count is not checked, so an unknown ruleId changes nothing and
            // raises no error.
            prestmt.executeUpdate();

        } finally 
        {
            DatabaseUtil.safeCloseStatement(prestmt);
        }
    }

    /**
     * 删除规则
     * 
     * @param conn
     * @param ruleID
     * @throws SQLException
     */
    public void deletePrintRule(Connection conn, int ruleID) throws SQLException
    {
        String sql = "DELETE from PrintRule WHERE ruleID= ? ";
        LOGGER.debug("delete sql: " + sql + "; " + "ruleID = " + ruleID);
        PreparedStatement ps = null;
        try 
        {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, ruleID);
            // Deleting an id that does not exist affects no rows and is not reported to the
            // caller.
            ps.executeUpdate();

        } finally 
        {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
}
