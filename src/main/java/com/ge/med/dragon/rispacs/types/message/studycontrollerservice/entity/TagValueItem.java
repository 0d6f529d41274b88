package com.ge.med.dragon.rispacs.types.message.studycontrollerservice.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of study attributes as the study controller service exchanges it.
 */
public class TagValueItem {

	private List<TagValueCell> tagValues;

	/**
	 * The list itself, so callers add to it.
	 */
	public List<TagValueCell> getTagValues() {
		if (tagValues == null) {
			tagValues = new ArrayList<TagValueCell>();
		}
		return tagValues;
	}
}
