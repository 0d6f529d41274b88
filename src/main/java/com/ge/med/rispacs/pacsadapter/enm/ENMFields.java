package com.ge.med.rispacs.pacsadapter.enm;

/**
 * ENMFields contain all ENM XML messages's fields.
 */
public interface ENMFields {

    /**
     * Kinds of Event
     */
    public static final String EVENT_20 = "Event";
    /**
     * Both spellings exist because ENMParser rewrites every "Event" to "EVENT" before it looks up
     * elements by EVENT_21.
     */
    public static final String EVENT_21 = "EVENT";
    /**
     * These long names are rewritten to the short names below (SUID, AN, EUID, NI, AQS) before
     * parsing, so both message styles read the same attributes.
     */
    public static final String STUDY_INSTANCE_UID = "study_instance_uid";
    public static final String RIS_EXAM_ID = "ris_exam_id";
    public static final String IMAGE_CNT = "image_cnt";
    public static final String ASQ = "asq";

    /**
     * Fields of Event
     */
    public static final String TYPE = "type";
    /**
     * Attribute lookups by these names are case-sensitive, so the exact spelling matters.
     */
    public static final String SUID = "suid";
    public static final String SSUID = "ssuid";
    public static final String AN = "an";
    public static final String ES = "es";
    public static final String EXAM_UID = "exam_uid";
    public static final String SD = "sd";
    public static final String PD = "pd";
    public static final String PC = "pc";
    public static final String EDT = "edt";
    public static final String EUID = "euid";
    public static final String SC = "sc";
    public static final String ACQSC = "acqsc";
    public static final String AD = "ad";
    public static final String NI = "ni";
    public static final String NRI = "nri";
    public static final String NF = "nf";
    public static final String NRF = "nrf";
    public static final String AQS = "aqs";
    public static final String WID = "wid";
    public static final String UID = "uid";
    public static final String RPI = "rpi";
    public static final String URPI = "urpi";
    public static final String PN = "pn";

    /**
     * Type for ExamMerge Event
     */
    public static final String EM = "EM";

    /**
     * Type for ExamStatusChange Event
     */
    public static final String EC = "EC";

    /**
     * Type for PatientStudyMerge Event
     */
    public static final String PM = "PM";

    /**
     * Type for general acquisition status chang
     */
    public static final String AC = "AC";

    /**
     * Type for FORCE acquisition status change, cause the status will be 40
     * that means add images to an existing study
     */
    public static final String SA = "SA";
}
