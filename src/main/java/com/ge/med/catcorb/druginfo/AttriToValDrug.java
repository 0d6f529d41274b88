/*
 * Translates DrugInfoOB field names into PriceInfo column names; ImpDrugMgmt hands it to
 * TypeConvert when it turns query rows into DrugInfoOB objects.
 */
package com.ge.med.catcorb.druginfo;

import com.ge.med.catcorb.AttributesToValuesInterface;

//this classes is used to change the association between the attributes and the value 
public class AttriToValDrug implements AttributesToValuesInterface {

	@Override
	public String getFieldInfo(String attribute) {
		if("priceInfoID".equals(attribute)){
			return "PriceInfoID";
		}else if ("priceType".equals(attribute)) {
			return "PriceType";
		}else if ("priceExamType".equals(attribute)) {
			return "PriceExamType";
		}else if ("priceProperty".equals(attribute)) {
			return "PriceProperty";
		}else if ("priceNumber".equals(attribute)) {
			return "PriceNumber";
		}else if ("priceUnit".equals(attribute)) {
			return "PriceUnit";
		}else if ("hISPriceID".equals(attribute)) {
			return "HISPriceID";
		}else if ("pyAbbr".equals(attribute)) {
			return "PyAbbr";
		}else if ("status".equals(attribute)) {
			return "Status";
		}else if ("quantity".equals(attribute)) {
			// The quantity field is the one name that is not just the capitalized field name; it
			// maps to DefaultQuantity.
			return "DefaultQuantity";
		}
		// Any other name, and null, gets null.
		return null;
	}
	
}
