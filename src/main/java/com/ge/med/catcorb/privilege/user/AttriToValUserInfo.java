/*
 * Maps field names of the user value object to database column names, one fixed pair per
 * recognized name. The user query and update builders call it to turn reflected field names into
 * SQL columns.
 */
package com.ge.med.catcorb.privilege.user;

import com.ge.med.catcorb.AttributesToValuesInterface;

public class AttriToValUserInfo implements AttributesToValuesInterface{
	
	/**
	 * return the fieldname.
	 */
	public String getFieldInfo(String fildName) {
		if("userID".equals(fildName))
			return "UserID";
		if("userName".equals(fildName))
			return "UserName";
		if("userPasswd".equals(fildName))
			return "UserPassword";
		if("userLogName".equals(fildName))
			return "UserLoginName";
		if("status".equals(fildName))
			return "Status";
		if("w1_1groupID".equals(fildName))
			return "groupid";
		if("w2_1groupName".equals(fildName))
			return "groupname";
		if("latestLogonDate".equals(fildName))
			return "LatestLogonDate";
		if("pyAbbr".equals(fildName))
			return "PYAbbr";
		// Any other name, including null, maps to null, so a caller building SQL from it would get
		// the text "null" as a column.
		return null;
			
	}

}
