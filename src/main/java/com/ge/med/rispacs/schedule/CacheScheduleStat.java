/*
 * Answers schedule-statistics queries for one modality from the in-memory cache kept by
 * CacheScheduleStatHelper instead of querying per call. Creating any instance registers a
 * ScheduleStatListener with the exam notification exchange, once per process. Each query takes a
 * copy of the modality's date-to-order-groups map from the helper. It then walks either the
 * requested days or every cached entry and converts each SameOrderSchedule with
 * convertToScheduleInfo. A day with no cached orders gives a count of zero and an empty info array
 * rather than null.
 */
package com.ge.med.rispacs.schedule;

import com.ge.med.dragon.rispacs.message.RISExamNotificationExchange;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.rispacs.registerserver.SameOrderScheduleInfo;
import com.ge.med.rispacs.registerserver.SchedulePeriodStatInfo;
import com.ge.med.rispacs.registerserver.ScheduleStatInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CacheScheduleStat implements IScheduleStat {
	/**
	 * Shared by all instances and read or set only inside the synchronized initJMSListener, so the
	 * handler is added once even when instances are created concurrently.
	 */
	private static boolean initJMSListener = false;
	
	public CacheScheduleStat() {
		initJMSListener();
	}
	
	private static synchronized void initJMSListener() {
		if ( !initJMSListener ) {
			RISExamNotificationExchange.getInstance().addMessageHandler(new ScheduleStatListener());
			initJMSListener = true;
		}
	}
	
	@Override
	public ScheduleStatInfo[] getModalityStat(String modalityId, String beginDate, String endDate)
			throws Exception {
		// One result is produced per day returned here, in that order, whether or not the cache
		// holds orders for that day.
		List<String> days = ScheduleStatUtil.getScheduleDays(beginDate, endDate);
		List<ScheduleStatInfo> statList = new ArrayList<ScheduleStatInfo>();
		
		// This map is a copy of the cached map, so a cache update running at the same time does
		// not change it while it is read here.
		Map<String, List<SameOrderSchedule>> modDailyScheduleMap = CacheScheduleStatHelper.getInstance().getModalityScheduleDetails(modalityId);

		for ( String day : days ) {
			List<SameOrderSchedule> orders = modDailyScheduleMap.get(day);
			
			ScheduleStatInfo stat = new ScheduleStatInfo();
			stat.scheduleDate = day;
			// A non-numeric modalityId throws NumberFormatException out of the method, but only
			// when at least one day is present.
			stat.modalityId = Integer.parseInt(modalityId);
			stat.modalityName = "";
			// The count is the number of SameOrderSchedule groups for the day, not the number of
			// individual schedule items inside them.
			stat.scheduleCount = ( orders == null ? 0 : orders.size() );
			
			if ( orders != null ) {
				SameOrderScheduleInfo[] infos = new SameOrderScheduleInfo[orders.size()];
				for ( int j=0;j < orders.size(); j++ ) {
					infos[j] = orders.get(j).convertToScheduleInfo();
				}
				stat.sameOrderScheduleInfos = infos;
			}
			else {
				stat.sameOrderScheduleInfos = new SameOrderScheduleInfo[0];
			}
			statList.add(stat);
		}
		return statList.toArray(new ScheduleStatInfo[statList.size()]);
	}

	@Override
	public SchedulePeriodStatInfo[] getModalityPeriodStat(String modalityId, String beginDate, String endDate)
			throws Exception {
		List<String> days = ScheduleStatUtil.getScheduleDays(beginDate, endDate);
		List<SchedulePeriodStatInfo> statList = new ArrayList<SchedulePeriodStatInfo>();
		Map<String, List<SameOrderSchedule>> modDailyScheduleMap = CacheScheduleStatHelper.getInstance().getModalityScheduleDetails(modalityId);
		
		for ( String day : days ) {
			List<SameOrderSchedule> orders = modDailyScheduleMap.get(day);
			
			SchedulePeriodStatInfo stat = new SchedulePeriodStatInfo();
			stat.scheduleDate = day;
			stat.modalityId = Integer.parseInt(modalityId);
			// Same count as in getModalityStat, without the per-order details or a modality name.
			stat.scheduleCount = ( orders == null ? 0 : orders.size() );
			
			statList.add(stat);
		}
		return statList.toArray(new SchedulePeriodStatInfo[statList.size()]);
	}


	@Override
	public SameOrderScheduleInfo[] getDayScheduleInfos(String modalityId, String day)
			throws Exception {
		Map<String, List<SameOrderSchedule>> modDailyScheduleMap = CacheScheduleStatHelper.getInstance().getModalityScheduleDetails(modalityId);
		List<SameOrderSchedule> orders = modDailyScheduleMap.get(day);
		// A day missing from the cache gives an empty array instead of null.
		if ( orders == null ) { orders = new ArrayList<SameOrderSchedule>(); }
		
		SameOrderScheduleInfo[] infos =	new SameOrderScheduleInfo[orders.size()];
		for ( int i=0;i < orders.size(); i++ ) {
			infos[i] = orders.get(i).convertToScheduleInfo();
		}
		return infos;
	}

	@Override
	public SameOrderScheduleInfo[] getAllScheduleInfos(String modalityId)
			throws Exception {
		// Only orders scheduled from the current day on are returned
		String today = DateUtil.getCurrentDate();
		Map<String, List<SameOrderSchedule>> modDailyScheduleMap = CacheScheduleStatHelper.getInstance().getModalityScheduleDetails(modalityId);
		List<SameOrderScheduleInfo> orders = new ArrayList<SameOrderScheduleInfo>();
		
		for ( Map.Entry<String, List<SameOrderSchedule>> entry : modDailyScheduleMap.entrySet() ) {
			for (SameOrderSchedule dayOrder : entry.getValue()) {
				// Dates are compared as strings, so the stored and current date formats must sort
				// the same way as the dates do. Past days not yet purged are filtered out here.
				// Results follow the Hashtable's iteration order, not date order.
				if ( dayOrder.getScheduleDate().compareTo(today) >= 0 ) {
					orders.add(dayOrder.convertToScheduleInfo());
				}
			}
		}
		return orders.toArray(new SameOrderScheduleInfo[orders.size()]);
	}

}
