/*
 * Keeps a running integer total per rule ID in a map; add creates a missing entry at 0 before
 * adding, and an unknown ID reads as 0.
 */
package com.ge.med.dragon.rispacs.modalityschedule;

import java.util.HashMap;
import java.util.Map;

class ScheduleItemCountCache {
	
	private Map<Integer, Integer> countCache;
	
	public ScheduleItemCountCache() {
		countCache = new HashMap<Integer, Integer>();
	}
	
	public void add(Integer ruleID, int number) {
		if (!countCache.containsKey(ruleID)) {
			countCache.put(ruleID, 0);
		}
		countCache.put(ruleID, countCache.get(ruleID) + number);
	}
	
	public int getCountByRule(Integer ruleID){
		if (!countCache.containsKey(ruleID)) {
			return 0;
		} else {
			return countCache.get(ruleID);
		}
	}
}
