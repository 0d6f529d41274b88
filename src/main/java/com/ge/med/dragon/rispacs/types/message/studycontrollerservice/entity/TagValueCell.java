package com.ge.med.dragon.rispacs.types.message.studycontrollerservice.entity;

/**
 * One attribute of a study as the study controller service exchanges it: a tag (e.g.
 * "DCM0032000A") and its value.
 */
public class TagValueCell {

	/**
	 * Bound through its getter and setter pairs, so renaming a pair renames the element in the
	 * messages.
	 */
	private String tagName;

	private String tagValue;

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getTagValue() {
		return tagValue;
	}

	public void setTagValue(String tagValue) {
		this.tagValue = tagValue;
	}
}
