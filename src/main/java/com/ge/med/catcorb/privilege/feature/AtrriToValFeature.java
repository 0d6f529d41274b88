package com.ge.med.catcorb.privilege.feature;

import com.ge.med.catcorb.AttributesToValuesInterface;

/**
 * The main functions of the class is to return table field name according to object name.
 * 
 *
 */
public class AtrriToValFeature implements AttributesToValuesInterface {

	/**
	 * Maps a feature bean field name to its pfeature column, such as "appName" to "appname". Any
	 * other name, including null, yields null.
	 */
	@Override
    public String getFieldInfo(String attribute) {
		if ("featureID".equals(attribute)) {
			return "featureid";
		} else if ("appName".equals(attribute)) {
			return "appname";
		} else if ("moduleName".equals(attribute)) {
			return "modulename";
		} else if ("featureName".equals(attribute)) {
			return "featurename";
		} else {
			return null;
		}
	}

}
