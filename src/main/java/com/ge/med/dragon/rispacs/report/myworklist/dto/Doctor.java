/*
 * Holds one doctor's duty assignment for distribution: identity, duty and relation ids, duty type
 * and date, online flag, report limits, a weighting factor and the mutable distribution state. It
 * has no behaviour beyond the defaulting of the factor.
 */
package com.ge.med.dragon.rispacs.report.myworklist.dto;

public class Doctor {
    public static final double DEFAULT_FACTOR = 1.0;
    
    private int personId;
    private String personName;
    private int doctorDutyRelationId;
    private int dutyId;
    private String doctorType;
    private String dutyType;
    private String onDutyDate;
    private boolean online;
    private int maxReportCount;
    /**
     * Starts at -1 rather than 0 until it is set, so an unset count can be told apart from a real
     * count of zero.
     */
    private int dutyReportCount = -1;
    private double distributeFactor;
    
    /**
     * Stays null until setDistributeState is called. No default instance is created.
     */
    private DoctorDistributeState distributeState;
    
    public int getDoctorDutyRelationId() {
        return doctorDutyRelationId;
    }
    public void setDoctorDutyRelationId(int doctorDutyRelationId) {
        this.doctorDutyRelationId = doctorDutyRelationId;
    }
    public int getDutyId() {
        return dutyId;
    }
    public void setDutyId(int dutyId) {
        this.dutyId = dutyId;
    }
        
    public int getPersonId() {
        return personId;
    }
    public void setPersonId(int doctorId) {
        this.personId = doctorId;
    }
    public String getDoctorType() {
        return doctorType;
    }
    public void setDoctorType(String doctorType) {
        this.doctorType = doctorType;
    }

    public String getOnDutyDate() {
        return onDutyDate;
    }
    public void setOnDutyDate(String onDutyDate) {
        this.onDutyDate = onDutyDate;
    }

    public String getDutyType() {
        return dutyType;
    }
    
    public void setDutyType(String dutyType) {
        this.dutyType = dutyType;
    }
    public DoctorDistributeState getDistributeState() {
        return distributeState;
    }

    public void setDistributeState(DoctorDistributeState distributeState) {
        this.distributeState = distributeState;
    }
    public boolean isOnline() {
        return online;
    }
    public void setOnline(boolean online) {
        this.online = online;
    }

    public int getMaxReportCount() {
        return maxReportCount;
    }
    public void setMaxReportCount(int maxReportCount) {
        this.maxReportCount = maxReportCount;
    }

    public int getDutyReportCount() {
        return dutyReportCount;
    }
    public void setDutyReportCount(int dutyReportCount) {
        this.dutyReportCount = dutyReportCount;
    }
    @Override
    public String toString() {
        return "Doctor [personId=" + personId + ", doctorDutyRelationId=" + doctorDutyRelationId + ", dutyId=" + dutyId
                 + ", doctorType=" + doctorType + ", dutyType=" + dutyType + ", onDutyDate=" + onDutyDate + ", online=" + online
                + ", maxReportCount=" + maxReportCount + ", dutyReportCount=" + dutyReportCount + "]";
    }
    public double getDistributeFactor() {
        // Any factor of zero or below, including the unset default of 0.0, is replaced by 1.0 and
        // written back to the field. For example, after setDistributeFactor(-2) this returns 1.0
        // and the field keeps 1.0. A NaN factor fails the comparison and is returned unchanged.
        if ( distributeFactor <= 0) distributeFactor = DEFAULT_FACTOR;
        return distributeFactor;
    }
    public void setDistributeFactor(double distributeFactor) {
        this.distributeFactor = distributeFactor;
    }
    public String getPersonName() {
        return personName;
    }
    public void setPersonName(String personName) {
        this.personName = personName;
    }
    
    
}
