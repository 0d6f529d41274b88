/*
 * Supplies application settings for login and stores or loads per-user, per-workstation express
 * search XML. getAppInfo starts from fixed defaults and overrides each one from global properties.
 * setExpressSearch writes XML and getExpressSearch reads it back, both keyed by userid and ws in
 * the expresssearch table. Each database method borrows its own pooled connection and releases it
 * in a finally block, so SQL errors reach the caller as SQLException.
 */
package com.ge.med.login;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.login.UserLogInPackage.AppInfo;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ApplicationInformationHandler {

    private static final Logger logger = Logger.getLogger(ApplicationInformationHandler.class);

    /**
     * Each property is looked up twice, once for the null check and once for the value, and the
     * method itself never throws.
     */
    public static AppInfo getAppInfo() {

        AppInfo appInfo = new AppInfo();

        appInfo.autoLogoff = "true";

        appInfo.autoLogoffTime = 120;

        appInfo.lockout = "true";

        appInfo.timesBeforeLockout = 5;

        appInfo.reportPrint = "printAfterAudit";

        // Overrides run in a fixed order, and one failure stops the rest. For example, if
        // autoLogoffTime is "abc", the lockout override is already applied, but autoLogoff,
        // lockoutTimes and reportPrint keep their defaults.
        try {

            // Each property read here replaces its default only when the lookup returns a value.
            if (ConfigUtil.getGlobalPropertyValue("lockout") != null) {
                appInfo.lockout = ConfigUtil.getGlobalPropertyValue("lockout");
            }
            
            if (ConfigUtil.getGlobalPropertyValue("autoLogoffTime") != null) {
                // The cast to short wraps values beyond its range. For example, 70000 becomes
                // 70000 - 65536 = 4464.
                appInfo.autoLogoffTime = (short) Integer.parseInt(ConfigUtil.getGlobalPropertyValue("autoLogoffTime"));
            }
            
            if (ConfigUtil.getGlobalPropertyValue("autoLogoff") != null) {
                appInfo.autoLogoff = ConfigUtil.getGlobalPropertyValue("autoLogoff");
            }
            
            if (ConfigUtil.getGlobalPropertyValue("lockoutTimes") != null) {
                // The property key is lockoutTimes, while the field it fills is
                // timesBeforeLockout.
                appInfo.timesBeforeLockout = (short) Integer.parseInt(ConfigUtil.getGlobalPropertyValue("lockoutTimes"));
            }
            
            if (ConfigUtil.getGlobalPropertyValue("reportPrint") != null) {
                appInfo.reportPrint = ConfigUtil.getGlobalPropertyValue("reportPrint");
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return appInfo;
    }

    //จัดเก็บ xml ของ expresssearch ใน database
    public static void setExpressSearch(final String userID,
                                        final String workstation,
                                        final String expressXml)

        throws SQLException {
        // Upserts the XML: a select on userid and ws decides between update and insert, and any
        // SQLException propagates after the resources are closed.
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement updateStmt = null;
        ResultSet rs = null;

        try {
            con = ConnectionPool.getConnection();

            String sql2 = "select userid from expresssearch where userid=? and ws=?";

            logger.debug(sql2);

            stmt = con.prepareStatement(sql2);
            stmt.setString(1, userID);
            stmt.setString(2, workstation);
            rs = stmt.executeQuery();

            // An existing row means update; the update rewrites t_xml on every row matching the
            // pair.
            if (rs.next()) {
                sql2 = "update expresssearch set t_xml=? where userid=? and ws=?";
                logger.debug(sql2);
                updateStmt = con.prepareStatement(sql2);
                updateStmt.setString(1, expressXml);
                updateStmt.setString(2, userID);
                updateStmt.setString(3, workstation);
                updateStmt.executeUpdate();
            } else {
                String sql1 =
                    "insert into expresssearch(userid,ws,t_xml) values(?,?,?)";
                logger.debug(sql1);
                updateStmt = con.prepareStatement(sql1);
                updateStmt.setString(1, userID);
                updateStmt.setString(2, workstation);
                updateStmt.setString(3, expressXml);
                updateStmt.executeUpdate();
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(updateStmt);
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(con);
        }
    }

    /**
     * Returns t_xml from the first row matching userid and ws.
     */
    public static String getExpressSearch(final String userID,
                                          final String workstation)

        throws SQLException {
        String sql =
            "select t_xml from expresssearch where userid=? and ws=?";
        ResultSet rs = null;
        Connection connection = null; 
        PreparedStatement statement = null;        

        // Stays empty when no row matches. If the row exists but t_xml is SQL NULL, getString
        // returns null instead.
        String xml = "";

        try {
            connection = ConnectionPool.getConnection();
            statement = connection.prepareStatement(sql);
            statement.setString(1, userID);
            statement.setString(2, workstation);
            rs = statement.executeQuery();
            if (rs.next()) {
                xml = rs.getString(1);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(statement);
            DatabaseUtil.safeCloseConnection(connection);
        }

        return xml;
    }
}
