package com.ge.med.rispacs.pacsadapter.database;

/**
 * Defines constants for the CPX exam status field.
 */
public final class CPXExamStatusConstants {

    /** The Constant UNKNOWN.  */
    public static final String UNKNOWN = "U";
    
    /** The Constant CANCELLED. */
    public static final String CANCELLED = "C";
    
    /** The Constant ORDERED. */
    public static final String ORDERED = "O";
    
    /** The Constant SCHEDULED. */
    public static final String SCHEDULED = "S";
    
    /** The Constant ARRIVED. */
    public static final String ARRIVED = "A";
    
    /** The Constant VERIFIED. */
    public static final String VERIFIED = "V";
    
    /** The Constant READ_OFFLINE. */
    public static final String READ_OFFLINE = "R";
    
    /** The Constant DICTATED. */
    public static final String DICTATED = "D";
    
    /** The Constant TRANSCRIBED. */
    public static final String TRANSCRIBED = "T";
    
    /** The Constant COMPLETED. */
    public static final String COMPLETED = "F";
    
    /** The Constant REFERENCE_ONLY. */
    public static final String REFERENCE_ONLY = "H";
    
    /** The Constant UN_SPECIFIED. */
    public static final String UN_SPECIFIED = "Unspecified";
    	
	/**
	 * PRivate Constructor.
	 */
	private CPXExamStatusConstants() {
	}

	
}
