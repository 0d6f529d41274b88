/*
 * Holds the string keys shared by the notify classes. The four NOTIFICATION_* values are dic_misc
 * code types that the DAO binds as query parameters. The FIELD_* values are keys of the per-exam
 * tag map that ExtendNotifyProcess builds and reads.
 */
package com.ge.med.dragon.rispacs.extendnotify;

/**
 * Constants for the extend notify feature.
 */
public final class ExtendNotifyContants {

    private ExtendNotifyContants() {
        // private constructor
    }

    public static final String NOTIFICATION_EVENT_TYPE = "NOTIFICATION_EVENT_TYPE";

    public static final String NOTIFICATION_EVENT_FIELD = "NOTIFICATION_EVENT_FIELD";

    public static final String NOTIFICATION_MAINTAIN_INTERVAL = "NOTIFICATION_MAINTAIN_INTERVAL";

    public static final String NOTIFICATION_TIME_OUT = "NOTIFICATION_TIME_OUT";

    /**
     * Except for OrderID and PatientIntraID, which come from two fixed tags, these names must
     * equal the code_value entries configured under NOTIFICATION_EVENT_FIELD, or the looked-up
     * value never reaches the notification.
     */
    public static final String FIELD_PATIENT_INTRA_ID = "PatientIntraID";

    public static final String FIELD_HIS_PATIENT_ID = "HISPatientID";

    public static final String FIELD_HIS_OUT_PATIENT_ID = "HISOutPatientID";

    public static final String FIELD_HIS_HOSPITAL_ID = "HISHospitalID";

    public static final String FIELD_ORDER_ID = "OrderID";

    public static final String FIELD_ORDER_PLACER_HOSPITAL_ID = "OrderPlacerHospitalID";

    public static final String FIELD_HIS_ORDER_ID = "HISOrderID";

    public static final String FIELD_EXAM_HOSPITAL_ID = "ExamHospitalID";

    public static final String FIELD_HIS_EXAM_ID = "HISExamID";

}
