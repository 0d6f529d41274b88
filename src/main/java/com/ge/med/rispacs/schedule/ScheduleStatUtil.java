/*
 * Lists every day from beginDate to endDate inclusive as yyyy-MM-dd strings. A begin date after
 * the end date, or one that cannot be parsed, gives an empty list.
 */
package com.ge.med.rispacs.schedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ScheduleStatUtil {
	
	private static final Logger logger = Logger.getLogger(ScheduleStatUtil.class);
	
	
/**
 * 获取起始日期之间的天
 */
	public static List<String> getScheduleDays(String beginDate, String endDate){
		
		List<String> days = new ArrayList<String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		try{
			Date date = dateFormat.parse(beginDate);
			String day = "";
			do {
				day = dateFormat.format(date);
				// endDate is compared as a string, so it must be in the same yyyy-MM-dd format.
				if (day.compareTo(endDate) > 0) {
					break;
				}

				days.add(day);
				date = new Date(date.getTime() + 24 * 3600 * 1000L);
			} while (true);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return days;
	}
}
