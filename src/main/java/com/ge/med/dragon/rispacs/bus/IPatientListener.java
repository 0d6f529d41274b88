package com.ge.med.dragon.rispacs.bus;

/**
 * Told about changes of patients. Listeners named in the extension configuration are created
 * through their no-argument constructor.
 */
public interface IPatientListener {

	/**
	 * This runs on the caller's thread. A RuntimeException thrown here is logged by
	 * PatientNotifier and never reaches the caller.
	 */
	void patientCreated(String patientIntraID);

	void patientRevised(String patientIntraID);

	/**
	 * The orders of the source patient now belong to the target patient.
	 */
	void patientMerged(String sourcePatientIntraID, String targetPatientIntraID);
}
