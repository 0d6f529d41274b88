package com.ge.med.catcorb.bodypart;

import com.ge.med.catcorb.AttributesToValuesInterface;

/**
 * AttriToValBodyPart implements AttributesToValuesInterface and maps the
 * attribute names used for querying body parts to their database field names.
 *
 * @member1 ID : String
 * @member2 NAME : String
 * @member3 DESCRIPTION : String
 *
 * @function getFieldInfo : String
 */
public class AttriToValBodyPart implements AttributesToValuesInterface {

	private static final String ID = "id";
	private static final String DB_BODY_PART_ID = "BodyPartID";
	private static final String NAME = "name";
	private static final String DB_BODY_PART_NAME = "BodyPartName";
	private static final String DESCRIPTION = "description";
	private static final String DB_BODY_PART_DESC = "BodyPartDesc";


	/**
	 * @function getFieldInfo(): String
	 * @comments Returns the database field for the given attribute, or null if
	 *           the attribute is unknown
	 *
	 */
    @Override
	public String getFieldInfo(String attribute) {
		// A null attribute throws NullPointerException here; matching is exact and case-sensitive,
		// so "ID" or "Name" falls through to null.
		if (attribute.equals(ID)) {
			return DB_BODY_PART_ID;
		} else if (attribute.equals(NAME)) {
			return DB_BODY_PART_NAME;
		} else if (attribute.equals(DESCRIPTION)) {
			return DB_BODY_PART_DESC;
		}

		// Callers get null for any name outside id, name and description and must handle it
		// themselves.
		return null;
	}

}
