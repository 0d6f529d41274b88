/*
 * Maps modality type field names to ModalityTypeInfo and reporttemplate columns, returning null
 * for other keys; disModalityType builds its select list, its filters and its result reading from
 * this mapping.
 */
package com.ge.med.catcorb.modality;

import com.ge.med.catcorb.AttributesToValuesInterface;

public class AttriToValModalityType implements AttributesToValuesInterface {

	String type = "";


	public AttriToValModalityType(String type) {
		this.type = type;
	}
	
	public AttriToValModalityType() {

	}
	

	@Override
	public String getFieldInfo(String key) {
		if ("id".equals(key)) {
			return "ModalityTypeID";
		}else if ("name".equals(key)) {
			return "ModalityTypeName";
		}else if ("w_71reportTemplateId".equals(key)) {
			return "reporttemplate_id";
		}else if ("w_72reportTemplateName".equals(key)) {
			return "reporttemplate_name";
		}
		return null;

	}

}
