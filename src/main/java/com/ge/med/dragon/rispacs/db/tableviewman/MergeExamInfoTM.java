/*
 * Records which exams were merged under one merge ID. For each listed order, it copies ExamID and
 * OrderID from ExamInfo into MergeExamInfo. It works on the caller's connection and never commits,
 * so the caller owns the transaction; the single instance is built lazily.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public final class MergeExamInfoTM extends TVMbase {

	// LOGGER
	private static final Logger LOGGER = Logger.getLogger(MergeExamInfoTM.class);

	// ============ singleton

	private static MergeExamInfoTM inst = null;

	/**
	 * Private, so instance() is the only way to get an object.
	 */
	private MergeExamInfoTM() {

	}

	public static synchronized MergeExamInfoTM instance() {
		if (inst == null) {
			inst = new MergeExamInfoTM();
			inst.setTableName("MergeExamInfo");
		}
		return inst;
	}

	/*
	 * records the exams of the given orders under the given merge id
	 */
	public void insertMergeExamInfo(
			final String[] orderItems,
			final int mergeId,
			final Connection con) throws SQLException {

		// Null or empty input only logs a warning, and no statement is prepared.
		if (orderItems == null || orderItems.length == 0) {
			LOGGER.warn(" The orders is empty, don't insert merge exam history!");
		} else {

			StringBuilder sql = new StringBuilder("");
			StringBuilder orderArray = new StringBuilder("");
			orderArray.append("(");
			// Builds one placeholder per order. Three orders give "(?,?,?,"; the trailing comma is
			// cut below and ")" then closes the list as "(?,?,?)".
			for (int i = 0; i < orderItems.length; i++) {
				orderArray.append("?");
				orderArray.append(",");
			}

			if (orderArray.toString().endsWith(",")) {
				orderArray = new StringBuilder(orderArray.toString().substring(0, orderArray.length() - 1));
			}

			orderArray.append(")");

			sql.append("insert into MergeExamInfo (MergeID,ExamID,OrderID) ");
			sql.append("select ");
			// The merge ID is an int written into the SQL text, while the order IDs are bound as
			// parameters.
			sql.append(mergeId);
			sql.append(", ExamID ");
			sql.append(", OrderID ");
			sql.append("from ExamInfo ");
			sql.append("where OrderID in");
			sql.append(orderArray);

			PreparedStatement stat = con.prepareStatement(sql.toString());

			LOGGER.debug("merge exam sql == " + sql.toString());
			try {
				for (int i = 0; i < orderItems.length; i++) {
					stat.setString(i + 1, orderItems[i]);
				}
				stat.executeUpdate();
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				// The rethrown exception carries only the text of the original, which has already
				// been logged with its stack trace.
				throw new SQLException(e.toString());
			} finally {
				DatabaseUtil.safeCloseStatement(stat);
			}
		}

	}

}
