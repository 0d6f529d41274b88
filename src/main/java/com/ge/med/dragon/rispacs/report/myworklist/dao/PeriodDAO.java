/*
 * Stores and reads mywk_period rows as MyWorklistPeriod objects, shared through a lazily created
 * instance. Each public method takes its own pooled connection and releases it in finally.
 * Deletion first checks mywk_report_set_period and throws when the period is still referenced. The
 * workday flag is written as the text of a boolean and read back with getBoolean.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dao;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.report.myworklist.MyWorklistPeriod;
import com.ge.med.dragon.rispacs.report.myworklist.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The DAO implement for {@link MyWorklistPeriod}.
 */
public class PeriodDAO {
	
	private static final Logger LOGGER = Logger.getLogger(PeriodDAO.class);
	/**
	 * Parameters are name, workday, formatter, then the id in the WHERE clause, matching the set
	 * order in updatePeriodSetting.
	 */
	private static final String UPDATE = "update mywk_period set period_name = ?, workday = ?, period_formatter =? where period_id =?";
	private static final String INSERT = "insert into mywk_period(period_name, workday, period_formatter)values(?,?,?)";
	private static final String DELETE = "delete from mywk_period where period_id = ?";
	private static final String GET ="select * from mywk_period order by period_id";
	/**
	 * Any row here means a report set still uses the period; deletePeriodSetting relies on this
	 * check.
	 */
	private static final String QUERY = "select * from mywk_report_set_period where period_id = ?";
	private static PeriodDAO instance;
		
	
	/**
     * Constructor. Protected, use {@link #getInstance()}.
     */
    protected PeriodDAO()
    {

    }

    /**
     * Gets the shared instance.
     */
    public static PeriodDAO getInstance()
    {
        // Created on the first call; later calls return the same object.
        if (instance == null)
        {
            instance = new PeriodDAO();
        }

        return instance;
    }
    
    
    /**
     * Get period info by period id.
     * @param periodId The period id of period info.
     * @return period info
     * @throws SQLException
     */
    public MyWorklistPeriod get(int periodId) throws SQLException {
    	// Stays null when no row has that id, so callers must handle a null result.
    	MyWorklistPeriod period = null;
    	PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = ConnectionPool.getConnection();
		String sql = "SELECT * FROM mywk_period where period_id=" + periodId;
		

		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.next()){
				period = new MyWorklistPeriod();
				period.periodId = rs.getInt("period_id");
				period.periodName = rs.getString("period_name");
				period.isWorkDay = rs.getBoolean("workday");
				period.periodFormatter = rs.getString("period_formatter");
			}
		}catch(SQLException e) {
			// The failing SQL is logged at debug level and the SQLException is rethrown unchanged.
			LOGGER.debug("get():" + sql);
			throw e;
		}finally {
			DatabaseUtil.safeCloseAll(conn,ps,rs);
		}
		
		return period;
    }
    
    /**
     * "Active" here means referenced by at least one mywk_report_set_period row. The result is
     * empty, not null, when none is.
     */
    public List<MyWorklistPeriod> getAcitvePeriods() throws Exception{
    	String sql = " SELECT period_id ,period_name ,workday ,period_formatter "
    			+"  FROM mywk_period "
    			+"  WHERE period_id IN (SELECT DISTINCT period_id FROM mywk_report_set_period)";
    	Connection conn = null;
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    	
    	List<MyWorklistPeriod> periods = new ArrayList<MyWorklistPeriod>(); 
    	try{
    		conn = ConnectionPool.getConnection(); 
    		ps = conn.prepareStatement(sql);
    		rs = ps.executeQuery();
    		while(rs.next()){
    			MyWorklistPeriod period = new MyWorklistPeriod();
    			period.periodId = rs.getInt("period_id");
    			period.periodName = rs.getString("period_name");
    			period.isWorkDay = rs.getBoolean("workday");
    			period.periodFormatter = rs.getString("period_formatter");
    			periods.add(period);
    		}
    	} catch (Exception ex) {
    		LOGGER.error(ex.getMessage(), ex);
    		throw ex;
    	} finally {
    		DatabaseUtil.safeCloseAll(conn, ps, rs);
    	}
    	return periods;
    	
    }
    
    /**
     * Update the period info.
     * @param myWorklistPeriod The period info.
     * @throws SQLException
     */
    public void updatePeriodSetting(MyWorklistPeriod myWorklistPeriod) throws SQLException {
        PreparedStatement ps = null;
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            ps = conn.prepareStatement(UPDATE);
            ps.setString(1, myWorklistPeriod.periodName);
            // String.valueOf gives "true" or "false", which get and the list methods read back
            // through getBoolean.
            ps.setString(2, String.valueOf(myWorklistPeriod.isWorkDay));
            ps.setString(3, myWorklistPeriod.periodFormatter);
            ps.setInt(4, myWorklistPeriod.periodId);
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }
    
    /**
     * Delete period info by period id.
     * @param id The id of period info to delete.
     * @throws SQLException
     */
    public void deletePeriodSetting(int id) throws SQLException {
        PreparedStatement ps = null;
        Connection conn = null;
        try{
            conn = ConnectionPool.getConnection();
            // The check opens a second pooled connection while conn is already held. If the period
            // is referenced, a SQLException with a localized message stops the delete before it
            // runs.
            if(queryPeriodSetting(id)){
                throw new SQLException(Messages.getString("PeriodSettingDao.periodIsUsed"));
            }
            ps = conn.prepareStatement(DELETE);
            ps.setInt(1, id);
            ps.executeUpdate();
        }finally{
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Any failure while checking is thrown, so deletion does not go ahead.
     */
    private boolean queryPeriodSetting(int periodSettingInfoID) throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            LOGGER.debug("SQL:" + QUERY);
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(QUERY);
            ps.setInt(1, periodSettingInfoID);
            rs = ps.executeQuery();
            // True as soon as one referencing row exists.
            return rs.next();
        }finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }
    
    /**
     * Add period info to DB.
     * @param myWorklistPeriod The period info to add.
     * @throws SQLException
     */
    public void addPeriodSetting(MyWorklistPeriod myWorklistPeriod) throws SQLException {
        PreparedStatement ps = null;
        Connection conn = null;
        try{
            conn = ConnectionPool.getConnection();
            // period_id is not supplied, so the insert depends on the table providing it.
            ps = conn.prepareStatement(INSERT);
            ps.setString(1, myWorklistPeriod.periodName);
            ps.setString(2, String.valueOf(myWorklistPeriod.isWorkDay));
            ps.setString(3, myWorklistPeriod.periodFormatter);
            ps.executeUpdate();
        }finally{
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Get all period info in DB.
     * @return List of period info.
     * @throws SQLException
     */
    public List<MyWorklistPeriod> getAllMyWorklistPeriods() throws SQLException {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            LOGGER.debug("SQL:" + GET);
            List<MyWorklistPeriod> list = new ArrayList<MyWorklistPeriod>();
            connection = ConnectionPool.getConnection();
            ps = connection.prepareStatement(GET);
            rs = ps.executeQuery();
            while(rs.next()){
                MyWorklistPeriod info = new MyWorklistPeriod();
                info.periodId = rs.getInt("period_id");
                // defaultString turns a NULL name or formatter into "", whereas get and
                // getAcitvePeriods keep null.
                info.periodName = StringUtils.defaultString(rs.getString("period_name"));
                info.isWorkDay = rs.getBoolean("workday");
                info.periodFormatter = StringUtils.defaultString(rs.getString("period_formatter"));
                list.add(info);
            }
            return list;
        }finally{
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseConnection(connection);
        }
    }
}
