package com.ge.med.dragon.rispacs.model.qc;

/**
 * What an exception event (table ExceptionEvent, column type) is about; stored by name.
 */
public enum ExceptionEventType {
	/** A fault of a modality; its domain is the modality ID. */
	MODALITY
}
