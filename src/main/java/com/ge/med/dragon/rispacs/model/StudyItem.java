package com.ge.med.dragon.rispacs.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * A study as one side of the matching sees it: tag values read from RIS or from the archive, as
 * the description lists them. Tags are looked up without regard to case.
 */
public abstract class StudyItem {

	private final SItemDescription description;

	/**
	 * Keys are case-insensitive, so "ABC" and "abc" are the same tag, and a put replaces the value
	 * instead of adding a tag.
	 */
	private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * False once the study has been changed by other means than this item, so its values may be
	 * out of date.
	 */
	private boolean validate = true;

	/**
	 * values[i] is the value of the i-th tag of the description; missing values are "".
	 */
	protected StudyItem(SItemDescription description, String[] values) {
		this.description = description;
		String[] tags = description.getTagsArray();
		for (int i = 0; i < tags.length; i++) {
			// Fewer values than tags, or none at all, leave the remaining tags as "". Extra values
			// are ignored.
			String value = (values != null && i < values.length) ? values[i] : null;
			this.values.put(tags[i], value == null ? "" : value);
		}
	}

	/**
	 * Writes the values to the study's source, and on success into this item too.
	 * 
	 * @return true when the source took them
	 */
	public abstract boolean update(String[] tags, String[] values);

	/**
	 * Null for a tag the item does not hold.
	 */
	public String getValue(String tag) {
		// A tag outside the description gives null, while a described tag without a value gives
		// "".
		return values.get(tag);
	}

	public void setValue(String tag, String value) {
		values.put(tag, value);
	}

	/**
	 * The value of the description's ID tag: the study instance UID on the archive side, the exam
	 * ID on the RIS side.
	 */
	public String getSUID() {
		return getValue(description.getSUIDTag());
	}

	public String getStatus() {
		return getValue(description.getStatusTag());
	}

	/**
	 * Once this is false, update refuses to write.
	 */
	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	protected boolean isValidate() {
		return validate;
	}

	/**
	 * Takes over values the source has accepted.
	 */
	protected void setValues(String[] tags, String[] values) {
		// Tags and values go index for index, so values must be at least as long as tags.
		for (int i = 0; i < tags.length; i++) {
			setValue(tags[i], values[i]);
		}
	}
}
