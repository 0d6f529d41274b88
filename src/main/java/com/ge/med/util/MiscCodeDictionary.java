/*
 * Loads every row of the dic_misc table into CodeDictionary objects for
 * MiscCodeDictionaryOperations, opening and closing one connection per call.
 */
package com.ge.med.util;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.dictionary.CodeDictionary;
import com.ge.med.dragon.rispacs.dictionary.MiscCodeDictionaryOperations;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MiscCodeDictionary implements MiscCodeDictionaryOperations {
	private static final Logger logger = Logger.getLogger(MiscCodeDictionary.class);
	/**
	 * 取得所有的代码字典
	 * 
	 * @return 代码字典集
	 * @throws ServException
	 *             数据库操作异常
	 */
	public CodeDictionary[] getAllCodeDictionary() throws ServException {
		Connection con = null;
		Statement stmt = null;
		ResultSet re = null;
		// No WHERE or ORDER BY: all rows come back, in whatever order the database returns them.
		String sql = "select dic_misc_code_type,code_value,code_desc from dic_misc";
		try {
			con = ConnectionPool.getConnection();
			stmt = con.createStatement();
			re = stmt.executeQuery(sql);
			List<CodeDictionary> dictionaries = new ArrayList<CodeDictionary>();
			while (re.next()) {
				CodeDictionary dic = new CodeDictionary();
				dic.codeType = re.getString("dic_misc_code_type");
				dic.code = re.getString("code_value");
				dic.displayName = re.getString("code_desc");
				dictionaries.add(dic);
			}
			// An empty table yields a zero-length array, not null.
			return dictionaries.toArray(new CodeDictionary[0]);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			// Only the SQLException's message is carried into ServException; the stack trace goes
			// to the log.
			throw new ServException(e.getMessage());
		} finally {
			// Closed in reverse order of opening, inside finally so it also runs after a failed
			// query.
			DatabaseUtil.safeCloseResultSet(re);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
	}
}
