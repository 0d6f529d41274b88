package com.ge.med.dragon.rispacs.report.myworklist.dto;

/**
 * One duty of the report worklist (a row of mywk_duty): the report sets it covers are held as IDs.
 */
public class Duty {
    private int dutyId;
    private String dutyName;
    private String status;
    private String index;
    private String memo;
    private String dutyType;
    /**
     * Starts empty, and the setter keeps it non-null, so callers can loop over getRepSetIds
     * without a null check.
     */
    private int[] repSetIds = new int[0];

    public int getDutyId() {
        return dutyId;
    }
    public void setDutyId(int dutyId) {
        this.dutyId = dutyId;
    }
    public String getDutyName() {
        return dutyName;
    }
    public void setDutyName(String dutyName) {
        this.dutyName = dutyName;
    }
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public String getIndex() {
        return index;
    }
    public void setIndex(String index) {
        this.index = index;
    }
    public String getMemo() {
        return memo;
    }
    public void setMemo(String memo) {
        this.memo = memo;
    }
    public String getDutyType() {
        return dutyType;
    }
    public void setDutyType(String dutyType) {
        this.dutyType = dutyType;
    }
    /**
     * Returns the held array itself, so changing its elements changes this duty.
     */
    public int[] getRepSetIds() {
        return repSetIds;
    }
    /**
     * A null array is kept as an empty one, so a duty without report sets matches none.
     */
    public void setRepSetIds(int[] repSetIds) {
        this.repSetIds = (repSetIds == null ? new int[0] : repSetIds);
    }
}
