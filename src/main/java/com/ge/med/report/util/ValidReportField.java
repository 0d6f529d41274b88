package com.ge.med.report.util;

/**
 * A tag of config/ReportValidFields.xml that a saved report may carry. Two fields are equal when
 * their tag names are equal, so a tag listed twice is kept once.
 */
public class ValidReportField {
	private final String tag;
	private final String memo;
	private final boolean active;

	public ValidReportField(String tag, String memo, boolean active) {
		this.tag = tag;
		this.memo = memo;
		this.active = active;
	}

	public String getTag() {
		return tag;
	}

	public String getMemo() {
		return memo;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ValidReportField)) {
			return false;
		}
		// Only the tag counts; memo and active are ignored, so a HashSet keeps the entry added
		// first.
		String other = ((ValidReportField) obj).tag;
		return tag == null ? other == null : tag.equals(other);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal tags give equal hashes, and a null tag gives 0.
		return tag == null ? 0 : tag.hashCode();
	}
}
