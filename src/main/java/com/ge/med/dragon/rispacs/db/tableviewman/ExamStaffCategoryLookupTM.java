/*
 * Loads ExamStaffCategory objects from the ExamStaffCategoryLookup table through one shared
 * instance. Both lookups run on a connection the caller supplies and leaves open, closing only
 * their own statement and result set. Each turns a SQLException into a ServException carrying the
 * same localized message.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.deptschedule.ExamStaffCategory;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ExamStaffCategoryLookupTM extends TVMbase{
	private static final Logger LOGGER = Logger.getLogger(ExamStaffCategoryLookupTM.class);
	/**
	 * Resolved once when the class loads. getAllCategories and getCategoryById both reuse this
	 * message.
	 */
	private static final String CANNOT_GET_ALL_EXAM_STAFF_CATEGORY = Messages.getString("ExamStaffCategoryLookupTM.CannotGetAllExamStaffCategory");
	
	private static ExamStaffCategoryLookupTM inst;
	
	private ExamStaffCategoryLookupTM() {

	}
	
	/**
	 * Synchronized lazy creation, so only one instance is built and its table name is set once.
	 */
	public static synchronized ExamStaffCategoryLookupTM instance() {
		if (inst == null) {
			inst = new ExamStaffCategoryLookupTM();
			inst.setTableName("ExamStaffCategoryLookup");
		}
		return inst;
	}
	
	public ExamStaffCategory[] getAllCategories(Connection conn) throws ServException{
		String sql = "select * from ExamStaffCategoryLookup";
		PreparedStatement pst = null;
		ResultSet rs = null;
		List<ExamStaffCategory> ret = new ArrayList<ExamStaffCategory>();
		
		try {
			pst = conn.prepareStatement(sql);
			rs = pst.executeQuery();
			while (rs.next()) {
				// Appending "" turns a null name into the string "null", so the category never
				// receives a null name.
				ExamStaffCategory esc = new ExamStaffCategory(
						rs.getInt("ExamStaffCategoryID"),
						rs.getString("ExamStaffCategoryName")+"");
				ret.add(esc);
			}			
		} catch (SQLException sqle) {
			LOGGER.error(sqle.getMessage(), sqle);
			throw new ServException(CANNOT_GET_ALL_EXAM_STAFF_CATEGORY);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pst);
		}
		
		// An empty table gives an empty array, not null. Without an ORDER BY, the order is
		// whatever the database returns.
		return ret.toArray(new ExamStaffCategory[ret.size()]);
	}
	
	public ExamStaffCategory getCategoryById(int catId, Connection conn) throws ServException{
		String sql = "select * from ExamStaffCategoryLookup where ExamStaffCategoryID=?";
		LOGGER.debug("ExamStaffCategoryID="+catId +"\r\n sql = "+sql);
		
		PreparedStatement pst = null;
		ResultSet rs = null;
		
		try {
			pst = conn.prepareStatement(sql);
			pst.setInt(1, catId);
			rs = pst.executeQuery();
			
			// An unknown ID returns null rather than throwing. If several rows match, only the
			// first is used.
			if (!rs.next()) return null;//nothing found
			
			return new ExamStaffCategory(
					rs.getInt("ExamStaffCategoryID"),
					rs.getString("ExamStaffCategoryName")+"");
		} catch (SQLException sqle) {
			LOGGER.error(sqle.getMessage(), sqle);
			throw new ServException(CANNOT_GET_ALL_EXAM_STAFF_CATEGORY);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pst);
		}
		
	}
}
