package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.pc.AutoPrintRule;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Data access for the AutoPrintRule table. It is a singleton reached through getInstance, and
 * every method works on a connection the caller owns and never closes.
 */
public final class AutoPrintRuleTM extends TVMbase
{

    private final static String IS_DISPLAY = "isDisplay";

    private final static String NAME = "Name";

    private final static String OPERATE_TIME = "OperateTime";

    private final static String CREATE_TIME = "CreateTime";

    private final static String PRINTER_ID = "PrinterID";

    private final static String PRINT_SCUID = "PrintSCUID";

    private final static String PRINT_SCU = "PrintSCU";

    private final static String PRE_EXAM_FROM = "PreExamFrom";

    private final static String DISTRIBUTOR_NAME = "DistributorName";

    private final static String DISTRIBUTOR_ID = "DistributorID";

    private final static String ACTIVE_STATUS = "ActiveStatus";

    private final static String AUTO_PRINT_RULE_ID = "AutoPrintRuleID";

    /**
     * Prefix put on every logged SQL string so those debug lines can be searched for together.
     */
    private final static String SQL_PREIX = "SQL = ";

    private static final Logger LOGGER = Logger.getLogger(AutoPrintRuleTM.class);

    private static AutoPrintRuleTM instance = null;

    private AutoPrintRuleTM()
    {
    }

    /**
     * The method is synchronized so that two first callers cannot both create an instance. The
     * table name is set before the instance is published.
     */
    public static synchronized AutoPrintRuleTM getInstance()
    {
        if (instance == null)
        {
            instance = new AutoPrintRuleTM();
            instance.setTableName("AutoPrintRule");
        }
        return instance;
    }

