package com.ge.med.dragon.rispacs.model;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.FieldTagInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * A study of the archive (EA), identified by its study instance UID; updates go to the archive
 * that holds it.
 */
public class RAStudyItem extends StudyItem {

	private static final Logger LOGGER = Logger.getLogger(RAStudyItem.class);

	/**
	 * Tag of the archive AE title in pacsstudy, stored when the archive reported the study.
	 */
	private static final String AE_TITLE_TAG = "WAIT,0656";

	public RAStudyItem(SItemDescription description, String[] values) {
		super(description, values);
	}

	/**
	 * The AE title of the archive that reported the study (its completed pacsstudy row); "" when
	 * the study is unknown.
	 */
	public static String getAeTitle(String suid) {
		// The column of the AE title is looked up by its tag and not named here. Without a mapping
		// there is nothing to read, so "" is returned, as for an unknown study.
		String column = FieldTagInfo.getPacsStudy().get(AE_TITLE_TAG);
		if (column == null) {
			LOGGER.error("No pacsstudy column for tag " + AE_TITLE_TAG);
			return "";
		}
		// Only completed rows (status CM) count, so a study the archive has not completed also
		// gives "".
		String sql = "select " + column + " from pacsstudy where study_instance_uid=? and study_status='CM'";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement(sql);
			statement.setString(1, suid);
			result = statement.executeQuery();
			// A null column value becomes "", so callers never get null.
			if (result.next() && result.getString(1) != null) {
				return result.getString(1);
			}
			return "";
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return "";
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, result);
		}
	}

	@Override
	public boolean update(String[] tags, String[] values) {
		// A stale item is never written, so values read before another change cannot overwrite
		// that change.
		if (!isValidate()) {
			LOGGER.warn("Study " + getSUID() + " has changed since it was read; not updated.");
			return false;
		}
		String suid = getSUID();
		// An unknown study gives the AE title "", and that is still passed on to the archive.
		long result = new StudyControlClient().UpdateStudy(getAeTitle(suid), suid, tags, values);
		if (result != 0) {
			LOGGER.error("Archive refused the update of study " + suid + ", result " + result);
			return false;
		}
		// The item takes the values only after the archive returned 0, so it reflects what the
		// archive accepted.
		setValues(tags, values);
		return true;
	}
}
