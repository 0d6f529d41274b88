/*
 * Reads and replaces the ordered list of default bundle IDs kept per procedure step in
 * DefaultMaterialBundle. Reading runs one query for the distinct step IDs, and for each row a
 * second query on another pooled connection returns that step's bundle IDs sorted by
 * DefaultBundleIndex. Writing deletes a step's rows and re-inserts the given IDs, each with its
 * array position as index, in one transaction on one connection, so the IDs read back in array
 * order.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.dsa.material.DefaultBundleInfo;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DefaultMaterialBundleTM extends TVMbase {

	private static final Logger logger = Logger.getLogger(DefaultMaterialBundleTM.class);
	private static DefaultMaterialBundleTM inst;

	/**
	 * Lazily creates the shared instance under the class lock and binds it to the
	 * DefaultMaterialBundle table once; later calls return the same object.
	 */
	public static synchronized DefaultMaterialBundleTM instance() {
		if (inst == null) {
			inst = new DefaultMaterialBundleTM();
			inst.setTableName("DefaultMaterialBundle");
		}
		return inst;
	}

	public DefaultBundleInfo[] selDefaultMaterialBundleInfo(int procStepId) throws SQLException {
		String sqlStr = "select distinct ProcedureStepID from DefaultMaterialBundle";
		// A procStepId of -1 selects every step in the table; any other value adds a filter, so
		// the result then has at most one element, or none if the step has no rows.
		if (procStepId != -1) {
			sqlStr += " where ProcedureStepID=?";
		}
		logger.debug("procStepId=" + procStepId);
		logger.debug(sqlStr);
		PreparedStatement pStat = null;
		ResultSet rs = null;
		List<DefaultBundleInfo> defaultBundleInfoList = new ArrayList<DefaultBundleInfo>();
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sqlStr);
			if (procStepId != -1) {
				pStat.setInt(1, procStepId);
			}
			rs = pStat.executeQuery();
			while (rs.next()) {
				DefaultBundleInfo defaultBundleInfo = new DefaultBundleInfo();
				defaultBundleInfo.ProcedureStepID = rs.getInt("ProcedureStepID");
				// Runs while this result set and connection stay open, so each row briefly holds a
				// second pooled connection.
				defaultBundleInfo.bundleInfoIDs = getDefaultBudnleItemsByProStepID(defaultBundleInfo.ProcedureStepID);
				defaultBundleInfoList.add(defaultBundleInfo);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		return defaultBundleInfoList.toArray(new DefaultBundleInfo[defaultBundleInfoList.size()]);
	}

	private int[] getDefaultBudnleItemsByProStepID(int procedureStepID) throws SQLException {
		String sqlStr = "select BundleID from DefaultMaterialBundle where ProcedureStepID=? order by DefaultBundleIndex";
		logger.debug("procedureStepID=" + procedureStepID);
		logger.debug(sqlStr);
		PreparedStatement pStat = null;
		ResultSet rs = null;
		List<String> defaultBundleItemList = new ArrayList<String>();
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sqlStr);
			pStat.setInt(1, procedureStepID);
			rs = pStat.executeQuery();
			while (rs.next()) {
				defaultBundleItemList.add(rs.getString("BundleID"));
			}
		}finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}
		int[] defaultBudnleIds=new int[defaultBundleItemList.size()];
		for (int i = 0; i < defaultBundleItemList.size(); i++) {
			// Each BundleID value must parse as an int, otherwise Integer.parseInt throws
			// NumberFormatException.
			defaultBudnleIds[i] = Integer.parseInt(defaultBundleItemList.get(i) + "");
			logger.debug("bundleId:"+defaultBudnleIds[i]);
		}
		return defaultBudnleIds;
	}
	
	public void updateDefaultMaterialBundleInfo(DefaultBundleInfo defaultBundleInfo)throws SQLException{
		Connection conn = null;
		try {
			conn=ConnectionPool.getConnection();
			// Auto-commit is off so the delete and the inserts commit together; if either fails,
			// both are rolled back and the exception is rethrown.
			conn.setAutoCommit(false);
			// Deleting first keeps the new indexes 0..n-1 from mixing with earlier rows; with an
			// empty bundleInfoIDs the step keeps no rows and drops out of
			// selDefaultMaterialBundleInfo results.
			deleteDefaultMaterialBundleInfoByProStepID(conn,defaultBundleInfo.ProcedureStepID);
			insertDefaultMaterialBundleInfo(conn,defaultBundleInfo);
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			throw e;
		}finally {
			// Restores auto-commit before the connection goes back to the pool, on success and
			// failure alike.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	private void deleteDefaultMaterialBundleInfoByProStepID(Connection conn, int procedureStepID) throws SQLException {
		String sqlStr = "delete  from DefaultMaterialBundle where ProcedureStepID=?";
		logger.debug("procedureStepID=" + procedureStepID);
		logger.debug(sqlStr);
		PreparedStatement pStat = null;
		try {
			pStat = conn.prepareStatement(sqlStr);
			pStat.setInt(1, procedureStepID);
			pStat.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(pStat);
		}
	}
	
	private void insertDefaultMaterialBundleInfo(Connection conn, DefaultBundleInfo defaultBundleInfo) throws SQLException {
		for (int i = 0; i < defaultBundleInfo.bundleInfoIDs.length; i++) {
			String sqlStr = "insert into DefaultMaterialBundle(ProcedureStepID,BundleID,DefaultBundleIndex) values(?,?,?)";
			logger.debug(sqlStr);
			PreparedStatement pStat = null;
			try {
				pStat = conn.prepareStatement(sqlStr);
				pStat.setInt(1, defaultBundleInfo.ProcedureStepID);
				pStat.setInt(2, defaultBundleInfo.bundleInfoIDs[i]);
				// The array position becomes DefaultBundleIndex: for bundleInfoIDs {7, 3} the rows
				// are (step, 7, 0) and (step, 3, 1), which read back as {7, 3}.
				pStat.setInt(3, i);
				pStat.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(pStat);
			}
		}
	}
}
