package com.ge.med.dragon.rispacs.model.qc;

/**
 * How far an exception event has been handled (table ExceptionEvent, column handing_status);
 * stored by name.
 */
public enum ExceptionEventHandingStatus {
	/** The fault is dealt with; it no longer marks the exams of its domain. */
	RESOLVED
}
