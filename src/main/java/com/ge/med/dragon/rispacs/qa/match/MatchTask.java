/*
 * Read-only record of one queued match task as loaded by MatchTaskDAO. It holds the study UID, the
 * station the task came from and how many retries the task has used.
 */
package com.ge.med.dragon.rispacs.qa.match;

public class MatchTask {
    private String suid;
    private String stationName;
    private int retryCount;
    public MatchTask(String suid,String stationName,int retryCount) {
        this.stationName = stationName;
        this.suid = suid;
        this.retryCount = retryCount;
    }
    
    public String getStationName() {
        return stationName;
    }
    
    public String getSUID() {
        return suid;
    }
    
    public int getRetryCount() {
        return retryCount;
    }
    
}
