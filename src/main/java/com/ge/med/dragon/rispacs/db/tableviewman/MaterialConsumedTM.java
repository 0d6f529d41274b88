/*
 * Reads and replaces the materials one exam consumed, stored as MaterialConsumed rows of material
 * ID and count. The exam ID arrives as a string and is parsed to an int before each bind, so a
 * non-numeric ID throws NumberFormatException. A replace deletes all of the exam's rows and then
 * inserts the new array, both in one transaction on one pooled connection. Any SQL or runtime
 * failure rolls back both steps.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.dsa.material.MaterialConsumedItem;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MaterialConsumedTM extends TVMbase {

	final private static Logger LOGGER = Logger.getLogger(MaterialConsumedTM.class);

	private static MaterialConsumedTM inst;

	public static synchronized MaterialConsumedTM instance() {
		if (inst == null) {
			inst = new MaterialConsumedTM();
			inst.setTableName("MaterialConsumed");
		}
		return inst;
	}

	/**
	 * Returns an empty array when the exam has no rows. If parsing the ID fails, the finally block
	 * still returns the connection to the pool.
	 */
	public MaterialConsumedItem[] selMaterialConsumedItemsByExamID(String examID) throws SQLException {
		String sqlStr = "select * from MaterialConsumed where ExamID=?";
		LOGGER.debug("ExamID=" + examID + "\r\n sql=" + sqlStr);

		PreparedStatement pStat = null;
		ResultSet rs = null;
		List<MaterialConsumedItem> materialConsumedItemList = new ArrayList<MaterialConsumedItem>();

		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			pStat = conn.prepareStatement(sqlStr);
			pStat.setInt(1, Integer.parseInt(examID));

			rs = pStat.executeQuery();

			while (rs.next()) {
				MaterialConsumedItem materialConsumedItem = new MaterialConsumedItem();
				materialConsumedItem.materialID = rs.getInt("MaterialID");
				materialConsumedItem.consumedCount = rs.getInt("ConsumedCount");
				materialConsumedItemList.add(materialConsumedItem);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pStat);
			DatabaseUtil.safeCloseConnection(conn);
		}

		return materialConsumedItemList.toArray(new MaterialConsumedItem[materialConsumedItemList.size()]);
	}

	/**
	 * Works as replace-all: an empty array clears every consumed material of the exam.
	 */
	public void updateMaterialConsumedItems(String examID, MaterialConsumedItem[] consumedItems) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);
			this.deleteMaterialConsumedItemsByExamID(conn, examID);
			this.insertMaterialConsumedItems(conn, examID, consumedItems);
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			throw e;
		} catch (RuntimeException e) {
			DatabaseUtil.safeRollback(conn);
			throw e;
		} finally {
			// Auto-commit is restored before the connection goes back to the pool.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Uses the caller's connection without committing and removes every row of the exam.
	 */
	private void deleteMaterialConsumedItemsByExamID(Connection conn, String examID) throws SQLException {
		String sqlStr = "delete from MaterialConsumed where ExamID=?";
		LOGGER.debug("ExamID=" + examID + "\r\n sql=" + sqlStr);

		PreparedStatement pStat = null;
		try {
			pStat = conn.prepareStatement(sqlStr);
			pStat.setInt(1, Integer.parseInt(examID));
			pStat.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(pStat);
		}
	}

	private void insertMaterialConsumedItems(Connection conn, String examID, MaterialConsumedItem[] consumedItems)
			throws SQLException {
		// Null entries are skipped. A null array throws NullPointerException, and the caller rolls
		// the transaction back so the delete is not committed.
		for (MaterialConsumedItem consumedItem : consumedItems) {
			if (consumedItem != null) {
				String sqlStr = "insert into MaterialConsumed(ExamID,MaterialID,ConsumedCount) values(?,?,?)";

				PreparedStatement pStat = null;
				try {
					pStat = conn.prepareStatement(sqlStr);
					pStat.setInt(1, Integer.parseInt(examID));
					pStat.setInt(2, consumedItem.materialID);
					pStat.setInt(3, consumedItem.consumedCount);
					pStat.executeUpdate();
				} finally {
					DatabaseUtil.safeCloseStatement(pStat);
				}
			}
		}
	}
}
