/*
 * Reads and writes rows of the grouphospital table through JDBC and maps them to and from
 * GroupHospitalInfo objects. Each public method borrows its own connection from ConnectionPool,
 * runs one SQL statement, and closes the result set, statement and connection in a finally block,
 * so no connection or transaction is shared between calls. The only shared state is the static SQL
 * text and the logger, and callers need no particular order of calls. Row readers turn SQL NULL
 * text into empty strings. Lookups differ on a miss: some return an unfilled object, one returns
 * null and one returns an empty string.
 */
package com.ge.med.dragon.rispacs.grouphospital;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.GroupHospitalSqlBuilder;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.SqlBuilder;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GroupHospitalDao {
	private static final Logger LOGGER = Logger.getLogger(GroupHospitalDao.class);

	/**
	 * The nine placeholders follow the column order here, which the setters in addGroupHosptial
	 * must match; grouphospital_id is left out so the database supplies the key.
	 */
	private static final String ADD_GROUPHOSPITAL = " insert into grouphospital(grouphospital_name,grouphospital_name_abbr,grouphospital_description, is_valid, grouphospital_code,cwip,cwusername,cwpassword,pacs_viewer)values(?,?,?,?,?,?,?,?,?) ";
	/**
	 * Same insert with grouphospital_id as the first of ten placeholders, which shifts every other
	 * parameter index up by one.
	 */
	private static final String ADD_GROUPHOSPITAL_WITH_ID = " insert into grouphospital(grouphospital_id,grouphospital_name,grouphospital_name_abbr,grouphospital_description, is_valid, grouphospital_code,cwip,cwusername,cwpassword, pacs_viewer)values(?,?,?,?,?,?,?,?,?,?) ";
	private static final String DELETE_GROUPHOSPITAL = "delete from grouphospital where grouphospital_id=?";
	/**
	 * Sorting by id makes getDefaultGroupHospitalID return the lowest id.
	 */
	private static final String GET_ALL_GROUPHOSPITAL = " select * from grouphospital order by grouphospital_id ";
	private static final String GET_GROUPHOSPITAL_BY_ID = " select * from `grouphospital` gh where gh.`grouphospital_id`=? ";
	private static final String GET_GROUPHOSPITAL_BY_NAME = " select * from `grouphospital` gh where gh.`grouphospital_name`=? ";
	private static final String UPDATE_GROUPHOSPITAL = " update grouphospital set grouphospital_name = ?, grouphospital_name_abbr = ?, grouphospital_description=?, is_valid =? , grouphospital_code = ? ,cwip = ?,cwusername = ?,cwpassword = ?, pacs_viewer=? where grouphospital_id=?";
	/**
	 * The where test on m.deptid drops any group with no matching modalitydept row, so only groups
	 * linked to that department come back.
	 */
	private static final String GET_GROUPHOSPITAL_BY_MODALITYDEPTID = "select g.* from ( grouphospital g left join modalitydept m on m.grouphospital_id= g.grouphospital_id ) where m.deptid = ?";
	/**
	 * A correlated NOT EXISTS keeps each group id that no backup_server row names in hospital_id.
	 */
	private static final String GET_GROUPHOSPITAL_WITHOUT_BACKUP = "select grouphospital_id from grouphospital where "
			+ "NOT EXISTS (select * from backup_server where backup_server.hospital_id = grouphospital.grouphospital_id)";

	/**
	 * Selects a constant and stops after one row because only whether a matching patient row
	 * exists is needed.
	 */
	private static final String IS_USED_BY_PATIENT = " select 'X' from PatientInfo p where p.`grouphospital_id`=? limit 1"; 

	/**
	 * Returns the id of the stored row. With id 0 or below, the database assigns the key and that
	 * generated value is returned; with id 12, the row is inserted with 12 and 12 is returned
	 * unchanged.
	 */
	public int addGroupHosptial(GroupHospitalInfo grouphospital) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		int groupHospitalId = grouphospital.id;

		try {
			connection = ConnectionPool.getConnection();
			if (grouphospital.id <= 0) {
				ps = connection.prepareStatement(ADD_GROUPHOSPITAL, Statement.RETURN_GENERATED_KEYS);
				ps.setString(1, grouphospital.name);
				ps.setString(2, grouphospital.nameAbbr);
				ps.setString(3, grouphospital.description);
				ps.setBoolean(4, grouphospital.isActive);
				ps.setString(5, grouphospital.code);
				ps.setString(6, grouphospital.cwIP);
				ps.setString(7, grouphospital.cwUsername);
				ps.setString(8, grouphospital.cwPassword);
				ps.setString(9, grouphospital.pacsViewer);
				ps.executeUpdate();
				// The first column of the first generated-key row is taken as the new id.
				results = ps.getGeneratedKeys();
				results.next();
				groupHospitalId = results.getInt(1);

			} else {
				ps = connection.prepareStatement(ADD_GROUPHOSPITAL_WITH_ID);
				ps.setInt(1, groupHospitalId);
				ps.setString(2, grouphospital.name);
				ps.setString(3, grouphospital.nameAbbr);
				ps.setString(4, grouphospital.description);
				ps.setBoolean(5, grouphospital.isActive);
				ps.setString(6, grouphospital.code);
				ps.setString(7, grouphospital.cwIP);
				ps.setString(8, grouphospital.cwUsername);
				ps.setString(9, grouphospital.cwPassword);
				ps.setString(10, grouphospital.pacsViewer);

				ps.executeUpdate();
			}

			return groupHospitalId;
		} finally {
			// Runs on success and on exception alike; results stays null on the explicit-id branch
			// because no key is read there.
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}

	/**
	 * The affected-row count is ignored, so an id that matches no row completes without error.
	 */
	public void deleteGroupHospital(int groupHospitalID) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;

		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(DELETE_GROUPHOSPITAL);
			ps.setInt(1, groupHospitalID);
			ps.executeUpdate();

		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, null);
		}
	}

	/**
	 * Overwrites all nine data columns of the row whose id matches. The id is bound last as
	 * parameter 10 because the where clause follows the set list.
	 */
	public void updateGroupHospital(GroupHospitalInfo grouphospital) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;

		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(UPDATE_GROUPHOSPITAL);
			ps.setString(1, grouphospital.name);
			ps.setString(2, grouphospital.nameAbbr);
			ps.setString(3, grouphospital.description);
			ps.setBoolean(4, grouphospital.isActive);
			ps.setString(5, grouphospital.code);
			ps.setString(6, grouphospital.cwIP);
			ps.setString(7, grouphospital.cwUsername);
			ps.setString(8, grouphospital.cwPassword);
			ps.setString(9, grouphospital.pacsViewer);
			ps.setInt(10, grouphospital.id);
			ps.executeUpdate();

		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, null);
		}
	}

	/**
	 * get all groupHospitals
	 * 
	 * @return a list of group hospitals
	 * @throws SQLException
	 */
	public List<GroupHospitalInfo> getAllGroupHospitals() throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			// The list is created before any rows are read, so an empty table yields an empty list
			// rather than null.
			List<GroupHospitalInfo> groupHospitals = new ArrayList<GroupHospitalInfo>();
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_ALL_GROUPHOSPITAL);
			rs = ps.executeQuery();
			while (rs.next()) {
				GroupHospitalInfo groupHospital = new GroupHospitalInfo();
				groupHospital.id = rs.getInt("grouphospital_id");
				// defaultString maps a NULL column to "", so callers never see null in the text
				// fields.
				groupHospital.name = StringUtils.defaultString(rs.getString("grouphospital_name"));
				groupHospital.nameAbbr = StringUtils.defaultString(rs.getString("grouphospital_name_abbr"));
				groupHospital.description = StringUtils.defaultString(rs.getString("grouphospital_description"));
				// getBoolean reads a NULL is_valid as false.
				groupHospital.isActive = rs.getBoolean("is_valid");
				groupHospital.code = StringUtils.defaultString(rs.getString("grouphospital_code"));
				groupHospital.cwIP = StringUtils.defaultString(rs.getString("cwip"));
				groupHospital.cwUsername = StringUtils.defaultString(rs.getString("cwusername"));
				groupHospital.cwPassword = StringUtils.defaultString(rs.getString("cwpassword"));
				groupHospital.pacsViewer = StringUtils.defaultString(rs.getString("pacs_viewer"));

				groupHospitals.add(groupHospital);
			}

			return groupHospitals;
		} finally {
			// Closed in the reverse order of opening: result set, then statement, then connection.
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Returns the id of the first group in id order as text, for example "3" when the ids are 3
	 * and 5. It returns "" when the table is empty or the query fails; a failure is logged and not
	 * rethrown.
	 */
	public String getDefaultGroupHospitalID() {
		String defaultGroupHospitalID = "";

		try {
			List<GroupHospitalInfo> groupHospitals = getAllGroupHospitals();

			for (GroupHospitalInfo groupHospitalInfo : groupHospitals) {
				defaultGroupHospitalID = String.valueOf(groupHospitalInfo.id);
				// Only the first element is needed, so the loop stops after one pass.
				break;
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return defaultGroupHospitalID;

	}

	/**
	 * get group hospital by groupHospitalId
	 * 
	 * @param groupHospitalID
	 * @return group hospital
	 * @throws SQLException
	 */
	public GroupHospitalInfo getGroupHospitalByID(int groupHospitalID) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			// Created before the query and returned even when no row matches, so a miss gives an
			// unfilled object rather than null.
			GroupHospitalInfo groupHospital = new GroupHospitalInfo();
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_GROUPHOSPITAL_BY_ID);
			ps.setInt(1, groupHospitalID);
			rs = ps.executeQuery();
			// An id lookup is expected to match at most one row, so only the first row is read.
			if (rs.next()) {

				groupHospital.id = rs.getInt("grouphospital_id");
				groupHospital.name = StringUtils.defaultString(rs.getString("grouphospital_name"));
				groupHospital.nameAbbr = StringUtils.defaultString(rs.getString("grouphospital_name_abbr"));
				groupHospital.description = StringUtils.defaultString(rs.getString("grouphospital_description"));
				groupHospital.isActive = rs.getBoolean("is_valid");
				groupHospital.code = StringUtils.defaultString(rs.getString("grouphospital_code"));
				groupHospital.cwIP = StringUtils.defaultString(rs.getString("cwip"));
				groupHospital.cwUsername = StringUtils.defaultString(rs.getString("cwusername"));
				groupHospital.cwPassword = StringUtils.defaultString(rs.getString("cwpassword"));
				groupHospital.pacsViewer = StringUtils.defaultString(rs.getString("pacs_viewer"));

			}
			return groupHospital;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * get group hospital by groupHospitalName
	 * 
	 * @param groupHospitalName
	 *            group hospital's name
	 * @return group hospital
	 * @throws SQLException
	 */
	public GroupHospitalInfo getGroupHospitalByName(String groupHospitalName) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Set before the try so a name that matches nothing still returns an unfilled object
		// rather than null.
		GroupHospitalInfo groupHospital = new GroupHospitalInfo();

		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_GROUPHOSPITAL_BY_NAME);
			ps.setString(1, groupHospitalName);
			rs = ps.executeQuery();
			// If several rows share the name, only the first is used. The query has no order by,
			// so which row comes first is up to the database.
			if (rs.next()) {
				groupHospital = new GroupHospitalInfo();
				groupHospital.id = rs.getInt("grouphospital_id");
				groupHospital.name = StringUtils.defaultString(rs.getString("grouphospital_name"));
				groupHospital.nameAbbr = StringUtils.defaultString(rs.getString("grouphospital_name_abbr"));
				groupHospital.description = StringUtils.defaultString(rs.getString("grouphospital_description"));
				groupHospital.code = StringUtils.defaultString(rs.getString("grouphospital_code"));
				groupHospital.isActive = rs.getBoolean("is_valid");
				groupHospital.cwIP = StringUtils.defaultString(rs.getString("cwip"));
				groupHospital.cwUsername = StringUtils.defaultString(rs.getString("cwusername"));
				groupHospital.cwPassword = StringUtils.defaultString(rs.getString("cwpassword"));
				groupHospital.pacsViewer = StringUtils.defaultString(rs.getString("pacs_viewer"));

			}
			return groupHospital;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * Get the group hospital by modalityDep id
	 * 
	 * @param modalityDepID
	 * @return group hospital, or null if none is found
	 * @throws SQLException
	 */
	public GroupHospitalInfo getGroupHospitalByModaityDepID(int modalityDepID) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Stays null when no group is linked to the department, unlike the id and name lookups.
		GroupHospitalInfo groupHospital = null;

		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_GROUPHOSPITAL_BY_MODALITYDEPTID);
			ps.setInt(1, modalityDepID);
			rs = ps.executeQuery();

			if (rs.next()) {
				groupHospital = new GroupHospitalInfo();
				groupHospital.id = rs.getInt("grouphospital_id");
				groupHospital.name = StringUtils.defaultString(rs.getString("grouphospital_name"));
				groupHospital.nameAbbr = StringUtils.defaultString(rs.getString("grouphospital_name_abbr"));
				groupHospital.description = StringUtils.defaultString(rs.getString("grouphospital_description"));
				groupHospital.code = StringUtils.defaultString(rs.getString("grouphospital_code"));
				groupHospital.isActive = rs.getBoolean("is_valid");
				groupHospital.cwIP = StringUtils.defaultString(rs.getString("cwip"));
				groupHospital.cwUsername = StringUtils.defaultString(rs.getString("cwusername"));
				groupHospital.cwPassword = StringUtils.defaultString(rs.getString("cwpassword"));
				groupHospital.pacsViewer = StringUtils.defaultString(rs.getString("pacs_viewer"));

			}
		} catch (SQLException e) {

			// The error is logged and then rethrown, so callers still see the failure after the
			// finally block closes resources.
			LOGGER.error(e);
			throw e;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
		return groupHospital;

	}

	/**
	 * this method will delegate to a SqlBuilder to get hospitals with
	 * Permission
	 * 
	 * @param conditionMap
	 *            map of conditionName-conditionValue
	 * @return an array of group hospitals
	 * @throws SQLException
	 */
	public GroupHospitalInfo[] getGroupHospitalsWithPermission(Map<String, String> conditionMap) throws SQLException {
		// The query text is produced by GroupHospitalSqlBuilder from the condition map and run
		// as-is, with no bound parameters.
		SqlBuilder builder = new GroupHospitalSqlBuilder();
		String sql = builder.getSql(conditionMap);

		Connection connection = null;
		Statement statement = null;
		ResultSet results = null;

		try {
			connection = ConnectionPool.getConnection();
			statement = connection.createStatement();
			// Logged at debug level so the exact query built from the conditions can be inspected.
			LOGGER.debug(sql);
			results = statement.executeQuery(sql);
			List<GroupHospitalInfo> hospitals = new ArrayList<GroupHospitalInfo>();

			while (results.next()) {
				GroupHospitalInfo hospital = new GroupHospitalInfo();
				// The id, name, abbreviation and description are read by table-qualified labels,
				// while the remaining columns use bare names. The built query must expose each
				// column under the label used here, or the getter throws SQLException.
				hospital.id = results.getInt("grouphospital.grouphospital_id");
				hospital.name = StringUtils.defaultString(results.getString("grouphospital.grouphospital_name"));
				hospital.nameAbbr = StringUtils.defaultString(results.getString("grouphospital.grouphospital_name_abbr"));
				hospital.description = StringUtils
						.defaultString(results.getString("grouphospital.grouphospital_description"));
				hospital.isActive = results.getBoolean("is_valid");
				hospital.code = StringUtils.defaultString(results.getString("grouphospital_code"));
				hospital.cwIP = StringUtils.defaultString(results.getString("cwip"));
				hospital.cwUsername = StringUtils.defaultString(results.getString("cwusername"));
				hospital.cwPassword = StringUtils.defaultString(results.getString("cwpassword"));
				hospital.pacsViewer = StringUtils.defaultString(results.getString("pacs_viewer"));

				hospitals.add(hospital);
			}

			// Passing an array sized to the list fills that array directly; no rows gives a
			// zero-length array.
			return hospitals.toArray(new GroupHospitalInfo[hospitals.size()]);
		} catch (SQLException e) {
			// Logs with the stack trace, then rethrows so the caller decides how to handle the
			// failure.
			LOGGER.error(e.getMessage(), e);
			throw e;
		} finally {
			DatabaseUtil.safeCloseResultSet(results);
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

	/**
	 * get a List of GroupHospitalId which have no backup server
	 * 
	 * @return a list of group hospital id
	 * @throws SQLException
	 */
	public List<Integer> getGroupHospitalWithoutBackup() throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(GET_GROUPHOSPITAL_WITHOUT_BACKUP);
			rs = ps.executeQuery();
			// Built after the query runs; a database where every group has a backup server gives
			// an empty list.
			List<Integer> hospitalIds = new ArrayList<Integer>();

			while (rs.next()) {
				hospitalIds.add(rs.getInt("grouphospital_id"));
			}

			return hospitalIds;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
	
	/**
	 * Returns true when at least one PatientInfo row refers to the given group id, and false when
	 * none does.
	 */
	public boolean isRegisteredByPatient(int groupHospitalID)
			throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			connection = ConnectionPool.getConnection();
			ps = connection
					.prepareStatement(IS_USED_BY_PATIENT);
			ps.setInt(1, groupHospitalID);
			rs = ps.executeQuery();
			// A null result set or one with no first row both count as the group not being used.
			if (rs == null || !rs.next()) {
				return false;
			} else {
				return true;
			}

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}

}
