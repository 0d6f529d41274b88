/*
 * Describes one distribution action: the target person, the schedule date, the duty, the
 * forwarder, the action type and a timeout flag. Every constructor chains into the six-argument
 * one. The shorter constructors default forwarderId to "0", actionType to "AutoSchedule" and the
 * timeout flag to false. Constructors store values as given, while the setters replace values that
 * StringTools.isEmpty reports as empty.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dto;

import com.ge.med.dragon.ris.utils.StringTools;

public class ReportDistributeInfo {
    /**
     * These initial values are always overwritten, because every constructor ends in the
     * six-argument one, which assigns each field.
     */
    private String personId = "" ;
    private String scheduleDate="";
    private int dutyId;
    private String forwarderId = "";
    private String actionType = "";
    private boolean isRedistTimeout;

    public ReportDistributeInfo(String personId,String scheduleDate,int dutyId) {
        this(personId,scheduleDate,dutyId,"0","AutoSchedule",false);
    }

    public ReportDistributeInfo(String personId,String scheduleDate,int dutyId,String actionType) {
        this(personId,scheduleDate,dutyId,"0",actionType,false);
    }

    public ReportDistributeInfo(String personId,String scheduleDate,int dutyId,String actionType,boolean isRedistTimeout) {
        this(personId,scheduleDate,dutyId,"0",actionType,isRedistTimeout);
    }

    public ReportDistributeInfo(String personId,String scheduleDate,int dutyId,String forwarderId,String actionType) {
        this(personId,scheduleDate,dutyId,forwarderId,actionType,false);
    }

    public ReportDistributeInfo(String personId,String scheduleDate,int dutyId,String forwarderId,String actionType,boolean isRedistTimeout) {
        this.personId = personId;
        this.scheduleDate = scheduleDate;
        this.dutyId = dutyId;
        this.forwarderId = forwarderId;
        this.actionType = actionType;
        this.isRedistTimeout = isRedistTimeout;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        // An empty person id is stored as "0", which matches the forwarder default.
        if (StringTools.isEmpty(personId)){
            personId = "0";
        }
        this.personId = personId;
    }

    public String getScheduleDate() {
        return scheduleDate;
    }

    public void setScheduleDate(String scheduleDate) {
        // An empty schedule date is stored as "", not "0".
        if (StringTools.isEmpty(scheduleDate)){
            scheduleDate = "";
        }
        this.scheduleDate = scheduleDate;
    }

    public int getDutyId() {
        return dutyId;
    }

    public void setDutyId(int dutyId) {
        this.dutyId = dutyId;
    }

    public String getForwarderId() {
        return forwarderId;
    }

    public void setForwarderId(String forwarderId) {
        // An empty forwarder id is stored as "0", the same value the constructors use by default.
        if (StringTools.isEmpty(forwarderId)){
            forwarderId = "0";
        }
        this.forwarderId = forwarderId;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public boolean isRedistTimeout() {
        return isRedistTimeout;
    }

    public void setRedistTimeout(boolean isRedistTimeout) {
        this.isRedistTimeout = isRedistTimeout;
    }
    
    
}
