/*
 * Carries out the exception-event operations of ExceptionEventMgmtOperations by passing each call
 * to one ExceptionEventDao and turning the DAO's lists into arrays for callers.
 * addOrUpdateExceptionEvent chains several DAO calls: it saves the event, then replaces its
 * content items so the stored set matches the array passed in.
 */
package com.ge.med.dragon.rispacs.qc.exceptionevent;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.model.qc.ExceptionEventType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Service layer over ExceptionEventDao. Most methods log SQLException and return a fallback value.
 * Only addOrUpdateExceptionEvent, updateExceptionEventByRelativeEventid and queryExceptionEvents
 * rethrow it as ServException.
 */
public class ImplExceptionEvent implements ExceptionEventMgmtOperations {
	private final Logger logger = Logger.getLogger(ImplExceptionEvent.class);
	/**
	 * The DAO keeps no per-call state, and each of its calls opens its own pooled connection.
	 */
	private ExceptionEventDao exceptionEventDao = new ExceptionEventDao();

	/**
	 * Returns the generated item id, or -1 when the insert throws SQLException or returns no key.
	 */
	public int addExceptionEventContentItem(ExceptionEventContentItem exceptionEventContentItem)
			throws ServException {
		int result = -1;
		try {
			result = exceptionEventDao.addExceptioneventContentitem(exceptionEventContentItem);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	public void deleteExceptionEventContentItem(String id) throws ServException {
		try {
			// A non-numeric id throws NumberFormatException, which is not caught here.
			exceptionEventDao.deleteExceptionEventContentItem(Integer.parseInt(id));
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
	}

	public int addOrUpdateExceptionEvent(ExceptionEvent exceptionEvent,
			ExceptionEventContentItem[] exceptionEventContentItem)
			throws ServException {
		int exceptionID = -1;
		try {
			// A non-empty id means an existing event: update its row, then delete all its content
			// items so the array below becomes the full new set. Otherwise insert the event and
			// take the generated id.
			if(null != exceptionEvent.id && !exceptionEvent.id.isEmpty())
			{
				exceptionEventDao.updateExceptionEvent(exceptionEvent);
				exceptionID = Integer.parseInt(exceptionEvent.getId());
				exceptionEventDao.deleteExceptionEventContentItemByEventID(exceptionEvent.getId());
			}else{
				exceptionID = exceptionEventDao.addExceptionEvent(exceptionEvent);
			}
			
			// -1 means the insert gave no key, and the items are then not stored. Each item gets
			// the event id before saving, so the caller's objects are changed.
			if (exceptionID != -1) {
				if (null != exceptionEventContentItem) {
					for (ExceptionEventContentItem item : exceptionEventContentItem) {
						item.setException_event_id(String.valueOf(exceptionID));
						exceptionEventDao.addExceptioneventContentitem(item);
					}
				}
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		return exceptionID;
	}

	public ExceptionEvent[] queryExceptionEvent(String domain_id, String type)
			throws ServException {
		// Stays null if the query fails, so callers get null on error but an empty array when no
		// rows match.
		ExceptionEvent[] result = null;
		try {
			List<ExceptionEvent> arr = exceptionEventDao.queryExceptionEvent(domain_id, type);
			result = new ExceptionEvent[arr.size()];
			arr.toArray(result);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	public ExceptionEventContentItem[] queryExceptionEventContentItem(String eventID)
			throws ServException {
		ExceptionEventContentItem[] result = null;
		try {
			List<ExceptionEventContentItem> arr = exceptionEventDao
					.queryExceptionEventContent_Item(Integer.parseInt(eventID));
			result = new ExceptionEventContentItem[arr.size()];
			arr.toArray(result);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	public void updateExceptionEventByRelativeEventid(String relative_eventid, String handingstatus)
			throws ServException {
		try {
			// The argument order is swapped to match the DAO, which takes the status first.
			exceptionEventDao.updateExceptionEventByModalityid(handingstatus, relative_eventid);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public ExceptionEvent[] queryExceptionEvents() throws ServException {
		List<ExceptionEvent> arr = new ArrayList<ExceptionEvent>();
		try {
			// Only events whose type equals the enum constant name of ExceptionEventType.MODALITY
			// are returned, sorted by handing_status.
			arr = exceptionEventDao.queryExceptionEvents(ExceptionEventType.MODALITY.name());
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		return arr.toArray(new ExceptionEvent[0]);
	}

	public ExceptionEventContentItem[] queryExceptionEventContentItems() throws ServException {
		List<ExceptionEventContentItem> arr = new ArrayList<ExceptionEventContentItem>();
		try {
			arr = exceptionEventDao.queryExceptionEventContentItems();
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		// On failure arr is still the empty list, so an empty array is returned instead of null.
		return arr.toArray(new ExceptionEventContentItem[0]);
	}

	public void deleteExceptionEvent(String[] ids) throws ServException {
		// Guards the DAO, which needs at least one id to build its IN list.
		if(ids == null || ids.length == 0)
		{
			return;
		}
		try {
			exceptionEventDao.deleteExceptionEvents(ids);
		} catch (SQLException e) {
			// The failure is only logged, and the caller gets no error.
			logger.error(e.getMessage(), e);
		}
	}

}
