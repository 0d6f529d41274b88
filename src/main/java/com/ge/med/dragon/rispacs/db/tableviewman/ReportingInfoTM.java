/*
 * Reads and maintains report entries in the ReportingInfo table and their group links in
 * ReportingGroupRelation, using a JDBC connection the caller supplies and never closes. Reading
 * either lists every report or only those linked to one user's groups, and runs a second query per
 * report to fill its group ids. Creation inserts the report and then links each group to the id
 * the database generated for it, so both steps must run in order on the same connection. Update
 * and delete handle the relation rows along with the report row, and a single lazily built
 * instance serves all callers.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.CategoryInfoOB;
import com.ge.med.catcorb.privilege.FeatureInfoOB;
import com.ge.med.catcorb.privilege.UserGroupInfoOB;
import com.ge.med.catcorb.privilege.reporting.ReportingInfoOB;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ReportingInfoTM extends TVMbase {
	// singleton pattern
	private static ReportingInfoTM instance = null;

	// logger
	private static final Logger LOGGER = Logger
			.getLogger(ReportingInfoTM.class);

	private ReportingInfoTM() {

	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance, and the table
	 * name is set once when it is created.
	 */
	public static synchronized ReportingInfoTM instance() {
		if (instance == null) {
			instance = new ReportingInfoTM();
			instance.setTableName("ReportingInfo");
		}

		return instance;
	}
	
	public ReportingInfoOB[] getReportingInfoArr(Connection conn, String userID) throws SQLException{
		
		// The value "-1" selects every report, and any other value restricts the list to reports
		// linked to a group the user belongs to; userID must not be null because equals is called
		// on it.
		String sql = "";
		if (userID.equals("-1")){
			sql = "SELECT * FROM ReportingInfo";
		} else {
			// DISTINCT stops a report from appearing twice when the user is in two groups that
			// both link to it.
			sql = "SELECT DISTINCT ReportingInfo.RepInfoID,ReportingInfo.RepInfoName,ReportingInfo.RepInfoPath " +
					"FROM ReportingInfo,ReportingGroupRelation,pusergroup where ReportingInfo.RepInfoID = ReportingGroupRelation.RepInfoID " +
					"and ReportingGroupRelation.groupid = pusergroup.groupid and pusergroup.userid =?";
		}
		
		PreparedStatement st = null;
		ResultSet rs = null;
		List<ReportingInfoOB> ret = new ArrayList<ReportingInfoOB>();
		
		try {
			LOGGER.debug(sql);
			st = conn.prepareStatement(sql);
			// The parameter is bound only in the filtered case, because the unfiltered query has
			// no placeholder.
			if (!userID.equals("-1")){
				st.setString(1, userID);
			}
			rs = st.executeQuery();
			
			while (rs.next()){
				ReportingInfoOB riob = new ReportingInfoOB();
				riob.id = rs.getInt("RepInfoID");
				riob.name = rs.getString("RepInfoName");
				riob.path = rs.getString("RepInfoPath");
				// One more query per report row, run on the same connection while this result set
				// is still open.
				riob.groupID = getReportGroupArr(conn, riob.id);
				
				ret.add(riob);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(st);
		}
		
		return ret.toArray(new ReportingInfoOB[ret.size()]);
	}
	
	/**
	 * Returns the group ids linked to report id, keeping only links whose group row exists in
	 * pgroup because of the inner join; the array is empty when there are none.
	 */
	private String[] getReportGroupArr(Connection conn, int id) throws SQLException{
		String sql =  "SELECT * FROM ReportingGroupRelation rgr INNER JOIN pgroup pg " +
					  "ON rgr.groupid=pg.groupid WHERE rgr.RepInfoID = ?";
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<String> ret = new ArrayList<String>();
		
		try {
			LOGGER.debug(sql);
			ps = conn.prepareStatement(sql);
			ps.setInt(1, id);
			
			rs = ps.executeQuery();
			while (rs.next()){
				UserGroupInfoOB ugio = new UserGroupInfoOB();
				ugio.groupID = rs.getString("groupid");
				ugio.groupName = rs.getString("groupname");
				
				ugio.description = "";
				ugio.categoryInfo = new CategoryInfoOB[0];
				ugio.featureInfo = new FeatureInfoOB[0];
				
				ret.add(ugio.groupID);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		
		return ret.toArray(new String[ret.size()]);
	}
	
	public void createReportingInfo(Connection conn, ReportingInfoOB rio) throws SQLException{
		String sql = "INSERT INTO ReportingInfo(RepInfoName,RepInfoPath) VALUES(?,?)";
		PreparedStatement ps = null;
		
		try {
			LOGGER.debug(sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, rio.name);
			ps.setString(2, rio.path);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	
		// groupID must not be null, and each entry must parse as an int; a bad entry throws
		// NumberFormatException after the report row has already been inserted.
		String[] groupID = rio.groupID;
		for (String gID : groupID){
			saveReportingGroups(conn,Integer.parseInt(gID));
		}
	}
	
	/**
	 * Links groupId to the report inserted just before, so this must follow that insert on the
	 * same connection.
	 */
	private void saveReportingGroups(Connection conn, int groupId) throws SQLException{
		String sql = "INSERT INTO ReportingGroupRelation VALUES(?, ?)";
		PreparedStatement ps = null;
		try {
			LOGGER.debug(sql);
			ps = conn.prepareStatement(sql);
			// The report id is not passed in but read back as the last generated id.
			ps.setInt(1, getLastRptID(conn));
			ps.setInt(2, groupId);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	/**
	 * Relation rows are removed before the report row, so no link is left pointing at a deleted
	 * RepInfoID.
	 */
	public void deleteReportingInfo(Connection conn, int id) throws SQLException{
		String sql1 = "DELETE FROM ReportingGroupRelation WHERE RepInfoID = ?";
		String sql2 = "DELETE FROM ReportingInfo WHERE RepInfoID = ?";
		PreparedStatement ps = null;
		
		try {
			LOGGER.debug(sql1);
			ps = conn.prepareStatement(sql1);
			ps.setInt(1, id);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
		
		
		try {
			LOGGER.debug(sql2);
			ps = conn.prepareStatement(sql2);
			ps.setInt(1, id);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	/**
	 * Updates the name and path, then rewrites the group links; the rewrite runs inside the try,
	 * before ps is closed.
	 */
	public void updateReprotingInfo(Connection conn, ReportingInfoOB rio) throws SQLException{
		String sql = "UPDATE ReportingInfo SET RepInfoName=?, RepInfoPath=? WHERE RepInfoID=?";
		
		PreparedStatement ps = null;
		try {
			LOGGER.debug(sql);
			ps = conn.prepareStatement(sql);
			ps.setString(1, rio.name);
			ps.setString(2, rio.path);
			ps.setInt(3, rio.id);
			ps.executeUpdate();
			
			updateReportingInfoGroup(conn, rio);
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Replaces the links by deleting every row for the report and inserting one per entry in
	 * rio.groupID, so an empty array leaves the report with no groups.
	 */
	private void updateReportingInfoGroup(Connection conn, ReportingInfoOB rio) throws SQLException {
		String sql1 = "DELETE FROM ReportingGroupRelation WHERE RepInfoID = ?";
		String sql2 = "INSERT INTO ReportingGroupRelation VALUES(?,?)";
		
		PreparedStatement ps1 = null;
		
		try {
			LOGGER.debug(sql1);
			ps1 = conn.prepareStatement(sql1);
			ps1.setInt(1, rio.id);
			ps1.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps1);
		}
		
		String[] groupIDArr = rio.groupID;
		PreparedStatement ps2 = null;
		for (String groupID : groupIDArr){
			try {
				ps2 = conn.prepareStatement(sql2);
				ps2.setInt(1, rio.id);
				ps2.setInt(2, Integer.parseInt(groupID));
				
				ps2.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(ps2);
			}
		}
	}
	
	private int getLastRptID(Connection con) throws SQLException{
		ResultSet rs   = null;
		Statement st = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery("select Last_insert_ID()");
			if(rs.next()){
				return rs.getInt(1);
			}else{
				return 0;
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(st);
		}
		
	}
}
