package com.ge.med.dragon.rispacs.configuration.validator;

/**
 * RIS tags joined by "&", e.g. "e:WAIT,0004&p:0010,0010".
 */
public class TagValueSplitByAmpersandValidator extends SplitValueValidator {

	public TagValueSplitByAmpersandValidator() {
		// "e:WAIT,0004&p:0010" fails because the second tag has no element part.
		super("&", RIS_TAG, "RIS tag");
	}
}
