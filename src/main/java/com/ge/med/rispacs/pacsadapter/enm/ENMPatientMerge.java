package com.ge.med.rispacs.pacsadapter.enm;

/**
 * ENM patient merge event. To resolve duplicate accessession number or ID ,
 * studies had been merge.
 */
public class ENMPatientMerge extends ENM {
    /**
     * ENMParser creates no instance of this class, PM events included.
     */
    String old_ris_patientId;
    String old_u_ris_patientId;
    String old_patientName;

}
