package com.ge.med.rispacs.pacsadapter.database;

/**
 * Defines constants for the CPX acquisition status fields.
 */
public final class CPXAcqStatusConstants {

    /** The Constant NOIMAGES. */
    public static final String NOIMAGES = "0";

    /** The Constant PROFILED. */
    public static final String PROFILED = "5";

    /** The Constant STARTED. */
    public static final String STARTED = "10";

    /** The Constant ACQUIRED. */
    public static final String ACQUIRED = "20";

    /**
     * PRivate Constructor.
     */
    private CPXAcqStatusConstants() {
    }

}