    /**
     * Shared reader for the three public getters. Null string columns come back through
     * NotNullFilter.assertNotNull, and an empty match returns a zero-length array, never null.
     */
    private AutoPrintRule[] getAutoPrintRules(Connection conn, boolean isActive, boolean isPrinterValid,
            int autoPrintRuleID)
        throws SQLException
    {
        List<AutoPrintRule> ls = new ArrayList<AutoPrintRule>();
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            // This statement is built by string concatenation, which works only because every
            // value spliced in is a constant or an int.
            String sql = buildAutoPrintRuleSQL(isActive, isPrinterValid, autoPrintRuleID);
            LOGGER.debug(SQL_PREIX + sql);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next())
            {
                AutoPrintRule ap = new AutoPrintRule();
                ap.autoPrintRuleID = rs.getInt(AUTO_PRINT_RULE_ID);
                ap.preExamFrom = NotNullFilter.assertNotNull(rs.getString(PRE_EXAM_FROM));
                ap.activeStatus = rs.getInt(ACTIVE_STATUS);
                ap.distributorID = rs.getInt(DISTRIBUTOR_ID);
                ap.distributorName = NotNullFilter.assertNotNull(rs.getString(DISTRIBUTOR_NAME));
                ap.printSCUID = rs.getInt(PRINT_SCUID);
                ap.printSCU = NotNullFilter.assertNotNull(rs.getString(PRINT_SCU));
                ap.printerID = rs.getInt(PRINTER_ID);
                ap.createTime = NotNullFilter.assertNotNull(rs.getString(CREATE_TIME));
                ap.operateTime = NotNullFilter.assertNotNull(rs.getString(OPERATE_TIME));
                // The printer's display name comes from the joined Printer.Name column, not from
                // the AutoPrintRule table.
                ap.printerName = NotNullFilter.assertNotNull(rs.getString(NAME));
                ap.isDisplay = rs.getInt(IS_DISPLAY);
                
                ls.add(ap);
            }
            return ls.toArray(new AutoPrintRule[ls.size()]);
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * The inner joins drop any rule whose printer, print SCU or distributor row is missing, even
     * for getAllAutoPrintRules. "WHERE 1=1" lets each optional filter start with AND.
     */
    private String buildAutoPrintRuleSQL(boolean isActive, boolean isPrinterValid, int autoPrintRuleID)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT AutoPrintRule.AutoPrintRuleID,AutoPrintRule.PreExamFrom,AutoPrintRule.ActiveStatus,").append(
                " AutoPrintRule.DistributorID,UserManagement.UserName as DistributorName,").append(
                " AutoPrintRule.PrintSCUID,PrintSCU.PrintSCU, AutoPrintRule.PrinterID,").append(
                " AutoPrintRule.CreateTime,AutoPrintRule.OperateTime,AutoPrintRule.isDisplay,Printer.Name ").append(
                " FROM AutoPrintRule ").append(
                " INNER JOIN Printer ON Printer.PrinterID = AutoPrintRule.PrinterID ").append(
                " INNER JOIN PrintSCU ON PrintSCU.PrintSCUID = AutoPrintRule.PrintSCUID ").append(
                " INNER JOIN UserManagement ON UserManagement.UserID = AutoPrintRule.DistributorID ").append(
                " WHERE 1=1");
        if (isPrinterValid)
        {
            // A valid printer is taken to be one whose Status is not 0.
            sb.append(" AND Printer.Status <>").append(0);
        }
        if (isActive)
        {
            sb.append(" AND AutoPrintRule.ActiveStatus = ").append(1);
        }
        // An ID of 0 means no ID filter, so a rule whose ID is really 0 cannot be fetched on its
        // own. For example, an ID of 42 appends " AND AutoPrintRule.AutoPrintRuleID =42".
        if (autoPrintRuleID != 0)
        {
            sb.append(" AND AutoPrintRule.AutoPrintRuleID =").append(autoPrintRuleID);
        }
        // The same SQL is logged here and again by the caller, so it shows up twice in debug
        // output.
        LOGGER.debug(SQL_PREIX + sb.toString());
        return sb.toString();
    }

    /**
     * get all Auto Print Rules from AutoPrintRule table .
     * 
     * @param conn
     *            Database Connection.
     * 
     * @return A Array of AutoPrintRule Class Instance.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     */
    public AutoPrintRule[] getAllAutoPrintRules(Connection conn)
        throws SQLException
    {
        // With no filters, inactive rules and rules on printers whose status is 0 are included.
        return getAutoPrintRules(conn, false, false, 0);
    }

    /**
     * get the active Auto Print Rules from AutoPrintRule table .
     * 
     * @param conn
     *            Database Connection.
     * 
     * @return A Array of AutoPrintRule Class Instance.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     */
    public AutoPrintRule[] getActiveAutoPrintRules(Connection conn)
        throws SQLException
    {
        // Keeps only rules with ActiveStatus 1 on printers whose status is not 0.
        return getAutoPrintRules(conn, true, true, 0);
    }

    /**
     * get the Auto Print Rule with specified Auto Print Rule id from AutoPrintRule table .
     * 
     * @param conn
     *            Database Connection.
     * @param autoPrintRuleID
     *            Integer .
     * 
     * @return the matching AutoPrintRule, or null if none is found.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     */
    public AutoPrintRule getAutoPrintRuleByID(Connection conn, int autoPrintRuleID)
        throws SQLException
    {
        // The ID filter matches the primary key, so at most one row is expected. An ID of 0 turns
        // the filter off and returns the first of all rules instead of null.
        AutoPrintRule rules[] = getAutoPrintRules(conn, false, false, autoPrintRuleID);
        if (rules.length > 0)
            return rules[0];
        else
            return null;
    }

    /**
     * update the Auto Print Rules.
     * 
     * @param rule
     *            AutoPrintRule.
     * @param conn
     *            Database Connection.
     * 
     * @return A boolean value to indicate whether the update is successful.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     */
    public boolean updateAutoPrintRule(AutoPrintRule rule, Connection conn)
        throws SQLException
    {
        // The fields are written by position, and the placeholder order must match the setter
        // indexes below. CreateTime is left out on purpose so that an update keeps the original
        // creation time.
        String sql = "UPDATE AutoPrintRule SET PreExamFrom=?,ActiveStatus=?,"
                + "distributorID=?, PrintSCUID=?,PrinterID=?,OperateTime=?,isDisplay=? WHERE AutoPrintRuleID=?";
        LOGGER.debug(SQL_PREIX + sql);
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, rule.preExamFrom);
            stmt.setInt(2, rule.activeStatus);
            stmt.setInt(3, rule.distributorID);
            stmt.setInt(4, rule.printSCUID);
            stmt.setInt(5, rule.printerID);
            stmt.setString(6, rule.operateTime);
            stmt.setInt(7, rule.isDisplay);
            stmt.setInt(8, rule.autoPrintRuleID);

            // Returns false when no row has that ID. A missing rule is reported this way, not
            // thrown.
            return stmt.executeUpdate() != 0;
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * update the status, printer and operate time of an Auto Print Rule .
     * 
     * @param autoPrintRuleID
     *            int.
     * @param status
     *            int.
     * @param printerID
     *            int.
     * @param operateTime
     *            String.
     * @param conn
     *            Database Connection.
     * 
     * @return A boolean value to indicate whether the update is successful.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     */
    public boolean updateAutoPrintRuleForClient(int autoPrintRuleID, int status, int printerID, String operateTime,
            Connection conn)
        throws SQLException
    {
        // This narrower update leaves PreExamFrom, the distributor, the SCU and isDisplay
        // untouched.
        String sql = "UPDATE AutoPrintRule SET ActiveStatus=?,PrinterID=?,OperateTime=? WHERE AutoPrintRuleID=?";
        LOGGER.debug(SQL_PREIX + sql);
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, status);
            stmt.setInt(2, printerID);
            stmt.setString(3, operateTime);            
            stmt.setInt(4, autoPrintRuleID);
            
            return stmt.executeUpdate() != 0;
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }
    
    
    /**
     * add AutoPrintRule to database.
     * 
     * @param rule
     *            AutoPrintRule.
     * @param conn
     *            Database Connection.
     * 
     * @return the generated ID in int, or 0 if none was returned.
     * 
     * @throws SQLException
     *             database error(access not allowed, etc).
     */
    public int addAutoPrintRule(AutoPrintRule rule, Connection conn)
        throws SQLException
    {
        String sql =
                "INSERT INTO AutoPrintRule(PreExamFrom,ActiveStatus,"
                        + " DistributorID,PrintSCUID,PrinterID,CreateTime,OperateTime,isDisplay)"
                        + "  VALUES(?,?,?,?,?,?,?,?)";
        LOGGER.debug(SQL_PREIX + sql);
        PreparedStatement stmt = null;
        int ruleID = 0;
        try
        {
            // The statement asks for generated keys so that the new AutoPrintRuleID can be
            // returned to the caller.
            stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

            stmt.setString(1, rule.preExamFrom);
            stmt.setInt(2, rule.activeStatus);
            stmt.setInt(3, rule.distributorID);
            stmt.setInt(4, rule.printSCUID);
            stmt.setInt(5, rule.printerID);
            stmt.setString(6, rule.createTime);
            stmt.setString(7, rule.operateTime);
            stmt.setInt(8, rule.isDisplay);
            
            stmt.executeUpdate();
            // This result set is never closed here; it relies on closing the statement to release
            // it.
            ResultSet rs = stmt.getGeneratedKeys();
            if (rs.next())
            {
                // The result stays 0 if the driver returns no key, and callers must treat 0 as "no
                // ID".
                ruleID = rs.getInt(1);
            }
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(stmt);
        }
        return ruleID;
    }

    /**
     * delete AutoPrintRule from database.
     * 
     * @param autoPrintRuleID
     *            int.
     * @param conn
     *            Database Connection.
     * 
     * @return A boolean value to indicate whether a row was deleted.
     * 
     * @throws SQLException
     *             database error
     */
    public boolean deleteAutoPrintRule(int autoPrintRuleID, Connection conn)
        throws SQLException
    {
        String sql = "DELETE FROM AutoPrintRule WHERE AutoPrintRuleID = ?";
        LOGGER.debug(SQL_PREIX + sql);
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, autoPrintRuleID);

            return stmt.executeUpdate() != 0;
        }
        finally
        {
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

    /**
     * get the exam's status and PreExamFrom from database.
     * 
     * @param examID
     *            int.
     * @param conn
     *            Database Connection.
     * 
     * @return the exam's status and PreExamFrom, or an empty array if the exam is not found.
     * 
     * @throws SQLException
     *             database error(access not allowed, etc).
     */
    public String[] getExamStatusAndPreExamFrom(int examID, Connection conn)
        throws SQLException
    {
        // The column name ExamSatus is written exactly as it stands here. examID is an int, so
        // concatenating it cannot change the shape of the query.
        String sql = "SELECT ExamSatus, PreExamFrom FROM ExamInfo WHERE ExamID=" + examID + " ";
        LOGGER.debug(SQL_PREIX + sql);
        ResultSet rs = null;
        Statement stmt = null;
        try
        {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            if (rs.next())
            {
                // The status is returned as its decimal string, for example 3 becomes "3". A null
                // PreExamFrom is filtered through NotNullFilter.
                return new String[] {rs.getInt(1) + "", NotNullFilter.assertNotNull(rs.getString(2))};
            }
            else
            {
                // An unknown exam gives a zero-length array, never null, so callers must check the
                // length before indexing.
                return new String[] {};
            }
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);

        }
    }

    /**
     * get the auto print rule id array with a specified printer id from auto print rule table .
     * 
     * @param printerID
     *            String.
     * @param conn
     *            Database Connection.
     * 
     * @return An Array of auto print rule ids.
     * 
     * @throws SQLException
     *             If connection or database execution is error.
     */
    public String[] getAutoPrintRuleIDbyPrintID(String printerID, Connection conn)
        throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT AutoPrintRule.AutoPrintRuleID FROM AutoPrintRule ").append(
                " WHERE  AutoPrintRule.PrinterID =?");

        List<String> idArr = new ArrayList<String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sql = sb.toString();
            LOGGER.debug(SQL_PREIX + sql);
            stmt = conn.prepareStatement(sql);
            // printerID is bound as a string even though the column is compared as a printer ID,
            // so the database does the conversion.
            stmt.setString(1, printerID);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                idArr.add(String.valueOf(rs.getInt(AUTO_PRINT_RULE_ID)));
            }
            return idArr.toArray(new String[idArr.size()]);
        }
        finally
        {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(stmt);
        }
    }

	/**
	 * get the active Auto Print Rules with valid printers whose PreExamFrom is empty.
	 */
	public AutoPrintRule[] getActiveEmptyPatientFromAutoPrintRules(
			Connection conn) throws SQLException {		
		// Reuses the active, valid-printer query, then filters in memory for rules whose
		// PreExamFrom is empty according to StringTools.isEmpty.
		AutoPrintRule[] result = getAutoPrintRules(conn, true, true, 0);
		List<AutoPrintRule> list=new ArrayList<AutoPrintRule>();		
		for(AutoPrintRule printRule:result){
			if(StringTools.isEmpty(printRule.preExamFrom)){
				list.add(printRule);
			}
		}
		return list.toArray(new AutoPrintRule[list.size()]);
	}
}
