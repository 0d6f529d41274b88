package com.ge.med.catcorb.privilege.group;

import com.ge.med.catcorb.AttributesToValuesInterface;

/**
 * The main functions of the class is to return table field name according to object name.
 * 
 *
 */
public class AtrriToValGroup implements AttributesToValuesInterface {

	/**
	 * Maps a group bean field name to its pgroup column. Unknown names, including null, yield
	 * null.
	 */
	@Override
    public String getFieldInfo(String attribute) {
		if ("groupID".equals(attribute)) {
			return "groupid";
		} else if ("groupName".equals(attribute)) {
			return "groupname";
        } else if ("description".equals(attribute)) {
            return "description";
		} else {
			return null;
		}

	}
}
