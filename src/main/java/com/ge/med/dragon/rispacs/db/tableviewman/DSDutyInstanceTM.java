/*
 * Stores and reads duty instances, each a time slot of a duty category, in the DSDutyInstance
 * table through a lazily created shared instance. The caller passes the JDBC connection on every
 * call; each method closes its own statements and result sets but never the connection. The three
 * query methods select DSDutyInstance rows filtered by StartDatetime and turn each row into a
 * DutyInstance. They then fill its users with a further DSUserOfDITM lookup on the same
 * connection. After addDutyInstance, getLastDiid on that connection reads the key the insert
 * generated.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.deptschedule.DutyInstance;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class DSDutyInstanceTM extends TVMbase {
	
	private static final String CANNOT_GET_DUTY_INSTANCE = Messages.getString("DSDutyInstanceTM.CannotGetDutyInstance");
	
	private static final String CANNOT_GET_ALL_DUTY_INSTANCES = Messages.getString("DSDutyInstanceTM.CannotGetAllDutyInstances");
	
	private static final String CANNOT_QUERY_THE_NEWLY_ADDED_DUTY_INSTANCE_ID = Messages.getString("DSDutyInstanceTM.CannotQueryTheNewlyAddedDutyInstanceID");
	
	private static final String SQL_EXP_WHEN_ADDING_DUTY_INSTANCE = Messages.getString("DSDutyInstanceTM.SQLEXPWhenAddingDutyInstance");
	
	private static final Logger LOGGER = Logger.getLogger(DSDutyInstanceTM.class);
	
	private static DSDutyInstanceTM inst = null;

	private DSDutyInstanceTM() {
	}

	/**
	 * The instance is created on the first call and its table name is set once; the method lock
	 * keeps concurrent first callers to a single instance.
	 */
	public static synchronized DSDutyInstanceTM instance() {
		if (inst == null) {
			inst = new DSDutyInstanceTM();
			inst.setTableName("DSDutyInstance");
		}
		return inst;
	}

	/**
	 * Adds a duty instance to the DB
	 */
	public void addDutyInstance(DutyInstance di, Connection conn) throws CEException {
		PreparedStatement pst = null;
		try {
			// DIID is left out of the column list; getLastDiid reads the generated value
			// afterwards.
			String sql = " insert into DSDutyInstance (DCID, StartDatetime, EndDatetime) "
					+ " values (?,?,?)";
			
			LOGGER.debug(sql);
			pst = conn.prepareStatement(sql);
			pst.setInt(1, di.dcID);
			pst.setString(2, di.startDateTime); 
			pst.setString(3, di.endDateTime); 
			pst.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new CEException(SQL_EXP_WHEN_ADDING_DUTY_INSTANCE);
		} finally {
			DatabaseUtil.safeCloseStatement(pst);
		}
	}
	
	public int getLastDiid(Connection con) throws ServException {
		ResultSet rs = null;
		Statement st = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery("select Last_insert_ID()");
			if(rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(CANNOT_QUERY_THE_NEWLY_ADDED_DUTY_INSTANCE_ID);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(st);
		}
		// Reached when the query yields no row; 0 is returned instead of an exception, so callers
		// must read 0 as no id.
		LOGGER.warn("Returns [ZERO] as the newly added DC ID.");
		return 0;
	}
	
	/**
	 * Unlike the other methods, a SQLException reaches the caller unwrapped; an id with no row
	 * simply deletes nothing.
	 */
	public void removeDutyInstance(int diId, Connection conn) throws SQLException {
		Statement st = null;
        String sql = "delete from DSDutyInstance where DIID=" + diId;
        LOGGER.debug("removeDutyInstance sql=" + sql);

        try {
            st = conn.createStatement();
            st.executeUpdate(sql);
        } finally {
            DatabaseUtil.safeCloseStatement(st);
        }
	}

	/**
	 * Query duty instances(with their users) by  resource
	 */
	public DutyInstance[] getDutyInstancesByResource(short resourceType, int resourceId, 
			String startDateTime, String endDateTime, Connection conn) throws CEException {
		
		// Only StartDatetime is tested, inclusively against both bounds, so an instance that
		// starts inside the range is returned even if it ends after endDateTime.
		String sql = "SELECT DISTINCT di.DIID,di.DCID,di.StartDatetime,di.EndDatetime " +
					 "FROM DSDutyInstance AS di INNER JOIN DSDutyCategory dc ON di.DCID = dc.DCID " +
					 "WHERE dc.ResourceType=? AND di.StartDatetime>=? AND di.StartDatetime<=?";
		// resource type 0 is not bound to a specific resource id
		if(resourceType != 0) {
			sql += " AND dc.ResourceID=?";
		}
		
		LOGGER.debug("getDutyInstancesByResource sql="+sql);
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<DutyInstance> ret = new ArrayList<DutyInstance>();
		
		try {
			ps = conn.prepareStatement(sql);
			ps.setShort(1, resourceType);
			ps.setString(2, startDateTime);
			ps.setString(3, endDateTime);
			// Parameter 4 is bound under the same test that appended its placeholder; both checks
			// must stay matched. For example, resourceType 0 leaves three placeholders and binds
			// three values.
			if(resourceType != 0) {
				ps.setInt(4, resourceId);
			}
			rs = ps.executeQuery();
			while(rs.next()) {
				DutyInstance di = new DutyInstance();
				di.dcID = rs.getInt("DCID");
				di.diID = rs.getInt("DIID");
				// Concatenating "" turns a NULL column into the text "null" rather than a null
				// reference.
				di.endDateTime = rs.getString("EndDatetime") + "";
				di.startDateTime = rs.getString("StartDatetime") + "";
				// One extra user query runs per returned row, on the same connection while this
				// result set is still open; null is passed as the role argument.
				di.diUsers = DSUserOfDITM.instance().getUsersByDIIDAndRoleID(di.diID, null, conn);
				ret.add(di);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new CEException(CANNOT_GET_DUTY_INSTANCE);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		
		return ret.toArray(new DutyInstance[ret.size()]);
	}

	/**
	 * Query all duty instances the specific roles are involved in between specified time
	 */
	public DutyInstance[] queryAllDutyInstances(int[] roleID, String startDateTime, String endDateTime, Connection conn) throws CEException {
		StringBuilder sql = new StringBuilder();
		sql.append("select distinct i.DIID,i.DCID,i.StartDatetime,i.EndDatetime ");
		sql.append(" from DSDutyInstance as i ");
		// The inner join keeps only instances with at least one DSUserOfDI row; DISTINCT collapses
		// the repeated rows an instance gets from several users.
		sql.append(" inner join DSUserOfDI as u on i.DIID = u.DIID");
		sql.append(" where StartDatetime >=?");
		sql.append("   and StartDatetime <=?");
		// With roleID {3,5} this appends " and (u.roleID = 3 or u.roleID = 5)"; an empty array
		// adds no role filter, so every instance in range with a user row is returned.
		if(roleID.length > 0) {
			sql.append(" and (u.roleID = ").append(roleID[0]);
			for(int i=1; i<roleID.length; i++) {
				sql.append(" or u.roleID = ").append(roleID[i]);
			}
			sql.append(")");
		}
		
		LOGGER.debug("queryAllDutyInstances sql="+sql);

		PreparedStatement st = null;
    	ResultSet rs = null;
        List<DutyInstance> ret = new ArrayList<DutyInstance>();
        
        try {
        	st = conn.prepareStatement(sql.toString());
        	st.setString(1, startDateTime);
        	st.setString(2, endDateTime);
			rs = st.executeQuery();
			while(rs.next()) {
				DutyInstance di = new DutyInstance();
				di.dcID = rs.getInt("DCID");
				di.diID = rs.getInt("DIID");
				di.endDateTime = rs.getString("EndDatetime") + "";
				di.startDateTime = rs.getString("StartDatetime") + "";
				// Passes null rather than roleID as the role argument, unlike
				// queryDutyInstanceByCategoryIDAndRoleID.
				di.diUsers = DSUserOfDITM.instance().getUsersByDIIDAndRoleID(di.diID, null, conn);
				ret.add(di);
			}
		} catch (SQLException sqle) {
			LOGGER.error(sqle.getMessage(), sqle);
        	throw new CEException(CANNOT_GET_ALL_DUTY_INSTANCES);
        } finally {
        	DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(st);
        }
        return ret.toArray(new DutyInstance[ret.size()]);
	}

	/**
	 * Query duty instances by DC & roleID 
	 */
	public DutyInstance[] queryDutyInstanceByCategoryIDAndRoleID(int[] categoryID, int[] roleID, 
			String startDateTime, String endDateTime, Connection conn) throws CEException {
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT DISTINCT di.DIID,di.DCID,di.StartDatetime,di.EndDatetime ");
		sql.append("FROM DSDutyInstance AS di LEFT JOIN DSDutyCategory dc ON di.DCID = dc.DCID ");
		// categoryID must hold at least one id, because index 0 is read unconditionally; {4,7}
		// yields "WHERE (dc.DCID=4 OR dc.DCID=7) AND ...".
		sql.append("WHERE (dc.DCID=").append(categoryID[0]);
		for(int i=1; i<categoryID.length; i++) {
			sql.append(" OR dc.DCID=").append(categoryID[i]);
		}
		sql.append(") AND " +
				 "di.StartDatetime>=? AND " +
				 "di.StartDatetime<=?");
		
		LOGGER.debug("sql=" + sql);
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<DutyInstance> ret = new ArrayList<DutyInstance>();
		
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, startDateTime);
			ps.setString(2, endDateTime);
			rs = ps.executeQuery();
			while(rs.next()) {
				DutyInstance di = new DutyInstance();
				di.dcID = rs.getInt("DCID");
				di.diID = rs.getInt("DIID");
				di.endDateTime = rs.getString("EndDatetime") + "";
				di.startDateTime = rs.getString("StartDatetime") + "";
				// Here roleID is passed to the user lookup. The next check drops instances for
				// which it returns no users, so role filtering happens in Java after the SQL
				// select.
				di.diUsers = DSUserOfDITM.instance().getUsersByDIIDAndRoleID(di.diID, roleID, conn);
				if(di.diUsers.length != 0) {
					ret.add(di);
				}
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new CEException(CANNOT_GET_DUTY_INSTANCE);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		
		return ret.toArray(new DutyInstance[ret.size()]);
	}
}
