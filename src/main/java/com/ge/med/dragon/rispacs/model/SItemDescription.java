package com.ge.med.dragon.rispacs.model;

/**
 * Describes the values of a study item: the tags they belong to, in order, and which of them holds
 * the study's ID and which its status.
 */
public class SItemDescription {

	private final String[] tags;

	private final String suidTag;

	private final String statusTag;

	public SItemDescription(String[] tags, String suidTag, String statusTag) {
		this.tags = tags == null ? new String[0] : tags.clone();
		this.suidTag = suidTag;
		this.statusTag = statusTag;
	}

	public String[] getTagsArray() {
		return tags.clone();
	}

	public String getSUIDTag() {
		return suidTag;
	}

	public String getStatusTag() {
		return statusTag;
	}
}
