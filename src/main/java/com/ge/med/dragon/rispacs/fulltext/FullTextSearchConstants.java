/*
 * Shared field-name constants; FIRST_SENTENCE names the field the loader appends last.
 */
package com.ge.med.dragon.rispacs.fulltext;

public final class FullTextSearchConstants {
	
	private FullTextSearchConstants() {
		
	}
	
	public static final String FIRST_SENTENCE = "FirstSentence";
	
	public static final Object FINDING_DIAGNOSIS = "FindingDiagnosis";
}
