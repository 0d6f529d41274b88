package com.ge.med.dragon.rispacs.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes the values of a study item: the tags they belong to, in order, and which of them holds
 * the study's ID and which its status; those two are added last when the given tags lack them, as
 * the matchers read the exam status from a description that names it only as its status tag.
 */
public class SItemDescription {

	private final String[] tags;

	private final String suidTag;

	private final String statusTag;

	public SItemDescription(String[] tags, String suidTag, String statusTag) {
		// A null tag list counts as empty. The given order is kept, and a missing ID tag and then
		// a missing status tag are appended.
		List<String> all = new ArrayList<String>(Arrays.asList(tags == null ? new String[0] : tags));
		for (String tag : new String[] { suidTag, statusTag }) {
			// The contains check stops the ID or status tag from being added when it is already
			// listed, or when both are the same tag.
			if (tag != null && !all.contains(tag)) {
				all.add(tag);
			}
		}
		this.tags = all.toArray(new String[all.size()]);
		this.suidTag = suidTag;
		this.statusTag = statusTag;
	}

	public String[] getTagsArray() {
		// A copy, so callers cannot change the description's tags.
		return tags.clone();
	}

	public String getSUIDTag() {
		return suidTag;
	}

	public String getStatusTag() {
		return statusTag;
	}
}
