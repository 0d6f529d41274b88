package com.ge.med.dragon.rispacs.configuration.validator;

/**
 * One RIS tag, e.g. "e:WAIT,0004".
 */
public class TagValueValidator extends SplitValueValidator {

	public TagValueValidator() {
		// With a null separator the whole trimmed value must be one tag, so
		// "e:WAIT,0004;p:0010,0010" fails.
		super(null, RIS_TAG, "RIS tag");
	}
}
