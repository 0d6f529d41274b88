/*
 * Groups the schedule items of one order together with that order's date and begin and end times,
 * and turns the group into a SameOrderScheduleInfo. Items are matched by examId.
 * updateScheduleItem removes any item with the same examId and then appends the new one, so an
 * updated item moves to the end of the list. The date and time setters ignore empty input and keep
 * the earlier value, which starts as "". The item list is created on first use.
 */
package com.ge.med.rispacs.schedule;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.rispacs.registerserver.SameOrderScheduleInfo;
import com.ge.med.rispacs.registerserver.ScheduleItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 根据排班项中的orderId  返回相同订单的排班信息  包含orderID, beginScheduleTime,endSchedueTime,scheduleItems
 */
public class SameOrderSchedule {

	private int orderId;
	
	private String beginSchedueTime="";
	
	private String endScheduleTime="";
	private String scheduleDate="";

	private List<ScheduleItem> scheduleItems;

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	
	public String getBeginSchedueTime() {
		return beginSchedueTime;
	}

	public void setBeginSchedueTime(String beginSchedueTime) {
		if(!StringTools.isEmpty(beginSchedueTime))
			this.beginSchedueTime = beginSchedueTime;
	}

	public String getEndScheduleTime() {
		return endScheduleTime;
	}

	public void setEndScheduleTime(String endScheduleTime) {
		if(!StringTools.isEmpty(endScheduleTime))
			this.endScheduleTime = endScheduleTime;
	}

	public List<ScheduleItem> getScheduleItems() {
		if (scheduleItems == null) {
			scheduleItems = new ArrayList<ScheduleItem>();
		}
		return scheduleItems;
	}

	public String getScheduleDate() {
		return scheduleDate;
	}

	public void setScheduleDate(String scheduleDate) {
		if(!StringTools.isEmpty(scheduleDate))
			this.scheduleDate = scheduleDate;
	}
	
	public void updateScheduleItem(ScheduleItem item){
		removeScheduleItem(item);
		
		getScheduleItems().add(item);
	}
	
	/**
	 * Removes only the first item whose examId matches, and reports whether one was found.
	 */
	public boolean removeScheduleItem(ScheduleItem item){
		Iterator<ScheduleItem> it = getScheduleItems().iterator();
		ScheduleItem oldItem = null;
		while(it.hasNext()){
			oldItem = it.next();
			if(oldItem.examId == item.examId){
				it.remove();
				return true;
			}
		}
		
		return false;
	}
	
	public SameOrderScheduleInfo convertToScheduleInfo(){
		SameOrderScheduleInfo info = new SameOrderScheduleInfo();
		
		info.beginSchedueTime = beginSchedueTime;
		info.endScheduleTime = endScheduleTime;
		info.orderId = orderId;
		info.scheduleDate = scheduleDate;
		// Builds a new array, so later changes to the list do not alter the info's array, though
		// the items themselves are shared.
		info.scheduleItems = getScheduleItems().toArray(new ScheduleItem[0]);
		
		return info;
	}
	
}
