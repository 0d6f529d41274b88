/*
 * Fetches department rows for one department id. A DeptInfoOB probe holding only that id is turned
 * into query text by ValueObjParser in select mode and run on a pooled connection. Each row is
 * then converted back into a DeptInfoOB, with AttriToValDeptInfo supplying the column mapping.
 */
package com.ge.med.catcorb.deptinfo;

import com.ge.med.catcorb.DeptInfoOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DeptInfoAgent {

	private static final String SERVER_ERROR = Messages
			.getString("ServerError");
	private static final String SELECT = "sel";
	private static final Logger logger = Logger.getLogger(DeptInfoAgent.class);

	/**
	 * get deptinfo by depid
	 * @param deptID -the deptid 
	 * @return the resultset in the form of DeptInfoOB
	 * @throws CEException 
	 */
	public DeptInfoOB[] getDeptInfoArrayByID(String deptID)
			throws CEException {
		DeptInfoOB dept = new DeptInfoOB();
		dept.deptId = deptID;
		ValueObjParser vop = new ValueObjParser(SELECT);
		// Parsing happens before the try and before a connection is taken, so an exception here
		// propagates unwrapped.
		String disSql = vop.parse(dept);
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		DeptInfoOB[] deptOb = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(disSql);
			AttriToValDeptInfo atv = new AttriToValDeptInfo();
			Object[] obTem = TypeConvert.resultToOBArr(rs, dept, atv);
			int len = obTem.length;
			deptOb = new DeptInfoOB[len];
			for (int i = 0; i < len; i++) {
				deptOb[i] = (DeptInfoOB) obTem[i];
			}
		} 
		catch (Exception e) {
			// Any failure while querying or converting becomes a CEException with the ServerError
			// message, including a row object that does not cast to DeptInfoOB.
			throw new CEException(SERVER_ERROR);
		}
		finally{
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return deptOb;
	}

}
