/*
 * Reads and maintains rows of the mywk_duty table. Each row is turned into either a Duty or a
 * MyWorklistDutyItem by one of two row-mapping helpers, and both helpers parse the ";"-joined
 * repset_ids into an int array. Some methods take their own pooled connection and close it. Others
 * work on a Connection the caller passes in and close only their statements, so the connection and
 * any transaction stay with the caller. Saving checks for a duplicate name first, then shifts
 * existing tree indexes to make room, then inserts or updates. Deleting first refuses a duty that
 * isDutyActive reports as active.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dao;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.report.myworklist.MyWorklistDutyItem;
import com.ge.med.dragon.rispacs.report.myworklist.ReportSetItem;
import com.ge.med.dragon.rispacs.report.myworklist.dto.DistributeMode;
import com.ge.med.dragon.rispacs.report.myworklist.dto.Duty;
import com.ge.med.dragon.rispacs.report.myworklist.message.MessageConstants;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.dragon.util.CollectionHelper;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no instance state beyond the static logger, so an instance can be created per call or
 * shared.
 */
public class DutyDAO {
	private static final Logger LOGGER = Logger.getLogger(DutyDAO.class);

	/**
	 * 根据报告规则List查询相应的 {@link Duty} List (外科,内科,...).
	 * @param reportOrderRules 相应的报告规则List
	 * @param mode 用于区分预约报告规则还是非预约报告规则
	 * @return {@link Duty} List
	 * @throws SQLException
	 */
	public List<Duty> getDutyByReportOrderRule (List<ReportSetItem> reportOrderRules, DistributeMode mode) throws SQLException {
		// Returned empty, not null, when the rule list is null or empty; in that case the database
		// is not touched.
		List<Duty> dutyList = new ArrayList<Duty>();
		if (null != reportOrderRules && reportOrderRules.size()>0) {
			List<String> reportOrderIdStr = new ArrayList<String>();
			for (ReportSetItem reportSetItem : reportOrderRules) {
				// Null entries are skipped, so the number of bound placeholders equals the number
				// of non-null rules.
				if (null != reportSetItem) {	// 判断reportOrderRules中是否有null值
					reportOrderIdStr.add(String.valueOf(reportSetItem.repSetId)); // add报告规则Id
				}
			}
			
			// The type code is concatenated into the SQL text; each rule id is bound and looked up
			// in the ";"-joined repset_ids of the duty.
			StringBuilder sb = new StringBuilder().append("SELECT duty.duty_id, duty.duty_name, duty.duty_memo, duty.duty_status, duty.treeindex, duty.duty_type, duty.repset_ids")
			.append(" FROM mywk_duty AS duty")
			.append(" WHERE duty.duty_status='active'")
			.append(" AND duty.duty_type='").append(mode.getTypeCode()).append("'")
			.append(" AND (")
			.append(StringUtils.repeat("FIND_IN_SET(?, REPLACE(duty.repset_ids, ';', ',')) > 0", " OR ", reportOrderIdStr.size()))
			.append(") ");
			
			// With rule ids 3 and 7, the WHERE ends in two FIND_IN_SET tests joined by OR. A duty
			// whose repset_ids is "1;7" then matches through the second test, and it is returned
			// once because each row is tested once.
			String sql = sb.toString();
			LOGGER.debug("sql== " + sql);
			
			Connection conn =  null;
			PreparedStatement st = null;			
			ResultSet rs = null;
			try {
				conn = ConnectionPool.getConnection();
				st = conn.prepareStatement(sql);
				// JDBC parameters start at 1, so id i binds to placeholder i + 1, in the same
				// order the repeat produced them.
				for (int i = 0; i < reportOrderIdStr.size(); i++) {
					st.setString(i + 1, reportOrderIdStr.get(i));
				}
				rs = st.executeQuery();
				
				while(rs.next()){
					Duty duty = buildDutyByRowData(rs);
					
					dutyList.add(duty);
				};
			} finally {
				// Runs whether the query succeeded or threw; a SQLException still reaches the
				// caller.
				DatabaseUtil.safeCloseAll(conn, st, rs);
			}
			
		}
		return dutyList;
	}

