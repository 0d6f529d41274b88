/*
 * Reads and changes SubBodyPartInfo rows, which are tied to ProcedureInfo through ProcedureID, for
 * a single shared instance. Each public method takes its own connection from ConnectionPool and
 * closes it in finally, so no state is kept between calls. Insert, update and delete must affect
 * exactly one row, otherwise they log a short message and throw CEException carrying SERVER_ERROR.
 * The two name checks throw NAME_DUPLICATE when a matching row exists. Listing builds one optional
 * filter in getSQLCriteria, binds it in bindSQLCriteria and maps rows in getSubBodyPartList,
 * either for all matches or for one page.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.catcorb.MultiPageSubBodyPartOBResultSet;
import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.catcorb.SubBodyPartOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class SubBodyPartTM extends TVMbase {
	// error informations
	private static final String SERVER_ERROR = Messages.getString("ServerError");
	private static final String INSERT_ROWCOUNT_ERROR = "insert error";
	private static final String UPDATE_ROWCOUNT_ERROR = "update error";
	private static final String DELETE_ROWCOUNT_ERROR = "delete error";
	private static final String NAME_DUPLICATE = Messages.getString("SubBodyPartTM.SubBodyPartNameDuplicated");

	// logger
	private static final Logger LOGGER = Logger.getLogger(SubBodyPartTM.class);

	// singleton pattern
	private static SubBodyPartTM inst = null;

	private SubBodyPartTM() {

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance, and the table name is
	 * set once when it is created.
	 */
	public static synchronized SubBodyPartTM instance() {
		if (inst == null) {
			inst = new SubBodyPartTM();
			inst.setTableName("SubBodyPartInfo");
		}
		return inst;
	}

	/**
	 * procedureID must parse as an int, or Integer.parseInt throws NumberFormatException; the
	 * filter sits in the join condition, and ProcedureIDType is not read, so w_modalityId is left
	 * unset here.
	 */
	public SubBodyPartOB[] selectSubBodyPartByProcedureID(String procedureID)
			throws SQLException {
		String sqlStr = "select sp.SubBodyPartID,sp.SubBodyPartName,pf.ProcedureID,pf.ProcedureName from "
				+ "SubBodyPartInfo sp inner join ProcedureInfo pf on sp.ProcedureID=pf.ProcedureID and sp.ProcedureID=?";
		PreparedStatement pStat = null;
		ResultSet rs = null;
		List<SubBodyPartOB> subBodyPartList = new ArrayList<SubBodyPartOB>();
		Connection conn = null;

		try {
			conn = ConnectionPool.getConnection();

			pStat = conn.prepareStatement(sqlStr);
			pStat.setInt(1, Integer.parseInt(procedureID));
			rs = pStat.executeQuery();

			while (rs.next()) {
				SubBodyPartOB subBodyPart = new SubBodyPartOB();
				subBodyPart.subBodyPartID = NotNullFilter.assertNotNull(rs
						.getString("sp.SubBodyPartID"));
				subBodyPart.subBodyPartName = NotNullFilter.assertNotNull(rs
						.getString("sp.SubBodyPartName"));

				ProcedureInfoOB procedureInfo = new ProcedureInfoOB();
				procedureInfo.procedureId = NotNullFilter.assertNotNull(rs
						.getString("pf.ProcedureID"));
				procedureInfo.procedureName = NotNullFilter.assertNotNull(rs
						.getString("pf.ProcedureName"));

				subBodyPart.procedureInfo = procedureInfo;
				subBodyPartList.add(subBodyPart);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return subBodyPartList.toArray(new SubBodyPartOB[subBodyPartList
				.size()]);
	}

	public void insertSubBodyPart(SubBodyPartOB value) throws SQLException,
			CEException {
		PreparedStatement stmt = null;

		String sql = "insert into SubBodyPartInfo(SubBodyPartName,ProcedureID) values (? ,?)";
		LOGGER
				.debug("insert SubBodyPartInfo--"
						+ "insert into SubBodyPartInfo(SubBodyPartName,ProcedureID) values (? ,?)");
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sql);

			stmt.setString(1, value.subBodyPartName);
			// The procedure id goes through escapeForSql and then Integer.valueOf, so a
			// non-numeric id throws NumberFormatException before any row is written.
			stmt.setInt(2, Integer.valueOf(L10NBean
					.escapeForSql(value.procedureInfo.procedureId)));

			// Any count other than one, including zero, is treated as a server error.
			if (stmt.executeUpdate() != 1) {
				LOGGER.error(INSERT_ROWCOUNT_ERROR);
				throw new CEException(SERVER_ERROR);
			}

		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	public void updateSubBodyPart(SubBodyPartOB value) throws SQLException,
			CEException {

		PreparedStatement stmt = null;

		String sql = "update SubBodyPartInfo set SubBodyPartName=?, ProcedureID=? where SubBodyPartID=?";
		LOGGER
				.debug("update SubBodyPartInfo--"
						+ "update SubBodyPartInfo set SubBodyPartName=?, ProcedureID=? where SubBodyPartID=?");
		Connection conn = null;

		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sql);

			stmt.setString(1, value.subBodyPartName);
			stmt.setInt(2, Integer.valueOf(L10NBean
					.escapeForSql(value.procedureInfo.procedureId)));
			// subBodyPartID must be numeric; if no row has that id the update count is zero and
			// CEException is thrown.
			stmt.setInt(3, Integer.valueOf(value.subBodyPartID));

			if (stmt.executeUpdate() != 1) {
				LOGGER.error(UPDATE_ROWCOUNT_ERROR);
				throw new CEException(SERVER_ERROR);
			}
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	public void deleteSubBodyPart(SubBodyPartOB value) throws SQLException,
			CEException {

		PreparedStatement stmt = null;

		String sql = "delete from SubBodyPartInfo where SubBodyPartID=?";
		LOGGER.debug("delete SubBodyPartInfo--"
				+ "delete from SubBodyPartInfo where SubBodyPartID=?");
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.prepareStatement(sql);

			stmt.setInt(1, Integer.valueOf(value.subBodyPartID));

			// Deleting an id that no longer exists affects zero rows and therefore throws
			// CEException rather than passing silently.
			if (stmt.executeUpdate() != 1) {
				LOGGER.error(DELETE_ROWCOUNT_ERROR);
				throw new CEException(SERVER_ERROR);
			}

		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Excludes the row with the given id, so a row keeps its own name on update: with name "Left",
	 * procedure 5 and id 7, only another row named "Left" under procedure 5 raises NAME_DUPLICATE.
	 * id and procedureId must both be numeric.
	 */
	public void checkNameRedundance(String name, String procedureId, String id)
			throws CEException, SQLException {

		String sql = "select * from SubBodyPartInfo where SubBodyPartName=? and ProcedureID=? and SubBodyPartID !=?";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			conn = ConnectionPool.getConnection();

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, name);
			stmt.setInt(2, Integer.valueOf(procedureId));
			stmt.setInt(3, Integer.valueOf(id));

			rs = stmt.executeQuery();
			if (rs.next()) {
				throw new CEException(NAME_DUPLICATE);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	public boolean checkExist(String id) throws SQLException {

		// A null, empty or whitespace-only id returns false without touching the database.
		if (StringUtils.isBlank(id)) {
			return false;
		}

		String sql = "select * from  SubBodyPartInfo where SubBodyPartID=?";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;

		boolean result = false;
		try {
			conn = ConnectionPool.getConnection();

			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, Integer.valueOf(L10NBean.escapeForSql(id)));

			rs = stmt.executeQuery();
			if (rs.next()) {
				result = true;
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return result;
	}

	/**
	 * A pageNum or counterPerPage of -1 returns every match, with countOfRecord set to the array
	 * length. Otherwise the page that SqlUtil.toMultiPageSQL builds for those two values is
	 * returned, and countOfRecord holds the total that SqlUtil.getResultCount reports, not the
	 * number of rows on the page.
	 */
	public MultiPageSubBodyPartOBResultSet getMultiPageSubBodyPartRs(
			SubBodyPartOB pio, int pageNum, int counterPerPage)
			throws SQLException, CEException {

		MultiPageSubBodyPartOBResultSet mpRs = new MultiPageSubBodyPartOBResultSet();
		int totalCount = 0;

		if ((pageNum == -1) || (counterPerPage == -1)) {
			mpRs.resultSet = this.getSubBodyPartArray(pio);
			mpRs.countOfRecord = mpRs.resultSet.length;
			return mpRs;
		}

		String sql = getSQLCriteria(pio);

		String disSqlMultiPage = SqlUtil.toMultiPageSQL(pageNum,
				counterPerPage, sql);
		// The connection is taken before the try, and the finally below closes it.
		Connection con = ConnectionPool.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;

		List<SubBodyPartOB> subBodyPartList = new ArrayList<SubBodyPartOB>();

		try {
			stmt = con.prepareStatement(disSqlMultiPage);
			// Binding relies on the placeholder that getSQLCriteria added for the same pio, which
			// the paging wrapper keeps.
			bindSQLCriteria(stmt, pio);
			rs = stmt.executeQuery();
			getSubBodyPartList(rs, subBodyPartList);
			// The total is read from the same statement after the page query has run.
			totalCount = SqlUtil.getResultCount(stmt);
		} catch (Exception e) {
			throw new CEException(e.toString());
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
		mpRs.resultSet = subBodyPartList.toArray(new SubBodyPartOB[subBodyPartList.size()]);
		mpRs.countOfRecord = totalCount;
		return mpRs;
	}

	private SubBodyPartOB[] getSubBodyPartArray(SubBodyPartOB pio)
			throws SQLException {
		String sqlStr = getSQLCriteria(pio);
		LOGGER.debug(sqlStr);
		PreparedStatement pStat = null;
		ResultSet rs = null;
		List<SubBodyPartOB> subBodyPartList = new ArrayList<SubBodyPartOB>();
		Connection conn = null;

		try {
			conn = ConnectionPool.getConnection();

			pStat = conn.prepareStatement(sqlStr);
			bindSQLCriteria(pStat, pio);
			rs = pStat.executeQuery();
			getSubBodyPartList(rs, subBodyPartList);

		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return subBodyPartList.toArray(new SubBodyPartOB[subBodyPartList
				.size()]);
	}

	private void getSubBodyPartList(ResultSet rs, List<SubBodyPartOB> list)
			throws SQLException {
		// A null result set or list adds nothing and raises no error.
		if ((rs == null) || (list == null)) {
			return;
		}
		while (rs.next()) {
			SubBodyPartOB subBodyPart = new SubBodyPartOB();
			subBodyPart.subBodyPartID = NotNullFilter.assertNotNull(rs
					.getString("sp.SubBodyPartID"));
			subBodyPart.subBodyPartName = NotNullFilter.assertNotNull(rs
					.getString("sp.SubBodyPartName"));

			ProcedureInfoOB procedureInfo = new ProcedureInfoOB();
			procedureInfo.procedureId = NotNullFilter.assertNotNull(rs
					.getString("pf.ProcedureID"));
			procedureInfo.procedureName = NotNullFilter.assertNotNull(rs
					.getString("pf.ProcedureName"));
			// ProcedureIDType is selected only by getSQLCriteria's query; a null value becomes an
			// empty string.
			procedureInfo.w_modalityId = StringUtils.defaultString(rs.getString("pf.ProcedureIDType"));

			subBodyPart.procedureInfo = procedureInfo;
			list.add(subBodyPart);
		}
	}

	/**
	 * At most one filter is added, and the name takes precedence: with both name "Left" and
	 * procedureId "5" set, only SubBodyPartName is filtered. With pio null or both fields blank,
	 * every row is listed.
	 */
	private String getSQLCriteria(SubBodyPartOB pio) {
		String sql = "select sp.SubBodyPartID,sp.SubBodyPartName,pf.ProcedureID,pf.ProcedureName,pf.ProcedureIDType from SubBodyPartInfo sp "
				+ "inner join ProcedureInfo pf on sp.ProcedureID=pf.ProcedureID ";

		if (pio != null) {
			if (StringUtils.isNotBlank(pio.subBodyPartName)) {
				sql += "where sp.SubBodyPartName=? ";
			} else if ((pio.procedureInfo != null)
					&& StringUtils.isNotBlank(pio.procedureInfo.procedureId)) {
				sql += "where sp.ProcedureID=?";
			}
		}

		return sql;
	}

	/**
	 * Must follow the same precedence as getSQLCriteria, so that exactly one value is bound when a
	 * placeholder was added and none otherwise.
	 */
	private void bindSQLCriteria(PreparedStatement stmt, SubBodyPartOB pio)
			throws SQLException {
		if (pio != null) {
			if (StringUtils.isNotBlank(pio.subBodyPartName)) {
				// The raw name is bound here, without escapeForSql, as in the insert and update
				// paths.
				stmt.setString(1, pio.subBodyPartName);
			} else if ((pio.procedureInfo != null)
					&& StringUtils.isNotBlank(pio.procedureInfo.procedureId)) {
				// Bound as a string, unlike the int binding used for ProcedureID elsewhere in this
				// class.
				stmt.setString(1, pio.procedureInfo.procedureId);
			}
		}
	}

	/**
	 * Checks a name against one procedure with no id excluded, so it suits a row that does not
	 * exist yet; procedureId must be numeric.
	 */
	public void assertNameAndProcesureIdDoesNotExist(String subBodyPartName, String procedureId) throws SQLException, CEException
	{
		String sql = "select * from SubBodyPartInfo where SubBodyPartName=? and ProcedureID=?";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			conn = ConnectionPool.getConnection();

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, subBodyPartName);
			stmt.setInt(2, Integer.valueOf(procedureId));

			rs = stmt.executeQuery();
			if (rs.next()) {
				throw new CEException(NAME_DUPLICATE);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}	
	}
}
