/*
 * Reads and writes exception events and their content items in two tables, ExceptionEvent and
 * ExceptionEvent_Content_Item, linked by the item's exception_event_id column. Each method borrows
 * its own connection from ConnectionPool and runs one prepared statement. It then releases the
 * connection, statement and any result set in a finally block through DatabaseUtil.safeCloseAll,
 * so nothing is shared between calls. Ids travel as strings in the model objects and are parsed to
 * int wherever a column is bound with setInt. The two insert methods return the generated key, or
 * -1 when none comes back.
 */
package com.ge.med.dragon.rispacs.qc.exceptionevent;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ExceptionEventDao {
	
	private static final String DELETEEXCEPTIONEVENTCONTENTITEM = "DELETE from ExceptionEvent_Content_Item where id=?";
	/**
	 * Positional insert: the first column gets 0 and the next two take the item value and the
	 * owning event id, so it relies on the table's column order.
	 */
	private static final String ADDEXCEPTIONEVENT_CONTENT_ITEM = " insert into  ExceptionEvent_Content_Item values(0,?,?) ";
	/**
	 * After the leading 0 it binds nine values in the order domain_id, start_time, end_time,
	 * handing_status, status, content, type, username, relative_eventid, as addExceptionEvent sets
	 * them; the table's columns must follow that order.
	 */
	private static final String ADDEXCEPTIONEVENT = " insert into ExceptionEvent values(0,?,?,?,?,?,?,?,?,?) ";
	/**
	 * Here domain_id is the ninth parameter and the row id the tenth, unlike the insert, where
	 * domain_id comes first.
	 */
	private static final String UPDATEEXCEPTIONEVENT = " update ExceptionEvent set start_time=?,end_time=?,handing_status=?,ExceptionEvent.status=?,content=?,type=?,username=?,relative_eventid=?, domain_id=?  where id=? ";
	/**
	 * Parameter 1 is the new handling status and parameter 2 the relative event id to match; every
	 * matching row is changed.
	 */
	private static final String UPDATEEXCEPTIONEVENTBYMODALITYID = " update ExceptionEvent set handing_status=?  where relative_eventid=? ";

	private static final String QUERYEXCEPTIONEVENT = " SELECT * FROM ExceptionEvent WHERE domain_id=? and type=? ";
	private static final String QUEREYEXCEPTIONEVENT_CONTENT_ITEM = "SELECT * from ExceptionEvent_Content_Item where exception_event_id=?";
	private static final String QUEREYEXCEPTIONEVENT_CONTENT_ITEMS = "SELECT * from ExceptionEvent_Content_Item";
	/**
	 * Rows come back sorted by handing_status, and queryExceptionEvents keeps that order in its
	 * list.
	 */
	private static final String QUERYEXCEPTIONEVENTS = " SELECT * FROM ExceptionEvent WHERE type=? order by handing_status";

	/**
	 * The single placeholder is a template: deleteExceptionEvents replaces it with one placeholder
	 * per id before preparing the statement.
	 */
	private static final String DELETEEXCEPTIONEVENTS = "DELETE from ExceptionEvent where id in (?)";
	private static final String DELETE_EXCEPTION_EVENT_CONTENT_ITEM_BY_EVENT_ID = "DELETE from ExceptionEvent_Content_Item where exception_event_id=?";

	/**
	 * Sets the handling status on every event whose relative_eventid equals modality_id; no
	 * matching row is not an error.
	 */
	public void updateExceptionEventByModalityid(String handing_status, String modality_id) throws SQLException {

		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(UPDATEEXCEPTIONEVENTBYMODALITYID);
			ps.setString(1, handing_status);
			ps.setString(2, modality_id);

			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}

	public void deleteExceptionEventContentItem(int id) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(DELETEEXCEPTIONEVENTCONTENTITEM);
			ps.setInt(1, id);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}
	
	/**
	 * Removes all content items of one event; addOrUpdateExceptionEvent calls it before re-adding
	 * the items of an updated event.
	 */
	public void deleteExceptionEventContentItemByEventID(String eventID) throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(DELETE_EXCEPTION_EVENT_CONTENT_ITEM_BY_EVENT_ID);
			ps.setString(1, eventID);
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}

	/**
	 * Stores one item and returns its generated id, or -1 if the driver returns no key.
	 */
	public int addExceptioneventContentitem(
			ExceptionEventContentItem exceptionEventContentItem)
			throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(ADDEXCEPTIONEVENT_CONTENT_ITEM,
					Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, exceptionEventContentItem.getValue());
			// The event id is held as a string, so null or non-numeric text throws
			// NumberFormatException before anything is written.
			ps.setInt(2, Integer.parseInt(exceptionEventContentItem
					.getException_event_id()));
			ps.executeUpdate();
			results = ps.getGeneratedKeys();
			int id = -1;
			if (results.next()) {
				id = results.getInt(1);

			}
			return id;
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}

	/**
	 * Returns the items of one event in the order the database yields them; no match gives an
	 * empty list.
	 */
	public List<ExceptionEventContentItem> queryExceptionEventContent_Item(
			int exception_event_id) throws SQLException {
		List<ExceptionEventContentItem> arr = new ArrayList<ExceptionEventContentItem>();
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(QUEREYEXCEPTIONEVENT_CONTENT_ITEM);
			ps.setInt(1, exception_event_id);
			results = ps.executeQuery();
			while (results.next()) {
				ExceptionEventContentItem contentItem = new ExceptionEventContentItem();

				contentItem.setId(String.valueOf(results.getInt("id")));
				contentItem.setValue(results.getString("value"));
				// getInt yields 0 for a SQL NULL, so a missing link reads as "0" rather than null.
				contentItem.setException_event_id(""
						+ results.getInt("exception_event_id"));

				arr.add(contentItem);
			}
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
		return arr;
	}

	/**
	 * Copies each column as read, so NULL columns stay null in the returned events; no match gives
	 * an empty list.
	 */
	public List<ExceptionEvent> queryExceptionEvent(String domain_id, String type)
			throws SQLException {

		List<ExceptionEvent> arr = new ArrayList<ExceptionEvent>();
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(QUERYEXCEPTIONEVENT);
			ps.setString(1, domain_id);
			ps.setString(2, type);

			results = ps.executeQuery();
			while (results.next()) {
				ExceptionEvent exceptionEvent = new ExceptionEvent();
				exceptionEvent.setId(String.valueOf(results.getInt("id")));
				exceptionEvent.setDomain_id(results.getString("domain_id"));
				exceptionEvent.setStart_time(results.getString("start_time"));
				exceptionEvent.setEnd_time(results.getString("end_time"));
				exceptionEvent.setHanding_status(results
						.getString("handing_status"));
				exceptionEvent.setStatus(results.getString("status"));
				exceptionEvent.setContent(results.getString("content"));
				exceptionEvent.setType(results.getString("type"));
				exceptionEvent.setUsername(results.getString("username"));
				exceptionEvent.setRelative_eventid(results
						.getString("relative_eventid"));
				arr.add(exceptionEvent);
			}

			return arr;
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}

	/**
	 * Inserts one event and returns its generated id, or -1 if the driver returns no key.
	 */
	public int addExceptionEvent(ExceptionEvent exceptionEvent)
			throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(ADDEXCEPTIONEVENT,
					Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, exceptionEvent.getDomain_id());
			ps.setString(2, exceptionEvent.getStart_time());
			ps.setString(3, exceptionEvent.getEnd_time());
			ps.setString(4, exceptionEvent.getHanding_status());
			ps.setString(5, exceptionEvent.getStatus());
			ps.setString(6, exceptionEvent.getContent());
			ps.setString(7, exceptionEvent.getType());
			ps.setString(8, exceptionEvent.getUsername());
			ps.setString(9, exceptionEvent.getRelative_eventid());
			ps.executeUpdate();
			results = ps.getGeneratedKeys();
			int id = -1;
			if (results.next()) {
				id = results.getInt(1);

			}
			return id;
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}

	public void updateExceptionEvent(ExceptionEvent exceptionEvent)
			throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(UPDATEEXCEPTIONEVENT);
			ps.setString(1, exceptionEvent.getStart_time());
			ps.setString(2, exceptionEvent.getEnd_time());
			ps.setString(3, exceptionEvent.getHanding_status());
			ps.setString(4, exceptionEvent.getStatus());
			ps.setString(5, exceptionEvent.getContent());
			ps.setString(6, exceptionEvent.getType());
			ps.setString(7, exceptionEvent.getUsername());
			ps.setString(8, exceptionEvent.getRelative_eventid());
			ps.setString(9, exceptionEvent.getDomain_id());
			// The id must be numeric; otherwise NumberFormatException is thrown before the update
			// runs.
			ps.setInt(10, Integer.parseInt(exceptionEvent.getId()));
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}

	/**
	 * Loads every content item of every event. Id and value turn NULL into an empty string through
	 * StringUtils.defaultString, while exception_event_id may stay null.
	 */
	public List<ExceptionEventContentItem> queryExceptionEventContentItems()
			throws SQLException {
		List<ExceptionEventContentItem> arr = new ArrayList<ExceptionEventContentItem>();
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection
					.prepareStatement(QUEREYEXCEPTIONEVENT_CONTENT_ITEMS);
			results = ps.executeQuery();
			while (results.next()) {
				ExceptionEventContentItem contentItem = new ExceptionEventContentItem();

				contentItem.setId(StringUtils.defaultString(results.getString("id")));
				contentItem.setValue(StringUtils.defaultString(results.getString("value")));
				contentItem.setException_event_id(results.getString("exception_event_id"));

				arr.add(contentItem);
			}
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
		return arr;
	}

	/**
	 * Unlike queryExceptionEvent, the text fields turn NULL into empty strings, while id,
	 * domain_id, type and relative_eventid are copied as read.
	 */
	public List<ExceptionEvent> queryExceptionEvents(String type) throws SQLException {

		List<ExceptionEvent> arr = new ArrayList<ExceptionEvent>();
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(QUERYEXCEPTIONEVENTS);
			ps.setString(1, type);
			results = ps.executeQuery();
			while (results.next()) {
				ExceptionEvent exceptionEvent = new ExceptionEvent();
				exceptionEvent.setId(results.getString("id"));
				exceptionEvent.setDomain_id(results.getString("domain_id"));
				exceptionEvent.setStart_time(StringUtils.defaultString(results.getString("start_time")));
				exceptionEvent.setEnd_time(StringUtils.defaultString(results.getString("end_time")));
				exceptionEvent.setHanding_status(StringUtils.defaultString(results.getString("handing_status")));
				exceptionEvent.setStatus(StringUtils.defaultString(results.getString("status")));
				exceptionEvent.setContent(StringUtils.defaultString(results.getString("content")));
				exceptionEvent.setType(results.getString("type"));
				exceptionEvent.setUsername(StringUtils.defaultString(results.getString("username")));
				exceptionEvent.setRelative_eventid(results.getString("relative_eventid"));
				arr.add(exceptionEvent);
			}

			return arr;
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}

	/**
	 * ids must hold at least one element, because for an empty array the trailing-comma trim would
	 * call substring(0, -1) and throw; ImplExceptionEvent.deleteExceptionEvent returns early in
	 * that case.
	 */
	public void deleteExceptionEvents(String[] ids)
			throws SQLException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			connection = ConnectionPool.getConnection();

			StringBuilder builder = new StringBuilder();

			// Example: ids {"3","7"} builds "?,?,", the last comma is cut to give "?,?", and the
			// SQL becomes DELETE from ExceptionEvent where id in (?,?).
			for (String id : ids) {
				builder.append("?");
				builder.append(",");
			}
			// one placeholder per id in the IN list
			ps = connection.prepareStatement(DELETEEXCEPTIONEVENTS.replace("?", builder.substring(0, builder.length() - 1)));
			for (int i = 0; i < ids.length; i++) {
				// JDBC parameters are 1-based, so ids[i] is bound at index i + 1, matching the
				// placeholders built above.
				ps.setString(i + 1, ids[i]);
			}
			ps.executeUpdate();
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, results);
		}
	}
}
