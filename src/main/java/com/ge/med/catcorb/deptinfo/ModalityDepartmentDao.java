/*
 * Reads and writes rows of the modalitydept table, mapping them to and from DeptInfoOB objects
 * whose ids and indexes are held as strings, and finds the GroupHospitalInfo that owns a
 * department. Each lookup method takes its own pooled connection, maps the rows, and closes the
 * result set, statement and connection in that order in a finally block. The insert and update
 * methods instead run on a connection the caller passes in and close only their own statement, so
 * the connection is left to the caller. Before writing, both recompute the row's treeindex through
 * SequenceUtil, scoped to the target group hospital, and store it back in the DeptInfoOB.
 */
package com.ge.med.catcorb.deptinfo;

import com.ge.med.catcorb.DeptInfoOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.grouphospital.GroupHospitalInfo;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.ModalityDepartmentsSqlBuilder;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.SqlBuilder;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SequenceUtil;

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

public class ModalityDepartmentDao {

	private static final Logger log = Logger
			.getLogger(ModalityDepartmentDao.class);

	/**
	 * Insert without deptid, used when the caller supplies no positive id.
	 */
	private static final String ADD_MODALITYDEPARTMENT = " insert into modalitydept(deptname, deptenname, position, grouphospital_id,treeindex)"
			+ "values(?, ?, ?, ?,?) ";

	/**
	 * Same insert, but with an explicit deptid bound as the first parameter.
	 */
	private static final String ADD_MODALITYDEPARTMENT_WITH_ID = " insert into modalitydept(deptid,deptname, deptenname, position, grouphospital_id,treeindex)"
			+ "values(?,?, ?, ?, ?,?) ";

	/**
	 * Filtering on m.deptid drops the hospital rows that the left join leaves unmatched, so only
	 * the hospital owning the given department comes back.
	 */
	private static final String GET_GROUPHOSPITAL_BY_MODALITYDEPTID = "select g.* from ( "
			+ "grouphospital g left join modalitydept m on m.grouphospital_id= g.grouphospital_id ) where m.`deptid` = ?";

	private static final String UPDATE_MODALITYDEPARTMENT = " update modalitydept set "
			+ "deptname = ?, deptenname=?, position=?, grouphospital_id=? ,treeindex=? where deptid=?";

	public GroupHospitalInfo getGroupHospitalByModaityDepID(int modalityDepID)
			throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			ps = conn
					.prepareStatement(GET_GROUPHOSPITAL_BY_MODALITYDEPTID);
			ps.setInt(1, modalityDepID);
			rs = ps.executeQuery();
			// A department that does not exist, or whose hospital row is missing, gives null
			// rather than an empty object.
			if (!rs.next()) {
				return null;
			}

			GroupHospitalInfo groupHospital = new GroupHospitalInfo();
			groupHospital.id = rs.getInt("grouphospital_id");
			// Null name or description columns become empty strings through defaultString.
			groupHospital.name = StringUtils.defaultString(rs
					.getString("grouphospital_name"));
			groupHospital.description = StringUtils.defaultString(rs
					.getString("grouphospital_description"));

