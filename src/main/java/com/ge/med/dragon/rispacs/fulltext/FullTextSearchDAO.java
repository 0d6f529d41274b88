/*
 * Reads and writes the table of configured full-text fields, and streams the exam rows to be
 * indexed. The add, delete, update and filtered-list methods each take a pooled connection, run
 * one statement and close everything in finally. Streaming uses shared fields instead:
 * initializeResultSet opens a query connection and cursor, loadNextBatch pulls rows from it, and
 * closeDatabase releases all three when rows run out, on error or on reset. One instance can hold
 * only one open scan, and loadNextBatch needs a successful initializeResultSet first.
 */
package com.ge.med.dragon.rispacs.fulltext;

import com.ge.med.Pair;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.fulltextsearch.FullTextSearchFieldInfo;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FullTextSearchDAO {
	
	private static final Logger logger = Logger.getLogger(FullTextSearchDAO.class);
	
	private static final String ADD_FULLTEXTSEARCHFIELD = "INSERT INTO fulltextsearch_field(field_tag, field_type, field_modifiable) VALUES(?, ? ,?)";
	private static final String DELETE_FULLTEXTSEARCHFIELD = "DELETE FROM fulltextsearch_field WHERE field_id = ?";
	private static final String UPDATE_FULLTEXTSEARCHFIELD = "UPDATE fulltextsearch_field SET field_tag = ?, field_type = ? WHERE field_id = ?";
	
	/**
	 * The always-true 1<>0 lets disFullTextSearchFields append each filter as " AND column = ?"
	 * with no special case for the first one.
	 */
	private static final String GET_FULLTEXTSEARCHFIELD = "SELECT field_id, field_tag, field_type, field_modifiable FROM fulltextsearch_field WHERE 1<>0";
	
	/**
	 * Fixed exam condition handed to SqlUtil.getExamSQL for the indexing scan.
	 */
	private static final String SEARCH_CONDITION = "<?xml version='1.0' encoding='utf-8'?><fields><column name=\"e:WAIT,0014\" value=\"6\"/></fields>";
	
	/**
	 * Cursor state of the single open scan, set by initializeResultSet and set back to null by
	 * closeDatabase.
	 */
	private ResultSet resultSet;
	/**
	 * True from a successful initializeResultSet until a read finds no more rows, a read fails, or
	 * reset runs.
	 */
	private boolean hasMore;
	private Connection connection;
	private Statement statement;
	
	public void addFullTextSearchField(FullTextSearchFieldInfo fullTextSearchField) throws SQLException {
		// These locals shadow the connection field, so the one-statement methods never touch an
		// open scan.
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(ADD_FULLTEXTSEARCHFIELD);
			logger.debug(ADD_FULLTEXTSEARCHFIELD + "; parameters : " + fullTextSearchField.fieldTag + ", " + fullTextSearchField.fieldType + ", "+ fullTextSearchField.fieldModifiable);
			ps.setString(1, fullTextSearchField.fieldTag);
			ps.setInt(2, fullTextSearchField.fieldType);
			ps.setInt(3, fullTextSearchField.fieldModifiable);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, null);	
		}
	}
	
	public void deleteFullTextSearchField(int fullTextSearchFieldID) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(DELETE_FULLTEXTSEARCHFIELD);
			logger.debug(DELETE_FULLTEXTSEARCHFIELD + "; parameters : " + fullTextSearchFieldID);
			ps.setInt(1, fullTextSearchFieldID);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, null);	
		}
	}
	
	/**
	 * Filters only by the values that are given: a blank tag and type 0 list every row, while tag
	 * "X" and type 2 build "... WHERE 1<>0 AND field_tag = ? AND field_type = ?" bound to "X" and
	 * "2".
	 */
	public List<FullTextSearchFieldInfo> disFullTextSearchFields(FullTextSearchFieldInfo fullTextSearchField) throws SQLException {
		List<FullTextSearchFieldInfo> result = new ArrayList<FullTextSearchFieldInfo>();
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder(GET_FULLTEXTSEARCHFIELD);
			List<Pair> parameters = getParametersWithFullTextSearchField(fullTextSearchField);
			for (Pair pair : parameters) {
				sql.append(" AND ").append(pair.key).append(" = ?");
			}
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(sql.toString());
			
			// Binds each value as a string, in the order the clauses were appended.
			for (int i = 0; i < parameters.size(); i++) {
				ps.setString(i + 1, parameters.get(i).value);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				FullTextSearchFieldInfo ob = new FullTextSearchFieldInfo();
				ob.fieldID = rs.getInt("field_id");
				ob.fieldTag = rs.getString("field_tag");
				ob.fieldType = rs.getShort("field_type");
				ob.fieldModifiable = rs.getShort("field_modifiable");
				result.add(ob);
			}
			return result;
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, rs);	
		}
	}

	/**
	 * Column names come from this fixed pair of names; only the values reach the placeholders.
	 */
	private List<Pair> getParametersWithFullTextSearchField(
			FullTextSearchFieldInfo fullTextSearchField) {
		List<Pair> parameters = new ArrayList<Pair>();
		if (!StringUtils.isEmpty(fullTextSearchField.fieldTag)) {
			Pair pair = new Pair("field_tag", fullTextSearchField.fieldTag);
			parameters.add(pair);
		}
		if (fullTextSearchField.fieldType != 0) {
			Pair pair = new Pair("field_type", fullTextSearchField.fieldType + "");
			parameters.add(pair);
		}
		return parameters;
	}

	/**
	 * Changes the tag and type of the row with this fieldID and leaves field_modifiable as it is.
	 */
	public void updateFullTextSearchField(FullTextSearchFieldInfo fullTextSearchField) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(UPDATE_FULLTEXTSEARCHFIELD);
			logger.debug(UPDATE_FULLTEXTSEARCHFIELD + "; parameters : " + fullTextSearchField.fieldTag + "; " + fullTextSearchField.fieldType
						+ "; " + fullTextSearchField.fieldID);
			ps.setString(1, fullTextSearchField.fieldTag);
			ps.setInt(2, fullTextSearchField.fieldType);
			ps.setInt(3, fullTextSearchField.fieldID);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, null);	
		}
	}
	
	public boolean initializeResultSet(String[] tags) {
		boolean result = false;
		
		// Kept in the field because the cursor must outlive this call.
		connection = ConnectionPool.getQueryConnection();
		statement = null;
		
		try {
			String sql = SqlUtil.getExamSQL(SEARCH_CONDITION,tags);
			
			// Drops everything from ORDER BY onward; if the SQL has no ORDER BY, substring throws,
			// and the catch closes up and returns false.
			int indexOfOrderBy = sql.indexOf("ORDER BY");
			sql = sql.substring(0, indexOfOrderBy);
			logger.debug("SQL: " + sql);
			// A forward-only, read-only cursor: loadNextBatch can pass through it only once, from
			// the start.
			statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			statement.setFetchSize(Integer.MIN_VALUE);
			  
			resultSet = statement.executeQuery(sql);
			hasMore = true;
			result = true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			closeDatabase();
		}
		
		return result;
	}
	
	/**
	 * Returns up to count rows, with each cell as a string and SQL NULL turned into "", so a
	 * 5-column row is a String[5]. Fewer rows than count means the cursor ran out, hasMore turned
	 * false and the connection was closed. Any error ends the scan the same way and returns the
	 * rows read so far; this includes calling with no open scan, which gives an empty array.
	 */
	public String[][] loadNextBatch(int count) {
		List<String[]> listResult = new ArrayList<String[]>();
		
		try {
			ResultSetMetaData rsMetaData = resultSet.getMetaData();
			int colSize = rsMetaData.getColumnCount();
			
			int i = 0;
			do {
				if (!resultSet.next()) {
					// result set exhausted: release the streaming connection
					hasMore = false;
					// The cursor's connection is closed here when rows run out; a scan
					// stopped early keeps it open until reset.
					closeDatabase();
					break;
				}
				String[] row = new String[colSize];

				for (int j = 0; j < colSize; j++) {
					String value = resultSet.getString(j + 1);
					if (value != null) {						
						row[j] = value;
					} else {
						row[j] = "";
					}
				}

				listResult.add(row);
			} while (++i != count);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			hasMore = false;
			closeDatabase();
		}

		return listResult.toArray(new String[0][0]);
	}
	
	/**
	 * Releases connection, statement and result set together, and clears the fields so the next
	 * initializeResultSet starts fresh.
	 */
	private void closeDatabase() {
		DatabaseUtil.safeCloseAll(connection, statement, resultSet);
		connection = null;
		statement = null;
		resultSet = null;
	}
	
	public boolean hasMore() {
		return hasMore;
	}

	/**
	 * Closes the cursor and drops its reference.
	 */
	public void reset() {
		closeDatabase();
		resultSet = null;
		hasMore = false;
	}
}
