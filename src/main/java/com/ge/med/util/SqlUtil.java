/*
 * Builds SQL text. Instance methods write UPDATE and INSERT statements with one placeholder per
 * field for the table given at construction. Static methods add MySQL paging (SQL_CALC_FOUND_ROWS,
 * LIMIT, FOUND_ROWS), read LAST_INSERT_ID and build join fragments. They also turn XML search
 * conditions into a query by appending the SearchSqlFactory builders' output in the order SELECT,
 * FROM, WHERE, GROUP BY, ORDER BY. Paged queries and getResultCount go together: the count is only
 * meaningful right after the paged query on the same connection.
 */
package com.ge.med.util;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.search.ISqlBuilder;
import com.ge.med.dragon.rispacs.search.SearchSqlFactory;
import com.ge.med.dragon.rispacs.search.SearchSqlStatements;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlUtil {
	public static final String SELECT = "SELECT";

	public static final String FROM = "FROM";

	public static final String WHERE = "WHERE";

	public static final String GROUPBY = "GROUP BY";

	public static final String LIKE = "LIKE";
	
	public static final String NOT_LIKE = "NOT LIKE";

	public static final String ORDERBY = "ORDER BY";

	public static final String DISTINCT = "DISTINCT";

	public static final String AND = "AND";

	public static final String OR = "OR";

	public static final String IN = "IN";

	public static final String DESC = "DESC";

	public static final String LEFT_JOIN = "LEFT JOIN";

	public static final String RIGHT_JOIN = "RIGHT JOIN";

	public static final String INNER_JOIN = "INNER JOIN";
	
	public static final String STRAIGHT_JOIN = "STRAIGHT_JOIN";
	
	public static final String ON = "ON";
	
	public static final String NULL = "IS NULL";
	
	public static final String TIMESTAMP = "TIMESTAMP"; 
	
	public static final String SET_CHAINED_OFF = "SET CHAINED OFF";
	
	public static final String COUNT = "COUNT";
	
	public static final String NOT_IN = "NOT IN";

	/**
	 * Null when the no-argument constructor is used; getUpdateSQL then returns null, and
	 * getInsertSQL writes the text "null" as the table name.
	 */
	private String tableName;
	
	public SqlUtil(String tableName) {
		this.tableName = tableName;
	}
	
	public SqlUtil() {
		
	}

	/**
     * 返回一个"UPDATE"的SQL语句
     * 
     * @param fieldsFrontClause
     *            用半角逗号分割的字段名字符串，表示需要更新的字段 （注意顺序）
     * @param fieldsBehindClause
     *            用半角逗号分割的字段名字符串，表示作为条件的字段
     * @return SQL语句
     */
    public String getUpdateSQL(String fieldsFrontClause,
            String fieldsBehindClause) {
        StringBuilder sql = new StringBuilder();
        
        // fieldsBehindClause is not checked here and must be non-null.
        if (tableName == null || fieldsFrontClause == null) return null;
        sql.append("UPDATE ").append(tableName).append(" SET ");
        // For fields "a,b" and condition "id" the result is "UPDATE t SET a=?,b=? WHERE id=?", so
        // parameters bind in that order: the SET values first, then the conditions. Names are not
        // trimmed.
        String[] fields = fieldsFrontClause.split(",");
        for (int i = 0; i < fields.length; i++) {
            if (i != 0) {
                sql.append(",");
            }
            sql.append(fields[i]).append("=?");
        }
        
        fields = fieldsBehindClause.split(",");
        // split always returns at least one element, so WHERE is always appended.
        if (fields.length > 0) {
            sql.append(" WHERE ");
        }
        for (int i = 0; i < fields.length; i++) {
            if (i != 0) {
                sql.append(" AND ");
            }
            sql.append(fields[i]).append("=?");
        }

        return sql.toString();
    }

    /**
     * 返回一个"INSERT"的SQL语句
     * 
     * @param fieldsFrontClause
     *            用半角逗号分割的字段名字符串，表示需要添加的字段
     * @return SQL语句
     */
    public String getInsertSQL(String fieldsFrontClause) {
        StringBuilder sql = new StringBuilder();
        
        sql.append("INSERT INTO ").append(tableName).append(" (");
        StringBuilder sql1 = new StringBuilder();
        // For "a,b" the two builders produce "INSERT INTO t (a,b) VALUES (?,?)"; one placeholder
        // per field, in field order.
        String[] fields = fieldsFrontClause.split(",");
        for (int i = 0; i < fields.length; i++) {
            if (i != 0) {
                sql.append(",");
                sql1.append(",");
            }
            sql.append(fields[i]);
            sql1.append("?");
        }
        sql.append(") VALUES (").append(sql1).append(")");

        return sql.toString();
    }
    
    public static int getResultCount(Statement statement) throws SQLException{
    	int resultCount = 0;
    	
    	ResultSet re = null;
    	try {
    		// FOUND_ROWS reports the total row count of the last SQL_CALC_FOUND_ROWS query on the
    		// same connection, so call it right after the query built by toMultiPageSQL. The
    		// caller's statement is not closed.
    		re = statement.executeQuery("SELECT FOUND_ROWS()");
    		if (re.next()) {
    			resultCount = re.getInt("FOUND_ROWS()");
    		}
    	} finally {
    		DatabaseUtil.safeCloseResultSet(re);
    	}
    	
    	return resultCount;
    }
   
    public static int getStartIndex(String pageNum, String countPerPage) {
		return getStartIndex(StringTools.String2Int(pageNum), StringTools.String2Int(countPerPage));
	}

	public static int getStartIndex(int pageNum, int counterPerPage) {
		// Zero-based row offset: page 3 at 20 per page gives 40, and page 1 gives 0.
		return (pageNum - 1 )* counterPerPage;
	}
	
	public static String toMultiPageSQL(int pageNum, int counterPerPage, String disSql) {
		// The first "select " is found case-insensitively (the trailing space is required), while
		// the SQL_CALC_FOUND_ROWS check is case-sensitive.
		if(disSql != null && disSql.toLowerCase().indexOf("select ") != -1
				&& disSql.indexOf("SQL_CALC_FOUND_ROWS") == -1) {
			disSql = disSql.substring(0, disSql.toLowerCase().indexOf("select ") + "select ".length())
	 				+ "SQL_CALC_FOUND_ROWS " + disSql.substring(disSql.toLowerCase().indexOf("select ")  + "select ".length(), disSql.length());
		}
        // For "SELECT a FROM t", page 2 with 10 per page, this yields "SELECT SQL_CALC_FOUND_ROWS
        // a FROM t LIMIT 10,10".
        String disSql_multiPage = disSql + " LIMIT " + getStartIndex(pageNum, counterPerPage) + "," + counterPerPage;
        return disSql_multiPage;
    }
	
	public static String toMultiPageSQL(String pageNum, String counterPerPage,
			String disSql) {
		return toMultiPageSQL(StringTools.String2Int(pageNum),
				StringTools.String2Int(counterPerPage), disSql);
	}
	
	/**
	 * 从xml查询条件转换到SQL语句（分页）
	 * 
	 * @param xmlcond
	 *            xml查询条件
	 * @param tags
	 *            查询的标签
	 * @param mainTable
	 *            主表名
	 * @param countPerPage
	 *            每页显示条数
	 * @param pageNum
	 *            当前页码
	 * @return SQL语句
	 */
	public static String getSQL(final String xmlcond, final String[] tags,
			String mainTable, int countPerPage, int pageNum) {
		StringBuffer buffer = new StringBuffer();
		getBasicSQL(xmlcond, tags, mainTable, buffer);
		
		String sql = null;
		// Paging is skipped only when both values are 0; a single 0 still goes through
		// toMultiPageSQL.
		if (countPerPage == 0 && pageNum == 0) {
			sql = buffer.toString();
		} else {
			sql = toMultiPageSQL(pageNum, countPerPage, buffer.toString());
		}
		
		return sql;
	}
	
	/**
	 * 从xml查询条件转换到SQL语句（不分页）
	 * 
	 * @param xmlcond
	 *            xml查询条件
	 * @param tags
	 *            查询的标签
	 * @return SQL语句
	 */
	public static String getExamSQL(final String xmlcond, final String[] tags) {
		// Unpaged search with ExamInfo as the main table.
		return getSQL(xmlcond, tags, "ExamInfo", null, null);
	}
	
	/**
	 * 从xml查询条件转换到SQL语句（不分页）
	 * 
	 * @param xmlcond
	 *            xml查询条件
	 * @param tags
	 *            查询的标签
	 * @param mainTable
	 *            主表名
	 * @return SQL语句
	 */
	public static String getSQL(final String xmlcond, final String[] tags, String mainTable) {
		return getSQL(xmlcond, tags, mainTable, null, null);
	}
	
	/**
	 * 从xml查询条件转换到SQL语句
	 * 
	 * @param xmlcond
	 *            xml查询条件
	 * @param tags
	 *            查询的标签
	 * @param mainTable
	 *            主表名
	 * @param countPerPage
	 *            每页显示条数
	 * @param pageNum
	 *            当前页码
	 * @return SQL语句
	 */
	public static String getSQL(final String xmlcond, final String[] tags,
			String mainTable, String countPerPage, String pageNum) {
		// Both null means no paging; otherwise both strings are converted with
		// StringTools.String2Int and passed on.
		if (countPerPage == null && pageNum == null) {
			return getSQL(xmlcond, tags, mainTable, 0, 0);
		}
		
		return getSQL(xmlcond, tags, mainTable, StringTools
				.String2Int(countPerPage), StringTools.String2Int(pageNum));
	}
	
	private static void getBasicSQL(String xmlcond, String[] tags,
			String mainTable, StringBuffer sql) {
		// Fragments are appended in clause order with no separator added between them.
		SearchSqlFactory searchSqlFactory = SearchSqlFactory.getInstance();
		SearchSqlStatements sqlStatements = new SearchSqlStatements(xmlcond, tags);
		sqlStatements.setMainTable(mainTable);
		ISqlBuilder sqlBuilder = searchSqlFactory.getSqlBuilder(SqlUtil.SELECT,
				sqlStatements);
		sql.append(sqlBuilder.getSql());
		sqlBuilder = searchSqlFactory.getSqlBuilder(SqlUtil.FROM,
				sqlStatements);
		sql.append(sqlBuilder.getSql());
		sqlBuilder = searchSqlFactory.getSqlBuilder(SqlUtil.WHERE,
				sqlStatements);
		sql.append(sqlBuilder.getSql());
		sqlBuilder = searchSqlFactory.getSqlBuilder(SqlUtil.GROUPBY,
				sqlStatements);
		sql.append(sqlBuilder.getSql());
		sqlBuilder = searchSqlFactory.getSqlBuilder(SqlUtil.ORDERBY,
				sqlStatements);
		sql.append(sqlBuilder.getSql());
	}
	
	/**
     * 获取以前插入了某一列的自增ID
     * @param conn 当前连接
     * @return 所希望的ID值
     * @throws SQLException 
     */
    public static int getInsertId(Connection conn) throws SQLException {
		ResultSet rs = null;
		Statement st = null;
		try {
			st = conn.createStatement();
			// LAST_INSERT_ID is per connection, so this must use the connection that did the
			// insert.
			rs = st.executeQuery("SELECT LAST_INSERT_ID()");
			
			//获取序号返回
			if (rs.next()) {
				return rs.getInt(1);
			}

			// A query that returns no row is reported as an SQLException instead of a default id.
			throw new SQLException("GET LAST INSERT ID ERROR");
		} finally {
			// The result set is closed before its statement; the connection stays open.
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(st);
		}
	}
    
    public static String getLeftJoinSQL(String tablename, String primaryKey,
			String foreignKey) {
		return getJoinSQL(tablename, primaryKey, foreignKey, LEFT_JOIN);
	}

	public static String getRightJoinSQL(String tablename, String primaryKey,
			String foreignKey) {
		return getJoinSQL(tablename, primaryKey, foreignKey, RIGHT_JOIN);
	}

	public static String getInnerJoinSQL(String tablename, String primaryKey,
			String foreignKey) {
		return getJoinSQL(tablename, primaryKey, foreignKey, INNER_JOIN);
	}

	public static String getJoinSQL(String tablename, String primaryKey,
			String foreignKey, String joinType) {
		StringBuilder buffer = new StringBuilder();
		
		// getLeftJoinSQL("r", "a.id", "r.aid") yields "LEFT JOIN r", then the ON text from
		// StringTools.concatWithSpace, then "a.id=r.aid".
		buffer.append(joinType).append(" ").append(tablename)
				.append(StringTools.concatWithSpace(ON)).append(
						getEqualSQL(primaryKey, foreignKey));
		
		return buffer.toString();
	}

	public static String getEqualSQL(String primaryKey, String foreignKey) {
		StringBuilder buffer = new StringBuilder();
		
		buffer.append(primaryKey).append("=").append(foreignKey);
		
		return buffer.toString();
	}
	
	/**
	 * 从查询语句对象转换到SQL语句（不分页）
	 * 
	 * @param sqlStatements
	 *            查询语句对象
	 * @param sql
	 *            用于拼接SQL语句的缓冲
	 */
	public static void getBasicSQL(SearchSqlStatements sqlStatements,
			StringBuilder sql) {
		// Same clause order as the private overload, but it uses the caller's statements object,
		// so any main table must already be set on it.
		SearchSqlFactory searchSqlFactory = SearchSqlFactory.getInstance();

		ISqlBuilder sqlBuilder = searchSqlFactory.getSqlBuilder(SqlUtil.SELECT,
				sqlStatements);
		sql.append(sqlBuilder.getSql());
		sqlBuilder = searchSqlFactory.getSqlBuilder(SqlUtil.FROM,
				sqlStatements);
		sql.append(sqlBuilder.getSql());
		sqlBuilder = searchSqlFactory.getSqlBuilder(SqlUtil.WHERE,
				sqlStatements);
		sql.append(sqlBuilder.getSql());
		sqlBuilder = searchSqlFactory.getSqlBuilder(SqlUtil.GROUPBY,
				sqlStatements);
		sql.append(sqlBuilder.getSql());
		sqlBuilder = searchSqlFactory.getSqlBuilder(SqlUtil.ORDERBY,
				sqlStatements);
		sql.append(sqlBuilder.getSql());
	}
}
