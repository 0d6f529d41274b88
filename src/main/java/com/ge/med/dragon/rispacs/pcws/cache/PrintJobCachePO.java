/*
 * Mutable holder for one cached print job: its UID, printer ID, print status and the set of record
 * IDs attached to it, all read and changed in place by PrintJobCache.
 */
package com.ge.med.dragon.rispacs.pcws.cache;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Cached state of a print job.
 * 
 */
public class PrintJobCachePO {

	private Set<Integer> pJobPRecordIDSet = new HashSet<Integer>();
	private String pJobUID;
	/**
	 * Jobs created with the no-argument constructor start at status 4, which
	 * getPrintingPJobsByPrinterID counts along with 5.
	 */
	private int printStatus = 4;		
	private int printerID;
	
	public PrintJobCachePO() {		
	}
	
	/**
	 * Stores the given set as is, so later changes to that set show in this object.
	 */
	public PrintJobCachePO(Set<Integer> pJobPRecordIDSet, String pJobUID, int printStatus,
			int printerID) {
		this.pJobPRecordIDSet = pJobPRecordIDSet;
		this.pJobUID = pJobUID;
		this.printStatus = printStatus;
		this.printerID = printerID;
	}	
	
	public Set<Integer> getPJobPRecordIDSet() {
		return pJobPRecordIDSet;
	}
	public void setPJobPRecordIDSet(Set<Integer> pJobPRecordIDSet) {
		this.pJobPRecordIDSet = pJobPRecordIDSet;
	}
	public String getPJobUID() {
		return pJobUID;
	}
	public void setPJobUID(String pJobUID) {
		this.pJobUID = pJobUID;
	}
	public int getPrintStatus() {
		return printStatus;
	}
	public void setPrintStatus(int printStatus) {
		this.printStatus = printStatus;
	}
	public int getPrinterID() {
		return printerID;
	}
	public void setPrinterID(int printerID) {
		this.printerID = printerID;
	}
	
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
