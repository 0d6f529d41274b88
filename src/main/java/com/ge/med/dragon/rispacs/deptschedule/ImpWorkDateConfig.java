/*
 * Stores and reads sets of date strings kept per month and per integer flag in the workdateconfig
 * table, exposed as a web service. Saving replaces the whole set for one month and flag inside a
 * single transaction. The two lookups either fetch the set for one month or collect dates of one
 * flag between two bounds. Month arguments are normalised to the yyyy-MM pattern before they are
 * used, so saves and month lookups agree on the key.
 */
package com.ge.med.dragon.rispacs.deptschedule;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(endpointInterface = "com.ge.med.dragon.rispacs.deptschedule.IWorkDateConfigOperations",
        targetNamespace ="http://rispacs.example/",
        name = "WorkDateConfigService")
public class ImpWorkDateConfig implements IWorkDateConfigOperations {
    private static final Logger LOGGER = Logger.getLogger(ImpWorkDateConfig.class);
    private static final String DATE_FORMAT = "yyyy-MM";

    /**
     * A parse failure, database error or insert failure rolls back the transaction, is logged and
     * is rethrown unchecked, so the caller sees every failure.
     */
    public void saveWorkDateConfig(String month, String[] dateAry, int flag) {
        Connection conn = null;
        try {
            SimpleDateFormat dformat = new SimpleDateFormat(DATE_FORMAT);
            // Parsing then formatting again pads the month number to two digits. DateFormat.parse
            // reads only a leading match, so a day-level string is cut down to its month. The
            // default lenient parser rolls a month above 12 into the next year.
            month = dformat.format(dformat.parse(month));
            conn = ConnectionPool.getConnection();
            conn.setAutoCommit(false);
            // The month and flag pair is wiped first so the call replaces that month's set instead
            // of adding to it; this runs in one transaction with the inserts below, so a failed
            // insert leaves the month as it was.
            final String clearSql = "delete from  workdateconfig where month = ?  and flag = ? ";
            PreparedStatement psmt = conn.prepareStatement(clearSql);
            try{
                psmt.setString(1, month);
                psmt.setInt(2, flag);
                psmt.execute();
            } finally {
                DatabaseUtil.safeCloseStatement(psmt);
            }

            // A null or empty array still commits the delete, so the month and flag end up with no
            // dates.
            if (dateAry == null || dateAry.length == 0) {
                conn.commit();
                return;
            }

            final String sql = "insert into workdateconfig (wdate,flag,month) values ( ? , ? , ?)";
            psmt = conn.prepareStatement(sql);

            try {
                // Each string is inserted as given, without checking its form or that it falls in
                // the month. Repeated entries are not removed here.
                for(String aDateAry : dateAry) {
                    psmt.setString(1, aDateAry);
                    psmt.setInt(2,flag);
                    psmt.setString(3,month);
                    psmt.execute();
                }
            } finally {
                DatabaseUtil.safeCloseStatement(psmt);
            }
            conn.commit();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            DatabaseUtil.safeRollback(conn);
            throw new RuntimeException(e);
        } finally {
            // Auto-commit is turned back on before the connection is closed, so the next user of
            // the connection does not inherit manual commits.
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Any failure, including an unparseable month, is only logged. The method then returns an
     * empty array, the same as a month with no rows. The query has no ORDER BY, so row order is
     * not fixed.
     */
    public String[] findDateByMonth(String month, int flag){
        Connection conn = null;
        PreparedStatement psmt = null;
        ResultSet rs = null;
        try {
            SimpleDateFormat dformat = new SimpleDateFormat(DATE_FORMAT);

            month = dformat.format(dformat.parse(month));
            conn = ConnectionPool.getConnection();
            final String sql = "select wdate from  workdateconfig where month = ? and flag = ?";
            psmt = conn.prepareStatement(sql);
            psmt.setString(1,month);
            psmt.setInt(2,flag);
            rs = psmt.executeQuery();
            List<String> list = new ArrayList<String>();
            while(rs.next()){
                list.add(rs.getString("wdate"));
            }
            return list.toArray(new String[list.size()]);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(psmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
        // Reached only after an exception was caught above.
        return new String[0];
    }

    @Override
    public String[] findWorkDate(int type, String startDate, String endDate){
        Connection conn = null;
        PreparedStatement psmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool.getConnection();
            final String sql = "select wdate from  workdateconfig where flag = ? and wdate >=? and wdate <= ? ";
            psmt = conn.prepareStatement(sql);
            psmt.setInt(1,type);
            psmt.setString(2,startDate);
            psmt.setString(3,endDate);
            rs = psmt.executeQuery();
            List<String> list = new ArrayList<String>();
            while(rs.next()){
                list.add(rs.getString("wdate"));
            }
            return list.toArray(new String[list.size()]);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(psmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
        return new String[0];
    }

}
