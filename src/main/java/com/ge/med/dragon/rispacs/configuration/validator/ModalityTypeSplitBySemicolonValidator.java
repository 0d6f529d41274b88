package com.ge.med.dragon.rispacs.configuration.validator;

/**
 * Modality types joined by ";", e.g. "CT;MR".
 */
public class ModalityTypeSplitBySemicolonValidator extends SplitValueValidator {

	public ModalityTypeSplitBySemicolonValidator() {
		// Elements are trimmed, so "CT; MR" passes, but "CT;;MR" fails on the empty element.
		super(";", MODALITY_TYPE, "modality type");
	}
}
