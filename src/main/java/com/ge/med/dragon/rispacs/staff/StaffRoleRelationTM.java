/*
 * Reads and writes person-to-job-role assignments in the StaffRoleRelation table, each with a
 * start and end date. Every method runs on a Connection supplied by the caller and closes only the
 * statements and result sets it opens, so commit, rollback and releasing the connection stay with
 * the caller. An assignment can be added, have its dates edited, be ended by stamping today as its
 * end time, or be deleted outright, and the assignments can be listed for one person or for
 * everyone, joined with their role names.
 */
package com.ge.med.dragon.rispacs.staff;

import com.ge.med.dragon.rispacs.db.tableviewman.TVMbase;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.PrestmtUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class StaffRoleRelationTM extends TVMbase {
	private static final Logger LOGGER = Logger.getLogger(StaffRoleRelationTM.class);
	private static final String TABLE_NAME_STAFFROLE = "StaffRoleRelation";
	private static final String INSERT_FIELDS_NAME_STAFFROLE = "PersonID, JobRoleID, SRRStartTime, SRREndTime ";
	private static final String UPDATE_FIELDS_NAME_STAFFROLE = "SRRStartTime, SRREndTime ";
	private static final String UPDATE_FIELDS_WHERE_STAFFROLE = "StaffRoleRelationID ";
	
	/**
	 * Lazily created shared instance, set up on first use inside the synchronized getInstance.
	 */
	private static StaffRoleRelationTM staffRoleTM;

	public static synchronized StaffRoleRelationTM getInstance() {
		if (staffRoleTM == null) {
			staffRoleTM = new StaffRoleRelationTM();
		}
		return staffRoleTM;
	}
	
	/**
	 * Builds a new formatter on each call because SimpleDateFormat is not thread-safe and this
	 * object is shared; the result is today in the default time zone, in yyyy-MM-dd form.
	 */
	private String getCurrentDate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(new Date());
	}

	/**
	 * Inserts one assignment and returns its generated StaffRoleRelationID, read with
	 * Last_insert_ID right after the insert; staffRoleID on the argument is ignored, and an
	 * SQLException is thrown if no key row comes back.
	 */
	public int addPersonRole(Connection conn, StaffRoleRelation personRole)
			throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;

		SqlUtil sqlUtil = new SqlUtil(TABLE_NAME_STAFFROLE);
		String sql = sqlUtil.getInsertSQL(INSERT_FIELDS_NAME_STAFFROLE);
		LOGGER.debug("Add PersonRole sql: " + sql);

		try {
			ps = conn.prepareStatement(sql);
			// Bind order must match INSERT_FIELDS_NAME_STAFFROLE: person, role, start date, end
			// date.
			ps.setInt(1, personRole.personID);
			ps.setInt(2, personRole.roleID);
			PrestmtUtil.setDateToPreparedStatement(ps, 3, personRole.startDate);
			PrestmtUtil.setDateToPreparedStatement(ps, 4, personRole.endDate);

			ps.executeUpdate();

			rs = ps.executeQuery("select Last_insert_ID()");
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				throw new SQLException("Get last insert StaffRole ID error");
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Changes only the two dates of the row whose StaffRoleRelationID equals
	 * personRole.staffRoleID; person and role are left as they are.
	 */
	public void updatePersonRole(Connection conn, StaffRoleRelation personRole)
			throws SQLException {
		PreparedStatement ps = null;

		SqlUtil sqlUtil = new SqlUtil(TABLE_NAME_STAFFROLE);
		String sql = sqlUtil.getUpdateSQL(UPDATE_FIELDS_NAME_STAFFROLE,
				UPDATE_FIELDS_WHERE_STAFFROLE);
		LOGGER.debug("Update PersonRole sql: " + sql);

		try {
			ps = conn.prepareStatement(sql);
			PrestmtUtil.setDateToPreparedStatement(ps, 1, personRole.startDate);
			PrestmtUtil.setDateToPreparedStatement(ps, 2, personRole.endDate);
			// The where field is bound after the two update fields, so it takes index 3.
			ps.setInt(3, personRole.staffRoleID);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	public void deletePersonRole(Connection conn, int staffRoleID)
			throws SQLException {
		PreparedStatement ps = null;
		StringBuilder buffer = new StringBuilder();

		buffer.append("DELETE FROM StaffRoleRelation");
		buffer.append(" WHERE StaffRoleRelationID=?");

		try {
			ps = conn.prepareStatement(buffer.toString());
			ps.setInt(1, staffRoleID);
			ps.execute();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	/**
	 * Ends an assignment by setting its end time to today instead of removing the row, so it still
	 * shows in getPersonRole; an unknown ID updates zero rows and raises no error.
	 */
	public void terminatePersonRole(Connection conn, int staffRoleID)
			throws SQLException {
		PreparedStatement ps = null;
		StringBuilder buffer = new StringBuilder();

		buffer.append("UPDATE StaffRoleRelation");
		buffer.append(" SET SRREndTime=?");
		buffer.append(" WHERE StaffRoleRelationID=?");

		try {
			ps = conn.prepareStatement(buffer.toString());
			ps.setString(1, getCurrentDate());
			ps.setInt(2, staffRoleID);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Returns one person's assignments, or everyone's when personID is -2, joined with JobRole for
	 * the role name and sorted by start time; rows with no matching JobRole are dropped by the
	 * join, and no matches give an empty array.
	 */
	public StaffRoleRelation[] getPersonRole(Connection conn, int personID)
			throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<StaffRoleRelation> personRoleList = new ArrayList<StaffRoleRelation>();
		StringBuilder buffer = new StringBuilder();

		buffer.append("SELECT distinct ");
		buffer.append("sr.StaffRoleRelationID, ");
		buffer.append("sr.PersonID, ");
		buffer.append("sr.JobRoleID, ");
		buffer.append("sr.SRRStartTime, ");
		buffer.append("sr.SRREndTime, ");
		buffer.append("r.JobRoleName ");
		// -2 selects the roles of all persons
		if(personID != -2){
			buffer.append("FROM StaffRoleRelation sr, JobRole r WHERE sr.PersonID=? AND sr.JobRoleID=r.JobRoleID ");
			buffer.append("ORDER BY sr.SRRStartTime");
		}
		else{
			buffer.append("FROM StaffRoleRelation sr, JobRole r WHERE sr.JobRoleID=r.JobRoleID ");
			buffer.append("ORDER BY sr.SRRStartTime");
			
		}
		try {
			ps = conn.prepareStatement(buffer.toString());
			// The placeholder exists only in the filtered query, so it is bound only in that case.
			if(personID != -2){
				ps.setInt(1, personID);
			}

			rs = ps.executeQuery();

			while (rs.next()) {
				StaffRoleRelation personRole = new StaffRoleRelation();
				personRole.personID = rs.getInt("PersonID");
				personRole.staffRoleID = rs.getInt("StaffRoleRelationID");
				personRole.roleID = rs.getInt("JobRoleID");
				personRole.roleName = NotNullFilter.assertNotNull(rs
						.getString("JobRoleName"));

				// Dates are read back as strings in the database's text form, not parsed.
				personRole.startDate = NotNullFilter.assertNotNull(rs
						.getString("SRRStartTime"));
				personRole.endDate = NotNullFilter.assertNotNull(rs
						.getString("SRREndTime"));
				personRoleList.add(personRole);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return personRoleList.toArray(new StaffRoleRelation[personRoleList
				.size()]);
	}
}
