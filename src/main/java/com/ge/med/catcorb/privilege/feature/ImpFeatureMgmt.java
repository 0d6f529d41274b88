/*
 * Serves the feature-management web service operation that reads every row of the pfeature table
 * ordered by featureindex, converts the rows into FeatureInfoOB objects and fills in each object's
 * combined name. Connection, statement and result set are released together in the finally block.
 * Any failure is logged and reported to the caller as a ServException carrying the localized
 * server-error text.
 */
package com.ge.med.catcorb.privilege.feature;

import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.FeatureInfoOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "FeatureMgmtService", endpointInterface = "com.ge.med.catcorb.privilege.feature.FeatureMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpFeatureMgmt implements FeatureMgmtOperations {

	private static final String SERVER_ERROR = Messages.getString("ServerError");
    private static final Logger logger = Logger.getLogger(ImpFeatureMgmt.class);

	@Override
	public FeatureInfoOB[] disFeatureInfo() throws ServException {
	    String sql = "select * from pfeature order by featureindex ";
		Connection connection = ConnectionPool.getConnection();
		FeatureInfoOB[] feaOb = null;
		ResultSet rs = null;
        Statement statement = null;
		try {
			statement = connection.createStatement();
			rs = statement.executeQuery(sql);
			feaOb = TypeConvert.resultSetToFeOb(rs);
			if (feaOb.length > 0) {					
                int len = feaOb.length;
				for (int i = 0; i < len; i++) {
					// Joins app, module and feature names with underscores, so app "RIS", module
					// "Reg" and feature "Edit" give "RIS_Reg_Edit".
					feaOb[i].featureNameAll = feaOb[i].appName + "_"
							+ feaOb[i].moduleName + "_" + feaOb[i].featureName;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, rs);
		}
		return feaOb;
	}

}
