package com.ge.med.dragon.rispacs.searcher;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.model.RAStudyItem;
import com.ge.med.dragon.rispacs.model.SItemDescription;
import com.ge.med.dragon.rispacs.model.StudyItem;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reads one study of the CPACS archive from its exam folder view, with the columns that the
 * description lists.
 */
public final class CPXSearcher {

	private static final Logger LOGGER = Logger.getLogger(CPXSearcher.class);

	private static final String EXAM_FOLDER_VIEW = "dbo.exam_folder_view";

	private static final String COLUMN_NAME = "[A-Za-z0-9_]+";

	private CPXSearcher() {
	}

	/**
	 * Returns the first study whose idColumn equals id, or null when none matches, a column name is
	 * not a plain identifier, or the archive cannot be read. Null columns are returned as "".
	 */
	public static StudyItem getStudyByID(String idColumn, SItemDescription desc, String id) {
		String[] columns = desc.getTagsArray();
		// Column names cannot be bound as parameters, so each is checked to be a plain identifier
		// before it is joined into the SQL. Only id is bound.
		if (!isColumnName(idColumn) || columns == null || columns.length == 0) {
			LOGGER.error("Invalid CPACS query column: " + idColumn);
			return null;
		}
		for (String column : columns) {
			if (!isColumnName(column)) {
				LOGGER.error("Invalid CPACS query column: " + column);
				return null;
			}
		}
		String sql = "SELECT " + StringUtils.join(columns, ",") + " FROM " + EXAM_FOLDER_VIEW + " WHERE " + idColumn + " = ?";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// A null connection is treated like no match.
			conn = ConnectionPool.getCPacsConnection();
			if (conn == null) {
				return null;
			}
			ps = conn.prepareStatement(sql);
			ps.setString(1, id);
			rs = ps.executeQuery();
			// Only the first matching row is read; any further rows are ignored.
			if (!rs.next()) {
				LOGGER.debug("No CPACS study with " + idColumn + "=" + id);
				return null;
			}
			// values[i] belongs to columns[i], in the order the description lists them.
			String[] values = new String[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = StringUtils.defaultString(rs.getString(i + 1));
			}
			return new RAStudyItem(desc, values);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
	}

	private static boolean isColumnName(String name) {
		return name != null && name.matches(COLUMN_NAME);
	}
}
