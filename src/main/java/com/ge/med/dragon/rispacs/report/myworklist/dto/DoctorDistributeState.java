/*
 * Tracks how many reports a doctor has been given and how many are still unfinished, along with
 * the time of the last distribution, which starts at the moment the object is created.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dto;

import java.util.Date;

public class DoctorDistributeState {
    private Date lastDistributeTime = new Date();
    
    private int distributedCount;
    private int unfinishedCount;

    public Date getLastDistributeTime() {
        return lastDistributeTime;
    }

    public void setLastDistributeTime(Date lastDistributeTime) {
        this.lastDistributeTime = lastDistributeTime;
    }

    public int getDistributedCount() {
        return distributedCount;
    }

    public void setDistributedCount(int distributedCount) {
        this.distributedCount = distributedCount;
    }

    public int getUnfinishedCount() {
        return unfinishedCount;
    }

    public void setUnfinishedCount(int unfinishedCount) {
        this.unfinishedCount = unfinishedCount;
    }
    
    /**
     * The method returns true whenever distributedCount does not exceed unfinishedCount. With 0
     * and 0 it returns true, and with 5 and 3 it returns false.
     */
    public boolean isDoctorFull() {
    	if (distributedCount <= unfinishedCount) return true;
    	return false;
    }
}
