/*
 * Moves every KnowbaseTemplateInfo row of one parent type from an old parent ID to a new one in a
 * single update. It runs on a connection the caller supplies and keeps open, and closes only its
 * own statement.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public final class KnowbaseTemplateInfoTM extends TVMbase {

	private KnowbaseTemplateInfoTM() {

	}

	private static KnowbaseTemplateInfoTM inst;

    public synchronized static KnowbaseTemplateInfoTM instance() {
        if (inst == null) {
            inst = new KnowbaseTemplateInfoTM();
            inst.setTableName("KnowbaseTemplateInfo");
        }
        return inst;
    }

	private final static Logger LOGGER = Logger
			.getLogger(KnowbaseTemplateInfoTM.class);

	/**
	 * Rows whose type differs from parentType keep their parent even when the IDs match. If no row
	 * matches, nothing changes and no error is raised.
	 */
	public void updateParentID(String oldParentID, String newParentID,
			String parentType, Connection connection) throws SQLException {
		String sql = "update KnowbaseTemplateInfo set ParentID=? WHERE ParentID=?   AND ParentType=?";
		LOGGER.debug("update KnowbaseTemplateInfo set ParentID=? WHERE ParentID=?   AND ParentType=?");
		PreparedStatement ps = null;

		try {
			ps = connection.prepareStatement(sql);
			ps.setString(1, newParentID);
			ps.setString(2, oldParentID);
			ps.setString(3, parentType);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
}
