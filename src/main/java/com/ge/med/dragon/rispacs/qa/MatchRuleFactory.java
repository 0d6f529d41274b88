/*
 * Loads one modality's match rules through RISMatchRuleDAO and copies each into a new MatchItem.
 * Its risTag becomes "table:tag", and its DICOM tag is rewritten from "gggg,eeee" to
 * "DCMggggeeee".
 */
package com.ge.med.dragon.rispacs.qa;

import com.ge.med.dragon.rispacs.qa.match.MatchItem;
import com.ge.med.dragon.rispacs.qa.match.RISMatchRuleDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * 从数据库Table读取QA入机对检查单的匹配规则信息，并重新封装
 * 
 */
public class MatchRuleFactory {

	/**
	 * Logger for this class
	 */
	private static final Logger logger = Logger
			.getLogger(MatchRuleFactory.class);

	/**
	 * <b>function:</b>根据不同的Modality类别，获取对应DICOM Tag和RIS检查单字段的对照表
	 * 
	 * @param modality
	 * @return an ArrayList of MatchItem.
	 */

	public static List<MatchItem> getMatchRule(String modality) {
		// Starting from an empty array means a logged SQLException yields an empty list rather
		// than null.
		MatchItem[] items = new MatchItem[] {};
		try {
			items = new RISMatchRuleDAO()
					.getMatchRuleByStationName(modality);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		if (items == null) {
			logger.debug("No such modality in records");
			return null;
		}

		List<MatchItem> additems = new ArrayList<MatchItem>();

		for (int i = 0; i < items.length; i++) {
			MatchItem additem = new MatchItem();
			MatchItem item = items[i];

			additem.description = item.description;
			additem.pacsTag = item.pacsTag;
			additem.pacsVR = item.pacsVR;
			additem.risTag = item.risTable + ":" + item.risTag;

			// The tag must be exactly 9 characters with the comma at index 4; one malformed tag
			// discards every item and returns null.
			if(additem.pacsTag.indexOf(',')!=4||additem.pacsTag.length()!=9){
				logger.error("Wrong DicomTag format"+additem.pacsTag);
				return null;
			}			

			String newTag = "DCM";
			// For example, "0010,0020" becomes "DCM" + "0010" + "0020" = "DCM00100020".
			newTag = newTag + additem.pacsTag.substring(0,4);
			newTag = newTag + additem.pacsTag.substring(5,9);
			additem.pacsTag = newTag;
			
			// i always equals the list's size here, so this appends in source order.
			additems.add(i, additem);
			
		}
		return additems;
	}
}
