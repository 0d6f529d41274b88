/*
 * Maps item attribute names to database column names, for example "itemId" to "GUIID" and
 * "categoryid" to "category_id"; each name must match exactly, case included.
 */
package com.ge.med.catcorb.iteminfo;

import com.ge.med.catcorb.AttributesToValuesInterface;

public class AttriToValItem implements AttributesToValuesInterface {
	@Override
	public String getFieldInfo(String attName){
		if ("item".equals(attName)) {
			/* 项目名称(item) --> Item */
			return "Item";
		} else if ("type".equals(attName)) {
			/* 项目类别(type) --> Property */
			return "Property";
		} else if ("pinyin".equals(attName)) {
			/* 项目拼音(pinyin) --> PinYin */
			return "PinYin";
		} else if ("hisId".equals(attName)) {
			/* 项目的HISID(hisId) --> HISID */
			return "HISID";
		} else if ("itemId".equals(attName)) {
			/* 项目的唯一标识GUID(itemId）--> GUIID */
			return "GUIID";
		} else if ("pyabbr".equals(attName)) {
			/* 项目简拼(pyabbr) --> PyAbbr */
			return "PyAbbr";
		} else if ("categoryid".equals(attName)) {
			/* 项目类别 (categoryid) --> category_id */
			return "category_id";
		}
		// Any other name, null included, gets null instead of a column name.
		return null;
	}
}
