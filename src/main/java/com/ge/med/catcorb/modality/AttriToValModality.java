/*
 * Translates field names of a modality value object into the database column names they are stored
 * under, for code that builds SQL or reads result sets by field name. Lookup is one exact,
 * case-sensitive match per key, and any key it does not know yields null.
 */
package com.ge.med.catcorb.modality;

import com.ge.med.catcorb.AttributesToValuesInterface;

public class AttriToValModality implements AttributesToValuesInterface {

	String type = "";


	public AttriToValModality() {
		
	}
	
	public AttriToValModality(String type) {
		this.type = type;
	}
	
	@Override
	public String getFieldInfo(String key) {
		if ("modalityId".equals(key)) {
			return "ModalityID";
		}else if ("modalityName".equals(key)) {
			return "ModalityName";
		}else if ("stationName".equals(key)) {
			return "StationName";
		}else if ("startTime".equals(key)) {
			return "DefaultStartTime";
		}else if ("endTime".equals(key)) {
			return "DefaultEndTime";
		}else if ("interval".equals(key)) {
			return "DefaultInterval";
		}else if ("intervalMaxCount".equals(key)) {
			return "interval_max_count";
		}else if ("OrderMatch".equals(key)) {
			return "OrderMatch";
		}else if ("days".equals(key)) {
			return "DefaultDays";
		}else if ("w_12modalityTypeName".equals(key)) {
			return "ModalityTypeName";
		}else if ("w_11modalityTypeId".equals(key)) {
			return "ModalityTypeID";
		}else if ("modalityAbbr".equals(key)) {
			return "ModalityAbbr";
		}else if ("modalityLocation".equals(key)) {
			return "ModalityLocation";
		}else if ("modalityPepodem".equals(key)) {
			return "ModalityPepodem";
		}else if ("modalityCount".equals(key)) {
			return "ModalityCount";
		}else if ("modalityCountDate".equals(key)) {
			return "ModalityCountDate";
		}else if ("w_21depid".equals(key)) {
			return "deptid";
		}else if ("w_22depName".equals(key)) {
			return "deptname";
		}else if ("w_31hospitalId".equals(key)) {
			return "grouphospital_id";
		}else if ("w_32hospitalName".equals(key)) {
			return "grouphospital_name";
		}else if ("isActive".equals(key)) {
			return "is_valid";
		}else if ("index".equals(key)) {
			return "treeindex";
		}else if ("createWorklistAction".equals(key)) {
			return "create_mwl_action";
		}else if ("matchScheduled".equals(key)) {
			return "is_scheduled_match";
		}else if ("matchArrival".equals(key)) {
			return "is_arrived_match";
		}else if ("matchExamed".equals(key)) {
			return "is_examed_match";
		}else if ("isNeedCallNumber".equals(key)) {
			return "isNeedCallNumber";
		}else if("isMWMSupport".equals(key)){
			return "isMWMSupport";
		}else if("isMPPSSupported".equals(key)){
			return "is_mpps_supported";
		}
		return null;

		
	}
}
