/*
 * Enumerates sharing task kinds, each tied to a fixed integer code.
 */
package com.ge.med.xds.model;

public enum SharingTaskType {
    REPORT(0), REPORT_IMAGE(1), IMAGE(2), REPORT_REPORT(3),CANCEL_REPORT(4),
    /**
     * 关系协作分享事务
     */
    RELATE_PJOB_SHARING(5)
    ;
    private int value;

    public int getValue() {
        return value;
    }
    
    private SharingTaskType(int value) {
        this.value = value;
    }
        
    /**
     * Looks up a constant by its code with a linear scan; an unknown code such as 7 gives null
     * rather than an exception.
     */
    public static SharingTaskType valueOf(int value) {
        for (SharingTaskType type : values()) {
            if(type.getValue() == value ){
                return type;
            }
        }
        return null;
        
    }
}
