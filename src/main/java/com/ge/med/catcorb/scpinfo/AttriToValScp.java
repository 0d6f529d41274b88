/*
 * Maps each ScpInfoOB field name to its scpinfo column name, and returns null for any other name.
 * ScpInfoProcess uses it when building SQL from those fields.
 */
package com.ge.med.catcorb.scpinfo;

import com.ge.med.catcorb.AttributesToValuesInterface;

public class AttriToValScp implements AttributesToValuesInterface {

	@Override
	public String getFieldInfo(String attribute) {
		if ("scpId".equals(attribute)) {
			return "scpid";
		} else if ("aetitle".equals(attribute)) {
			return "aetitle";
		} else if ("ipAddress".equals(attribute)) {
			return "ipadress";
		} else if ("port".equals(attribute)) {
			return "port";
		} else if ("path".equals(attribute)) {
			return "path";
		}
		return null;
	}

}
