package com.ge.med.rispacs.pacsadapter.database;

/**
 * Defines constants used by CPX to map exam status returned from the database.
 */
public final class CPXExamStatusDBConstants {

    /** The Constant UNKNOWN.  */
    public static final String UNKNOWN = "0";

    /** The Constant CANCELLED. */
    public static final String CANCELLED = "10";

    /** The Constant ORDERED. */
    public static final String ORDERED = "20";

    /** The Constant SCHEDULED. */
    public static final String SCHEDULED = "30";

    /** The Constant ARRIVED. */
    public static final String ARRIVED = "40";

    /** The Constant VERIFIED. */
    public static final String VERIFIED = "50";

    /** The Constant READ_OFFLINE. */
    public static final String READ_OFFLINE = "55";

    /** The Constant DICTATED. */
    public static final String DICTATED = "60";

    /** The Constant TRANSCRIBED. */
    public static final String TRANSCRIBED = "70";

    /** The Constant COMPLETED. */
    public static final String COMPLETED = "90";

    /** The Constant REFERENCE_ONLY. */
    public static final String REFERENCE_ONLY = "100";

    /**
     * PRivate Constructor.
     */
    private CPXExamStatusDBConstants() {
    }

}