	/**
	 * {@link Duty} 把rs层次下的Duty属性封装起来.
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private Duty buildDutyByRowData(ResultSet rs) throws SQLException {
		Duty duty = new Duty();
		duty.setDutyId(rs.getInt("duty_id"));
		duty.setDutyName(rs.getString("duty_name"));
		duty.setStatus(rs.getString("duty_status"));
		duty.setIndex(rs.getString("treeindex"));
		duty.setMemo(rs.getString("duty_memo"));
		try {
			// Any failure while parsing repset_ids is rethrown as a SQLException with the same
			// message, so callers only handle SQLException; the original cause is not attached.
			duty.setRepSetIds(CollectionHelper.parseIntArray(rs.getString("repset_ids"), ";"));
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
		// duty_type is kept as a string here, while buildMyWorklistDutyItemByRowData reads it as
		// an int.
		duty.setDutyType(rs.getString("duty_type"));
		return duty;
	}

	/**
	 * Deletes one duty on the caller's connection, after isDutyActive has confirmed it is not an
	 * active type "0" duty with a schedule from today on.
	 */
	public void deleteMyWorklistDutyItem(int dutyID, Connection conn) throws Exception {
		PreparedStatement ps = null;
		String sql = "DELETE FROM mywk_duty WHERE duty_id = ?";
		LOGGER.debug("sql == " + sql);
		try {
			if (isDutyActive(dutyID, conn)) {
				LOGGER.error("could not delete active dutyItem!");
				throw new ServException(MessageConstants.CANNOT_DELETE_ACITVE_ITEM);
			}

			ps = conn.prepareStatement(sql);
			ps.setInt(1, dutyID);
			ps.executeUpdate();
		} catch (ServException ex) {
			// The ServException from the active check is rethrown as a plain Exception carrying
			// its message. Any other failure, including a query error inside isDutyActive, becomes
			// a ServException with DB_UPDATE_ERROR.
			LOGGER.error(ex.getMessage(),ex);
			throw new Exception(ex.message);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new ServException(MessageConstants.DB_UPDATE_ERROR);
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}

	/**
	 * Returns only active duties of type "1", mapped the same way as getAllMyWorklistDutyItems, on
	 * the caller's connection, which stays open.
	 */
	public List<MyWorklistDutyItem> getAllSubscribeMyWorklistDutyItems(Connection conn) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT duty_id ,duty_name ,duty_status, treeindex ,duty_memo, repset_ids, duty_type FROM mywk_duty "
                   + " WHERE duty_status='active' AND duty_type='1'";

        // ISNULL(treeindex) is 0 for a set index and 1 for NULL, so within each status, duties
        // without an index sort after the indexed ones.
        sql = sql + " ORDER BY duty_status, ISNULL(treeindex), treeindex";
        LOGGER.debug("sql == " + sql);
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            List<MyWorklistDutyItem> items = new ArrayList<MyWorklistDutyItem>();
            while (rs.next()) {
                MyWorklistDutyItem item = buildMyWorklistDutyItemByRowData(rs);
                items.add(item);
            }
            return items;
        } catch (Exception ex) {
            LOGGER.error("sql == "+sql);
            LOGGER.error(ex.getMessage(), ex);
            // Any failure, mapping errors included, reaches the caller only as DB_QUERY_ERROR; the
            // details are in the log.
            throw new Exception(MessageConstants.DB_QUERY_ERROR);
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
    }
	
