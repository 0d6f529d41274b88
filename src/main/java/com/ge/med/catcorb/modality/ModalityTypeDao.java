/*
 * Loads the modality types allowed by a permission condition map. ModalityTypeSqlBuilder turns the
 * map into SQL, which runs on a pooled connection, and each row becomes a ModalityTypeInfoOB
 * holding an ID and a name.
 */
package com.ge.med.catcorb.modality;

import com.ge.med.catcorb.ModalityTypeInfoOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.ModalityTypeSqlBuilder;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.SqlBuilder;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ModalityTypeDao {
	private static final Logger logger = Logger.getLogger(ModalityTypeDao.class);
	
	/**
	 * SQLException propagates to the caller. The finally block closes the result set, statement
	 * and connection whether or not the query succeeds. No rows give a zero-length array.
	 */
	public ModalityTypeInfoOB[] getModalityTypeWithPermission(Map<String, String> conditionMap) throws SQLException {
		SqlBuilder builder = new ModalityTypeSqlBuilder();
		String sql = builder.getSql(conditionMap);
		Connection connection = null;
		Statement statement = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.createStatement();
			logger.debug(sql);
			results = statement.executeQuery(sql);
			List<ModalityTypeInfoOB> modalityTypes = new ArrayList<ModalityTypeInfoOB>();
			while (results.next()) {
				ModalityTypeInfoOB modalityType = new ModalityTypeInfoOB();
				// Columns are read by table-qualified labels, and defaultString turns a SQL NULL
				// into an empty string.
				modalityType.id = StringUtils.defaultString(results.getString("ModalityTypeInfo.ModalityTypeID"));
				modalityType.name = StringUtils.defaultString(results.getString("ModalityTypeInfo.ModalityTypeName"));
				modalityTypes.add(modalityType);
			}
			return modalityTypes.toArray(new ModalityTypeInfoOB[0]);
		} finally {
			DatabaseUtil.safeCloseResultSet(results);
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
}
