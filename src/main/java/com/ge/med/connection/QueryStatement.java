/*
 * Runs raw SQL through a single JDBC Connection supplied at construction and turns the results
 * into DataMod objects, string tables or handler-defined objects. Each instance method opens its
 * own Statement from that connection, executes the SQL, converts the result, and closes the
 * statement and result set in a finally block. None of the methods calls con.close(). The static
 * getResult instead uses a Statement the caller passes in, and closes only the ResultSet it opens.
 */
package com.ge.med.connection;

import com.ge.med.DataMod;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class QueryStatement {
	private static final Logger LOGGER = Logger
			.getLogger(QueryStatement.class);
	/**
	 * Shared by every instance method; it is set only by the constructor.
	 */
	private Connection con;

	public QueryStatement(Connection con) {
		this.con = con;
	}

	/**
	 * 執行SQL update語句的辅助方法.
	 * 
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public boolean executeUpdate(String sql) throws SQLException {
		Statement stmt = null;
		try {

			stmt = con.createStatement();
			// Returns true only when at least one row is affected, so an UPDATE matching nothing
			// gives false.
			return stmt.executeUpdate(sql) > 0;
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * 執行SQL query語句的辅助方法.
	 * 
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	public DataMod executeQuery(String sql) throws Exception {

		DataMod dataMod = null;
		Statement stmt = null;
		ResultSet rs = null;
		TypeConvert typeConvert = new TypeConvert();
		try {

			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			dataMod = typeConvert.resultSetToConvert(rs, "GUI");

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// The exception is logged and rethrown, so the caller still sees it, and the finally
			// block closes the statement and result set either way.
			throw e;
		} finally {
			DatabaseUtil.safeCloseAll(null, stmt, rs);
		}
		// If the conversion returned null, an empty DataMod is returned instead, so this method
		// never returns null.
		if (dataMod == null) {
			dataMod = new DataMod();
		}

		LOGGER.debug("datamod tablename===" + dataMod.tableName);
		return dataMod;
	}

	public static String[][] getResult(Statement statement, String sql)
			throws SQLException {

		ResultSet re = null;
		List<String[]> listResult = new ArrayList<String[]>();

		int colSize;

		try {
			re = statement.executeQuery(sql);
			ResultSetMetaData rsMetaData = re.getMetaData();

			colSize = rsMetaData.getColumnCount();

			while (re.next()) {
				String[] row = new String[colSize];
				for (int j = 0; j < colSize; j++) {
					// JDBC columns are 1-based, hence j + 1; a null value is stored as an empty
					// string, so rows never contain null.
					String temStr = re.getString(j + 1);
					if (temStr != null) {
						row[j] = temStr;
					} else {
						row[j] = "";
					}
				}

				listResult.add(row);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(re);
		}
		// With no rows the list is empty and a zero-length array is returned.
		return listResult.toArray(new String[listResult.size()][colSize]);

	}

	public String[][] executeQueryExt(String sql) throws SQLException {
		LOGGER.debug(sql);
		String[][] dataMod = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {

			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs == null) {
				return new String[0][];
			} else if (!rs.next()) {
				return new String[0][];
			} else {
				dataMod = TypeConvert.resultSetToConvert(rs);
			}

		} finally {
			DatabaseUtil.safeCloseAll(null, stmt, rs);
		}
		if (dataMod == null)
			return new String[0][];
		LOGGER.debug("dataMod===" + dataMod.length);
		return dataMod;
	}

	/**
	 * 執行SQL query語句的辅助方法.需要返回ResultSet
	 * 
	 * @param sql
	 * @param handler
	 * @return Object
	 * @throws SQLException
	 */
	public Object executeQueryExT(String sql, ResultSetHandler handler)
			throws SQLException {
		// Returns null rather than throwing when there is no open connection; a handler may also
		// return null.
		if (con == null || con.isClosed()) {
			return null;
		}
		Statement stmt = null;
		ResultSet rs = null;
		try {

			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			// The handler must not close rs or keep it, because the finally block closes rs and
			// then stmt once the handler returns.
			return handler.handleResultSet(rs);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	public String[] executeQueryExt3(String sql) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (con == null || con.isClosed()) {
				return new String[0];
			}

			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs == null) {
				return new String[0];
			} else if (!rs.next()) {
				return new String[0];
			} else {
				// Rewinds so that resultToOBArr starts reading from the first row.
				rs.beforeFirst(); // rs.next() above moved the cursor down
				return TypeConvert.resultToOBArr(rs);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Callback used by executeQueryExT to turn an open ResultSet into any result object.
	 */
	public interface ResultSetHandler {
		/**
		 * Handles a result set.
		 * 
		 * @param rs
		 *            The result set to handle.
		 *            该参数在该方法中不应该被关闭,所有的资源回收将由调用者处理.
		 * @return The result object or <tt>null</tt> if there are no results.
		 * @throws SQLException
		 *             When a database error occurs.
		 */
		public Object handleResultSet(ResultSet rs) throws SQLException;
	}
}
