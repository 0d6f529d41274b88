/*
 * Keeps an in-memory copy of the EventTypeLkup table and reads and updates which event types are
 * audited. The first lookup through getEventTypeLookupTable fills a map keyed by event type id
 * from the audit database. isLogEventType, getEventTypeName and getEventTypeLkup all read through
 * that map. setEventTypeLkup writes IsAudit flags in one transaction and then puts the committed
 * objects into the map. Event type groups for the Operation and Security categories are queried on
 * every call and are not cached.
 */
package com.ge.med.dragon.rispacs.audittrail;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.exception.AuditException;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class AuditEventTypeMgmt {
	private final static String UPDATE_EVENTTYPELKUP_FAILED = Messages
			.getString("AuditEventTypeMgmt.AuditEventTypeMgmt.UPDATE_EVENTTYPELKUP_FAILED"); //$NON-NLS-1$
	private final static String INITIATE_EVENTTYPELKUP_FAILED = Messages
			.getString("AuditEventTypeMgmt.AuditEventTypeMgmt.INITIATE_EVENTTYPELKUP_FAILED"); //$NON-NLS-1$

	private static final Logger logger = Logger.getLogger(AuditEventTypeMgmt.class);
	/**
	 * Table name appended to the cache-loading query; the update and group queries spell the table
	 * name out themselves.
	 */
	private static final String EventTypeLkupTableName = "EventTypeLkup";

	/**
	 * Cache keyed by ETypeID. An empty map means it is not loaded yet, so after a failed load
	 * clears it, the next lookup tries again.
	 */
	private Map<Integer, EventTypeLkup> eventTypeLkupTable = new ConcurrentHashMap<Integer, EventTypeLkup>();

	private static AuditEventTypeMgmt eventTypeMgmt;
	/**
	 * Category values passed to getEventTypeGroups, matched against EventTypeLkup.Category and
	 * copied into each returned entry's category.
	 */
	private static String operEvent = "Operation";
	private static String secEvent = "Security";

	/**
	 * Lazy singleton, locked so that only one instance is ever built.
	 */
	public static synchronized AuditEventTypeMgmt getInstance() {
		if (eventTypeMgmt == null)
			eventTypeMgmt = new AuditEventTypeMgmt();
		return eventTypeMgmt;
	}

	/*************************************************************
	 * get EventTypeLookupTable
	 * **********************************************************/
	private synchronized Map<Integer, EventTypeLkup> getEventTypeLookupTable()
			throws AuditException {
		// Loads only while the map is empty, and the method lock keeps two threads from loading at
		// once. If the table has no rows the map stays empty and every later call queries again.
		if (eventTypeLkupTable.isEmpty()) {

			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs = null;

			StringBuilder builder = new StringBuilder();
			builder.append(" SELECT ETypeID, ETypeName, ETypeDesc, LifeCycle, IsAudit, Category FROM ");
			builder.append(EventTypeLkupTableName);
			builder.append(" ORDER BY ETypeID ASC");

			logger.debug("SELECT IsAudit --" + builder.toString());

			try {
				con = ConnectionPool.getAuditConnection();
				ps = con.prepareStatement(builder.toString());
				rs = ps.executeQuery();

				while (rs.next()) {
					EventTypeLkup eventTypeLkup = new EventTypeLkup();
					eventTypeLkup.id = rs.getInt("ETypeID");
					eventTypeLkup.name = rs.getString("ETypeName");
					// Description and lifecycle are set only when the column is not NULL;
					// otherwise the fields keep whatever EventTypeLkup starts with.
					if (rs.getString("ETypeDesc") != null)
						eventTypeLkup.desc = rs.getString("ETypeDesc");
					if (rs.getString("LifeCycle") != null)
						eventTypeLkup.lifecycle = rs.getString("LifeCycle");
					// getInt returns 0 for SQL NULL, so a NULL IsAudit reads as not audited.
					// Values other than 0 and 1 leave isAudit as EventTypeLkup starts it.
					int isAudit = rs.getInt("IsAudit");
					if (isAudit == 1)
						eventTypeLkup.isAudit = true;
					else if (isAudit == 0)
						eventTypeLkup.isAudit = false;
					if (rs.getString("Category") != null)
						eventTypeLkup.category = rs.getString("Category");
					// Rows with ids 3 and 7 end up under keys 3 and 7. If an id repeats, the last
					// row read is kept.
					eventTypeLkupTable.put(eventTypeLkup.id, eventTypeLkup);
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				// Dropping a partly filled map keeps the empty-means-unloaded rule, so the next
				// call loads everything again.
				eventTypeLkupTable.clear();
				throw new AuditException(INITIATE_EVENTTYPELKUP_FAILED);
			} finally {
				DatabaseUtil.safeCloseResultSet(rs);
				DatabaseUtil.safeCloseStatement(ps);
				DatabaseUtil.safeCloseConnection(con);
			}
		}

		return eventTypeLkupTable;
	}

	/*************************************************************
	 * get from EventTypeLookupTable
	 * **********************************************************/
	public EventTypeLkup[] getEventTypeLkup() throws AuditException {
		Map<Integer, EventTypeLkup> table = getEventTypeLookupTable();
		// The map is a ConcurrentHashMap, so the array is not in the query's ORDER BY order. An
		// empty table gives an empty array.
		return table.values().toArray(new EventTypeLkup[table.size()]);
	}

	/*************************************************************
	 * set to EventTypeLookupTable
	 * **********************************************************/
	public void setEventTypeLkup(EventTypeLkup[] eventTypeLookups)
			throws AuditException {
		Connection con = null;
		PreparedStatement ps = null;

		try {
			// Only each entry's IsAudit flag is written. Name, description and the other fields in
			// the array are not stored in the table.
			String sql = "UPDATE EventTypeLkup SET IsAudit = ? WHERE ETypeID = ?";
			con = ConnectionPool.getAuditConnection();
			// Auto-commit is off so all flags commit together. The finally block turns it back on
			// before the connection is closed.
			DatabaseUtil.safeSetAutoCommit(con, false);
			ps = con.prepareStatement(sql);
			logger.debug("sql string:" + sql);
			int rowCount;
			for (EventTypeLkup anEventTypeLookup : eventTypeLookups) {
				logger.debug("isAudit4:" + anEventTypeLookup.isAudit);
				logger.debug("eventTypeID:" + anEventTypeLookup.id);
				// true is written as 1 and false as 0, the same encoding the cache loader reads
				// back.
				ps.setInt(1, (anEventTypeLookup.isAudit ? 1 : 0));
				ps.setInt(2, anEventTypeLookup.id);
				rowCount = ps.executeUpdate();
				logger.debug("rowCount:" + rowCount);
				// An unknown id stops the loop and rolls back the rows already updated; the commit
				// never runs.
				if (rowCount == 0) {
					DatabaseUtil.safeRollback(con);
					throw new AuditException(UPDATE_EVENTTYPELKUP_FAILED);
				}
			}
			logger.debug("start connection committing....");
			// The cache is only touched after this commit succeeds, so a failed update leaves it
			// matching the database.
			con.commit();
			logger.debug("end connection committing....");
			// to edit the memory object
			refreshEventTypeLkupTable(eventTypeLookups);

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			// Any SQL error, including one from commit, is rolled back and surfaces as
			// AuditException.
			DatabaseUtil.safeRollback(con);
			throw new AuditException(UPDATE_EVENTTYPELKUP_FAILED);

		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	/**
	 * Stores the caller's objects themselves under their ids, replacing cached entries or adding
	 * new ones. Later changes to those objects show through the cache.
	 */
	private synchronized void refreshEventTypeLkupTable(EventTypeLkup[] eventTypeLookups) {
		for (EventTypeLkup anEventTypeLookup : eventTypeLookups) {

			// remove the old object
			Integer eventTypeKey = anEventTypeLookup.id;
			if (eventTypeLkupTable.containsKey(eventTypeKey))
				eventTypeLkupTable.remove(eventTypeKey);

			// put the updated object
			eventTypeLkupTable.put(eventTypeKey, anEventTypeLookup);
		}
	}

	/**
	 * Returns false both for an id not in the table and when loading fails, because the
	 * AuditException is logged and not rethrown.
	 */
	public boolean isLogEventType(int eventTypeId) {
		boolean isAudit = false;
		Map<Integer, EventTypeLkup> table;

		try {
			table = getEventTypeLookupTable();
			EventTypeLkup eventType = table.get(eventTypeId);
			if (eventType != null)
				isAudit = eventType.isAudit;

		} catch (AuditException e) {
			logger.error(e.getMessage(), e);
		}

		return isAudit;
	}

	/**
	 * Returns an empty string for an unknown id or a failed load. A known id whose ETypeName is
	 * NULL returns null.
	 */
	public String getEventTypeName(int eventTypeId) {
		String EventTypeName = new String("");
		Map<Integer, EventTypeLkup> table;

		try {
			table = getEventTypeLookupTable();
			EventTypeLkup eventType = table.get(eventTypeId);
			if (eventType == null)
				return EventTypeName;
			
			EventTypeName = eventType.name;

		} catch (AuditException e) {
			logger.error(e.getMessage(), e);
		}

		return EventTypeName;
	}

	public EventTypeGroup[] getOperEventTypeGroup() throws AuditException {
		return getEventTypeGroups(operEvent);
	}

	public EventTypeGroup[] getSecEventTypeGroup() throws AuditException {
		return getEventTypeGroups(secEvent);

	}

	/**
	 * Runs on every call without the cache. Rows join EventTypeGroup to EventTypeLkup by
	 * ETypeGroupID and are bucketed by ETypeGroupName: rows (A,1), (B,2), (A,5) give group A with
	 * ids 1 and 5, and group B with id 2.
	 */
	private EventTypeGroup[] getEventTypeGroups(String eventCategory) {
		String sql = 
		"select ETypeGroupName,ETypeID,ETypeName, ETypeDesc, LifeCycle, IsAudit from EventTypeGroup,EventTypeLkup where EventTypeGroup.ETypeGroupID=EventTypeLkup.ETypeGroupID and EventTypeLkup.Category=?";

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Map<String, List<EventTypeLkup>> eventTypeGroup = new HashMap<String, List<EventTypeLkup>>();

		try {
			con = ConnectionPool.getAuditConnection();
			pstmt = con.prepareStatement(sql);
			pstmt.setString(1, eventCategory);

			rs = pstmt.executeQuery();

			while (rs.next()) {
				EventTypeLkup eventTypeLkup = new EventTypeLkup();
				eventTypeLkup.id = rs.getInt("ETypeID");
				eventTypeLkup.name = rs.getString("ETypeName");
				if (rs.getString("ETypeDesc") != null)
					eventTypeLkup.desc = rs.getString("ETypeDesc");
				if (rs.getString("LifeCycle") != null)
					eventTypeLkup.lifecycle = rs.getString("LifeCycle");
				int isAudit = rs.getInt("IsAudit");
				if (isAudit == 1)
					eventTypeLkup.isAudit = true;
				else if (isAudit == 0)
					eventTypeLkup.isAudit = false;

				eventTypeLkup.category = eventCategory;

				String groupName = rs.getString("ETypeGroupName");
				if (eventTypeGroup.containsKey(groupName)) {
					eventTypeGroup.get(groupName).add(eventTypeLkup);

				} else {
					List<EventTypeLkup> eventTypeLkupList = new ArrayList<EventTypeLkup>();
					eventTypeLkupList.add(eventTypeLkup);
					eventTypeGroup.put(groupName, eventTypeLkupList);
				}
			}

		} catch (SQLException e) {
			// An SQL error is logged and not thrown. Groups built from the rows read before the
			// error are still returned, and there may be none.
			logger.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseConnection(con);
		}

		// Group order follows HashMap iteration and is unspecified. Within a group, entries keep
		// the order the rows came back in, which the query leaves to the database.
		EventTypeGroup[] eventTypeGroupArray = new EventTypeGroup[eventTypeGroup
				.size()];
		int i = 0;

		for (Map.Entry<String, List<EventTypeLkup>> entry : eventTypeGroup
				.entrySet()) {
			EventTypeGroup group = new EventTypeGroup();
			group.groupName = entry.getKey();
			group.eventTypeArray = entry.getValue().toArray(
					new EventTypeLkup[entry.getValue().size()]);

			eventTypeGroupArray[i] = group;
			i++;
		}

		return eventTypeGroupArray;
	}
}
