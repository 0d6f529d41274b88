/*
 * Loads one modality's update (merge) rules through RISMergeRuleDAO and copies each into a new
 * MergeItem, keeping its isToRIS flag and strategy. Its risTag becomes "table:tag", and its DICOM
 * tag is rewritten from "gggg,eeee" to "DCMggggeeee".
 */
package com.ge.med.dragon.rispacs.qa;

import com.ge.med.dragon.rispacs.qa.match.MergeItem;
import com.ge.med.dragon.rispacs.qa.match.RISMergeRuleDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * 从数据库Table读取QA图像组对检查单的更新规则信息，并重新封装
 * 
 */
public class MergeRuleFactory {

	/**
	 * Logger for this class
	 */
	private static final Logger logger = Logger
			.getLogger(MergeRuleFactory.class);
	/**
	 * <b>function:</b>根据不同的Modality类别，获取对应DICOM Tag和RIS检查单字段的更新规则表
	 * 
	 * @param modality
	 * @return an ArrayList of MergeItem.
	 */

	public static List<MergeItem> getMergeRule(String modality) {
		// Starting from null means a logged SQLException ends in the null return below, whereas
		// MatchRuleFactory returns an empty list in that case.
		MergeItem[] items = null;
		try {
			items = new RISMergeRuleDAO().getMergeItemByStationName(modality);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		if (items == null) {
			logger.debug("No such modality in records");
			return null;
		}
		List<MergeItem> additems = new ArrayList<MergeItem>();
		for (int i = 0; i < items.length; i++) {
			MergeItem additem = new MergeItem();
			MergeItem item = items[i];
			additem.description = item.description;
			additem.isToRIS = item.isToRIS;
			additem.pacsTag = item.pacsTag;
			additem.risTag = item.risTable + ":" + item.risTag;
			additem.strategy = item.strategy;
			
			// The same check as for match rules applies: 9 characters, comma at index 4, or the
			// whole result is null.
			if(additem.pacsTag.indexOf(',')!=4||additem.pacsTag.length()!=9){
				logger.error("Wrong DicomTag format"+additem.pacsTag);
				return null;
			}			

			String newTag = "DCM";
			// For example, "0008,0060" becomes "DCM00080060".
			newTag = newTag + additem.pacsTag.substring(0,4);
			newTag = newTag + additem.pacsTag.substring(5,9);
			additem.pacsTag = newTag;
			
			// i always equals the list's size, so this appends in source order.
			additems.add(i, additem);
		}
		return additems;
	}

}