	/**
	 * Returns every duty regardless of status or type, using its own pooled connection, in the
	 * same status-then-index order.
	 */
	public List<MyWorklistDutyItem> getAllMyWorklistDutyItems() throws SQLException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = " SELECT duty_id ,duty_name ,duty_status, treeindex ,duty_memo ,repset_ids, duty_type FROM mywk_duty ";
		sql += "  ORDER BY duty_status, ISNULL(treeindex), treeindex ";
		LOGGER.debug("sql == " + sql);
		try {
			conn = ConnectionPool.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			List<MyWorklistDutyItem> items = new ArrayList<MyWorklistDutyItem>();
			while (rs.next()) {
				MyWorklistDutyItem item = buildMyWorklistDutyItemByRowData(rs);
				items.add(item);
			}
			return items;
		} finally {
			DatabaseUtil.safeCloseAll(conn, ps, rs);
		}
	}
	
	/**
	 * True only when the duty is active, has type "0", and has at least one row in
	 * mywk_onduty_schedule dated on or after the current date from DateUtil.
	 */
	public boolean isDutyActive(int dutyID, Connection conn) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String beginScheduleDate = DateUtil.getCurrentDate();
		String sql = "SELECT duty_id FROM mywk_duty WHERE duty_id = ? AND duty_status = ? AND duty_type = ? AND duty_id IN (SELECT DISTINCT duty_id FROM mywk_onduty_schedule WHERE schedule_date >= ?)";
		LOGGER.debug("sql == " + sql);
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, dutyID);
			ps.setString(2, "active");
			ps.setString(3, String.valueOf(0));
			ps.setString(4, beginScheduleDate);
			rs = ps.executeQuery();
			// One matching row is enough; the id is unique in the outer query, so more rows add
			// nothing.
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new Exception(MessageConstants.DB_QUERY_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	/**
	 * True when the id appears in the schedule table or the subscription table; the UNION merges
	 * the two lookups into one result.
	 */
	public boolean isDutyUsed(int dutyID, Connection conn) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = " SELECT duty_id FROM (  SELECT a.duty_id FROM mywk_onduty_schedule AS a WHERE a.duty_id = ?  UNION SELECT b.duty_id FROM mywk_subscribe AS b WHERE b.duty_id = ?  ) AS TA";
		LOGGER.debug("sql == " + sql);
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, dutyID);
			ps.setInt(2, dutyID);
			rs = ps.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new Exception(MessageConstants.DB_QUERY_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	/**
	 * For an update, the row with the item's own id is excluded, so keeping the same name is not
	 * counted as a duplicate.
	 */
	private boolean isDuplicateDutyName(MyWorklistDutyItem item, Connection conn) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = " SELECT * FROM mywk_duty WHERE duty_id != ? AND duty_name = ? ";
		LOGGER.debug("sql == " + sql);
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, item.dutyId);
			ps.setString(2, item.dutyName);
			rs = ps.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new Exception(MessageConstants.DB_QUERY_ERROR);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	public void saveMyWorklistDutyItem(MyWorklistDutyItem item, Connection conn) throws Exception {
		String insertSQL = " INSERT INTO mywk_duty (duty_name, duty_status, treeindex, duty_memo, repset_ids, duty_type) VALUES (?,?,?,?,?,?)";
		String updateSQL = " UPDATE mywk_duty SET duty_name = ?,duty_status = ?,treeindex = ?,duty_memo = ?,repset_ids = ?,duty_type = ? WHERE duty_id = ? ";
		
		PreparedStatement ps = null;
		try {
			// Runs before any write, so a duplicate name leaves the table untouched and its
			// DUPLICATE_DUTY_NAME exception passes the SQLException handler below unchanged.
			if (isDuplicateDutyName(item, conn)) {
				throw new Exception(MessageConstants.DUPLICATE_DUTY_NAME);
			}
			
			// If the item's index is "3" and another duty already holds 3, every duty at 3 or
			// above moves up by one (3→4, 4→5), and the item is then written at 3. On an update,
			// the item's own row may be shifted too, but the UPDATE below writes its index back.
			if (isIndexExisted(item, conn)) {
				increaseIndex(item, conn);
			}
			
			// A positive dutyId updates that row. Zero or less inserts a new row, whose SQL leaves
			// out duty_id.
			if (item.dutyId > 0) {
				ps = conn.prepareStatement(updateSQL);
				ps.setString(1, item.dutyName);
				ps.setString(2, item.status);
				ps.setString(3, item.index);
				ps.setString(4, item.memo);
				// Joined with ";", the separator both row-mapping helpers split on, so a saved
				// array reads back unchanged.
				ps.setString(5, CollectionHelper.joinIntArray(item.repSetIds, ";"));
				ps.setInt(6, item.dutyType);
				ps.setInt(7, item.dutyId);
				
			} else {
				ps = conn.prepareStatement(insertSQL);
				
				ps.setString(1, item.dutyName);
				ps.setString(2, item.status);
				ps.setString(3, item.index);
				ps.setString(4, item.memo);
				ps.setString(5, CollectionHelper.joinIntArray(item.repSetIds, ";"));
				ps.setInt(6, item.dutyType);
			}
			ps.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new Exception(MessageConstants.DB_UPDATE_ERROR);
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}		
	}
	
	/**
	 * index is parsed with Integer.parseInt, so a null or non-numeric index throws
	 * NumberFormatException. That exception is not a SQLException and reaches the caller as is.
	 */
	public boolean isIndexExisted(MyWorklistDutyItem item, Connection conn) throws Exception {
		String sql = " SELECT treeindex FROM mywk_duty WHERE duty_id != ? AND treeindex = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, item.dutyId);
			ps.setInt(2, Integer.parseInt(item.index));
			rs = ps.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new Exception(MessageConstants.DB_QUERY_ERROR);
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	/**
	 * Shifts every duty at or above the item's index by one. The whole table is affected, not only
	 * duties of the same type.
	 */
	private void increaseIndex(MyWorklistDutyItem item, Connection conn) throws Exception {
		String sql = " UPDATE mywk_duty SET treeindex = treeindex + 1 WHERE treeindex >= ?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, Integer.parseInt(item.index));
			ps.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(),ex);
			throw new Exception(MessageConstants.DB_QUERY_ERROR);
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
		}
	}
	
	/**
	 * Mirrors buildDutyByRowData but fills public fields and reads duty_type as an int.
	 */
	private MyWorklistDutyItem buildMyWorklistDutyItemByRowData(ResultSet rs) throws SQLException {
		MyWorklistDutyItem item = new MyWorklistDutyItem();
		item.dutyId = rs.getInt("duty_id");
		item.dutyName = rs.getString("duty_name");
		item.status = rs.getString("duty_status");
		item.index = rs.getString("treeindex");
		item.memo = rs.getString("duty_memo");
		try {
			item.repSetIds = CollectionHelper.parseIntArray(rs.getString("repset_ids"),	";");
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
		item.dutyType = rs.getInt("duty_type");
		return item;
	}

	/**
	 * Returns all active duties of the mode's type code without filtering by rule. The connection
	 * is taken before the try, so if getConnection throws there is nothing to close.
	 */
	public List<Duty> getDutyByMode(DistributeMode mode) throws SQLException {
		List<Duty> dutyList = new ArrayList<Duty>();
	
		String sql = "SELECT duty.duty_id, duty.duty_name, duty.duty_memo, duty.duty_status, duty.treeindex, duty.duty_type, duty.repset_ids" +
				"   FROM mywk_duty AS duty" +
				"  WHERE duty.duty_status='active'" +
				"   AND duty.duty_type='"+ mode.getTypeCode() + "'";
			
			LOGGER.debug("sql== " + sql);
			
			Statement st = null;			
			ResultSet rs = null;
			Connection conn = ConnectionPool.getConnection();
			try {				
				st = conn.createStatement();
				rs = st.executeQuery(sql);
				
				while(rs.next()){
					Duty duty = buildDutyByRowData(rs);
					
					dutyList.add(duty);
				}
			} finally {
				DatabaseUtil.safeCloseAll(conn, st, rs);
			}
			
		return dutyList;
	}

}
