/*
 * Reads and writes rows of the mpps_state table; updates and single-row lookups locate a step by
 * its SOP instance UID. Each method borrows its own connection from ConnectionPool and closes it,
 * together with the statement and any result set, in a finally block, so an SQLException reaches
 * the caller after cleanup. insert has to run before update or getMPPSInfo for a given UID:
 * otherwise update changes no rows and getMPPSInfo returns null.
 */
package com.ge.med.dragon.rispacs.qa.mpps;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.StringUtils;

public class MPPSStateDAO {
	
	private static final String INSERT_MPPS_STATE = "insert into mpps_state("
			+ "pps_id,pps_status,accession_num,sop_instance_uid,station_name,ae_title,start_date,start_time) values(?,?,?,?,?,?,?,?)";
	
	/**
	 * After insert, only the status and the end date and time change; the accession number,
	 * station and start values are never rewritten.
	 */
	private static final String UPDATE_MPPS_STATE = "update mpps_state set "
			+ "pps_status = ?, end_date=?, end_time=? where sop_instance_uid = ?";
	
	/**
	 * Picks the status of the step with the latest start for an accession number. Start date and
	 * time are concatenated as text, so ordering follows string comparison of the stored values.
	 */
	private static final String SELECT_MPPS_STATUS = "select pps_status from mpps_state where "
			+ "accession_num = ? order by CONCAT(start_date, start_time) DESC limit 1;";
	
	private static final String SELECT_MPPS_STATE = "select * from mpps_state where sop_instance_uid = ?";
	
	
	public void insert(MPPSState mppsInfo) throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(INSERT_MPPS_STATE, Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, mppsInfo.getPpsID());
			ps.setString(2, mppsInfo.getPpsStatus());
			ps.setString(3, mppsInfo.getAccessionNUM());
			ps.setString(4, mppsInfo.getSopInstanceUID());
			ps.setString(5, mppsInfo.getStationName());
			ps.setString(6, mppsInfo.getAetitle());
			ps.setString(7, mppsInfo.getStartDate());
			ps.setString(8, mppsInfo.getStartTime());	
			ps.executeUpdate();		
			
		} finally {
			DatabaseUtil.safeCloseAll(conn,ps,null);
		}
		
	}
	
	public void update(MPPSState mppsInfo) throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(UPDATE_MPPS_STATE);
			ps.setString(1, mppsInfo.getPpsStatus());
			ps.setString(2, mppsInfo.getEndDate());
			ps.setString(3, mppsInfo.getEndTime());
			ps.setString(4, mppsInfo.getSopInstanceUID());
			// An update that matches zero rows raises no error here.
			ps.executeUpdate();		
			
		} finally {
			DatabaseUtil.safeCloseAll(conn,ps,null);
		}
		
	}
	
	
	public String getMPPSStatus(String accNum) throws SQLException{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(SELECT_MPPS_STATUS);
			ps.setString(1, accNum);
			rs = ps.executeQuery();
			
			// Returns null when the accession number has no recorded step; otherwise the single
			// newest row's status.
			if (!rs.next()) 
				return null;
			else 
				return rs.getString(1);
			
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
		
	}
	
	public MPPSState getMPPSInfo(String sopInstanceUID) throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		MPPSState state = null;
		
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(SELECT_MPPS_STATE);
			ps.setString(1, sopInstanceUID);
			rs = ps.executeQuery();
			
			if (rs.next()) {
				state = new MPPSState();
				state.setPpsStatus(rs.getString("pps_status"));
				state.setPpsID(rs.getString("pps_id"));
				state.setAccessionNUM(rs.getString("accession_num"));
				state.setStationName(rs.getString("station_name"));
				state.setAetitle(rs.getString("ae_title"));
				state.setStartDate(rs.getString("start_date"));
				state.setStartTime(rs.getString("start_time"));
				// End date and time become empty strings when the column is null, as for a row
				// that has only been inserted, since insert writes no end columns.
				state.setEndDate(StringUtils.defaultString(rs.getString("end_date")));
				state.setEndTime(StringUtils.defaultString(rs.getString("end_time")));
				// The UID is taken from the argument rather than from the row.
				state.setSopInstanceUID(sopInstanceUID);
			}
			
			return state;
			
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
		
	}
}
