/*
 * Keeps an in-memory cache of schedules per modality, keyed by modality id, then schedule date,
 * then a list of SameOrderSchedule groups. Each group collects the items of one order that share a
 * date and a begin and end time. A modality is loaded from the database on its first request. Exam
 * notification messages then update or remove single items through updateCacheScheduleInfo. A
 * background thread started by the singleton's constructor drops past days each morning. Every
 * read or change of the cache happens under MUTEX. Readers get copied maps and lists, so they can
 * iterate without the lock.
 */
package com.ge.med.rispacs.schedule;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.jms.IgnoreCaseProperties;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.rispacs.registerserver.ScheduleItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class CacheScheduleStatHelper {
	private static final Logger LOGGER = Logger.getLogger(CacheScheduleStatHelper.class);
	
	/**
	 * Action of execute cache operationl; update 1 ; remove 2; nothing 0
	 */
	private static final int ACTION_UPDATE = 1;
	private static final int ACTION_REMOVE = 2;
	private static final int ACTION_NOTHING = 0;
	
	/**
	 * Synchronization object
	 */
	private static final Object MUTEX = new Object();
	/**
	 * Created lazily by the synchronized getInstance, which locks on the class rather than on
	 * MUTEX. Only one helper, and so one housekeeping thread, exists per process.
	 */
	private static CacheScheduleStatHelper instance = null;
	
	/**
	 * Modality keys are decimal strings. Updates build them as item.modalityId + "", so readers
	 * must pass the same plain form (for example "7", not "07") to reach the same entry.
	 */
	private transient Map<String, Map<String, List<SameOrderSchedule>>> modScheduleItemMap = new Hashtable<String, Map<String, List<SameOrderSchedule>>>();
	private CacheScheduleStatHelper() {
		new ScheduleCacheManageThread().start();
	}
	
	public static synchronized CacheScheduleStatHelper getInstance() {
		if ( instance == null ) {
			instance = new CacheScheduleStatHelper();
		}
		return instance;
	}
	
	/**
	 * get schedule statistics information of  specified modality. if already exists , return the cached information
	 * @param modalityId specified modality id
	 * @return statics information of modality
	 */
	public Map<String, List<SameOrderSchedule>> getModalityScheduleDetails( String modalityId ) {
		Map<String, List<SameOrderSchedule>> modDailyScheduleMap;
		// The map is built from the database while MUTEX is held, so message updates wait until
		// the load finishes. A failed load throws and caches nothing, so the next request loads
		// again.
		synchronized(MUTEX) {
			modDailyScheduleMap = modScheduleItemMap.get(modalityId);
			if ( modDailyScheduleMap == null ) {
				modDailyScheduleMap = buildModalityScheduleMap(modalityId);
				modScheduleItemMap.put(modalityId, modDailyScheduleMap);
			}
			// The outer map and each day list are copied so callers can iterate freely. The
			// SameOrderSchedule objects inside are still the cached instances.
			Map<String, List<SameOrderSchedule>> copy = new Hashtable<String, List<SameOrderSchedule>>();
			for ( Map.Entry<String, List<SameOrderSchedule>> entry : modDailyScheduleMap.entrySet() ) {
				copy.put(entry.getKey(), new ArrayList<SameOrderSchedule>(entry.getValue()));
			}
			modDailyScheduleMap = copy;
		}
		// A copy of the inner map is returned, so callers read it without MUTEX.
		return modDailyScheduleMap;
	}
	
	/**
	 * remove old cached data of past schedule date
	 */
	public void removeCacheData() {
		String today = DateUtil.getCurrentDate();		
		synchronized(MUTEX) {
			// Only the inner maps change during this loop, so walking the outer key set is
			// allowed.
			for ( String modality : modScheduleItemMap.keySet() ) {
				// Past days are collected first and removed after the scan, because removing from
				// the key set while iterating it would throw ConcurrentModificationException.
				List<String> removeDays = new ArrayList<String>();
				Map<String, List<SameOrderSchedule>> modMap = modScheduleItemMap.get(modality);
				for ( String day : modMap.keySet() ) {
					// A plain string comparison keeps today and later dates, and drops every day
					// that sorts before today.
					if ( day.compareTo(today) < 0 ) {
						removeDays.add(day);
					}
				}
				
				for ( String removeDay : removeDays ) {
					modMap.remove(removeDay);
				}
			}
		}
	}
	
	private ScheduleItem[] getScheduleItem( String modalityId) {
		ScheduleItem[] items = new ScheduleItem[0];
		try {
			DBShceduleStat stat = new DBShceduleStat();
			items = stat.getAllStatusScheduleItems(modalityId);
		}
		catch(Exception ex) {
			LOGGER.error(ex.getMessage(), ex );
			// Rethrown so that getModalityScheduleDetails caches nothing when the load fails. In
			// updateScheduleItem the exception is caught and logged instead.
			throw new IllegalStateException(ex.getMessage(), ex);
		}
		return items;
	}

	private Map<String, List<SameOrderSchedule>> buildModalityScheduleMap( String modalityId ) {
		ScheduleItem[] items = getScheduleItem( modalityId );
		Map<String, List<SameOrderSchedule>> modalityMap = new Hashtable<String, List<SameOrderSchedule>>();
		// Items with the same order id, date, begin time and end time go to one group's
		// updateScheduleItem. The same order at another time of that day starts a new group in the
		// same day list.
		for ( ScheduleItem item : items ) {
			String mainKey = item.scheduleDate;
			List<SameOrderSchedule> dayScheduleItems = modalityMap.get(mainKey);
			if ( dayScheduleItems == null ) {
				dayScheduleItems = new ArrayList<SameOrderSchedule>();
				SameOrderSchedule sameOrderSchedule = new SameOrderSchedule();
				sameOrderSchedule.setOrderId(item.orderId);
				sameOrderSchedule.setScheduleDate(item.scheduleDate);
				sameOrderSchedule.setBeginSchedueTime(item.scheduleBeginTime);
				sameOrderSchedule.setEndScheduleTime(item.scheduleEndTime);
				sameOrderSchedule.updateScheduleItem(item);
				dayScheduleItems.add(sameOrderSchedule);
				modalityMap.put(mainKey, dayScheduleItems);
			}
			else {
				int idx = this.getSameOrderScheduleIndex(dayScheduleItems,item);
				if ( idx >= 0 ) {
					dayScheduleItems.get(idx).updateScheduleItem(item);
				}
				else {
					SameOrderSchedule sameOrderSchedule = new SameOrderSchedule();
					sameOrderSchedule.setOrderId(item.orderId);
					sameOrderSchedule.setScheduleDate(item.scheduleDate);
					sameOrderSchedule.setBeginSchedueTime(item.scheduleBeginTime);
					sameOrderSchedule.setEndScheduleTime(item.scheduleEndTime);
					sameOrderSchedule.updateScheduleItem(item);
					dayScheduleItems.add(sameOrderSchedule);
				}
			}
		}
		return modalityMap;
	}
	
	private int getSameOrderScheduleIndex(List<SameOrderSchedule> dayScheleItems, ScheduleItem item) {
		for ( int i=0;i < dayScheleItems.size(); i++ ) {
			SameOrderSchedule orderSchInfo = dayScheleItems.get(i);
			if ( orderSchInfo.getOrderId() == item.orderId 
					&& orderSchInfo.getScheduleDate().equals(item.scheduleDate) 
					&& orderSchInfo.getBeginSchedueTime().equals(item.scheduleBeginTime)
					&& orderSchInfo.getEndScheduleTime().equals(item.scheduleEndTime)
					) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * If a group of the same order has the item's exact date and times, the item is merged into it
	 * and the method returns. Otherwise the first same-order group that manages to remove the item
	 * loses it, and that group is dropped if it is left empty. A new group holding only the item
	 * is then appended.
	 */
	private void updateExamScheuleInfo(List<SameOrderSchedule> dayScheleItems, ScheduleItem item)	{
		int removeIndex = -1;
		for ( int i=0;i < dayScheleItems.size(); i++ ) {
			SameOrderSchedule orderSchInfo = dayScheleItems.get(i);
			if ( orderSchInfo.getOrderId() == item.orderId  ) {
				if ( orderSchInfo.getScheduleDate().equals(item.scheduleDate) 
						&& orderSchInfo.getBeginSchedueTime().equals(item.scheduleBeginTime)
						&& orderSchInfo.getEndScheduleTime().equals(item.scheduleEndTime)
						) {
					orderSchInfo.updateScheduleItem(item);
					return;
				}
				else {
					if ( orderSchInfo.removeScheduleItem(item) ) {
						if ( orderSchInfo.getScheduleItems().size() == 0 ) {
							removeIndex = i;
						}
						break;
					}
				}
			}
		}
		
		// The emptied group is removed after the scan ends, so indexes stay valid while scanning.
		if ( removeIndex >= 0 ) {
			dayScheleItems.remove(removeIndex);
		}
		
		SameOrderSchedule newScheduleItem = new SameOrderSchedule();
		newScheduleItem.setOrderId(item.orderId);
		newScheduleItem.setScheduleDate(item.scheduleDate);
		newScheduleItem.setBeginSchedueTime(item.scheduleBeginTime);
		newScheduleItem.setEndScheduleTime(item.scheduleEndTime);
		newScheduleItem.updateScheduleItem(item);
		dayScheleItems.add(newScheduleItem);
		return;
	}	

	public void updateCacheScheduleInfo(String action,IgnoreCaseProperties examProp) {
		// The action is worked out outside MUTEX because it only reads the message and the current
		// date.
		int operation = getUpdateCacheAction(action,examProp);
		
		if ( operation == ACTION_UPDATE ) {
			synchronized(MUTEX) {
				// A missing or non-numeric patient intra ID or modality ID makes buildScheduleItem
				// throw NumberFormatException to the caller. The synchronized block still releases
				// MUTEX when that happens.
				ScheduleItem item = buildScheduleItem(examProp);
				updateScheduleItem(item);
			}
		}
		else if ( operation == ACTION_REMOVE ) {
			synchronized(MUTEX) {
				ScheduleItem item = buildScheduleItem(examProp);
				removeScheduleItem(item);
			}
		}
	}
	
	private void updateScheduleItem(ScheduleItem item) {
		try {
			// The item is removed first so that a schedule moved to another date, time or modality
			// does not stay in its old place. It is then added again at its new position.
			this.removeScheduleItem(item);
			Map<String, List<SameOrderSchedule>> modalityMap = modScheduleItemMap.get(item.modalityId + "");
			if ( modalityMap == null ) {
				// If the modality is not cached yet it is loaded from the database. A failed load
				// is only logged by the catch below, and nothing is cached for that modality.
				modalityMap = buildModalityScheduleMap(item.modalityId + "");
				modScheduleItemMap.put(item.modalityId +  "", modalityMap);
			}
			
			List<SameOrderSchedule> dayScheduleItems = modalityMap.get(item.scheduleDate);
			if ( dayScheduleItems == null ) {
				dayScheduleItems = new ArrayList<SameOrderSchedule>();
				SameOrderSchedule sameOrderSchedule = new SameOrderSchedule();
				sameOrderSchedule.setOrderId(item.orderId);
				sameOrderSchedule.setScheduleDate(item.scheduleDate);
				sameOrderSchedule.setBeginSchedueTime(item.scheduleBeginTime);
				sameOrderSchedule.setEndScheduleTime(item.scheduleEndTime);
				sameOrderSchedule.updateScheduleItem(item);
				dayScheduleItems.add(sameOrderSchedule);
				modalityMap.put(item.scheduleDate, dayScheduleItems);
			}
			else {
				updateExamScheuleInfo(dayScheduleItems, item);
			}
		}
		catch( Exception ex ) {
			LOGGER.error(ex.getMessage(), ex );
		}
	}
	
	private void removeScheduleItem(ScheduleItem item) {
		String modalityId = (item.modalityId + "") ;
		
		// The item's own modality is tried first, then the others. The search stops at the first
		// successful removal, so at most one copy is removed per call.
		Map<String, List<SameOrderSchedule>> modSchedule = modScheduleItemMap.get(modalityId);
		boolean removed = removeScheduleItem(modSchedule, item);
		if ( !removed ) {
			// Not cached under its modality, search the other modalities
			for ( Map.Entry<String, Map<String, List<SameOrderSchedule>>> entry : this.modScheduleItemMap.entrySet() ) {
				if ( modalityId.equals(entry.getKey()) ) {
					continue;
				}
				if ( removeScheduleItem(entry.getValue(),item) ) {
					break;
				}
			}
		}
		return;
	}
	
	/**
	 * Remove schedule item information
	 * @param modalityScheduleItems
	 * @param item
	 * @return true while remove succeed
	 */
	private boolean removeScheduleItem( Map<String, List<SameOrderSchedule>> modalityScheduleItems, ScheduleItem item ) {
		// Null means this modality has not been loaded into the cache, so there is nothing to
		// remove.
		if ( modalityScheduleItems == null || modalityScheduleItems.isEmpty() ) {
			return false;
		}
		
		boolean removed = false;
		List<SameOrderSchedule> dayScheduleItems = modalityScheduleItems.get(item.scheduleDate);
		
		removed = removeScheduleItem(dayScheduleItems,item);
		if ( removed ) {
			return true;
		}
		
		// Not found on its schedule date, search the other days
		for ( Map.Entry<String, List<SameOrderSchedule>> entry : modalityScheduleItems.entrySet() ) {
			// Its own date was already tried above.
			if ( entry.getKey().equals(item.scheduleDate) ) {
				continue;
			}
			
			removed = removeScheduleItem(entry.getValue(),item);
			if ( removed ) {
				break;
			}
		}
		return removed;
		
	}
	
	private boolean removeScheduleItem(List<SameOrderSchedule> dayScheduleItems, ScheduleItem item) {
		if ( dayScheduleItems == null || dayScheduleItems.size() == 0 ) {
			return false;
		}
		
		boolean removed = false;
		int removeIndex = -1;
		for ( int i=0; i < dayScheduleItems.size(); i++ ) {
			SameOrderSchedule orderSchInfo = dayScheduleItems.get(i);
			// Only groups of the same order are asked to remove the item. The first group that
			// succeeds ends the search, and that group is dropped if it is now empty.
			if ( orderSchInfo.getOrderId() == item.orderId ) {
				removed = orderSchInfo.removeScheduleItem(item);
				if ( removed ) {
					if ( orderSchInfo.getScheduleItems().size() == 0 ) {
						removeIndex = i;
					}
					break;
				}
			}
		}
		
		if ( removeIndex >= 0 ) {
			dayScheduleItems.remove(removeIndex);
		}
		return removed;
	}

	/**
	 * Get the option of update cached data work
	 * @param action schedule operation name
	 * @param examProp message attributes of schedule event.
	 * @return action operation option
	 */
	private int getUpdateCacheAction(String action, IgnoreCaseProperties examProp) {
		// Each later check can only change the result to ACTION_REMOVE. For example, status "2"
		// with a schedule date of today or later stays ACTION_UPDATE, and a status of "0" or "4"
		// ends as ACTION_REMOVE whatever the action is.
		int retAction = ACTION_UPDATE;
		
		String status = examProp.getProperty("e:WAIT,0014");
		// New order in status 0: nothing to do
		if ( "newOrder".equalsIgnoreCase(action) && "0".equalsIgnoreCase(status) ) {	
			retAction = ACTION_NOTHING;
		}
		if ( "0".equalsIgnoreCase(status) || "4".equalsIgnoreCase(status) ) {
			// Status 0 or 4: remove the relative scheduling info
			retAction = ACTION_REMOVE;
		}
		
		String scheduleDate = examProp.getProperty("e:0040,0002");
		if ( StringTools.isEmpty(scheduleDate)) {
			retAction = ACTION_REMOVE;
		}
		else {
			// Schedule date before today: remove from cache
			if ( scheduleDate.compareTo(DateUtil.getCurrentDate()) < 0 ) {
				retAction = ACTION_REMOVE;
			}
		}
		
		return retAction;
	}
	
	/**
	 * Build a schedule item from the exam message attributes
	 * @param examProp message attributes of schedule event.
	 * @return schedule item
	 */
	private ScheduleItem buildScheduleItem(IgnoreCaseProperties examProp) {
		ScheduleItem item = new ScheduleItem();
		// The patient intra ID and the modality ID have no default, so a missing value throws
		// NumberFormatException. The other numeric fields default to "0", or to "-1" for the
		// status.
		item.patientIntraId = Integer.parseInt(examProp.getProperty("p:WAIT,0128"));
		item.patientId = examProp.getProperty("p:0010,0020","");
		item.examFrom = examProp.getProperty("e:WAIT,0046","");

		item.patientName = examProp.getProperty("p:0010,0010","");
		item.scheduleDate = examProp.getProperty("e:0040,0002", "");
		String scheduleTime = examProp.getProperty("e:0040,0003", "");
		
		if ( !StringTools.isEmpty(scheduleTime) ) {
			// A value such as "0900--0930" gives a begin time of "0900" and an end time of "0930".
			// Any value that does not split into exactly two parts leaves both time fields unset.
			String[] times = scheduleTime.split("--");
			if ( times.length == 2 ) {
				item.scheduleBeginTime = times[0];
				item.scheduleEndTime = times[1];
			}
		}
		item.modalityId = Integer.parseInt(examProp.getProperty("e:WAIT,0018"));
		item.examId = Integer.parseInt(examProp.getProperty("e:WAIT,0004","0"));
		item.orderId = Integer.parseInt(examProp.getProperty("e:WAIT,0110","0"));
		item.procedureStepId = Integer.parseInt(examProp.getProperty("e:WAIT,0072","0"));
		item.procedureStepName = examProp.getProperty("psi:WAIT,0181","");
		item.isEnhanced = "1".equals( examProp.getProperty("psi:WAIT,0256") );
		String examDate = examProp.getProperty("e:0008,0020");
		item.examStatus = Integer.parseInt(examProp.getProperty("e:WAIT,0014","-1"));
		
		// An exam counts as pre-examed only when its status is 3 or more but not 4, and its exam
		// date sorts before its schedule date. Status 4 never sets the flag.
		if ( item.examStatus >= 3 && item.examStatus != 4 && !StringTools.isEmpty(examDate) && !StringTools.isEmpty(item.scheduleDate) ) { 
			if ( examDate.compareTo(item.scheduleDate) < 0  ) {
				item.isPreExamed = true;
			}
		}
		return item;		
	}
	
	/**
	 * Thread that run scheduled cached data removal work , which start at 4 A.M 
	 */
	public class ScheduleCacheManageThread extends Thread {
		public ScheduleCacheManageThread() {
		}
		
		public void run() {
			while ( true ) {
				try {
					// The thread wakes about once an hour and runs the purge when the wake-up
					// falls in hour 4 local time. Running removeCacheData again on the same day
					// removes nothing more.
					Thread.sleep(1000*60*60);
					
					Calendar calendar = Calendar.getInstance();
					// Swtich to remove cached data which date is less than current date 
					int curHour = calendar.get(Calendar.HOUR_OF_DAY);
					if ( curHour == 4 ) {
						LOGGER.info("begin remove schedule cache data...");
						CacheScheduleStatHelper.getInstance().removeCacheData(); 
					}

				}
				catch( Exception ex ) {
					// Any exception, including an interrupt of the sleep, is logged and the loop
					// continues, so the thread keeps running.
					LOGGER.error(ex.getMessage(), ex );
				}
			}			
		}
	}
}
