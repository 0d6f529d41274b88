/*
 * Reads and writes duty periods, named start and end time spans with a validity flag, in the
 * DSDutyPeriod table through a lazily created shared instance. Each method takes the caller's
 * connection and closes only its own statement and result set. The flag is stored as 1 or 0 and
 * read back as a boolean by comparing with 1. getAllDutyPeriods returns only rows with the flag
 * set, while getDutyPeriodById returns a row whatever its flag. isRelatedDcExist tells whether any
 * duty category still references a given period.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.deptschedule.DutyPeriod;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class DSDutyPeriodTM extends TVMbase {

	private static final String CANNOT_ADD_DUTY_PERIOD = Messages.getString("DSDutyPeriodTM.CannotAddDutyPeriod");
	
	private static final String CANNOT_QUERY_QTY_DUTY_PERIOD_RELATED = Messages.getString("DSDutyPeriodTM.CannotQueryQtyDutyPeriodRelated");
	
	private static final String CANNOT_GET_DUTY_PERIOD_ID = Messages.getString("DSDutyPeriodTM.CannotGetDutyPeriod");

	private static final String CANNOT_GET_ALL_DUTY_PERIODS = Messages.getString("DSDutyPeriodTM.CannotGetAllDutyPeriods");
	
	private static final String CANNOT_UPDATE_DUTY_PERIOD = Messages.getString("DSDutyPeriodTM.CannotUpdateDutyPeriod");
	
	private static final Logger LOGGER = Logger.getLogger(DSDutyPeriodTM.class);
	
	private static DSDutyPeriodTM inst = null;

	private DSDutyPeriodTM() {
	}

	/**
	 * The instance is created on the first call with its table name set once; the method lock
	 * keeps concurrent callers to one instance.
	 */
	public static synchronized DSDutyPeriodTM instance() {
		if (inst == null) {
			inst = new DSDutyPeriodTM();
			inst.setTableName("DSDutyPeriod");
		}
		return inst;
	}
	
    public void addDutyPeriod(final DutyPeriod dp, final Connection conn)
            throws ServException {
    	// A null period or connection is only logged; no row is written and no exception reaches
    	// the caller.
    	if(dp != null && conn != null) {
    		// DPID is not in the column list and is not read back here.
    		String sql = "insert into DSDutyPeriod (StartTime,EndTime,DPName,IsValid) values (?,?,?,?)";
            PreparedStatement pst = null;

            LOGGER.debug(sql);
            try {
                pst = conn.prepareStatement(sql);
                pst.setString(1, dp.startTime);
                pst.setString(2, dp.endTime);
                pst.setString(3, dp.name);
                // true is stored as 1 and false as 0, matching the IsValid=1 test in
                // getAllDutyPeriods.
                pst.setInt(4, dp.isValid ? 1: 0);
                pst.executeUpdate();
            } catch (SQLException e) {
            	LOGGER.error(e.getMessage(), e);
            	throw new ServException(CANNOT_ADD_DUTY_PERIOD);
            } finally {
                DatabaseUtil.safeCloseStatement(pst);
            }
    	} else {
    		LOGGER.error("Invalid param when adding duty period!");
    	}
    }

	/**
	 * Every column is overwritten from dp, keyed on dp.dpID; an id with no row updates nothing and
	 * raises no error.
	 */
	public void updateDutyPeriod(final DutyPeriod dp, final Connection conn)
			throws ServException {
		if(dp != null && conn != null) {
			String sql = "update DSDutyPeriod set StartTime=?,EndTime=?,DPName=?,IsValid=? where DPID=?";
			LOGGER.debug(sql);
			
			PreparedStatement pst = null;

			try {
				pst = conn.prepareStatement(sql);
				pst.setString(1, dp.startTime);
				pst.setString(2, dp.endTime);
				pst.setString(3, dp.name);
				pst.setInt(4, dp.isValid ? 1 : 0);
				pst.setInt(5, dp.dpID);
				pst.executeUpdate();
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				// The localized message is formatted with toString(dp) as argument 0 so the
				// failing period can be identified.
				throw new ServException(
						MessageFormat.format(CANNOT_UPDATE_DUTY_PERIOD, toString(dp)));
			} finally {
				DatabaseUtil.safeCloseStatement(pst);
			}
		} else {
			// dp is tested first, so when dp is non-null the null must be the connection.
			LOGGER.error("Cannot update duty period due to null " 
					+ (dp == null ? "DP object" : "DB object!"));
		}
	}

	public DutyPeriod[] getAllDutyPeriods(final Connection conn) throws ServException {
		String sql = "select * from DSDutyPeriod where IsValid=1";
        LOGGER.debug(sql);

        Statement st = null;
        ResultSet rs = null;
        List<DutyPeriod> ret = new ArrayList<DutyPeriod>();
        try {
            st = conn.createStatement();
            // The query runs in the loop's initializer, so rs is assigned before the finally block
            // closes it.
            for (rs = st.executeQuery(sql); rs.next(); ) {
            	// Only IsValid=1 rows are selected, so every period built here has isValid true;
            	// each one is logged at info level.
            	DutyPeriod dp = new DutyPeriod(rs.getInt("DPID"), rs.getString("DPName") + "",
            			rs.getString("StartTime") + "", rs.getString("EndTime") + "",
            			rs.getInt("IsValid") == 1);
            	LOGGER.info("Get Duty Period: " + toString(dp));
            	
                ret.add(dp);
            }
        } catch (SQLException sqle) {
            LOGGER.error(sqle.getMessage(), sqle);
        	throw new ServException(CANNOT_GET_ALL_DUTY_PERIODS);
        } finally {
        	DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(st);
        }
        return ret.toArray(new DutyPeriod[ret.size()]);
	}

	/**
	 * Joins the fields with commas. For example, id 3, name Night, 20:00, 08:00 and a set flag
	 * give "3,Night,20:00,08:00,valid". It is used in logging and in the update error message.
	 */
	public String toString(DutyPeriod dp) {
		StringBuilder sbuff = new StringBuilder();
		
		sbuff.append(dp.dpID);
		sbuff.append(",");
		sbuff.append(dp.name);
		sbuff.append(",");
		sbuff.append(dp.startTime);
		sbuff.append(",");
		sbuff.append(dp.endTime);
		sbuff.append(",");
		sbuff.append(dp.isValid ? "valid" : "invalid");
		
		return sbuff.toString();
	}

	public DutyPeriod getDutyPeriodById(int dpId, Connection conn) throws ServException {
		String sql = "select * from DSDutyPeriod where DPID=?";
		LOGGER.debug(sql);

		PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = conn.prepareStatement(sql);
            pst.setInt(1, dpId);
            rs = pst.executeQuery();
            if(rs.next()) {
            	return new DutyPeriod(rs.getInt("DPID"), rs.getString("DPName") + "",
            			rs.getString("StartTime") + "", rs.getString("EndTime") + "",
            			rs.getInt("IsValid") == 1);
            } else {
            	// null, not an exception, signals that no period has that id.
            	return null;
            }
        } catch (SQLException sqle) {
            LOGGER.error(sqle.getMessage(), sqle);
        	throw new ServException(MessageFormat.format(CANNOT_GET_DUTY_PERIOD_ID, dpId));
        } finally {
        	DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pst);
        }
	}
	
    public boolean isRelatedDcExist(final Connection conn, int dpId) throws ServException {
        // COUNT without GROUP BY returns exactly one row, so qty is 0 only when no category
        // references dpId; one or more references give true.
        String sql = "select COUNT(1) qty from DSDutyCategory where DPID=?";

        LOGGER.debug(sql + "; dpId = " + dpId);

        int qty = 0;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = conn.prepareStatement(sql);
            st.setInt(1, dpId);
            rs = st.executeQuery();
            if (rs.next()) {
                qty = rs.getInt(1);
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(
                    MessageFormat.format(CANNOT_QUERY_QTY_DUTY_PERIOD_RELATED, dpId));
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(st);
        }

        return qty != 0;
    }
}
