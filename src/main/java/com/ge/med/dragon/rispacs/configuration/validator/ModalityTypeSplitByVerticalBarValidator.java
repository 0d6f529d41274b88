package com.ge.med.dragon.rispacs.configuration.validator;

/**
 * Modality types joined by "|", e.g. "CT|MR".
 */
public class ModalityTypeSplitByVerticalBarValidator extends SplitValueValidator {

	public ModalityTypeSplitByVerticalBarValidator() {
		// Splits on the "|" character itself, since splitPreserveAllTokens takes separator
		// characters, not a regex.
		super("|", MODALITY_TYPE, "modality type");
	}
}
