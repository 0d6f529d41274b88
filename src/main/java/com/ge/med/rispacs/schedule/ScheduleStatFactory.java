/*
 * Hands out a single CacheScheduleStat, created on first call and kept in a static field.
 */
package com.ge.med.rispacs.schedule;

public final class ScheduleStatFactory {

	private static IScheduleStat statInstance;
	
	private ScheduleStatFactory(){
		
	}
	public static IScheduleStat getScheduleStatInstance(){
		if(statInstance == null){
			statInstance = new CacheScheduleStat();
		}
		
		return statInstance;
	}
}
