/*
 * Keeps the treeindex ordering of modalities within a department and loads modalities through
 * permission-filtered SQL. prepareSequence, given the index a modality is about to take, looks for
 * a different modality already holding it in the same department and, if one exists, shifts that
 * department's indices up to free the slot; it works on the caller's connection and does not close
 * it. getModalityWithPermission opens its own pooled connection, runs SQL from ModalitySqlBuilder
 * and copies qualified columns into value objects.
 */
package com.ge.med.catcorb.modality;

import com.ge.med.catcorb.ModalityInfoOB;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.ModalitySqlBuilder;
import com.ge.med.dragon.rispacs.grouphospital.hospitaldictionary.SqlBuilder;
import com.ge.med.util.DatabaseUtil;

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

public class ModalityDao {
    private static final Logger logger = Logger.getLogger(ModalityDao.class);
    /**
     * A blank index or 0 means no position was requested and nothing changes; otherwise the index
     * and strDeptId must parse as integers or NumberFormatException is thrown. An empty modalityId
     * becomes 0, so a new modality is compared against every row. Example: department 5 holds 1,
     * 2, 3 and a modality asks for 2; another row has 2, so rows 2 and 3 become 3 and 4.
     */
    public void prepareSequence(String strIndex, String modalityId, String strDeptId, Connection conn) throws SQLException {
		if(StringUtils.isNotBlank(strIndex)){
			int index = Integer.parseInt(strIndex);
			if(index==0){
				return;
			}
			int deptId = Integer.parseInt(strDeptId);
			int modId = StringTools.isEmpty(modalityId)?0:Integer.parseInt(modalityId);
			ModalityInfoOB modaliytInfoOB = getModaliytInfoBySequence(index,deptId,modId,conn);
			if(modaliytInfoOB!=null){
				increaseSequence(index, deptId, conn);
			}
		}
	}
	private void increaseSequence(int startIndex, int deptId,
			Connection connection) throws SQLException {
		PreparedStatement ps = null;
		// Shifts every row of the department at or above startIndex, not only the clashing one, so
		// the relative order of the rows is kept.
		String sql = "update ModalityInfo set treeindex = treeindex+1 where treeindex>=? and deptid=?";
		try{
			ps = connection.prepareStatement(sql);
			ps.setInt(1, startIndex);
			ps.setInt(2, deptId);
			ps.executeUpdate();
		}
		finally{
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	private ModalityInfoOB getModaliytInfoBySequence(
            int index, 
            int deptId, 
            int modalityId,
            Connection conn) throws SQLException {
        
        PreparedStatement ps = null;
        ResultSet rs = null;
		String sql = " select * from ModalityInfo ";
		sql+=" where treeindex=? ";
		sql+="  and deptid=? ";
		// Excluding the modality's own id lets an edit that keeps its current index pass without
		// shifting anything.
		sql+="  and ModalityID != ?";
		try {
		    
			ps = conn.prepareStatement(sql);
			ps.setInt(1, index);
			ps.setInt(2, deptId);
			ps.setInt(3, modalityId);
			rs = ps.executeQuery();
			// Only the first matching row is read, since the caller checks just for non-null;
			// nulls in the copied columns become empty strings.
			if(!rs.next()){
				return null;
			} else {
			    ModalityInfoOB modInfoOB = new ModalityInfoOB();
			    modInfoOB.modalityId = StringUtils.defaultString(rs.getString("ModalityID"));
			    modInfoOB.modalityName = StringUtils.defaultString(rs.getString("ModalityName"));
			    modInfoOB.index = StringUtils.defaultString(rs.getString("treeindex"));
			    return modInfoOB;
			}
		} finally {
		    DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	public ModalityInfoOB[] getModalityWithPermission(Map<String, String> conditionMap) throws SQLException {
		SqlBuilder builder = new ModalitySqlBuilder();
		// The SQL comes complete from the builder and runs as a plain Statement with no bound
		// parameters; columns are read by table-qualified labels, so the builder's query must
		// return those labels.
		String sql = builder.getSql(conditionMap);

		Connection connection = null;
		Statement statement = null;
		ResultSet results = null;

		try {
			connection = ConnectionPool.getConnection();
			statement = connection.createStatement();
			logger.debug(sql);
			results = statement.executeQuery(sql);
			List<ModalityInfoOB> modalities = new ArrayList<ModalityInfoOB>();
			while (results.next()) {
				ModalityInfoOB modality = new ModalityInfoOB();
				modality.modalityId = StringUtils.defaultString(results.getString("ModalityInfo.ModalityID"));
				modality.modalityName = StringUtils.defaultString(results.getString("ModalityInfo.ModalityName"));
				modality.stationName = StringUtils.defaultString(results.getString("ModalityInfo.StationName"));
				modality.w_21depid = StringUtils.defaultString(results.getString("ModalityInfo.deptid"));
				modality.w_22depName = StringUtils.defaultString(results.getString("modalitydept.deptname"));
				modality.startTime = StringUtils.defaultString(results.getString("ModalityInfo.DefaultStartTime"));
				modality.endTime = StringUtils.defaultString(results.getString("ModalityInfo.DefaultEndTime"));

				modality.interval = StringUtils.defaultString(results.getString("ModalityInfo.DefaultInterval"));
				modality.days = StringUtils.defaultString(results.getString("ModalityInfo.DefaultDays"));
				modality.index = StringUtils.defaultString(results.getString("ModalityInfo.treeindex"));

				modality.w_11modalityTypeId = StringUtils.defaultString(results.getString("ModalityInfo.ModalityTypeID"));
				modality.w_12modalityTypeName = StringUtils.defaultString(results.getString("ModalityTypeInfo.ModalityTypeName"));

				modality.w_31hospitalId = StringUtils.defaultString(results.getString("grouphospital.grouphospital_id"));
				modality.w_32hospitalName = StringUtils.defaultString(results.getString("grouphospital.grouphospital_name"));
				// Unlike the other columns, is_valid is not defaulted and may be null on the
				// result.
				modality.isActive = results.getString("ModalityInfo.is_valid");
				modalities.add(modality);
			}
			return modalities.toArray(new ModalityInfoOB[0]);
		} finally{
			DatabaseUtil.safeCloseResultSet(results);
			DatabaseUtil.safeCloseStatement(statement);
			DatabaseUtil.safeCloseConnection(connection);
		}
	}
}
