/*
 * Reads the series numbers submitted to CPACS for an exam, in two database steps. getMppsAccNumber
 * first looks up the exam's accession number in the MPPS table through the main connection pool.
 * If that number is empty, the work stops and an empty list is returned. Otherwise getPacsSql
 * assembles the CPACS query from a properties file that is read from the working directory on
 * every call, appending one LIKE condition per comma-separated ITEM entry. The accession number is
 * then bound as the query's first parameter. SQL errors on the CPACS side become PacsException,
 * while configuration and MPPS lookup errors are only logged.
 */
package com.ge.med.dragon.rispacs.ppm;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.util.DatabaseUtil;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CpacsDao {
    /**
     * Resolved against the JVM's user.dir, so the file's location depends on the directory the
     * process was started from.
     */
    private static final String CONFIG_PATH = "/config/PPMCpacsCheckConfig.properties";
    private static final Logger LOGGER = Logger.getLogger(CpacsDao.class);
    /**
     * These static fields are shared by all instances; getPacsSql builds its query from local
     * copies read on each call and does not write them.
     */
    private static String SELECT = "";
    private static String FROM = "";
    private static String WHERE = "";
    private static String ORDER = "";
    private static String ITEM = "";
    private static final String GET_MPPS_ACCNUMBER_SQL = "select AccNum from MPPS WHERE ExamID=?";

    /**
     * Builds the query as SELECT FROM WHERE ORDER. Each ITEM entry is OR-ed into the WHERE clause
     * as a series description pattern. Example: ITEM "A%,B%" gives WHERE + " and (
     * series.series_description LIKE 'A%' or  series.series_description LIKE 'B%')". Any
     * exception, such as a missing ITEM key, is logged and "" is returned.
     */
    private String getPacsSql() {
        String sql = "";
        try {
            Properties pro = getConfigProperties();
            String SELECT = pro.getProperty("SELECT");
            String FROM = pro.getProperty("FROM");
            String WHERE = pro.getProperty("WHERE");
            String ORDER = pro.getProperty("ORDER");
            String ITEM = pro.getProperty("ITEM");
            String[] arr = ITEM.split(",");

            String descriptionCondition = "";
            for (int i = 0; i < arr.length; i++) {
                String item = arr[i];
                if (0 != i) {
                    descriptionCondition += " or ";
                }
                descriptionCondition += " series.series_description LIKE '" + item +"'";
            }
            if (!StringUtils.isEmpty(descriptionCondition)) {
                WHERE = WHERE + " and (" + descriptionCondition + ")";
            }

            sql = SELECT + " " + FROM + " " + WHERE + " " + ORDER;
            LOGGER.debug(sql);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return sql;
    }

    /**
     * Errors while opening, loading or closing the file are logged, not thrown, so callers may
     * receive an empty Properties.
     */
    private Properties getConfigProperties() {
        FileInputStream fis = null;
        Properties prop = new Properties();
        try {
            String dirPath = System.getProperty("user.dir");
            fis = new FileInputStream(dirPath + CONFIG_PATH);
            prop.load(fis);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return prop;
    }

    /**
     * 根据examID查询当前所有提交影像的序列号
     * 
     * @param examId 检查ID
     */
    public List<String> getSubmitSeriesNumbers(String examId) throws PacsException {
        List<String> numbers = new ArrayList<String>();
        String accNumber = getMppsAccNumber(examId);
        // A null or empty accession number skips the CPACS query entirely.
        if (StringUtils.isEmpty(accNumber)) {
            LOGGER.debug("getMppsAccNumber is emputy , examId = " + examId);
            return numbers;
        }
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Uses the CPACS connection, not the main pool used for the MPPS lookup.
            connection = ConnectionPool.getCPacsConnection();
            ps = connection.prepareStatement(getPacsSql());
            // Only parameter 1 is bound, so the configured query text must expect the accession
            // number there.
            ps.setString(1, accNumber);
            rs = ps.executeQuery();
            while (rs.next()) {
                // A null series_number is stored as "" so the list holds no nulls.
                numbers.add(StringUtils.defaultString(rs.getString(("series_number"))));
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new PacsException(e.getMessage());
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return numbers;
    }

    /**
     * Reads only the first matching MPPS row. It returns "" when there is no row or when any
     * exception occurs, since errors are logged and not rethrown.
     */
    public String getMppsAccNumber(String examId) {
        String mppsAccNumber = "";
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            LOGGER.debug("SQL:" + GET_MPPS_ACCNUMBER_SQL);
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET_MPPS_ACCNUMBER_SQL);
            ps.setString(1, examId);
            rs = ps.executeQuery();
            if (rs.next()) {
                mppsAccNumber = rs.getString("AccNum");
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
        return mppsAccNumber;
    }
}