			return groupHospital;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	public void addModalityDepartment(DeptInfoOB modalityDep,
			int groupHospitalID, Connection con) throws SQLException {
		PreparedStatement ps = null;
		try {
			// The where text limits the sequence to rows of the same group hospital, for example
			// grouphospital_id = 3.
			String where = "grouphospital_id = " + groupHospitalID;
			// The returned value replaces modalityDep.index, so after the call the caller's object
			// holds the treeindex that is actually written.
			modalityDep.index = SequenceUtil.getSequence("modalitydept", "treeindex",
					modalityDep.index, where, con);
			// If that value is not an integer, parseInt throws NumberFormatException before any
			// statement is prepared.
			int index = Integer.parseInt(modalityDep.index);
			int deptID = 0;
			// A blank deptId leaves deptID at 0, while a non-numeric one throws
			// NumberFormatException.
			if (StringUtils.isNotBlank(modalityDep.deptId)) {
				deptID = Integer.parseInt(modalityDep.deptId);
			}

			// Ids of 0 or below let the database assign deptid, for example deptId "" or "-1"; an
			// id such as "12" is inserted as deptid 12 through the second statement.
			if (deptID <= 0) {
				ps = con.prepareStatement(
						ADD_MODALITYDEPARTMENT, Statement.RETURN_GENERATED_KEYS);
				ps.setString(1, modalityDep.deptName);
				ps.setString(2, modalityDep.deptEnName);
				ps.setString(3, modalityDep.deptPosition);
				ps.setInt(4, groupHospitalID);
				ps.setInt(5, index);
			} else {
				ps = con.prepareStatement(ADD_MODALITYDEPARTMENT_WITH_ID);
				ps.setInt(1, deptID);
				ps.setString(2, modalityDep.deptName);
				ps.setString(3, modalityDep.deptEnName);
				ps.setString(4, modalityDep.deptPosition);
				ps.setInt(5, groupHospitalID);
				ps.setInt(6, index);
			}

			// Exceptions from the insert propagate to the caller, which owns the connection and
			// any transaction around it.
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	public void updateGroupHospital(DeptInfoOB modalityDep,
			int groupHospitalID, Connection con) throws SQLException {
		PreparedStatement ps = null;
		try {
			// deptId must be a numeric string; a blank or null value makes parseInt throw before
			// the sequence lookup or any update.
			int  modalityDepID = Integer.parseInt(modalityDep.deptId);
			String where = "grouphospital_id = " + groupHospitalID;
			// As in addModalityDepartment, the sequence is scoped by the groupHospitalID passed
			// in, not by the hospital the row belonged to before.
			modalityDep.index = SequenceUtil.getSequence("modalitydept", "treeindex",
					modalityDep.index, where, con);
			int index = Integer.parseInt(modalityDep.index);
			ps = con.prepareStatement(UPDATE_MODALITYDEPARTMENT);
			ps.setString(1, modalityDep.deptName);
			ps.setString(2, modalityDep.deptEnName);
			ps.setString(3, modalityDep.deptPosition);
			ps.setInt(4, groupHospitalID);
			ps.setInt(5, index);
			// The row is matched by deptid, so an id with no row updates nothing and raises no
			// error.
			ps.setInt(6, modalityDepID);

			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	public DeptInfoOB[] getModalityDepartmentsWithPermission(
			Map<String, String> conditionMap) throws SQLException {
		// ModalityDepartmentsSqlBuilder turns the condition map into a complete query, which is
		// run as plain SQL text with no bound parameters.
		SqlBuilder builder = new ModalityDepartmentsSqlBuilder();
		String sql = builder.getSql(conditionMap);

		Connection connection = null;
		Statement statement = null;
		ResultSet results = null;

		try {
			connection = ConnectionPool.getConnection();
			statement = connection.createStatement();
			log.debug(sql);
			results = statement.executeQuery(sql);

			List<DeptInfoOB> departments = new ArrayList<DeptInfoOB>();
			while (results.next()) {
				DeptInfoOB department = new DeptInfoOB();
				// Columns are read by table-qualified labels, so the built query must expose
				// modalitydept's columns under those names; null values become empty strings.
				department.deptId = StringUtils.defaultString(results
						.getString("modalitydept.deptid"));
				department.deptName = StringUtils.defaultString(results
						.getString("modalitydept.deptname"));
				department.deptEnName = StringUtils.defaultString(results
						.getString("modalitydept.deptenname"));
				department.deptPosition = StringUtils.defaultString(results
						.getString("modalitydept.position"));
				department.deptTag = StringUtils.defaultString(results
						.getString("modalitydept.tag"));
				department.hospitalId = StringUtils.defaultString(results
						.getString("modalitydept.grouphospital_id"));
				department.report_relation_type = StringUtils
						.defaultString(results
								.getString("modalitydept.report_relation_type"));
				department.reporttemplate_id = StringUtils.defaultString(results
						.getString("modalitydept.reporttemplate_id"));
				departments.add(department);
			}
			// When no rows match, an empty array is returned, never null.
			return departments.toArray(new DeptInfoOB[] {});
		} finally {
			DatabaseUtil.safeCloseResultSet(results);
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
	private static final String GET_MODALITYDEPARTMENT = "select * from modalitydept where treeindex=?";
	
	public DeptInfoOB getDeptInfoBySequence(int index) throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			ps = conn
					.prepareStatement(GET_MODALITYDEPARTMENT);
			ps.setInt(1, index);

			rs = ps.executeQuery();
			// The query does not filter by hospital, so when several rows share a treeindex only
			// the first one returned is mapped; when no row matches, the method returns null.
			if (!rs.next()) {
				return null;
			}
			
			// Only the id, the two names, the position and the index are filled; tag, hospital and
			// report fields are not set here.
			DeptInfoOB dept = new DeptInfoOB();
			dept.deptId = StringUtils.defaultString(rs.getString("deptid"));
			dept.deptName = StringUtils.defaultString(rs.getString("deptname"));
			dept.deptEnName = StringUtils.defaultString(rs.getString("deptenname"));
			dept.deptPosition = StringUtils.defaultString(rs.getString("position"));
			dept.index = StringUtils.defaultString(rs.getString("treeindex"));
		return dept;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * The left joins keep departments that have no matching hospital row or report template; for
	 * those, the joined columns are null and are mapped to empty strings.
	 */
	private static final String GET_MODALITYDEPARTMENT_BYHOSPITAL = "select *  from modalitydept left join  grouphospital on modalitydept.grouphospital_id = grouphospital.grouphospital_id " + 
			" left join  reporttemplate on  modalitydept.reporttemplate_id = reporttemplate.reporttemplate_id " + 
			" where  modalitydept.grouphospital_id=?";
	
	/**
	 * Returns every department of the given hospital, or an empty array if there are none.
	 */
	public DeptInfoOB[] getDeptInfoByHospital(int hospitalID) throws SQLException{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			ps = conn
					.prepareStatement(GET_MODALITYDEPARTMENT_BYHOSPITAL);
			ps.setInt(1, hospitalID);

			rs = ps.executeQuery();
			List<DeptInfoOB> list = new ArrayList<DeptInfoOB>();
			while(rs.next()){
			DeptInfoOB department = new DeptInfoOB();
			department.deptId = StringUtils.defaultString(rs
					.getString("deptid"));
			department.deptName = StringUtils.defaultString(rs
					.getString("deptname"));
			department.deptEnName = StringUtils.defaultString(rs
					.getString("deptenname"));
			department.deptPosition = StringUtils.defaultString(rs
					.getString("position"));
			department.deptTag = StringUtils.defaultString(rs
					.getString("tag"));
			department.hospitalId = StringUtils.defaultString(rs
					.getString("grouphospital_id"));
			department.report_relation_type = StringUtils.defaultString(rs.getString("report_relation_type"));
			department.reporttemplate_id = StringUtils.defaultString(rs.getString("reporttemplate_id"));			
			// reporttemplate_name comes from the joined reporttemplate table and is empty when the
			// department has no template.
			department.reporttemplateName = StringUtils.defaultString(rs.getString("reporttemplate_name"));
			list.add(department);
		
		}
		    return list.toArray(new DeptInfoOB[0]);
		}finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(conn);
		}

		
	}
	
}
