/*
 * Loads the department, modality, procedure and procedure-step tree as a table of strings.
 * getDepartmentExt takes a pooled connection and runs the query built by getSqlByUser. It hands
 * the result set to TypeConvert to get String[][] and closes connection, statement and result set
 * in finally.
 */
package com.ge.med.rispacs;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class InterfaceInfo {
	
	private static final String DATABASE_ERROR = Messages.getString("InterfaceInfo.DatabaseError"); //$NON-NLS-1$

	
	private static final Logger logger = Logger.getLogger(InterfaceInfo.class) ;
	
	public String[][] getDepartmentExt(String user) throws ServException{
		String[][] dept = null;
		String sql = getSqlByUser(user);
		// The connection is taken before the try, so a failure here reaches the caller unchanged
		// instead of as ServException.
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			dept = TypeConvert.resultSetToConvert(rs);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// A failure in the query or the conversion is logged with its cause and reaches the
			// caller only as the localized database error text.
			throw new ServException(DATABASE_ERROR);
		}finally{
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}

		return dept;
	}

	/**
	 * Builds the department / modality / procedure tree query; the same query is used for every user.
	 */
	private String getSqlByUser(String user) {
		String sql;
			// Rows come from an inner join chain: department to modality by deptid, modality to
			// procedure through ProcedureIDType, then step, diagnosis group and modality type.
			// Steps with status 'disactive' and modalities whose is_valid is not 1 drop out.
			sql = " SELECT a.deptname,a.deptid, a.tag ,b.ModalityName,b.ModalityID,b.DefaultInterval, " +
					"b.DefaultStartTime, b.DefaultEndTime, c.ProcedureName, c.ProcedureID, " +
					"d.ProcedureStepName, d.ProcedureStepID, f.ModalityTypeName, " +
					"e.DiagGroupID, e.DiagGroupName, d.BodyPart, d.IsEnhanced, d.WorkLoad, " +
					"b.ModalityAbbr, d.shortcutkey, f.ModalityTypeId,d.allow_direct_arrived, a.report_relation_type " +
					"FROM modalitydept a, ModalityInfo b, ProcedureInfo c, ProcedureStepInfo d, " +
					"DiagnosisGroupInfo e, ModalityTypeInfo f " +
					"WHERE a.deptid = b.deptid AND b.ModalityID = c.ProcedureIDType " +
					"AND c.ProcedureID = d.ProcedureID AND d.DiagGroupID = e.DiagGroupID " +
					"AND b.ModalityTypeID = f.ModalityTypeID " +
					"AND d.Status <> 'disactive' AND b.is_valid = 1 " ;			
		
		
		// At each tree level, ISNULL(treeindex) puts rows without a tree index after those with
		// one, then the tree index orders them, and the name breaks ties.
		sql += "order by ISNULL(a.treeindex), a.treeindex, a.deptname, ISNULL(b.treeindex), b.treeindex, b.ModalityName, " +
				"ISNULL(c.TreeIndex), c.TreeIndex, c.ProcedureName, " +
				"ISNULL(d.TreeIndex), d.TreeIndex, d.ProcedureStepName";
		
		logger.debug("department=="+sql);
		return sql;
	}
	

}
