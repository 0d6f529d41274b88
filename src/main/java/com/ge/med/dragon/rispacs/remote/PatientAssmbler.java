/*
 * Copies a patient's IDs, name, sex, birthday and hospital into a PatientInfo for the clients,
 * sending null texts as "".
 */
package com.ge.med.dragon.rispacs.remote;

import com.ge.med.PatientInfo;
import com.ge.med.dragon.rispacs.domain.Patient;

import java.text.SimpleDateFormat;

/**
 * Turns a patient into the structure sent to the clients; the birthday as yyyy-MM-dd.
 */
public class PatientAssmbler {

	public PatientInfo writePatientInfo(Patient patient) {
		PatientInfo patientInfo = new PatientInfo();
		patientInfo.intraID = patient.getIntraID();
		patientInfo.patientID = AssmblerUtil.text(patient.getId());
		patientInfo.name = AssmblerUtil.text(patient.getName());
		patientInfo.gender = AssmblerUtil.text(patient.getSex());
		// A null birthday is sent as ""; otherwise, for instance, 5 March 1980 becomes
		// "1980-03-05".
		patientInfo.birthday = patient.getBirhday() == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(patient
				.getBirhday());
		patientInfo.hospitalID = AssmblerUtil.text(patient.getHospitalID());
		return patientInfo;
	}
}
