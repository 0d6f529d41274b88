package com.ge.med.dragon.rispacs.model;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * An exam of RIS as a study item, identified by its exam ID. Its tags may belong to the exam, to
 * the exam's order or to the exam's patient; updates go to the matching rows.
 */
public class RISStudyItem extends StudyItem {

	private static final Logger LOGGER = Logger.getLogger(RISStudyItem.class);

	/**
	 * How each table's row is found from the exam ID.
	 */
	private static final Map<String, String> ROW_OF_EXAM = new LinkedHashMap<String, String>();

	static {
		// Each condition takes exactly one parameter, the exam ID, which updateRow binds last. The
		// keys must equal the table part of the field names.
		ROW_OF_EXAM.put("ExamInfo", "ExamID=?");
		ROW_OF_EXAM.put("OrderInfo", "OrderID=(select OrderID from ExamInfo where ExamID=?)");
		ROW_OF_EXAM.put("PatientInfo", "PatientIntraID=(select PatientIntraID from ExamInfo where ExamID=?)");
	}

	public RISStudyItem(SItemDescription description, String[] values) {
		super(description, values);
	}

	/**
	 * All values are written in one transaction. A tag that is not a column of the exam, its order
	 * or its patient fails the whole update.
	 */
	@Override
	public boolean update(String[] tags, String[] values) {
		if (!isValidate()) {
			LOGGER.warn("Exam " + getSUID() + " has changed since it was read; not updated.");
			return false;
		}
		// Tags are grouped by table so each row gets one update. LinkedHashMap keeps the tables in
		// the order their first tag appears, and the two maps hold their lists index for index.
		Map<String, List<String>> columnsOfTable = new LinkedHashMap<String, List<String>>();
		Map<String, List<String>> valuesOfTable = new LinkedHashMap<String, List<String>>();
		for (int i = 0; i < tags.length; i++) {
			String fieldName = AllTableFieldInfo.getFieldNameByTag(tags[i]);
			int dot = fieldName.indexOf('.');
			// The field name is split at its first dot. For example, "ExamInfo.X" gives table
			// ExamInfo and column X. A name without a table prefix gets table "", which is never a
			// key, so the whole update is refused before anything is written.
			String table = dot > 0 ? fieldName.substring(0, dot) : "";
			if (!ROW_OF_EXAM.containsKey(table)) {
				LOGGER.error("Tag " + tags[i] + " is no column of an exam, order or patient; exam " + getSUID()
						+ " not updated.");
				return false;
			}
			if (!columnsOfTable.containsKey(table)) {
				columnsOfTable.put(table, new ArrayList<String>());
				valuesOfTable.put(table, new ArrayList<String>());
			}
			columnsOfTable.get(table).add(fieldName.substring(dot + 1));
			// A null value is written as "".
			valuesOfTable.get(table).add(values[i] == null ? "" : values[i]);
		}

		Connection connection = null;
		try {
			connection = ConnectionPool.getConnection();
			// Auto-commit is off so that the exam, order and patient rows are committed or rolled
			// back together.
			connection.setAutoCommit(false);
			for (Map.Entry<String, List<String>> entry : columnsOfTable.entrySet()) {
				updateRow(entry.getKey(), entry.getValue(), valuesOfTable.get(entry.getKey()), connection);
			}
			connection.commit();
		} catch (SQLException e) {
			LOGGER.error("Cannot update exam " + getSUID() + ": " + e.getMessage(), e);
			DatabaseUtil.safeRollback(connection);
			return false;
		} finally {
			// Auto-commit is restored before the connection goes back to the pool, on success and
			// on failure.
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}
		// Only a committed update reaches the item's values.
		setValues(tags, values);
		return true;
	}

	/**
	 * The column names come from the tag table, the values are bound.
	 */
	private void updateRow(String table, List<String> columns, List<String> values, Connection connection)
			throws SQLException {
		// For example, columns A and B of ExamInfo give "update ExamInfo set A=?,B=? where
		// ExamID=?". The two values are bound first, then the exam ID.
		StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i == 0 ? "" : ",").append(columns.get(i)).append("=?");
		}
		sql.append(" where ").append(ROW_OF_EXAM.get(table));
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sql.toString());
			for (int i = 0; i < values.size(); i++) {
				statement.setString(i + 1, values.get(i));
			}
			statement.setString(values.size() + 1, getSUID());
			LOGGER.debug(DatabaseUtil.getFormattedSQL(statement));
			statement.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(statement);
		}
	}
}
